/*
 * Fluent options for BeanUtil.getBeanMap; ignoreNull() turns on dropping null values and returns
 * the same instance.
 */
package cn.jaldero.util;

/**
 * Bean 转 Map 的选项
 */
public class TransOptions {
    private boolean ignoreNull = false;

    public static TransOptions get() {
        return new TransOptions();
    }

    public TransOptions ignoreNull() {
        this.ignoreNull = true;
        return this;
    }

    public boolean isIgnoreNull() {
        return ignoreNull;
    }
}
