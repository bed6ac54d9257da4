/*
 * Loads jaldero.properties from the classpath once, in the static initializer, and lets a JVM
 * system property of the same name override each value. It exposes the system id and checks caller
 * IPs against a comma-separated office list, which defaults to 127.0.0.1.
 */
package cn.jaldero;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统配置：读取 classpath 下的 jaldero.properties，同名系统属性优先
 */
public abstract class SysConfig {
    public static final String SYSTEMID;
    private static final List<String> OFFICE_IPS;

    static {
        Properties props = new Properties();
        // A missing resource is skipped, leaving only system properties and defaults; a read
        // failure aborts class initialization.
        try (InputStream in = SysConfig.class.getClassLoader().getResourceAsStream("jaldero.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SYSTEMID = System.getProperty("sys.systemId", props.getProperty("sys.systemId"));
        String officeIps = System.getProperty("sys.officeIps", props.getProperty("sys.officeIps", "127.0.0.1"));
        OFFICE_IPS = Arrays.asList(StringUtils.stripAll(StringUtils.split(officeIps, ",")));
    }

    public static boolean allowOffice(String ip) {
        return OFFICE_IPS.contains(ip);
    }

    public static void filterOfficeIp(String ip) {
        if (!allowOffice(ip)) {
            throw new IllegalStateException("非法请求：" + ip);
        }
    }
}
