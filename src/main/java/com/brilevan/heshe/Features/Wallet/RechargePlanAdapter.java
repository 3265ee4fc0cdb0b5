/*
 * Lists recharge plans, one row per RechargePlanModel showing its coin count and rupee price.
 * Tapping a row starts PaymentConfirmationActivity with that plan's coins and amount as the
 * "coins" and "amount" extras, which the confirmation screen reads.
 */
package com.brilevan.heshe.Features.Wallet;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;

import java.util.List;

public class RechargePlanAdapter extends RecyclerView.Adapter<RechargePlanAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied; after the caller changes it, the matching notify call is
     * needed for rows to update.
     */
    private List<RechargePlanModel> plans;

    public RechargePlanAdapter(Context context, List<RechargePlanModel> plans) {
        this.context = context;
        this.plans = plans;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_recharge_plan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RechargePlanModel plan = plans.get(position);
        holder.heartsTextView.setText(String.valueOf(plan.getCoins()));
        holder.priceTextView.setText("₹" + plan.getAmount());

        // Set click listener for the entire card
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, PaymentConfirmationActivity.class);
            intent.putExtra("coins", plan.getCoins());
            intent.putExtra("amount", plan.getAmount());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }


    /**
     * Looks up the two text views once per inflated row, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView heartsTextView;
        TextView priceTextView;
        
        ViewHolder(View itemView) {
            super(itemView);
            heartsTextView = itemView.findViewById(R.id.tv_hearts);
            priceTextView = itemView.findViewById(R.id.tv_price);
        }
    }
}
