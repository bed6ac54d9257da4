package cn.jaldero.web.support;

import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * 基于 commons-fileupload 的上传解析
 */
public class FancyMultipartResolver extends CommonsMultipartResolver {
}
