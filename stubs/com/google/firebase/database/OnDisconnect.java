// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Writes to make when the client disconnects. They are applied when a new app process (a new
 * Application) first uses the database; see DatabaseTree.checkProcess.
 */
public class OnDisconnect {

    private final List<String> path;

    OnDisconnect(List<String> path) {
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        synchronized (DatabaseTree.LOCK) {
            DatabaseTree.checkProcess();
            DatabaseTree.onDisconnectWrites.put(path, value);
        }
        return DatabaseTree.completed(null);
    }
}
