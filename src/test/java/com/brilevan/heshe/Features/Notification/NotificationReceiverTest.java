/*
 * Sends broadcasts straight to NotificationReceiver and checks, through Robolectric's shadow
 * managers, which notification it posts and which alarms it schedules. Flags in the
 * notifications_preferences file gate this work. A per-type flag is checked here only for stopping
 * the posting, while the master flag stops both the posting and the next alarm. A boot broadcast
 * makes the receiver schedule three alarms.
 */
package com.brilevan.heshe.Features.Notification;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Exact alarms are allowed before each test, so that permission does not hold back
        // scheduling.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private void alarmFires(int type) {
        // The notification_type extra picks which kind of notification the receiver builds, using
        // NotificationHelper's TYPE_ constants.
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).putExtra("notification_type", type));
        TestSupport.idle();
    }

    private void setPref(String key, boolean value) {
        // commit writes synchronously, so the receiver reads the new value on the broadcast sent
        // right after.
        app.getSharedPreferences("notifications_preferences", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    @Test
    public void alarmPostsItsTypeAndSchedulesTheNext() {
        alarmFires(NotificationHelper.TYPE_NEW_MESSAGE);

        // The new-message type is posted under id 1002 on the messages channel.
        Notification posted = notifications.getNotification(1002);
        assertEquals("messages", posted.getChannelId());
        assertEquals("New Messages", posted.extras.getString(Notification.EXTRA_TITLE));
        // Exactly one alarm follows: an elapsed-realtime wakeup whose PendingIntent targets the
        // same receiver, so the chain continues.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void disabledTypePostsNothing() {
        setPref("messages_enabled", false);
        alarmFires(NotificationHelper.TYPE_NEW_MESSAGE);
        // Only posting is checked here; this test does not check scheduling for a disabled type.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void masterSwitchOffPostsAndSchedulesNothing() {
        setPref("notifications_enabled", false);
        alarmFires(NotificationHelper.TYPE_NEW_MATCH);
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootReschedulesThree() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        // Boot yields three scheduled alarms, against one after a single alarm fires.
        assertEquals(3, alarms.getScheduledAlarms().size());
    }
}
