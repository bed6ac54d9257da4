/*
 * Immutable navigation menu entry pairing a URL with its display name.
 */
package cn.jaldero.web.support;

public class NaviMenu {
	private final String url;
	private final String name;

	public NaviMenu(String url, String name) {
		this.url = url;
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}
}
