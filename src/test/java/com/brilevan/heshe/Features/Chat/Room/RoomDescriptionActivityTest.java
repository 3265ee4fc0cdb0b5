/*
 * Tests the room details screen. setUp seeds the profiles of bob, carol, dan and the signed-up
 * user, and open() builds the activity from a room_id extra and idles so the reads arrive. The
 * tests check the header fields, the two-member preview and See all, and the hiding of Join for a
 * member. They also check that joining writes memberIds, memberCount and user_rooms, and that
 * concurrent joins from two screens both survive. The last two tests cover a back press before the
 * room loads, and the creator editing the room through CreateRoomActivity without losing members,
 * createdAt or lastMessage.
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.names;
import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.putRoom;
import static com.brilevan.heshe.TestSupport.rows;
import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Room details: opened from a discovered room or from the room chat's header. */
@RunWith(RobolectricTestRunner.class)
public class RoomDescriptionActivityTest {

    /**
     * The uid of the user signed up in setUp; tests use it as a member id and to check what
     * joining writes.
     */
    private String me;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        me = TestSupport.signUp("Me").getUid();
        // Bob's "DJ" profession is what the first test expects on his member row.
        putUser("bob", "Bob", "DJ");
        putUser("carol", "Carol", "");
        // My profile stores the gallery as a map, which the member list must still read.
        TestSupport.putUser("carol", Map.of("galleryImages", Map.of("image0", "file:///carol.jpg")));
        putUser("dan", "Dan", "");
        putUser(me, "Me", "");
    }

    /**
     * Writes a users record holding only a name and a profession.
     */
    private static void putUser(String uid, String name, String profession) {
        TestSupport.putUser(uid, Map.of("name", name, "profession", profession));
    }

    /**
     * setup() takes the activity to resumed, and the idle afterwards lets the room and member
     * reads deliver before the caller asserts.
     */
    private static RoomDescriptionActivity open(String roomId) {
        RoomDescriptionActivity activity = Robolectric.buildActivity(RoomDescriptionActivity.class,
                new Intent().putExtra("room_id", roomId)).setup().get();
        TestSupport.idle();
        return activity;
    }

    @Test
    public void showsThePublicRoomWithTwoMembersUntilSeeAll() {
        // There are three members, one more than the preview shows, so See all must appear. bob is
        // both the creator and a member.
        putRoom("r1", "Jazz", "bob", true, "Music", "Smooth tunes", "bob", "carol", "dan");
        TestSupport.ref("rooms/r1/createdAt").setValue(1699963200000L); // 14 Nov 2023, noon UTC
        RoomDescriptionActivity activity = open("r1");

        View screen = activity.getWindow().getDecorView();
        assertEquals("Jazz", text(screen, R.id.room_desc_name));
        assertEquals("Public", text(screen, R.id.room_desc_type));
        assertEquals("Music", text(screen, R.id.room_desc_category));
        assertEquals("Smooth tunes", text(screen, R.id.room_desc_description));
        assertEquals("3 members", text(screen, R.id.room_desc_member_count));
        assertEquals("Created: 14 Nov 2023", text(screen, R.id.room_desc_created_at));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.room_desc_join_button).getVisibility());
        // Edit stays hidden because the room's createdBy is bob, not the signed-in user.
        assertEquals(View.GONE, screen.findViewById(R.id.room_desc_edit_btn).getVisibility());

        RecyclerView members = screen.findViewById(R.id.room_desc_members_recycler);
        List<String> shown = names(members, R.id.member_name);
        // Only two of the three members are listed before See all is pressed.
        assertEquals(2, shown.size());
        assertTrue(shown.contains("Bob"));
        View bob = rows(members).get(shown.indexOf("Bob"));
        assertEquals("DJ", text(bob, R.id.member_profession));
        // The creator badge shows on bob's row because he is the room's createdBy.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.creator_badge_container).getVisibility());

        screen.findViewById(R.id.see_all_members_btn).performClick();
        // After See all, every member has a row and the button hides itself.
        assertEquals(3, rows(members).size());
        assertEquals(View.GONE, screen.findViewById(R.id.see_all_members_btn).getVisibility());
    }

    @Test
    public void aPrivateRoomOfMineOffersNoJoinAndSaysNoDescription() {
        // The null category makes putRoom write isPublic false and publicType null, and the
        // signed-in user is already a member, so Join must not appear.
        putRoom("r1", "Book club", "bob", true, null, "", "bob", me);
        View screen = open("r1").getWindow().getDecorView();

        assertEquals("Private", text(screen, R.id.room_desc_type));
        assertEquals(View.GONE, screen.findViewById(R.id.room_desc_category).getVisibility());
        assertEquals("No description", text(screen, R.id.room_desc_description));
        assertEquals(View.GONE, screen.findViewById(R.id.room_desc_join_button).getVisibility());
        // With exactly two members the preview already lists everyone, and See all stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.see_all_members_btn).getVisibility());
    }

    @Test
    public void joiningAddsMeToTheRoomAndHidesJoin() {
        putRoom("r1", "Jazz", "bob", true, "Music", "", "bob");
        RoomDescriptionActivity activity = open("r1");

        activity.findViewById(R.id.room_desc_join_button).performClick();
        // The idle lets the join write and the screen's reload complete before anything is read.
        TestSupport.idle();

        assertEquals("Joined room!", ShadowToast.getTextOfLatestToast());
        // Joining appends the user after bob in memberIds, raises memberCount from 1 to 2 and adds
        // user_rooms/<me>/r1 = true.
        assertEquals(Arrays.asList("bob", me), TestSupport.read("rooms/r1/memberIds"));
        assertEquals(2L, TestSupport.read("rooms/r1/memberCount"));
        assertEquals(true, TestSupport.read("user_rooms/" + me + "/r1"));
        assertEquals(View.GONE, activity.findViewById(R.id.room_desc_join_button).getVisibility());
        // The count text updates to the new value without reopening the screen.
        assertEquals("2 members", text(activity.getWindow().getDecorView(), R.id.room_desc_member_count));
    }

    @Test
    public void twoUsersJoiningAtOnceAreBothKept() {
        putRoom("r1", "Jazz", "bob", true, "Music", "", "bob");
        RoomDescriptionActivity mine = open("r1");
        // Signing up Eve changes the signed-in user, so the screen opened next acts as Eve, while
        // mine keeps acting as the first user, as the final member list shows.
        String eve = TestSupport.signUp("Eve").getUid();
        RoomDescriptionActivity hers = open("r1");

        mine.findViewById(R.id.room_desc_join_button).performClick();
        hers.findViewById(R.id.room_desc_join_button).performClick();
        // Both clicks come before a single idle, so the two joins overlap. Each screen loaded the
        // room with only bob, yet the result holds all three ids and a count of 3, so neither
        // write replaced the other with its stale list.
        TestSupport.idle();

        assertEquals(Arrays.asList("bob", me, eve), TestSupport.read("rooms/r1/memberIds"));
        assertEquals(3L, TestSupport.read("rooms/r1/memberCount"));
    }

    @Test
    public void backBeforeTheRoomArrivesClosesQuietly() {
        putRoom("r1", "Jazz", "bob", true, "Music", "", "bob");
        TestSupport.ref("rooms/r1/roomImage").setValue("file:///jazz.jpg");
        ActivityController<RoomDescriptionActivity> screen = Robolectric.buildActivity(
                RoomDescriptionActivity.class, new Intent().putExtra("room_id", "r1")).create().start().resume();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.room_desc_progress).getVisibility());

        screen.get().findViewById(R.id.room_desc_back_btn).performClick();
        // The activity is destroyed before the backend is drained, so the room callback only
        // arrives afterwards. The test passes as long as that late delivery does not throw.
        screen.pause().stop().destroy();
        TestSupport.idle();
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theCreatorEditsThePrivateRoomAndKeepsItsMembersAndMessages() {
        // The signed-in user is the creator, the null category makes the room private, and carol
        // is the second member.
        putRoom("r1", "Jazz", me, true, null, "Old", me, "carol");
        TestSupport.ref("rooms/r1/lastMessage").setValue("hi");
        // lastMessage is written and delivered before opening, so the edit must preserve a field
        // that the form never shows.
        TestSupport.idle();
        RoomDescriptionActivity details = open("r1");

        details.findViewById(R.id.room_desc_edit_btn).performClick();
        // The intent from the edit button is replayed into a real CreateRoomActivity, so the form
        // reads exactly what the details screen passed.
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(CreateRoomActivity.class.getName(), edit.getComponent().getClassName());
        CreateRoomActivity form = Robolectric.buildActivity(CreateRoomActivity.class, edit).setup().get();
        TestSupport.idle();
        EditText name = form.findViewById(R.id.room_name_edit_text);
        assertEquals("Jazz", name.getText().toString());
        assertEquals("Old", ((EditText) form.findViewById(R.id.room_description_edit_text)).getText().toString());
        // Opened for an existing room, the form uses its update labels instead of its create
        // labels.
        assertEquals("Update Room", text(form.getWindow().getDecorView(), R.id.header_title));
        assertEquals("Save Changes", text(form.getWindow().getDecorView(), R.id.create_room_button));

        name.setText("Jazz club");
        ((EditText) form.findViewById(R.id.room_description_edit_text)).setText("New");
        form.findViewById(R.id.create_room_button).performClick();
        TestSupport.idle();

        Map<String, Object> room = (Map<String, Object>) TestSupport.read("rooms/r1");
        assertEquals("Jazz club", room.get("roomName"));
        assertEquals("New", room.get("description"));
        // After saving, only the name and description have changed. isPublic, memberIds,
        // memberCount, createdAt from putRoom and lastMessage are all kept, so the save updates
        // fields rather than rewriting the room.
        assertEquals(false, room.get("isPublic"));
        assertEquals(Arrays.asList(me, "carol"), room.get("memberIds"));
        assertEquals(2L, room.get("memberCount"));
        assertEquals(1700000000000L, room.get("createdAt"));
        assertEquals("hi", room.get("lastMessage"));
        // The form finishes itself once the save has gone through.
        assertTrue(form.isFinishing());
    }
}
