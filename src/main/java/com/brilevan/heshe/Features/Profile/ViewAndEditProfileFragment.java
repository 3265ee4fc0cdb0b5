/*
 * Shows the signed-in user's profile from the Realtime Database node users/<uid> and lets the user
 * switch between a locked view mode and an edit mode with the same toggle button. Loading fills
 * the fields from one snapshot. Saving validates the fields, uploads a newly cropped profile photo
 * first when there is one, then writes one map of trimmed field values. Gallery images are
 * uploaded as soon as they are picked, but their URLs reach the database only with the next save.
 * Files of removed gallery images are deleted from Storage only after that save succeeds. The
 * flags editMode and pendingUploads and the pending profile image decide what each tap does.
 */
package com.brilevan.heshe.Features.Profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.DataBases.FirebaseStorageUtils;
import com.brilevan.heshe.DataBases.FirebaseUtils;
import com.brilevan.heshe.Features.Others.DatePickerBottomSheet;
import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.yalantis.ucrop.UCrop;

import gun0912.tedimagepicker.builder.TedImagePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that holds one user's profile, both in view mode and in edit mode. Its state lives in
 * fields that the asynchronous Firebase and picker callbacks all read and write. onCreate must set
 * userId before any upload path builds a Storage path from it.
 */
public class ViewAndEditProfileFragment extends Fragment {
    private ImageView profileImageView;
    private ImageView editProfileImageButton;
    private EditText nameEditText, emailEditText, mobileEditText, dobEditText, addressEditText, bioEditText;
    private View contentView;
    private ShimmerFrameLayout shimmerFrameLayout;
    private FirebaseAuth mAuth;
    private DatabaseReference dbRef;
    private EditText professionEditText;
    private ImageView editToggleButton;
    private TextView titleTextView;
    private TextView profileNameTv, profileEmailTv;
    private TextView genderTextView;
    private LinearLayout genderLayout;
    private RecyclerView interestsRecyclerView;
    private TextView interestsEmptyMessage;
    private LinearLayout matchPreferencesContainer;
    private TextView purposeTextView;
    private TextView ageRangeTextView;
    private TextView maxDistanceTextView;

    // Gallery components
    private RecyclerView galleryRecyclerView;
    private TextView galleryEmptyMessage;
    private GalleryImageAdapter galleryAdapter;
    private View addGalleryImageContainer;
    private View addGalleryImageButton;
    /**
     * The gallery URLs that the next save writes. This includes images uploaded in this session
     * but not saved yet. loadUserData rebuilds it from the snapshot. The adapter receives this
     * list at construction and again through updateGalleryUI.
     */
    private List<String> galleryImageUrls = new ArrayList<>();
    /**
     * Holds only the latest picker batch; each new selection clears it before its uploads start.
     */
    private List<Uri> selectedGalleryImages = new ArrayList<>();
    // Removed gallery images whose stored files are deleted once a save has dropped their URLs.
    private final List<String> removedGalleryImages = new ArrayList<>();

    /**
     * Local file of the last cropped profile photo. While it is non-null, a save uploads it first.
     * It is cleared only after a successful save, so a failed upload is tried again on the next
     * tap.
     */
    private Uri selectedImageUri;
    /**
     * Storage URL written as profileImageUrl on save. It comes from the loaded snapshot or from a
     * finished upload. While it stays null, the key is left out of the update.
     */
    private String currentProfileImageUrl;
    /**
     * Stays null when no user is signed in; the database and Storage paths are built from it.
     */
    private String userId;
    private boolean isLoading = true;
    /**
     * Read by every click handler that is allowed to act only while editing: date, photo, gender
     * and match preferences.
     */
    private boolean editMode = false;
    // Set when the user denies CAMERA: the picker then opens without its camera tile.
    private boolean cameraPermissionDenied = false;

    // Date fields
    private LinearLayout dobLayout;

    // Pending uploads counter
    private int pendingUploads = 0;

    private static final String TAG = "viewAndEditProfileFragment";
    /**
     * Request codes let the permission and crop callbacks recognise their own results.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1001;
    private static final int REQUEST_CODE_CROP_IMAGE = 2001;
    private static final int REQUEST_CODE_GALLERY_IMAGES = 102;

    public ViewAndEditProfileFragment() {}

    /**
     * With no signed-in user, this shows a toast and asks the activity to go back. It does not
     * stop view creation, so onCreateView still runs with userId left null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        // Root reference of the database; every read and write below goes through a child path of
        // it.
        dbRef = FirebaseDatabase.getInstance().getReference();

        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            userId = currentUser.getUid();
        } else {
            Toast.makeText(getContext(), "You need to be logged in to view profile", Toast.LENGTH_SHORT).show();
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Binds every view once here. Later code assumes most of these lookups succeeded; only
        // some views are null-checked before use.
        View view = inflater.inflate(R.layout.fragment_view_and_edit_profile, container, false);

        shimmerFrameLayout = view.findViewById(R.id.shimmer_layout);
        contentView = view.findViewById(R.id.content_container);
        titleTextView = view.findViewById(R.id.name);

        editToggleButton = view.findViewById(R.id.edit_toggle_button);
        // The toggle button is the only way to enter edit mode or to save. Without it, the screen
        // stays read-only unless the Google seeding path in loadUserData opens edit mode.
        if (editToggleButton == null) {
            Log.d(TAG, "Edit toggle button not found in layout. Please add it.");
        } else {
            editToggleButton.setOnClickListener(v -> toggleEditMode());
        }

        profileNameTv = view.findViewById(R.id.profile_name);
        profileEmailTv = view.findViewById(R.id.profile_email);
        profileImageView = view.findViewById(R.id.imageView4);
        editProfileImageButton = view.findViewById(R.id.imageView5);
        nameEditText = view.findViewById(R.id.editTextText);
        emailEditText = view.findViewById(R.id.email_edit_text);
        mobileEditText = view.findViewById(R.id.mobile_edit_text);
        dobEditText = view.findViewById(R.id.dob_edit_text);
        addressEditText = view.findViewById(R.id.address_edit_text);

        dobLayout = view.findViewById(R.id.dobLL);

        bioEditText = view.findViewById(R.id.bio_edit_text);
        professionEditText = view.findViewById(R.id.profession_edit_text);

        genderTextView = view.findViewById(R.id.gender_text_view);
        genderLayout = view.findViewById(R.id.gender_layout);

        interestsRecyclerView = view.findViewById(R.id.interests_recycler_view);
        interestsEmptyMessage = view.findViewById(R.id.interests_empty_message);

        matchPreferencesContainer = view.findViewById(R.id.match_preferences_container);
        purposeTextView = view.findViewById(R.id.purpose_text_view);
        ageRangeTextView = view.findViewById(R.id.age_range_text_view);
        maxDistanceTextView = view.findViewById(R.id.max_distance_text_view);

        // Gallery components
        galleryRecyclerView = view.findViewById(R.id.gallery_recycler_view);
        galleryEmptyMessage = view.findViewById(R.id.gallery_empty_message);
        addGalleryImageContainer = view.findViewById(R.id.add_gallery_image_container);
        addGalleryImageButton = view.findViewById(R.id.add_gallery_image_button);

        // Verify the add button is found
        if (addGalleryImageButton == null) {
            Log.e(TAG, "Add gallery button not found in layout!");
        } else {
            Log.d(TAG, "Add gallery button initialized successfully");
        }

        // The date field takes no focus and shows no cursor, so no keyboard opens. Its text
        // changes only through the picker bottom sheet, which openDatePicker opens.
        dobEditText.setFocusable(false);
        dobEditText.setClickable(true);
        dobEditText.setCursorVisible(false);

        galleryAdapter = new GalleryImageAdapter(getContext(), galleryImageUrls, false);
        // Three columns, which must match the columns value used in adjustGalleryHeight.
        galleryRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        galleryRecyclerView.setAdapter(galleryAdapter);
        // Nested scrolling is off, so the grid does not scroll by itself. adjustGalleryHeight
        // therefore sets an explicit height so that every row is shown.
        galleryRecyclerView.setNestedScrollingEnabled(false);

        // Only onChanged is overridden, so the height is recomputed when the adapter reports a
        // whole-data change, as updateImages may do.
        galleryAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                adjustGalleryHeight();
            }
        });

        // The image leaves the grid at once; its Storage file is deleted only after a save has
        // dropped its URL from the database (see saveProfileData), so leaving without saving, or a
        // failed save, keeps both. A failed delete is only logged.
        galleryAdapter.setOnImageRemoveListener((position, imageUrl) -> {
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Remove Image")
                        .setMessage("Are you sure you want to remove this image from your gallery?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            galleryAdapter.removeImage(position);
                            // saveProfileData later skips any recorded URL that is still in
                            // galleryImageUrls at save time, so only dropped files are deleted.
                            removedGalleryImages.add(imageUrl);
                        })
                        .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                        .show();
            }
        });

        // Set up add gallery button listener
        addGalleryImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Add gallery button clicked");
                selectMultipleGalleryImages();
            }
        });

        // Both the row and the field get a listener, because the clickable field handles its own
        // taps. Each listener checks editMode, so in view mode a tap does nothing.
        dobLayout.setOnClickListener(v -> {
            Log.d(TAG, "DOB layout clicked, editMode=" + editMode);
            if (editMode) {
                openDatePicker();
            }
        });

        dobEditText.setOnClickListener(v -> {
            Log.d(TAG, "DOB EditText clicked, editMode=" + editMode);
            if (editMode) {
                openDatePicker();
            }
        });

        // The photo and the pencil icon both open the picker, and only while editing.
        if (profileImageView != null) {
            profileImageView.setOnClickListener(v -> {
                if (editMode) {
                    selectProfileImage();
                }
            });
        }

        if (editProfileImageButton != null) {
            editProfileImageButton.setOnClickListener(v -> {
                if (editMode) {
                    selectProfileImage();
                }
            });
        }

        View backBtn = view.findViewById(R.id.back_btn_view_amd_edit_profile);
        backBtn.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        // Locks the fields before the load starts. loadUserData may later switch to edit mode for
        // a Google user who has no record yet.
        setViewMode();
        // The read is asynchronous. The shimmer covers the content until a success or failure
        // callback hides it.
        loadUserData();

        return view;
    }

    /**
     * UCrop was started with this fragment as its target, so its result arrives here under
     * REQUEST_CODE_CROP_IMAGE. The picker itself reports through callbacks instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CROP_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri croppedImageUri = UCrop.getOutput(data);
                if (croppedImageUri != null) {
                    selectedImageUri = croppedImageUri;
                    // Only a local preview. Nothing is uploaded until the user taps save, which
                    // sees selectedImageUri set and uploads it first.
                    profileImageView.setImageURI(selectedImageUri);
                    Log.d(TAG, "Profile image cropped: " + croppedImageUri);
                    Toast.makeText(getContext(), "Profile image cropped", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                Throwable cropError = UCrop.getError(data);
                Toast.makeText(getContext(), "Image crop failed: " + (cropError != null ? cropError.getMessage() : "Unknown error"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The permission was requested through the fragment's requestPermissions, so its result is
     * delivered here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // A grant re-enters selectProfileImage; a denial too, for the gallery without the camera.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectProfileImage();
            } else {
                cameraPermissionDenied = true;
                selectProfileImage();
            }
        }
    }

    /**
     * editMode stays true until a successful save calls setViewMode. A validation, upload or save
     * failure leaves the fields editable so the user can retry. While gallery images are still
     * uploading the save waits, since their URLs would miss it.
     */
    private void toggleEditMode() {
        if (editMode) {
            // Gallery uploads add their URLs to galleryImageUrls only when each one finishes. A
            // save taken earlier would write a list without them, so any pending upload blocks the
            // save.
            if (pendingUploads > 0) {
                Toast.makeText(getContext(), "Please wait until the images are uploaded", Toast.LENGTH_SHORT).show();
                return;
            }
            if (validateInputs()) {
                // A new photo goes through uploadProfileImageToFirebase, whose success callback
                // stores the URL and calls saveProfileData. Without a new photo the save starts
                // directly. On failure, the icon stays a check mark and the mode stays edit.
                if (selectedImageUri != null) {
                    uploadProfileImageToFirebase();
                } else {
                    saveProfileData();
                }
                // Off until the upload or save reports back, so a second tap starts no second one.
                editToggleButton.setEnabled(false);
            }
        } else {
            // Entering edit mode writes nothing. Field changes stay local until the next tap
            // passes validateInputs.
            setEditMode();

            if (addGalleryImageContainer != null) {
                // Shows the add-image container again 100 ms after setEditMode has already made it
                // visible.
                addGalleryImageContainer.postDelayed(() -> {
                    addGalleryImageContainer.setVisibility(View.VISIBLE);
                    Log.d(TAG, "Force gallery container visible with delay");
                }, 100);
            }

            // The check icon marks that the next tap saves. Only a successful save switches it
            // back to the edit icon.
            editToggleButton.setImageResource(R.drawable.ic_check);
        }
    }

    /**
     * Called when the view is created and after each successful save. It disables the inputs and
     * hides the edit-only controls. The gender and preference listeners stay attached, but each
     * one checks editMode first.
     */
    private void setViewMode() {
        editMode = false;
        titleTextView.setText("Profile Details");

        if (editProfileImageButton != null) {
            editProfileImageButton.setVisibility(View.GONE);
        }

        nameEditText.setEnabled(false);
        emailEditText.setEnabled(false);
        mobileEditText.setEnabled(false);
        dobLayout.setEnabled(false);
        // The date row is disabled, and the field is made non-clickable so that its own listener
        // gets no taps either.
        dobEditText.setClickable(false);
        addressEditText.setEnabled(false);

        if (bioEditText != null) {
            bioEditText.setEnabled(false);
        }

        if (professionEditText != null) {
            professionEditText.setEnabled(false);
        }

        if (genderLayout != null) {
            genderLayout.setEnabled(false);
            genderLayout.setClickable(false);
        }

        if (matchPreferencesContainer != null) {
            matchPreferencesContainer.setVisibility(View.GONE);
        }

        // Gallery removal and adding are tied to edit mode. The adapter is told as well, so it can
        // stop offering removal.
        addGalleryImageContainer.setVisibility(View.GONE);
        galleryAdapter.setEditMode(false);
    }

    /**
     * The shimmer and the content are mutually exclusive. Exactly one of them is visible after
     * either helper has run.
     */
    private void showShimmer() {
        if (shimmerFrameLayout != null) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmer();
        }
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    private void hideShimmer() {
        if (shimmerFrameLayout != null) {
            shimmerFrameLayout.stopShimmer();
            shimmerFrameLayout.setVisibility(View.GONE);
        }
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads users/<uid> once with get(), without a listener, so later remote changes are not
     * reflected until the fragment loads again.
     */
    private void loadUserData() {
        showShimmer();

        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            // The uid is read again from the auth instance here rather than from userId.
            dbRef.child("users").child(currentUser.getUid()).get().addOnSuccessListener(dataSnapshot -> {
                // The user may have left the screen while the read was pending.
                if (getContext() == null) return;
                hideShimmer();
                // Three outcomes: an existing record fills the UI; a missing record for a Google
                // sign-in is seeded; any other missing record only prompts the user.
                if (dataSnapshot.exists()) {
                    updateUIWithUserData(dataSnapshot);
                } else {
                    // Scans the linked sign-in providers for the Google provider id.
                    boolean isGoogleUser = currentUser.getProviderData().stream()
                            .anyMatch(userInfo -> userInfo.getProviderId().equals("google.com"));

                    // Seeds the record with the uid, display name, email and photo URL from the
                    // auth profile, with null for a missing photo. Once the write succeeds,
                    // updateUIWithGoogleData fills those fields and opens edit mode, so the user
                    // can complete the rest.
                    if (isGoogleUser) {
                        Map<String, Object> userData = new HashMap<>();
                        userData.put("userId", currentUser.getUid());
                        userData.put("name", currentUser.getDisplayName());
                        userData.put("email", currentUser.getEmail());
                        userData.put("profileImageUrl", currentUser.getPhotoUrl() != null ? currentUser.getPhotoUrl().toString() : null);

                        dbRef.child("users").child(currentUser.getUid()).setValue(userData)
                                .addOnSuccessListener(aVoid -> updateUIWithGoogleData(currentUser))
                                .addOnFailureListener(e -> Toast.makeText(getContext(), "Failed to save user data: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                    } else {
                        // No record is created here. The first successful save creates the node
                        // with whatever fields the user entered.
                        Toast.makeText(getContext(), "Please complete your profile information", Toast.LENGTH_SHORT).show();
                    }
                }
            }).addOnFailureListener(e -> {
                if (getContext() == null) return;
                hideShimmer();
                Toast.makeText(getContext(), "Failed to load user data: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Each text field is overwritten only when its value is non-empty, so missing keys keep the
     * layout's default text. A type mismatch on any child throws during conversion. The catch then
     * skips every step after it, including the photo and the gallery.
     */
    private void updateUIWithUserData(DataSnapshot dataSnapshot) {
        try {
            String name = dataSnapshot.child("name").getValue(String.class);
            if (!TextUtils.isEmpty(name)) {
                nameEditText.setText(name);
                profileNameTv.setText(name);
            }

            String email = dataSnapshot.child("email").getValue(String.class);
            if (!TextUtils.isEmpty(email)) {
                emailEditText.setText(email);
                profileEmailTv.setText(email);
            }

            String mobile = dataSnapshot.child("mobile").getValue(String.class);
            if (!TextUtils.isEmpty(mobile)) {
                mobileEditText.setText(mobile);
            }

            String dob = dataSnapshot.child("dateOfBirth").getValue(String.class);
            if (!TextUtils.isEmpty(dob)) {
                dobEditText.setText(dob);
            }

            String address = dataSnapshot.child("location").getValue(String.class);
            if (!TextUtils.isEmpty(address)) {
                addressEditText.setText(address);
            }

            if (bioEditText != null) {
                String bio = dataSnapshot.child("bio").getValue(String.class);
                if (!TextUtils.isEmpty(bio)) {
                    bioEditText.setText(bio);
                }
            }

            if (professionEditText != null) {
                String profession = dataSnapshot.child("profession").getValue(String.class);
                if (!TextUtils.isEmpty(profession)) {
                    professionEditText.setText(profession);
                }
            }

            if (genderTextView != null) {
                String gender = dataSnapshot.child("gender").getValue(String.class);
                if (!TextUtils.isEmpty(gender)) {
                    genderTextView.setText(gender);
                }
            }

            if (interestsRecyclerView != null) {
                loadInterests(dataSnapshot);
            }

            if (purposeTextView != null && ageRangeTextView != null && maxDistanceTextView != null) {
                loadMatchingPreferences(dataSnapshot);
            }

            // Remembering the URL lets a later save without a new photo write the same
            // profileImageUrl back.
            String profileImageUrl = dataSnapshot.child("profileImageUrl").getValue(String.class);
            if (!TextUtils.isEmpty(profileImageUrl)) {
                currentProfileImageUrl = profileImageUrl;
                Glide.with(this).load(profileImageUrl).placeholder(R.drawable.ic_avatar_boy).error(R.drawable.ic_avatar_boy).centerCrop().into(profileImageView);
            }

            // Cleared first, so a reload replaces the list instead of appending to it. Entries are
            // added in the order the snapshot yields the galleryImages children, and empty values
            // are skipped.
            galleryImageUrls.clear();
            if (dataSnapshot.hasChild("galleryImages")) {
                DataSnapshot galleryImagesSnapshot = dataSnapshot.child("galleryImages");
                for (DataSnapshot imageSnapshot : galleryImagesSnapshot.getChildren()) {
                    String imageUrl = imageSnapshot.getValue(String.class);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        galleryImageUrls.add(imageUrl);
                    }
                }
            }
            // Pushes the rebuilt list into the adapter, toggles the empty message, and sizes the
            // grid.
            updateGalleryUI();

            Log.d(TAG, "Profile data loaded successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error updating UI with user data", e);
            Toast.makeText(getContext(), "Error displaying profile data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used only after a Google user's record has been seeded. It fills the name, email and photo
     * from the auth profile, then opens edit mode so the required fields can be filled in.
     */
    private void updateUIWithGoogleData(FirebaseUser user) {
        if (nameEditText != null) nameEditText.setText(user.getDisplayName());
        if (emailEditText != null) emailEditText.setText(user.getEmail());
        if (profileNameTv != null) profileNameTv.setText(user.getDisplayName());
        if (profileEmailTv != null) profileEmailTv.setText(user.getEmail());

        if (user.getPhotoUrl() != null && profileImageView != null) {
            Glide.with(this).load(user.getPhotoUrl()).placeholder(R.drawable.ic_men).error(R.drawable.ic_men).into(profileImageView);
        }

        setEditMode();
    }

    /**
     * Sets the grid height so that every row fits, because the grid does not scroll by itself. It
     * returns early for an empty list, because updateGalleryUI hides the grid in that case. Any
     * error only leaves the previous height in place.
     */
    private void adjustGalleryHeight() {
        if (galleryRecyclerView == null || galleryAdapter == null || galleryImageUrls == null) {
            return;
        }

        // The count comes from galleryImageUrls, not from the adapter, so the two are expected to
        // match.
        int itemCount = galleryImageUrls.size();
        if (itemCount == 0) {
            return;
        }

        try {
            // Cells are assumed square, each as wide as a third of the screen width minus 16 dp of
            // padding.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int recyclerViewPadding = (int) (16 * getResources().getDisplayMetrics().density);
            int availableWidth = screenWidth - recyclerViewPadding;
            int columns = 3;
            int spanSize = availableWidth / columns;

            // Example at 1080 px width and density 3: padding is 48, so 1032 px are available and
            // each cell is 344 px. Four images give ceil(4/3) = 2 rows.
            int rows = (int) Math.ceil((double) itemCount / columns);
            int itemPadding = (int) (8 * getResources().getDisplayMetrics().density);
            // Continuing the example: 8 dp is 24 px, so the height is 344*2 + 24*3 = 760 px. There
            // is one gap above each row and one below the last row.
            int totalHeight = (spanSize * rows) + (itemPadding * (rows + 1));

            ViewGroup.LayoutParams layoutParams = galleryRecyclerView.getLayoutParams();
            layoutParams.height = totalHeight;
            galleryRecyclerView.setLayoutParams(layoutParams);

            Log.d(TAG, "Gallery adjusted: " + itemCount + " images, " + rows + " rows, height: " + totalHeight + "px, itemWidth: " + spanSize + "px");
        } catch (Exception e) {
            Log.e(TAG, "Error adjusting gallery height", e);
        }
    }

    /**
     * Brings the adapter, the empty message and the add-image control in line with
     * galleryImageUrls and editMode. It is called after every load, every upload and every entry
     * into edit mode.
     */
    private void updateGalleryUI() {
        galleryAdapter.updateImages(galleryImageUrls);

        if (galleryImageUrls.isEmpty()) {
            galleryEmptyMessage.setVisibility(View.VISIBLE);
            galleryRecyclerView.setVisibility(View.GONE);
        } else {
            galleryEmptyMessage.setVisibility(View.GONE);
            galleryRecyclerView.setVisibility(View.VISIBLE);
            adjustGalleryHeight();
        }

        // Follows editMode, so calling this in view mode also hides the add control again.
        if (editMode) {
            addGalleryImageContainer.setVisibility(View.VISIBLE);
        } else {
            addGalleryImageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Checks every rule without stopping at the first failure, so the user sees all errors at
     * once. The name, date of birth and address are required, and so are the bio, profession and
     * gender when those views exist. The mobile number is not checked.
     */
    private boolean validateInputs() {
        boolean isValid = true;

        String name = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameEditText.setError("Name is required");
            isValid = false;
        }

        String email = emailEditText.getText().toString().trim();
        // The email may be left empty; when it is filled in, it must match the platform email
        // pattern.
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError("Enter a valid email");
            isValid = false;
        }

        String dob = dobEditText.getText().toString().trim();
        if (TextUtils.isEmpty(dob)) {
            // A toast is used because the date field is not focusable, so an inline error would be
            // easy to miss.
            Toast.makeText(getContext(), "Date of Birth is required", Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        String address = addressEditText.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            addressEditText.setError("Address is required");
            isValid = false;
        }

        if (bioEditText != null) {
            String bio = bioEditText.getText().toString().trim();
            if (TextUtils.isEmpty(bio)) {
                bioEditText.setError("Bio is required");
                isValid = false;
            } else if (bio.length() > 150) {
                bioEditText.setError("Bio should be less than 150 characters");
                isValid = false;
            }
        }

        if (professionEditText != null) {
            String profession = professionEditText.getText().toString().trim();
            if (TextUtils.isEmpty(profession)) {
                professionEditText.setError("Profession is required");
                isValid = false;
            }
        }

        // Gender is a TextView filled from the selection dialog, so it is reported with a toast.
        if (genderTextView != null) {
            String gender = genderTextView.getText().toString().trim();
            if (TextUtils.isEmpty(gender)) {
                Toast.makeText(getContext(), "Please select a gender", Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        }

        // Returns true only when every check above passed. toggleEditMode saves nothing otherwise.
        return isValid;
    }

    private void selectProfileImage() {
        // The picker offers a camera tile, so CAMERA is requested first. Once answered,
        // onRequestPermissionsResult calls this method again; after a denial the tile is left out.
        if (!cameraPermissionDenied && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }

        // Single-image pick. The chosen image goes straight to UCrop, and the cropped file comes
        // back through onActivityResult.
        TedImagePicker.with(getContext())
                .title("Select Profile Photo")
                .buttonText("Done")
                .backButton(R.drawable.ic_arrow_back)
                .showCameraTile(!cameraPermissionDenied)
                .start(uri -> {
                    // A millisecond timestamp gives each crop its own file in the cache directory,
                    // so an earlier crop is not overwritten while it may still be uploading.
                    Uri destinationUri = Uri.fromFile(new File(requireContext().getCacheDir(), "cropped_profile_image_" + System.currentTimeMillis() + ".jpg"));

                    // A square crop, scaled down to at most 600 by 600 pixels.
                    UCrop.of(uri, destinationUri)
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(600, 600)
                            .start(requireContext(), ViewAndEditProfileFragment.this, REQUEST_CODE_CROP_IMAGE);
                });
    }
    /**
     * Picks up to 10 images at a time and starts uploading them at once, not at save time. It is
     * reachable only through the add-image button, which is shown only in edit mode.
     */
    private void selectMultipleGalleryImages() {
        Log.d(TAG, "Launching TedImagePicker for multiple gallery images");
        Toast.makeText(getContext(), "Select images from gallery", Toast.LENGTH_SHORT).show();

        TedImagePicker.with(getContext())
                .title("Select Gallery Images")
                .buttonText("Done")
                .backButton(R.drawable.ic_arrow_back)
                .showCameraTile(true)
                .max(10, "You can select up to 10 images")
                .startMultiImage(uriList -> {
                    // A null result counts as an empty pick, and an empty pick uploads nothing.
                    selectedGalleryImages.clear();

                    if (uriList != null) {
                        selectedGalleryImages.addAll(uriList);
                    }

                    if (!selectedGalleryImages.isEmpty()) {
                        Log.d(TAG, "Selected " + selectedGalleryImages.size() + " gallery images");
                        Toast.makeText(getContext(), "Selected " + selectedGalleryImages.size() + " images", Toast.LENGTH_SHORT).show();

                        uploadMultipleGalleryImages();
                    }
                });
    }

    private void uploadMultipleGalleryImages() {
        // Returns without touching pendingUploads when there is nothing to upload, so the counter
        // only counts real uploads.
        if (getContext() == null || selectedGalleryImages.isEmpty()) return;

        Toast.makeText(getContext(), "Uploading " + selectedGalleryImages.size() + " images...", Toast.LENGTH_SHORT).show();

        // Each batch adds its size and each callback lowers the counter by one, so a batch started
        // before the last one finishes adds to what is still pending.
        pendingUploads += selectedGalleryImages.size();

        // The uploads run concurrently. Their URLs are appended in the order they finish, not in
        // the order they were picked.
        for (Uri imageUri : selectedGalleryImages) {
            uploadSingleGalleryImage(imageUri);
        }
    }

    /**
     * Uploads one file under gallery/<userId>/. Both callbacks post to the UI thread, so
     * galleryImageUrls and pendingUploads are changed only there.
     */
    private void uploadSingleGalleryImage(Uri imageUri) {
        if (getContext() == null || imageUri == null) return;

        String galleryPath = "gallery/" + userId + "/";

        FirebaseStorageUtils.uploadImage(getContext(), imageUri, galleryPath, userId, new FirebaseStorageUtils.UploadCallback() {
            @Override
            public void onSuccess(String imageUrl) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Log.d(TAG, "Gallery image uploaded successfully: " + imageUrl);

                        // The image appears in the grid at once, but it reaches the database only
                        // with the next successful save.
                        galleryImageUrls.add(imageUrl);
                        updateGalleryUI();

                        // Lowered on both success and failure, so the counter reaches zero even if
                        // some uploads fail. Example: three picks, one failure, and the count
                        // still goes 3, 2, 1, 0.
                        pendingUploads--;

                        // Only a success that brings the counter to zero shows this toast. When a
                        // failure is the last callback, no toast appears.
                        if (pendingUploads == 0) {
                            Toast.makeText(getContext(), "All images uploaded successfully", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Log.e(TAG, "Failed to upload gallery image: " + errorMessage);
                        Toast.makeText(getContext(), "Failed to upload image: " + errorMessage, Toast.LENGTH_SHORT).show();

                        pendingUploads--;
                    });
                }
            }
        });
    }

    private void usePlaceholderImage() {
        if (getActivity() == null) return;

        new AlertDialog.Builder(getActivity())
                .setTitle("Use Placeholder Image?")
                .setMessage("It appears that image upload to Firebase Storage failed. Would you like to use a placeholder image instead?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    String placeholderUrl = "https://i.imgur.com/DvpvklR.png";
                    currentProfileImageUrl = placeholderUrl;
                    Toast.makeText(getContext(), "Using placeholder image", Toast.LENGTH_SHORT).show();
                    Glide.with(this).load(placeholderUrl).placeholder(R.drawable.ic_avatar_boy).into(profileImageView);
                    saveProfileData();
                })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Uploads selectedImageUri under profile/. On success it saves with the new URL; on failure it
     * re-enables the toggle, keeping edit mode and the selected file for a retry.
     */
    private void uploadProfileImageToFirebase() {
        if (getContext() == null || selectedImageUri == null) return;

        Toast.makeText(getContext(), "Uploading profile image...", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "Image URI to upload: " + selectedImageUri);

        // Only logs the MIME type. An error here does not stop the upload.
        try {
            String mimeType = getActivity().getContentResolver().getType(selectedImageUri);
            Log.d(TAG, "Image MIME type: " + mimeType);
        } catch (Exception e) {
            Log.e(TAG, "Error getting MIME type: " + e.getMessage());
        }

        FirebaseStorageUtils.uploadImage(getContext(), selectedImageUri, "profile/", userId, new FirebaseStorageUtils.UploadCallback() {
            @Override
            public void onSuccess(String imageUrl) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Log.d(TAG, "Profile image uploaded successfully: " + imageUrl);
                        // Set before saveProfileData, which reads this field to fill
                        // profileImageUrl.
                        currentProfileImageUrl = imageUrl;
                        saveProfileData();
                    });
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Log.e(TAG, "Failed to upload profile image: " + errorMessage);
                        Toast.makeText(getContext(), "Failed to upload profile image: " + errorMessage, Toast.LENGTH_SHORT).show();
                        // Without this, the toggle would stay disabled after a failed upload,
                        // because toggleEditMode turned it off.
                        editToggleButton.setEnabled(true);
                    });
                }
            }
        });
    }

    /**
     * Builds one update map from the trimmed field values and sends it to users/<userId>. On
     * success, it deletes dropped gallery files and returns to view mode. On failure, it keeps
     * edit mode so the user can retry.
     */
    private void saveProfileData() {
        Toast.makeText(getContext(), "Saving profile...", Toast.LENGTH_SHORT).show();

        Map<String, Object> updatedData = new HashMap<>();
        updatedData.put("name", nameEditText.getText().toString().trim());
        updatedData.put("email", emailEditText.getText().toString().trim());
        updatedData.put("mobile", mobileEditText.getText().toString().trim());
        updatedData.put("dateOfBirth", dobEditText.getText().toString().trim());
        updatedData.put("location", addressEditText.getText().toString().trim());
        // Save time in epoch milliseconds, written with every update.
        updatedData.put("updatedAt", System.currentTimeMillis());

        if (bioEditText != null) {
            updatedData.put("bio", bioEditText.getText().toString().trim());
        }

        if (professionEditText != null) {
            updatedData.put("profession", professionEditText.getText().toString().trim());
        }

        if (genderTextView != null) {
            updatedData.put("gender", genderTextView.getText().toString().trim());
        }

        // The preferences are parsed back from the text that loadMatchingPreferences and the edit
        // dialogs produce. Changing that display format would break this parsing.
        if (purposeTextView != null && ageRangeTextView != null && maxDistanceTextView != null) {
            Map<String, Object> matchPreferences = new HashMap<>();
            matchPreferences.put("purpose", purposeTextView.getText().toString().trim());

            String ageRange = ageRangeTextView.getText().toString().trim();
            try {
                // Example: "18 - 50 years" splits on " - " into "18" and "50 years".
                String[] parts = ageRange.split(" - ");
                if (parts.length >= 2) {
                    int minAge = Integer.parseInt(parts[0].trim());
                    // Continuing the example, "50 years" split on a space gives "50". If either
                    // number fails to parse, both age keys are left out, while purpose and
                    // distance are still saved.
                    int maxAge = Integer.parseInt(parts[1].split(" ")[0].trim());
                    matchPreferences.put("minAge", minAge);
                    matchPreferences.put("maxAge", maxAge);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing age range for saving", e);
            }

            String distance = maxDistanceTextView.getText().toString().trim();
            try {
                // Example: "50 km" gives 50. Text that does not start with a number leaves
                // maxDistance out of the map.
                int maxDistance = Integer.parseInt(distance.split(" ")[0].trim());
                matchPreferences.put("maxDistance", maxDistance);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing distance for saving", e);
            }

            updatedData.put("matchingPreferences", matchPreferences);
        }

        // When no URL is known, the key is left out of the map.
        if (currentProfileImageUrl != null) {
            updatedData.put("profileImageUrl", currentProfileImageUrl);
        }

        // The list is flattened to keys image0, image1 and so on, in list order. For example, [a,
        // b] becomes {image0: a, image1: b}.
        if (!galleryImageUrls.isEmpty()) {
            Map<String, Object> galleryImagesMap = new HashMap<>();
            for (int i = 0; i < galleryImageUrls.size(); i++) {
                galleryImagesMap.put("image" + i, galleryImageUrls.get(i));
            }
            updatedData.put("galleryImages", galleryImagesMap);
        } else {
            // When the list is empty, galleryImages is set to null in the update map.
            updatedData.put("galleryImages", null);
        }

        // The files of removed images that this save drops from the database.
        List<String> removedImages = new ArrayList<>(removedGalleryImages);
        removedImages.removeAll(galleryImageUrls);

        Log.d(TAG, "Saving profile data: " + updatedData);

        // Uses the userId captured in onCreate, not the current auth user at save time.
        String userPath = "users/" + userId;
        FirebaseUtils.updateDatabase(userPath, updatedData, new FirebaseUtils.DatabaseCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Profile updated successfully");
                // Deletion waits for the database write, so a failed save never leaves a stored
                // URL pointing at a deleted file. Each URL is taken off the pending list before
                // its delete starts, and a failed delete is not retried.
                for (String imageUrl : removedImages) {
                    removedGalleryImages.remove(imageUrl);
                    FirebaseStorageUtils.deleteImage(imageUrl, new FirebaseStorageUtils.DeleteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Image deleted from Firebase Storage: " + imageUrl);
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            Log.e(TAG, "Failed to delete image: " + errorMessage);
                        }
                    });
                }
                // The user may have left the screen while the save was pending.
                if (getContext() == null) return;
                Toast.makeText(getContext(), "Profile updated successfully", Toast.LENGTH_SHORT).show();
                profileNameTv.setText(nameEditText.getText().toString().trim());
                // Cleared so that the next save does not upload the same photo again.
                selectedImageUri = null;
                selectedGalleryImages.clear();
                // The switch back to view mode and the icon reset happen only after the write has
                // been confirmed.
                setViewMode();
                editToggleButton.setImageResource(R.drawable.ic_edit);
                editToggleButton.setEnabled(true);
            }

            @Override
            public void onFailure(String errorMessage) {
                // The removed-image list is kept, so a later successful save still deletes those
                // files.
                Log.e(TAG, "Error updating profile: " + errorMessage);
                if (getContext() == null) return;
                Toast.makeText(getContext(), "Failed to update profile: " + errorMessage, Toast.LENGTH_SHORT).show();
                editToggleButton.setEnabled(true);
            }
        });
    }

    /**
     * Shows the interests list as a read-only chip layout. Empty strings are skipped, and an empty
     * list shows the empty message instead. Each load builds a new adapter, and any error is only
     * logged.
     */
    private void loadInterests(DataSnapshot dataSnapshot) {
        try {
            List<String> interests = new ArrayList<>();
            if (dataSnapshot.hasChild("interests")) {
                DataSnapshot interestsSnapshot = dataSnapshot.child("interests");
                for (DataSnapshot interestSnapshot : interestsSnapshot.getChildren()) {
                    String interest = interestSnapshot.getValue(String.class);
                    if (!TextUtils.isEmpty(interest)) {
                        interests.add(interest);
                    }
                }
            }

            if (interests.isEmpty()) {
                interestsEmptyMessage.setVisibility(View.VISIBLE);
                interestsRecyclerView.setVisibility(View.GONE);
            } else {
                interestsEmptyMessage.setVisibility(View.GONE);
                interestsRecyclerView.setVisibility(View.VISIBLE);

                // The flexbox layout manager wraps the chips across lines instead of using fixed
                // columns.
                InterestDisplayAdapter adapter = new InterestDisplayAdapter(getContext(), interests);
                FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
                interestsRecyclerView.setLayoutManager(flexboxLayoutManager);
                interestsRecyclerView.setAdapter(adapter);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading interests", e);
        }
    }

    /**
     * Fills the purpose, age range and distance only when the values exist. A missing part keeps
     * the layout's default text.
     */
    private void loadMatchingPreferences(DataSnapshot dataSnapshot) {
        try {
            if (dataSnapshot.hasChild("matchingPreferences")) {
                DataSnapshot preferencesSnapshot = dataSnapshot.child("matchingPreferences");

                String purpose = preferencesSnapshot.child("purpose").getValue(String.class);
                if (!TextUtils.isEmpty(purpose)) {
                    purposeTextView.setText(purpose);
                }

                // Both ages are needed; when only one is stored, the range text is left unchanged.
                Integer minAge = preferencesSnapshot.child("minAge").getValue(Integer.class);
                Integer maxAge = preferencesSnapshot.child("maxAge").getValue(Integer.class);
                if (minAge != null && maxAge != null) {
                    // Example: minAge 18 and maxAge 50 display as "18 - 50 years". saveProfileData
                    // and the age dialog both parse this exact shape.
                    ageRangeTextView.setText(minAge + " - " + maxAge + " years");
                }

                Integer maxDistance = preferencesSnapshot.child("maxDistance").getValue(Integer.class);
                if (maxDistance != null) {
                    maxDistanceTextView.setText(maxDistance + " km");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading matching preferences", e);
        }
    }

    /**
     * Does nothing outside edit mode, even though setViewMode leaves this listener attached. The
     * selection only changes the TextView; it reaches the database at the next save.
     */
    private void openGenderSelection() {
        if (getActivity() == null || !editMode) return;

        String[] genders = {"Male", "Female", "Other"};

        new AlertDialog.Builder(getActivity())
                .setTitle("Select Gender")
                .setItems(genders, (dialog, which) -> {
                    String selectedGender = genders[which];
                    genderTextView.setText(selectedGender);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Called on every entry into edit mode. setOnClickListener replaces the previous listener, so
     * the listeners do not pile up. Each listener returns at once outside edit mode.
     */
    private void setupMatchPreferencesEdit() {
        if (purposeTextView != null) {
            purposeTextView.setOnClickListener(v -> {
                if (!editMode || getActivity() == null) return;

                String[] purposes = {"Love", "Friends", "Business"};

                new AlertDialog.Builder(getActivity())
                        .setTitle("Select Purpose")
                        .setItems(purposes, (dialog, which) -> {
                            String selectedPurpose = purposes[which];
                            purposeTextView.setText(selectedPurpose);
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                        .show();
            });
        }

        if (ageRangeTextView != null) {
            ageRangeTextView.setOnClickListener(v -> {
                if (!editMode || getActivity() == null) return;

                // Starts from the range shown. Text it cannot parse falls back to 18 and 50. When
                // the first number parses but the second does not, only the maximum falls back.
                String currentRange = ageRangeTextView.getText().toString();
                int minAge = 18, maxAge = 50;

                try {
                    String[] parts = currentRange.split(" - ");
                    if (parts.length >= 1) {
                        minAge = Integer.parseInt(parts[0].trim());
                    }
                    if (parts.length >= 2) {
                        maxAge = Integer.parseInt(parts[1].split(" ")[0].trim());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing age range", e);
                }

                // The dialog views come from dialog_age_range, and the slider bounds are set
                // there.
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_age_range, null);
                RangeSlider ageRangeSlider = dialogView.findViewById(R.id.age_range_slider);
                TextView minAgeText = dialogView.findViewById(R.id.min_age_text);
                TextView maxAgeText = dialogView.findViewById(R.id.max_age_text);

                // The parsed ages are passed to the slider unchecked, so they must fit the range
                // set in dialog_age_range.
                ageRangeSlider.setValues((float) minAge, (float) maxAge);
                minAgeText.setText(String.valueOf(minAge));
                maxAgeText.setText(String.valueOf(maxAge));

                // Updates the labels live. Nothing is applied until Save.
                ageRangeSlider.addOnChangeListener((slider, value, fromUser) -> {
                    List<Float> values = slider.getValues();
                    if (values.size() >= 2) {
                        minAgeText.setText(String.valueOf(Math.round(values.get(0))));
                        maxAgeText.setText(String.valueOf(Math.round(values.get(1))));
                    }
                });

                new AlertDialog.Builder(getActivity())
                        .setTitle("Set Age Range")
                        .setView(dialogView)
                        .setPositiveButton("Save", (dialog, which) -> {
                            // The slider floats are rounded, so 24.6 becomes 25. The text is
                            // written in the same "min - max years" form that saveProfileData
                            // parses.
                            List<Float> values = ageRangeSlider.getValues();
                            if (values.size() >= 2) {
                                int newMinAge = Math.round(values.get(0));
                                int newMaxAge = Math.round(values.get(1));
                                ageRangeTextView.setText(newMinAge + " - " + newMaxAge + " years");
                            }
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                        .show();
            });
        }

        if (maxDistanceTextView != null) {
            maxDistanceTextView.setOnClickListener(v -> {
                if (!editMode || getActivity() == null) return;

                String currentDistance = maxDistanceTextView.getText().toString();
                // Falls back to 50 when the text shown does not start with a number.
                int distance = 50;

                try {
                    distance = Integer.parseInt(currentDistance.split(" ")[0].trim());
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing distance", e);
                }

                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_distance, null);
                Slider distanceSlider = dialogView.findViewById(R.id.distance_slider);
                TextView distanceText = dialogView.findViewById(R.id.distance_text);

                // As with the age slider, the parsed value must fit the range that dialog_distance
                // sets.
                distanceSlider.setValue(distance);
                distanceText.setText(distance + " km");

                distanceSlider.addOnChangeListener((slider, value, fromUser) -> {
                    distanceText.setText(Math.round(value) + " km");
                });

                new AlertDialog.Builder(getActivity())
                        .setTitle("Set Maximum Distance")
                        .setView(dialogView)
                        .setPositiveButton("Save", (dialog, which) -> {
                            // Rounded and written as "<n> km", the form that saveProfileData
                            // parses back.
                            int newDistance = Math.round(distanceSlider.getValue());
                            maxDistanceTextView.setText(newDistance + " km");
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                        .show();
            });
        }
    }

    /**
     * Opens the date sheet as a child fragment. The chosen text goes verbatim into the date field,
     * and from there into dateOfBirth at save.
     */
    private void openDatePicker() {
        // Check if fragment is attached to an activity
        if (isAdded() && getActivity() != null) {
            DatePickerBottomSheet bottomSheet = new DatePickerBottomSheet();
            bottomSheet.setOnDateSelectedListener(date -> dobEditText.setText(date));
            bottomSheet.show(getChildFragmentManager(), "datePicker");
            Log.d(TAG, "Opening date picker in viewAndEditProfileFragment");
        } else {
            Log.e(TAG, "Cannot show date picker - fragment not attached to activity");
        }
    }

    /**
     * Unlocks the inputs and attaches the gender and preference listeners. It also turns on the
     * gallery adapter's edit mode and refreshes the gallery controls. It is called from the toggle
     * and from the Google seeding path.
     */
    private void setEditMode() {
        editMode = true;
        titleTextView.setText("Edit Profile");

        if (editProfileImageButton != null) {
            editProfileImageButton.setVisibility(View.VISIBLE);
        }

        nameEditText.setEnabled(true);
        emailEditText.setEnabled(true);
        mobileEditText.setEnabled(true);
        dobLayout.setEnabled(true);
        dobEditText.setClickable(true);
        addressEditText.setEnabled(true);

        if (bioEditText != null) {
            bioEditText.setEnabled(true);
        }

        if (professionEditText != null) {
            professionEditText.setEnabled(true);
        }

        if (genderLayout != null) {
            genderLayout.setEnabled(true);
            genderLayout.setClickable(true);
            // The listener is attached here, not in onCreateView, so gender can only be picked
            // after edit mode has been entered at least once.
            genderLayout.setOnClickListener(v -> openGenderSelection());
        }

        if (matchPreferencesContainer != null) {
            matchPreferencesContainer.setVisibility(View.VISIBLE);
            // Attaches the preference dialogs only when the container exists, and shows it only in
            // edit mode.
            setupMatchPreferencesEdit();
        }

        if (addGalleryImageContainer != null) {
            addGalleryImageContainer.setVisibility(View.VISIBLE);
            Log.d(TAG, "Add gallery container set to VISIBLE");

            if (addGalleryImageButton != null) {
                addGalleryImageButton.setClickable(true);
                addGalleryImageButton.setEnabled(true);
                Log.d(TAG, "Add gallery button enabled and clickable");
            } else {
                Log.e(TAG, "Add gallery button is null!");
            }
        } else {
            Log.e(TAG, "Add gallery container is null!");
        }

        galleryAdapter.setEditMode(true);
        // Re-applies the empty message, the grid height and the add-control visibility for edit
        // mode.
        updateGalleryUI();

        Toast.makeText(getContext(), "Edit mode enabled", Toast.LENGTH_SHORT).show();
    }
}
