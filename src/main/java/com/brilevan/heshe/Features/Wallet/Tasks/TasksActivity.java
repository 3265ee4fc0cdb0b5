/*
 * Shows the task list with a back button and a Daily Check-in row. Tapping that row reads the
 * signed-in user's record once from the users node of the Firebase Realtime Database. It then
 * works out today's reward from the stored streak with RewardBottomSheetFragment.calculateReward
 * and shows the reward sheet with that reward, the streak and the last claim date. A failed read
 * shows a short toast with the database error instead. The activity keeps no state of its own, and
 * each tap starts a fresh read.
 */
package com.brilevan.heshe.Features.Wallet.Tasks;

import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brilevan.heshe.Features.Wallet.RewardBottomSheetFragment;
import com.brilevan.heshe.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Lists the ways to earn hearts. The Daily Check-in row opens the same reward sheet that
 * MainActivity offers on a fresh start; the sheet itself shows the claimed state when today's
 * reward was already taken.
 */
public class TasksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_tasks);
        // Edge-to-edge drawing lets content run under the system bars, so the root view is padded
        // by the bar insets to keep the rows and back button clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        findViewById(R.id.back_btn_tasks).setOnClickListener(v -> finish());

        findViewById(R.id.daily_checkin_task).setOnClickListener(v -> openDailyCheckIn());
    }

    private void openDailyCheckIn() {
        // Precondition: a user must be signed in, because the current user's uid names the record
        // that is read.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
        // A single-value listener reads the record once and then detaches, so each tap fetches
        // current values instead of keeping a live subscription.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Same reading as MainActivity: a missing streak counts as 1, a missing
                // lastClaimDate becomes "".
                int currentStreak = snapshot.child("streak").exists() ? snapshot.child("streak").getValue(Integer.class) : 1;
                String lastClaimDate = snapshot.child("lastClaimDate").exists() ? snapshot.child("lastClaimDate").getValue(String.class) : "";
                int rewardHearts = RewardBottomSheetFragment.calculateReward(currentStreak);
                RewardBottomSheetFragment sheet = RewardBottomSheetFragment.newInstance(rewardHearts, "Complete 'Daily Check-in' tasks and earn hearts.", currentStreak, lastClaimDate);
                // The tag rewardSheet is the same one the tests look up for the sheet MainActivity
                // shows.
                sheet.show(getSupportFragmentManager(), "rewardSheet");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(TasksActivity.this, "Failed to load check-in: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
