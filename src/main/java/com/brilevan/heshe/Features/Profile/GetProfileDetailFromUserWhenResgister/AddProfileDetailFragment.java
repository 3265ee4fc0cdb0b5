/*
 * Collects the first registration step's profile details: name, bio, date of birth, location,
 * mobile, profession, a gender delivered as a fragment result, and an optional cropped profile
 * photo. Fields are refilled from values the host AddProfileDetailsActivity already holds. The
 * name can also come from the Firebase Auth display name or the Realtime Database record at
 * users/<userId>. The photo goes through TedImagePicker, then UCrop, whose result arrives in
 * onActivityResult and is mirrored into the activity so onResume can show it again. On Next, the
 * step-1 prerequisites and validateProfileDetails must pass before the trimmed values, email and
 * image URI are handed to the activity and it advances; the profile upload helpers send the image
 * to Firebase Storage under profile/ and store the returned URL as profileImageUrl.
 */
package com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brilevan.heshe.DataBases.FirebaseStorageUtils;
import com.brilevan.heshe.DataBases.FirebaseUtils;
import com.brilevan.heshe.Features.Others.DatePickerBottomSheet;
import com.brilevan.heshe.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.yalantis.ucrop.UCrop;

import gun0912.tedimagepicker.builder.TedImagePicker;

import java.io.File;

/**
 * Beyond showing the form, everything depends on the host being AddProfileDetailsActivity: each
 * read or write of shared profile data is guarded by an instanceof check. In any other host the
 * fields appear, but Next, restoring and URL saving do nothing.
 */
public class AddProfileDetailFragment extends Fragment {

    private static final String TAG = "addProfileDetailFragment";
    /**
     * Passed to UCrop.start in selectProfileImage and matched in onActivityResult; results with
     * any other request code pass only through the super call.
     */
    private static final int REQUEST_CODE_CROP_IMAGE = 2001;

    private Button continueButton;
    private EditText locationEditText;
    private EditText bioEditText;
    /**
     * Stays null until a genderResult arrives; validation rejects both null and the default "Not
     * Selected", so Next cannot succeed before a gender is chosen.
     */
    private String selectedGender; // Store selected gender here
    // Firebase Authentication instance
    private FirebaseAuth mAuth;

    // Profile views
    private EditText nameEditText;
    /**
     * Typing is disabled in onCreateView, so its text comes only from the date picker or from data
     * restored from the activity.
     */
    private EditText dobEditText;
    private ImageView profileImageView;
    private ImageView editProfileImageButton;
    private EditText mobileEditText;
    private EditText professionEditText;

    // Image handling
    private Uri selectedImageUri;
    /**
     * The Firebase Auth UID, or the activity's getRegisteredUserId() when nobody is signed in. It can stay
     * null; loadUserName and the upload methods then skip their work.
     */
    private String userId;
    /**
     * Set only when a Firebase Auth user exists at onCreate; the getRegisteredUserId fallback
     * leaves it null, and the Next handler then asks FirebaseAuth again.
     */
    private String userEmail;

    /**
     * Resolves the user identity before any view exists, so loadUserName, called at the end of
     * onCreateView, can already use userId.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Firebase Authentication
        mAuth = FirebaseAuth.getInstance();
        // Read once; userId and userEmail are not reassigned anywhere else, so they keep these
        // values for the fragment's lifetime even if the signed-in user changes.
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // Get current user's UID and email from Firebase Auth
        if (currentUser != null) {
            userId = currentUser.getUid();
            userEmail = currentUser.getEmail();
            Log.d(TAG, "Got email from Firebase Auth: " + userEmail);
        } else {
            // Fallback to activity's userId if no Firebase Auth user
            if (getActivity() instanceof AddProfileDetailsActivity) {
                // The fragment is attached to its activity by the time onCreate runs, so
                // getActivity is usable here; with a different host activity userId stays null.
                userId = ((AddProfileDetailsActivity) getActivity()).getRegisteredUserId();
            }
        }
    }

    /**
     * Wires the views, the gender result listener and the click handlers, then restores saved
     * values; the name lookup comes last so it can see whether restoration already filled the
     * name.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_profile_detail, container, false);

        // Initialize views
        nameEditText = view.findViewById(R.id.name_edit_text);
        bioEditText = view.findViewById(R.id.bio_edit_text);
        dobEditText = view.findViewById(R.id.dob_edit_text);
        locationEditText = view.findViewById(R.id.location_edit_text);
        mobileEditText = view.findViewById(R.id.mobile_edit_text);
        professionEditText = view.findViewById(R.id.profession_edit_text);
        continueButton = view.findViewById(R.id.btn_continue_add_profile_detail);
        profileImageView = view.findViewById(R.id.imageView4);
        editProfileImageButton = view.findViewById(R.id.imageView5);

        // Set a Fragment Result Listener to receive the gender
        getParentFragmentManager().setFragmentResultListener("genderResult", this, (requestKey, bundle) -> {
            // The listener is tied to this fragment's lifecycle, so a result sent while it is
            // stopped is delivered once it is started again. A bundle without "gender" yields "Not
            // Selected", which validation treats as no choice.
            selectedGender = bundle.getString("gender", "Not Selected");
            Log.d(TAG, "Received gender: " + selectedGender);
        });

        LinearLayout dobLayout = view.findViewById(R.id.dobLL);

        // Make EditText non-editable and non-focusable (prevents keyboard)
        dobEditText.setFocusable(false);
        // With focus off but clicks on, a tap opens the date picker instead of the keyboard, and
        // the stored value keeps whatever format the picker produces.
        dobEditText.setClickable(true);
        dobEditText.setCursorVisible(false);

        // Set listener to EditText
        dobEditText.setOnClickListener(v -> openDatePicker());

        // Also set listener to layout for larger click area
        dobLayout.setOnClickListener(v -> openDatePicker());

        // Set click listener for profile image selection
        if (editProfileImageButton != null) {
            // This image and profileImageView both start the same picker-then-crop flow; the null
            // checks let the layout leave out either view without a crash.
            editProfileImageButton.setOnClickListener(v -> selectProfileImage());
        }

        // Also make the profile image clickable
        if (profileImageView != null) {
            profileImageView.setOnClickListener(v -> selectProfileImage());
        }

        // For testing purposes, add long click on the profile image to test Firebase Storage upload
        if (profileImageView != null) {
            // Returning true consumes the long press, so the click listener above does not also
            // open the picker after the test upload starts.
            profileImageView.setOnLongClickListener(v -> {
                testFirebaseStorageUpload();
                return true;
            });
        }

        // Ensure "Continue" button is used properly for navigation
        continueButton.setText("Next");

        // Populate fields with existing data if available
        if (getActivity() instanceof AddProfileDetailsActivity) {
            // Restores values the activity holds under the same keys that Next writes, so text
            // entered before survives this view being rebuilt; a key with no value leaves its
            // field empty.
            AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();

            // Populate any existing data
            Object name = activity.getProfileData("name");
            if (name != null) nameEditText.setText(name.toString());

            Object bio = activity.getProfileData("bio");
            if (bio != null) bioEditText.setText(bio.toString());

            Object dob = activity.getProfileData("dateOfBirth");
            if (dob != null) dobEditText.setText(dob.toString());

            Object location = activity.getProfileData("location");
            if (location != null) locationEditText.setText(location.toString());

            Object mobile = activity.getProfileData("mobile");
            if (mobile != null) mobileEditText.setText(mobile.toString());

            Object profession = activity.getProfileData("profession");
            if (profession != null) professionEditText.setText(profession.toString());
        }

        // Continue button: validate, store details in the activity and go to the next step
        continueButton.setOnClickListener(v -> {
            // The whole Next action needs the registration activity; in any other host the tap
            // does nothing at all.
            if (getActivity() instanceof AddProfileDetailsActivity) {
                AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();

                // Check if previous steps are completed
                if (!activity.arePreviousStepsCompleted(1)) {
                    // Index 1 is this form's step; if earlier steps are not complete the activity
                    // shows its prompt and nothing is validated or saved.
                    activity.showStepIncompletePrompt(1);
                    return;
                }

                // validateProfileDetails checks all fields and marks every failing one before
                // returning, so a single tap shows every error at once.
                if (validateProfileDetails()) {
                    // Save all profile details to activity
                    activity.addProfileData("name", nameEditText.getText().toString().trim());
                    // Values are stored trimmed, matching what validation checked, so "  abc " is
                    // saved as "abc". Gender is not written on this path.
                    activity.addProfileData("bio", bioEditText.getText().toString().trim());
                    activity.addProfileData("dateOfBirth", dobEditText.getText().toString().trim());
                    activity.addProfileData("location", locationEditText.getText().toString().trim());
                    activity.addProfileData("mobile", mobileEditText.getText().toString().trim());
                    activity.addProfileData("profession", professionEditText.getText().toString().trim());

                    // Add email to profile data, using the userEmail
                    if (userEmail != null && !userEmail.isEmpty()) {
                        // An empty userEmail counts as missing, so the FirebaseAuth lookup below
                        // is tried; if that also has no email, no email entry is written at all.
                        activity.addProfileData("email", userEmail);
                        Log.d(TAG, "Added email to profile data: " + userEmail);
                    } else {
                        // Try to get email directly from FirebaseAuth
                        FirebaseUser currentUser = mAuth.getCurrentUser();
                        if (currentUser != null && currentUser.getEmail() != null) {
                            String email = currentUser.getEmail();
                            activity.addProfileData("email", email);
                            Log.d(TAG, "Added email from current user to profile data: " + email);
                        }
                    }

                    // IMPORTANT: Make sure to sync the image with activity before moving to next step
                    if (selectedImageUri != null) {
                        // Only a non-null URI is pushed, so an image the activity already holds is
                        // not cleared when no new one was picked here.
                        activity.setSelectedImageUri(selectedImageUri);
                        Log.d(TAG, "Synced selected image URI with activity: " + selectedImageUri);
                    }

                    // Mark this step as completed
                    activity.setStepCompleted(1, true);

                    // Move to next step
                    activity.nextStep();
                } else {
                    // Shown together with the field errors; a missing gender also adds its own
                    // toast from validateProfileDetails.
                    Toast.makeText(getContext(), "Please fill all required fields", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Set initial name from Firebase Auth or Realtime Database if available, unless a name
        // the user entered was restored above
        if (TextUtils.isEmpty(nameEditText.getText())) {
            // Runs only when restoration left the name empty, so a name entered earlier is not
            // replaced by the Auth or database value.
            loadUserName();
        }

        return view;
    }

    /**
     * Load user name from Firebase Auth or Realtime Database
     */
    private void loadUserName() {
        // First try to get from Firebase Auth
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // A non-empty Auth display name wins and ends the lookup; a null or empty one falls
        // through to the database read.
        if (currentUser != null && currentUser.getDisplayName() != null && !currentUser.getDisplayName().isEmpty()) {
            nameEditText.setText(currentUser.getDisplayName());
            Log.d(TAG, "Loaded name from Firebase Auth: " + currentUser.getDisplayName());
            return;
        }

        // If not available in Auth, try to get from Realtime Database
        if (userId != null) {
            // Reads the whole users/<userId> record but uses only its name child; with a null
            // userId no read happens and the field stays empty.
            String userPath = "users/" + userId;
            FirebaseUtils.getDatabaseData(userPath, new FirebaseUtils.DataCallback() {
                @Override
                public void onSuccess(DataSnapshot snapshot) {
                    // A missing record, or a name that is null or empty, leaves the field
                    // unchanged for the user to fill in.
                    if (snapshot.exists()) {
                        String name = snapshot.child("name").getValue(String.class);
                        if (name != null && !name.isEmpty()) {
                            nameEditText.setText(name);
                            Log.d(TAG, "Loaded name from Realtime Database: " + name);
                        }
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    // A failed read is only logged; the form stays usable with an empty name
                    // field.
                    Log.e(TAG, "Failed to load user data: " + errorMessage);
                }
            });
        }
    }

    /**
     * Picking and cropping are two stages: TedImagePicker returns the chosen URI, then UCrop is
     * started against this fragment so its result comes back to onActivityResult under
     * REQUEST_CODE_CROP_IMAGE. The crop is fixed at a 1:1 ratio, capped at 600 by 600 pixels, and
     * written to a cache file whose name carries the current time in milliseconds, so each crop
     * gets its own file.
     */
    private void selectProfileImage() {
        // First show Ted Image Picker
        TedImagePicker.with(getContext())
                .title("Select Profile Photo")
                .buttonText("Done")
                .backButton(R.drawable.ic_arrow_back)
                .showCameraTile(true)
                .start(pickedImageUri -> {
                    // After image is picked, open UCrop for cropping
                    Uri destinationUri = Uri.fromFile(new File(requireContext().getCacheDir(),
                            "cropped_profile_image_" + System.currentTimeMillis() + ".jpg"));

                    // Configure UCrop options
                    UCrop.of(pickedImageUri, destinationUri)
                            .withAspectRatio(1, 1) // Square crop for profile image
                            .withMaxResultSize(600, 600) // Max size for profile photos
                            .start(requireContext(), this, REQUEST_CODE_CROP_IMAGE);
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if we have any selected image URI from previous state
        if (getActivity() instanceof AddProfileDetailsActivity && profileImageView != null) {
            AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();
            // The activity's URI takes priority over this fragment's field, so an image cropped
            // before the view was rebuilt shows again; a null URI leaves the current image as it
            // is.
            Uri activityImageUri = activity.getSelectedImageUri();

            if (activityImageUri != null) {
                selectedImageUri = activityImageUri;
                profileImageView.setImageURI(selectedImageUri);
            }
        }
    }

    // Handle the cropped image returned by UCrop
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the crop request is handled; a cancelled crop, which is neither RESULT_OK nor
        // RESULT_ERROR, returns without a message and keeps the previous image.
        if (requestCode == REQUEST_CODE_CROP_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Get cropped image URI
                final Uri resultUri = UCrop.getOutput(data);

                // UCrop.getOutput may return null; then nothing changes and no toast is shown.
                if (resultUri != null) {
                    // Save the selected image URI
                    selectedImageUri = resultUri;

                    // Display the selected image
                    if (profileImageView != null) {
                        profileImageView.setImageURI(selectedImageUri);
                    }

                    // Also pass the image URI to the activity
                    if (getActivity() instanceof AddProfileDetailsActivity) {
                        AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();
                        // Stored in the activity right away, not only on Next, so onResume can
                        // show it again after the view is rebuilt.
                        activity.setSelectedImageUri(selectedImageUri);
                        Log.d(TAG, "Profile image cropped and synced with activity: " + resultUri);
                    }

                    // Confirm the selection to the user
                    Toast.makeText(getContext(), "Profile image selected", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // The error intent may carry no Throwable, in which case the toast falls back to
                // "Unknown error".
                final Throwable cropError = UCrop.getError(data);
                Toast.makeText(getContext(), "Image crop failed: " +
                        (cropError != null ? cropError.getMessage() : "Unknown error"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void uploadProfileImageImmediately() {
        // Needs an image, an attached context and a user id; if any is missing it returns without
        // a toast or any callback.
        if (selectedImageUri == null || getContext() == null || userId == null) {
            return;
        }

        Toast.makeText(getContext(), "Uploading profile image...", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "Uploading image immediately: " + selectedImageUri);

        // Upload the image to Firebase
        FirebaseStorageUtils.uploadImage(getContext(), selectedImageUri, "profile/", userId,
                new FirebaseStorageUtils.UploadCallback() {
                    @Override
                    public void onSuccess(String imageUrl) {
                        // The URL is stored under profileImageUrl only when the host is the
                        // registration activity; otherwise a successful upload is silent.
                        if (getActivity() instanceof AddProfileDetailsActivity) {
                            // Save the URL to the activity
                            ((AddProfileDetailsActivity) getActivity()).addProfileData("profileImageUrl", imageUrl);
                            Log.d(TAG, "Profile image uploaded successfully: " + imageUrl);

                            // Show success toast on UI thread
                            if (getActivity() != null) {
                                // Toasts are posted through runOnUiThread and only while an
                                // activity is attached; once the fragment is detached the message
                                // is dropped.
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "Profile image uploaded!", Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // A failure leaves profileImageUrl unset and selectedImageUri in place; no
                        // retry is made here.
                        Log.e(TAG, "Failed to upload profile image immediately: " + errorMessage);

                        // Show error toast on UI thread
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "Image will be uploaded when saving profile", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
    }

    /**
     * Runs every check without stopping at the first failure, sets an error on each bad EditText,
     * and returns false if any check failed.
     */
    private boolean validateProfileDetails() {
        boolean isValid = true;

        // Validate name
        String name = nameEditText.getText().toString().trim();
        // Input is trimmed first, so a name of only spaces counts as empty; the other text fields
        // follow the same rule.
        if (TextUtils.isEmpty(name)) {
            nameEditText.setError("Please enter your name");
            isValid = false;
        }

        // Validate bio
        String bio = bioEditText.getText().toString().trim();
        if (TextUtils.isEmpty(bio)) {
            bioEditText.setError("Please add a bio");
            isValid = false;
        } else if (bio.length() > 150) {
            // The limit is inclusive: a trimmed bio of 150 characters passes and one of 151 fails.
            bioEditText.setError("Bio should be less than 150 characters");
            isValid = false;
        }

        // Validate profession
        String profession = professionEditText.getText().toString().trim();
        if (TextUtils.isEmpty(profession)) {
            professionEditText.setError("Please enter your profession");
            isValid = false;
        }

        // Validate mobile number
        String mobile = mobileEditText.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            mobileEditText.setError("Please enter mobile number");
            isValid = false;
        } else if (mobile.length() < 10) {
            // Only the trimmed length is checked, so "12345" fails while any value of 10 or more
            // characters passes.
            mobileEditText.setError("Enter a valid 10-digit number");
            isValid = false;
        }

        // Validate date of birth
        String dob = dobEditText.getText().toString().trim();
        if (TextUtils.isEmpty(dob)) {
            dobEditText.setError("Please select date of birth");
            isValid = false;
        }

        // Validate location
        String location = locationEditText.getText().toString().trim();
        if (TextUtils.isEmpty(location)) {
            locationEditText.setError("Please enter location");
            isValid = false;
        }


        // Validate gender
        if (selectedGender == null || "Not Selected".equals(selectedGender)) {
            // Gender has no EditText to mark, so its failure is reported with a toast; it relies
            // on the value set by the genderResult listener.
            Toast.makeText(getContext(), "Please select a gender", Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Writes the same trimmed fields as Next plus gender, with the same email fallback, but
     * without validation, step marking or navigation, and only when the host is the registration
     * activity.
     */
    private void saveProfileDetails() {
        if (getActivity() instanceof AddProfileDetailsActivity) {
            AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();

            // Get values from UI
            String name = nameEditText.getText().toString().trim();
            String dob = dobEditText.getText().toString().trim();
            String location = locationEditText.getText().toString().trim();
            String bio = bioEditText.getText().toString().trim();
            String mobile = mobileEditText.getText().toString().trim();
            String profession = professionEditText.getText().toString().trim();

            // Save to activity class variables
            activity.addProfileData("name", name);
            activity.addProfileData("dateOfBirth", dob);
            activity.addProfileData("location", location);
            activity.addProfileData("bio", bio);
            activity.addProfileData("mobile", mobile);
            activity.addProfileData("profession", profession);
            // selectedGender is passed as it is, so it is null when no genderResult has arrived,
            // or "Not Selected" when the bundle lacked a gender.
            activity.addProfileData("gender", selectedGender);

            // Always ensure email is added to profile data
            // First try the userEmail field which should already be set from onCreate
            if (userEmail != null && !userEmail.isEmpty()) {
                activity.addProfileData("email", userEmail);
                Log.d(TAG, "Added email to profile data: " + userEmail);
            } else {
                // As a backup, try to get email directly from FirebaseAuth
                FirebaseUser currentUser = mAuth.getCurrentUser();
                if (currentUser != null && currentUser.getEmail() != null) {
                    String email = currentUser.getEmail();
                    activity.addProfileData("email", email);
                    Log.d(TAG, "Added email from current user to profile data: " + email);
                }
            }

            // Log the data for verification
            Log.d(TAG, "Profile details saved locally: Name=" + name + ", Gender=" +
                    selectedGender + ", Profession=" + profession + ", DOB=" + dob +
                    ", Location=" + location + ", Bio=" + bio + ", Mobile=" + mobile);
        }
    }



    /**
     * Asks whether to fall back to a placeholder image; Yes has the activity save the profile with
     * a placeholder and, on success, move to the next step, while No only closes the dialog.
     */
    private void usePlaceholderImage() {
        if (getActivity() instanceof AddProfileDetailsActivity) {
            // Ask user if they want to use a placeholder instead
            new AlertDialog.Builder(getActivity())
                    .setTitle("Use Placeholder Image?")
                    .setMessage("It appears that image upload to Firebase Storage failed. Would you like to use a placeholder image instead?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        Toast.makeText(getContext(), "Using placeholder image", Toast.LENGTH_SHORT).show();

                        // Save the profile with a placeholder image and notify the user of the outcome
                        AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();
                        // The listener calls nextStep on the captured activity only inside
                        // onSuccess, so the flow advances only after the placeholder save
                        // succeeds.
                        activity.saveProfileWithPlaceholderImage(new AddProfileDetailsActivity.OnProfileSaveListener() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(getContext(), "Profile saved with placeholder image", Toast.LENGTH_LONG).show();
                                activity.nextStep();
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                // On failure the user stays on this step with the entered data
                                // left as it is.
                                Toast.makeText(getContext(), "Failed to save profile: " + errorMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    })
                    .setNegativeButton("No", (dialog, which) -> {
                        // Do nothing, just dismiss the dialog
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    // Test method to manually test Firebase Storage upload
    private void testFirebaseStorageUpload() {
        // Returns silently when the fragment is detached; a missing image, checked below, gets a
        // toast instead.
        if (getContext() == null) return;

        Toast.makeText(getContext(), "Testing Firebase Storage upload...", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "Testing Firebase Storage upload with userId: " + userId);

        // Use the existing selected image
        if (selectedImageUri == null) {
            Toast.makeText(getContext(), "No image selected for test upload", Toast.LENGTH_SHORT).show();
            return;
        }

        // Unlike the profile uploads, this goes to the test/ folder, does not require userId, and
        // never stores the returned URL in profile data.
        FirebaseStorageUtils.uploadImage(getContext(), selectedImageUri, "test/", userId,
                new FirebaseStorageUtils.UploadCallback() {
                    @Override
                    public void onSuccess(String imageUrl) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "Test upload successful: " + imageUrl, Toast.LENGTH_LONG).show();
                                Log.d(TAG, "Test upload successful: " + imageUrl);
                            });
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "Test upload failed: " + errorMessage, Toast.LENGTH_LONG).show();
                                Log.e(TAG, "Test upload failed: " + errorMessage);
                                // A failed test upload is what opens the placeholder dialog, and
                                // it is called here on the UI thread, where the AlertDialog is
                                // built.
                                usePlaceholderImage();
                            });
                        }
                    }
                });
    }

    private void openDatePicker() {
        // A new sheet each time, shown through the child fragment manager so it belongs to this
        // fragment; the selected date string goes into dobEditText unchanged.
        DatePickerBottomSheet datePickerSheet = new DatePickerBottomSheet();

        datePickerSheet.setOnDateSelectedListener(date -> {
            dobEditText.setText(date);
        });

        datePickerSheet.show(getChildFragmentManager(), "datePicker");
    }

    /**
     * Uploads the selected image to profile/ and then continues through the given Runnables,
     * either of which may be null. onFailure runs at once when the context, image or userId is
     * missing. After the upload, each Runnable runs on the UI thread, and neither runs if the
     * activity is gone by then.
     */
    private void uploadProfileImageToFirebase(Runnable onSuccess, Runnable onFailure) {
        if (getContext() == null || selectedImageUri == null || userId == null) {
            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }

        // Show loading progress
        Toast.makeText(getContext(), "Uploading profile image...", Toast.LENGTH_SHORT).show();

        // Debugging for image URI
        Log.d(TAG, "Image URI to upload: " + selectedImageUri);

        // Create proper storage path for profile images
        String folderPath = "profile/";

        FirebaseStorageUtils.uploadImage(getContext(), selectedImageUri, folderPath, userId,
                new FirebaseStorageUtils.UploadCallback() {
                    @Override
                    public void onSuccess(String imageUrl) {
                        // Store the download URL in the activity
                        if (getActivity() instanceof AddProfileDetailsActivity) {
                            AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();
                            // The URL is saved before the hop to the UI thread, so it is already
                            // in the activity when onSuccess runs.
                            activity.addProfileData("profileImageUrl", imageUrl);

                        }

                        // Now proceed on the UI thread
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "Profile image uploaded successfully", Toast.LENGTH_SHORT).show();
                                if (onSuccess != null) {
                                    onSuccess.run();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // On the UI thread
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Log.e(TAG, "Failed to upload profile image: " + errorMessage);
                                Toast.makeText(getContext(), "Failed to upload profile image: " + errorMessage, Toast.LENGTH_SHORT).show();
                                if (onFailure != null) {
                                    onFailure.run();
                                }
                            });
                        }
                    }
                });
    }

}
