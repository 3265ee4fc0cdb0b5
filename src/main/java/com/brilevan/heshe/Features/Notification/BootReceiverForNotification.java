package com.brilevan.heshe.Features.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Broadcast receiver that is triggered when the device boots up
 * Used to reschedule notifications after a reboot
 */
public class BootReceiverForNotification extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Check if this is the boot completed action
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "Device boot completed. Rescheduling notifications...");
            
            // Check if notifications are enabled in user preferences
            SharedPreferences preferences = context.getSharedPreferences("notifications_preferences", Context.MODE_PRIVATE);
            // A missing key counts as enabled, so a fresh install gets alarms after boot.
            boolean notificationsEnabled = preferences.getBoolean("notifications_enabled", true);
            
            // Alarms set with AlarmManager do not survive a reboot, so three new alarm chains are
            // started here. Each alarm schedules one more when it fires.
            if (notificationsEnabled) {
                // Reschedule notifications
                NotificationScheduler.scheduleMultipleNotifications(context, 3);
                Log.d(TAG, "Notifications rescheduled after boot");
            } else {
                Log.d(TAG, "Notifications are disabled in user preferences. Not scheduling after boot.");
            }
        }
    }
}
