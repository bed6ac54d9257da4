/*
 * Exercises the MongoDB administration endpoints end to end against the in-memory server: config
 * entries, profiled slow queries, collection statistics, script queries and exports, copying,
 * indexes, JSON-lines import, delete with recovery, and scheduled partition indexing. Before every
 * test, addPeople saves four people documents: p0 to p2 in city sh and p3 in bj, each with
 * info.age equal to its number. The counts of 4 and 3 asserted below come from this fixture. Admin
 * endpoints are called through adminGet or adminPost and checked on the response text. Where data
 * changes, the collections are also read back through mongoService.
 */
package cn.jaldero.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.jaldero.mdb.operation.Expression;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

public class MongoJobsTest extends WebTestSupport {

    @Before
    public void addPeople() {
        for (int i = 0; i < 4; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("_id", "p" + i);
            row.put("city", i < 3 ? "sh" : "bj");
            row.put("info", new HashMap<>(Map.of("age", i)));
            // Saving by _id keeps the fixture at four documents no matter how many tests ran
            // before.
            mongoService.saveOrUpdateMap(row, "people");
        }
    }

    @Test
    public void mongoConfigs() throws Exception {
        assertTrue(body(adminGet("/admin/sysmgr/mongo/ajax/addMGConfig.xhtml?ckey=k1&content=v1&desc=d1")).contains("\"success\":true"));
        // A second add with the same ckey is refused.
        assertTrue(body(adminGet("/admin/sysmgr/mongo/ajax/addMGConfig.xhtml?ckey=k1&content=v1")).contains("CKEY已经存在！"));
        body(adminGet("/admin/sysmgr/mongo/ajax/updateMGConfig.xhtml?ckey=k1&content=v2&description=d2"));
        // ids takes a semicolon-separated list. k9 does not exist, yet the listing still returns
        // k1 with its updated content v2.
        assertTrue(body(adminGet("/admin/sysmgr/mongo/ajax/configlist.xhtml?ids=k1;k9&content=v")).contains("\"content\":\"v2\""));
        assertTrue(body(adminGet("/admin/sysmgr/mongo/configs.xhtml")).contains("\"ckey\":\"k1\""));
        body(adminGet("/admin/sysmgr/mongo/ajax/delMGConfig.xhtml?ckey=k1"));
        // Deleting k1 a second time reports that the data no longer exists.
        assertTrue(body(adminGet("/admin/sysmgr/mongo/ajax/delMGConfig.xhtml?ckey=k1")).contains("数据不存在！"));
    }

    @Test
    public void slowQueries() throws Exception {
        // The slowestQuery config's JSON goes in through param, which the builder encodes, rather
        // than in the URL string.
        body(adminGet("/admin/sysmgr/mongo/ajax/addMGConfig.xhtml?ckey=slowestQuery").param("content", "{\"ms\":0,\"multiple\":1,\"min\":10}"));
        // The server writes every command it handles to system.profile, so the fixture's commands
        // on jaldero.people give this report an entry.
        assertTrue(body(get("/sysmgr/mongo/getSlowestQuery.xhtml")).contains("\"jaldero.people\":"));
        assertTrue(body(get("/sysmgr/mongo/slowestQuery.xhtml?format=json&mill=-1")).contains("\"op\":\"find\""));
        // The expression narrows the profile entries to inserts. Without format=json the result is
        // an HTML table.
        assertTrue(body(get("/sysmgr/mongo/slowestQuery.xhtml?mill=-1&expression=exp.eq('op','insert')")).contains("<td>insert</td>"));
    }

    @Test
    public void collectionStats() throws Exception {
        assertTrue(body(adminGet("/admin/sysmgr/mongo/execMongo.xhtml")).contains("\"namespace\":\"people\""));
        assertTrue(body(adminGet("/admin/sysmgr/mongo/updateStats.xhtml")).contains("<td>people</td>"));
        assertTrue(body(adminGet("/admin/sysmgr/mongo/allStats.xhtml")).contains("<td>people</td>"));
        // The count of 4 is the addPeople fixture.
        assertTrue(body(adminGet("/admin/sysmgr/mongo/getStats.xhtml?namespace=people")).contains("\"count\":4"));
    }

    @Test
    public void sampleRow() throws Exception {
        assertTrue(body(adminGet("/admin/sysmgr/getSampleRow.xhtml?namespace=people")).contains("\"_id\":\"p3\""));
    }

    @Test
    public void scriptQuery() throws Exception {
        // exp.eq('city','sh') matches p0, p1 and p2, which gives the count of 3 asserted below.
        String url = "/admin/sysmgr/mongo/execMongoQuery.xhtml?namespace=people&expression=exp.eq('city','sh')";
        // rows=2 limits the JSON page, which still includes p1.
        assertTrue(body(adminGet(url + "&format=json&rows=2")).contains("\"_id\":\"p1\""));
        assertTrue(body(adminGet(url)).contains("people数据, 共3"));
        // exportTo copies the matched documents into exp_people, keyed on _id.
        body(adminGet(url).param("exportTo", "{\"namespace\":\"exp_people\",\"idField\":\"_id\"}"));
        assertEquals(3, mongoService.getCount("exp_people", null));
        // analysis=Y reports each field's type and how many matches have it: city is a String in
        // all 3.
        assertTrue(body(adminGet(url + "&analysis=Y")).contains("\"city\":{\"key\":\"String\",\"value\":3}"));
        // Each of the four requests above is logged in exec_query_history under admin. The >=
        // allows for entries left behind by other tests.
        assertTrue(mongoService.getCount("exec_query_history", new Expression().eq("username", "admin")) >= 4);
    }

    @Test
    public void copyCollection() throws Exception {
        // Both responses report all four people documents. people3 is then counted directly to
        // confirm the copy.
        assertTrue(body(adminGet("/admin/sysmgr/mongo/updateMongo.xhtml?oldname=people&newname=people2")).contains("people:4"));
        assertTrue(body(adminGet("/admin/sysmgr/mongo/copyCollection.xhtml?from=people&to=people3&forceUpdate=Y")).contains("\"msg\":\"true:4:null\""));
        assertEquals(4, mongoService.getCount("people3", null));
    }

    @Test
    public void indexes() throws Exception {
        // The field:direction spec city:-1 yields the index name city_-1 that is checked and then
        // dropped below.
        body(adminGet("/admin/sysmgr/mongo/createTableIndex.xhtml?namespace=people&indexes=city:-1"));
        assertTrue(body(adminGet("/admin/sysmgr/mongo/queryTableIndex.xhtml?namespace=people")).contains("\"name\":\"city_-1\""));
        body(adminGet("/admin/sysmgr/mongo/dropTableIndex.xhtml?namespace=people&indexname=city_-1"));
        assertTrue(!body(adminGet("/admin/sysmgr/mongo/queryTableIndex.xhtml?namespace=people")).contains("city_-1"));
    }

    @Test
    public void fieldStats() throws Exception {
        // detailField=info breaks down the nested info document: age is an Integer in all four
        // documents.
        assertTrue(body(adminGet("/admin/sysmgr/mongo/fieldStats.xhtml?namespace=people&detailField=info")).contains("\"age\":{\"key\":\"Integer\",\"value\":4}"));
    }

    @Test
    public void importJsonLines() throws Exception {
        assertTrue(body(adminGet("/admin/sysmgr/mongo/importJsonData.xhtml")).contains("multipart/form-data"));
        // A hand-built multipart body with boundary XyZ carries three parts: the target namespace,
        // birth named as a timestamp field, and a file of two JSON lines, one with birth and one
        // without.
        String content = "--XyZ\r\nContent-Disposition: form-data; name=\"namespace\"\r\n\r\nimported\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"timestampFields\"\r\n\r\nbirth\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.json\"\r\n\r\n"
                + "{\"_id\":\"i1\",\"birth\":\"2020-01-02 03:04:05\"}\n{\"_id\":\"i2\"}\r\n--XyZ--\r\n";
        // The import runs in the background, and the response only says that it has started.
        assertTrue(body(adminPost("/admin/sysmgr/mongo/importJsonData.xhtml").contentType("multipart/form-data; boundary=XyZ")
                .content(content.getBytes(StandardCharsets.UTF_8))).contains("正在导入，请稍后！"));
        // Polls every 100 ms, at most 50 times (about 5 seconds), until both lines are stored.
        for (int i = 0; i < 50 && mongoService.getCount("imported", null) < 2; i++) {
            Thread.sleep(100);
        }
        // Because birth was listed in timestampFields, its text is stored as a Date. i2 lacks the
        // field and is still imported.
        assertTrue(mongoService.findById("imported", "i1").get("birth") instanceof Date);
        assertNotNull(mongoService.findById("imported", "i2"));
    }

    @Test
    public void deleteAndRecover() throws Exception {
        // Only p3 has city bj, so exactly one document is deleted.
        assertTrue(body(adminPost("/admin/sysmgr/mongo/delMongoData.xhtml?namespace=people&exp=exp.eq('city','bj')")).contains("\"data\":1"));
        assertNull(mongoService.findById("people", "p3"));
        // Each deleted document is recorded in del.record.table with its origin_id and a batchNo.
        // Recovery is driven by that batchNo.
        String batchNo = (String) mongoService.find("del.record.table", new Expression().eq("origin_id", "p3")).get(0).get("batchNo");
        assertTrue(body(adminPost("/admin/sysmgr/mongo/recoverDelMongoData.xhtml?batchNo=" + batchNo)).contains("\"data\":1"));
        assertEquals("bj", mongoService.findById("people", "p3").get("city"));
        // The 1001 rows b0 to b1000 exceed a thousand. The whole set is recovered with the batchNo
        // found from b0, which shows that one batch covers all of them.
        for (int i = 0; i < 1001; i++) {
            mongoService.saveOrUpdateMap(new HashMap<>(Map.of("_id", "b" + i, "city", "gz")), "bulk");
        }
        assertTrue(body(adminPost("/admin/sysmgr/mongo/delMongoData.xhtml?namespace=bulk&exp=exp.eq('city','gz')")).contains("\"data\":1001"));
        batchNo = (String) mongoService.find("del.record.table", new Expression().eq("origin_id", "b0")).get(0).get("batchNo");
        assertTrue(body(adminPost("/admin/sysmgr/mongo/recoverDelMongoData.xhtml?batchNo=" + batchNo)).contains("\"data\":1001"));
        assertNotNull(mongoService.findById("bulk", "b1000"));
    }

    @Test
    public void partitionIndexes() throws Exception {
        assertTrue(body(adminGet("/admin/sysmgr/mongo/getExecTableIndex.xhtml")).contains("addExecTableIndex.xhtml"));
        // The Java literal \\d+ sends the regex \d+ as regexspace.
        assertTrue(body(adminGet("/admin/sysmgr/mongo/addExecTableIndex.xhtml?namespace=people&indexeslist=city&regexspace=\\d+")).contains("\"success\":true"));
        // Runs the scheduled job directly instead of waiting for its cron trigger.
        wac.getBean(cn.jaldero.mongo.support.MongoIndexSupportService.class).processCreateTableIndex();
        // After the run, people carries the default _id_ index and city_1 from the registered
        // list.
        assertTrue(body(adminGet("/admin/sysmgr/mongo/getExecTableIndexList.xhtml?namespace=people&format=json")).contains("\"indexeslist\":\"_id_,city_1\""));
        ScheduledTaskRegistrar registrar = wac.getBean(ScheduledTaskRegistrar.class);
        // The first registered cron task must be processCreateTableIndex, which shows the job is
        // wired to the scheduler.
        assertEquals("processCreateTableIndex", ((ScheduledMethodRunnable) registrar.getCronTaskList().get(0).getRunnable()).getMethod().getName());
    }
}
