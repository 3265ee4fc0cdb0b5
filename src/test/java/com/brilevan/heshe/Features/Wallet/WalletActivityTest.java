/*
 * Follows one purchase through three screens. WalletActivity, opened from MainActivity's drawer,
 * lists the recharge plans. Tapping a plan starts PaymentConfirmationActivity, whose pay button
 * shows progress and, after a delay, starts PaymentSuccessActivity and finishes. Done then closes
 * the success screen. Each screen is built from the intent the previous one started, so the plan's
 * extras pass through as the app sends them.
 */
package com.brilevan.heshe.Features.Wallet;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.*;

import static com.brilevan.heshe.TestSupport.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The wallet, opened from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        TestSupport.signUp("Asha");
    }

    /**
     * Reads a TextView's text inside a plan row; the overload below does the same for a whole
     * activity.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    @Test
    public void planOpensConfirmationWhosePayLeadsToTheSuccessScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_wallet).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WalletActivity.class.getName(), open.getComponent().getClassName());
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, open).setup().get();

        List<String> plans = new ArrayList<>();
        // rows() lays the list out 4000 px tall, so all seven plans are attached as children at
        // once.
        List<View> rows = rows(wallet.findViewById(R.id.recharge_plan_recycler_view));
        for (View row : rows) {
            plans.add(text(row, R.id.tv_hearts) + " for " + text(row, R.id.tv_price));
        }
        assertEquals(Arrays.asList("50 for ₹30", "100 for ₹70", "150 for ₹110", "250 for ₹190", "400 for ₹320",
                "1000 for ₹850", "5000 for ₹4500"), plans);

        // Row 1 is the second plan, 100 hearts for ₹70, which both later screens must show.
        rows.get(1).performClick();
        Intent confirm = shadowOf(wallet).getNextStartedActivity();
        assertEquals(PaymentConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
        PaymentConfirmationActivity confirmation =
                Robolectric.buildActivity(PaymentConfirmationActivity.class, confirm).setup().get();
        assertEquals("100 ❤️", text(confirmation, R.id.coins_amount));
        assertEquals("₹70", text(confirmation, R.id.amount));

        View progress = confirmation.findViewById(R.id.progress_layout);
        assertEquals(View.GONE, progress.getVisibility());
        confirmation.findViewById(R.id.pay_button).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // At 3900 ms, progress is still shown and the screen is still open. 100 ms later, at 4000
        // ms in total, progress is hidden and the screen finishes, which pins the delay between
        // 3.9 s and 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(confirmation.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(confirmation.isFinishing());

        Intent success = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(PaymentSuccessActivity.class.getName(), success.getComponent().getClassName());
        PaymentSuccessActivity done = Robolectric.buildActivity(PaymentSuccessActivity.class, success).setup().get();
        assertEquals("100 ❤️", text(done, R.id.coins_amount));
        assertFalse(done.isFinishing());
        // Done finishes the success screen.
        done.findViewById(R.id.done_button).performClick();
        assertTrue(done.isFinishing());
    }
}
