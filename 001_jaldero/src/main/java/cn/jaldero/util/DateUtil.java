package cn.jaldero.util;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class DateUtil {

    /**
     * 当天零点
     */
    public static Timestamp getCurTruncTimestamp() {
        return Timestamp.valueOf(LocalDate.now().atStartOfDay());
    }

    /**
     * 该天的最后时刻
     */
    public static Timestamp getEndTimestamp(Timestamp time) {
        LocalDateTime start = time.toLocalDateTime().toLocalDate().atStartOfDay();
        return Timestamp.valueOf(start.plusDays(1).minusNanos(1000000));
    }
}
