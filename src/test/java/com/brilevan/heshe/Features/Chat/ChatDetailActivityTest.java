/*
 * Opens ChatDetailActivity as a chat with "bob" and checks both what reaches the backend and what
 * the list shows. setUp signs up the current user, stores both users as online and builds the chat
 * path from chatId; every test reads that path through stored and storedWith. The type and send
 * helpers fill the input and tap send, while rowWithText and gravity find a bubble by its text or
 * caption and read which side it sits on. The tests cover a full exchange with a photo and the
 * seen tick, a blank message, a photo that cannot be uploaded, and messages that arrive while the
 * chat is paused.
 */
package com.brilevan.heshe.Features.Chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import static com.brilevan.heshe.Features.Chat.MessageFragmentTest.chatId;
import static com.brilevan.heshe.Features.Chat.MessageFragmentTest.putMessage;
import static com.brilevan.heshe.Features.Chat.MessageFragmentTest.putUser;
import static com.brilevan.heshe.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-to-one chat, opened with the extras the app sends. */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailActivityTest {

    private String me;
    private String chat;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        me = TestSupport.signUp("Me").getUid();
        putUser(me, "Me", true);
        putUser("bob", "Bob", true);
        // The path uses the same ordered id as MessageFragmentTest.putMessage, so messages written
        // there and messages the activity sends land under one chat.
        chat = "chats/" + chatId(me, "bob");
    }

    private ActivityController<ChatDetailActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class)
                .putExtra("user_id", "bob").putExtra("user_name", "Bob").putExtra("user_image", (String) null);
        ActivityController<ChatDetailActivity> controller =
                Robolectric.buildActivity(ChatDetailActivity.class, intent).setup();
        TestSupport.idle();
        TestSupport.idle();
        return controller;
    }

    private static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_edit_text)).setText(text);
    }

    private static void send(Activity chat, String text) {
        type(chat, text);
        chat.findViewById(R.id.send_button).performClick();
        TestSupport.idle();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> stored() {
        Object messages = TestSupport.read(chat + "/messages");
        // With no messages the path reads as null, and returning an empty map lets the blank-text
        // and upload-failure tests assert isEmpty.
        return messages == null ? new java.util.HashMap<>() : (Map<String, Map<String, Object>>) messages;
    }

    private Map<String, Object> storedWith(String field, Object value) {
        for (Map<String, Object> m : stored().values()) {
            // Calling equals on the wanted value means a message that lacks the field simply fails
            // to match instead of throwing.
            if (value.equals(m.get(field))) {
                return m;
            }
        }
        throw new AssertionError("no message with " + field + "=" + value + " in " + stored());
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (View row : rows(list)) {
            TextView t = row.findViewById(R.id.message_text);
            TextView c = row.findViewById(R.id.caption_text);
            // Image bubbles show their text in caption_text, so a photo row can be found by its
            // caption as well as by message text.
            if ((t != null && text.contentEquals(t.getText())) || (c != null && text.contentEquals(c.getText()))) {
                return row;
            }
        }
        throw new AssertionError("no row showing " + text);
    }

    private static int gravity(View row) {
        // Incoming bubbles sit at START and the user's own sit at END, as the assertions below
        // check.
        return ((LinearLayout.LayoutParams) row.findViewById(R.id.message_container).getLayoutParams()).gravity;
    }

    @Test
    public void conversationWithTextPhotoSeenTicksAndFullScreen() throws IOException {
        putMessage("a1", "bob", me, "Hi there", "text", false);
        ChatDetailActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.messages_recycler_view);

        assertEquals("Bob", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Online", ((TextView) activity.findViewById(R.id.user_status)).getText().toString());
        assertEquals(Gravity.START, gravity(rowWithText(list, "Hi there")));
        // Showing Bob's unseen message while the chat is open writes seen=true back to the
        // backend.
        assertEquals(true, TestSupport.read(chat + "/messages/a1/seen"));

        send(activity, "Hello");
        Map<String, Object> hello = storedWith("message", "Hello");
        assertEquals(me, hello.get("senderId"));
        assertEquals("bob", hello.get("receiverId"));
        assertEquals("text", hello.get("messageType"));
        assertEquals(false, hello.get("seen"));
        // The time is stored as text in twelve-hour form with two-digit fields, for example "03:07
        // PM".
        assertTrue(((String) hello.get("time")).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(true, TestSupport.read(chat + "/participants/" + me));
        assertEquals(true, TestSupport.read(chat + "/participants/bob"));
        // lastMessageTime takes the same timestamp as the message just sent.
        assertEquals(hello.get("timestamp"), TestSupport.read(chat + "/lastMessageTime"));
        assertEquals("", ((EditText) activity.findViewById(R.id.message_edit_text)).getText().toString());
        View helloRow = rowWithText(list, "Hello");
        assertEquals(Gravity.END, gravity(helloRow));
        // The tick stays hidden until the receiver has seen the message.
        assertEquals(View.GONE, helloRow.findViewById(R.id.seen_status).getVisibility());

        // Text typed before attaching becomes the photo's caption rather than a separate message.
        type(activity, "At the beach");
        activity.findViewById(R.id.attach_button).performClick();
        TestSupport.pickImages(activity, TestSupport.photo("picked.png", 40, 40));
        Map<String, Object> photo = storedWith("messageType", "image");
        assertEquals("At the beach", photo.get("caption"));
        String url = (String) photo.get("message");
        // The stored message is a file URI, and the check is that its path names an existing file.
        assertTrue(url, new File(Uri.parse(url).getPath()).isFile());
        View photoRow = rowWithText(list, "At the beach");
        assertEquals(Gravity.END, gravity(photoRow));

        photoRow.findViewById(R.id.message_image).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        // The viewer gets the same URL as the stored message, and the caption it shows matches the
        // typed one.
        assertEquals(url, full.getStringExtra("image_url"));
        FullScreenImageActivity viewer = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        TextView caption = viewer.findViewById(R.id.caption_text);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("At the beach", caption.getText().toString());
        viewer.findViewById(R.id.close_button).performClick();
        assertTrue(viewer.isFinishing());

        // Bob reads "Hello": the sender now sees the tick.
        String helloKey = null;
        for (Map.Entry<String, Map<String, Object>> e : stored().entrySet()) {
            if ("Hello".equals(e.getValue().get("message"))) helloKey = e.getKey();
        }
        // The key is generated on send, so it is looked up by the message text before Bob's read
        // is simulated.
        TestSupport.ref(chat + "/messages/" + helloKey + "/seen").setValue(true);
        TestSupport.idle();
        assertEquals(View.VISIBLE, rowWithText(list, "Hello").findViewById(R.id.seen_status).getVisibility());
    }

    @Test
    public void blankTextIsNotSent() {
        ChatDetailActivity activity = open().get();
        send(activity, "   ");
        // A message made only of spaces writes nothing and adds no row.
        assertTrue(stored().isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.messages_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void photoThatCannotBeUploadedIsReportedAndNotSent() {
        ChatDetailActivity activity = open().get();
        activity.findViewById(R.id.attach_button).performClick();
        // A file URI whose file does not exist makes the upload fail.
        TestSupport.pickImages(activity, Uri.fromFile(new File("/nonexistent/gone.jpg")));
        assertEquals("Failed to send photo", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void messagesArrivingWhileThePausedChatAreMarkedSeenOnReturn() {
        ActivityController<ChatDetailActivity> controller = open();
        controller.pause();
        putMessage("a1", "bob", me, "Are you there?", "text", false);
        TestSupport.idle();
        // While the chat is paused, arriving messages stay unseen; resuming marks them seen.
        assertEquals(false, TestSupport.read(chat + "/messages/a1/seen"));

        controller.resume();
        TestSupport.idle();
        assertEquals(true, TestSupport.read(chat + "/messages/a1/seen"));
    }
}
