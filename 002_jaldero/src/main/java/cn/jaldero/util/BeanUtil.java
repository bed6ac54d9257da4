/*
 * Static helpers that treat Maps and JavaBeans alike. getProperty reads a Map key or a readable
 * bean property, and the other helpers build on it to pull one property from many objects, copy
 * chosen keys or a whole bean into an ordered Map, count row keys into FieldsStats, or page a
 * list.
 */
package cn.jaldero.util;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

public abstract class BeanUtil {

    public static Object getProperty(Object bean, String property) {
        if (bean instanceof Map) {
            return ((Map) bean).get(property);
        }
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
        // An unreadable or unknown bean property yields null instead of an exception, so a bean
        // lacking the property acts like a Map lacking the key.
        return wrapper.isReadableProperty(property) ? wrapper.getPropertyValue(property) : null;
    }

    /**
     * 从 from 开始最多 maxnum 个
     */
    public static <T> List<T> getSubList(List<T> list, int from, int maxnum) {
        // Both bounds are clamped to the list size: with 5 items, from 3 and maxnum 10 give items
        // 3 and 4, and from 7 gives an empty list. The sublist is copied into a new ArrayList.
        int start = Math.min(from, list.size());
        return new ArrayList<>(list.subList(start, Math.min(list.size(), start + maxnum)));
    }

    public static FieldsStats getDataKeyStats(List<Map> dataList) {
        FieldsStats stats = new FieldsStats();
        for (Map row : dataList) {
            for (Object key : row.keySet()) {
                stats.addKey(String.valueOf(key));
            }
        }
        return stats;
    }

    /**
     * 每个对象的某属性值，noDuplicate 时去重
     */
    public static <T> List<T> getBeanPropertyList(List<?> beanList, String property, boolean noDuplicate) {
        List<T> result = new ArrayList<>();
        for (Object bean : beanList) {
            result.add((T) getProperty(bean, property));
        }
        // LinkedHashSet drops repeats and keeps first-seen order.
        return noDuplicate ? new ArrayList<>(new LinkedHashSet<>(result)) : result;
    }

    public static Map getBeanMapWithKey(Object bean, String... keys) {
        Map result = new LinkedHashMap();
        for (String key : keys) {
            result.put(key, getProperty(bean, key));
        }
        return result;
    }

    /**
     * Bean 或 Map 转为 Map（depth 为 0：只转换本层）
     */
    public static Map<String, Object> getBeanMap(Object bean, int depth, TransOptions options) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (bean instanceof Map) {
            ((Map<?, ?>) bean).forEach((key, value) -> putValue(result, String.valueOf(key), value, options));
        } else {
            for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(bean.getClass())) {
                // A getter alone is enough; the class property from getClass is left out.
                if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
                    putValue(result, pd.getName(), getProperty(bean, pd.getName()), options);
                }
            }
        }
        return result;
    }

    private static void putValue(Map<String, Object> result, String key, Object value, TransOptions options) {
        if (value != null || !options.isIgnoreNull()) {
            result.put(key, value);
        }
    }
}
