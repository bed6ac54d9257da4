/*
 * Serializable bean for a configuration record stored in Mongo, keyed by ckey, with text content,
 * a description and an update time.
 */
package cn.jaldero.json.mongo;

import java.io.Serializable;
import java.util.Date;

/**
 * Mongo 中的配置，ckey 为主键
 */
public class MGConfig implements Serializable {
    private String ckey;
    private String content;
    private String description;
    private Date updatetime;

    public String getCkey() {
        return ckey;
    }

    public void setCkey(String ckey) {
        this.ckey = ckey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    /**
     * The Date is stored and returned by reference, so changing the passed instance later changes
     * this record too.
     */
    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }
}
