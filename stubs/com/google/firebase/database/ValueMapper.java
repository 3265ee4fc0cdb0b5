// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts app values to tree values (on write) and tree values back to plain Java or to a
 * requested class (on read), following Firebase's rules: whole numbers are Longs, other numbers
 * Doubles; beans are written from their getters and read through a no-arg constructor and
 * setters.
 */
final class ValueMapper {

    private ValueMapper() {}

    // ---- writing ----

    /** The tree form of value: null (nothing / delete), a leaf, or a non-empty TreeMap. */
    static Object toTree(Object value) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Any single-entry map keyed ".sv" becomes this device's current clock time, whatever
            // its value. Firebase instead has the server resolve such placeholders, including ones
            // other than the timestamp.
            if (map.size() == 1 && map.containsKey(".sv")) return System.currentTimeMillis(); // ServerValue.TIMESTAMP
            TreeMap<String, Object> node = DatabaseTree.newNode();
            for (Map.Entry<?, ?> e : map.entrySet()) putChild(node, String.valueOf(e.getKey()), e.getValue());
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>((Collection<?>) value);
            TreeMap<String, Object> node = DatabaseTree.newNode();
            for (int i = 0; i < items.size(); i++) putChild(node, String.valueOf(i), items.get(i));
            return node.isEmpty() ? null : node;
        }
        return beanToTree(value);
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object value) {
        Object child = toTree(value);
        if (child != null) node.put(key, child);
    }

    /** A bean is written from its public getters (getX / isX give x). */
    private static Object beanToTree(Object bean) {
        Class<?> type = bean.getClass();
        TreeMap<String, Object> node = DatabaseTree.newNode();
        try {
            // Only public getters are read here. Firebase's own mapper also writes public fields
            // and honours @Exclude and @PropertyName, which this stub ignores.
            for (Method method : type.getMethods()) {
                String name = method.getName();
                Class<?> returns = method.getReturnType();
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                        || method.getDeclaringClass() == Object.class || method.isBridge() || returns == void.class) {
                    continue;
                }
                String property;
                if (name.startsWith("get") && name.length() > 3) {
                    property = propertyName(name.substring(3));
                } else if (name.startsWith("is") && name.length() > 2
                        && (returns == boolean.class || returns == Boolean.class)) {
                    property = propertyName(name.substring(2));
                } else {
                    continue;
                }
                method.setAccessible(true);
                putChild(node, property, method.invoke(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize object of type " + type.getName(), e);
        }
        return node.isEmpty() ? null : node;
    }

    /** "ImageUrl" -> "imageUrl", "URL" -> "url": leading capitals become lower case. */
    private static String propertyName(String suffix) {
        char[] chars = suffix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    // ---- reading ----

    /** Plain Java form: leaves as they are, Maps as LinkedHashMap (key order), 0..n keys as List. */
    @SuppressWarnings("unchecked")
    static Object toJava(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<String, Object> map = (TreeMap<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = DatabaseTree.asIndex(key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toJava(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toJava(e.getValue()));
        return out;
    }

    /** Converts a plain Java value (from toJava) to type, as Firebase's getValue(Class) does. */
    static Object convert(Object value, Type type) {
        if (value == null) return null;
        Class<?> raw = rawClass(type);
        if (raw == String.class) {
            if (value instanceof String) return value;
            throw cannotConvert(value, raw);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) return value;
            throw cannotConvert(value, raw);
        }
        if (raw == Integer.class || raw == int.class) return number(value, raw).intValue();
        if (raw == Long.class || raw == long.class) return number(value, raw).longValue();
        if (raw == Double.class || raw == double.class) return number(value, raw).doubleValue();
        if (List.class.isAssignableFrom(raw)) {
            if (!(value instanceof List)) throw cannotConvert(value, raw);
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) out.add(convert(item, itemType));
            return out;
        }
        if (!(value instanceof Map)) throw cannotConvert(value, raw);
        return toBean((Map<?, ?>) value, raw);
    }

    /** A bean from a Map: public no-arg constructor, then setters (setX for x). */
    private static Object toBean(Map<?, ?> values, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : values.entrySet()) {
                String property = (String) e.getKey();
                Method setter = findSetter(type, property);
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                }
                // Like Firebase, data without a setter is skipped.
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object of type " + type.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String property) {
        // Only public setters are matched. Unlike Firebase, which also fills public fields and
        // follows @PropertyName, data whose key has no matching setter is dropped even when a
        // public field of that name exists.
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (!name.startsWith("set") || name.length() <= 3 || method.getParameterTypes().length != 1
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (propertyName(name.substring(3)).equals(property)) return method;
        }
        return null;
    }

    private static Number number(Object value, Class<?> target) {
        if (value instanceof Number) return (Number) value;
        throw cannotConvert(value, target);
    }

    private static DatabaseException cannotConvert(Object value, Class<?> target) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + target.getSimpleName());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return (Class<?>) type;
    }
}
