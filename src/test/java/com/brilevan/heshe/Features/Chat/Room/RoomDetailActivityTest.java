/*
 * Tests the room chat screen in one sequence. It seeds a private two-member room with two bob
 * messages, then opens RoomDetailActivity with room_id and room_name through an
 * ActivityController, kept so that pause can be driven later. Sending a message must update the
 * room's last-message fields and add a message record. The rows must be sorted by timestamp with
 * sender labels. The header must open the details screen. Pausing must mark the other user's
 * messages as seen.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.putRoom;
import static com.brilevan.heshe.TestSupport.rows;
import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Room chat: opened from a row of my rooms. */
@RunWith(RobolectricTestRunner.class)
public class RoomDetailActivityTest {

    /**
     * The uid of the signed-up user; it is checked as senderId and is a member of the seeded room.
     */
    private String me;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        me = TestSupport.signUp("Me").getUid();
        // The stored name is what the sent message and lastMessageSender must carry.
        TestSupport.putUser(me, Map.of("name", "Me"));
    }

    /**
     * Writes one text message from bob under room_messages/r1/<key>. time is the same for every
     * call, so only timestamp can order the rows.
     */
    private static void putMessage(String key, String text, long timestamp) {
        TestSupport.ref("room_messages/r1/" + key).setValue(Map.of("senderId", "bob", "senderName", "Bob",
                "roomId", "r1", "message", text, "time", "10:00 AM", "timestamp", timestamp, "seen", false,
                "messageType", "text"));
        TestSupport.idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendingShowsMessagesInOrderTheHeaderOpensDetailsAndLeavingMarksOthersSeen() {
        putRoom("r1", "Book club", "bob", true, null, "", "bob", me);
        // Key order and timestamp order disagree here: key "a" holds the later message, so the row
        // order below shows that sorting uses timestamp, not key.
        putMessage("a", "second", 2000L);
        putMessage("b", "first", 1000L);
        ActivityController<RoomDetailActivity> controller = Robolectric.buildActivity(RoomDetailActivity.class,
                new Intent().putExtra("room_id", "r1").putExtra("room_name", "Book club")).setup();
        RoomDetailActivity activity = controller.get();
        TestSupport.idle();
        View screen = activity.getWindow().getDecorView();
        // The member count comes from memberCount, which is 2 here.
        assertEquals("2 members", text(screen, R.id.member_count));

        ((EditText) activity.findViewById(R.id.message_edit_text)).setText("Hello");
        activity.findViewById(R.id.send_button).performClick();
        TestSupport.idle();

        Map<String, Object> room = (Map<String, Object>) TestSupport.read("rooms/r1");
        assertEquals("Hello", room.get("lastMessage"));
        assertEquals("Me", room.get("lastMessageSender"));
        assertTrue(room.get("lastMessageTime") instanceof Long);
        String key = null;
        // The sent message has a generated key, so it is found as the only key other than a and b.
        for (Map.Entry<String, Object> m : ((Map<String, Object>) TestSupport.read("room_messages/r1")).entrySet()) {
            if (!m.getKey().equals("a") && !m.getKey().equals("b")) key = m.getKey();
        }
        Map<String, Object> sent = (Map<String, Object>) TestSupport.read("room_messages/r1/" + key);
        assertEquals("Hello", sent.get("message"));
        assertEquals(me, sent.get("senderId"));
        assertEquals("Me", sent.get("senderName"));
        // A new message is written with seen false.
        assertEquals(false, sent.get("seen"));
        assertEquals("text", sent.get("messageType"));
        // The input box is cleared after sending.
        assertEquals("", ((EditText) activity.findViewById(R.id.message_edit_text)).getText().toString());

        List<View> shown = rows(activity.findViewById(R.id.messages_recycler_view));
        assertEquals(3, shown.size());
        assertEquals("first", text(shown.get(0), R.id.message_text));
        assertEquals("Bob", text(shown.get(0), R.id.sender_name));
        // Of the two consecutive bob rows, only the first shows the sender name. The user's own
        // row shows "You" rather than the stored name.
        assertEquals(View.GONE, shown.get(1).findViewById(R.id.sender_name).getVisibility());
        assertEquals("Hello", text(shown.get(2), R.id.message_text));
        assertEquals("You", text(shown.get(2), R.id.sender_name));

        activity.findViewById(R.id.room_user_detail).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoomDescriptionActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("r1", details.getStringExtra("room_id"));

        // The seen flags are written on pause. Only bob's two messages become true, and the user's
        // own message stays false.
        controller.pause();
        TestSupport.idle();
        assertEquals(true, TestSupport.read("room_messages/r1/a/seen"));
        assertEquals(true, TestSupport.read("room_messages/r1/b/seen"));
        assertEquals(false, TestSupport.read("room_messages/r1/" + key + "/seen"));
    }
}
