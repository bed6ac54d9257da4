/*
 * Interface for the service that registers index specs per collection-name prefix, applies them,
 * and reports existing indexes.
 */
package cn.jaldero.mongo.support;

import cn.jaldero.support.ResultCode;

import java.util.List;
import java.util.Map;

public interface MongoIndexSupportService {

    String EXEC_TABLE_INDEX = "exec_table_index";

    public ResultCode addExecTableIndex(Map<String, String> params);

    public void processCreateTableIndex();

    public List<Map> getExecTableIndex(String namespace);

}
