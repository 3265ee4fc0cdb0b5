/*
 * Shows the outcome of a recharge with the coin count from the "coins" intent extra, defaulting to
 * 0. One fade-in animation with a 500 ms start offset is run on the title, both texts and the done
 * button, and its start callback makes all four visible. The done button sets RESULT_OK and
 * finishes, while back leaves the default result.
 */
package com.brilevan.heshe.Features.Wallet;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brilevan.heshe.R;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

public class PaymentSuccessActivity extends AppCompatActivity {

    private LottieAnimationView successAnimation;
    private TextView successTitle;
    private TextView coinsAddedText;
    private TextView coinsAmount;
    private MaterialButton doneButton;
    
    /**
     * Read once in onCreate; only used to fill the coin amount text.
     */
    private int coins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_payment_success);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Get coins from intent
        coins = getIntent().getIntExtra("coins", 0);

        // Initialize views
        initializeViews();
        
        // Set up animations
        setupAnimations();
        
        // Update UI with data
        updateUI();
    }

    private void initializeViews() {
        successAnimation = findViewById(R.id.success_animation);
        successTitle = findViewById(R.id.success_title);
        coinsAddedText = findViewById(R.id.coins_added_text);
        coinsAmount = findViewById(R.id.coins_amount);
        // Only the done button reports RESULT_OK to the caller.
        doneButton = findViewById(R.id.done_button);

        // Done button click listener
        doneButton.setOnClickListener(v -> {
            // Set result and finish activity
            setResult(RESULT_OK);
            finish();
        });
    }

    private void setupAnimations() {
        // Fade in animation for text elements
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // Delays the start of the fade by 500 ms, giving the rest of the screen time to show
        // first.
        fadeIn.setStartOffset(500);
        
        // The same Animation instance is started on all four views, so they share timing and fade
        // together.
        successTitle.startAnimation(fadeIn);
        coinsAddedText.startAnimation(fadeIn);
        coinsAmount.startAnimation(fadeIn);
        doneButton.startAnimation(fadeIn);

        // Make views visible when the animation starts
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Any of these views that the layout hides appear only as the fade begins, not
                // before the offset runs out.
                successTitle.setVisibility(View.VISIBLE);
                coinsAddedText.setVisibility(View.VISIBLE);
                coinsAmount.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    private void updateUI() {
        // Same format as the confirmation screen, e.g. 250 becomes "250 ❤️".
        coinsAmount.setText(coins + " ❤️");
    }

    /**
     * Only delegates, so back finishes without calling setResult and the caller gets the default
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
