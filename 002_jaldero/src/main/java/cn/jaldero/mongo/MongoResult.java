/*
 * Wraps a list of result rows and returns that same list unchanged.
 */
package cn.jaldero.mongo;

import java.util.List;
import java.util.Map;

public class MongoResult {
    private final List<Map> rowList;

    public MongoResult(List<Map> rowList) {
        this.rowList = rowList;
    }

    public List<Map> toMapList() {
        return rowList;
    }
}
