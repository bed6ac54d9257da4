/*
 * When the request, or a request it wraps, is already a MultipartHttpServletRequest,
 * WebUtils.getNativeRequest finds it and it is returned as is; otherwise commons-fileupload
 * parsing runs in the parent resolver.
 */
package cn.jaldero.web.support;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.util.WebUtils;

/**
 * 基于 commons-fileupload 的上传解析；已解析过的请求直接返回
 */
public class FancyMultipartResolver extends CommonsMultipartResolver {

    @Override
    public MultipartHttpServletRequest resolveMultipart(HttpServletRequest request) {
        MultipartHttpServletRequest resolved = WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
        return resolved != null ? resolved : super.resolveMultipart(request);
    }
}
