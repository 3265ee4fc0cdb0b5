/*
 * Shows the wallet screen with a back button and a two-column grid of seven fixed recharge plans.
 * The screen draws edge to edge, and the root view is padded by the system bar insets so content
 * stays clear of them.
 */
package com.brilevan.heshe.Features.Wallet;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;

import java.util.ArrayList;
import java.util.List;

public class WalletActivity extends AppCompatActivity {
    private RecyclerView rechargePlansRecyclerView;
    private RechargePlanAdapter rechargePlanAdapter;
    private List<RechargePlanModel> rechargePlans;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_wallet);
        // Edge-to-edge layout draws behind the status and navigation bars, so each inset update is
        // turned into padding on the root view.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        findViewById(R.id.back_btn_wallet).setOnClickListener(v -> finish());

        // Setup Recharge Plans RecyclerView
        rechargePlansRecyclerView = findViewById(R.id.recharge_plan_recycler_view);
        rechargePlansRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        rechargePlans = new ArrayList<>();
        // Each plan is built from two integers, and the grid shows the plans in the order they are
        // added here.
        rechargePlans.add(new RechargePlanModel(50, 30));
        rechargePlans.add(new RechargePlanModel(100, 70));
        rechargePlans.add(new RechargePlanModel(150, 110));
        rechargePlans.add(new RechargePlanModel(250, 190));
        rechargePlans.add(new RechargePlanModel(400, 320));
        rechargePlans.add(new RechargePlanModel(1000, 850));
        rechargePlans.add(new RechargePlanModel(5000, 4500));
        // The adapter receives the activity as its context and the same list instance that was
        // filled above.
        rechargePlanAdapter = new RechargePlanAdapter(this, rechargePlans);
        rechargePlansRecyclerView.setAdapter(rechargePlanAdapter);
    }
}
