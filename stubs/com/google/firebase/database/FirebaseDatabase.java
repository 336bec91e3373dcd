/*
 * Every reference reads and writes the one shared tree under one lock. Each write then re-checks
 * every listener, so callbacks reach the main looper only after the write has finished. Unlike
 * Firebase, nothing is stored past the process or shared with other devices.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which has no
 * server here. One in-memory tree per process, shared by every reference: nodes are unmodifiable
 * maps sorted by key, leaves are String, Long, Double or Boolean, and a write copies the nodes
 * on its path, so snapshots never change. After each write every live listener compares what it
 * watches with what it last saw and gets the differences, posted to the main looper.
 */
public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private Object root;
    private long lastPushTime;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, new ArrayList<>()).child(path);
    }

    /** Eight characters of time in an order that sorts as strings; never the same twice. */
    synchronized String newKey() {
        // Firebase push ids are twenty characters, these eight of time followed by twelve random
        // ones. Here the time is bumped by one millisecond instead, so keys made in a burst still
        // differ.
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        char[] key = new char[8];
        long time = lastPushTime;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        return new String(key);
    }

    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, normalize(value, System.currentTimeMillis()));
        for (Registration registration : registrations) registration.update();
    }

    synchronized void listen(Query query, Object listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        registration.update();
    }

    synchronized void unlisten(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /**
     * Integers become Long, floats Double, ServerValue.TIMESTAMP the given time; maps, lists
     * (keyed "0", "1", ...) and beans (getters and public fields) become nodes without nulls.
     */
    private static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // An integral Double such as 3.0 stays a Double here, where Firebase reads it back as Long
        // 3.
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        // The writer's local clock takes the place of the server time that Firebase would fill in.
        if (value instanceof Map && "timestamp".equals(((Map<?, ?>) value).get(".sv"))) return now;
        Map<String, Object> fields = new LinkedHashMap<>();
        if (value instanceof Map) {
            // Keys are taken as they are; Firebase rejects keys containing '.', '#', '$', '[', ']'
            // or '/'.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) fields.put(String.valueOf(entry.getKey()), entry.getValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) fields.put(String.valueOf(i), list.get(i));
        } else {
            readBean(value, fields);
        }
        TreeMap<String, Object> node = new TreeMap<>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object child = normalize(entry.getValue(), now);
            if (child != null) node.put(entry.getKey(), child);
        }
        return node.isEmpty() ? null : Collections.unmodifiableMap(node);
    }

    private static void readBean(Object bean, Map<String, Object> fields) {
        try {
            for (Method method : bean.getClass().getMethods()) {
                String name = method.getName();
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length > 0
                        || method.getDeclaringClass() == Object.class) continue;
                String property = null;
                if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2 && (method.getReturnType() == boolean.class
                        || method.getReturnType() == Boolean.class)) property = name.substring(2);
                if (property == null) continue;
                method.setAccessible(true);
                fields.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), method.invoke(bean));
            }
            for (Field field : bean.getClass().getFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                field.setAccessible(true);
                fields.put(field.getName(), field.get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not read " + bean.getClass().getName(), e);
        }
    }

    /** Null first, then false, true, numbers, strings and nodes. */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    /** A listener and what it last saw: the value, or the window of children in order. */
    private class Registration {
        final Query query;
        final Object listener;
        final DatabaseReference ref;
        volatile boolean active = true;
        Object last;
        boolean started;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
            this.ref = new DatabaseReference(FirebaseDatabase.this, query.path);
        }

        void update() {
            Object value = get(root, query.path);
            if (listener instanceof ValueEventListener) {
                if (started && Objects.equals(value, last)) return;
                started = true;
                last = value;
                DataSnapshot snapshot = new DataSnapshot(ref, value);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                return;
            }
            ChildEventListener childListener = (ChildEventListener) listener;
            Map<String, Object> old = last == null ? Collections.emptyMap() : castMap(last);
            Map<String, Object> window = window(value);
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                if (window.containsKey(entry.getKey())) continue;
                DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                post(() -> childListener.onChildRemoved(snapshot));
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : window.entrySet()) {
                Object before = old.get(entry.getKey());
                DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                String previousKey = previous;
                if (before == null) post(() -> childListener.onChildAdded(snapshot, previousKey));
                else if (!before.equals(entry.getValue())) post(() -> childListener.onChildChanged(snapshot, previousKey));
                previous = entry.getKey();
            }
            last = window;
        }

        private Map<String, Object> window(Object value) {
            List<Map.Entry<String, Object>> children = new ArrayList<>();
            if (value instanceof Map) children.addAll(castMap(value).entrySet());
            if (query.orderBy != null) {
                List<String> orderPath = new DatabaseReference(FirebaseDatabase.this, new ArrayList<>()).child(query.orderBy).path;
                children.sort((a, b) -> compareValues(get(a.getValue(), orderPath), get(b.getValue(), orderPath)));
            }
            if (query.limit > 0 && children.size() > query.limit) {
                children = children.subList(children.size() - query.limit, children.size());
            }
            Map<String, Object> window = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : children) window.put(entry.getKey(), entry.getValue());
            return window;
        }

        private void post(Runnable callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) callback.run();
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }
}
