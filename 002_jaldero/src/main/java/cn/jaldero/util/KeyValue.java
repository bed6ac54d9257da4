/*
 * Mutable pair with a fixed key and a replaceable value; FieldsStats returns its counts as these.
 */
package cn.jaldero.util;

public class KeyValue<K, V> {
    private K key;
    private V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
