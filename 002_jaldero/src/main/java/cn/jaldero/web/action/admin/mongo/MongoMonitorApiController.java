/*
 * Serves an admin endpoint that reports the slowest Mongo queries. It rejects callers whose IP
 * SysConfig does not allow, reads the thresholds ms, multiple and min from the JSON content of the
 * MGConfig document with id "slowestQuery", and passes them to the admin service. Missing or
 * unreadable config leaves ms and multiple null and min at 10.
 */
package cn.jaldero.web.action.admin.mongo;

import cn.jaldero.SysConfig;
import cn.jaldero.json.mongo.MGConfig;
import cn.jaldero.mongo.MongoAdminService;
import cn.jaldero.mongo.MongoService;
import cn.jaldero.util.BaseWebUtils;
import cn.jaldero.util.JsonUtils;
import cn.jaldero.util.LoggerUtils;
import cn.jaldero.web.action.BaseController;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class MongoMonitorApiController extends BaseController {

	/**
	 * Optional injection, so the field can be null at runtime; slowestQuery checks it before use.
	 */
	@Autowired(required = false)
	private MongoAdminService mongoAdminService;

	@Autowired
	@Qualifier("mongoService")
	private MongoService mongoService;

	@RequestMapping("/sysmgr/mongo/getSlowestQuery.xhtml")
	public String slowestQuery() {
		String remoteIp = BaseWebUtils.getRemoteIp(getRequest());
		// The IP check runs before any Mongo access, so rejected callers cause no lookups.
		if (!SysConfig.allowOffice(remoteIp)) {
			return jsonErrorCode("1125", "非法请求：" + remoteIp);
		}

		if (mongoAdminService == null) {
			return jsonErrorCode("1125", "mongoAdminService 不能为空");
		}

		MGConfig mgConfig = mongoService.getObjectById(MGConfig.class, "slowestQuery");

		Integer ms = null;
		Integer multiple = null;
		Integer min = null;

		if (mgConfig != null) {
			try {
				// A parse failure is only logged and the request goes on with whatever values were
				// read before it.
				Map contentMap = JsonUtils.readJsonToMap(mgConfig.getContent());
				ms = MapUtils.getInteger(contentMap, "ms");
				multiple = MapUtils.getInteger(contentMap, "multiple");
				min = MapUtils.getIntValue(contentMap, "min", 10);
			} catch (Exception e) {
				dbLogger.warn(LoggerUtils.getExceptionTrace(e));
			}
		}

		// Covers an absent config and an exception thrown before min is read; getIntValue already
		// defaults a missing key to 10.
		if (min == null) {
			min = 10;
		}
		Map<String, Integer> slowsQueryMap = mongoAdminService.getSlowestQueryForJob(ms, multiple, min);
		// A null or empty map gets a plain success reply with no data.
		if (MapUtils.isEmpty(slowsQueryMap)) {
			return jsonSuccess();
		}
		return jsonSuccessReturn(slowsQueryMap);
	}

}
