// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * The one in-memory tree that every reference in the process shares, plus its value listeners.
 * Inner nodes are TreeMaps ordered like Firebase orders keys; leaves are String, Boolean, Long or
 * Double. Empty nodes never exist, and a node is never changed once in the tree (a write copies
 * the nodes along its path), so snapshots share it safely. Writes happen at call time; listeners
 * and task completions are posted to the main looper.
 */
final class DatabaseTree {

    static final Object LOCK = new Object();

    /** Integer-like keys first (numerically), then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asIndex(a);
        Integer ib = asIndex(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static TreeMap<String, Object> root = newNode();
    private static final List<Registration> registrations = new ArrayList<>();
    /** onDisconnect() actions by path, applied when the app process that set them is gone. */
    static final Map<List<String>, Object> onDisconnectWrites = new HashMap<>();
    /** The Application of the app process that owns the listeners and onDisconnect actions. */
    private static Object processOwner;
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    private DatabaseTree() {}

    static TreeMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    /** The key as a 32-bit integer ("0", "17", "-3"; not "007" or "-0"), or null. */
    static Integer asIndex(String key) {
        int start = key.startsWith("-") ? 1 : 0;
        int length = key.length() - start;
        if (length < 1 || length > 10 || (key.charAt(start) == '0' && (length > 1 || start == 1))) return null;
        for (int i = start; i < key.length(); i++) {
            if (key.charAt(i) < '0' || key.charAt(i) > '9') return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /** Splits "a/b//c/" into [a, b, c]. */
    static List<String> parse(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static List<String> concat(List<String> base, List<String> more) {
        List<String> all = new ArrayList<>(base);
        all.addAll(more);
        return Collections.unmodifiableList(all);
    }

    /** Reads the node at path inside node (no copy). */
    @SuppressWarnings("unchecked")
    static Object read(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof TreeMap)) return null;
            node = ((TreeMap<String, Object>) node).get(key);
        }
        // Only the root can be an empty node; like any empty location it reads as no data.
        return node instanceof TreeMap && ((TreeMap<?, ?>) node).isEmpty() ? null : node;
    }

    // ---- writes ----

    /** Applies all writes (path -> tree value, null deletes) at once, then notifies listeners. */
    static Task<Void> write(Map<List<String>, Object> writes) {
        synchronized (LOCK) {
            checkProcess();
            for (Map.Entry<List<String>, Object> e : writes.entrySet()) {
                put(e.getKey(), e.getValue());
            }
            notifyListeners(writes.keySet());
        }
        return completed(null);
    }

    /** Runs a transaction at ref under LOCK, so no other write comes between its read and write. */
    static void transact(DatabaseReference ref, Transaction.Handler handler) {
        DataSnapshot snapshot;
        boolean committed;
        synchronized (LOCK) {
            checkProcess();
            Transaction.Result result = handler.doTransaction(new MutableData(ValueMapper.toJava(read(root, ref.path))));
            committed = result.data != null;
            if (committed) {
                put(ref.path, ValueMapper.toTree(result.data.value));
                notifyListeners(Collections.singletonList(ref.path));
            }
            snapshot = evaluate(ref);
        }
        post(() -> handler.onComplete(null, committed, snapshot));
    }

    private static void put(List<String> path, Object value) {
        TreeMap<String, Object> newRoot = path.isEmpty() ? asNode(value) : with(root, path, 0, value);
        root = newRoot != null ? newRoot : newNode();
    }

    /**
     * A copy of node with value at path[index..]; nodes are never changed once in the tree, so
     * snapshots can share them. Returns null when the result is empty (Firebase keeps no empty nodes).
     */
    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> with(TreeMap<String, Object> node, List<String> path, int index, Object value) {
        TreeMap<String, Object> out = node != null ? new TreeMap<>(node) : newNode();
        String key = path.get(index);
        Object child = index == path.size() - 1 ? value : with(asNode(out.get(key)), path, index + 1, value);
        if (child == null) out.remove(key); else out.put(key, child);
        return out.isEmpty() ? null : out;
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> asNode(Object value) {
        return value instanceof TreeMap ? (TreeMap<String, Object>) value : null;
    }

    static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            // Same millisecond: count up the random part so keys stay in creation order.
            int i = 11;
            while (i > 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    // ---- reads and queries ----

    /** The current data the query sees, as an immutable snapshot. */
    static DataSnapshot snapshot(Query query) {
        synchronized (LOCK) {
            checkProcess();
            return evaluate(query);
        }
    }

    @SuppressWarnings("unchecked")
    private static DataSnapshot evaluate(Query query) {
        Object node = read(root, query.path);
        if (!query.isOrdered()) {
            return new DataSnapshot(query.getRef(), node, null);
        }
        TreeMap<String, Object> result = node instanceof TreeMap ? new TreeMap<>(asNode(node)) : newNode();
        if (query.hasEqualTo) result.entrySet().removeIf(e -> !query.matches(e.getValue()));
        List<String> order = new ArrayList<>(result.keySet());
        if (query.orderByChild != null) {
            Map<String, Object> sortValues = new HashMap<>();
            for (Map.Entry<String, Object> e : result.entrySet()) {
                sortValues.put(e.getKey(), read(e.getValue(), query.orderByChild));
            }
            Collections.sort(order, (a, b) -> {
                int c = compareValues(sortValues.get(a), sortValues.get(b));
                return c != 0 ? c : KEY_ORDER.compare(a, b);
            });
        }
        return new DataSnapshot(query.getRef(), result.isEmpty() ? null : result, order);
    }

    /** Firebase's order for orderByChild: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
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

    // ---- listeners ----

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object lastValue;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    static void addListener(Query query, ValueEventListener listener, boolean continuous) {
        synchronized (LOCK) {
            checkProcess();
            DataSnapshot snapshot = evaluate(query);
            if (!continuous) {
                post(() -> listener.onDataChange(snapshot));
                return;
            }
            Registration registration = new Registration(query, listener);
            registration.lastValue = snapshot.value;
            registrations.add(registration);
            deliver(registration, snapshot);
        }
    }

    /** Removes the listener from every registration at the query's path, as Firebase does for a ref. */
    static void removeListener(Query query, ValueEventListener listener) {
        synchronized (LOCK) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.query.path.equals(query.path)) registrations.remove(i);
            }
        }
    }

    /** Called under LOCK after writes at paths: fires every listener whose data actually changed. */
    private static void notifyListeners(Collection<List<String>> paths) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (!related(registration.query.path, paths)) continue;
            DataSnapshot snapshot = evaluate(registration.query);
            if (!Objects.equals(snapshot.value, registration.lastValue)) {
                registration.lastValue = snapshot.value;
                deliver(registration, snapshot);
            }
        }
    }

    /** Whether path is at, above or below one of paths (so a write there may change its data). */
    private static boolean related(List<String> path, Collection<List<String>> paths) {
        for (List<String> other : paths) {
            int n = Math.min(path.size(), other.size());
            if (path.subList(0, n).equals(other.subList(0, n))) return true;
        }
        return false;
    }

    private static void deliver(Registration registration, DataSnapshot snapshot) {
        post(() -> {
            boolean active;
            synchronized (LOCK) {
                active = registrations.contains(registration);
            }
            if (active) registration.listener.onDataChange(snapshot);
        });
    }

    /**
     * The tree is the server and outlives the app; listeners and onDisconnect actions belong to one
     * app process. When FirebaseApp was set up by a new Application (Robolectric starts one per test in the same
     * JVM), the old process's listeners are dropped and its onDisconnect writes are applied, as the
     * server does when a client goes away. Called under LOCK; a no-op within one process.
     */
    static void checkProcess() {
        Object app = FirebaseApp.getInstance().getApplicationContext();
        if (app == processOwner) return;
        boolean replaced = processOwner != null;
        processOwner = app;
        if (!replaced) return;
        registrations.clear();
        for (Map.Entry<List<String>, Object> e : onDisconnectWrites.entrySet()) {
            put(e.getKey(), ValueMapper.toTree(e.getValue()));
        }
        onDisconnectWrites.clear();
    }

    // ---- main looper ----

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A task that succeeds with result on the main looper, after events already posted. */
    static <T> Task<T> completed(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }
}
