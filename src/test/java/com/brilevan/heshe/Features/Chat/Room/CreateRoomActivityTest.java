/*
 * Tests CreateRoomActivity, which writes a room under rooms and a flag under user_rooms for each
 * member. setUp signs up Bob and Carol, adds Dan as a user record only, and signs up Me last, so
 * Me is the signed-in creator. Tests pick members from the list, choose public or private and a
 * category through chips, and read back the single stored room with onlyRoom. Other tests cover
 * the icon: picking and cropping it, uploading it under the app's files, removing it with a long
 * press, the edit case where removal must not delete the saved file, and a recycled member row
 * that must not keep an earlier photo.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.names;
import static com.brilevan.heshe.Features.Chat.Room.RoomFragmentTest.openMyRooms;
import static com.brilevan.heshe.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Create a room: opened by the rooms screen's Create button. */
@RunWith(RobolectricTestRunner.class)
public class CreateRoomActivityTest {

    private FirebaseUser bob;
    private FirebaseUser carol;
    private FirebaseUser me;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        bob = TestSupport.signUp("Bob");
        carol = TestSupport.signUp("Carol");
        TestSupport.putUser("dan", Map.of("name", "Dan"));
        TestSupport.putUser(bob.getUid(), Map.of("name", "Bob"));
        TestSupport.putUser(carol.getUid(), Map.of("name", "Carol"));
        // Me signs up last, so Me creates the rooms and is left out of the member list.
        me = TestSupport.signUp("Me");
    }

    private static CreateRoomActivity open() {
        CreateRoomActivity activity = Robolectric.buildActivity(CreateRoomActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static void tapMember(RecyclerView list, String name) {
        for (View row : rows(list)) {
            if (name.equals(((TextView) row.findViewById(R.id.member_name)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyRoom() {
        Map<String, Object> rooms = (Map<String, Object>) TestSupport.read("rooms");
        // The test fails unless exactly one room was written, so a duplicate write is caught too.
        assertEquals(1, rooms.size());
        return (Map<String, Object>) rooms.values().iterator().next();
    }

    @Test
    public void privateRoomWithTwoPickedMembersReachesEachMembersList() {
        CreateRoomActivity activity = open();
        activity.findViewById(R.id.chip_private_room).performClick();
        ((EditText) activity.findViewById(R.id.room_name_edit_text)).setText("Book club");
        RecyclerView members = activity.findViewById(R.id.members_recycler_view);
        // Bob, Carol and Dan are listed; Me, the creator, is not.
        assertEquals(3, rows(members).size());
        tapMember(members, "Bob");
        tapMember(members, "Carol");
        assertEquals("2 members selected",
                ((TextView) activity.findViewById(R.id.selected_count_text)).getText().toString());

        activity.findViewById(R.id.create_room_button).performClick();
        TestSupport.idle();

        Map<String, Object> room = onlyRoom();
        String id = (String) room.get("roomId");
        assertEquals("Book club", room.get("roomName"));
        // The creator comes first, followed by the members in the order they were tapped.
        assertEquals(Arrays.asList(me.getUid(), bob.getUid(), carol.getUid()), room.get("memberIds"));
        // Numbers read back from the database arrive as Long, hence 3L.
        assertEquals(3L, room.get("memberCount"));
        assertEquals(me.getUid(), room.get("createdBy"));
        assertEquals(false, room.get("isPublic"));
        assertEquals(true, room.get("isActive"));
        assertTrue(activity.isFinishing());

        for (FirebaseUser member : Arrays.asList(me, bob, carol)) {
            assertEquals(true, TestSupport.read("user_rooms/" + member.getUid() + "/" + id));
            // Signs in as each member in turn with the shared test password and opens My Rooms in
            // a new MainActivity, so each of the three must see the room.
            FirebaseAuth.getInstance().signInWithEmailAndPassword(member.getEmail(), TestSupport.PASSWORD);
            TestSupport.idle();
            View screen = openMyRooms(Robolectric.buildActivity(MainActivity.class).setup().get());
            assertEquals(Arrays.asList("Book club"),
                    names(screen.findViewById(R.id.rooms_recycler_view), R.id.room_name));
        }
    }

    @Test
    public void aPublicRoomNeedsACategoryButNoMembersAndEmptyFieldsAreRefused() {
        CreateRoomActivity activity = open();
        View create = activity.findViewById(R.id.create_room_button);
        EditText name = activity.findViewById(R.id.room_name_edit_text);

        activity.findViewById(R.id.chip_category_music).performClick();
        create.performClick();
        // Checks run in order: the name first, then members for a private room, then the category
        // for a public one. Each failing check shows a toast and stops the create.
        assertEquals("Room name is required", ShadowToast.getTextOfLatestToast());
        assertEquals("Room name is required", name.getError().toString());

        name.setText("Jazz");
        activity.findViewById(R.id.chip_private_room).performClick();
        create.performClick();
        assertEquals("Please select at least one member", ShadowToast.getTextOfLatestToast());

        // Going back to public clears the category chosen before.
        activity.findViewById(R.id.chip_public_room).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.members_recycler_view).getVisibility());
        create.performClick();
        // Switching back to public cleared the music chip chosen at the start, so the category
        // check now fails.
        assertEquals("Please select a public room category", ShadowToast.getTextOfLatestToast());
        TestSupport.idle();
        // None of the refused attempts wrote anything under rooms.
        assertNull(TestSupport.read("rooms"));

        activity.findViewById(R.id.chip_category_music).performClick();
        create.performClick();
        TestSupport.idle();
        Map<String, Object> room = onlyRoom();
        assertEquals("Jazz", room.get("roomName"));
        assertEquals(true, room.get("isPublic"));
        assertEquals("Music", room.get("publicType"));
        // A public room starts with the creator as its only member.
        assertEquals(Arrays.asList(me.getUid()), room.get("memberIds"));
        assertEquals(1L, room.get("memberCount"));
        assertEquals(true, TestSupport.read("user_rooms/" + me.getUid() + "/" + room.get("roomId")));
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedIconIsCroppedSquareUploadedAndRemovedByALongPress() throws Exception {
        CreateRoomActivity activity = open();
        View icon = activity.findViewById(R.id.room_image_image_view);

        icon.performClick();
        // The 800x400 photo is cropped to a square on its shorter side, 400x400.
        TestSupport.pickAndCrop(activity, TestSupport.photo("photo.png", 800, 400));

        assertEquals("Image uploaded successfully", ShadowToast.getTextOfLatestToast());
        // The upload lands as exactly one file under storage/room_icons in the app's files
        // directory.
        File[] uploaded = new File(activity.getFilesDir(), "storage/room_icons").listFiles();
        assertEquals(1, uploaded.length);
        File stored = uploaded[0];
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height, without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(stored)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals(400, bounds.outWidth);
        assertEquals(400, bounds.outHeight);

        // The long press is handled only while an icon is set. It asks for confirmation, and the
        // positive button removes the icon and deletes its file.
        assertTrue(icon.performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Image removed", ShadowToast.getTextOfLatestToast());
        assertFalse(stored.exists());
        // With no icon left, the long press is no longer handled and returns false.
        assertFalse(icon.performLongClick());
    }

    @Test
    public void removingTheIconWhileEditingKeepsTheSavedRoomsIconFile() throws Exception {
        // The room's existing icon file is placed where uploads go, and its URI is passed in the
        // edit extras.
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage/room_icons/jazz.png");
        stored.getParentFile().mkdirs();
        Files.copy(new File(TestSupport.photo("jazz.png", 60, 60).getPath()).toPath(), stored.toPath());
        Intent edit = new Intent().putExtra("edit_mode", true).putExtra("room_id", "r1")
                .putExtra("room_name", "Jazz").putExtra("room_image", Uri.fromFile(stored).toString());
        CreateRoomActivity activity = Robolectric.buildActivity(CreateRoomActivity.class, edit).setup().get();
        TestSupport.idle();

        assertTrue(activity.findViewById(R.id.room_image_image_view).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Image removed", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.back_button).performClick();
        TestSupport.idle();
        // Removing the icon in edit mode and leaving through back keeps the saved room's file on
        // disk.
        assertTrue(stored.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowReusedForAMemberWithoutAPhotoShowsNoEarlierPhoto() throws Exception {
        String photo = TestSupport.photo("face.png", 40, 40).toString();
        for (String uid : Arrays.asList(bob.getUid(), carol.getUid(), "dan")) {
            // Bob, Carol and Dan get a photo; Zed, added after them, has none.
            TestSupport.putUser(uid, Map.of("profileImageUrl", photo));
        }
        TestSupport.putUser("zed", Map.of("name", "Zed"));
        CreateRoomActivity activity = open();
        activity.findViewById(R.id.chip_private_room).performClick();
        RecyclerView members = activity.findViewById(R.id.members_recycler_view);
        assertEquals(4, rows(members).size());

        // The search rebinds the first row, whose photo is still loading, to Zed.
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("Zed");
        ImageView zed = rows(members).get(0).findViewById(R.id.member_image);
        // Waits, as long as idleUntil allows, for the center pixel to turn magenta, then requires
        // that it never did, so no late photo load may land on Zed's row.
        TestSupport.idleUntil(() -> ((BitmapDrawable) zed.getDrawable()).getBitmap().getPixel(20, 20) == Color.MAGENTA);
        assertNotEquals(Color.MAGENTA, ((BitmapDrawable) zed.getDrawable()).getBitmap().getPixel(20, 20));
    }
}
