package cn.jaldero.mongo;

import java.util.Map;

public interface MongoAdminService {

    /**
     * 最近 min 分钟内耗时不少于 ms 毫秒的操作，按集合计数，保留至少 multiple 次的集合
     */
    Map<String, Integer> getSlowestQueryForJob(Integer ms, Integer multiple, int min);
}
