/*
 * Contract for job run statistics over a time range, reading and listing job configuration, and
 * updating a job's pause time and status.
 */
package cn.jaldero.monitor;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public interface JobStatsService {

    List<Map<String, Object>> getJobStatsList(Timestamp from, Timestamp to);

    /**
     * 任务名 -> cron
     */
    Map<String, String> getJobConfig();

    List<Map<String, Object>> getJobConfigList();

    int updateJobConfig(String jobName, Timestamp pausetime, String status);
}
