/*
 * Shows the chosen recharge's coins and rupee price, read from the "coins" and "amount" intent
 * extras with 0 when an extra is absent. Tapping pay shows a progress layout and, after a fixed
 * four-second wait, always takes the success path: it starts PaymentSuccessActivity with the coin
 * count, sets RESULT_OK and finishes.
 */
package com.brilevan.heshe.Features.Wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brilevan.heshe.R;
import com.google.android.material.button.MaterialButton;

public class PaymentConfirmationActivity extends AppCompatActivity {

    private TextView coinsAmountTextView;
    private TextView amountTextView;
    private RadioGroup paymentMethodGroup;
    private MaterialButton payButton;
    private LinearLayout progressLayout;
    
    /**
     * Copied from the launching intent in onCreate before updateUI reads them; coins is passed on
     * to the success screen.
     */
    private int coins;
    private int amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_payment_confirmation);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Get data from intent
        coins = getIntent().getIntExtra("coins", 0);
        amount = getIntent().getIntExtra("amount", 0);

        // Initialize views
        initializeViews();
        
        // Set up click listeners
        setupListeners();
        
        // Update UI with data
        updateUI();
    }

    private void initializeViews() {
        coinsAmountTextView = findViewById(R.id.coins_amount);
        amountTextView = findViewById(R.id.amount);
        paymentMethodGroup = findViewById(R.id.payment_method_group);
        payButton = findViewById(R.id.pay_button);
        progressLayout = findViewById(R.id.progress_layout);

        // Back button
        findViewById(R.id.back_btn_confirm_payment).setOnClickListener(v -> finish());
    }

    private void setupListeners() {
        // Pay button
        payButton.setOnClickListener(v -> processPayment());
    }

    private void updateUI() {
        // Coin count followed by a heart emoji, e.g. 100 becomes "100 ❤️".
        coinsAmountTextView.setText(coins + " ❤️");
        amountTextView.setText("₹" + amount);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, here the main thread, so the
     * delayed callback runs on the UI thread and may touch views.
     */
    private void processPayment() {
        // Show loading animation
        progressLayout.setVisibility(View.VISIBLE);

        // Simulate payment processing
        new Handler().postDelayed(() -> {
            // Hide loading animation
            progressLayout.setVisibility(View.GONE);
            
            // Handle payment success
            handlePaymentSuccess();
        }, 4000); // 4 seconds delay
    }

    /**
     * The success screen is started before this one finishes, so pressing back there does not
     * return to the confirmation screen; RESULT_OK goes to whatever launched this activity for a
     * result.
     */
    private void handlePaymentSuccess() {
        // Start PaymentSuccessActivity with the coin amount
        Intent intent = new Intent(this, PaymentSuccessActivity.class);
        intent.putExtra("coins", coins);
        startActivity(intent);
        
        // Set result and finish
        setResult(RESULT_OK);
        finish();
    }

    private void initializeRazorpay() {}

    private void startRazorpayPayment() {}

    private void handleRazorpayResponse() {}
}
