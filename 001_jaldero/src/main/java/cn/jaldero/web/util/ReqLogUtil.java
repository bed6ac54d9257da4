/*
 * Collects extra key/value pairs for the request log in a map kept as a request attribute and
 * created on first use.
 */
package cn.jaldero.web.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求日志的附加信息，随请求保存
 */
public abstract class ReqLogUtil {
	public static final String ATTR_LOG_INFO = "__reqLogInfo__";

	public static void addLogInfo(HttpServletRequest request, String key, String value) {
		// Not synchronized; a later put of the same key overwrites, and insertion order is kept.
		Map<String, String> info = (Map<String, String>) request.getAttribute(ATTR_LOG_INFO);
		if (info == null) {
			info = new LinkedHashMap<>();
			request.setAttribute(ATTR_LOG_INFO, info);
		}
		info.put(key, value);
	}
}
