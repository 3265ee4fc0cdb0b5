/*
 * Robolectric tests for MainActivity's navigation: the bottom tabs, the side drawer and its items,
 * the dark mode switch and back handling. setUp signs up a user with a stored name and marks
 * today's reward as claimed, then starts the activity. Robolectric draws no frames, so settle()
 * idles the main looper in 100 ms steps and draws the decor view each step, which lets the drawer
 * finish sliding. click() and tapDrawerItem() run every tap through settle().
 */
package com.brilevan.heshe.Base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.brilevan.heshe.Features.Chat.MessageFragment;
import com.brilevan.heshe.Features.Favourite.MyFavouritesFragment;
import com.brilevan.heshe.Features.Home.HomeFragment;
import com.brilevan.heshe.Features.Notification.NotificationFragment;
import com.brilevan.heshe.Features.Others.HelpSupportFragment;
import com.brilevan.heshe.Features.Others.LegalDocumentFragment;
import com.brilevan.heshe.Features.Profile.ViewAndEditProfileFragment;
import com.brilevan.heshe.Features.Search.SearchFragment;
import com.brilevan.heshe.Features.Settings.SettingsActivity;
import com.brilevan.heshe.Features.Wallet.Tasks.TasksActivity;
import com.brilevan.heshe.Features.Wallet.WalletActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private DrawerLayout drawer;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        String uid = TestSupport.signUp("Mia").getUid();
        TestSupport.putUser(uid, Map.of("name", "Mia"));
        // Marking today's reward as claimed keeps MainActivity from showing the reward sheet over
        // the screens under test.
        TestSupport.markClaimedToday(uid);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        drawer = activity.findViewById(R.id.drawer_layout);
    }

    /** Lets a second pass as frames: Robolectric draws none itself, and the drawer slides only when drawn. */
    private void settle() {
        // A 1 by 1 bitmap is enough as a target, since drawing only has to run, not produce
        // pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Ten rounds of 100 ms make one second of simulated time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private Fragment shown() {
        // The fragment held in the container is the page on screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Opens the drawer with Home's menu button, then taps a drawer item. */
    private void tapDrawerItem(int id) {
        click(R.id.menuOpener);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        click(id);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void bottomTabsAndDrawerItemsOpenTheirScreensAndPages() {
        assertTrue(shown() instanceof HomeFragment);
        // Each row pairs a bottom tab id with the fragment class it must show; Home comes last, so
        // the loop ends where it began.
        Object[][] tabs = {{R.id.navigation_search, SearchFragment.class},
                {R.id.navigation_favourite, MyFavouritesFragment.class}, {R.id.navigation_message, MessageFragment.class},
                {R.id.navigation_profile, ViewAndEditProfileFragment.class}, {R.id.navigation_home, HomeFragment.class}};
        for (Object[] tab : tabs) {
            click((Integer) tab[0]);
            assertEquals(tab[1], shown().getClass());
        }

        // Rows for the legal pages carry two more entries, the expected title and the page address
        // the web view must load; the length check below picks those rows out.
        Object[][] pages = {{R.id.nav_my_profile, ViewAndEditProfileFragment.class},
                {R.id.nav_notifications, NotificationFragment.class}, {R.id.nav_my_favourite, MyFavouritesFragment.class},
                {R.id.nav_help, HelpSupportFragment.class}, {R.id.nav_privacy, LegalDocumentFragment.class,
                "Privacy Policy", "https://legal.example/pages/privacy-policy.html"},
                {R.id.nav_terms, LegalDocumentFragment.class,
                "Terms & Conditions", "https://legal.example/pages/terms-and-conditions.html"},
                {R.id.nav_guidelines, LegalDocumentFragment.class,
                "Platform Guidelines", "https://legal.example/pages/platform-guidelines.html"}};
        for (Object[] page : pages) {
            tapDrawerItem((Integer) page[0]);
            assertEquals(page[1], shown().getClass());
            if (page.length > 2) {
                assertEquals(page[2], ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
                assertEquals(page[3], shadowOf((WebView) activity.findViewById(R.id.legal_webview)).getLastLoadedUrl());
            }
            // Back from each drawer page must return to Home, so every row starts from the same
            // screen.
            activity.onBackPressed();
            settle();
            assertTrue(shown() instanceof HomeFragment);
        }

        // These items start separate activities instead of swapping fragments, so the check reads
        // the next started intent.
        Object[][] screens = {{R.id.nav_wallet, WalletActivity.class}, {R.id.nav_tasks, TasksActivity.class},
                {R.id.nav_settings, SettingsActivity.class}};
        for (Object[] screen : screens) {
            tapDrawerItem((Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void darkModeSwitchIsSavedAndUsedByTheNextMainScreen() {
        click(R.id.menuOpener);
        click(R.id.dark_mode_switch);
        assertTrue(activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getBoolean("dark_mode", false));

        // A fresh MainActivity built after the switch should take the dark theme from the saved
        // setting.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Integer.valueOf(R.style.Theme_HeShe_Dark), shadowOf(next).callGetThemeResId());
    }

    @Test
    public void backClosesDrawerThenPopsThenReturnsHome() {
        // Back while the drawer is open only closes it and leaves Home shown.
        click(R.id.menuOpener);
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(shown() instanceof HomeFragment);

        click(R.id.navigation_search);
        // Back from a tab other than Home returns to Home and reselects its tab instead of
        // finishing.
        activity.onBackPressed();
        settle();
        assertTrue(shown() instanceof HomeFragment);
        assertEquals(R.id.navigation_home,
                ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertFalse(activity.isFinishing());

        // A tab opened over a drawer screen takes its place, so back then shows Home alone.
        tapDrawerItem(R.id.nav_notifications);
        click(R.id.navigation_search);
        activity.onBackPressed();
        settle();
        assertTrue(shown() instanceof HomeFragment);
        // A single child in the container means Home is not stacked over a leftover page.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());

        // Back on Home with nothing to pop finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
