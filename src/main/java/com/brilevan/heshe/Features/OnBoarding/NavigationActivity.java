/*
 * Runs the onboarding slides: a ViewPager shows pages from OnBoardingViewPagerAdapter, and the
 * adapter's shared button callback either moves the pager forward or, from the third page on,
 * opens login.
 */
package com.brilevan.heshe.Features.OnBoarding;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.brilevan.heshe.Features.Auth.LoginActivity;
import com.brilevan.heshe.R;

public class NavigationActivity extends AppCompatActivity {

    private ViewPager slideViewPager;
    private OnBoardingViewPagerAdapter viewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        slideViewPager = findViewById(R.id.slideViewPager);
        viewPagerAdapter = new OnBoardingViewPagerAdapter(this, v -> {
            // Pages 0 and 1 advance one page with a smooth scroll; at index 2 or beyond, the tap
            // leaves onboarding.
            if (slideViewPager.getCurrentItem() < 2) {
                slideViewPager.setCurrentItem(slideViewPager.getCurrentItem() + 1, true);
            } else {
                startActivity(new Intent(NavigationActivity.this, LoginActivity.class));
                // Finishing removes this activity from the back stack, so pressing Back on login
                // does not return to the slides.
                finish();
            }
        });
        slideViewPager.setAdapter(viewPagerAdapter);
    }
}
