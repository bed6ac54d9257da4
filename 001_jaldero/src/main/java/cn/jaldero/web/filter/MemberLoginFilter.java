/*
 * Guards configured URL patterns with a member-login check. setFilterPaths compiles Ant-style
 * patterns into compiledUrlMap, and isMatch tests each request's servlet-relative path against
 * them; requests that match no pattern pass straight through. For a match, the session id (or,
 * when blank, the one from getWeixinSessid) is resolved through MemberLoginSupport. A found member
 * is stored as a request attribute before the chain continues; otherwise the chain stops with a
 * JSON failure or a login redirect. setMemberLoginSupport must be called before any matching
 * request arrives.
 */
package cn.jaldero.web.filter;

import cn.jaldero.api.ucenter.vo.member.MemberVo;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.ResultCodeHelper;
import cn.jaldero.util.BaseWebUtils;
import cn.jaldero.util.LoggerUtils;
import cn.jaldero.web.support.MemberLoginSupport;
import cn.jaldero.web.support.ResponseJsonDirectOut;
import cn.jaldero.web.util.AntUrlPathMatcher;
import cn.jaldero.web.util.LoginUtils;
import cn.jaldero.web.util.ReqLogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.springframework.web.filter.OncePerRequestFilter;

public class MemberLoginFilter extends OncePerRequestFilter {
	protected final transient Logger dbLogger = LoggerUtils.getLogger(getClass());
	private AntUrlPathMatcher urlMatcher = new AntUrlPathMatcher();
	/**
	 * Keyed by trimmed pattern text, so a repeated pattern replaces its entry; values are opaque
	 * objects from urlMatcher.compile and are only handed back to the same matcher.
	 */
	private  Map<String, Object> compiledUrlMap = new HashMap<String, Object>();
	//是否返回 json 数据
	private boolean returnJson = false;
	private MemberLoginSupport memberLoginSupport;
	
	public void setMemberLoginSupport(MemberLoginSupport memberLoginSupport) {
		this.memberLoginSupport = memberLoginSupport;
	}

	public void setReturnJson(boolean returnJson) {
		this.returnJson = returnJson;
	}
	
	public void setFilterPaths(String filterPaths) {
		String[] filterUriList = StringUtils.split(filterPaths, ",");
		for(String filterUri : filterUriList) {
			filterUri = StringUtils.trim(filterUri);
			compiledUrlMap.put(filterUri, urlMatcher.compile(filterUri));
		}
	}
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		//申请是否匹配
		boolean matched = isMatch(request);
		if(matched) {
			String ip = BaseWebUtils.getClientIp(request);
			//获取 sessid，为空时取微信 sessid
			String sessid = LoginUtils.getSessid(request);
			if(StringUtils.isBlank(sessid)) {
				sessid = LoginUtils.getWeixinSessid(request);
			}
			//检查是否已经登录 
			ResultCode<MemberVo> logonResult = memberLoginSupport.getLogonMemberByEncodeOrSessid(sessid, ip);
			if(logonResult.isSuccess()) {
				ReqLogUtil.addLogInfo(request, "tmid", "" + logonResult.getData().getId());
				//当前登录用户信息
				request.setAttribute("__login__member__", logonResult.getData());
				filterChain.doFilter(request, response);
			} else {
				//未登录或会话已经过期
				if(returnJson) {
					dbLogger.warn("ip: {}, msg: {}", ip, logonResult.getMsg());
					ResultCode result = ResultCodeHelper.getFailure("1203", "未登录");
					response.setCharacterEncoding("utf-8");
					response.setContentType("application/json;charset=utf-8");
					new ResponseJsonDirectOut(response, result).write(); 
				} else {
					// The redirect URL carries a callback holding a pageKey, which records the
					// page to return to after login.
					String fullurl = memberLoginSupport.getLoginFullUrl(request);
					response.sendRedirect(fullurl);
				}
			}
		} else {
			// 不需要做验证的地址，则直接交给下一个filter去处理
			filterChain.doFilter(request, response);
		}
	}
	
	/**
	 * When the servlet path is blank, it is rebuilt from the URI minus the context path, e.g. URI
	 * "/app/member/info" with context "/app" gives "/member/info". Returns true on the first
	 * matching pattern.
	 */
	private boolean isMatch(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		if(StringUtils.isBlank(servletPath)) {
			String uri = request.getRequestURI();
			String contextPath = request.getContextPath();
			servletPath = uri.substring(contextPath.length());
			if(!servletPath.startsWith("/")) {
				servletPath = "/" + servletPath;
			}
		}
		for(String url : compiledUrlMap.keySet()) {
			Object pattern = compiledUrlMap.get(url);
			boolean matched = urlMatcher.pathMatchesUrl(pattern, servletPath);
			if (matched) {
				return true;
			}
		}
		return false;
	}
		
}
