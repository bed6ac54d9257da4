/*
 * Matches URLs against Ant-style patterns; compile returns the pattern string unchanged, so each
 * match parses it again.
 */
package cn.jaldero.web.util;

import org.springframework.util.AntPathMatcher;

/**
 * Ant 风格的路径匹配
 */
public class AntUrlPathMatcher {
	private final AntPathMatcher pathMatcher = new AntPathMatcher();

	public Object compile(String path) {
		return path;
	}

	public boolean pathMatchesUrl(Object path, String url) {
		return pathMatcher.match((String) path, url);
	}
}
