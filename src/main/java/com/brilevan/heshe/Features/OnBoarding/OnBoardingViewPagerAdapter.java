/*
 * PagerAdapter that builds each onboarding page on demand. instantiateItem inflates a page, fills
 * its image, title, description and button text from four arrays at that position, wires the
 * button to the host's listener and adds the page to the container. The inflated view itself is
 * the page's key, which isViewFromObject compares and destroyItem removes.
 */
package com.brilevan.heshe.Features.OnBoarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.brilevan.heshe.R;

/**
 * The three onboarding pages. Every page's button calls the listener given by the host, which
 * decides whether to go forward or leave onboarding.
 */
public class OnBoardingViewPagerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * One listener instance is shared by all pages, so it gets no page index from this adapter.
     */
    private final View.OnClickListener buttonClickListener;

    /**
     * images, titles, descriptions and buttonTexts are read at the same index, so all four must
     * keep the same length as titles, which sets the page count.
     */
    private final int[] images = {
            R.drawable.ic_heart,
            R.drawable.ic_location_marker,
            R.drawable.ic_video_call
    };

    private final String[] titles = {
            "Find your match",
            "Meet people nearby",
            "Start chatting"
    };

    private final String[] descriptions = {
            "Discover people who share your interests and are looking for the same things as you.",
            "See who is around you on the map and get to know them.",
            "Say hi, send photos and join rooms to talk with new friends."
    };

    /**
     * Only the last page, index 2, says Get Started.
     */
    private final String[] buttonTexts = {
            "Next",
            "Next",
            "Get Started"
    };

    public OnBoardingViewPagerAdapter(Context context, View.OnClickListener buttonClickListener) {
        this.context = context;
        this.buttonClickListener = buttonClickListener;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Not attached on inflate; addView below puts the page in the container once it is filled.
        View view = LayoutInflater.from(context).inflate(R.layout.item_onboarding_page, container, false);

        ImageView imageView = view.findViewById(R.id.onboarding_image);
        TextView titleText = view.findViewById(R.id.onboarding_title);
        TextView descriptionText = view.findViewById(R.id.onboarding_description);
        Button button = view.findViewById(R.id.onboarding_button);

        imageView.setImageResource(images[position]);
        titleText.setText(titles[position]);
        descriptionText.setText(descriptions[position]);
        button.setText(buttonTexts[position]);
        button.setOnClickListener(buttonClickListener);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }
}
