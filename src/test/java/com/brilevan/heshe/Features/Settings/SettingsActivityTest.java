/*
 * Checks that SettingsActivity keeps its switches in the notifications_preferences file: they load
 * from it and write back on each click. The master switch also shows or hides the card of
 * notification types and schedules or cancels alarms, and the test button posts a notification.
 * Robolectric's alarm and notification shadows count what was scheduled and posted. setUp allows
 * exact alarms again for every test, because that flag is static on ShadowAlarmManager and one
 * test turns it off.
 */
package com.brilevan.heshe.Features.Settings;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("notifications_preferences", Context.MODE_PRIVATE);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * setup() takes the activity through create, start and resume, so the switches have read the
     * prefs before the test looks at them.
     */
    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    private static boolean checked(SettingsActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void switchesLoadAndSaveMasterSchedulesOrCancelsAndTestPosts() {
        // Master and messages are stored as off while matches is left unset. The matches switch
        // still shows on, so an absent key reads as enabled.
        prefs.edit().putBoolean("notifications_enabled", false).putBoolean("messages_enabled", false).commit();
        SettingsActivity activity = open();
        assertFalse(checked(activity, R.id.switch_notifications));
        assertFalse(checked(activity, R.id.switch_messages));
        assertTrue(checked(activity, R.id.switch_matches));
        View types = activity.findViewById(R.id.card_notification_types);
        assertEquals(View.GONE, types.getVisibility());

        activity.findViewById(R.id.switch_notifications).performClick();
        assertEquals(View.VISIBLE, types.getVisibility());
        assertTrue(prefs.getBoolean("notifications_enabled", false));
        // Turning the master switch on leaves three alarms scheduled.
        assertEquals(3, alarms.getScheduledAlarms().size());

        activity.findViewById(R.id.switch_messages).performClick();
        assertTrue(prefs.getBoolean("messages_enabled", false));

        activity.findViewById(R.id.btn_test_notification).performClick();
        assertEquals(1, notifications.getAllNotifications().size());
        // The test button posts one notification and schedules one more alarm, raising the count
        // from 3 to 4.
        assertEquals(4, alarms.getScheduledAlarms().size());
        assertEquals("Test notification sent! Another will appear shortly.", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.switch_notifications).performClick();
        assertEquals(View.GONE, types.getVisibility());
        assertFalse(prefs.getBoolean("notifications_enabled", true));
        // Turning the master switch off cancels every alarm, including the one the test button
        // added.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void testNotificationWithoutTheExactAlarmPermissionPostsButSchedulesNothing() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Alarms are counted before the screen opens, so the check holds whatever the shadow
        // already lists.
        int scheduled = alarms.getScheduledAlarms().size();
        open().findViewById(R.id.btn_test_notification).performClick();
        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals(scheduled, alarms.getScheduledAlarms().size());
    }

    @Test
    public void testButtonRefusesWhenDisabled() {
        // With the master off, the button gives the first refusal. With the master on but all four
        // type switches off, it gives the second. Neither case posts anything.
        prefs.edit().putBoolean("notifications_enabled", false).commit();
        open().findViewById(R.id.btn_test_notification).performClick();
        assertEquals("Notifications are disabled. Enable them first.", ShadowToast.getTextOfLatestToast());

        prefs.edit().putBoolean("notifications_enabled", true).putBoolean("matches_enabled", false)
                .putBoolean("messages_enabled", false).putBoolean("profile_enabled", false)
                .putBoolean("discoveries_enabled", false).commit();
        open().findViewById(R.id.btn_test_notification).performClick();
        assertEquals("This notification type is disabled. Please enable it first.", ShadowToast.getTextOfLatestToast());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
