/*
 * Lets the user pick between one and five interests from a fixed list of ten, each with an icon,
 * as step 2 of the profile setup flow. onCreateView builds the list, restores any earlier
 * selection from the host AddProfileDetailsActivity's "interests" entry into the InterestAdapter,
 * and sets the Next button handler. That handler checks earlier steps and runs validateInterests.
 * It then stores the adapter's selected names under "interests", marks step 2 complete and moves
 * the activity on.
 */
package com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.List;

public class InterestSelectionFragment extends Fragment {

    private static final String TAG = "InterestSelectionFrag";
    private RecyclerView recyclerView;
    private List<InterestModel> interestList;
    private InterestAdapter interestAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_interest_selection, container, false);

        AppCompatButton btnSaveInterest = view.findViewById(R.id.btnSaveInterest);
        recyclerView = view.findViewById(R.id.recyclerViewInterests);

        btnSaveInterest.setText("Next");

        // Items are placed in rows starting from the start edge, so chips of different widths sit
        // side by side.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recyclerView.setLayoutManager(flexboxLayoutManager);

        // List order is the display order, and the names are the values that get saved.
        interestList = new ArrayList<>();
        interestList.add(new InterestModel("Movie", R.drawable.ic_video_call));
        interestList.add(new InterestModel("Snooker", R.drawable.ic_snooker));
        interestList.add(new InterestModel("Book Reading", R.drawable.ic_book));
        interestList.add(new InterestModel("Swimming", R.drawable.ic_swimming));
        interestList.add(new InterestModel("Design", R.drawable.ic_paint_brush));
        interestList.add(new InterestModel("Photography", R.drawable.ic_camera));
        interestList.add(new InterestModel("Music", R.drawable.ic_music));
        interestList.add(new InterestModel("Shopping", R.drawable.ic_shopping));
        interestList.add(new InterestModel("Cooking", R.drawable.ic_cooking));
        interestList.add(new InterestModel("Art", R.drawable.ic_art));

        // Get the current activity
        if (getActivity() instanceof AddProfileDetailsActivity) {
            // Load previously set values if available
            Object interestsObj = ((AddProfileDetailsActivity) getActivity()).getProfileData("interests");
            // The click callback does nothing, because the adapter keeps the selection itself and
            // it is read only when Next is pressed.
            interestAdapter = new InterestAdapter(getContext(), interestList, interest -> {
                // No action needed on interest click
            });
            
            // A saved value is restored only when it is a List; any other value leaves nothing
            // selected.
            if (interestsObj instanceof List) {
                List<String> interests = (List<String>) interestsObj;
                interestAdapter.setSelectedInterests(interests);
            }
        } else {
            interestAdapter = new InterestAdapter(getContext(), interestList, interest -> {
                // No action needed on interest click
            });
        }

        // Save interest data when button is clicked
        btnSaveInterest.setOnClickListener(v -> {
            if (getActivity() instanceof AddProfileDetailsActivity) {
                AddProfileDetailsActivity activity = (AddProfileDetailsActivity) getActivity();

                // Check if all previous steps are completed
                if (!activity.arePreviousStepsCompleted(2)) {
                    // Show prompt about incomplete steps
                    activity.showStepIncompletePrompt(2);
                    // 2 is this step's index; an incomplete earlier step stops the save and leaves
                    // the prompt to the activity.
                    return;
                }

                // Validate selection count
                if (validateInterests()) {
                    // Save the interests data
                    List<String> selectedInterests = interestAdapter.getSelectedInterests();
                    // The stored list is the one read back into the adapter the next time this
                    // fragment builds its view.
                    activity.addProfileData("interests", selectedInterests);
                    // Mark this step as completed
                    activity.setStepCompleted(2, true);
                    // Move to the next step
                    activity.nextStep();
                }
            }
        });

        recyclerView.setAdapter(interestAdapter);

        return view;
    }

    private boolean validateInterests() {
        // The allowed count is 1 to 5 inclusive; for example 0 or 6 selected shows a toast and
        // returns false, while 5 passes.
        List<String> selectedInterests = interestAdapter.getSelectedInterests();

        if (selectedInterests.isEmpty()) {
            Toast.makeText(getContext(), "Please select at least one interest", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (selectedInterests.size() > 5) {
            Toast.makeText(getContext(), "You can select maximum 5 interests", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
