/*
 * Holds the system base path; the setter appends a trailing slash when one is missing.
 */
package cn.jaldero;

import org.apache.commons.lang3.StringUtils;

public class Config {
    private String basePath;

    /**
     * 以 / 结尾的系统根地址
     */
    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = StringUtils.appendIfMissing(basePath, "/");
    }
}
