/*
 * Pass-through AttackTestService: every request is allowed, no rule script is provided, and
 * blacklisting only writes a warning log line.
 */
package cn.jaldero.untrans.impl;

import cn.jaldero.untrans.AttackTestService;
import cn.jaldero.util.LoggerUtils;

import org.apache.logging.log4j.Logger;

/**
 * 默认实现：不拦截，只记录日志
 */
public class AttackTestServiceImpl implements AttackTestService{
    private final transient Logger dbLogger = LoggerUtils.getLogger(getClass());

    @Override
    public boolean checkBlackReq(String ip, String uri) {
        return true;
    }

    @Override
    public void addRealBlack(String ip, String uri, int disableMin) {
        // The entry is not stored anywhere, so later checkBlackReq calls for the same ip and uri
        // still return true.
        dbLogger.warn(ip + uri + ":" + disableMin);
    }

    @Override
    public String getRegScript(String requestURI) {
        return null;
    }
}
