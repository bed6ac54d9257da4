/*
 * Serves job statistics and per-job settings from the job_stats and job_config collections through
 * MongoService, plus a configuration map given to setJobConfig. Both setters must run before the
 * other methods.
 */
package cn.jaldero.monitor.impl;

import cn.jaldero.monitor.JobStatsService;
import cn.jaldero.mongo.MongoService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 定时任务统计（job_stats）与配置（job_config），存于 Mongo
 */
public class JobStatsServiceImpl implements JobStatsService {
    private static final String JOB_STATS = "job_stats";
    private static final String JOB_CONFIG = "job_config";

    private MongoService mongoService;
    private Map<String, String> jobConfig;

    public void setMongoService(MongoService mongoService) {
        this.mongoService = mongoService;
    }

    public void setJobConfig(Map<String, String> jobConfig) {
        this.jobConfig = jobConfig;
    }

    @Override
    public List<Map<String, Object>> getJobStatsList(Timestamp from, Timestamp to) {
        // All job_stats rows are loaded and filtered in memory: from and to are both inclusive,
        // rows without time are dropped, and time must be stored as a date for the cast.
        return mongoService.find(JOB_STATS, null).stream().filter(row -> {
            Date time = (Date) row.get("time");
            return time != null && !time.before(from) && !time.after(to);
        }).map(row -> (Map<String, Object>) row).collect(Collectors.toList());
    }

    @Override
    public Map<String, String> getJobConfig() {
        return jobConfig;
    }

    @Override
    public List<Map<String, Object>> getJobConfigList() {
        return (List) mongoService.find(JOB_CONFIG, null);
    }

    @Override
    public int updateJobConfig(String jobName, Timestamp pausetime, String status) {
        Map<String, Object> row = new HashMap<>();
        // jobName doubles as _id, so saveOrUpdateMap keeps one config row per job and later calls
        // replace it; the return value is 1 either way.
        row.put("_id", jobName);
        row.put("jobname", jobName);
        row.put("pausetime", pausetime);
        row.put("status", status);
        mongoService.saveOrUpdateMap(row, JOB_CONFIG);
        return 1;
    }
}
