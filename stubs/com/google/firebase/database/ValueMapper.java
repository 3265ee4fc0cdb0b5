// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts app values to tree values (on write) and tree values back to plain Java or to a
 * requested class (on read), following Firebase's rules: whole numbers are Longs, other numbers
 * Doubles; beans are written from their getters and read through a no-arg constructor and setters
 * or public fields.
 */
final class ValueMapper {

    private ValueMapper() {}

    // ---- writing ----

    /** The tree form of value: null (nothing / delete), a leaf, or a non-empty TreeMap. */
    static Object toTree(Object value) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new DatabaseException("Invalid number: " + d);
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && map.containsKey(".sv")) {
                if ("timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
                throw new DatabaseException("Unknown server value: " + map.get(".sv"));
            }
            TreeMap<String, Object> node = DatabaseTree.newNode();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = String.valueOf(e.getKey());
                DatabaseTree.validateKey(key, key);
                putChild(node, key, e.getValue());
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
            }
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

    /** A bean is written from its public getters (getX / isX give x) and public fields. */
    private static Object beanToTree(Object bean) {
        Class<?> type = bean.getClass();
        TreeMap<String, Object> node = DatabaseTree.newNode();
        boolean hasProperties = false;
        try {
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
                if (node.containsKey(property)) continue;
                hasProperties = true;
                method.setAccessible(true);
                putChild(node, property, method.invoke(bean));
            }
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || node.containsKey(field.getName())) {
                    continue;
                }
                hasProperties = true;
                putChild(node, field.getName(), field.get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize object of type " + type.getName(), e);
        }
        if (!hasProperties) {
            throw new DatabaseException("No properties to serialize found on class " + type.getName());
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
        if (raw == Object.class) return value;
        if (raw == String.class) {
            if (value instanceof String) return value;
            throw cannotConvert(value, raw);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) return value;
            throw cannotConvert(value, raw);
        }
        if (raw == Integer.class || raw == int.class) {
            return (int) wholeNumber(value, raw, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        if (raw == Long.class || raw == long.class) return wholeNumber(value, raw, Long.MIN_VALUE, Long.MAX_VALUE);
        if (raw == Short.class || raw == short.class) return (short) wholeNumber(value, raw, Short.MIN_VALUE, Short.MAX_VALUE);
        if (raw == Double.class || raw == double.class) return number(value, raw).doubleValue();
        if (raw == Float.class || raw == float.class) return number(value, raw).floatValue();
        if (raw.isEnum()) {
            if (!(value instanceof String)) throw cannotConvert(value, raw);
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) return constant;
            }
            throw new DatabaseException("Could not find enum value of " + raw.getName() + " for value \"" + value + "\"");
        }
        if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
            if (!(value instanceof List)) throw cannotConvert(value, raw);
            Type itemType = typeArgument(type, 0);
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) out.add(convert(item, itemType));
            return out;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) throw cannotConvert(value, raw);
            Type itemType = typeArgument(type, 1);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put((String) e.getKey(), convert(e.getValue(), itemType));
            }
            return out;
        }
        if (!(value instanceof Map)) throw cannotConvert(value, raw);
        return toBean((Map<?, ?>) value, raw);
    }

    /** A bean from a Map: public no-arg constructor, then setters (setX for x) or public fields. */
    private static Object toBean(Map<?, ?> values, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : values.entrySet()) {
                String property = (String) e.getKey();
                Method setter = findSetter(type, property);
                if (setter != null) {
                    Object converted = convert(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (converted != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.setAccessible(true);
                        setter.invoke(bean, converted);
                    }
                    continue;
                }
                Field field = findField(type, property);
                if (field != null && !Modifier.isFinal(field.getModifiers())) {
                    Object converted = convert(e.getValue(), field.getGenericType());
                    if (converted != null || !field.getType().isPrimitive()) field.set(bean, converted);
                }
                // Like Firebase, data without a setter or field is skipped.
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object of type " + type.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String property) {
        Method caseInsensitive = null;
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (!name.startsWith("set") || name.length() <= 3 || method.getParameterTypes().length != 1
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            String candidate = propertyName(name.substring(3));
            if (candidate.equals(property)) return method;
            if (candidate.equalsIgnoreCase(property)) caseInsensitive = method;
        }
        return caseInsensitive;
    }

    private static Field findField(Class<?> type, String property) {
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getName().equalsIgnoreCase(property)) return field;
        }
        return null;
    }

    private static Number number(Object value, Class<?> target) {
        if (value instanceof Number) return (Number) value;
        throw cannotConvert(value, target);
    }

    private static long wholeNumber(Object value, Class<?> target, long min, long max) {
        Number number = number(value, target);
        double asDouble = number.doubleValue();
        if (number instanceof Long ? number.longValue() < min || number.longValue() > max : asDouble < min || asDouble > max) {
            throw new DatabaseException("Numeric value out of range: " + number + " for " + target.getSimpleName());
        }
        return number.longValue();
    }

    private static DatabaseException cannotConvert(Object value, Class<?> target) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + target.getSimpleName());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof GenericArrayType) return Object.class;
        return Object.class; // type variables
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) return arguments[index];
        }
        return Object.class;
    }
}
