/*
 * Shows a list of image URLs as a RecyclerView grid of Glide-loaded thumbnails, each with a remove
 * button that is visible only in edit mode. The adapter keeps the caller's list by reference.
 * addImage and removeImage change that list in place and send the matching item notifications,
 * while updateImages and setEditMode trigger a full rebind. Tapping a remove button deletes
 * nothing by itself: it reports the position and URL to the registered OnImageRemoveListener,
 * which decides whether to call removeImage.
 */
package com.brilevan.heshe.Features.Profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class GalleryImageAdapter extends RecyclerView.Adapter<GalleryImageAdapter.GalleryViewHolder> {

    private List<String> imageUrls;
    private Context context;
    private boolean editMode;
    private OnImageRemoveListener onImageRemoveListener;

    public interface OnImageRemoveListener {
        void onImageRemove(int position, String imageUrl);
    }

    /**
     * The passed list is stored, not copied, so later changes by the caller or by this adapter are
     * seen by both. A null list becomes a new empty one, so getItemCount and the add and remove
     * methods need no null checks.
     */
    public GalleryImageAdapter(Context context, List<String> imageUrls, boolean editMode) {
        this.context = context;
        this.imageUrls = imageUrls != null ? imageUrls : new ArrayList<>();
        this.editMode = editMode;
    }

    public void setOnImageRemoveListener(OnImageRemoveListener listener) {
        this.onImageRemoveListener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void updateImages(List<String> imageUrls) {
        this.imageUrls = imageUrls != null ? imageUrls : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void addImage(String imageUrl) {
        // Null or empty URLs are dropped without any notification.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            this.imageUrls.add(imageUrl);
            // The URL is appended, so its index is size minus one. For example, adding to a
            // two-item list notifies position 2.
            notifyItemInserted(imageUrls.size() - 1);
        }
    }

    public void removeImage(int position) {
        // Positions outside 0..size-1 are ignored rather than throwing, and the remove listener is
        // not called from here.
        if (position >= 0 && position < imageUrls.size()) {
            imageUrls.remove(position);
            notifyItemRemoved(position);
        }
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gallery_image, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {
        String imageUrl = imageUrls.get(position);

        // Load image with Glide
        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_avatar_boy)
                .centerCrop()
                .into(holder.imageView);

        // Show/hide remove button based on edit mode
        holder.removeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // Set click listeners
        holder.removeButton.setOnClickListener(v -> {
            if (onImageRemoveListener != null) {
                // The position is read at tap time, not captured at bind, so it stays correct
                // after earlier removals shift items. RecyclerView reports NO_POSITION (-1) while
                // the item itself is being removed.
                onImageRemoveListener.onImageRemove(holder.getAdapterPosition(), imageUrl);
            }
        });

        holder.imageView.setOnClickListener(v -> {
        });
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    static class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView removeButton;

        public GalleryViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.gallery_image);
            removeButton = itemView.findViewById(R.id.remove_image_button);
        }
    }
}
