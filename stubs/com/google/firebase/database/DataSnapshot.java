// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** An immutable copy of the data at a location (or of a query's result) at one moment. */
public class DataSnapshot {

    private final DatabaseReference ref;
    /** Tree value: null, a leaf, or a TreeMap of children. */
    final Object value;
    /** Child order of a query result, or null for key order. */
    private final List<String> order;

    DataSnapshot(DatabaseReference ref, Object value, List<String> order) {
        this.ref = ref;
        this.value = value;
        this.order = order;
    }

    /** The snapshot at path ("a" or "a/b") below this one; it may not exist. */
    public DataSnapshot child(String path) {
        List<String> segments = DatabaseTree.parse(path);
        return new DataSnapshot(ref.child(path), DatabaseTree.read(value, segments), null);
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof TreeMap ? ((TreeMap<?, ?>) value).size() : 0;
    }

    /** The children in the query's order, or by key. */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof TreeMap) {
            Map<String, Object> map = (TreeMap<String, Object>) value;
            for (String key : order != null ? order : map.keySet()) {
                children.add(new DataSnapshot(ref.child(key), map.get(key), null));
            }
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    /**
     * The data as plain Java: String, Boolean, Long, Double, Map&lt;String, Object&gt;, or List for
     * children keyed 0..n; null if nothing is here.
     */
    public Object getValue() {
        return ValueMapper.toJava(value);
    }

    /** The data converted to valueType: Boolean, Integer, Long, Double, String or a bean class. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ValueMapper.convert(ValueMapper.toJava(value), valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
