/*
 * Checks that the user is marked online under users/<uid> while at least one activity is started,
 * and offline once the last one stops, using SettingsActivity as the activity. setUp zeroes the
 * manager's private activeActivities count through reflection before signing up. One test overlaps
 * two activities; the other switches accounts and checks that the earlier account is set offline.
 */
package com.brilevan.heshe.Features.Chat;

import com.brilevan.heshe.Features.Settings.SettingsActivity;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OnlineStatusManagerTest {

    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        // A real process starts with no started activity. Robolectric keeps this singleton for
        // the whole JVM, while earlier tests leave their activities started, so clear their count.
        Field count = OnlineStatusManager.class.getDeclaredField("activeActivities");
        count.setAccessible(true);
        count.setInt(OnlineStatusManager.getInstance(), 0);
        uid = TestSupport.signUp("Ivy").getUid();
    }

    @Test
    public void onlineWhileAnyActivityIsStartedThenOffline() {
        long before = System.currentTimeMillis();
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        TestSupport.idle();
        assertEquals(true, TestSupport.read("users/" + uid + "/online"));
        // lastOnline is a millisecond time written when the user goes online, so it cannot be
        // earlier than the time taken before setup.
        assertTrue((Long) TestSupport.read("users/" + uid + "/lastOnline") >= before);

        // The second activity starts before the first one stops, so the count never reaches zero
        // and the user stays online.
        ActivityController<SettingsActivity> second = Robolectric.buildActivity(SettingsActivity.class).setup();
        first.pause().stop();
        TestSupport.idle();
        assertEquals(true, TestSupport.read("users/" + uid + "/online"));

        second.pause().stop();
        TestSupport.idle();
        assertEquals(false, TestSupport.read("users/" + uid + "/online"));
    }

    @Test
    public void anotherAccountSigningInMarksTheEarlierOneOffline() {
        Robolectric.buildActivity(SettingsActivity.class).setup();
        TestSupport.idle();
        assertEquals(true, TestSupport.read("users/" + uid + "/online"));

        // A new signUp changes the signed-in account, and starting another activity then moves the
        // online flag from the earlier uid to the new one.
        String other = TestSupport.signUp("Jo").getUid();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        TestSupport.idle();
        assertEquals(false, TestSupport.read("users/" + uid + "/online"));
        assertEquals(true, TestSupport.read("users/" + other + "/online"));
    }
}
