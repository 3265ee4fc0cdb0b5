/*
 * Tests the public room discovery screen with one user signed up who belongs to none of the seeded
 * rooms. Rooms are written with RoomFragmentTest.putRoom, the activity is built and the backend is
 * drained with TestSupport.idle, and the list is then read row by row with names and rows. In
 * order, the single test checks that only active rooms with a category appear, that the search box
 * narrows the list, and that the Music chip limits it to that category. Finally, tapping a row
 * must start the details screen with that room's id.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.names;
import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.putRoom;
import static com.brilevan.heshe.TestSupport.rows;
import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discover: opened by the rooms screen's Discover button. */
@RunWith(RobolectricTestRunner.class)
public class PublicRoomDiscoveryActivityTest {

    /**
     * Runs before each test: it resets the backend and signs up a user named Me, who is never
     * among the bob-only member lists seeded below.
     */
    @Before
    public void setUp() {
        TestSupport.resetBackend();
        TestSupport.signUp("Me");
    }

    @Test
    public void showsActivePublicRoomsFilteredByNameAndCategoryAndOpensTheDetails() {
        putRoom("r1", "Jazz", "bob", true, "Music", "", "bob");
        putRoom("r2", "Rock", "bob", true, "Music", "", "bob");
        putRoom("r3", "Chess", "bob", true, "Gaming", "", "bob");
        // r4 is inactive, and r5 has a null category, which putRoom stores as isPublic false. The
        // three-row assertion below shows that both are left out, even though both names contain
        // "jazz".
        putRoom("r4", "Old jazz", "bob", false, "Music", "", "bob");
        putRoom("r5", "Jazz friends", "bob", true, null, "", "bob");

        PublicRoomDiscoveryActivity activity =
                Robolectric.buildActivity(PublicRoomDiscoveryActivity.class).setup().get();
        // Draining the backend after setup lets the room query deliver before the rows are read.
        TestSupport.idle();
        RecyclerView list = activity.findViewById(R.id.public_rooms_recycler_view);

        // shown is checked with containsAll because the order of the rows is not part of the
        // contract.
        List<String> shown = names(list, R.id.public_room_name);
        assertEquals(3, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("Jazz", "Rock", "Chess")));

        EditText search = activity.findViewById(R.id.search_edit_text);
        search.setText("jaz");
        // The list is read right after setText with no idle, so the filter applies as the text
        // changes. Lowercase "jaz" matching "Jazz" shows that the match ignores case.
        assertEquals(Arrays.asList("Jazz"), names(list, R.id.public_room_name));
        // Clearing the query first means the chip result below is not also narrowed by "jaz".
        search.setText("");

        activity.findViewById(R.id.chip_category_music).performClick();
        shown = names(list, R.id.public_room_name);
        assertEquals(2, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("Jazz", "Rock")));
        // The row is picked by the position of its name in shown, since the row order is not
        // fixed.
        View jazz = rows(list).get(shown.indexOf("Jazz"));
        assertEquals("Music", text(jazz, R.id.public_room_category));

        jazz.performClick();
        // The click only records the intent in Robolectric; the details activity itself is not
        // launched.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoomDescriptionActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("r1", details.getStringExtra("room_id"));
    }
}
