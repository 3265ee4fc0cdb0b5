package com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.DataBases.FirebaseUtils;
import com.brilevan.heshe.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The profile wizard shown after registration: step 1 details (with the gender pick, which lives
 * here and reaches AddProfileDetailFragment as the "genderResult" fragment result), step 2
 * interests and step 3 ideal match. The steps keep everything they collect in profileData, which
 * is saved to users/<uid> at the end.
 */
public class AddProfileDetailsActivity extends AppCompatActivity {

    private static final String TAG = "addProfileDetailsActivity";
    private static final int STEP_COUNT = 3;
    private static final String[] STEP_NAMES = {"Details", "Interests", "Ideal match"};

    private String userId;
    private final Map<String, Object> profileData = new HashMap<>();
    private Uri selectedImageUri;
    // Index 0 is unused so that step numbers index it directly.
    private final boolean[] stepCompleted = new boolean[STEP_COUNT + 1];
    private int currentStep = 0;

    private TextView stepTitleText;
    private TextView[] stepViews;
    private LinearLayout genderLayout;
    private OnBackPressedCallback previousStepCallback;

    public interface OnProfileSaveListener {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_profile_details);

        userId = getIntent().getStringExtra("USER_ID");

        stepTitleText = findViewById(R.id.step_title);
        stepViews = new TextView[]{
                findViewById(R.id.step_one),
                findViewById(R.id.step_two),
                findViewById(R.id.step_three)
        };
        genderLayout = findViewById(R.id.gender_layout);

        // The indicator lets the user look at any step; each step's Next refuses to go on while
        // an earlier step is unfinished.
        for (int i = 0; i < stepViews.length; i++) {
            final int step = i + 1;
            stepViews[i].setOnClickListener(v -> showStep(step));
        }

        RadioGroup genderGroup = findViewById(R.id.gender_group);
        genderGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String gender;
            if (checkedId == R.id.gender_male) {
                gender = "Male";
            } else if (checkedId == R.id.gender_female) {
                gender = "Female";
            } else if (checkedId == R.id.gender_other) {
                gender = "Other";
            } else {
                return;
            }
            addProfileData("gender", gender);
            sendGenderResult();
        });

        // Back goes to the previous step; on step 1 it leaves the wizard as usual.
        previousStepCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                showStep(currentStep - 1);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, previousStepCallback);
        findViewById(R.id.back_button).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        showStep(1);
    }

    private void showStep(int step) {
        if (step < 1 || step > STEP_COUNT || step == currentStep) {
            return;
        }
        currentStep = step;

        Fragment fragment;
        if (step == 1) {
            fragment = new AddProfileDetailFragment();
        } else if (step == 2) {
            fragment = new InterestSelectionFragment();
        } else {
            fragment = new IdealMatchFragment();
        }
        // commitNow, so that a gender result sent below reaches the new step 1 fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitNow();

        stepTitleText.setText("Step " + step + " of " + STEP_COUNT + ": " + STEP_NAMES[step - 1]);
        for (int i = 0; i < stepViews.length; i++) {
            boolean selected = i == step - 1;
            stepViews[i].setBackgroundResource(selected ? R.drawable.tab_selected_bg : R.drawable.tab_unselected_bg);
            stepViews[i].setTextColor(ContextCompat.getColor(this, selected ? R.color.white : R.color.dark_grey));
        }
        genderLayout.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        previousStepCallback.setEnabled(step > 1);

        // A new step 1 fragment knows no gender until it is sent again.
        if (step == 1 && profileData.get("gender") != null) {
            sendGenderResult();
        }
    }

    private void sendGenderResult() {
        Bundle result = new Bundle();
        result.putString("gender", (String) profileData.get("gender"));
        getSupportFragmentManager().setFragmentResult("genderResult", result);
    }

    public String getRegisteredUserId() {
        return userId;
    }

    public void addProfileData(String key, Object value) {
        profileData.put(key, value);
    }

    public Object getProfileData(String key) {
        return profileData.get(key);
    }

    public Uri getSelectedImageUri() {
        return selectedImageUri;
    }

    public void setSelectedImageUri(Uri selectedImageUri) {
        this.selectedImageUri = selectedImageUri;
    }

    public void setStepCompleted(int step, boolean completed) {
        stepCompleted[step] = completed;
    }

    public boolean arePreviousStepsCompleted(int step) {
        for (int i = 1; i < step; i++) {
            if (!stepCompleted[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Names the first unfinished step before the given one and shows it.
     */
    public void showStepIncompletePrompt(int step) {
        for (int i = 1; i < step; i++) {
            if (!stepCompleted[i]) {
                Toast.makeText(this, "Please complete step " + i + " (" + STEP_NAMES[i - 1] + ") first",
                        Toast.LENGTH_SHORT).show();
                showStep(i);
                return;
            }
        }
    }

    /**
     * Shows the next step; after the last one the profile is done and the main screen opens.
     */
    public void nextStep() {
        if (currentStep < STEP_COUNT) {
            showStep(currentStep + 1);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Merges the collected profile into users/<uid> and marks it completed.
     */
    public void saveProfileDataToFirebase(OnProfileSaveListener listener) {
        Map<String, Object> data = new HashMap<>(profileData);
        data.put("profileCompleted", true);

        Log.d(TAG, "Saving profile for " + userId + ": " + data.keySet());
        FirebaseUtils.saveRegistrationProfile(userId, data, new FirebaseUtils.DatabaseCallback() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                listener.onFailure(errorMessage);
            }
        });
    }

    /**
     * The same save without an uploaded photo: no profileImageUrl is stored, so the app's screens
     * show their placeholder avatar.
     */
    public void saveProfileWithPlaceholderImage(OnProfileSaveListener listener) {
        selectedImageUri = null;
        saveProfileDataToFirebase(listener);
    }
}
