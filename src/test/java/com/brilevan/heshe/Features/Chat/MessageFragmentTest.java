/*
 * Checks the messages list that MainActivity shows when its bottom-bar message item is tapped.
 * Tests seed the backend with putUser and putMessage, which ChatDetailActivityTest also uses, open
 * the screen with openMessages and find rows by the name they show. The list holds only chats the
 * signed-in user takes part in, each with its latest message, an unread count and a search field.
 * A separate strip lists online users other than the signed-in user. Further tests cover the empty
 * view, an unread count that clears once a message is marked seen, and two messages that arrive in
 * one burst.
 */
package com.brilevan.heshe.Features.Chat;

import android.content.Intent;
import android.os.Looper;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.brilevan.heshe.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages list, reached through the main screen's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    private String me;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        me = TestSupport.signUp("Me").getUid();
        putUser(me, "Me", true);
    }

    static void putUser(String uid, String name, boolean online) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", name);
        user.put("online", online);
        // Only name and online are set; the online strip on the messages screen depends on the
        // flag.
        TestSupport.putUser(uid, user);
    }

    static String chatId(String a, String b) {
        // Orders the two ids so either side gives the same chat: chatId("carol", "bob") and
        // chatId("bob", "carol") are both "bob_carol".
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    /** Writes a message under the chat of a and b, as ChatDetailActivity stores it. */
    static void putMessage(String key, String from, String to, String text, String type, boolean seen) {
        Map<String, Object> m = new HashMap<>();
        m.put("senderId", from);
        m.put("receiverId", to);
        m.put("message", text);
        m.put("time", "10:00 AM");
        m.put("timestamp", System.currentTimeMillis());
        m.put("seen", seen);
        m.put("messageType", type);
        String chat = "chats/" + chatId(from, to);
        Map<String, Object> updates = new HashMap<>();
        // One updateChildren call writes the message and marks both users as participants
        // together. The same key can be reused in different chats, as listShowsMyChats does with
        // k1.
        updates.put(chat + "/messages/" + key, m);
        updates.put(chat + "/participants/" + from, true);
        updates.put(chat + "/participants/" + to, true);
        TestSupport.ref("").updateChildren(updates);
        TestSupport.idle();
    }

    private View openMessages(MainActivity main) {
        main.findViewById(R.id.navigation_message).performClick();
        TestSupport.idle();
        TestSupport.idle();
        // The fragment in the container is the one the bottom-bar tap placed there; its view is
        // returned for lookups.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }


    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View rowOf(RecyclerView list, String name) {
        for (View row : rows(list)) {
            // Rows are matched by their user_name text, so a missing chat fails with an
            // AssertionError that names it.
            if (name.equals(text(row, R.id.user_name))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void listShowsMyChatsWithLastMessageUnreadCountAndSearch() {
        putUser("bob", "Bob", true);
        putUser("carol", "Carol", false);
        putUser("dan", "Dan", true);
        putMessage("k1", "bob", me, "hey", "text", false);
        putMessage("k2", "bob", me, "file:///photo.jpg", "image", false);
        String longText = "This is a very long message that goes on well past fifty chars";
        putMessage("k1", me, "carol", longText, "text", false);
        // The chat between bob and dan does not include the signed-in user, so it must not appear;
        // the list expects only Bob and Carol.
        putMessage("k1", "bob", "dan", "not mine", "text", false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = openMessages(main);
        RecyclerView list = screen.findViewById(R.id.messages_recycler_view);

        assertEquals(2, rows(list).size());
        View bob = rowOf(list, "Bob");
        // Bob's latest message is the image k2, shown as a label rather than its URL, and both of
        // his unseen messages count as unread.
        assertEquals("📷 Image", text(bob, R.id.last_message));
        assertEquals("2", text(bob, R.id.unread_count));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.unread_count).getVisibility());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.online_indicator).getVisibility());
        View carol = rowOf(list, "Carol");
        // The 62-character text is cut to its first 47 characters plus "...", 50 characters in
        // all.
        assertEquals(longText.substring(0, 47) + "...", text(carol, R.id.last_message));
        // My own unseen message to Carol is not unread for me.
        assertEquals(View.GONE, carol.findViewById(R.id.unread_count).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.no_chats_view).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.contentContainer).getVisibility());

        List<String> online = new ArrayList<>();
        for (View user : rows(screen.findViewById(R.id.users_recycler_view))) {
            online.add(text(user, R.id.user_name));
        }
        // Bob and Dan are online and Carol is not. The signed-in user, also online, is left out,
        // and Dan appears even though he has no chat with that user.
        assertEquals(2, online.size());
        assertTrue(online.contains("Bob") && online.contains("Dan"));

        EditText search = screen.findViewById(R.id.search_edit_text);
        search.setText("car");
        assertEquals(1, rows(list).size());
        assertEquals("Carol", text(rows(list).get(0), R.id.user_name));
        // "image" is in no one's name, yet Bob's row still matches, and his last message is an
        // image.
        search.setText("image");
        assertEquals(1, rows(list).size());
        assertEquals("Bob", text(rows(list).get(0), R.id.user_name));
        search.setText("");
        // Clearing the query brings both chats back.
        assertEquals(2, rows(list).size());

        rowOf(list, "Bob").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), open.getComponent().getClassName());
        // Tapping a row opens ChatDetailActivity with the other user's id and name as extras.
        assertEquals("bob", open.getStringExtra("user_id"));
        assertEquals("Bob", open.getStringExtra("user_name"));
    }

    @Test
    public void noChatShowsTheEmptyView() {
        putUser("bob", "Bob", true);
        // Only a chat between two other users exists, so the signed-in user has none.
        putMessage("k1", "bob", "dan", "not mine", "text", false);

        View screen = openMessages(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_chats_view).getVisibility());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.messages_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void readingAChatClearsItsUnreadCountInTheList() {
        putUser("bob", "Bob", true);
        putMessage("k1", "bob", me, "hey", "text", false);
        View screen = openMessages(Robolectric.buildActivity(MainActivity.class).setup().get());
        RecyclerView list = screen.findViewById(R.id.messages_recycler_view);
        assertEquals("1", text(rowOf(list, "Bob"), R.id.unread_count));

        // Marks the only unread message as seen directly in the backend, as ChatDetailActivity
        // does when it shows the message.
        TestSupport.ref("chats/" + chatId("bob", me) + "/messages/k1/seen").setValue(true);
        TestSupport.idle();
        TestSupport.idle();

        // The chat stays in the list with its badge hidden rather than being dropped.
        assertEquals(1, rows(list).size());
        assertFalse(rowOf(list, "Bob").findViewById(R.id.unread_count).getVisibility() == View.VISIBLE);
    }

    @Test
    public void twoMessagesArrivingTogetherListTheLatest() {
        putUser("bob", "Bob", true);
        putMessage("k1", "bob", me, "hey", "text", false);
        View screen = openMessages(Robolectric.buildActivity(MainActivity.class).setup().get());
        RecyclerView list = screen.findViewById(R.id.messages_recycler_view);

        String messages = "chats/" + chatId("bob", me) + "/messages/";
        // k2 and k3 are written one after the other with no idling in between, so both arrive
        // while the list is still handling the change.
        TestSupport.ref(messages + "k2").setValue(Map.of("senderId", "bob", "receiverId", me, "message", "you there?", "seen", false));
        TestSupport.ref(messages + "k3").setValue(Map.of("senderId", "bob", "receiverId", me, "message", "hello", "seen", false));
        // The first new snapshot: Bob's lookup is still running, so the list is not empty yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.GONE, screen.findViewById(R.id.no_chats_view).getVisibility());

        TestSupport.idle();
        assertEquals("hello", text(rowOf(list, "Bob"), R.id.last_message));
        // Once all pending work has run, the latest of the three messages is shown and all three
        // count as unread.
        assertEquals("3", text(rowOf(list, "Bob"), R.id.unread_count));
    }
}
