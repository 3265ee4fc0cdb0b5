/*
 * Collects the user's matching preferences in one step of the profile setup flow: an age range, a
 * maximum distance in km, and one of three purposes chosen by tapping a card. onCreateView wires
 * the sliders to their labels, restores earlier choices from the host AddProfileDetailsActivity's
 * "matchingPreferences" map, and sets the Create Profile handler. That handler checks that earlier
 * steps are done and that a purpose is picked, then writes the map back to the activity and marks
 * step 3 complete. It then uploads the selected image, if there is one, before asking the activity
 * to save all profile data. selectPurpose and resetCardStates share the three card fields and the
 * selectedPurpose field, which the handler reads.
 */
package com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brilevan.heshe.DataBases.FirebaseStorageUtils;
import com.brilevan.heshe.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdealMatchFragment extends Fragment {

    private static final String TAG = "idealMatchFragment";
    /**
     * All view fields are filled in onCreateView, and every other method reads them, so none of
     * those methods can run before the views exist.
     */
    private RangeSlider ageRangeSlider;
    private Slider distanceSlider;
    private TextView distanceText;
    private TextView minAgeText;
    private TextView maxAgeText;
    private AppCompatButton continueButton;
    private ProgressBar progressBar;

    // Interest selection cards
    private MaterialCardView loveCard;
    private MaterialCardView friendsCard;
    private MaterialCardView businessCard;

    // Store selected purpose
    private String selectedPurpose = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is not attached here because the fragment manager adds it to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_ideal_match, container, false);

        // Initialize UI components
        ageRangeSlider = view.findViewById(R.id.age_range_slider);
        distanceSlider = view.findViewById(R.id.distance_slider);
        continueButton = view.findViewById(R.id.continue_button_ideal_selection);
        minAgeText = view.findViewById(R.id.min_age_text);
        maxAgeText = view.findViewById(R.id.max_age_text);
        distanceText = view.findViewById(R.id.distance_text);
        progressBar = view.findViewById(R.id.progressBarIdealMatch);

        // Initialize interest cards
        loveCard = view.findViewById(R.id.loveCard);
        friendsCard = view.findViewById(R.id.friendsCard);
        businessCard = view.findViewById(R.id.businessCard);

        // Set up age range slider
        ageRangeSlider.setValues(25f, 35f); // Default values
        // The labels are set by hand here because the change listener is only registered on the
        // next line, after these default values were set.
        updateAgeRangeText(25f, 35f);
        ageRangeSlider.addOnChangeListener((slider, value, fromUser) -> {
            List<Float> values = slider.getValues();
            // The size check guards the index reads against a slider that holds fewer than two
            // thumbs.
            if (values.size() >= 2) {
                float minAge = values.get(0);
                float maxAge = values.get(1);
                updateAgeRangeText(minAge, maxAge);
            }
        });

        // Set up distance slider
        distanceSlider.setValue(50f); // Default value
        // As with the age range, the label is set by hand because the listener is added only after
        // the default value.
        updateDistanceText(50f);
        distanceSlider.addOnChangeListener((slider, value, fromUser) -> {
            updateDistanceText(value);
        });

        // Set up interest card click listeners
        setupInterestCards();

        // Change button text to "Create Profile"
        continueButton.setText("Create Profile");

        // Get the current activity
        if (getActivity() instanceof AddProfileDetailsActivity) {
            // The restore block runs only inside AddProfileDetailsActivity; under any other host
            // the sliders keep their defaults and no card is selected.
            AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();

            // Load previously set values if available: they are kept in the "matchingPreferences"
            // map that the Create Profile button stores.
            Object savedPreferences = activity.getProfileData("matchingPreferences");
            // A missing or non-map entry, as on the first visit, becomes an empty map, so every
            // lookup below returns null, no check passes and the defaults stay.
            Map<?, ?> preferences = savedPreferences instanceof Map ? (Map<?, ?>) savedPreferences : new HashMap<>();
            Object minAgeObj = preferences.get("minAge");
            Object maxAgeObj = preferences.get("maxAge");
            Object maxDistanceObj = preferences.get("maxDistance");
            Object purposeObj = preferences.get("purpose");

            // Each value is restored only when it is held as an Integer under its key in that map.
            // Any other type, or a missing key, leaves the defaults set above.
            if (minAgeObj instanceof Integer && maxAgeObj instanceof Integer) {
                int minAge = (Integer) minAgeObj;
                int maxAge = (Integer) maxAgeObj;
                ageRangeSlider.setValues((float) minAge, (float) maxAge);
                updateAgeRangeText(minAge, maxAge);
            }

            if (maxDistanceObj instanceof Integer) {
                int maxDistance = (Integer) maxDistanceObj;
                distanceSlider.setValue(maxDistance);
                updateDistanceText(maxDistance);
            }

            if (purposeObj instanceof String) {
                String purpose = (String) purposeObj;
                // Matching is exact and case-sensitive, so any other string leaves no card
                // highlighted and selectedPurpose null, and the user must tap a card again.
                if (purpose.equals("Love")) {
                    selectPurpose("Love", loveCard);
                } else if (purpose.equals("Friends")) {
                    selectPurpose("Friends", friendsCard);
                } else if (purpose.equals("Business")) {
                    selectPurpose("Business", businessCard);
                }
            }
        }

        // Save matching preferences when continue button is clicked
        continueButton.setOnClickListener(v -> {
            // Under any host other than AddProfileDetailsActivity, a click does nothing at all.
            if (getActivity() instanceof AddProfileDetailsActivity) {
                AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();

                // Check if all previous steps are completed
                if (!activity.arePreviousStepsCompleted(3)) {
                    // Show prompt about incomplete steps
                    activity.showStepIncompletePrompt(3);
                    // 3 is this step's index; the prompt shown is left to the activity.
                    return;
                }

                // Validate purpose selection
                if (selectedPurpose == null) {
                    // The toast is skipped when the fragment is no longer attached, because
                    // getContext then returns null.
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, "Please select what you're interested in", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Disable button and show progress
                continueButton.setEnabled(false);
                continueButton.setText("");
                continueButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // Save age range and distance preferences
                List<Float> ageValues = ageRangeSlider.getValues();
                // Float slider values are rounded to whole numbers, for example a thumb at 24.6 is
                // stored as 25 and 35.4 as 35.
                int minAge = Math.round(ageValues.get(0));
                int maxAge = Math.round(ageValues.get(1));
                int maxDistance = Math.round(distanceSlider.getValue());

                // Create a map for all matching preferences
                Map<String, Object> matchPreferences = new HashMap<>();
                matchPreferences.put("minAge", minAge);
                matchPreferences.put("maxAge", maxAge);
                matchPreferences.put("maxDistance", maxDistance);
                matchPreferences.put("purpose", selectedPurpose);

                // Save to the activity
                activity.addProfileData("matchingPreferences", matchPreferences);

                // Mark this step as completed
                activity.setStepCompleted(3, true);

                // Upload the image if available
                Uri selectedImageUri = activity.getSelectedImageUri();
                // With an image, the save runs only after a successful upload; without one, the
                // save runs at once with the same success and failure handling.
                if (selectedImageUri != null) {
                    String userId = activity.getRegisteredUserId();
                    // The folder and the registered user id are passed separately to the upload
                    // helper.
                    String storagePath = "profile/";

                    // Upload the image
                    FirebaseStorageUtils.uploadImage(getContext(), selectedImageUri, storagePath, userId, new FirebaseStorageUtils.UploadCallback() {
                        @Override
                        public void onSuccess(String imageUrl) {
                            // Save the image URL to the profile data
                            activity.addProfileData("profileImageUrl", imageUrl);

                            // Save all data to Firebase
                            activity.saveProfileDataToFirebase(new AddProfileDetailsActivity.OnProfileSaveListener() {
                                @Override
                                public void onSuccess() {
                                    Log.d(TAG, "Profile data saved to Firebase successfully");
                                    // Callbacks arrive after the upload or save finishes, when the
                                    // fragment may have been detached, so the context is checked
                                    // before each toast.
                                    Context context = getContext();
                                    if (context != null) {
                                        Toast.makeText(context, "Profile completed successfully!", Toast.LENGTH_SHORT).show();
                                    }
                                    // Enable button and hide progress
                                    continueButton.setEnabled(true);
                                    continueButton.setText("Create Profile");
                                    progressBar.setVisibility(View.GONE);
                                    // Move to the next step
                                    activity.nextStep();
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    // On failure the button comes back and the progress bar hides;
                                    // a retry runs the whole handler again, including the image
                                    // upload.
                                    Log.e(TAG, "Failed to save profile data: " + errorMessage);
                                    Context context = getContext();
                                    if (context != null) {
                                        Toast.makeText(context, "Failed to save profile: " + errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                    // Re-enable button and hide progress
                                    continueButton.setEnabled(true);
                                    continueButton.setText("Create Profile");
                                    continueButton.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            // When the upload fails, the profile save is never attempted.
                            Log.e(TAG, "Failed to upload profile image: " + errorMessage);
                            Context context = getContext();
                            if (context != null) {
                                Toast.makeText(context, "Failed to upload profile image: " + errorMessage, Toast.LENGTH_SHORT).show();
                            }
                            // Re-enable button and hide progress
                            continueButton.setEnabled(true);
                            continueButton.setText("Create Profile");
                            continueButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // No image to upload, save other data to Firebase
                    activity.saveProfileDataToFirebase(new AddProfileDetailsActivity.OnProfileSaveListener() {
                        @Override
                        public void onSuccess() {
                            // Same handling as the save after an upload, used when no image was
                            // chosen.
                            Log.d(TAG, "Profile data saved to Firebase successfully");
                            Context context = getContext();
                            if (context != null) {
                                Toast.makeText(context, "Profile completed successfully!", Toast.LENGTH_SHORT).show();
                            }
                            // Enable button and hide progress
                            continueButton.setEnabled(true);
                            continueButton.setText("Create Profile");
                            progressBar.setVisibility(View.GONE);
                            // Move to the next step
                            activity.nextStep();
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            // A failed save leaves the preferences and the step flag set in the
                            // activity, and shows the button again so the user can retry.
                            Log.e(TAG, "Failed to save profile data: " + errorMessage);
                            Context context = getContext();
                            if (context != null) {
                                Toast.makeText(context, "Failed to save profile: " + errorMessage, Toast.LENGTH_SHORT).show();
                            }
                            // Re-enable button and hide progress
                            continueButton.setEnabled(true);
                            continueButton.setText("Create Profile");
                            continueButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        return view;
    }

    /**
     * Set up click listeners for the interest cards
     */
    private void setupInterestCards() {
        // Each card passes its own purpose string and itself, so selectPurpose can highlight the
        // right card.
        loveCard.setOnClickListener(v -> {
            selectPurpose("Love", loveCard);
        });

        friendsCard.setOnClickListener(v -> {
            selectPurpose("Friends", friendsCard);
        });

        businessCard.setOnClickListener(v -> {
            selectPurpose("Business", businessCard);
        });

        // Initialize all cards to unselected state
        resetCardStates();
    }

    /**
     * Handle purpose selection
     */
    private void selectPurpose(String purpose, MaterialCardView selectedCard) {
        // Reset all cards to unselected state
        resetCardStates();

        // Highlight the selected card
        selectedCard.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        // Stroke width 4 marks the chosen card, against width 1 for the others in resetCardStates.
        selectedCard.setStrokeWidth(4);
        selectedCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryTransparent));

        // Store the selected purpose
        selectedPurpose = purpose;
        // selectedPurpose now holds one of "Love", "Friends" or "Business"; the Create Profile
        // handler refuses to continue while it is still null.
        Log.d(TAG, "Selected purpose: " + selectedPurpose);
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, purpose + " selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reset all cards to the default state
     */
    private void resetCardStates() {
        // requireContext throws if the fragment is not attached; the calls here come from
        // onCreateView and from card clicks, when it is attached.
        int defaultStrokeColor = ContextCompat.getColor(requireContext(), R.color.grey);
        int defaultBackgroundColor = ContextCompat.getColor(requireContext(), R.color.white);

        loveCard.setStrokeColor(defaultStrokeColor);
        loveCard.setStrokeWidth(1);
        loveCard.setCardBackgroundColor(defaultBackgroundColor);

        friendsCard.setStrokeColor(defaultStrokeColor);
        friendsCard.setStrokeWidth(1);
        friendsCard.setCardBackgroundColor(defaultBackgroundColor);

        businessCard.setStrokeColor(defaultStrokeColor);
        businessCard.setStrokeWidth(1);
        businessCard.setCardBackgroundColor(defaultBackgroundColor);
    }

    private void updateAgeRangeText(float minAge, float maxAge) {
        // Labels show rounded whole years, for example 25.4 shows as 25.
        minAgeText.setText(String.valueOf(Math.round(minAge)));
        maxAgeText.setText(String.valueOf(Math.round(maxAge)));
    }

    private void updateDistanceText(float distance) {
        // Math.round of a float gives an int that matches %d, for example 37.5 shows as "38 km".
        distanceText.setText(String.format("%d km", Math.round(distance)));
    }

    /**
     * Save matching preferences to the activity's data storage
     */
    private void saveMatchingPreferences() {
        // Unlike the button handler, this stores purpose only when one is chosen, and it does not
        // check steps, mark the step complete or save anything remotely.
        if (getActivity() instanceof AddProfileDetailsActivity) {
            AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();

            // Any exception from reading the sliders or storing the map is logged and swallowed,
            // leaving the activity's earlier entry unchanged.
            try {
                List<Float> ageValues = ageRangeSlider.getValues();
                int minAge = Math.round(ageValues.get(0));
                int maxAge = Math.round(ageValues.get(1));

                int maxDistance = Math.round(distanceSlider.getValue());

                // Create a map for all matching preferences
                Map<String, Object> matchingPreferences = new HashMap<>();
                matchingPreferences.put("minAge", minAge);
                matchingPreferences.put("maxAge", maxAge);
                matchingPreferences.put("maxDistance", maxDistance);

                // Add selected purpose if available
                if (selectedPurpose != null) {
                    matchingPreferences.put("purpose", selectedPurpose);
                }

                // Store as a single entry in profile data
                activity.addProfileData("matchingPreferences", matchingPreferences);

                Log.d(TAG, "Matching preferences saved locally: minAge=" + minAge + ", maxAge=" + maxAge +
                        ", maxDistance=" + maxDistance + ", purpose=" + selectedPurpose);
            } catch (Exception e) {
                Log.e(TAG, "Error saving matching preferences", e);
            }
        }
    }
}
