/*
 * Walks the onboarding pager of NavigationActivity from its first page to its last with the page's
 * own button. It checks that the last press opens LoginActivity and finishes onboarding. Each page
 * is found by its title, not by its child index.
 */
package com.brilevan.heshe.Features.OnBoarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brilevan.heshe.Features.Auth.LoginActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetBackend();
    }

    /** The launcher's button goes page 1 → 2 → 3, then opens login and onboarding closes. */
    @Test
    public void buttonWalksThePagesThenOpensLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent of the app's package is passed in, as a normal app start would pass
        // it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(NavigationActivity.class, launch).setup().get();
        TestSupport.idle();
        ViewPager pager = activity.findViewById(R.id.slideViewPager);

        String[] titles = {"Find your match", "Meet people nearby", "Start chatting"};
        String[] buttons = {"Next", "Next", "Get Started"};
        // Pages 0 and 1 say Next, page 2 says Get Started, and only the tap on page 2 ends the
        // activity.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            View shown = pageTitled(pager, titles[page]);
            TextView button = shown.findViewById(R.id.onboarding_button);
            assertEquals(buttons[page], button.getText().toString());
            // This is checked before each tap, so onboarding must still be open on all three
            // pages.
            assertFalse(activity.isFinishing());
            button.performClick();
            TestSupport.idle();
        }

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The pager stays on the last page, index 2, after login opens.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.isFinishing());
    }

    private static View pageTitled(ViewGroup pager, String title) {
        // ViewPager also keeps neighbouring pages as children, so the child order does not tell
        // which page is current; matching the title does.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TextView text = page.findViewById(R.id.onboarding_title);
            if (text != null && title.contentEquals(text.getText())) {
                return page;
            }
        }
        // Reached when no child carries the title, which fails the test.
        throw new AssertionError("No page titled " + title);
    }
}
