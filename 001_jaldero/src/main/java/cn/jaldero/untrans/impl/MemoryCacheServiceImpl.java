/*
 * In-memory CacheService keeping each value with an absolute expiry time in a concurrent map under
 * a region:key string. Expiry is lazy: an entry is removed only when a get finds it past its
 * deadline.
 */
package cn.jaldero.untrans.impl;

import cn.jaldero.untrans.CacheService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 内存缓存：oneHour 一小时过期，fiveDay 五天过期，其他区域不过期
 */
public class MemoryCacheServiceImpl implements CacheService {
    private final Map<String, Object[]> cache = new ConcurrentHashMap<>();

    private static long getExpireMillis(String regionName) {
        if ("oneHour".equals(regionName)) {
            return TimeUnit.HOURS.toMillis(1);
        }
        if ("fiveDay".equals(regionName)) {
            return TimeUnit.DAYS.toMillis(5);
        }
        return Long.MAX_VALUE;
    }

    @Override
    public Object get(String regionName, String key) {
        String cacheKey = regionName + ":" + key;
        Object[] entry = cache.get(cacheKey);
        if (entry == null) {
            return null;
        }
        // Strict less-than, so an entry is still returned at exactly its expiry millisecond.
        if ((Long) entry[0] < System.currentTimeMillis()) {
            cache.remove(cacheKey);
            return null;
        }
        return entry[1];
    }

    @Override
    public void set(String regionName, String key, Object value) {
        long expire = getExpireMillis(regionName);
        // Unlimited regions keep Long.MAX_VALUE rather than adding it to now, which would overflow
        // to a negative deadline; a oneHour set at time t stores t + 3600000.
        long expireAt = expire == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + expire;
        cache.put(regionName + ":" + key, new Object[] { expireAt, value });
    }
}
