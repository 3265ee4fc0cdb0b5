package com.brilevan.heshe.Features.Wallet.Tasks;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.Features.Wallet.RewardBottomSheetFragment;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 22 (Tasks): the Daily Check-in and its reward sheet, opened from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest {

    private String uid;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        uid = TestSupport.signUp("Asha").getUid();
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
    }

    private void putReward(long coins, long streak, String lastClaimDate) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", "Asha");
        user.put("coins", coins);
        user.put("streak", streak);
        user.put("lastClaimDate", lastClaimDate);
        TestSupport.putUser(uid, user);
    }

    private TasksActivity openTasks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        main.findViewById(R.id.nav_tasks).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TasksActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(TasksActivity.class, open).setup().get();
    }

    private static View openCheckIn(TasksActivity tasks) {
        tasks.findViewById(R.id.daily_checkin_task).performClick();
        TestSupport.idle();
        RewardBottomSheetFragment sheet =
                (RewardBottomSheetFragment) tasks.getSupportFragmentManager().findFragmentByTag("rewardSheet");
        return sheet.getView();
    }

    private static void claim(View sheet) {
        sheet.findViewById(R.id.claimButton).performClick();
        TestSupport.idle();
    }

    @Test
    public void dailyCheckInShowsTheUsersHeartsAndClaimContinuesTheStreak() {
        putReward(100, 3, daysAgo(1));
        TasksActivity tasks = openTasks();
        View sheet = openCheckIn(tasks);

        assertEquals("40 hearts", ((TextView) sheet.findViewById(R.id.rewardAmount)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.claimButton).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.moreTasksButton).getVisibility());

        claim(sheet);
        // Claimed the day after the last claim: the 40 hearts shown are added and the streak goes to 4.
        assertEquals(140L, TestSupport.read("users/" + uid + "/coins"));
        assertEquals(4L, TestSupport.read("users/" + uid + "/streak"));
        assertEquals(daysAgo(0), TestSupport.read("users/" + uid + "/lastClaimDate"));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.lottieCelebration).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.claimButton).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNull(tasks.getSupportFragmentManager().findFragmentByTag("rewardSheet"));
    }

    @Test
    public void claimedTodayTheSheetShowsItsClaimedStateAndCloses() {
        putReward(100, 2, daysAgo(0));
        TasksActivity tasks = openTasks();
        View sheet = openCheckIn(tasks);

        assertEquals(View.GONE, sheet.findViewById(R.id.claimButton).getVisibility());
        assertFalse(sheet.findViewById(R.id.claimButton).isEnabled());
        assertEquals(View.GONE, sheet.findViewById(R.id.rewardAmount).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.lottieCelebration).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(tasks.getSupportFragmentManager().findFragmentByTag("rewardSheet"));
        assertEquals(100L, TestSupport.read("users/" + uid + "/coins"));

        tasks.findViewById(R.id.back_btn_tasks).performClick();
        assertTrue(tasks.isFinishing());
    }
}
