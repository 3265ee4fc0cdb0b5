/*
 * Robolectric tests of PersonDetailActivity: each test seeds a user record, starts the activity
 * with a "user_id" extra and checks what the screen shows or does. The checks cover the name,
 * profession and bio text, the interest chips and their icons, the gallery list, and the read-more
 * toggle. They also cover the star button writing to the signed-in user's favourites and the chat
 * button starting ChatDetailActivity with the shown user. Two edge cases are checked: the screen
 * is destroyed before the read answers, and the id matches no user. setUp resets the backend and
 * signs up a fresh user before each test, and that uid is used to find the favourites list.
 */
package com.brilevan.heshe.Features.Profile;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Features.Chat.ChatDetailActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen lets the interests list lay out every chip, since getChildCount counts only
 * views the RecyclerView has actually laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class PersonDetailActivityTest {

    private static final String BIO = "I fly planes and spend my weekends hiking, reading and cooking.";

    /**
     * Uid of the signed-in user, used to build the "users/<uid>/favorites" path the star button
     * writes to.
     */
    private String me;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        me = TestSupport.signUp("Me").getUid();
    }

    /**
     * setup() takes the activity through create, start and resume; the idle that follows lets the
     * profile read answer before the caller asserts on the views.
     */
    private PersonDetailActivity open(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonDetailActivity.class)
                .putExtra("user_id", userId);
        PersonDetailActivity activity = Robolectric.buildActivity(PersonDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static String text(PersonDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndStarChatAndReadMoreWork() {
        // Stored as the profile wizard and the profile editor store them.
        Map<String, Object> gallery = new HashMap<>();
        // Keys image0 and image1; the adapter is expected to list the URLs in that key order even
        // though a HashMap carries no order.
        gallery.put("image0", "file:///photos/a.jpg");
        gallery.put("image1", "file:///photos/b.jpg");
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", "Nia");
        fields.put("profession", "Pilot");
        fields.put("bio", BIO);
        fields.put("interests", Arrays.asList("Movies", "Swimming", "Knitting"));
        fields.put("galleryImages", gallery);
        TestSupport.putUser("nia", fields);

        PersonDetailActivity activity = open("nia");

        assertEquals("Nia", text(activity, R.id.profile_name));
        assertEquals("Pilot", text(activity, R.id.profile_designation));
        assertEquals(BIO, text(activity, R.id.profile_about));

        RecyclerView interests = activity.findViewById(R.id.interests_recycler_view);
        List<String> shown = new ArrayList<>();
        // Each chip becomes "text:icon", the icon being the resource name Robolectric recorded
        // when the drawable was created.
        for (int i = 0; i < interests.getChildCount(); i++) {
            View chip = interests.getChildAt(i);
            ImageView icon = chip.findViewById(R.id.iconInterest);
            shown.add(((TextView) chip.findViewById(R.id.textInterest)).getText() + ":"
                    + activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        // Knitting is expected with ic_check, while Movies and Swimming each get their own icon.
        assertEquals(Arrays.asList("Movies:ic_video_call", "Swimming:ic_swimming", "Knitting:ic_check"), shown);

        RecyclerView galleryList = activity.findViewById(R.id.gallery_recycler_view);
        assertEquals(View.VISIBLE, galleryList.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gallery_empty_message).getVisibility());
        assertEquals(Arrays.asList("file:///photos/a.jpg", "file:///photos/b.jpg"),
                ((GalleryImageAdapter) galleryList.getAdapter()).getImageUrls());

        TextView about = activity.findViewById(R.id.profile_about);
        // Read more switches maxLines between Integer.MAX_VALUE and 3, and the label between "Read
        // More" and "Read Less".
        activity.findViewById(R.id.read_more).performClick();
        assertEquals(Integer.MAX_VALUE, about.getMaxLines());
        assertEquals("Read Less", text(activity, R.id.read_more));
        activity.findViewById(R.id.read_more).performClick();
        assertEquals(3, about.getMaxLines());
        assertEquals("Read More", text(activity, R.id.read_more));

        // Star adds the shown user to the signed-in user's favourites, once.
        activity.findViewById(R.id.btn_star).performClick();
        // Idling after each click lets the first write finish before the second, so a single "nia"
        // below shows the second star added nothing.
        TestSupport.idle();
        activity.findViewById(R.id.btn_star).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList("nia"), TestSupport.read("users/" + me + "/favorites"));
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_chat).performClick();
        // getNextStartedActivity returns the intent the chat button fired.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("nia", chat.getStringExtra("user_id"));
        assertEquals("Nia", chat.getStringExtra("user_name"));
    }

    @Test
    public void starKeepsTheFavouritesAlreadyThere() {
        TestSupport.putUser("nia", new HashMap<>(Map.of("name", "Nia")));
        // Map.of gives an immutable map, so each record is copied into a HashMap.
        TestSupport.putUser(me, new HashMap<>(Map.of("favorites", Arrays.asList("bob", "cid"))));

        open("nia").findViewById(R.id.btn_star).performClick();
        TestSupport.idle();

        // The new id is appended after the existing ones, which keep their order.
        assertEquals(Arrays.asList("bob", "cid", "nia"), TestSupport.read("users/" + me + "/favorites"));
    }

    /** Back before the profile read returns: nothing is loaded into the closed screen, no crash. */
    @Test
    public void leavingBeforeTheProfileArrivesDoesNotCrash() {
        TestSupport.putUser("nia", new HashMap<>(Map.of("name", "Nia", "profileImageUrl", "file:///photos/nia.jpg")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonDetailActivity.class)
                .putExtra("user_id", "nia");
        // create() alone leaves the activity unresumed; it is finished and destroyed before the
        // idle, so the profile read answers only after destruction.
        ActivityController<PersonDetailActivity> screen = Robolectric.buildActivity(PersonDetailActivity.class, intent).create();
        screen.get().finish();
        screen.destroy();
        TestSupport.idle();

        assertNotEquals("Nia", text(screen.get(), R.id.profile_name));
    }

    @Test
    public void anUnknownUserClosesTheScreen() {
        // No record exists for "nobody", and the activity is expected to finish itself.
        assertTrue(open("nobody").isFinishing());
    }
}
