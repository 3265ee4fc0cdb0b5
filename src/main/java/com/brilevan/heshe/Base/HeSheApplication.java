package com.brilevan.heshe.Base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.brilevan.heshe.DataBases.FirebaseUtils;
import com.brilevan.heshe.Features.Chat.OnlineStatusManager;
import com.brilevan.heshe.Features.Notification.NotificationHelper;
import com.brilevan.heshe.Features.Notification.NotificationScheduler;
import com.brilevan.heshe.FileHandling.FileUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Runs once per process before any activity, so the steps in onCreate set what later screens can
 * rely on.
 */
public class HeSheApplication extends Application {

    private static final String TAG = "hesheApplication";
    /**
     * Assigned in onCreate, so getInstance returns null until the application object is created.
     */
    private static HeSheApplication instance;
    private FirebaseAuth firebaseAuth;
    private DatabaseReference databaseReference;
    // Constant time values for cleanup
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

    public static HeSheApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        firebaseAppCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance()
        );

        // If any call here throws, firebaseAuth and databaseReference stay null and their getters
        // return null. The rest of start-up still runs.
        try {
            // Initialize Firebase first
            FirebaseApp.initializeApp(this);
            // Initialize Firebase services
            firebaseAuth = FirebaseAuth.getInstance();
            // setPersistenceEnabled must come before any other use of this database instance. A
            // later call throws, and that exception lands in the catch below.
            FirebaseDatabase database = FirebaseDatabase.getInstance();

            // Enable persistence for offline support
            database.setPersistenceEnabled(true);
            // Initialize database reference
            databaseReference = database.getReference();

            Log.d(TAG, "Firebase initialized successfully");

        } catch (Exception e) {
            Log.e(TAG, "Error initializing Firebase: " + e.getMessage(), e);
        }

        // Load saved dark mode preference
        final SharedPreferences prefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        // This is the same "AppSettings"/"dark_mode" pair that MainActivity reads and writes. A
        // missing key means light mode.
        boolean isDarkMode = prefs.getBoolean("dark_mode", false);

        // Set the app theme based on the saved preference
        AppCompatDelegate.setDefaultNightMode(
                isDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO
        );

        // Clean up old temporary files in the background
        cleanupTempFiles();
        // Initialize Online Status Manager for presence tracking
        OnlineStatusManager.getInstance().initialize(this);
        // Initialize notifications
        initializeNotifications();
    }

    /**
     * Initialize the notification system and schedule any necessary notifications
     */
    private void initializeNotifications() {
        // Create notification channels
        NotificationHelper.createNotificationChannels(this);

        // Check if default notifications are already scheduled
        SharedPreferences preferences = getSharedPreferences("notifications_preferences", Context.MODE_PRIVATE);
        // A missing key counts as enabled, so a fresh install goes on to schedule.
        boolean areNotificationsEnabled = preferences.getBoolean("notifications_enabled", true);

        if (!areNotificationsEnabled) {
            Log.d(TAG, "Notifications are disabled in user preferences. Not scheduling at app start.");
            return;
        }

        // The flag is only ever set to true here, so later launches skip scheduling.
        boolean areNotificationsScheduled = preferences.getBoolean(PREF_NOTIFICATIONS_SCHEDULED, false);

        // Channels are created above first, so the scheduled notifications have a channel to post
        // to.
        if (!areNotificationsScheduled) {
            // Schedule initial notifications
            NotificationScheduler.scheduleMultipleNotifications(this, 3);
            // Mark as scheduled
            preferences.edit().putBoolean(PREF_NOTIFICATIONS_SCHEDULED, true).apply();
            Log.d(TAG, "Scheduled initial notifications");
        }
    }

    /**
     * Clean up old temporary files to prevent storage accumulation
     */
    private void cleanupTempFiles() {
        // Run in a background thread to avoid blocking app startup
        new Thread(() -> {
            // Exceptions are caught inside the thread, so a cleanup failure is only logged and
            // does not end the process.
            try {
                // Clean files older than 24 hours
                int deletedFiles = FileUtils.cleanupTempFiles(getApplicationContext(), ONE_DAY_MS);
                Log.d(TAG, "Cleanup complete. Removed " + deletedFiles + " old temporary files");
            } catch (Exception e) {
                Log.e(TAG, "Error during file cleanup", e);
            }
        }).start();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Release resources held by FirebaseUtils when app is terminated
        try {
            // A failure here is logged and does not stop the final log line.
            FirebaseUtils.shutdown();
        } catch (Exception e) {
            Log.e(TAG, "Error shutting down firebaseUtils", e);
        }
        Log.d(TAG, "Application terminated, resources cleaned up");
    }

    public FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }

    public DatabaseReference getDatabaseReference() {
        return databaseReference;
    }

    private static final String PREF_NOTIFICATIONS_SCHEDULED = "notifications_scheduled";
}
