/*
 * Runs the three-step profile wizard of AddProfileDetailsActivity (details, interests, ideal
 * match) under Robolectric with native graphics, so picked photos are really decoded and cropped.
 * setUp signs up an account and seeds its user node with a name, createdAt 1000 and
 * profileCompleted false. It then starts the wizard for that uid. Tests move between steps with
 * the wizard's buttons and the back dispatcher, and tell the current step by the fragment in
 * fragment_container. They read the saved node back from the backend to see what the last step
 * writes, what it keeps and what each validation refuses.
 */
package com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.Features.Others.DatePickerBottomSheet;
import com.brilevan.heshe.Features.Others.DatePickerBottomSheetTest;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile wizard that registration opens with the USER_ID extra. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddProfileDetailsActivityTest {

    private String uid;
    private String email;
    private AddProfileDetailsActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        FirebaseUser account = TestSupport.signUp("Ann");
        uid = account.getUid();
        email = account.getEmail();
        // createdAt 1000 and profileCompleted false are seeded so the tests can see the save keep
        // the first and flip the second.
        Map<String, Object> user = new HashMap<>();
        user.put("userId", uid);
        user.put("name", "Ann");
        user.put("createdAt", 1000L);
        user.put("profileCompleted", false);
        TestSupport.putUser(uid, user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddProfileDetailsActivity.class)
                .putExtra("USER_ID", uid);
        // The wizard reads which user it edits from the USER_ID extra.
        activity = Robolectric.buildActivity(AddProfileDetailsActivity.class, intent).setup().get();
        TestSupport.idle();
        // The application asks for the exact-alarm permission at start; only the app's screens count.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Details with a picked and cropped photo, two interests, ideal match; all is saved. */
    @Test
    public void wizardSavesTheWholeProfileWithPhotoAndOpensMain() throws IOException {
        // The name field starts from the seeded node.
        assertEquals("Ann", text(R.id.name_edit_text));
        type(R.id.bio_edit_text, "Hiking and tea");
        DatePickerBottomSheet sheet = DatePickerBottomSheetTest.open(activity.findViewById(R.id.dob_edit_text));
        // The sheet opens on the month 18 years back; one month earlier, day 15 is old enough,
        // which gives the dob computed just below.
        sheet.requireView().findViewById(R.id.prev_month).performClick();
        DatePickerBottomSheetTest.day(sheet, 15).performClick();
        sheet.requireView().findViewById(R.id.select_button).performClick();
        TestSupport.idle();
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -18);
        born.add(Calendar.MONTH, -1);
        born.set(Calendar.DAY_OF_MONTH, 15);
        String dob = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(born.getTime());
        assertEquals(dob, text(R.id.dob_edit_text));
        type(R.id.location_edit_text, "Lyon");
        type(R.id.mobile_edit_text, "0612345678");
        type(R.id.profession_edit_text, "Baker");
        click(R.id.gender_female);
        // imageView5 starts the photo pick, and pickAndCrop then answers it with a 1200×800
        // picture.
        click(R.id.imageView5);
        TestSupport.pickAndCrop(activity, TestSupport.photo("picked.png", 1200, 800));
        assertEquals("Profile image selected", ShadowToast.getTextOfLatestToast());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView4)).getDrawable());
        click(R.id.btn_continue_add_profile_detail);

        tapInterests("Movie", "Music");
        click(R.id.btnSaveInterest);

        ((RangeSlider) activity.findViewById(R.id.age_range_slider)).setValues(22f, 30f);
        ((Slider) activity.findViewById(R.id.distance_slider)).setValue(40f);
        click(R.id.friendsCard);
        click(R.id.continue_button_ideal_selection);
        // The save runs through an upload and database writes, so queued work runs until
        // MainActivity has been started.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Map<?, ?> saved = (Map<?, ?>) TestSupport.read("users/" + uid);
        assertEquals("Ann", saved.get("name"));
        assertEquals("Hiking and tea", saved.get("bio"));
        assertEquals(dob, saved.get("dateOfBirth"));
        assertEquals("Lyon", saved.get("location"));
        assertEquals("0612345678", saved.get("mobile"));
        assertEquals("Baker", saved.get("profession"));
        assertEquals(email, saved.get("email"));
        assertEquals("Female", saved.get("gender"));
        assertEquals(Arrays.asList("Movie", "Music"), saved.get("interests"));
        assertEquals(true, saved.get("profileCompleted"));
        // createdAt is still 1000, so the save keeps the field it found.
        assertEquals(1000L, ((Number) saved.get("createdAt")).longValue());
        Map<?, ?> match = (Map<?, ?>) saved.get("matchingPreferences");
        assertEquals(22, ((Number) match.get("minAge")).intValue());
        assertEquals(30, ((Number) match.get("maxAge")).intValue());
        assertEquals(40, ((Number) match.get("maxDistance")).intValue());
        assertEquals("Friends", match.get("purpose"));
        // The image URL is a file URI under storage/profile whose name starts with the uid and an
        // underscore.
        File uploaded = new File(Uri.parse((String) saved.get("profileImageUrl")).getPath());
        assertTrue(uploaded.getPath().contains("/storage/profile/" + uid + "_"));
        Bitmap stored = BitmapFactory.decodeFile(uploaded.getPath());
        // The 1200×800 pick is stored as a 600×600 square, so both the crop and the resize ran.
        assertEquals(600, stored.getWidth());
        assertEquals(600, stored.getHeight());
    }

    /** Step 1 refuses an empty bio, a 9-digit mobile and a missing gender; gender survives Back. */
    @Test
    public void detailsStepRefusesMissingFields() {
        // An empty bio, a 9-digit mobile and no gender fail together: each field shows its own
        // error, and a toast covers the gender.
        fillDetails("", "061234567");
        click(R.id.btn_continue_add_profile_detail);
        assertEquals("Please add a bio", error(R.id.bio_edit_text));
        assertEquals("Enter a valid 10-digit number", error(R.id.mobile_edit_text));
        assertTrue(ShadowToast.showedToast("Please select a gender"));
        assertTrue(current() instanceof AddProfileDetailFragment);

        fillDetails("Hi", "0612345678");
        click(R.id.btn_continue_add_profile_detail);
        // With a valid bio and mobile, step 1 still holds while no gender is chosen.
        assertTrue(current() instanceof AddProfileDetailFragment);

        click(R.id.gender_male);
        click(R.id.btn_continue_add_profile_detail);
        assertTrue(current() instanceof InterestSelectionFragment);
        // Back from step 2 returns to step 1 with the bio kept; continuing without tapping a
        // gender again works, so the gender choice was kept too.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Hi", text(R.id.bio_edit_text));
        click(R.id.btn_continue_add_profile_detail);
        assertTrue(current() instanceof InterestSelectionFragment);
    }

    /** A name changed in step 1 is kept when the user comes back to it from step 2. */
    @Test
    public void anEditedNameSurvivesComingBack() {
        // The name is edited before step 1 is left, and step 1 must show the edit, not the seeded
        // name, when shown again.
        type(R.id.name_edit_text, "Annie");
        completeDetails();
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestSupport.idle();
        assertEquals("Annie", text(R.id.name_edit_text));
    }

    @Test
    public void interestsBeforeDetailsShowTheStepPrompt() {
        // The step tab lets the user jump to interests early, but saving there sends them back to
        // details with a prompt.
        click(R.id.step_two);
        assertTrue(current() instanceof InterestSelectionFragment);
        click(R.id.btnSaveInterest);
        assertEquals("Please complete step 1 (Details) first", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof AddProfileDetailFragment);
    }

    @Test
    public void interestsNeedOneToFive() {
        completeDetails();
        click(R.id.btnSaveInterest);
        assertEquals("Please select at least one interest", ShadowToast.getTextOfLatestToast());
        // Six taps select six interests, one over the limit, so Save refuses and the step stays.
        tapInterests("Movie", "Snooker", "Design", "Music", "Art", "Cooking");
        click(R.id.btnSaveInterest);
        assertEquals("You can select maximum 5 interests", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof InterestSelectionFragment);

        // Tapping a selected chip again clears it, which leaves five, an allowed count.
        tapInterests("Cooking");
        click(R.id.btnSaveInterest);
        assertTrue(current() instanceof IdealMatchFragment);
        assertEquals(5, ((List<?>) activity.getProfileData("interests")).size());
    }

    /** Step 3 refuses a missing purpose; with one and no photo the profile is saved without one. */
    @Test
    public void idealMatchNeedsAPurposeAndSavesWithoutPhoto() {
        completeDetails();
        tapInterests("Art");
        click(R.id.btnSaveInterest);
        // With no purpose card chosen, Save only warns; after idling, profileCompleted is still
        // false, so nothing was written.
        click(R.id.continue_button_ideal_selection);
        assertEquals("Please select what you're interested in", ShadowToast.getTextOfLatestToast());
        TestSupport.idle();
        assertEquals(false, TestSupport.read("users/" + uid + "/profileCompleted"));

        click(R.id.loveCard);
        click(R.id.continue_button_ideal_selection);
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Map<?, ?> saved = (Map<?, ?>) TestSupport.read("users/" + uid);
        assertEquals(true, saved.get("profileCompleted"));
        assertEquals("Love", ((Map<?, ?>) saved.get("matchingPreferences")).get("purpose"));
        // Without a picked photo, the node has no profileImageUrl key at all.
        assertFalse(saved.containsKey("profileImageUrl"));
    }

    /** A file that is no image: the crop fails, is reported, and no photo is kept. */
    @Test
    public void cropFailureIsReported() throws IOException {
        File notImage = new File(activity.getCacheDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            // The file holds plain text bytes under an image file name, so decoding fails during
            // the crop.
            out.write("not an image".getBytes());
        }
        click(R.id.imageView5);
        TestSupport.pickAndCrop(activity, Uri.fromFile(notImage));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image crop failed: "));
        completeDetails();
        // After the failure no image is selected, even once step 1 is completed.
        assertNull(activity.getSelectedImageUri());
    }

    /**
     * A cropped photo that is gone by the end fails the upload: reported, nothing saved; going back
     * a step and on again keeps the ideal-match choices.
     */
    @Test
    public void failedUploadIsReportedAndKeepsTheChoices() throws IOException {
        click(R.id.imageView5);
        TestSupport.pickAndCrop(activity, TestSupport.photo("picked.png", 300, 300));
        completeDetails();
        // The cropped file is deleted after step 1, so the upload at the end has nothing to read.
        new File(activity.getSelectedImageUri().getPath()).delete();
        tapInterests("Art");
        click(R.id.btnSaveInterest);
        ((RangeSlider) activity.findViewById(R.id.age_range_slider)).setValues(20f, 45f);
        click(R.id.businessCard);
        click(R.id.continue_button_ideal_selection);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed to upload"));

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to upload profile image: "));
        // The continue button is visible again, so the user can retry.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continue_button_ideal_selection).getVisibility());
        assertEquals(false, TestSupport.read("users/" + uid + "/profileCompleted"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Going back to interests and saving again rebuilds step 3; the 20–45 age range and the
        // business card's stroke width of 4, which marks it as chosen, are still in place.
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(R.id.btnSaveInterest);
        assertTrue(current() instanceof IdealMatchFragment);
        assertEquals(Arrays.asList(20f, 45f), ((RangeSlider) activity.findViewById(R.id.age_range_slider)).getValues());
        assertEquals(4, ((MaterialCardView) activity.findViewById(R.id.businessCard)).getStrokeWidth());
    }

    private void fillDetails(String bio, String mobile) {
        type(R.id.bio_edit_text, bio);
        // A fixed date is typed straight into the field, bypassing the sheet.
        type(R.id.dob_edit_text, "01/02/1990");
        type(R.id.location_edit_text, "Lyon");
        type(R.id.mobile_edit_text, mobile);
        type(R.id.profession_edit_text, "Baker");
    }

    private void completeDetails() {
        fillDetails("Hi", "0612345678");
        // A gender is tapped here so that completeDetails alone moves the wizard on to step 2.
        click(R.id.gender_other);
        click(R.id.btn_continue_add_profile_detail);
        assertTrue(current() instanceof InterestSelectionFragment);
    }

    /** Taps the interest chips with these names (the list is laid out before each tap). */
    private void tapInterests(String... names) {
        ViewGroup list = activity.findViewById(R.id.recyclerViewInterests);
        for (String name : names) {
            // The list is measured and laid out at 1080×1920 so that it has child rows to search;
            // this is redone for each name because a tap can rebind the rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            View chip = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.textInterest);
                // The last child with a matching label wins; a name with no chip leaves chip null,
                // and the tap then throws NullPointerException.
                if (name.contentEquals(label.getText())) {
                    chip = list.getChildAt(i);
                }
            }
            chip.performClick();
        }
    }

    private Fragment current() {
        // The step fragment now in fragment_container tells which step is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String error(int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Returns null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each tap lets fragment changes and posted work finish before the next
        // check.
        TestSupport.idle();
    }
}
