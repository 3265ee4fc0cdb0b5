/*
 * Shows a bottom sheet where the user sets an age range, a maximum distance, a location text and
 * one of three interest options. onCreateView inflates the layout, binds its views, applies
 * defaults of ages 18 to 35 and 30 km, and then attaches listeners. The slider listeners and the
 * clear button all go through the two text helpers, so the labels follow the slider values. The
 * three interest views act as a single-choice group that setInterestSelection restyles.
 */
package com.brilevan.heshe.Features.Home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.brilevan.heshe.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

import java.util.List;

public class FilterBottomSheetDialog extends BottomSheetDialogFragment {

    private RangeSlider ageRangeSlider;
    private Slider distanceSlider;
    private AppCompatButton applyBtn, clearAllbtn;
    private TextView interestedInMen, interestedInWomen, interestedInOthers;
    private TextView distanceText, minAgeText, maxAgeText;
    private EditText locationFilter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bottom_sheet_filter, container, false);

        // ---------- INIT ----------
        ageRangeSlider = view.findViewById(R.id.age_range_slider);
        distanceSlider = view.findViewById(R.id.distance_slider);
        applyBtn = view.findViewById(R.id.btnApplyFilter);
        clearAllbtn = view.findViewById(R.id.btnClearFilter);

        interestedInMen = view.findViewById(R.id.interestedInMen);
        interestedInWomen = view.findViewById(R.id.interestedInWomen);
        interestedInOthers = view.findViewById(R.id.interestedInOther);

        distanceText = view.findViewById(R.id.distance_text);
        minAgeText = view.findViewById(R.id.min_age_text);
        maxAgeText = view.findViewById(R.id.max_age_text);
        locationFilter = view.findViewById(R.id.locationFilter);

        // ---------- INITIAL VALUES ----------
        ageRangeSlider.setValues(18f, 35f);
        // The labels are set by hand here because the change listeners are only attached further
        // down.
        updateAgeRangeText(18f, 35f);

        distanceSlider.setValue(30f);
        updateDistanceText(30f);

        // ---------- LISTENERS ----------
        ageRangeSlider.addOnChangeListener((slider, value, fromUser) -> {
            List<Float> values = slider.getValues();
            // Both thumbs must exist before reading index 1; with a single value, get(1) would
            // throw.
            if (values.size() >= 2) {
                updateAgeRangeText(values.get(0), values.get(1));
            }
        });

        distanceSlider.addOnChangeListener((slider, value, fromUser)
                -> updateDistanceText(value));

        // ---------- INTEREST SELECTOR ----------
        interestedInMen.setOnClickListener(v -> setInterestSelection(interestedInMen));
        interestedInWomen.setOnClickListener(v -> setInterestSelection(interestedInWomen));
        interestedInOthers.setOnClickListener(v -> setInterestSelection(interestedInOthers));

        // ---------- CLEAR FILTER ----------
        clearAllbtn.setOnClickListener(v -> {
            locationFilter.setText("");
            // Clearing writes the same defaults as the initial setup (18 to 35, 30 km) and also
            // selects the Men option.
            ageRangeSlider.setValues(18f, 35f);
            updateAgeRangeText(18f, 35f);
            distanceSlider.setValue(30f);
            updateDistanceText(30f);
            setInterestSelection(interestedInMen); // default
        });

        return view;
    }

    private void updateAgeRangeText(float minAge, float maxAge) {
        // Math.round rounds half up, so a thumb at 24.5 shows "25".
        minAgeText.setText(String.valueOf(Math.round(minAge)));
        maxAgeText.setText(String.valueOf(Math.round(maxAge)));
    }

    private void updateDistanceText(float distance) {
        // Math.round(float) returns an int, which matches %d, so 29.6 is shown as "30 km".
        distanceText.setText(String.format("%d km", Math.round(distance)));
    }

    /**
     * The passed view gets white text on the gradient background and the other two get black text
     * on the gray border background. If a view outside the three is passed, none of them looks
     * selected.
     */
    private void setInterestSelection(TextView selectedInterest) {
        for (TextView interest : new TextView[]{interestedInMen, interestedInWomen, interestedInOthers}) {
            if (interest == selectedInterest) {
                interest.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                interest.setBackgroundResource(R.drawable.gradient_btn);
            } else {
                interest.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
                interest.setBackgroundResource(R.drawable.btn_border_gray_bg);
            }
        }
    }
}
