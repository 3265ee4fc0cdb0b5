/*
 * Robolectric tests of the profile fragment reached by clicking the Profile tab in MainActivity,
 * for a signed-up user Asha seeded in setUp with contact fields, interests and matching
 * preferences. The same edit toggle button first enters edit mode and then saves, so save()
 * presses it and polls until the title returns to "Profile Details". idleUntil covers saves and
 * uploads that answer on the main looper only after background work. The tests cover showing and
 * editing every field through dialogs and the date sheet, refusing invalid input, the
 * camera-permission and crop path for a new photo, leaving mid-load or mid-save, and gallery
 * uploads and removal.
 */
package com.brilevan.heshe.Features.Profile;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.Features.Others.DatePickerBottomSheet;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.BooleanSupplier;

import gun0912.tedimagepicker.builder.TedImagePickerActivity;

import static com.brilevan.heshe.TestSupport.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My profile, opened from MainActivity's Profile tab. */
@RunWith(RobolectricTestRunner.class)
public class ViewAndEditProfileFragmentTest {

    /**
     * Uid of the signed-up user; stored() reads "users/<uid>" with it.
     */
    private String uid;
    /**
     * Activity hosting the profile fragment; permission requests and started activities are read
     * from its shadow.
     */
    private MainActivity main;
    /**
     * Root view of the fragment in fragment_container; set by openProfile and set again after a
     * tab is revisited.
     */
    private View screen;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        uid = TestSupport.signUp("Asha").getUid();
        TestSupport.markClaimedToday(uid);
        TestSupport.putUser(uid, map("name", "Asha", "email", "asha@example.com", "mobile", "9876543210",
                "dateOfBirth", "12/05/1995", "location", "Pune", "bio", "Loves hiking", "profession", "Engineer",
                "gender", "Female", "interests", Arrays.asList("Music", "Travel"),
                "matchingPreferences", map("minAge", 25, "maxAge", 40, "maxDistance", 50, "purpose", "Love")));
    }

    // ---- steps ----

    private static Map<String, Object> map(Object... keysAndValues) {
        // Entries alternate key, value; an odd count throws ArrayIndexOutOfBoundsException, e.g.
        // three arguments reach index 3 when i is 2, and a non-String key throws
        // ClassCastException.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Asserts each pair of view id and the text it shows. */
    private void assertShows(Object... idsAndTexts) {
        // Ids arrive boxed as Integer in the Object varargs and are unboxed by the cast.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            assertEquals(idsAndTexts[i + 1], text((Integer) idsAndTexts[i]));
        }
    }

    private void openProfile() {
        // setup() brings MainActivity to resumed before the Profile tab is clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        main.findViewById(R.id.navigation_profile).performClick();
        TestSupport.idle();
        TestSupport.idle();
        // The view comes from whichever fragment fills fragment_container after the tab switch.
        screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** FirebaseUtils saves on its own executor, then answers on the main looper. */
    private static void idleUntil(BooleanSupplier done) {
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 seconds of sleep at most, give
        // the background executor time to finish; the final assert fails with "timed out" if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            TestSupport.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test as an AssertionError.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void toggleEdit() {
        // The same button enters edit mode and, pressed again, validates and saves.
        screen.findViewById(R.id.edit_toggle_button).performClick();
        TestSupport.idle();
    }

    private void save() {
        toggleEdit();
        // The title returns to "Profile Details" only after a save is accepted; a refused save
        // keeps "Edit Profile", as the refusal test shows.
        idleUntil(() -> "Profile Details".equals(text(R.id.name)));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static AlertDialog latestDialog() {
        // The cast throws ClassCastException if the latest dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void chooseItem(String item) {
        ListView list = latestDialog().getListView();
        // Items are matched by their toString, clicked by position, and the test fails if none
        // matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                TestSupport.idle();
                return;
            }
        }
        fail("no item " + item);
    }

    private static void pressPositive() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }


    private static File fileOf(Object url) {
        // Uploaded URLs are file: URIs, so their path names a local file whose existence can be
        // checked.
        return new File(Uri.parse((String) url).getPath());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> stored() {
        // The whole user record, nested maps included.
        return (Map<String, Object>) TestSupport.read("users/" + uid);
    }

    // ---- view, edit and save ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsEditsWithPickersAndSavesEveryField() throws IOException {
        String photoUrl = TestSupport.photo("me.png", 60, 60).toString();
        String galleryUrl = TestSupport.photo("beach.png", 60, 60).toString();
        // The slash key puts image0 inside galleryImages, which is where the expected record after
        // the save finds it.
        TestSupport.putUser(uid, map("profileImageUrl", photoUrl, "galleryImages/image0", galleryUrl));
        openProfile();
        // In view mode the fields already show the seeded values, and the preferences are
        // formatted as "25 - 40 years" and "50 km".
        assertShows(R.id.name, "Profile Details", R.id.profile_name, "Asha", R.id.profile_email, "asha@example.com",
                R.id.editTextText, "Asha", R.id.mobile_edit_text, "9876543210", R.id.dob_edit_text, "12/05/1995",
                R.id.address_edit_text, "Pune", R.id.bio_edit_text, "Loves hiking", R.id.profession_edit_text, "Engineer",
                R.id.gender_text_view, "Female", R.id.purpose_text_view, "Love",
                R.id.age_range_text_view, "25 - 40 years", R.id.max_distance_text_view, "50 km");
        List<String> chips = new ArrayList<>();
        for (View chip : rows(screen.findViewById(R.id.interests_recycler_view))) {
            chips.add(((TextView) chip.findViewById(R.id.interest_text)).getText().toString());
        }
        assertEquals(Arrays.asList("Music", "Travel"), chips);
        assertEquals(1, rows(screen.findViewById(R.id.gallery_recycler_view)).size());
        // Glide shows the stored photo (magenta) in place of the placeholder avatar.
        ImageView photo = screen.findViewById(R.id.imageView4);
        // Polls until the photo view holds a bitmap whose pixel at (20, 20) is magenta.
        idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(20, 20) == Color.MAGENTA);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.content_container).getVisibility());
        // View mode: fields are disabled, and imageView5, which is clicked later to change the
        // photo, is hidden.
        assertFalse(screen.findViewById(R.id.editTextText).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.imageView5).getVisibility());

        toggleEdit();
        assertEquals("Edit Profile", text(R.id.name));
        assertTrue(screen.findViewById(R.id.editTextText).isEnabled());
        assertTrue(screen.findViewById(R.id.profession_edit_text).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageView5).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_gallery_image_container).getVisibility());

        // Gender opens from gender_layout, while the other pickers open from their text views;
        // each shows a list dialog.
        screen.findViewById(R.id.gender_layout).performClick();
        chooseItem("Other");
        screen.findViewById(R.id.purpose_text_view).performClick();
        chooseItem("Friends");
        screen.findViewById(R.id.age_range_text_view).performClick();
        // The slider starts at the stored 25 and 40; the new 30 to 45 takes effect only after the
        // positive button.
        RangeSlider ages = latestDialog().findViewById(R.id.age_range_slider);
        assertEquals(Arrays.asList(25f, 40f), ages.getValues());
        ages.setValues(30f, 45f);
        pressPositive();
        screen.findViewById(R.id.max_distance_text_view).performClick();
        Slider distance = latestDialog().findViewById(R.id.distance_slider);
        // A delta of 0 demands the stored 50 exactly.
        assertEquals(50f, distance.getValue(), 0f);
        distance.setValue(20f);
        pressPositive();
        assertShows(R.id.gender_text_view, "Other", R.id.purpose_text_view, "Friends",
                R.id.age_range_text_view, "30 - 45 years", R.id.max_distance_text_view, "20 km");

        // The date field opens the date sheet, which starts 18 years back; day 1 is picked.
        screen.findViewById(R.id.dob_edit_text).performClick();
        TestSupport.idle();
        // The date sheet is a child fragment of the profile fragment, found by its "datePicker"
        // tag.
        View sheet = ((DatePickerBottomSheet) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentByTag("datePicker")).getView();
        ViewGroup days = sheet.findViewById(R.id.calendar_grid);
        for (int i = 0; i < days.getChildCount(); i++) {
            // Every cell showing "1" is clicked.
            if ("1".contentEquals(((TextView) days.getChildAt(i)).getText())) days.getChildAt(i).performClick();
        }
        sheet.findViewById(R.id.select_button).performClick();
        TestSupport.idle();
        // The expected date is built the way the sheet starts: today minus 18 years, moved to day
        // 1, formatted dd/MM/yyyy in the default locale.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.YEAR, -18);
        first.set(Calendar.DAY_OF_MONTH, 1);
        String dob = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(first.getTime());
        assertEquals(dob, text(R.id.dob_edit_text));

        // editTextText is the name field; it showed "Asha" above.
        type(R.id.editTextText, "Asha Rao");
        type(R.id.email_edit_text, "asha.rao@example.com");
        type(R.id.mobile_edit_text, "9123456780");
        type(R.id.address_edit_text, "Mumbai");
        type(R.id.bio_edit_text, "Reads a lot");
        type(R.id.profession_edit_text, "Doctor");
        save();

        // The numeric preferences are expected as Long, because Integer 30 never equals Long 30 in
        // assertEquals.
        Map<String, Object> expected = map("name", "Asha Rao", "email", "asha.rao@example.com", "mobile", "9123456780",
                "dateOfBirth", dob, "location", "Mumbai", "bio", "Reads a lot", "profession", "Doctor", "gender", "Other",
                "matchingPreferences", map("minAge", 30L, "maxAge", 45L, "maxDistance", 20L, "purpose", "Friends"),
                "interests", Arrays.asList("Music", "Travel"), "profileImageUrl", photoUrl,
                "galleryImages", map("image0", galleryUrl));
        Map<String, Object> user = stored();
        // Only the expected keys are compared; any other stored field is ignored.
        for (String key : expected.keySet()) {
            assertEquals(key, expected.get(key), user.get(key));
        }

        assertEquals("Profile updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Asha Rao", text(R.id.profile_name));
        // After the save the screen is back in view mode, with fields disabled and the add-gallery
        // container hidden.
        assertFalse(screen.findViewById(R.id.editTextText).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.add_gallery_image_container).getVisibility());
    }

    // ---- refusals ----

    @Test
    public void emptyNameBadEmailAndEmptyAddressKeepEditModeWithErrors() {
        openProfile();
        toggleEdit();
        // A single space must count as an empty name.
        type(R.id.editTextText, " ");
        type(R.id.email_edit_text, "asha-at-example");
        type(R.id.address_edit_text, "");
        // The second press tries to save; every invalid field should get its own error while edit
        // mode stays on.
        toggleEdit();

        assertEquals("Edit Profile", text(R.id.name));
        assertTrue(screen.findViewById(R.id.editTextText).isEnabled());
        assertEquals("Name is required", String.valueOf(((EditText) screen.findViewById(R.id.editTextText)).getError()));
        assertEquals("Enter a valid email", String.valueOf(((EditText) screen.findViewById(R.id.email_edit_text)).getError()));
        assertEquals("Address is required", String.valueOf(((EditText) screen.findViewById(R.id.address_edit_text)).getError()));
        // Nothing was written, so the stored record keeps the seeded name and location.
        assertEquals("Asha", stored().get("name"));
        assertEquals("Pune", stored().get("location"));
    }

    // ---- photo ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newPhotoIsAskedForCameraCroppedUploadedAndSaved() throws IOException {
        openProfile();
        toggleEdit();
        screen.findViewById(R.id.imageView5).performClick();
        TestSupport.idle();

        // The picker offers a camera tile, so CAMERA is asked first; granting it opens the picker.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Only CAMERA is requested.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        // The grant is made in the shadow application and the result delivered by hand, since no
        // permission dialog runs under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();

        // A 1200 by 900 pick goes through the crop step; the uploaded file is checked below to be
        // 600 by 600.
        TestSupport.pickAndCrop(main, TestSupport.photo("wide.png", 1200, 900));
        assertEquals("Profile image cropped", ShadowToast.getTextOfLatestToast());
        save();

        Object url = stored().get("profileImageUrl");
        File uploaded = fileOf(url);
        assertTrue(String.valueOf(url), uploaded.isFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uploaded.getPath(), bounds);
        assertEquals(600, bounds.outWidth);
        assertEquals(600, bounds.outHeight);
    }

    /** Denying the camera still opens the picker, for a photo from the gallery. */
    @Test
    public void deniedCameraStillOpensThePicker() {
        openProfile();
        toggleEdit();
        screen.findViewById(R.id.imageView5).performClick();
        TestSupport.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Denied here, with no grant made in the shadow application.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();

        assertEquals(TedImagePickerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Leaving the tab while the profile loads, or while a save is pending: no crash, the save lands. */
    @Test
    public void leavingWhileLoadingOrSavingDoesNotCrash() throws IOException {
        // A stored photo gives the load more work still pending when the tab is left.
        TestSupport.putUser(uid, map("profileImageUrl", TestSupport.photo("me.png", 60, 60).toString()));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        main.findViewById(R.id.navigation_profile).performClick();
        // executePendingTransactions attaches the fragment without idling, so its profile read is
        // still pending when leaveTab runs.
        main.getSupportFragmentManager().executePendingTransactions();
        leaveTab();

        main.findViewById(R.id.navigation_profile).performClick();
        TestSupport.idle();
        screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        toggleEdit();
        type(R.id.address_edit_text, "Goa");
        // The save is started without idling and the tab is left at once; the stored location must
        // still become "Goa".
        screen.findViewById(R.id.edit_toggle_button).performClick();
        leaveTab();
        idleUntil(() -> "Goa".equals(stored().get("location")));
    }

    private void leaveTab() {
        // Switching to the Favourite tab replaces the profile fragment in fragment_container.
        main.findViewById(R.id.navigation_favourite).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        TestSupport.idle();
    }

    // ---- gallery ----

    /** Saving while gallery images still upload waits for them, so none is left out. */
    @Test
    public void saveWaitsForGalleryUploads() throws IOException {
        openProfile();
        toggleEdit();
        screen.findViewById(R.id.add_gallery_image_button).performClick();
        TestSupport.idle();
        Intent pickerIntent = shadowOf(main).getNextStartedActivity();
        TedImagePickerActivity picker = Robolectric.buildActivity(TedImagePickerActivity.class, pickerIntent).setup().get();
        // Answered straight, so the upload's callbacks wait on the main looper.
        shadowOf(picker).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(TestSupport.photo("late.png", 40, 40)));
        // The save is refused with a toast while the upload is pending, and the screen stays in
        // edit mode.
        toggleEdit();
        assertTrue(ShadowToast.showedToast("Please wait until the images are uploaded"));
        assertEquals("Edit Profile", text(R.id.name));
        save();

        // The late image is in the saved gallery.
        assertEquals(1, ((Map<?, ?>) stored().get("galleryImages")).size());
    }

    @Test
    public void twoGalleryImagesAreUploadedShownSavedAndOneIsRemoved() throws IOException {
        openProfile();
        RecyclerView grid = screen.findViewById(R.id.gallery_recycler_view);
        // With no gallery seeded, the empty message is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gallery_empty_message).getVisibility());
        toggleEdit();
        screen.findViewById(R.id.add_gallery_image_button).performClick();
        TestSupport.idle();
        TestSupport.pickImages(main, TestSupport.photo("a.png", 40, 40), TestSupport.photo("b.png", 50, 50));

        assertEquals("All images uploaded successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.gallery_empty_message).getVisibility());
        assertEquals(2, rows(grid).size());
        save();

        @SuppressWarnings("unchecked")
        Map<String, Object> gallery = (Map<String, Object>) stored().get("galleryImages");
        assertEquals(2, gallery.size());
        // Two uploads are stored under image0 and image1 with distinct URLs, each pointing at an
        // existing file.
        Object first = gallery.get("image0");
        Object second = gallery.get("image1");
        assertNotEquals(first, second);
        assertTrue(fileOf(first).isFile());
        assertTrue(fileOf(second).isFile());

        toggleEdit();
        // Remove buttons show on gallery rows in edit mode.
        View removeButton = rows(grid).get(0).findViewById(R.id.remove_image_button);
        assertEquals(View.VISIBLE, removeButton.getVisibility());
        removeButton.performClick();
        TestSupport.idle();
        assertEquals("Are you sure you want to remove this image from your gallery?",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        pressPositive();

        // The row goes at once after the dialog is confirmed, but nothing is stored yet.
        assertEquals(1, rows(grid).size());
        // The file stays until a save drops its URL, so leaving without saving breaks nothing.
        assertTrue(fileOf(first).isFile());
        save();
        // After the save, the remaining image is keyed image0 and the removed file is deleted.
        assertEquals(map("image0", second), stored().get("galleryImages"));
        assertFalse(fileOf(first).exists());
    }
}
