/*
 * Serves admin web endpoints for inspecting and maintaining MongoDB collections through the
 * injected MongoService. It covers cached per-collection statistics, sample rows, slow-query
 * listings from system.profile, ad-hoc queries with optional export, field-type statistics, index
 * management, collection copying, soft deletion with recovery, and line-by-line JSON import. Most
 * handlers check their request parameters, delegate to the service, and answer either with JSON
 * through the BaseController helpers or with a SimpleTable view. Soft-deleted documents are kept
 * in del.record.table under an MD5 of namespace and original _id, a layout that delMongoData
 * writes and recoverDelMongoData reads.
 */
package cn.jaldero.web.action.admin.mongo;

import cn.jaldero.SysConfig;
import cn.jaldero.json.mongo.MGConfig;
import cn.jaldero.json.mongo.MaintainInfo;
import cn.jaldero.mdb.builder.FindBuilder;
import cn.jaldero.mdb.operation.Expression;
import cn.jaldero.model.acl.AuthUser;
import cn.jaldero.mongo.MongoService;
import cn.jaldero.mongo.impl.MongoAdminServiceImpl;
import cn.jaldero.mongo.support.MongoIndexSupportService;
import cn.jaldero.support.PropComparator;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.ResultCodeHelper;
import cn.jaldero.support.Sort;
import cn.jaldero.support.report.SimpleTable;
import cn.jaldero.util.BaseWebUtils;
import cn.jaldero.util.BeanUtil;
import cn.jaldero.util.CachedScript;
import cn.jaldero.util.DateUtil;
import cn.jaldero.util.FieldsStats;
import cn.jaldero.util.JsonUtils;
import cn.jaldero.util.KeyValue;
import cn.jaldero.util.ObjectId;
import cn.jaldero.util.ScriptEngineUtil;
import cn.jaldero.util.StringUtil;
import cn.jaldero.util.TransOptions;
import cn.jaldero.web.action.BaseController;
import cn.jaldero.web.component.acl.SecurityUtil;
import cn.jaldero.web.support.FancyMultipartResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
public class MongoAdminController extends BaseController {
    /**
     * Collection that receives one document per ad-hoc query sent to execMongoQuery, holding the
     * expression, fields, namespace, user and time.
     */
    private static final String QUERY_HISTORY = "exec_query_history";

    /**
     * Collection holding soft-deleted documents; each entry wraps the original under record,
     * together with its namespace, batch number and operator, so it can be written back later.
     */
    private static final String DEL_RECORD_TABLE = "del.record.table";

    @Autowired
    @Qualifier("mongoService")
    private MongoService mongoService;

    /**
     * Injected only when such a bean exists, otherwise the field stays null; the exec-table-index
     * endpoints at the end call it directly.
     */
    @Autowired(required = false)
    private MongoIndexSupportService mongoIndexSupportService;

    /**
     * Renders the maintenance page with the MaintainInfo list written into the response. The
     * stored rows are reused while the maintain_last_update marker is less than four hours old;
     * otherwise the statistics are recomputed.
     */
    @RequestMapping("/admin/sysmgr/mongo/execMongo.xhtml")
    public String execMongo() {
        List<MaintainInfo> tables = null;
        MGConfig cfg = mongoService.getObjectById(MGConfig.class, "maintain_last_update");
        // Fresh means updatetime is not before now minus four hours; a marker written at 10:00 is
        // reused until 14:00, and from then on a refresh runs.
        if (cfg != null && (!cfg.getUpdatetime().before(DateUtil.addHour(new Date(), -4)))) {
            tables = mongoService.getObjectList(MaintainInfo.class);
            // Ordered by the rowcount property with the same comparator used on every path that
            // lists MaintainInfo rows.
            tables.sort(new PropComparator("rowcount", false));
        } else {
            // The marker is saved before the recomputation starts, so a request arriving while the
            // refresh runs finds a fresh marker and reads the stored rows as they are.
            cfg = new MGConfig();
            cfg.setCkey("maintain_last_update");
            cfg.setUpdatetime(new Date());
            cfg.setContent(DateUtil.getCurFullTimestampStr());
            cfg.setDescription("last time MaintainInfo updated");
            mongoService.saveOrUpdateObject(cfg);
            tables = updateStatsInternal();
        }
        setDirectWriteJson(tables);
        return "admin/sysmgr/mongo/execMongo.vm";
    }

    /**
     * Sorting by _id descending and taking one row returns the newest-id document as a sample of
     * the namespace's fields; an empty collection answers with a null payload.
     */
    @RequestMapping("/admin/sysmgr/getSampleRow.xhtml")
    public String getNamespaceFields(String namespace) {
        List<Map> rowList = mongoService.find(namespace, new Expression(),
                Sort.desc("_id"), 0, 1);
        Map data = null;
        if (rowList.size() > 0) {
            data = rowList.get(0);
        }
        return jsonSuccessReturn(data);
    }

    /**
     * Lists profiler entries slower than mill milliseconds (default 150), optionally narrowed by a
     * parsed expression. The json format returns a sub-list of at most the first 100 rows, and
     * otherwise a table shows eight fixed columns with every other key hidden.
     */
    @RequestMapping("/sysmgr/mongo/slowestQuery.xhtml")
    public String getSlowestQuery(String format, String expression, Integer mill) {
        if (mill == null) {
            mill = 150;
        }
        // When parsing gives no expression, an empty one is used so only the millis threshold
        // filters the profiler rows.
        Expression qry = MongoQueryUtil.parseExp(expression).getData();
        if (qry == null) {
            qry = new Expression();
        }
        // The comparison is strict: with the default of 150, an operation taking exactly 150 ms is
        // not listed.
        qry.gt("millis", mill);
        List<Map> dataList = mongoService.find("system.profile", qry);
        dataList.sort(new PropComparator("ts", false));
        // Each ts Date is replaced by its formatted string only after sorting, so the sort still
        // compares the original Date values.
        dataList.forEach((row) -> {
            Date ts = (Date) row.get("ts");
            row.put("ts", DateUtil.formatTimestamp(ts));
        });
        if (StringUtils.equals(format, "json")) {
            return jsonSuccessReturn(BeanUtil.getSubList(dataList, 0, 100));
        }
        // Every key seen across all rows is gathered; removing the eight displayed headers leaves
        // the remaining keys as hidden columns.
        List<KeyValue<String, Integer>> keys = BeanUtil.getDataKeyStats(dataList)
                .getSortedResultByKey(true);
        List<String> allKeys = BeanUtil.getBeanPropertyList(keys, "key", true);
        List<String> headers = Arrays.asList("ts", "ns", "op", "millis", "nreturned", "keysExamined",
                "docsExamined", "command");
        allKeys.removeAll(headers);
        SimpleTable table = new SimpleTable("Mongo慢查询", headers, dataList);
        table.setHiddenHeaders(allKeys);
        return showTable(table);

    }

    /**
     * Returns the collection statistics map for the namespace as JSON, unchanged.
     */
    @RequestMapping("/admin/sysmgr/mongo/getStats.xhtml")
    public String getStats(String namespace) {
        Map result = mongoService.getCollectionStat(namespace);
        return jsonSuccessReturn(result);
    }

    /**
     * Recomputes every MaintainInfo row on demand and shows them as a table; unlike execMongo it
     * does not touch the maintain_last_update marker.
     */
    @RequestMapping("/admin/sysmgr/mongo/updateStats.xhtml")
    public String updateStats() {
        List<MaintainInfo> infoList = updateStatsInternal();
        SimpleTable table = new SimpleTable("Mongo统计", infoList);
        return showTable(table);
    }

    // 更新统计
    private List<MaintainInfo> updateStatsInternal() {
        // A new service instance is created per call and given this controller's MongoService
        // before use; addAndCleanMaintains runs before the list is read, so the rows updated below
        // are those present after it finishes.
        MongoAdminServiceImpl mongoAdminService = new MongoAdminServiceImpl();
        mongoAdminService.setMongoService(mongoService);
        mongoAdminService.addAndCleanMaintains();
        List<MaintainInfo> infoList = mongoService.getObjectList(MaintainInfo.class);
        // Sorting happens only after every row has passed through updateMaintainInfo.
        for (MaintainInfo info : infoList) {
            mongoAdminService.updateMaintainInfo(info);
        }
        infoList.sort(new PropComparator("rowcount", false));
        return infoList;
    }

    /**
     * Shows the stored MaintainInfo rows without recomputing anything.
     */
    @RequestMapping("/admin/sysmgr/mongo/allStats.xhtml")
    public String allStats() {
        List<MaintainInfo> infoList = mongoService.getObjectList(MaintainInfo.class);
        infoList.sort(new PropComparator("rowcount", false));
        SimpleTable table = new SimpleTable("Mongo统计", infoList);
        return showTable(table);
    }

    /**
     * Runs an ad-hoc query and answers with JSON or a table. With analysis=Y it returns per-key
     * type counts instead; with exportTo it also upserts every result row into an export
     * collection whose name must start with exp_.
     */
    @RequestMapping("/admin/sysmgr/mongo/execMongoQuery.xhtml")
    public String execMongoQuery(String expression, String namespace, String fields, Integer pageNo,
            Integer rows, String format, String exportTo, Integer visibleFieldsNum,
            String analysis) {
        AuthUser user = SecurityUtil.getLogonUser();
        Map export = null;
        Map<String, String> fieldMap = null;
        // exportTo is a JSON object with namespace, an optional idField and an optional fieldMap
        // of key renames; the prefix check rejects the request before any history is written or
        // query run.
        if (StringUtils.isNotBlank(exportTo)) {
            export = JsonUtils.readJsonToMap(exportTo);
            String exportNs = (String) export.get("namespace");
            fieldMap = (Map) export.get("fieldMap");
            if (!StringUtils.startsWith(exportNs, "exp_")) {
                return jsonErrorMsg("namespace MUST start with exp_");
            }
        }
        // History is written before the expression is parsed or the query checked, so failed and
        // analysis-only queries are logged as well.
        Map<String, Object> history = new HashMap<>();
        history.put("expression", expression);
        history.put("fields", fields);
        history.put("namespace", namespace);
        history.put("username", user.getUsername());
        history.put("userid", user.getId());
        history.put("addtime", DateUtil.getCurFullTimestamp());
        history.put("_id", ObjectId.uuid());
        mongoService.addMap(history, QUERY_HISTORY);

        // Analysis mode scans every matching row through getFieldStats, with fields passed as the
        // detail field; blank fields counts the top-level keys of each document.
        if (StringUtils.equals(analysis, "Y")) {
            Expression exp = MongoQueryUtil.parseExp(expression).getData();
            FindBuilder fb = new FindBuilder(namespace).setCondition(exp);
            Map<String, KeyValue<String, Integer>> countMap = getFieldStats(fb, fields);
            return jsonSuccessReturn(countMap);
        }

        // setQueryCount(true) is set on the query; the result carries success and msg, the rows, a
        // title, and groupFields, which the export step uses when it is not null.
        QueryResult queryResult = new MongoQueryUtil(expression, namespace, fields, pageNo, rows,
                null).setMongoService(mongoService).setQueryCount(true).execMongoQuery();
        if (!queryResult.success) {
            return jsonErrorMsg(queryResult.msg);
        }
        if (export != null) {
            String exportNs = (String) export.get("namespace");
            String idField = (String) export.get("idField");
            // Choosing _id per row: a blank idField hashes the group fields, or the whole row,
            // through genId; a single field copies its value, so idField=orderNo sets _id to the
            // row's orderNo; several comma-separated fields are hashed together; idField equal to
            // _id keeps the existing _id.
            for (Map row : queryResult.rowList) {
                if (StringUtils.isBlank(idField)) {
                    if (queryResult.groupFields != null) {
                        Map idMap = BeanUtil.getBeanMapWithKey(row, queryResult.groupFields);
                        row.put("_id", genId(idMap));
                    } else {
                        row.put("_id", genId(row));
                    }
                } else if (!StringUtils.equals("_id", idField)) {
                    String[] idFields = StringUtils.split(idField, ",");
                    if (idFields.length == 1) {
                        row.put("_id", row.get(idField));
                    } else {
                        Map idMap = BeanUtil.getBeanMapWithKey(row, idFields);
                        row.put("_id", genId(idMap));
                    }
                }
                // Renames run after _id is chosen, so idField refers to the original key names; a
                // mapped key whose value is null or missing is removed and nothing is written
                // under the new name.
                if (fieldMap != null) {
                    for (Map.Entry<String, String> mapping : fieldMap.entrySet()) {
                        Object value = row.remove(mapping.getKey());
                        if (value != null) {
                            row.put(mapping.getValue(), value);
                        }
                    }
                }
                // Because rows are upserted by _id, running the same export again overwrites rows
                // with an equal computed _id rather than adding copies.
                mongoService.saveOrUpdateMap(row, exportNs);
            }
        }
        if (StringUtils.equals("json", format)) {
            return jsonSuccessReturn(queryResult.rowList);
        } else {
            // Headers are the keys of all rows ordered by how many rows hold each key; those from
            // position visibleFieldsNum (default 15) onward, as cut by getSubList, become hidden
            // columns.
            FieldsStats stats = BeanUtil.getDataKeyStats(queryResult.rowList);
            List<KeyValue<String, Integer>> statsfields = stats.getSortedResultByValue(false);
            List<String> headers = BeanUtil.getBeanPropertyList(statsfields, "key", true);
            if (visibleFieldsNum == null) {
                visibleFieldsNum = 15;
            }
            List<String> hiddenHeaders = BeanUtil.getSubList(headers, visibleFieldsNum, 50);
            SimpleTable table = new SimpleTable(queryResult.title, headers, queryResult.rowList);
            table.setHiddenHeaders(hiddenHeaders);
            return showTable(table);
        }
    }

    /**
     * Builds a stable id: the entries kept by getBeanMap with ignoreNull go into a TreeMap so keys
     * are in sorted order, and the MD5 of its string form is the id. Thus {b=2, a=1} and {a=1,
     * b=2} both hash the text {a=1, b=2}.
     */
    private String genId(Map row) {
        Map sortMap = new TreeMap(BeanUtil.getBeanMap(row, 0, TransOptions.get().ignoreNull()));
        return StringUtil.md5("" + sortMap);
    }

    /**
     * Calls copyCollection from oldname to newname, logs the returned count through dbLogger and
     * reports it; blank or identical names are refused with an error message.
     */
    @RequestMapping("/admin/sysmgr/mongo/updateMongo.xhtml")
    public String updateMongo(String oldname, String newname, ModelMap model) {
        if (StringUtils.isBlank(oldname) || StringUtils.isBlank(newname)) {
            return forwardMessage(model, "error:" + oldname);
        }
        if (StringUtils.equals(oldname, newname)) {
            return forwardMessage(model, "error:" + oldname);
        }
        int count = mongoService.copyCollection(oldname, newname);
        dbLogger.warn("update oldname:" + oldname + ", newname:" + newname + ":" + count);
        return jsonSuccessMsg(oldname + ":" + count);
    }

    /**
     * Returns the index definitions of the namespace as JSON; a blank namespace is answered with a
     * message instead.
     */
    @RequestMapping("/admin/sysmgr/mongo/queryTableIndex.xhtml")
    public String queryTableIndex(String namespace, ModelMap model) {
        if (StringUtils.isBlank(namespace)) {
            return forwardMessage(model, "namespace is required!");
        }
        List<Map> indexes = mongoService.getIndexesByNamespace(namespace);
        return jsonSuccessReturn(indexes);
    }

    /**
     * Passes every document of from, selected with a null condition, through processData and
     * writes it to to: upsert when forceUpdate is Y, otherwise addMap. The reply joins success,
     * count and message with colons.
     */
    @RequestMapping("/admin/sysmgr/mongo/copyCollection.xhtml")
    public String copyCollection(String from, String to, String forceUpdate) {
        if (StringUtils.isBlank(from) || StringUtils.isBlank(to)) {
            return jsonErrorMsg("from=&to= is null");
        }
        final boolean update = StringUtils.equals(forceUpdate, "Y");
        ResultCode<Integer> result = mongoService.processData(from, null, (row) -> {
            if (update) {
                mongoService.saveOrUpdateMap(row, to);
            } else {
                mongoService.addMap(row, to);
            }
        }, false);
        return jsonSuccessMsg(result.isSuccess() + ":" + result.getData() + ":" + result.getMsg());
    }

    /**
     * 用于查询命名空间中的Map字段的各key属性值
     * 
     * @param namespace
     * @param detailField 查询该字段的结构,必须是Map类型
     * @param maxnum 扫描的最大记录数
     * @return
     */
    @RequestMapping("/admin/sysmgr/mongo/fieldStats.xhtml")
    public String fieldStats(String namespace, String detailField, Integer maxnum) {
        // Without maxnum, the scan is capped at one million documents.
        if (maxnum == null) {
            maxnum = 1000000;
        }
        FindBuilder fb = new FindBuilder(namespace);
        fb.setSize(maxnum);
        // With a detail field only documents that have it are scanned; without one, each whole
        // document's top-level keys are counted.
        if (StringUtils.isNotBlank(detailField)) {
            Expression exp = new Expression();
            exp.exists(detailField, true);// 只分析有该字段的数据
            fb.setCondition(exp);
        }
        Map<String, KeyValue<String, Integer>> countMap = getFieldStats(fb, detailField);
        return jsonSuccessReturn(countMap);
    }

    /**
     * Counts, for each key, how many scanned rows hold a non-null value, keeping the simple class
     * name of the first such value. Rows {a:1} and {a:"x", b:null} give a count of 2 for a, under
     * the type name of 1, and no entry for b.
     */
    private Map<String, KeyValue<String, Integer>> getFieldStats(FindBuilder fb,
            String detailField) {
        if (StringUtils.isNotBlank(detailField)) {
            // Projecting only the detail field limits each fetched document to that field.
            fb.setIncludeFields(new String[] { detailField });
        }
        final boolean useDetail = StringUtils.isNotBlank(detailField);
        final Map<String, KeyValue<String, Integer>> countMap = new HashMap<>();
        mongoService.process(fb, row -> {
            Map<String, ?> data = row;
            if (useDetail) {
                // MapUtils.getMap gives null when the detail field is missing or not a Map, and
                // such rows add nothing to the counts.
                data = MapUtils.getMap(row, detailField);
            }
            if (data != null) {
                for (Map.Entry entry : data.entrySet()) {
                    KeyValue<String, Integer> count = countMap.get(entry.getKey());
                    if (entry.getValue() != null) {
                        if (count == null) {
                            // The type name is taken from the first non-null value only; later
                            // values of another type just raise the count.
                            count = new KeyValue(entry.getValue().getClass().getSimpleName(), 1);
                            countMap.put("" + entry.getKey(), count);
                        } else {
                            count.setValue(count.getValue() + 1);
                        }
                    }
                }
            }
        }, false); 
        return countMap;
    }

    /**
     * indexes is passed unchanged to createIndex; namespace is checked first, so a blank namespace
     * is reported even when indexes is also blank.
     */
    @RequestMapping("/admin/sysmgr/mongo/createTableIndex.xhtml")
    public String createTableIndex(String namespace, String indexes) {
        if (StringUtils.isBlank(namespace)) {
            return jsonErrorMsg("namespace is required!");
        }
        if (StringUtils.isNotBlank(indexes)) {
            mongoService.createIndex(namespace, indexes);
            return jsonSuccess();
        }
        return jsonErrorMsg("indexes is required!");
    }

    /**
     * Drops the named index; as in createTableIndex, the namespace check comes first and a blank
     * index name gets the same error text.
     */
    @RequestMapping("/admin/sysmgr/mongo/dropTableIndex.xhtml")
    public String dropTableIndex(String namespace, String indexname) {
        if (StringUtils.isBlank(namespace)) {
            return jsonErrorMsg("namespace is required!");
        }
        if (StringUtils.isNotBlank(indexname)) {
            mongoService.dropIndex(namespace, indexname);
            return jsonSuccess();
        }
        return jsonErrorMsg("indexes is required!");
    }

    @GetMapping("/admin/sysmgr/mongo/importJsonData.xhtml")
    public String importJsonDataGet(HttpServletRequest request) {
        SysConfig.allowOffice(BaseWebUtils.getRemoteIp(request));
        return "admin/sysmgr/mongo/importJsonData.vm";
    }

    /**
     * 删除数据，放入到删除表中，可以通过批次恢复。
     * @param namespace
     * @param exp
     * @return
     */
    @PostMapping("/admin/sysmgr/mongo/delMongoData.xhtml")
    public String delMongoData(String namespace, String exp) {
        if (StringUtils.isBlank(namespace) || StringUtils.isBlank(exp)) {
            return jsonErrorMsg("参数错误！");
        }
        // The script runs with exp bound to this Expression, so the calls the script makes on exp
        // build the delete filter; a script error rejects the request before anything is read.
        Expression expression = new Expression();
        if (StringUtils.isNoneBlank(exp)) {
            CachedScript script = ScriptEngineUtil.buildCachedScript(exp, false);
            Map<String, Object> context = new HashMap<>();
            context.put("exp", expression);
            CachedScript.ScriptResult<Object> result = script.run(context);
            if (result.hasError()) {
                return jsonErrorMsg("表达式错误！");
            }
        }
        // The batch number is the current time formatted to the millisecond, shared by every row
        // deleted in this request so recoverDelMongoData can restore them together.
        String batchNo = DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
        Timestamp cur = DateUtil.getCurFullTimestamp();
        Long optId = getLogonUser().getId();
        // Only the matches returned by this single find, bounded by the 10000 argument, are
        // handled per request; further matches need another call.
        List<Map> list = mongoService.find(namespace, expression, 0, 10000);
        for (Map map : list) {
            // The backup id is the MD5 of namespace, two underscores and the original _id, so
            // deleting a re-inserted document with the same _id overwrites the earlier backup
            // while keeping its first addtime.
            String id = StringUtil.md5(namespace + "__" + map.get("_id"));
            Map delMap = mongoService.findById(DEL_RECORD_TABLE, id);
            if (delMap == null) {
                delMap = new HashMap<>();
                delMap.put("addtime", cur);
            }
            delMap.put("_id", id);
            delMap.put("origin_id", map.get("_id"));
            delMap.put("record", map);
            delMap.put("batchNo", batchNo);
            delMap.put("namespace", namespace);
            delMap.put("optId", optId);
            delMap.put("updatetime", cur);
            // The backup is saved before the original is removed, so a failure between the two
            // leaves the document in both places rather than in neither.
            mongoService.saveOrUpdateMap(delMap, DEL_RECORD_TABLE);
            mongoService.removeObjectById(namespace, (Serializable) map.get("_id"));
        }
        return jsonSuccessReturn(list.size());
    }
    
    @PostMapping("/admin/sysmgr/mongo/recoverDelMongoData.xhtml")
    public String recoverDelMongoData(String id, String batchNo) {
        if (StringUtils.isBlank(batchNo) && StringUtils.isBlank(id)) {
            return jsonErrorMsg("参数错误！");
        }
        Expression expression = new Expression();
        if (StringUtils.isNotBlank(id)) {
            expression.eq("_id", id);
        }
        if (StringUtils.isNotBlank(batchNo)) {
            expression.eq("batchNo", batchNo);
        }
        List<Map> list = mongoService.find(DEL_RECORD_TABLE, expression, 0, 10000);
        for (Map map : list) {
            String namespace = MapUtils.getString(map, "namespace");
            Map record = MapUtils.getMap(map, "record");
            mongoService.saveOrUpdateMap(record, namespace);
        }
        return jsonSuccessReturn(list.size());
    }

    @PostMapping("/admin/sysmgr/mongo/importJsonData.xhtml")
    public String importJsonData(ModelMap model, String timestampFields,
            HttpServletRequest request) {
        final List<String> msgList = new ArrayList<>();
        // The same allowOffice call on the client IP runs before the upload is parsed.
        SysConfig.allowOffice(BaseWebUtils.getRemoteIp(request));
        // The multipart body is parsed here by a resolver created for this request.
        FancyMultipartResolver resolver = new FancyMultipartResolver();
        InputStream stream = null;
        try {
            MultipartHttpServletRequest fileRequest = resolver.resolveMultipart(request);
            String namespace = fileRequest.getParameter("namespace");
            if (StringUtils.isBlank(namespace)) {
                msgList.add("请填写表名!");
                return forwardMessage(model, msgList);
            }
            MultipartFile file = fileRequest.getFile("file");
            if (file == null) {
                msgList.add("上传文件为空!");
                return forwardMessage(model, msgList);
            }
            stream = file.getInputStream();
            // All lines are read into memory before the thread starts, so the stream can be closed
            // in finally while the thread still works through the list.
            final List<String> allLines = IOUtils.readLines(new InputStreamReader(stream, "UTF-8"));
            // timestampFields is comma-separated; a null value gives a null array, which
            // transTimestamp treats as nothing to convert.
            final String[] fields = StringUtils.split(timestampFields, ",");
            // One JSON object per line is upserted into namespace on a new thread, so the response
            // only says the import is in progress and returns before it completes.
            new Thread(() -> {
                for (String line : allLines) {
                    Map map = JsonUtils.readJsonToMap(line);
                    transTimestamp(map, fields);
                    mongoService.saveOrUpdateMap(map, namespace);
                }
            }).start();
            msgList.add("正在导入，请稍后！");
        } catch (IOException e) {
            msgList.add("上传文件时出现错误");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return forwardMessage(model, msgList);
    }

    /**
     * Converts each listed field whose value is a String through DateUtil.parseTimestamp; absent
     * fields and values of other types stay unchanged.
     */
    private void transTimestamp(Map map, String[] fields) {
        if (fields == null || fields.length <= 0) {
            return;
        }
        for (String field : fields) {
            Object value = map.get(field);
            if (value instanceof String) {
                map.put(field, DateUtil.parseTimestamp((String) value));
            }
        }
    }

    /**
     * Returns the principal only for an authenticated, non-anonymous login whose usertype is user;
     * no authentication or any other case yields null. delMongoData takes the operator id from it.
     */
    protected final AuthUser getLogonUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) {
            return null;
        }
        if (auth.isAuthenticated() && (!auth.getName().equals("anonymous"))) {
            AuthUser user = (AuthUser) auth.getPrincipal();
            if (StringUtils.equals("user", user.getUsertype())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Renders the page for the exec-table-index tools.
     */
    @RequestMapping("/admin/sysmgr/mongo/getExecTableIndex.xhtml")
    public String getExecTableIndex() {
        return "admin/sysmgr/mongo/execTableIndex.vm";
    }

    /**
     * Passes all request parameters as a map to the index support service and returns its
     * ResultCode as JSON.
     */
    @RequestMapping("/admin/sysmgr/mongo/addExecTableIndex.xhtml")
    public String addExecTableIndex() {
        Map<String, String> params = BaseWebUtils.getRequestMap(getRequest());
        ResultCode code = mongoIndexSupportService.addExecTableIndex(params);
        return jsonResultCode(code);
    }

    @RequestMapping("/admin/sysmgr/mongo/getExecTableIndexList.xhtml")
    public String getExecTableIndexList(String namespace, String format, ModelMap model) {
        boolean jsonFormat = StringUtils.equals(format, "json");
        if (StringUtils.isBlank(namespace)) {
            if (jsonFormat) {
                return jsonErrorCode(ResultCodeHelper.CODE11_PARAMS_REQUIRED, "namespace不能为空！");
            } else {
                return forwardMessage(model, "namespace不能为空！");
            }
        }
        List<Map> resultList = mongoIndexSupportService.getExecTableIndex(namespace);
        if (jsonFormat) {
            return jsonSuccessReturn(resultList);
        } else {
            FieldsStats stats = BeanUtil.getDataKeyStats(resultList);
            List<KeyValue<String, Integer>> statsfields = stats.getSortedResultByValue(false);
            List<String> headers = BeanUtil.getBeanPropertyList(statsfields, "key", true);
            List<String> hiddenHeaders = BeanUtil.getSubList(headers, 5, 50);
            SimpleTable table = new SimpleTable("分区表索引", headers, resultList);
            table.setHiddenHeaders(hiddenHeaders);
            return showTable(table);
        }

    }

}
