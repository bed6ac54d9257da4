/*
 * Resolves the logged-in member for a session id and builds the URL that sends a visitor to the
 * login page. A lookup checks the "fiveDay" cache region keyed by sessid first and falls back to
 * MemberLoginApiService, caching only successful results. The login URL is built by
 * MemberLoginUtils from the constructor's loginForm and callbackUrl plus a pageKey. The three
 * services are field-injected, so they stay null until the container wires them.
 */
package cn.jaldero.web.support;

import cn.jaldero.Config;
import cn.jaldero.api.ucenter.service.MemberLoginApiService;
import cn.jaldero.api.ucenter.vo.member.MemberVo;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.ResultCodeHelper;
import cn.jaldero.untrans.CacheService;
import cn.jaldero.web.util.MemberLoginUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class MemberLoginSupport {
	private String loginForm;
	private String callbackUrl;
	@Autowired
	@Qualifier("memberLoginApiService")
	private MemberLoginApiService memberLoginApiService;
	@Autowired
	@Qualifier("cacheService")
	private CacheService cacheService;
	@Autowired
	@Qualifier("config")
	private Config config;		

	public MemberLoginSupport(String loginForm, String callbackUrl) {
		this.loginForm = loginForm;
		this.callbackUrl = callbackUrl;
	}
	
	/**
	 * On a cache hit the stored member is returned as success without calling the service, so ip
	 * only reaches the service on a miss; failures are never cached and are retried on every
	 * request.
	 */
	public ResultCode<MemberVo> getLogonMemberByEncodeOrSessid(String sessid, String ip) {
		if(StringUtils.isBlank(sessid)) {
			return ResultCodeHelper.CODE11_PARAMS_ERROR("无登录sessid");
		}
		MemberVo vo = (MemberVo) cacheService.get("fiveDay", sessid);
		if(vo != null) {
			return ResultCode.getSuccessReturn(vo);
		}
		ResultCode<MemberVo> logonResult = memberLoginApiService.getLogonMemberByEncodeOrSessid(sessid, ip);
		if(logonResult.isSuccess()) {
			cacheService.set("fiveDay", sessid, logonResult.getData());
		}
		return logonResult;
	}
	
	/**
	 * createPageKey reuses a pageKey request parameter if present, otherwise stores the return
	 * page under a new key.
	 */
	public String getLoginFullUrl(HttpServletRequest request) {
		String pageKey = MemberLoginUtils.createPageKey(request, config.getBasePath(), cacheService);
		return MemberLoginUtils.buildRedirectUrlToLoginPage(request, loginForm, callbackUrl, pageKey);
	}
}
