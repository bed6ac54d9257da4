/*
 * Serializes a result with JsonUtils and writes it straight to the servlet response writer,
 * flushing so the body is committed.
 */
package cn.jaldero.web.support;

import cn.jaldero.util.JsonUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 将结果以 JSON 直接写入响应
 */
public class ResponseJsonDirectOut {
	private final HttpServletResponse response;
	private final Object result;

	public ResponseJsonDirectOut(HttpServletResponse response, Object result) {
		this.response = response;
		this.result = result;
	}

	public void write() throws IOException {
		response.getWriter().write(JsonUtils.writeObjectToJson(result));
		// Content type and encoding are not set here; callers set them beforehand.
		response.getWriter().flush();
	}
}
