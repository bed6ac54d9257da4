/*
 * Base for Spring MVC controllers: handlers return one of three shared view names after placing
 * what the view renders into the current request or model. JSON replies go through jsonResult,
 * which builds a success/code/msg/data map, stores its serialized text as the directJson request
 * attribute and sets the JSON content type. Request access goes through RequestContextHolder, so
 * these helpers work only on a thread bound to a request.
 */
package cn.jaldero.web.action;

import cn.jaldero.Config;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.report.SimpleTable;
import cn.jaldero.util.BaseWebUtils;
import cn.jaldero.util.DateUtil;
import cn.jaldero.util.JsonUtils;
import cn.jaldero.util.LoggerUtils;

import java.beans.PropertyEditorSupport;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 控制器基类：每个返回值都是渲染它的视图名
 */
public abstract class BaseController {
    public static final String VIEW_JSON = "common/json.vm";
    public static final String VIEW_TABLE = "common/table.vm";
    public static final String VIEW_MESSAGE = "common/message.vm";

    /**
     * Named after the concrete subclass, since getClass is resolved at runtime.
     */
    protected final transient Logger dbLogger = LoggerUtils.getLogger(getClass());

    @Autowired
    @Qualifier("config")
    protected Config config;

    /**
     * 时间参数：空为 null，否则为 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd
     */
    @InitBinder
    public void initTimestampBinder(WebDataBinder binder) {
        // Applies to every Timestamp-typed argument bound in this controller's handlers.
        binder.registerCustomEditor(Timestamp.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(String text) {
                // Blank input binds null; unparseable text also binds null rather than raising a
                // binding error, since parseTimestamp returns null.
                setValue(StringUtils.isBlank(text) ? null : DateUtil.parseTimestamp(text.trim()));
            }
        });
    }

    protected HttpServletRequest getRequest() {
        // Throws IllegalStateException when no request is bound to the current thread, e.g. inside
        // a background task.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    protected String getClientIp() {
        return BaseWebUtils.getClientIp(getRequest());
    }

    /**
     * 对象的 JSON 交给返回的视图显示
     */
    protected void setDirectWriteJson(Object object) {
        getRequest().setAttribute("directJson", JsonUtils.writeObjectToJson(object));
    }

    private String jsonResult(boolean success, String code, String msg, Object data) {
        // LinkedHashMap keeps keys in the order success, code, msg, data, and null fields are left
        // out rather than written as null; jsonErrorCode("1101", "bad") gives
        // {"success":false,"code":"1101","msg":"bad"}.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        if (code != null) {
            result.put("code", code);
        }
        if (msg != null) {
            result.put("msg", msg);
        }
        if (data != null) {
            result.put("data", data);
        }
        // The content type is then set on the live response before the view renders.
        setDirectWriteJson(result);
        ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse()
                .setContentType("application/json;charset=utf-8");
        return VIEW_JSON;
    }

    protected String jsonSuccess() {
        return jsonResult(true, null, null, null);
    }

    protected String jsonSuccessMsg(String msg) {
        return jsonResult(true, null, msg, null);
    }

    protected String jsonSuccessReturn(Object data) {
        return jsonResult(true, null, null, data);
    }

    protected String jsonErrorMsg(String msg) {
        return jsonResult(false, null, msg, null);
    }

    protected String jsonErrorCode(String code, String msg) {
        return jsonResult(false, code, msg, null);
    }

    protected String jsonResultCode(ResultCode code) {
        // On success the code itself is omitted while the message and data pass through.
        if (code.isSuccess()) {
            return jsonResult(true, null, code.getMsg(), code.getData());
        }
        // On failure any data is dropped and the code is exposed.
        return jsonResult(false, code.getCode(), code.getMsg(), null);
    }

    protected String showTable(SimpleTable table) {
        // Handed to the view as the table request attribute.
        getRequest().setAttribute("table", table);
        return VIEW_TABLE;
    }

    protected String forwardMessage(ModelMap model, String msg) {
        // Arrays.asList wraps the single message in a fixed-size list.
        return forwardMessage(model, Arrays.asList(msg));
    }

    protected String forwardMessage(ModelMap model, List<String> msgList) {
        // Messages go into the model, not into request attributes as with the JSON and table
        // helpers.
        model.put("msgList", msgList);
        return VIEW_MESSAGE;
    }
}
