/*
 * Opens TasksActivity the way a user does, from MainActivity's drawer, then taps the Daily
 * Check-in row to show the reward sheet tagged rewardSheet. With lastClaimDate already set to
 * today, the sheet must show its claimed state, close itself on a timer and leave the coin balance
 * untouched.
 */
package com.brilevan.heshe.Features.Wallet.Tasks;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.Features.Wallet.RewardBottomSheetFragment;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Tasks: the Daily Check-in and its reward sheet, opened from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest {

    /**
     * The signed-up user's id, under which the test writes and reads users/<uid>.
     */
    private String uid;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        uid = TestSupport.signUp("Asha").getUid();
    }

    /**
     * Checks that the drawer item's intent names TasksActivity, then builds TasksActivity from
     * that same intent.
     */
    private TasksActivity openTasks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        main.findViewById(R.id.nav_tasks).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TasksActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(TasksActivity.class, open).setup().get();
    }

    /**
     * The tap adds the sheet through a fragment transaction, so the looper is idled before the
     * sheet is looked up by its tag.
     */
    private static View openCheckIn(TasksActivity tasks) {
        tasks.findViewById(R.id.daily_checkin_task).performClick();
        TestSupport.idle();
        RewardBottomSheetFragment sheet =
                (RewardBottomSheetFragment) tasks.getSupportFragmentManager().findFragmentByTag("rewardSheet");
        return sheet.getView();
    }

    @Test
    public void claimedTodayTheSheetShowsItsClaimedStateAndCloses() {
        // Coins 100 and streak 2, with today's claim date. The coins are read back after the sheet
        // closes to show that nothing was added.
        TestSupport.putUser(uid, Map.of("name", "Asha", "coins", 100L, "streak", 2L,
                "lastClaimDate", TestSupport.daysAgo(0)));
        TasksActivity tasks = openTasks();
        View sheet = openCheckIn(tasks);

        assertEquals(View.GONE, sheet.findViewById(R.id.claimButton).getVisibility());
        assertFalse(sheet.findViewById(R.id.claimButton).isEnabled());
        assertEquals(View.GONE, sheet.findViewById(R.id.rewardAmount).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.lottieCelebration).getVisibility());
        // After 2400 ms of looper time, the sheet must have removed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(tasks.getSupportFragmentManager().findFragmentByTag("rewardSheet"));
        assertEquals(100L, TestSupport.read("users/" + uid + "/coins"));

        // The back button finishes the screen.
        tasks.findViewById(R.id.back_btn_tasks).performClick();
        assertTrue(tasks.isFinishing());
    }
}
