/*
 * Admin endpoints for scheduled-job statistics and configuration, all delegating to an optional
 * JobStatsService. When no such bean exists, no menu entries are registered and each data endpoint
 * returns a "jobStatsService not found" error instead of calling it. getJobStats fills missing
 * time bounds before querying, and getJobConfigList merges the cron map from getJobConfig with the
 * rows from getJobConfigList into one JSON model.
 */
package cn.jaldero.web.component.mon;

import cn.jaldero.SysConfig;
import cn.jaldero.monitor.JobStatsService;
import cn.jaldero.support.ResultCodeHelper;
import cn.jaldero.support.report.SimpleTable;
import cn.jaldero.util.BaseWebUtils;
import cn.jaldero.util.DateUtil;
import cn.jaldero.web.action.BaseController;
import cn.jaldero.web.support.NaviMenu;
import cn.jaldero.web.support.SysNavigator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller("_jobstatsController_")
public class JobStatsController extends BaseController implements InitializingBean {

    /**
     * Optional: the controller still starts without it, which is why every use is null-checked.
     */
    @Autowired(required = false)
    private JobStatsService jobStatsService;

    @Override
    public void afterPropertiesSet() throws Exception {
        if (jobStatsService != null) {
            SysNavigator.addMenu(new NaviMenu("sysmgr/jobstats.xhtml?format=table&from=&to=", "定时任务统计"));
            SysNavigator.addMenu(new NaviMenu("sysmgr/getJobConfigs.xhtml", "定时任务配置"));
        }
    }

    @RequestMapping("/sysmgr/jobstats.xhtml")
    public String getJobStats(HttpServletRequest request, String format, Timestamp from, Timestamp to) {
        String ip = BaseWebUtils.getRemoteIp(request);
        SysConfig.filterOfficeIp(ip);
        if (jobStatsService == null) {
            return jsonErrorMsg("jobStatsService not found");
        }
        if (from == null) {
            // Missing bounds are filled in order, from first, because the default for to is
            // derived from from.
            from = DateUtil.getCurTruncTimestamp();
        }
        if (to == null) {
            to = DateUtil.getEndTimestamp(from);
        }
        List<Map<String, Object>> dataList = jobStatsService.getJobStatsList(from, to);
        // Only format "table" renders an HTML table; any other value, including null, returns
        // JSON.
        if (StringUtils.equals(format, "table")) {
            SimpleTable table = new SimpleTable("Mongo慢查询", dataList);
            return showTable(table);
        }
        return jsonSuccessReturn(dataList);
    }

    @RequestMapping("/sysmgr/jobConfig.xhtml")
    public String getJobConfig() {
        if (jobStatsService == null) {
            return jsonErrorMsg("jobStatsService not found");
        }
        Map<String, String> data = jobStatsService.getJobConfig();
        return jsonSuccessReturn(data);
    }

    @RequestMapping("/sysmgr/getJobConfigs.xhtml")
    public String getJobConfigs() {
        // Returns the template path of the job configuration page without loading any data.
        return "admin/sysmgr/jobconfiglist.vm";
    }

    @RequestMapping("/sysmgr/getJobConfigList.xhtml")
    public String getJobConfigList() {
        if (jobStatsService == null) {
            return jsonErrorMsg("jobStatsService not found");
        }
        Map<String, String> data = jobStatsService.getJobConfig();
        List<Map> resultList = new ArrayList<>(data.size());
        data.entrySet().forEach(entry -> {
            Map jobModel = new HashedMap(2);

            // The job name is prefixed with the system id, e.g. SYSTEMID "sys1" and key "syncJob"
            // give "sys1.syncJob".
            jobModel.put("jobName", StringUtils.join(new String[]{SysConfig.SYSTEMID, ".", entry.getKey()}));
            jobModel.put("cron", entry.getValue());
            resultList.add(jobModel);
        });
        Map model = new HashedMap(2);
        model.put("resultList", resultList);
        List<Map<String, Object>> jobConfigList = jobStatsService.getJobConfigList();
        Map<String, Map<String, Object>> jobConfigMap = new HashMap<>(jobConfigList.size());
        // Rows are keyed by their "jobname" value; if two rows share one, the later row replaces
        // the earlier.
        jobConfigList.stream().forEach(jobconfig -> jobConfigMap.put(MapUtils.getString(jobconfig, "jobname"), jobconfig));
        model.put("jobConfigMap", jobConfigMap);
        return jsonSuccessReturn(model);
    }

    @RequestMapping("/admin/sysmgr/ajax/updateJobConfig.xhtml")
    public String updateJobConfig(String jobName, Timestamp pausetime, String status) {
        // Parameters are validated in order jobName, pausetime, status, and only the first missing
        // one is reported, before the service is even checked.
        if (StringUtils.isBlank(jobName)) {
            return jsonErrorCode(ResultCodeHelper.CODE11_PARAMS_REQUIRED, "jobName为空！");
        }
        if (pausetime == null) {
            return jsonErrorCode(ResultCodeHelper.CODE11_PARAMS_REQUIRED, "pausetime不能为空！");
        }
        if (StringUtils.isBlank(status)) {
            return jsonErrorCode(ResultCodeHelper.CODE11_PARAMS_REQUIRED, "status不能为空！");
        }
        if (jobStatsService == null) {
            return jsonErrorMsg("jobStatsService not found");
        }
        // The int from the service is returned unchanged as the success payload.
        int result = jobStatsService.updateJobConfig(jobName, pausetime, status);
        return jsonSuccessReturn(result);
    }


}
