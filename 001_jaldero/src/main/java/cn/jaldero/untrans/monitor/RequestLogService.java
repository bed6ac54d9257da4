/*
 * Contract for recording handled HTTP requests, either from the servlet request and Spring's
 * handled event or from already extracted fields, plus registering sensitive words and URIs to
 * ignore.
 */
package cn.jaldero.untrans.monitor;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.support.ServletRequestHandledEvent;

public interface RequestLogService {

    void logRequest(String appName, String uri, Map<String, String> queryMap, HttpServletRequest request, ServletRequestHandledEvent srhe);

    void logRequest(
            String ip, String contextPath, String servletPath,
            String queryString, String requestURI, Map<String, String> age,
            String method, String code, String s
    );

    void addSensitiveWords(String word);

    void addIgnoreUriList(List<String> uriList);
}
