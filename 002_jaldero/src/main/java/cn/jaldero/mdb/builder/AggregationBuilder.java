/*
 * Mutable description of a count-by-group aggregation over one namespace: an optional query
 * filter, the grouping fields, and a having filter applied to the grouped results.
 */
package cn.jaldero.mdb.builder;

import cn.jaldero.mdb.operation.Expression;

/**
 * 按分组字段计数，having 过滤分组结果（字段为分组字段与 count）
 */
public class AggregationBuilder {
    private final String namespace;
    private Expression query;
    private Expression having;
    /**
     * Defaults to an empty array, not null; calling the varargs setter with no arguments also
     * gives an empty array.
     */
    private String[] groupFields = new String[0];

    public AggregationBuilder(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public Expression getQuery() {
        return query;
    }

    public void setQuery(Expression query) {
        this.query = query;
    }

    public Expression getHaving() {
        return having;
    }

    public void setHaving(Expression having) {
        this.having = having;
    }

    public String[] getGroupFields() {
        return groupFields;
    }

    public void setGroupFields(String... groupFields) {
        this.groupFields = groupFields;
    }
}
