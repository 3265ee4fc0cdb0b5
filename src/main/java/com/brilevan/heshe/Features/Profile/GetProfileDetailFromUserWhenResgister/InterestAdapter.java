/*
 * RecyclerView adapter that draws each interest as a chip and toggles it on tap. Selection is
 * matched by name, so onBindViewHolder looks up each chip's name in selectedInterests to choose
 * its border and text colour. A tap adds or removes that name, redraws the row and then tells the
 * listener. setSelectedInterests replaces the whole selection and redraws all rows.
 */
package com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Interest chips that toggle on tap. The selection is kept here as interest names, in the order
 * they were picked; the host reads it with getSelectedInterests and enforces any limit itself.
 */
public class InterestAdapter extends RecyclerView.Adapter<InterestAdapter.ViewHolder> {

    private final Context context;
    private final List<InterestModel> interestList;
    private final OnInterestClickListener listener;
    /**
     * Names, not positions: two interests sharing a name are selected and cleared together.
     */
    private final List<String> selectedInterests = new ArrayList<>();

    public interface OnInterestClickListener {
        void onInterestClick(InterestModel interest);
    }

    public InterestAdapter(Context context, List<InterestModel> interestList, OnInterestClickListener listener) {
        this.context = context;
        this.interestList = interestList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_interest, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InterestModel interest = interestList.get(position);
        holder.textView.setText(interest.getName());
        holder.imageView.setImageResource(interest.getIcon());

        // Recomputed on every bind, so a recycled chip does not keep another interest's look.
        boolean selected = selectedInterests.contains(interest.getName());
        holder.itemView.setSelected(selected);
        holder.itemView.setBackgroundResource(selected ? R.drawable.btn_border_primary_bg : R.drawable.btn_border_gray_bg);
        holder.textView.setTextColor(ContextCompat.getColor(context, selected ? R.color.colorPrimary : R.color.black));

        holder.itemView.setOnClickListener(v -> {
            // Read at tap time, because the holder may now show a different position than when it
            // was bound.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            InterestModel clicked = interestList.get(pos);
            // Toggle. For example, tapping an unselected chip appends its name, so the order of
            // names is the order of picks.
            if (selectedInterests.contains(clicked.getName())) {
                selectedInterests.remove(clicked.getName());
            } else {
                selectedInterests.add(clicked.getName());
            }
            notifyItemChanged(pos);
            // Called after the selection has changed, so getSelectedInterests inside the callback
            // already includes this tap.
            if (listener != null) {
                listener.onInterestClick(clicked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return interestList.size();
    }

    /**
     * The given names become the whole selection, in the given order.
     */
    public void setSelectedInterests(List<String> names) {
        selectedInterests.clear();
        selectedInterests.addAll(names);
        notifyDataSetChanged();
    }

    public List<String> getSelectedInterests() {
        // Returns a copy, so the caller cannot change the adapter's selection through it.
        return new ArrayList<>(selectedInterests);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iconInterest);
            textView = itemView.findViewById(R.id.textInterest);
        }
    }
}
