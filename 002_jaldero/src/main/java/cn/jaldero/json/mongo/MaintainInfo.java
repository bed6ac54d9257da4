/*
 * Serializable bean holding per-collection statistics keyed by namespace: a row count and the time
 * it was last updated.
 */
package cn.jaldero.json.mongo;

import java.io.Serializable;
import java.util.Date;

/**
 * 每个集合的统计，namespace 为主键
 */
public class MaintainInfo implements Serializable {
    private String namespace;
    /**
     * A boxed Long, so an unknown count can stay null rather than zero.
     */
    private Long rowcount;
    private Date updatetime;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Long getRowcount() {
        return rowcount;
    }

    public void setRowcount(Long rowcount) {
        this.rowcount = rowcount;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }
}
