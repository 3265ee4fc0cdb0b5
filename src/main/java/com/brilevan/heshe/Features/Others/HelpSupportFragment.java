package com.brilevan.heshe.Features.Others;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.brilevan.heshe.R;

/**
 * The drawer's Help & Support page: fixed help text from the layout and a back button.
 */
public class HelpSupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_support, container, false);

        ImageView backButton = view.findViewById(R.id.back_button_help);
        // Hands off to the activity's back handling, which pops this fragment.
        backButton.setOnClickListener(v -> getActivity().onBackPressed());

        return view;
    }
}
