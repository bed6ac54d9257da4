/*
 * Keeps one record per collection-name prefix in the exec_table_index collection, keyed by the MD5
 * of that prefix, holding index specs, a suffix regex and an active flag. addExecTableIndex
 * creates or merges such a record. processCreateTableIndex reads the active records and creates
 * their indexes on existing collections whose name starts with the prefix and whose remaining
 * suffix passes the regex. getExecTableIndex reports the index names actually present on
 * collections with a given prefix. All storage and index work goes through the injected
 * MongoService, which must be set before any method runs.
 */
package cn.jaldero.mongo.support.impl;

import cn.jaldero.mdb.operation.Expression;
import cn.jaldero.mongo.MongoService;
import cn.jaldero.mongo.support.MongoIndexSupportService;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.ResultCodeHelper;
import cn.jaldero.support.Sort;
import cn.jaldero.util.BeanUtil;
import cn.jaldero.util.JsonUtils;
import cn.jaldero.util.LoggerUtils;
import cn.jaldero.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public class MongoIndexSupportServiceImpl implements MongoIndexSupportService {

    private final transient Logger dbLogger = LoggerUtils.getLogger(this.getClass());

    private final static String FIELD_NAMESPACE = "namespace"; // 表名
    private final static String FIELD_INDEXESLIST = "indexeslist"; // 索引
    private final static String FIELD_REGEXSPACE = "regexspace"; // 表名后缀的正则表达式

    private MongoService mongoService;

    public void setMongoService(MongoService mongoService) {
        this.mongoService = mongoService;
    }

    @Override
    public ResultCode addExecTableIndex(Map<String, String> params) {
        String namespace = params.get(FIELD_NAMESPACE);
        if (StringUtils.isBlank(namespace)) {
            return ResultCodeHelper.CODE11_PARAMS_REQUIRED("表名不能为空！");
        }
        String indexeslist = params.get(FIELD_INDEXESLIST);
        if (StringUtils.isBlank(indexeslist)) {
            return ResultCodeHelper.CODE11_PARAMS_REQUIRED("索引不能为空！");
        }
        String regexspace = params.get(FIELD_REGEXSPACE);
        if (StringUtils.isBlank(regexspace)) {
            return ResultCodeHelper.CODE11_PARAMS_REQUIRED("后辍正则不能为空！");
        }
        String status = params.get("status");
        // StringUtils.split drops empty tokens, so "a,b||c" gives ["a,b", "c"]; each element is
        // later passed whole to createIndex as one index spec.
        List<String> indexList = Arrays.asList(StringUtils.split(indexeslist, "|"));
        // Hashing the namespace gives a fixed _id, so repeated calls for the same namespace update
        // one record.
        String md5namespace = StringUtil.md5(namespace);
        Map row = mongoService.findById(EXEC_TABLE_INDEX, md5namespace);
        if (row != null) {
            String indexes = MapUtils.getString(row, FIELD_INDEXESLIST);
            List<String> indexDataList = JsonUtils.readJsonToObjectList(String.class, indexes);
            // Merging through a HashSet removes duplicates, so adding "c" to a stored ["a,b","c"]
            // still leaves two specs, but the stored order is lost.
            row.put(FIELD_INDEXESLIST,
                    JsonUtils.writeObjectToJson(new HashSet<String>(CollectionUtils.union(indexDataList, indexList))));
        } else {
            row = new HashMap();
            row.put("_id", md5namespace);
            row.put(FIELD_NAMESPACE, namespace);
            row.put(FIELD_INDEXESLIST, JsonUtils.writeObjectToJson(indexList));
        }
        // Regex and status are overwritten on both paths; a blank status becomes "Y", the value
        // processCreateTableIndex selects.
        row.put(FIELD_REGEXSPACE, regexspace);
        row.put("status", StringUtils.defaultIfBlank(status, "Y"));
        mongoService.saveOrUpdateMap(row, EXEC_TABLE_INDEX);
        return ResultCode.SUCCESS;
    }

    @Override
    public void processCreateTableIndex() {

        Expression expression = new Expression();
        expression.eq("status", "Y");
        // At most 10000 active records are read, ordered by _id, that is by namespace hash.
        List<Map> rowList = mongoService.findFields(EXEC_TABLE_INDEX, expression,
                Arrays.asList(FIELD_NAMESPACE, FIELD_INDEXESLIST, FIELD_REGEXSPACE), Sort.asc("_id"), 0, 10000);
        Set<String> tableNames = mongoService.getCollections();

        rowList.stream().forEach(row -> {
            String namespace = MapUtils.getString(row, FIELD_NAMESPACE);
            String regexspace = MapUtils.getString(row, FIELD_REGEXSPACE);
            Iterator<String> iterator = tableNames.iterator();
            while (iterator.hasNext()) {
                String tablename = iterator.next();
                if (StringUtils.startsWith(tablename, namespace)) {
                    String extension = StringUtils.substringAfter(tablename, namespace);
                    // A collection equal to the namespace (empty suffix) is always taken, as is
                    // any prefix match when the record has no regex; e.g. namespace "log" takes
                    // "log" outright, and "log_a1" only if "_a1" passes regexspace.
                    if (StringUtils.isBlank(extension)
                            || StringUtils.isBlank(regexspace)
                            || StringUtil.regMatch(extension, regexspace, false)) {
                        String indexlist = MapUtils.getString(row, FIELD_INDEXESLIST);
                        List<String> indexesList = JsonUtils.readJsonToObjectList(String.class, indexlist);
                        for (String fields : indexesList) {
                            mongoService.createIndex(tablename, fields);
                        }
                        dbLogger.warn("createIndex: {} --> {}", tablename, indexlist);
                        // Removing the matched collection from tableNames means only the first
                        // record in _id order that matches it creates indexes on it; later records
                        // with an overlapping prefix skip it.
                        iterator.remove();
                    }
                }
            }
        });

    }

    @Override
    public List<Map> getExecTableIndex(String namespace) {
        Set<String> tableNames = mongoService.getCollections();
        Iterator<String> iterator = tableNames.iterator();
        List<Map> resultList = new ArrayList<>();
        while (iterator.hasNext()) {
            String tablename = iterator.next();
            // A null namespace matches no collection and an empty one matches every collection.
            if (StringUtils.startsWith(tablename, namespace)) {
                List<Map> indexList = mongoService.getIndexesByNamespace(tablename);
                // Index names are sorted before joining, so the comma list comes out in a fixed
                // order, e.g. "_id_,name_1".
                List<String> nameList = BeanUtil.getBeanPropertyList(indexList, "name", false);
                Collections.sort(nameList);
                Map row = new HashMap();
                row.put(FIELD_NAMESPACE, tablename);
                row.put(FIELD_INDEXESLIST, StringUtils.join(nameList, ","));
                resultList.add(row);
            }
        }
        return resultList;
    }

}
