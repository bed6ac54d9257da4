/*
 * Static servlet helpers for clearing a cookie, finding the client IP and flattening request
 * parameters to single values.
 */
package cn.jaldero.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseWebUtils {

    public static void clearCookie(HttpServletResponse response, String path, String name) {
        Cookie cookie = new Cookie(name, "");
        cookie.setPath(path);
        // Max age 0 tells the browser to delete the cookie; the path must match the one it was set
        // with for the deletion to apply.
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    public static String getRemoteIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * X-Forwarded-For 的第一个地址，否则为 remoteAddr
     */
    public static String getClientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return StringUtils.trim(StringUtils.split(forwarded, ",")[0]);
        }
        return getRemoteIp(request);
    }

    public static Map<String, String> getRequestMap(HttpServletRequest request) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            // Keeps only the first value of a repeated parameter; an empty value array maps to
            // null, and LinkedHashMap keeps the container's parameter order.
            result.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : null);
        }
        return result;
    }
}
