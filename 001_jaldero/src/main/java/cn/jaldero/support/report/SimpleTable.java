/*
 * Report model pairing a title with rows, each a Map or a Java bean, and an ordered header list.
 * Headers can be given or derived from the rows; hidden headers are subtracted at read time.
 * getCells looks up each visible header per row, by key for maps and by readable property for
 * beans, and fills gaps with empty strings.
 */
package cn.jaldero.support.report;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * 简单报表：行为 Map 或 Bean，未指定表头时取自行的 key 或属性
 */
public class SimpleTable {
    private final String title;
    private final List<String> headers;
    private final List<?> rows;
    /**
     * Starts empty, so every header is visible until setHiddenHeaders is called.
     */
    private List<String> hiddenHeaders = new ArrayList<>();

    public SimpleTable(String title, List<String> headers, List<?> rows) {
        this.title = title;
        this.headers = headers;
        this.rows = rows;
    }

    public SimpleTable(String title, List<?> rows) {
        // Headers are computed from the rows before delegation, so rows must be non-null here.
        this(title, getHeaders(rows), rows);
    }

    private static List<String> getHeaders(List<?> rows) {
        // LinkedHashSet keeps first-seen order while dropping names repeated across rows; e.g.
        // rows with keys {a,b} and {b,c} give a, b, c.
        Set<String> headers = new LinkedHashSet<>();
        for (Object row : rows) {
            if (row instanceof Map) {
                for (Object key : ((Map) row).keySet()) {
                    headers.add(String.valueOf(key));
                }
            } else {
                for (PropertyDescriptor pd : PropertyAccessorFactory.forBeanPropertyAccess(row).getPropertyDescriptors()) {
                    // Write-only properties and the class property that comes from getClass are
                    // skipped.
                    if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
                        headers.add(pd.getName());
                    }
                }
            }
        }
        return new ArrayList<>(headers);
    }

    public void setHiddenHeaders(List<String> hiddenHeaders) {
        this.hiddenHeaders = hiddenHeaders;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getVisibleHeaders() {
        List<String> visible = new ArrayList<>(headers);
        // removeAll drops every occurrence of a hidden name; hidden names absent from headers have
        // no effect.
        visible.removeAll(hiddenHeaders);
        return visible;
    }

    /**
     * 每行可见列的值
     */
    public List<List<Object>> getCells() {
        List<String> visible = getVisibleHeaders();
        List<List<Object>> cells = new ArrayList<>();
        for (Object row : rows) {
            BeanWrapper wrapper = row instanceof Map ? null : PropertyAccessorFactory.forBeanPropertyAccess(row);
            List<Object> line = new ArrayList<>();
            for (String header : visible) {
                // A bean lacking the header as a readable property yields null instead of
                // throwing; a map row is looked up with the header string as key.
                Object value = wrapper == null ? ((Map) row).get(header)
                        : (wrapper.isReadableProperty(header) ? wrapper.getPropertyValue(header) : null);
                // Nulls become empty strings, so cells from this method hold no null.
                line.add(value == null ? "" : value);
            }
            cells.add(line);
        }
        return cells;
    }
}
