/*
 * Counts how many times each key was added, keeping the counts in a TreeMap, and returns them as
 * KeyValue pairs sorted by key or by count.
 */
package cn.jaldero.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 每个 key 在多少行中出现
 */
public class FieldsStats {
    private final Map<String, Integer> counts = new TreeMap<>();

    public void addKey(String key) {
        counts.merge(key, 1, Integer::sum);
    }

    public List<KeyValue<String, Integer>> getSortedResultByKey(boolean asc) {
        return getSortedResult(Comparator.comparing(KeyValue::getKey), asc);
    }

    public List<KeyValue<String, Integer>> getSortedResultByValue(boolean asc) {
        return getSortedResult(Comparator.comparing(KeyValue::getValue), asc);
    }

    private List<KeyValue<String, Integer>> getSortedResult(Comparator<KeyValue<String, Integer>> comparator, boolean asc) {
        List<KeyValue<String, Integer>> result = new ArrayList<>();
        counts.forEach((key, count) -> result.add(new KeyValue<>(key, count)));
        // List.sort is stable and the TreeMap yields keys in ascending order, so equal counts stay
        // in key order even when reversed.
        result.sort(asc ? comparator : comparator.reversed());
        return result;
    }
}
