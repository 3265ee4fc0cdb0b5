package com.brilevan.heshe.Features.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * BroadcastReceiver that handles the alarm triggered by AlarmManager
 * and displays a notification when the time is right
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Notification alarm triggered");
        
        // Check if notifications are enabled in preferences
        SharedPreferences preferences = context.getSharedPreferences("notifications_preferences", Context.MODE_PRIVATE);
        // Uses the same file and key as BootReceiverForNotification, where a missing value means
        // enabled.
        boolean notificationsEnabled = preferences.getBoolean("notifications_enabled", true);
        
        // Returning here also skips the reschedule below, so the alarm chain ends while
        // notifications are off. A missing type extra falls back to TYPE_NEW_ACCOUNT.
        if (!notificationsEnabled) {
            Log.d(TAG, "Notifications are disabled in user preferences. Not showing notification.");
            return;
        }
        
        // Get the notification type from the intent
        int notificationType = intent.getIntExtra("notification_type", NotificationHelper.TYPE_NEW_ACCOUNT);
        
        // Show the notification
        NotificationHelper.showNotification(context, notificationType);
        
        // Schedule the next notification
        NotificationScheduler.scheduleRandomNotification(context);
    }
}
