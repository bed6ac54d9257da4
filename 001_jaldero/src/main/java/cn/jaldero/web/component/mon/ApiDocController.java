/*
 * Indexes every Spring MVC handler mapping and serves it to office IPs as an API list and a
 * per-URI detail. afterPropertiesSet schedules a task that waits for RequestMappingHolder to
 * expose handler methods, then fills infoMap and methodMap keyed by each mapping's first URL
 * pattern. getApiList filters infoMap by path and renders JSON or a table, while getApiDetail
 * returns one row. Until the task completes, both endpoints find nothing.
 */
package cn.jaldero.web.component.mon;

import cn.jaldero.SysConfig;
import cn.jaldero.support.report.SimpleTable;
import cn.jaldero.util.LoggerUtils;
import cn.jaldero.util.TimerHelper;
import cn.jaldero.web.action.BaseController;
import cn.jaldero.web.support.NaviMenu;
import cn.jaldero.web.support.RequestMappingHolder;
import cn.jaldero.web.support.SysNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

@Controller("_apidocController")
public class ApiDocController extends BaseController  implements InitializingBean {
    /**
     * Row per URL pattern with keys name, params (parameter name to simple type name) and method;
     * the loading task replaces the whole map.
     */
    private Map<String, Map> infoMap = new LinkedCaseInsensitiveMap<>();
    private Map<String, RequestMappingInfo> mappingMap = new HashMap<>();
    /**
     * Read only by getApiList when debug is set, to add class and method names.
     */
    private Map<String, HandlerMethod> methodMap = new HashMap<>();
    private ParameterNameDiscoverer pnd = new DefaultParameterNameDiscoverer();

    @RequestMapping("/sysmgr/getApiList.xhtml")
    public String getApiList(String path,  String debug, String format){
        String ip = getClientIp();
        if(!SysConfig.allowOffice(ip)){
            return jsonErrorMsg("forbidden!");
        }
        if(StringUtils.isBlank(path)){
            path = "/";
        }
        List<Map> apiList = new ArrayList<>();
        boolean addClassInfo = StringUtils.isNotBlank(debug);
        for (Map.Entry<String, Map> entry : infoMap.entrySet()) {
            // Prefix match; a path without a leading slash also matches anywhere in the key, so
            // "user" finds "/admin/user/list.xhtml" and "/user" does not. These StringUtils checks
            // are case-sensitive.
            boolean match = StringUtils.startsWith(entry.getKey(), path) || (!path.startsWith("/") && StringUtils.contains(entry.getKey(), path));
            if(match){
                Map<String, String> api = new LinkedHashMap<>();
                if(StringUtils.equals("json", format)){
                    api.put("uri", entry.getKey());
                    api.put("detail", config.getBasePath() + "sysmgr/getApiDetail.xhtml?uri=" + entry.getKey());
                }else{

                    api.put("uri", "<a href='" + config.getBasePath() + "sysmgr/getApiDetail.xhtml?uri=" + entry.getKey() + "' target='_blank'>" + entry.getKey() + "</a>");
                }
                if(addClassInfo){
                    HandlerMethod handlerMethod = methodMap.get(entry.getKey());
                    String clazz = handlerMethod.getMethod().getDeclaringClass().getCanonicalName();
                    // Keeps the class name after the last "web.action", e.g.
                    // "a.web.action.user.UserCtl" gives ".user.UserCtl"; empty if absent.
                    api.put("clazz", StringUtils.substringAfterLast(clazz, "web.action"));
                    api.put("method", handlerMethod.getMethod().getName());
                }
                Map<String, String> params = (Map<String, String>) entry.getValue().get("params");
                // Only parameter names are shown, comma-joined in HashMap order.
                api.put("params", StringUtils.join(params.keySet(), ","));
                apiList.add(api);
            }
        }
        if(StringUtils.equals("json", format)){
            return jsonSuccessReturn(apiList);
        }
        // Columns come from the first row's keys; no rows means no columns.
        return showTable(
                new SimpleTable("API列表", apiList.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(apiList.get(0).keySet()), apiList));
    }



    /**
     * Parameters whose name the discoverer cannot find are left out.
     */
    private Map<String, String> getParamsMap(HandlerMethod method){
        Map<String, String> params = new HashMap<>();
        for(MethodParameter param : method.getMethodParameters()){
            param.initParameterNameDiscovery(pnd);
            if(StringUtils.isNotBlank(param.getParameterName())){
                params.put(param.getParameterName(), param.getParameterType().getSimpleName());
            }
        }
        return params;
    }

    @RequestMapping("/sysmgr/getApiDetail.xhtml")
    public String getApiDetail(String uri) {
        String ip = getClientIp();
        if(!SysConfig.allowOffice(ip)){
            return jsonErrorMsg("forbidden!");
        }
        // Lookup ignores case since infoMap is a LinkedCaseInsensitiveMap.
        Map info = infoMap.get(uri);
        if(info != null){
            return jsonSuccessReturn(info);
        }
        return jsonErrorMsg("NOT FOUND!!");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // After its initial delay the task checks up to six times, sleeping 10 seconds after each
        // miss, then checks once more and gives up with a warning if handler methods are still
        // absent; an interrupt is only logged.
        TimerHelper.TIMER.schedule(() -> {
            //启动10秒后加载
            for(int i = 0; i < 6; i++){
                if(RequestMappingHolder.getHandlerMethods() != null){
                    break;
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    dbLogger.warn(LoggerUtils.getExceptionTrace(e, 10));
                }
            }
            if(RequestMappingHolder.getHandlerMethods() == null){
                dbLogger.warn("RequestMapping Media Data Not Initilized!!");
                return;
            }
            infoMap = new LinkedCaseInsensitiveMap();
            Map<RequestMappingInfo, HandlerMethod> methods = RequestMappingHolder.getHandlerMethods();
            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : methods.entrySet()) {
                // Only the first pattern of each mapping becomes the key; a later mapping with the
                // same first pattern overwrites the earlier one.
                String mapping = entry.getKey().getPatternsCondition().getPatterns().iterator().next();
                mappingMap.put(mapping, entry.getKey());
                methodMap.put(mapping, entry.getValue());
                Map params = getParamsMap(entry.getValue());
                Map row = new HashMap<>();
                row.put("name", mapping);
                row.put("params", params);
                row.put("method", "TODO:Post?Get?");
                infoMap.put(mapping, row);
            }
        }, 10000);
        // The menu entry is added at once, before anything is loaded.
        SysNavigator.addMenu(new NaviMenu("sysmgr/getApiList.xhtml", "API列表"));
    }
}
