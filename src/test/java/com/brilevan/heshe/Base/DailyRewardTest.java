/*
 * Robolectric tests for the daily heart reward that MainActivity offers on start. Each test seeds
 * the test backend through TestSupport with a coins, streak and lastClaimDate record, starts
 * MainActivity and looks for the fragment tagged rewardSheet. They check four things. Claiming
 * adds the displayed hearts, and the streak continues or starts over depending on the gap since
 * the last claim. A second claim for the same day is refused, and a sheet that falls due while the
 * screen is stopped appears once it returns. A daily repeating reminder alarm is scheduled and
 * posts a notification when fired.
 */
package com.brilevan.heshe.Base;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

import static com.brilevan.heshe.TestSupport.daysAgo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyRewardTest {

    private String uid;

    @Before
    public void setUp() {
        // Each test starts from an empty backend and a freshly signed-up user, so records and
        // claims from another test can't leak in.
        TestSupport.resetBackend();
        uid = TestSupport.signUp("Ava").getUid();
    }

    /**
     * Runs MainActivity through create, start and resume, then idles so the read that decides on
     * the sheet finishes; the result is null when no sheet was shown.
     */
    private Fragment startMainAndFindSheet() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return activity.getSupportFragmentManager().findFragmentByTag("rewardSheet");
    }

    @Test
    public void claimAddsTheShownHeartsContinuesStreakAndReminderIsPosted() {
        // Claimed yesterday with a streak of 3, the sheet offers 40 hearts, so claiming should
        // give 100 + 40 = 140 coins and a streak of 4 dated today.
        TestSupport.putUser(uid, Map.of("coins", 100, "streak", 3, "lastClaimDate", daysAgo(1)));

        Fragment sheet = startMainAndFindSheet();
        assertEquals("40 hearts", ((TextView) sheet.getView().findViewById(R.id.rewardAmount)).getText().toString());
        sheet.getView().findViewById(R.id.claimButton).performClick();
        TestSupport.idle();

        // Numbers come back as Long because the database returns whole numbers as 64-bit longs.
        assertEquals(140L, TestSupport.read("users/" + uid + "/coins"));
        assertEquals(4L, TestSupport.read("users/" + uid + "/streak"));
        assertEquals(daysAgo(0), TestSupport.read("users/" + uid + "/lastClaimDate"));

        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, reminder.getIntervalMs());
        assertEquals(MainActivity.DailyRewardNotificationReceiver.class.getName(),
                shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());
        // Firing the alarm delivers its broadcast to the receiver, which must post notification id
        // 1001 with the claim title.
        alarms.fireAlarm(reminder);
        TestSupport.idle();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("Claim your daily hearts!", posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void claimAddsNothingWhenTodaysHeartsWereClaimedSinceTheSheetOpened() {
        TestSupport.putUser(uid, Map.of("coins", 100, "streak", 3, "lastClaimDate", daysAgo(1)));
        Fragment sheet = startMainAndFindSheet();
        // The claim is recorded after the sheet opened, so the sheet still offers a reward; coins
        // stay at 100 only if the click itself finds the fresh claim.
        TestSupport.markClaimedToday(uid);

        View claim = sheet.getView().findViewById(R.id.claimButton);
        claim.performClick();
        // A quick second tap finds the button disabled.
        assertFalse(claim.isEnabled());
        TestSupport.idle();
        assertEquals(100L, TestSupport.read("users/" + uid + "/coins"));
        assertEquals(3L, TestSupport.read("users/" + uid + "/streak"));
    }

    @Test
    public void aSheetDueWhileTheScreenIsStoppedShowsWhenItIsBack() {
        TestSupport.putUser(uid, Map.of("coins", 0, "streak", 1, "lastClaimDate", daysAgo(1)));

        // Created and started but never resumed, then stopped, so the reward check finishes while
        // the screen is stopped and the sheet has to wait for its return.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        main.stop();
        TestSupport.idle();
        main.restart().start().resume();
        TestSupport.idle();
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("rewardSheet"));
    }

    @Test
    public void aGapInClaimsRestartsTheStreak() {
        // A last claim three days ago breaks the run, so a streak of 5 starts over at 1 after
        // claiming.
        TestSupport.putUser(uid, Map.of("coins", 0, "streak", 5, "lastClaimDate", daysAgo(3)));

        Fragment sheet = startMainAndFindSheet();
        sheet.getView().findViewById(R.id.claimButton).performClick();
        TestSupport.idle();

        assertEquals(1L, TestSupport.read("users/" + uid + "/streak"));
    }

    @Test
    public void noSheetWhenClaimedTodayButReminderStillSet() {
        // Claimed today, so no sheet appears, but the daily reminder alarm must still be
        // scheduled.
        TestSupport.putUser(uid, Map.of("coins", 10, "streak", 2, "lastClaimDate", daysAgo(0)));

        assertNull(startMainAndFindSheet());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getIntervalMs());
    }
}
