/*
 * Admin jobs over MongoService: one counts recent slow operations per namespace from the profiler
 * collection system.profile, and the others keep one MaintainInfo object per existing collection
 * and refresh its row count and time. setMongoService must be called first.
 */
package cn.jaldero.mongo.impl;

import cn.jaldero.json.mongo.MaintainInfo;
import cn.jaldero.mdb.operation.Expression;
import cn.jaldero.mongo.MongoAdminService;
import cn.jaldero.mongo.MongoService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

public class MongoAdminServiceImpl implements MongoAdminService {
    private MongoService mongoService;

    public void setMongoService(MongoService mongoService) {
        this.mongoService = mongoService;
    }

    @Override
    public Map<String, Integer> getSlowestQueryForJob(Integer ms, Integer multiple, int min) {
        // Null ms defaults to 150 and null multiple to 1; min has no default.
        int minMillis = ms == null ? 150 : ms;
        int minCount = multiple == null ? 1 : multiple;
        // Only the time window is filtered in MongoDB; millis is checked here, and each passing
        // row adds 1 to the count for its ns.
        Expression expression = new Expression().gt("ts", new Date(System.currentTimeMillis() - min * 60000L));
        Map<String, Integer> result = new HashMap<>();
        for (Map row : mongoService.find("system.profile", expression)) {
            if (MapUtils.getIntValue(row, "millis") >= minMillis) {
                result.merge(MapUtils.getString(row, "ns"), 1, Integer::sum);
            }
        }
        // The threshold applies after counting: with multiple 3, a namespace seen twice is
        // removed.
        result.values().removeIf(count -> count < minCount);
        return result;
    }

    /**
     * 每个集合一个 MaintainInfo，已不存在的集合删除其 MaintainInfo
     */
    public void addAndCleanMaintains() {
        Set<String> collections = mongoService.getCollections();
        for (MaintainInfo info : mongoService.getObjectList(MaintainInfo.class)) {
            // remove both tests and consumes the name, so the names left over are collections with
            // no MaintainInfo, which the next loop creates.
            if (!collections.remove(info.getNamespace())) {
                mongoService.removeObject(info);
            }
        }
        for (String namespace : collections) {
            MaintainInfo info = new MaintainInfo();
            info.setNamespace(namespace);
            mongoService.saveOrUpdateObject(info);
        }
    }

    public void updateMaintainInfo(MaintainInfo info) {
        // A null expression counts every row in the collection.
        info.setRowcount((long) mongoService.getCount(info.getNamespace(), null));
        info.setUpdatetime(new Date());
        mongoService.saveOrUpdateObject(info);
    }
}
