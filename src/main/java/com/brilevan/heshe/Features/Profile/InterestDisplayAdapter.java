/*
 * Binds a list of interest strings to chip-style text items in a RecyclerView, one chip per entry,
 * with no click handling.
 */
package com.brilevan.heshe.Features.Profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;

import java.util.List;

public class InterestDisplayAdapter extends RecyclerView.Adapter<InterestDisplayAdapter.InterestViewHolder> {

    private List<String> interests;
    private Context context;

    /**
     * The list is kept by reference and may be null. getItemCount then reports 0, so
     * onBindViewHolder is never asked for an element.
     */
    public InterestDisplayAdapter(Context context, List<String> interests) {
        this.context = context;
        this.interests = interests;
    }

    @NonNull
    @Override
    public InterestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates through the constructor's context rather than the parent's. attachToRoot is
        // false so that RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_interest_chip, parent, false);
        return new InterestViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull InterestViewHolder holder, int position) {
        String interest = interests.get(position);
        holder.interestText.setText(interest);
    }

    @Override
    public int getItemCount() {
        return interests != null ? interests.size() : 0;
    }

    public static class InterestViewHolder extends RecyclerView.ViewHolder {
        TextView interestText;

        public InterestViewHolder(@NonNull View itemView) {
            super(itemView);
            interestText = itemView.findViewById(R.id.interest_text);
        }
    }
}
