/*
 * Tests the favourites tab of MainActivity. Users are starred through PersonDetailActivity's star
 * button, which writes users/<me>/favorites, before the tab is opened by clicking its navigation
 * item. Cards are read straight from the grid's attached children, and cards() returns them sorted
 * as "name|profession". The tests check the card content, tapping to open a profile, long-pressing
 * to remove one, rows reused after removals and a refresh, and the empty state.
 */
package com.brilevan.heshe.Features.Favourite;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.Features.Profile.PersonDetailActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen size keeps every card attached as a child, since cards() and card() see only
 * attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class MyFavouritesFragmentTest {

    private String me;
    /**
     * Set by openFavourites, which each test calls before using grid, cards or card.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        me = TestSupport.signUp("Me").getUid();
        TestSupport.markClaimedToday(me);
    }

    /**
     * Idles after building MainActivity and again after the tab click, so the favourites have
     * loaded before the grid is read.
     */
    private void openFavourites() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        activity.findViewById(R.id.navigation_favourite).performClick();
        TestSupport.idle();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.favourites_recycler_view);
    }

    /** "name|profession" of every card; "-" for a hidden profession. */
    private List<String> cards() {
        List<String> cards = new ArrayList<>();
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView profession = grid.getChildAt(i).findViewById(R.id.profile_designation);
            cards.add(((TextView) grid.getChildAt(i).findViewById(R.id.profile_name)).getText() + "|"
                    + (profession.getVisibility() == View.VISIBLE ? profession.getText() : "-"));
        }
        // Sorting makes the assertions independent of the grid's order.
        Collections.sort(cards);
        return cards;
    }

    private View card(String name) {
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            // contentEquals compares the String with the CharSequence from getText without
            // converting it.
            if (name.contentEquals(((TextView) card.findViewById(R.id.profile_name)).getText())) return card;
        }
        // Failing with an AssertionError points the test at the missing card rather than at a null
        // dereference.
        throw new AssertionError("no card for " + name);
    }

    /**
     * Builds a fresh detail screen for the user and presses its star, then idles so the favorites
     * write lands.
     */
    private void star(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonDetailActivity.class)
                .putExtra("user_id", userId);
        PersonDetailActivity detail = Robolectric.buildActivity(PersonDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        detail.findViewById(R.id.btn_star).performClick();
        TestSupport.idle();
    }

    @Test
    public void starredUsersFillTheGridATapOpensOneAndALongPressRemovesOne() {
        Map<String, Object> ann = new HashMap<>();
        ann.put("name", "Ann");
        ann.put("profession", "Pilot");
        TestSupport.putUser("ann", ann);
        // Bob has no profession, so his card hides it, and cards() shows it as "-".
        TestSupport.putUser("bob", Collections.singletonMap("name", "Bob"));
        star("ann");
        star("bob");

        openFavourites();
        assertEquals(Arrays.asList("Ann|Pilot", "Bob|-"), cards());
        assertEquals(View.GONE, activity.findViewById(R.id.no_favorites_text).getVisibility());

        View annCard = card("Ann");
        annCard.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ann", opened.getStringExtra("user_id"));

        // The long press removes Ann, leaving only bob in the stored favorites list.
        annCard.performLongClick();
        TestSupport.idle();
        assertEquals(Collections.singletonList("Bob|-"), cards());
        assertEquals(Collections.singletonList("bob"), TestSupport.read("users/" + me + "/favorites"));
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsReusedAfterChangesShowTheRightCards() throws Exception {
        TestSupport.putUser("bob", Collections.singletonMap("name", "Bob"));
        for (String name : new String[]{"Ann", "Cid"}) {
            Map<String, Object> user = new HashMap<>();
            user.put("name", name);
            user.put("profession", name + " job");
            TestSupport.putUser(name.toLowerCase(), user);
        }
        star("bob");
        star("ann");
        star("cid");
        openFavourites();

        // Two long presses in a row: the second removal finds its card where it is now.
        card("Ann").performLongClick();
        // card("Cid") looks the card up again after the first removal instead of reusing an
        // earlier reference.
        card("Cid").performLongClick();
        TestSupport.idle();
        assertEquals(Collections.singletonList("Bob|-"), cards());

        // A refresh reuses Bob's row, which hid his empty profession, for Ann, who has one.
        TestSupport.ref("users/" + me + "/favorites").setValue(Collections.singletonList("ann"));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.favorites_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // reaches it and onRefresh is called directly without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Waits until at least one card is back rather than relying on a single idle pass.
        TestSupport.idleUntil(() -> !cards().isEmpty());
        // "Ann|Ann job" shows that the reused row makes the profession visible again.
        assertEquals(Collections.singletonList("Ann|Ann job"), cards());
    }

    @Test
    public void withoutFavouritesTheEmptyTextShows() {
        // With nothing starred, the empty text shows and the grid is hidden.
        openFavourites();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_favorites_text).getVisibility());
        assertEquals(View.GONE, grid().getVisibility());
    }
}
