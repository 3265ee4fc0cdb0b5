/*
 * Robolectric tests for what HeSheApplication does at start. Each test swaps in, through @Config,
 * a subclass of TestHeSheApplication that prepares device state before calling super.onCreate(). A
 * first launch with dark mode saved and exact alarms allowed should apply night mode and create
 * four notification channels. It should also schedule three alarms for NotificationReceiver,
 * record notifications_scheduled, and delete an old cache crop while keeping a new one. A launch
 * with that flag already set schedules nothing.
 */
package com.brilevan.heshe.Base;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.brilevan.heshe.Features.Notification.NotificationReceiver;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeSheApplicationTest {

    /** The device before the app starts: exact alarms allowed, dark mode saved, an old and a new crop. */
    public static class DeviceBeforeStart extends TestHeSheApplication {
        @Override
        public void onCreate() {
            // Allowed before super.onCreate() runs, since the application's own start is what
            // schedules the alarms checked later.
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            // commit() writes synchronously, so the saved dark mode is stored before the
            // application reads it during super.onCreate().
            getSharedPreferences("AppSettings", MODE_PRIVATE).edit().putBoolean("dark_mode", true).commit();
            try {
                // A device starts with no activity; Robolectric keeps earlier tests' ones registered
                // with AppCompat, and the night-mode change would recreate them here.
                Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
                delegates.setAccessible(true);
                ((Collection<?>) delegates.get(null)).clear();
                File old = new File(getCacheDir(), "cropped_old.jpg");
                old.createNewFile();
                // Backdated 25 hours, which is 90,000,000 ms; the second crop keeps the current
                // time and must survive the clean-up.
                old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
                new File(getCacheDir(), "cropped_new.jpg").createNewFile();
            } catch (Exception e) {
                // Any setup error fails the test instead of letting it run on a half-prepared
                // device.
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    /** A later launch: the first one already scheduled its notifications. */
    public static class LaterLaunch extends TestHeSheApplication {
        @Override
        public void onCreate() {
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            // This is the flag a first launch leaves behind, so this start should find
            // notifications already scheduled.
            getSharedPreferences("notifications_preferences", MODE_PRIVATE).edit()
                    .putBoolean("notifications_scheduled", true).commit();
            super.onCreate();
        }
    }

    @Before
    public void setUp() {
        TestSupport.resetBackend();
    }

    @Test
    @Config(application = DeviceBeforeStart.class)
    public void startSetsUpThemeChannelsAlarmsAndCleansCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        Set<String> channels = new HashSet<>();
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            channels.add(channel.getId());
        }
        assertEquals(Set.of("matches", "messages", "profile", "discoveries"), channels);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(3, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(NotificationReceiver.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(app.getSharedPreferences("notifications_preferences", Context.MODE_PRIVATE)
                .getBoolean("notifications_scheduled", false));

        File old = new File(app.getCacheDir(), "cropped_old.jpg");
        // Polls up to 100 times at 20 ms, about two seconds, for the old file to disappear.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(20); // the clean-up runs on its own thread
        }
        assertFalse(old.exists());
        assertTrue(new File(app.getCacheDir(), "cropped_new.jpg").exists());
    }

    @Test
    @Config(application = LaterLaunch.class)
    public void laterLaunchSchedulesNothing() {
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
                .getScheduledAlarms().isEmpty());
    }
}
