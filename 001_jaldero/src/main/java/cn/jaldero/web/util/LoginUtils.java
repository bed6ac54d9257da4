/*
 * Reads the ukey login and wxsessid session ids from request cookies and clears the login cookie
 * at the root path.
 */
package cn.jaldero.web.util;

import cn.jaldero.util.BaseWebUtils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class LoginUtils {
	/**
	 * 登录 cookie
	 */
	public static final String COOKIE_LOGIN = "ukey";
	/**
	 * 微信登录 cookie
	 */
	public static final String COOKIE_WEIXIN = "wxsessid";

	public static String getSessid(HttpServletRequest request) {
		return getCookieValue(request, COOKIE_LOGIN);
	}

	public static String getWeixinSessid(HttpServletRequest request) {
		return getCookieValue(request, COOKIE_WEIXIN);
	}

	public static void removeLogonUkey(HttpServletResponse response) {
		// Path / must match the path the cookie was set with, or the browser keeps it.
		BaseWebUtils.clearCookie(response, "/", COOKIE_LOGIN);
	}

	private static String getCookieValue(HttpServletRequest request, String name) {
		// getCookies may return null when the request has none; the first cookie with the name
		// wins, and a missing one gives null.
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
