// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

/** A read of one location, optionally ordered (orderByChild / orderByKey) and filtered (equalTo). */
public class Query {

    final List<String> path;
    final List<String> orderByChild;
    final boolean orderByKey;
    final boolean hasEqualTo;
    final Object equalToValue;

    Query(List<String> path, List<String> orderByChild, boolean orderByKey, boolean hasEqualTo, Object equalToValue) {
        this.path = path;
        this.orderByChild = orderByChild;
        this.orderByKey = orderByKey;
        this.hasEqualTo = hasEqualTo;
        this.equalToValue = equalToValue;
    }

    /** Orders children by the value at path (which may be nested, e.g. "participants/uid"). */
    public Query orderByChild(String path) {
        return new Query(this.path, DatabaseTree.parse(path), false, hasEqualTo, equalToValue);
    }

    public Query orderByKey() {
        return new Query(path, null, true, hasEqualTo, equalToValue);
    }

    /** Keeps only the children whose ordered-by value equals value. */
    public Query equalTo(boolean value) {
        return new Query(path, orderByChild, false, true, value);
    }

    /** Fires now with the current data and again whenever the data this query sees changes. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        DatabaseTree.addListener(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DatabaseTree.addListener(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        DatabaseTree.removeListener(this, listener);
    }

    /** Reads the current data once; the task completes on the main looper. */
    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        DataSnapshot snapshot = DatabaseTree.snapshot(this);
        DatabaseTree.post(() -> source.setResult(snapshot));
        return source.getTask();
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    // ---- package-private helpers ----

    boolean isOrdered() {
        return orderByChild != null || orderByKey || hasEqualTo;
    }

    /** Whether a child (its tree value) passes equalTo on its orderByChild value. */
    boolean matches(Object value) {
        return equalToValue.equals(DatabaseTree.read(value, orderByChild));
    }
}
