package com.brilevan.heshe.Features.Notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Random;

/**
 * Helper class to schedule notifications at random times
 * using AlarmManager with setExactAndAllowWhileIdle
 */
public class NotificationScheduler {
    private static final String TAG = "NotificationScheduler";
    /**
     * Used only for the test delay. Production delays and types come from NotificationHelper.
     */
    private static final Random random = new Random();
    
    /**
     * Schedules a notification to be sent at a random time interval
     * @param context Application context
     */
    public static void scheduleRandomNotification(Context context) {
        // Get a random delay between 30-120 minutes
        long delay = NotificationHelper.getRandomDelay();
        
        // Get a random notification type
        int notificationType = NotificationHelper.getRandomNotificationType();
        
        // Add this log to indicate which type of notification is being scheduled
        String typeName = getNotificationTypeName(notificationType);
        // Integer division drops the remainder. For example, 5,400,000 ms logs as 90 minutes.
        Log.d(TAG, "Scheduling " + typeName + " notification to be shown in " 
              + (delay / 1000 / 60) + " minutes");
        
        // Create the intent for the notification
        Intent intent = new Intent(context, NotificationReceiver.class);
        // The request code is (current ms % 10000) + type, giving 0–10003. For example, a time
        // ending in 4217 with type 2 gives 4219. Two calls in the same millisecond with the same
        // type share a code, and the later alarm replaces the earlier one.
        intent.putExtra("notification_type", notificationType);
        
        // Create a request code based on the current time and the notification type
        int requestCode = (int) (System.currentTimeMillis() % 10000) + notificationType;
        
        // Create a PendingIntent with FLAG_IMMUTABLE for Android 12+
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Get an instance of AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        if (alarmManager != null) {
            // Check if we can schedule exact alarms on Android 12+ (API 31+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!alarmManager.canScheduleExactAlarms()) {
                    // If we don't have permission, request it through settings
                    Intent permissionIntent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    permissionIntent.setData(Uri.parse("package:" + context.getPackageName()));
                    // Starting an activity from a receiver or other non-Activity context requires
                    // a new task.
                    permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(permissionIntent);
                    Log.e(TAG, "Exact alarm permission not granted");
                    // Nothing is scheduled on this path and no retry is queued, so this chain
                    // stops here.
                    return;
                }
            }
            
            // Schedule the exact alarm
            long triggerTime = SystemClock.elapsedRealtime() + delay;
            
            // Elapsed-realtime keeps counting through sleep but restarts at boot, which is why the
            // boot receiver reschedules. The WAKEUP type with allow-while-idle fires even in Doze.
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent);
        }
    }
    
    /**
     * Schedules multiple random notifications
     * @param context Application context
     * @param count Number of notifications to schedule
     */
    public static void scheduleMultipleNotifications(Context context, int count) {
        // Each pause moves the next call to a later millisecond so the time-based request codes
        // differ. This blocks the calling thread for about 50 ms per alarm. An interrupt is only
        // printed and the loop continues. A count of zero or less schedules nothing.
        for (int i = 0; i < count; i++) {
            // Sleep briefly between scheduling to avoid timing collisions
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            scheduleRandomNotification(context);
        }
        Log.d(TAG, "Scheduled " + count + " notifications");
    }
    
    /**
     * Cancels all scheduled notifications
     * @param context Application context
     */
    public static void cancelAllNotifications(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // Probes every code the schedulers can give, (current ms % 10000) + type, which is 0–10002.
        // FLAG_NO_CREATE returns null when no match exists, so nothing new is created. An intent
        // without the type extra still matches because extras are ignored.
        for (int requestCode = 0; requestCode <= 10002; requestCode++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            
            if (pendingIntent != null && alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                // Cancelling the PendingIntent as well keeps a later FLAG_NO_CREATE lookup
                // from finding it again.
                pendingIntent.cancel();
            }
        }
        
        Log.d(TAG, "All scheduled notifications cancelled");
    }
    
    /**
     * Schedules a notification for testing purposes with a short delay (10-29 seconds)
     * This is useful for testing without waiting 30-120 minutes
     * @param context Application context
     */
    public static void scheduleTestNotification(Context context) {
        // Get a random notification type
        int notificationType = NotificationHelper.getRandomNotificationType();
        
        // Get a short random delay between 10-29 seconds
        int delaySeconds = 10 + random.nextInt(20); // 10-29 seconds
        // nextInt(20) gives 0–19, so the delay is 10–29 seconds. For example, 25 s = 25,000 ms.
        long delay = delaySeconds * 1000L; // Convert to milliseconds
        
        // Add this log to indicate which type of notification is being scheduled
        String typeName = getNotificationTypeName(notificationType);
        Log.d(TAG, "Scheduling TEST " + typeName + " notification to be shown in " + delaySeconds + " seconds");
        
        // Create the intent for the notification
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("notification_type", notificationType);
        
        // Create a request code based on the current time and the notification type
        int requestCode = (int) (System.currentTimeMillis() % 10000) + notificationType;
        
        // Create a PendingIntent with FLAG_IMMUTABLE for Android 12+
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Get an instance of AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        if (alarmManager != null) {
            // As in scheduleRandomNotification: without the exact-alarm permission the call below
            // would throw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                Log.e(TAG, "Exact alarm permission not granted");
                return;
            }

            // Schedule the exact alarm
            long triggerTime = SystemClock.elapsedRealtime() + delay;
            
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent);
        }
    }
    
    /**
     * Helper method to get a readable name for a notification type
     */
    private static String getNotificationTypeName(int type) {
        // Values outside 0–3 fall to the default case. The result is used only in log text.
        switch (type) {
            case NotificationHelper.TYPE_NEW_ACCOUNT:
                return "New Account";
            case NotificationHelper.TYPE_PROFILE_UPDATE:
                return "Profile Update";
            case NotificationHelper.TYPE_NEW_MESSAGE:
                return "New Message";
            case NotificationHelper.TYPE_NEW_MATCH:
                return "New Match";
            default:
                return "Unknown";
        }
    }
}
