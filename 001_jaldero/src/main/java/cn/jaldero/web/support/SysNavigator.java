/*
 * Global, thread-safe registry of system menu entries; getMenus returns the live list, so callers
 * see later additions.
 */
package cn.jaldero.web.support;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 系统管理菜单
 */
public abstract class SysNavigator {
	private static final List<NaviMenu> MENUS = new CopyOnWriteArrayList<>();

	public static void addMenu(NaviMenu menu) {
		MENUS.add(menu);
	}

	public static List<NaviMenu> getMenus() {
		return MENUS;
	}
}
