/*
 * Log4j 2 logger lookup plus a helper that renders a throwable's stack trace as text, optionally
 * cut to a line count.
 */
package cn.jaldero.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LoggerUtils {

    public static Logger getLogger(Class<?> clazz) {
        return LogManager.getLogger(clazz);
    }

    public static String getExceptionTrace(Throwable e) {
        return getExceptionTrace(e, Integer.MAX_VALUE);
    }

    /**
     * 异常堆栈文本，最多 rows 行
     */
    public static String getExceptionTrace(Throwable e, int rows) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String[] lines = StringUtils.split(writer.toString(), "\n");
        // split drops empty lines, so the rows limit counts non-empty lines; rows 3 keeps the
        // exception line and the first two frames.
        return StringUtils.join(lines, "\n", 0, Math.min(rows, lines.length));
    }
}
