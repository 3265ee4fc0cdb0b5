/*
 * Wraps Firebase Realtime Database and Auth access in static helpers that report results through
 * two callback interfaces. Writes and one-shot reads are handed to a shared two-thread pool, which
 * starts the Firebase call. The Firebase task's success or failure listener then calls the
 * caller's DatabaseCallback or DataCallback. Reads of paths under users/ also store the value in
 * an in-memory map that getCachedUserProfile and clearCache work on. Every database call gets its
 * root reference from getDbReference, and once shutdown has run, the pool-based methods report
 * later calls as failures.
 */
package com.brilevan.heshe.DataBases;

import android.util.Log;

import androidx.annotation.NonNull;

import com.brilevan.heshe.Base.HeSheApplication;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FirebaseUtils {
    private static final String TAG = "firebaseUtils";

    /**
     * Shared by the save, update, batch and read calls, so at most two of them start their
     * Firebase request at once; the pool lives until shutdown is called.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Upper bound for getDatabaseData: a read that has not completed after 10 seconds fails
     * through Tasks.withTimeout.
     */
    private static final int FIREBASE_TIMEOUT_SECONDS = 10;

    /**
     * Keyed by the full read path, e.g. "users/abc", and holding the snapshot's plain value from
     * getValue. Only getDatabaseData fills it and only clearCache empties it; nothing evicts
     * entries.
     */
    private static final Map<String, Object> userProfileCache = new HashMap<>();

    /**
     * Merges data into the node at path with updateChildren, so keys not in data are left as they
     * are, and a null value deletes that child. The catch only covers handing the work to the
     * pool, such as a rejection after shutdown; results of the write itself arrive through the
     * task listeners.
     */
    public static void saveToDatabase(String path, Map<String, Object> data, DatabaseCallback listener) {
        DatabaseReference dbRef = getDbReference();

        Log.d(TAG, "Saving data to Realtime Database at path: " + path);

        try {
            executor.execute(() -> {
                dbRef.child(path).updateChildren(data)
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "Data successfully written to path: " + path);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Error writing data to path: " + path, exception);
                        if (listener != null) {
                            listener.onFailure(exception.getMessage());
                        }
                    });
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in saveToDatabase for path: " + path, e);
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Makes the same merge as saveToDatabase, but a failure is not reported directly: it is logged
     * and the write is retried once through saveToDatabase, so the listener hears only the outcome
     * of that second attempt.
     */
    public static void updateDatabase(String path, Map<String, Object> data, DatabaseCallback listener) {
        DatabaseReference dbRef = getDbReference();

        Log.d(TAG, "Updating data in Realtime Database at path: " + path);

        try {
            executor.execute(() -> {
                dbRef.child(path).updateChildren(data)
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "Data successfully updated at path: " + path);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Error updating data at path: " + path, exception);

                        Log.d(TAG, "Trying alternative saveToDatabase approach");
                        saveToDatabase(path, data, listener);
                    });
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in updateDatabase for path: " + path, e);
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Applies several writes in one updateChildren call on the root, so each key is a full path
     * such as "users/abc/name" and Firebase applies them all together or none. A null or empty map
     * fails at once on the calling thread without touching the database.
     */
    public static void batchUpdate(Map<String, Object> updates, DatabaseCallback listener) {
        if (updates == null || updates.isEmpty()) {
            if (listener != null) {
                listener.onFailure("No updates provided");
            }
            return;
        }

        DatabaseReference dbRef = getDbReference();

        Log.d(TAG, "Performing batch update with " + updates.size() + " items");

        try {
            executor.execute(() -> {
                dbRef.updateChildren(updates)
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "Batch update completed successfully");
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e(TAG, "Error performing batch update", exception);
                        if (listener != null) {
                            listener.onFailure(exception.getMessage());
                        }
                    });
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in batchUpdate", e);
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
    }

    /**
     * One-shot read of path, bounded by FIREBASE_TIMEOUT_SECONDS. On success the snapshot goes to
     * the listener even when the node does not exist, so callers check exists(); on failure or
     * timeout the listener gets the exception message, or "Unknown error" if the task has none.
     */
    public static void getDatabaseData(String path, DataCallback listener) {
        DatabaseReference dbRef = getDbReference();

        Log.d(TAG, "Getting data from path: " + path);

        try {
            executor.execute(() -> {
                Task<DataSnapshot> task = dbRef.child(path).get();

                Tasks.withTimeout(task, FIREBASE_TIMEOUT_SECONDS, TimeUnit.SECONDS).addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
                    @Override
                    public void onComplete(Task<DataSnapshot> task) {
                        if (task.isSuccessful()) {
                            DataSnapshot dataSnapshot = task.getResult();

                            // Caches under the exact path read: reading "users/abc" fills the
                            // entry that getCachedUserProfile("abc") returns, while reading
                            // "users/abc/name" stores under a key that lookup never builds.
                            if (path.startsWith("users/")) {
                                cacheUserProfile(path, dataSnapshot);
                            }

                            if (listener != null) {
                                listener.onSuccess(dataSnapshot);
                            }
                        } else {
                            String errorMsg = task.getException() != null ?
                                    task.getException().getMessage() : "Unknown error";
                            Log.e(TAG, "Error getting data from path: " + path + ", error: " + errorMsg);

                            if (listener != null) {
                                listener.onFailure(errorMsg);
                            }
                        }
                    }
                });
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in getDatabaseData for path: " + path, e);
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
    }

    /**
     * The listener is attached on the calling thread, and onDataChange sends the current value
     * once and again on every change until it is removed. Keep the returned ValueEventListener and
     * pass it, with the same path, to unwatchDatabasePath; otherwise updates keep arriving.
     */
    public static ValueEventListener watchDatabasePath(String path, DataCallback listener) {
        DatabaseReference dbRef = getDbReference();

        Log.d(TAG, "Setting up watcher for path: " + path);

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (listener != null) {
                    listener.onSuccess(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Database watcher cancelled for path: " + path + ", error: " + databaseError.getMessage());
                if (listener != null) {
                    listener.onFailure(databaseError.getMessage());
                }
            }
        };

        dbRef.child(path).addValueEventListener(valueEventListener);

        return valueEventListener;
    }

    /**
     * Detaching needs both the path and the listener that watchDatabasePath returned; a null
     * listener does nothing.
     */
    public static void unwatchDatabasePath(String path, ValueEventListener valueEventListener) {
        if (valueEventListener != null) {
            DatabaseReference dbRef = getDbReference();
            dbRef.child(path).removeEventListener(valueEventListener);
            Log.d(TAG, "Removed watcher for path: " + path);
        }
    }

    /**
     * Snapshots of missing nodes are skipped, so a later read that finds nothing leaves any
     * earlier cached entry in place.
     */
    private static void cacheUserProfile(String path, DataSnapshot dataSnapshot) {
        if (dataSnapshot != null && dataSnapshot.exists()) {
            userProfileCache.put(path, dataSnapshot.getValue());
            Log.d(TAG, "Cached user profile data for path: " + path);
        }
    }

    /**
     * Returns the value last read from "users/" + userId, or null if getDatabaseData has not read
     * that exact path since the last clearCache.
     */
    public static Object getCachedUserProfile(String userId) {
        String path = "users/" + userId;
        return userProfileCache.get(path);
    }

    public static void clearCache() {
        userProfileCache.clear();
        Log.d(TAG, "User profile cache cleared");
    }

    /**
     * Null when no one is signed in; it asks FirebaseAuth.getInstance() directly, while
     * getCurrentUser prefers the application's instance.
     */
    public static String getCurrentUserId() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            return auth.getCurrentUser().getUid();
        }
        return null;
    }

    public static FirebaseUser getCurrentUser() {
        FirebaseAuth auth = HeSheApplication.getInstance().getFirebaseAuth();
        if (auth == null) {
            auth = FirebaseAuth.getInstance();
        }
        return auth.getCurrentUser();
    }

    public static boolean isUserLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * Prefers the application's root reference and builds one from FirebaseDatabase.getInstance()
     * only when that is null. setPersistenceEnabled throws if the database was already used, which
     * is why its exception is only logged and the reference is still returned.
     */
    private static DatabaseReference getDbReference() {
        DatabaseReference dbRef = HeSheApplication.getInstance().getDatabaseReference();
        if (dbRef == null) {
            FirebaseDatabase db = FirebaseDatabase.getInstance();

            try {
                db.setPersistenceEnabled(true);
            } catch (Exception e) {
                Log.d(TAG, "Firebase persistence might already be enabled: " + e.getMessage());
            }
            dbRef = db.getReference();
        }

        return dbRef;
    }

    /**
     * Stops the pool from taking new work and waits up to 2 seconds for queued hand-offs; after
     * this, save, update, batch and read calls fail with the rejection message. Re-setting the
     * interrupt flag lets callers see the interruption.
     */
    public static void shutdown() {
        executor.shutdown();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error shutting down executor", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Outcome of a write: onSuccess once Firebase confirms it, or onFailure with a message.
     */
    public interface DatabaseCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    public interface DataCallback {
        void onSuccess(DataSnapshot dataSnapshot);

        void onFailure(String errorMessage);
    }

    /**
     * Checks its inputs before merging profileData into users/<userId>; an empty map passes the
     * check and leads to a write with nothing in it.
     */
    public static void saveRegistrationProfile(String userId, Map<String, Object> profileData, DatabaseCallback listener) {
        if (userId == null || userId.isEmpty() || profileData == null) {
            if (listener != null) {
                listener.onFailure("Invalid userId or profile data");
            }
            return;
        }

        String path = "users/" + userId;

        saveToDatabase(path, profileData, listener);
    }
}
