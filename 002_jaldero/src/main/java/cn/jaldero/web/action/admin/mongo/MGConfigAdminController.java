/*
 * Serves the admin pages for MGConfig entries stored through MongoService, with ckey acting as
 * each entry's id. One page renders the full list, newest updatetime first, and the ajax endpoints
 * filter, add, update and delete entries, each answering with a JSON success or error message.
 * Each ajax handler catches any exception, logs its trace and returns a generic error message
 * instead of propagating it.
 */
package cn.jaldero.web.action.admin.mongo;

import cn.jaldero.json.mongo.MGConfig;
import cn.jaldero.mdb.operation.Expression;
import cn.jaldero.mongo.MongoService;
import cn.jaldero.support.Sort;
import cn.jaldero.util.DateUtil;
import cn.jaldero.util.LoggerUtils;
import cn.jaldero.web.action.BaseController;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class MGConfigAdminController extends BaseController {

    @Autowired
    @Qualifier("mongoService")
    private MongoService mongoService;

    /*****************
     * MGConfig
     *****************/

    @RequestMapping("/admin/sysmgr/mongo/configs.xhtml")
    public String configList() {

        List<MGConfig> configList = mongoService.getObjectList(MGConfig.class, Sort.desc("updatetime"));
        setDirectWriteJson(configList);

        return "admin/sysmgr/mongo/configlist.vm";
    }

    @RequestMapping("/admin/sysmgr/mongo/ajax/configlist.xhtml")
    public String configList(String ids, String content, String desc) {
        try {
            Expression params = new Expression();
            // Filters are added only for non-blank inputs, so with no input the query has no
            // conditions; ids is split on ";" so "a;b" matches ckey a or b, while content and desc
            // are used as regex patterns on content and description.
            if (StringUtils.isNotBlank(ids)) {
                params.in("ckey", Arrays.asList(ids.split(";")));
            }
            if (StringUtils.isNotBlank(content)) {
                params.regex("content", content);
            }
            if (StringUtils.isNotBlank(desc)) {
                params.regex("description", desc);
            }
            List<MGConfig> resultList = mongoService.getObjectList(MGConfig.class, params);
            return jsonSuccessReturn(resultList);
        } catch (Exception e) {
            dbLogger.error(LoggerUtils.getExceptionTrace(e, 30));
            return jsonErrorMsg("系统错误");
        }
    }

    @RequestMapping("/admin/sysmgr/mongo/ajax/addMGConfig.xhtml")
    public String addMGConfig(String ckey, String content, String desc) {
        try {
            if (StringUtils.isBlank(ckey)) {
                return jsonErrorMsg("CKEY不能为空！");
            }
            // Looking up ckey first means an add never overwrites an existing entry; a duplicate
            // key is rejected with an error.
            MGConfig mconfig = mongoService.getObjectById(MGConfig.class, ckey);
            if (mconfig != null)
                return jsonErrorMsg("CKEY已经存在！");
            mconfig = new MGConfig();
            mconfig.setCkey(ckey);
            mconfig.setContent(content);
            mconfig.setDescription(desc);
            // updatetime is set on every save, and it is the field the list page sorts by.
            mconfig.setUpdatetime(DateUtil.getCurFullTimestamp());
            mongoService.saveOrUpdateObject(mconfig);
            return jsonSuccess();
        } catch (Exception e) {
            dbLogger.error(LoggerUtils.getExceptionTrace(e, 30));
            return jsonErrorMsg("系统错误");
        }
    }

    @RequestMapping("/admin/sysmgr/mongo/ajax/updateMGConfig.xhtml")
    public String updateMGConfig(String ckey, String content, String description) {
        try {
            if (StringUtils.isBlank(ckey)) {
                return jsonErrorMsg("参数错误！");
            }
            // Only existing entries are updated; content and description are both replaced with
            // the given values and the timestamp is refreshed.
            MGConfig mconfig = mongoService.getObjectById(MGConfig.class, ckey);
            if (mconfig == null)
                return jsonErrorMsg("数据不存在！");
            mconfig.setDescription(description);
            mconfig.setContent(content);
            mconfig.setUpdatetime(DateUtil.getCurFullTimestamp());
            mongoService.saveOrUpdateObject(mconfig);
            return jsonSuccess();
        } catch (Exception e) {
            dbLogger.error(LoggerUtils.getExceptionTrace(e, 30));
            return jsonErrorMsg("操作异常！");
        }
    }

    @RequestMapping("/admin/sysmgr/mongo/ajax/delMGConfig.xhtml")
    public String delGlobalConfig(String ckey) {
        try {
            if (StringUtils.isBlank(ckey)) {
                return jsonErrorMsg("参数错误！");
            }
            // The entry is loaded first so a missing ckey is reported as an error, and the loaded
            // object is what removeObject receives.
            MGConfig mconfig = mongoService.getObjectById(MGConfig.class, ckey);
            if (mconfig == null)
                return jsonErrorMsg("数据不存在！");
            mongoService.removeObject(mconfig);
            return jsonSuccess();
        } catch (Exception e) {
            dbLogger.error(LoggerUtils.getExceptionTrace(e, 30));
            return jsonErrorMsg("操作异常！");
        }

    }
}
