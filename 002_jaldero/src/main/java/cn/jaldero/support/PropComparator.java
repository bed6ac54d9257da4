/*
 * Orders Maps or beans by one property read through BeanUtil.getProperty. Nulls sort first when
 * ascending, and because descending negates the whole result they sort last then. Non-null values
 * must be mutually Comparable.
 */
package cn.jaldero.support;

import cn.jaldero.util.BeanUtil;

import java.util.Comparator;

/**
 * 按 Map 或 Bean 的某属性排序，空值在前
 */
public class PropComparator implements Comparator<Object> {
    private final String property;
    private final boolean asc;

    public PropComparator(String property, boolean asc) {
        this.property = property;
        this.asc = asc;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Comparable v1 = (Comparable) BeanUtil.getProperty(o1, property);
        Comparable v2 = (Comparable) BeanUtil.getProperty(o2, property);
        int result = v1 == null ? (v2 == null ? 0 : -1) : (v2 == null ? 1 : v1.compareTo(v2));
        return asc ? result : -result;
    }
}
