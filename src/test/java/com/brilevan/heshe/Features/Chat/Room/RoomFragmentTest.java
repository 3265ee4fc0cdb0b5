/*
 * Tests the my-rooms list inside MainActivity and also holds the static helpers that the other
 * room tests import. putRoom seeds a room record plus the user_rooms index, openMyRooms reaches
 * the rooms fragment through Home's room button, and text and names read row labels. The tests
 * check that only active rooms listing the user in memberIds are shown. They also cover the
 * last-message fallback, case-insensitive search, the intents for chat, create and discover, and
 * the empty view.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.brilevan.heshe.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My rooms: reached from the main screen's Home through its room button. */
@RunWith(RobolectricTestRunner.class)
public class RoomFragmentTest {

    /**
     * The uid of the signed-up user, used as a member and creator of seeded rooms.
     */
    private String me;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        me = TestSupport.signUp("Me").getUid();
    }

    /** Writes rooms/<id> as CreateRoomActivity stores it, and user_rooms for every member. */
    static void putRoom(String id, String name, String creator, boolean active, String category,
                        String description, String... members) {
        Map<String, Object> room = new HashMap<>();
        room.put("roomId", id);
        room.put("roomName", name);
        room.put("createdBy", creator);
        // A fixed createdAt, so tests can check that an edit keeps it.
        room.put("createdAt", 1700000000000L);
        room.put("isActive", active);
        room.put("memberIds", Arrays.asList(members));
        // memberCount is the number of varargs; with no members it is 0, and memberIds is empty.
        room.put("memberCount", members.length);
        // The category decides visibility: null gives isPublic false with a null publicType, and
        // any other value gives a public room of that type.
        room.put("isPublic", category != null);
        room.put("publicType", category);
        room.put("description", description);
        TestSupport.ref("rooms/" + id).setValue(room);
        // Writes one user_rooms/<member>/<id> = true entry for each member, duplicates included.
        for (String member : members) {
            TestSupport.ref("user_rooms/" + member + "/" + id).setValue(true);
        }
        // The idle lets the writes land before any screen is opened.
        TestSupport.idle();
    }

    /** Opens Home's room button in the main screen and returns the rooms screen. */
    static View openMyRooms(MainActivity main) {
        // The click is followed by two idle passes, and then the view of whatever fragment sits in
        // fragment_container is returned as the rooms screen.
        main.findViewById(R.id.room_btn).performClick();
        TestSupport.idle();
        TestSupport.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }


    static String text(View view, int id) {
        // The cast assumes the id names a TextView in this view's tree; any other view makes it
        // throw.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> names(RecyclerView list, int nameId) {
        // One entry per row, in the order that rows(list) returns them.
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, nameId));
        }
        return names;
    }

    @Test
    public void listsMyActiveRoomsWithSearchAndOpensCreateDiscoverAndTheChat() {
        putRoom("r1", "Book club", "bob", true, null, "", "bob", me);
        putRoom("r2", "Jazz", me, true, "Music", "", me);
        // r3 is closed, and r4 lists only bob in memberIds even though a user_rooms entry for the
        // signed-in user is added next. Neither appears below, so the list needs both isActive and
        // membership in memberIds.
        putRoom("r3", "Closed", me, false, null, "", me, "bob");
        putRoom("r4", "Left", "bob", true, null, "", "bob");
        TestSupport.ref("user_rooms/" + me + "/r4").setValue(true);
        TestSupport.ref("rooms/r1/lastMessage").setValue("See you");
        TestSupport.idle();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = openMyRooms(main);
        RecyclerView list = screen.findViewById(R.id.rooms_recycler_view);

        List<String> shown = names(list, R.id.room_name);
        assertEquals(2, shown.size());
        assertEquals(true, shown.containsAll(Arrays.asList("Book club", "Jazz")));
        View book = rows(list).get(shown.indexOf("Book club"));
        assertEquals("2 members", text(book, R.id.room_member_count));
        assertEquals("See you", text(book, R.id.room_last_message));
        // A room without lastMessage shows the "No messages yet" placeholder.
        assertEquals("No messages yet", text(rows(list).get(shown.indexOf("Jazz")), R.id.room_last_message));
        assertEquals(View.GONE, screen.findViewById(R.id.no_rooms_view).getVisibility());

        ((EditText) screen.findViewById(R.id.search_edit_text)).setText("BOOK");
        assertEquals(Arrays.asList("Book club"), names(list, R.id.room_name));

        // After filtering, only Book club is left, so row 0 is r1.
        rows(list).get(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(RoomDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("r1", chat.getStringExtra("room_id"));
        // The chat intent carries the name as well as the id.
        assertEquals("Book club", chat.getStringExtra("room_name"));

        screen.findViewById(R.id.create_room_btn).performClick();
        assertEquals(CreateRoomActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.discover_room_btn).performClick();
        assertEquals(PublicRoomDiscoveryActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noRoomShowsTheEmptyViewWhoseButtonCreatesOne() {
        // The only room does not include the signed-in user, so the rooms screen is empty.
        putRoom("r1", "Not mine", "bob", true, null, "", "bob");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = openMyRooms(main);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_rooms_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rooms_recycler_view).getVisibility());
        screen.findViewById(R.id.create_room_btn_empty).performClick();
        assertEquals(CreateRoomActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
