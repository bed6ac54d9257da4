/*
 * Integration tests that run MongoServiceImpl against a MongoServer started once for the class and
 * seed a person collection. They check script queries through MongoQueryUtil, merging and creation
 * of index specs through MongoIndexSupportServiceImpl, and slow-operation counting through
 * MongoAdminServiceImpl. The tests that write use their own collections.
 */
package cn.jaldero.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jaldero.mongo.impl.MongoAdminServiceImpl;
import cn.jaldero.mongo.impl.MongoServiceImpl;
import cn.jaldero.mongo.support.impl.MongoIndexSupportServiceImpl;
import cn.jaldero.stubs.MongoStandIn;
import cn.jaldero.util.BeanUtil;
import cn.jaldero.util.JsonUtils;
import cn.jaldero.util.StringUtil;
import cn.jaldero.web.action.admin.mongo.MongoQueryUtil;
import cn.jaldero.web.action.admin.mongo.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;

public class MongoRulesTest {
    private static MongoServer server;
    private static MongoService mongoService;

    @BeforeClass
    public static void start() {
        server = MongoStandIn.start(0);
        mongoService = new MongoServiceImpl("mongodb://127.0.0.1:" + server.getLocalAddress().getPort(), "rules");
        // Seeded rows have _id 0 to 5, city sh for even ids and bj for odd ids, and age 10 times
        // the id; for example, _id 3 is bj aged 30.
        for (int i = 0; i < 6; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("_id", i);
            row.put("city", i % 2 == 0 ? "sh" : "bj");
            row.put("age", i * 10);
            mongoService.addMap(row, "person");
        }
    }

    @AfterClass
    public static void stop() {
        server.shutdownNow();
    }

    private static QueryResult query(String script) {
        // As the assertions show, at most 3 rows come back per script, while count reports every
        // match.
        return new MongoQueryUtil(script, "person", null, 0, 3, null).setMongoService(mongoService).setQueryCount(true).execMongoQuery();
    }

    @Test
    public void findScriptCombinesGroups() {
        QueryResult result = query("exp.eq('city', 'sh'); exp1.eq('age', 0).eq('age', 40); exp3.eq('age', 40); find");
        assertTrue(result.msg, result.success);
        // Of the sh rows 0, 2 and 4, only _id 0 is expected, so the age groups must together
        // exclude ages 20 and 40.
        assertEquals(Integer.valueOf(1), result.count);
        assertEquals(0, result.rowList.get(0).get("_id"));
        result = query("exp.gt('age', 0)");
        assertEquals(Integer.valueOf(5), result.count);
        assertEquals(3, result.rowList.size());
    }

    @Test
    public void aggScriptGroupsAndHavingFilters() {
        QueryResult result = query("exp.gt('age', 0); agg.setGroupFields('city'); having.gt('count', 2); agg");
        assertTrue(result.msg, result.success);
        // Ages above 0 leave bj ids 1, 3 and 5 and sh ids 2 and 4; the groups count bj 3 and sh 2,
        // and having count > 2 keeps bj alone.
        assertEquals(1, result.rowList.size());
        assertEquals("bj", result.rowList.get(0).get("city"));
        assertEquals(3, ((Number) result.rowList.get(0).get("count")).intValue());
    }

    @Test
    public void badScriptsGiveMessages() {
        // A truncated script fails to compile, an unknown variable fails with a message, and a
        // script whose result is neither agg nor find is rejected.
        assertFalse(query("exp.eq(").success);
        assertTrue(query("nothing.eq('a', 1)").msg.length() > 0);
        assertEquals("必须返回 agg 或者 find", query("1").msg);
    }

    @Test
    public void execTableIndexMergesAndIndexesMatchingCollections() {
        MongoIndexSupportServiceImpl service = new MongoIndexSupportServiceImpl();
        service.setMongoService(mongoService);
        Map<String, String> params = new HashMap<>();
        params.put("namespace", "order");
        params.put("regexspace", "_\\d+");
        params.put("indexeslist", "a|b:-1");
        assertTrue(service.addExecTableIndex(params).isSuccess());
        params.put("indexeslist", "a|c");
        service.addExecTableIndex(params);
        Map row = mongoService.findById("exec_table_index", StringUtil.md5("order"));
        List<String> specs = new ArrayList<>(JsonUtils.readJsonToObjectList(String.class, (String) row.get("indexeslist")));
        // Sorted before comparing because only the merged contents matter: a|b:-1 and a|c combine
        // into a, b:-1 and c, with a stored once.
        specs.sort(null);
        assertEquals(Arrays.asList("a", "b:-1", "c"), specs);

        for (String ns : Arrays.asList("order", "order_01", "order_x", "other")) {
            mongoService.addMap(new HashMap<>(), ns);
        }
        service.processCreateTableIndex();
        for (String ns : Arrays.asList("order", "order_01")) {
            List<String> names = BeanUtil.getBeanPropertyList(mongoService.getIndexesByNamespace(ns), "name", false);
            assertTrue(names.toString(), names.containsAll(Arrays.asList("a_1", "b_-1", "c_1")));
        }
        for (String ns : Arrays.asList("order_x", "other")) {
            // order_x and other don't match order with the _\d+ suffix, so they keep only the _id
            // index, while matching collections get a_1, b_-1 and c_1.
            assertEquals(1, mongoService.getIndexesByNamespace(ns).size());
        }
    }

    @Test
    public void slowestQueryCountsProfileRows() {
        for (int i = 0; i < 3; i++) {
            // Three queries on slow leave three profile entries for rules.slow, and ms 0 lets each
            // one pass the millis check.
            mongoService.find("slow", null);
        }
        MongoAdminServiceImpl adminService = new MongoAdminServiceImpl();
        adminService.setMongoService(mongoService);
        // A multiple of 3 keeps a count of 3 and a multiple of 4 drops it; a 100000 ms threshold
        // leaves nothing even with the default multiple.
        assertEquals(Integer.valueOf(3), adminService.getSlowestQueryForJob(0, 3, 10).get("rules.slow"));
        assertFalse(adminService.getSlowestQueryForJob(0, 4, 10).containsKey("rules.slow"));
        assertTrue(adminService.getSlowestQueryForJob(100000, null, 10).isEmpty());
    }
}
