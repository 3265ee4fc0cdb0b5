/*
 * Tracks whether the signed-in user has a visible screen and mirrors that into the Realtime
 * Database flag users/<uid>/online, plus a server timestamp in lastOnline when going online. One
 * shared instance registers for activity lifecycle callbacks in initialize. Starts and stops move
 * a counter so that only the first start writes true and only the last stop writes false, while
 * every resume re-reads the current user and writes true. The shared state is the database
 * reference: built from the current user, re-pointed on an account change, and cleared when nobody
 * is signed in, in which case writes are skipped.
 */
package com.brilevan.heshe.Features.Chat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

public class OnlineStatusManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "onlineStatusManager";
    private static OnlineStatusManager instance;
    private DatabaseReference userStatusRef;
    private int activeActivities = 0;

    private OnlineStatusManager() {
    }

    public static OnlineStatusManager getInstance() {
        // Created lazily on the first call and returned on every later call, so the counter and
        // the reference are shared by all callers.
        if (instance == null) {
            instance = new OnlineStatusManager();
        }
        return instance;
    }

    public void initialize(Application application) {
        // The counter only sees starts and stops that happen after this registration; with nobody
        // signed in yet, the reference stays null until a later call finds a user.
        application.registerActivityLifecycleCallbacks(this);
        setupUserStatusRef();

        Log.d(TAG, "Online status manager initialized");
    }

    private void setupUserStatusRef() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            String userId = currentUser.getUid();
            // The path is users/<uid>/online; the disconnect hook registered next makes the server
            // write false by itself when this client's connection drops, covering cases where no
            // stop callback runs.
            userStatusRef = FirebaseDatabase.getInstance().getReference("users")
                    .child(userId).child("online");

            // Set up disconnect hook
            userStatusRef.onDisconnect().setValue(false);

            Log.d(TAG, "Set up online status for user: " + userId);
        }
    }

    public void setUserOnline(boolean isOnline) {
        if (userStatusRef != null) {
            userStatusRef.setValue(isOnline);
            Log.d(TAG, "User online status set to: " + isOnline);

            if (isOnline) {
                // Also update lastOnline timestamp
                DatabaseReference lastOnlineRef = userStatusRef.getParent().child("lastOnline");
                // ServerValue.TIMESTAMP is filled in by the server with its own clock in
                // milliseconds, so the device clock does not affect lastOnline.
                lastOnlineRef.setValue(ServerValue.TIMESTAMP);
            }
        } else {
            // Try to set up the reference if it's null
            setupUserStatusRef();
            // On this retry path, used when a user signed in after initialize, only the online
            // flag is written and lastOnline is left as it was.
            if (userStatusRef != null) {
                userStatusRef.setValue(isOnline);
            }
        }
    }

    /**
     * Re-reads the signed-in user so writes follow a sign-in or account switch; the user written
     * before is marked offline. With nobody signed in the reference is cleared and later writes
     * are dropped.
     */
    public void refreshUserReference() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // The parent of users/<uid>/online has the key <uid>, so this compares the stored user
        // with the current one; e.g. stored abc and current xyz writes false under abc before
        // re-pointing to xyz.
        if (userStatusRef != null && (currentUser == null
                || !currentUser.getUid().equals(userStatusRef.getParent().getKey()))) {
            userStatusRef.setValue(false);
        }
        if (currentUser != null) {
            String userId = currentUser.getUid();
            userStatusRef = FirebaseDatabase.getInstance().getReference("users")
                    .child(userId).child("online");

            // Re-establish disconnect hook
            userStatusRef.onDisconnect().setValue(false);
        } else {
            userStatusRef = null;
        }
    }

    // Activity Lifecycle Callbacks
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // When screen A opens B, B starts before A stops, so the count goes 1, 2, 1 and no offline
        // write happens in between.
        if (activeActivities == 0) {
            setUserOnline(true);
        }
        activeActivities++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Refresh user reference on resume
        refreshUserReference();
        // Runs after refreshUserReference so the write lands under the user who is signed in now.
        setUserOnline(true);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        activeActivities--;
        // Only the stop that brings the count back to zero, meaning no screen of the app is
        // visible, marks the user offline.
        if (activeActivities == 0) {
            setUserOnline(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
