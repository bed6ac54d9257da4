/*
 * Static helpers for the member login flow: clearing cookies, building absolute URLs, and
 * remembering where to send a visitor after login. createPageKey stores a return page under
 * "_last_" plus the key in the "oneHour" cache region, and getPageUrlByKey reads it back with the
 * same prefix, so both calls need the same CacheService. buildRedirectUrlToLoginPage then places
 * that key inside the callback parameter of the login URL. The class is abstract and every member
 * is static.
 */
package cn.jaldero.web.util;

import cn.jaldero.untrans.CacheService;
import cn.jaldero.util.BaseWebUtils;
import cn.jaldero.util.LoggerUtils;
import cn.jaldero.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.springframework.security.web.util.RedirectUrlBuilder;
import org.springframework.security.web.util.UrlUtils;

public abstract class MemberLoginUtils {
	protected final static transient Logger dbLogger = LoggerUtils.getLogger(MemberLoginUtils.class);
	/**
	 * 昵称
	 */
	public static final String COOKIE_NICKNAME = "nickname";	
	public static final String ERROR_PASSORNAME = "passOrName";
	public static final String ERROR_USERNAME = "username";
	public static final String ERROR_PASSWORD = "password";
	public static final String ERROR_CAPTCHA = "captcha";
	public static final String ERROR_REJECTED = "rejected";
	public static final String KEY_TIMEOUT_ = "KEY_TIMEOUT_";	
	public static final String COOKIE_EMAIL = "email";
	public static final String COOKIE_HEADPIC = "headpic";
	public static final String COOKIE_MOBILE = "mobile";

	//删除 cookie
	public static void removeAllCookie(HttpServletResponse response) {
		try {
			BaseWebUtils.clearCookie(response, "/", COOKIE_NICKNAME);
		} catch(Exception e) {
			dbLogger.warn(LoggerUtils.getExceptionTrace(e, 20));
		}
	}
	
	//移除cookie 登录信息
	public static void removeLogonUkey(HttpServletResponse response) {
		LoginUtils.removeLogonUkey(response);
	}

	
	/**
	 * 构建一个完整可坐跳转的地址去登录界面
	 * @param request
	 * @param loginForm
	 * @param callback
	 * @param pageKey
	 * @return
	 */
	public static String buildRedirectUrlToLoginPage(HttpServletRequest request, String loginForm, String callback, String pageKey) {
		// Context path is not added, so loginForm is used as given. Example: callback "/cb" and
		// pageKey "abc" give returnUrl "/cb?pageKey=abc", appended as
		// "?callback=%2Fcb%3FpageKey%3Dabc".
		String loginUrl = getBuilderUrl(request, loginForm, false);
		//重定向到登录页面，并让登录完成的屏蔽页面重定向页面到之前的一个页面. 
		String returnUrl = callback + "?pageKey=" + pageKey;
		try {
			loginUrl += "?callback=" + URLEncoder.encode(returnUrl, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the URL is returned without any callback parameter.
			dbLogger.warn(LoggerUtils.getExceptionTrace(e, 20));
		}
		return loginUrl;
	}
	
	/**
	 * 
	 * @param request
	 * @param path
	 * @param addContextPath 是否自动把context路劲放进去
	 * @return
	 */
	public static String getBuilderUrl(HttpServletRequest request,String path,boolean addContextPath){
		// Scheme, host and port come from the request as this server sees it.
		int serverPort = request.getServerPort();
		String scheme = request.getScheme();
		RedirectUrlBuilder urlBuilder = new RedirectUrlBuilder();
		urlBuilder.setScheme(scheme);
		urlBuilder.setServerName(request.getServerName());
		urlBuilder.setPort(serverPort);
		
		if(addContextPath){
			urlBuilder.setContextPath(request.getContextPath());
		}
		urlBuilder.setPathInfo(path);
		return urlBuilder.getUrl();
	}
	
	/**
	 * 保存一个页面地址 pageurl -> pageKey 到缓存中. 当登录成功的时候， 再重定向过去.
	 * 
	 * pageKey 来自于请求参数，为空时生成新的 pageKey：
	 * 1. 来源页为退出页时， 直接返回首页
	 * 2. 否则记录来源页（无来源页或来源页不属于本站时为当前请求地址）， 登录之后就会跳转到这个页面
	 * @param request
	 * @param basePath
	 * @param cacheService
	 * @return
	 */
	public static String createPageKey(HttpServletRequest request,String basePath, CacheService cacheService) {
		// An existing pageKey parameter is returned as is and nothing new is cached, so the key
		// keeps pointing at the page stored earlier.
		String pageKey = request.getParameter("pageKey");
		if(StringUtils.isBlank(pageKey)) {
			String lastpage = "";
			String referer = request.getHeader("Referer");
			// A referer on a logout page is replaced by basePath plus "index.xhtml" so login does
			// not return to logout. A missing or off-site referer falls back to the full current
			// request URL, query string included.
			if(StringUtils.isNotBlank(referer) && isSiteUrl(referer, request, basePath)) {
				lastpage = referer;
				if(StringUtils.contains(lastpage,"logout.xhtml")) {
					lastpage=basePath + "index.xhtml";
				}
			}else {
				lastpage = UrlUtils.buildFullRequestUrl(request);
			}
			pageKey = StringUtil.getRandomString(16);
			cacheService.set("oneHour", "_last_" + pageKey, lastpage);
		}
		return pageKey;
	}
	
	/**
	 * True only for http or https URLs whose host equals, ignoring case, the request's server name
	 * or the host of basePath. Relative URLs such as "/member/home" have no host and give false,
	 * as does any URISyntaxException, including one from basePath.
	 */
	private static boolean isSiteUrl(String url, HttpServletRequest request, String basePath) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if(host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return false;
			}
			if(host.equalsIgnoreCase(request.getServerName())) {
				return true;
			}
			return StringUtils.isNotBlank(basePath) && host.equalsIgnoreCase(new URI(basePath).getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	//按pageKey 获取 pageurl, page url 从缓存中读取. 当指定时效内(1小时)过期后pageurl过期.主要用来登录重定向时使用.
	public static String getPageUrlByKey(String pageKey, CacheService cacheService) {
		// Returns null when the key was never stored or has expired.
		return (String) cacheService.get("oneHour", "_last_" + pageKey);
	}
	
}
