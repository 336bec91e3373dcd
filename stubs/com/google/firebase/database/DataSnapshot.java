/*
 * Snapshots pair a reference with an unchanging value from the in-memory tree, and child(path)
 * reads further into that same value. Unlike Firebase, getValue() returns stored nodes as the
 * sorted unmodifiable maps they are, array-like nodes included, where Firebase gives a List for
 * those.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging value of the in-memory
 * tree at one path. getValue converts it to strings, numbers, booleans, lists, maps and beans
 * (no-argument constructor; filled through setters, else fields of the same name).
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        return new DataSnapshot(child, FirebaseDatabase.get(value, child.path.subList(ref.path.size(), child.path.size())));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> indicator) {
        Type type = ((ParameterizedType) indicator.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return (T) convert(value, type);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }

    private static Object convert(Object value, Type type) {
        if (value == null) return null;
        Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (cls == Object.class) return value;
        if (cls == String.class && value instanceof String) return value;
        if ((cls == Boolean.class || cls == boolean.class) && value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (cls == Long.class || cls == long.class) return number.longValue();
            // A long outside int range wraps here without error, where Firebase rejects it as
            // outside the 32-bit range.
            if (cls == Integer.class || cls == int.class) return number.intValue();
            if (cls == Double.class || cls == double.class) return number.doubleValue();
            if (cls == Float.class || cls == float.class) return number.floatValue();
        }
        if (!(value instanceof Map) || cls.isPrimitive() || cls == String.class || cls == Boolean.class
                || Number.class.isAssignableFrom(cls)) {
            throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " to " + cls.getSimpleName());
        }
        Map<?, ?> map = (Map<?, ?>) value;
        Type[] arguments = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[]{Object.class};
        Type itemType = arguments[arguments.length - 1];
        if (List.class.isAssignableFrom(cls)) {
            // Lists are stored as nodes keyed "0", "1", ...
            List<Object> list = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                int index = Integer.parseInt((String) entry.getKey());
                while (list.size() <= index) list.add(null);
                list.set(index, convert(entry.getValue(), itemType));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(cls)) {
            Map<Object, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) result.put(entry.getKey(), convert(entry.getValue(), itemType));
            return result;
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : map.entrySet()) setProperty(bean, (String) entry.getKey(), entry.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't convert to " + cls.getName(), e);
        }
    }

    /** Through setKey(value) when there is one, else the field named key; unknown keys are skipped. */
    private static void setProperty(Object bean, String key, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                method.invoke(bean, convert(value, method.getGenericParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> cls = bean.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(key);
                if (Modifier.isStatic(field.getModifiers())) return;
                field.setAccessible(true);
                field.set(bean, convert(value, field.getGenericType()));
                return;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
    }
}
