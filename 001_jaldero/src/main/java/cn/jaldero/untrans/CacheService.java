/*
 * Region-scoped key/value cache contract: get and set by region name and key.
 */
package cn.jaldero.untrans;

public interface CacheService {
    Object get(String regionName, String key);

    void set(String regionName, String key, Object value);
}
