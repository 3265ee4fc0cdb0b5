/*
 * Shows a bottom sheet that offers a daily heart reward and records a claim in Firebase Realtime
 * Database. newInstance packs the amount, message, streak and last claim date into arguments.
 * onCreateView reads them back, binds the views, and picks the claimed or unclaimed layout by
 * comparing today's yyyy-MM-dd string with the last claim date. A claim tap reads the user's node
 * under users/<uid> once, recomputes the streak from the stored date, writes coins, streak and
 * lastClaimDate, then plays the success animation. Both claimed paths close the sheet after a
 * delay, and only while the fragment is still added.
 */
package com.brilevan.heshe.Features.Wallet;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilevan.heshe.Features.Wallet.Tasks.TasksActivity;
import com.brilevan.heshe.R;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RewardBottomSheetFragment extends BottomSheetDialogFragment {
    
    // Arguments
    private static final String ARG_HEARTS = "hearts";
    /**
     * Argument keys shared by newInstance, which writes them, and extractArguments, which reads
     * them back.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_STREAK = "streak";
    private static final String ARG_LAST_CLAIM_DATE = "last_claim_date";
    
    // Data fields
    private int hearts;
    private String message;
    private int streak;
    /**
     * Holds a yyyy-MM-dd string or an empty one. Only an exact match with today's string selects
     * the claimed layout, so an empty value always opens the sheet unclaimed.
     */
    private String lastClaimDate;
    
    // UI components
    private TextView rewardAmount;
    private TextView rewardMessage;
    private TextView congratsBanner;
    private ImageView heartIcon;
    private Button claimButton;
    private Button moreTasksButton;
    private ImageView closeButton;
    private LottieAnimationView lottieCelebration;
    private LottieAnimationView confettiAnimation;
    
    /**
     * Values go through the arguments Bundle rather than fields, so they survive the framework
     * recreating the fragment.
     */
    public static RewardBottomSheetFragment newInstance(int hearts, String message, int streak, String lastClaimDate) {
        RewardBottomSheetFragment fragment = new RewardBottomSheetFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_HEARTS, hearts);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_STREAK, streak);
        args.putString(ARG_LAST_CLAIM_DATE, lastClaimDate);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, 
                           @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward_bottom_sheet, container, false);
        
        // Order matters here: extractArguments must run first because initializeViews writes
        // hearts and message into the views. setupUI and setupClickListeners both need the views
        // already bound.
        extractArguments();
        initializeViews(view);
        setupUI();
        setupClickListeners();
        
        return view;
    }
    
    private void extractArguments() {
        if (getArguments() != null) {
            // Keys missing from the Bundle fall back to the same defaults as the no-arguments
            // branch: 20 hearts, streak 1 and an empty date.
            hearts = getArguments().getInt(ARG_HEARTS, 20);
            message = getArguments().getString(ARG_MESSAGE, "Complete 'Daily Check-in' tasks and earn hearts.");
            streak = getArguments().getInt(ARG_STREAK, 1);
            lastClaimDate = getArguments().getString(ARG_LAST_CLAIM_DATE, "");
        } else {
            hearts = 20;
            message = "Complete 'Daily Check-in' tasks and earn hearts.";
            streak = 1;
            lastClaimDate = "";
        }
    }
    
    private void initializeViews(View view) {
        rewardAmount = view.findViewById(R.id.rewardAmount);
        rewardMessage = view.findViewById(R.id.rewardMessage);
        congratsBanner = view.findViewById(R.id.congratsBanner);
        heartIcon = view.findViewById(R.id.heartIcon);
        claimButton = view.findViewById(R.id.claimButton);
        moreTasksButton = view.findViewById(R.id.moreTasksButton);
        closeButton = view.findViewById(R.id.closeButton);
        lottieCelebration = view.findViewById(R.id.lottieCelebration);
        confettiAnimation = view.findViewById(R.id.congFlikkers);
        
        // Set initial values
        rewardAmount.setText(hearts + " hearts");
        rewardMessage.setText(message);
        heartIcon.setImageResource(R.drawable.ic_heart);
        // The celebration animation is loaded but held paused at frame 0. Only setupClaimedState
        // or showSuccessAnimation starts it.
        lottieCelebration.setAnimation(R.raw.payment_successful);
        lottieCelebration.setProgress(0f);
        lottieCelebration.pauseAnimation();
        // Start the confetti animation only when the bottom sheet is created
        confettiAnimation.setRepeatCount(LottieDrawable.INFINITE);
        confettiAnimation.playAnimation();
    }
    
    private void setupUI() {
        // Uses the device's default time zone and the same pattern as processUserData, so strings
        // built in both places can be compared with equals.
        String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        
        if (todayStr.equals(lastClaimDate)) {
            setupClaimedState();
        } else {
            setupUnclaimedState();
        }
    }
    
    private void setupClaimedState() {
        claimButton.setEnabled(false);
        claimButton.setText("Claimed");
        claimButton.setVisibility(View.GONE);
        moreTasksButton.setVisibility(View.GONE);
        lottieCelebration.setVisibility(View.VISIBLE);
        // Hide unwanted views in claimed state
        heartIcon.setVisibility(View.GONE);
        rewardAmount.setVisibility(View.GONE);
        confettiAnimation.setVisibility(View.GONE); // Hide confetti animation
        lottieCelebration.setProgress(0f);
        lottieCelebration.playAnimation();
        // Closes the sheet 2400 ms after the animation starts. The isAdded check skips dismiss if
        // the fragment has already left its activity.
        lottieCelebration.postDelayed(() -> {
            if (isAdded()) {
                dismiss();
            }
        }, 2400);
    }
    
    /**
     * Restores every view that the claimed and success states hide, and re-enables the button that
     * handleClaimReward disables.
     */
    private void setupUnclaimedState() {
        lottieCelebration.setVisibility(View.GONE);
        claimButton.setVisibility(View.VISIBLE);
        moreTasksButton.setVisibility(View.VISIBLE);
        heartIcon.setVisibility(View.VISIBLE);
        rewardAmount.setVisibility(View.VISIBLE);
        claimButton.setEnabled(true);
        claimButton.setAlpha(1.0f);
        claimButton.setText("Claim");
        // Do NOT start animation here
    }
    
    private void setupClickListeners() {
        closeButton.setOnClickListener(v -> dismiss());
        
        moreTasksButton.setOnClickListener(v -> {
            // Opens the task list first and then closes this sheet.
            Intent intent = new Intent(getActivity(), TasksActivity.class);
            startActivity(intent);
            dismiss();
        });
        
        claimButton.setOnClickListener(v -> handleClaimReward());
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        expandBottomSheet(view);
    }
    
    private void expandBottomSheet(View view) {
        // Posting waits until the view has been placed in the sheet container, so its parent is
        // the view that carries the BottomSheetBehavior.
        view.post(() -> {
            View parent = (View) view.getParent();
            BottomSheetBehavior.from(parent).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        configureBottomSheetDialog(dialog);
        return dialog;
    }
    
    private void configureBottomSheetDialog(BottomSheetDialog dialog) {
        // The sheet view only exists once the dialog is shown, so the behavior is configured in
        // the show listener rather than right after creation.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            
            if (bottomSheet != null) {
                BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Skipping the collapsed state makes a downward drag hide the sheet directly
                // instead of stopping at the peek height.
                behavior.setSkipCollapsed(true);
                bottomSheet.setBackgroundResource(R.drawable.bottom_sheet_background);
            }
        });
    }
    
    private void handleClaimReward() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            showErrorMessage("You must be logged in to claim.");
            return;
        }
        
        String userId = user.getUid();
        // One claim at a time: a second tap would read the same coins and add the hearts again.
        claimButton.setEnabled(false);
        // The button stays disabled on success because the sheet then switches state and
        // dismisses; only onCancelled turns it back on.
        fetchUserDataAndProcessClaim(userId);
    }
    
    private void fetchUserDataAndProcessClaim(String userId) {
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users").child(userId);
        
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                processUserData(snapshot, userRef);
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read leaves nothing written, so the button is re-enabled to allow
                // another try.
                claimButton.setEnabled(true);
                showErrorMessage("Error claiming reward.");
            }
        });
    }
    
    private void processUserData(DataSnapshot snapshot, DatabaseReference userRef) {
        // Missing children default to 0 coins, streak 1 and an empty last claim. The empty date
        // then makes calculateNewStreak return 1.
        int currentCoins = snapshot.child("coins").exists() ? 
            snapshot.child("coins").getValue(Integer.class) : 0;
        int currentStreak = snapshot.child("streak").exists() ? 
            snapshot.child("streak").getValue(Integer.class) : 1;
        String lastClaim = snapshot.child("lastClaimDate").exists() ? 
            snapshot.child("lastClaimDate").getValue(String.class) : "";
        
        String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Already claimed today (elsewhere since the sheet opened): nothing more is added.
        if (todayStr.equals(lastClaim)) {
            setupClaimedState();
            return;
        }
        // The streak is computed from the stored date, not from the value passed in newInstance.
        int newStreak = calculateNewStreak(lastClaim, todayStr, currentStreak);
        // Adds the hearts the sheet showed (20 + 10 per day of the streak before this claim).
        int reward = hearts;
        int newCoins = currentCoins + reward;
        
        // Writes the three children with separate setValue calls. The success animation below
        // starts right away, without waiting for the writes.
        updateUserData(userRef, newCoins, newStreak, todayStr);
        showSuccessAnimation(reward);
    }
    
    private int calculateNewStreak(String lastClaim, String todayStr, int currentStreak) {
        // A user with no recorded claim starts a new streak at 1.
        if (lastClaim.isEmpty()) {
            return 1;
        }
        
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date lastDate = sdf.parse(lastClaim);
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime(lastDate);
            // Adding one day through Calendar handles month and year ends. For example, the day
            // after the last day of a month formats as the first day of the next month.
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            String nextDayStr = sdf.format(nextDay.getTime());
            
            // The streak continues only when the last claim was exactly the day before today
            if (todayStr.equals(nextDayStr)) {
                // A claim made yesterday extends the streak, so a stored 3 becomes 4. Any larger
                // gap, or a date that fails to parse, falls through and returns 1.
                return currentStreak + 1;
            }
        } catch (Exception ignored) {
        }
        
        return 1;
    }
    
    public static int calculateReward(int streak) {
        // A linear reward: streak 1 gives 20, streak 3 gives 20 + 2 × 10 = 40, and streak 0 gives
        // 10.
        return 20 + (streak - 1) * 10;
    }
    
    private void updateUserData(DatabaseReference userRef, int newCoins, int newStreak, String todayStr) {
        userRef.child("coins").setValue(newCoins);
        userRef.child("streak").setValue(newStreak);
        userRef.child("lastClaimDate").setValue(todayStr);
    }
    
    private void showSuccessAnimation(int reward) {
        Log.d("RewardBottomSheetFragment", "+" + reward + " hearts claimed!");
        
        // Show payment_successful.json animation and hide unwanted views
        lottieCelebration.setVisibility(View.VISIBLE);
        lottieCelebration.setProgress(0f);
        lottieCelebration.playAnimation();
        claimButton.setVisibility(View.GONE);
        moreTasksButton.setVisibility(View.GONE);
        // Hide unwanted views in claim success state
        heartIcon.setVisibility(View.GONE);
        rewardAmount.setVisibility(View.GONE);
        confettiAnimation.setVisibility(View.GONE); // Hide confetti animation
        
        // Hide the bottom sheet after a short delay
        lottieCelebration.postDelayed(() -> {
            if (isAdded()) {
                dismiss();
            }
        }, 1800);
    }
    
    private void showErrorMessage(String error) {
        // Errors are only written to the log, and only while the fragment is attached to a
        // context; nothing is shown to the user.
        if (getContext() != null) {
            Log.e("RewardBottomSheetFragment", error);
        }
    }
}
