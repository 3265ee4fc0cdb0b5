// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A location in the shared in-process tree. */
public class DatabaseReference extends Query {

    /** Told when a write has been applied; error is null on success. */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(Collections.unmodifiableList(new ArrayList<>(path)), null, false, false, null);
    }

    /** The location at pathString ("a" or "a/b/c") below this one. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(DatabaseTree.concat(path, DatabaseTree.parse(pathString)));
    }

    /** A new child with a unique, time-ordered key; nothing is written. */
    public DatabaseReference push() {
        return child(DatabaseTree.nextPushKey());
    }

    /** The last part of the path. */
    public String getKey() {
        return path.get(path.size() - 1);
    }

    /** The location above this one. */
    public DatabaseReference getParent() {
        return new DatabaseReference(path.subList(0, path.size() - 1));
    }

    /** Replaces the data here (null deletes it). Maps, lists, numbers, strings, booleans and beans. */
    public Task<Void> setValue(Object value) {
        return DatabaseTree.write(Collections.singletonMap(path, ValueMapper.toTree(value)));
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value).addOnCompleteListener(task -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Writes each entry at its own path below this one ("a/b" and "/a" keys allowed), all at once;
     * other children stay as they are. A null value deletes that path.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(DatabaseTree.concat(path, DatabaseTree.parse(e.getKey())), ValueMapper.toTree(e.getValue()));
        }
        return DatabaseTree.write(writes);
    }

    /**
     * Runs handler.doTransaction on the current data here and writes the data it returns, with no
     * other write in between; onComplete follows on the main looper.
     */
    public void runTransaction(Transaction.Handler handler) {
        DatabaseTree.transact(this, handler);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }
}
