/*
 * Mutable description of a find over one namespace: a condition, paging by offset and row limit,
 * and an optional field projection.
 */
package cn.jaldero.mdb.builder;

import cn.jaldero.mdb.operation.Expression;

public class FindBuilder {
    private final String namespace;
    /**
     * Row offset, where 0 starts at the first match.
     */
    private int from = 0;
    private int size = 0;
    private Expression condition;
    /**
     * Left null unless set.
     */
    private String[] includeFields;

    public FindBuilder(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    /**
     * 最多返回的行数，0 为不限
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Expression getCondition() {
        return condition;
    }

    /**
     * This setter alone returns this, so only it can be chained.
     */
    public FindBuilder setCondition(Expression condition) {
        this.condition = condition;
        return this;
    }

    public String[] getIncludeFields() {
        return includeFields;
    }

    public void setIncludeFields(String[] includeFields) {
        this.includeFields = includeFields;
    }
}
