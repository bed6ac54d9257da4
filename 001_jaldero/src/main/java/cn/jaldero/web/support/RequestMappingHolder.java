/*
 * Keeps Spring MVC's handler mapping in a static field so static code can list all registered
 * request mappings.
 */
package cn.jaldero.web.support;

import java.util.Map;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 持有 Spring MVC 的 RequestMappingHandlerMapping，启动时设置
 */
public class RequestMappingHolder {
	private static RequestMappingHandlerMapping handlerMapping;

	public void setHandlerMapping(RequestMappingHandlerMapping mapping) {
		// An instance setter writes static state, so the last instance configured wins.
		handlerMapping = mapping;
	}

	public static Map<RequestMappingInfo, HandlerMethod> getHandlerMethods() {
		// Returns null until the setter has run.
		return handlerMapping == null ? null : handlerMapping.getHandlerMethods();
	}
}
