/*
 * Shows favourite profiles as grid rows and handles the two gestures on each row. A tap opens
 * PersonDetailActivity with the profile's ID. A long press reads the signed-in user's favorites in
 * Firebase Realtime Database and writes them back without that ID. Once the write succeeds, it
 * drops the profile from the list this adapter was given. The constructor keeps that list by
 * reference, so the removal also changes the caller's list, and getItemCount reads it live.
 */
package com.brilevan.heshe.Features.Favourite;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Features.Profile.PersonDetailActivity;
import com.brilevan.heshe.Features.Profile.UserModel;
import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class FavouriteProfilesAdapter extends RecyclerView.Adapter<FavouriteProfilesAdapter.ViewHolder> {

    private Context context;
    /**
     * The caller shares this list, and removeFromFavorites deletes from it in place. Any outside
     * change to it must be followed by a notify call, or the rows fall out of step with the data.
     */
    private List<UserModel> profiles;

    public FavouriteProfilesAdapter(Context context, List<UserModel> profiles) {
        this.context = context;
        this.profiles = profiles;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favourite_profile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Both listeners below capture this object. Each bind replaces them, so a recycled row
        // never acts on the profile it showed before.
        UserModel profile = profiles.get(position);

        // Set profile name
        holder.profileName.setText(profile.getName());

        // Set profile designation/profession, hidden when there is none
        if ("No profession".equals(profile.getDesignation())) {
            holder.profileDesignation.setVisibility(View.GONE);
        } else {
            holder.profileDesignation.setText(profile.getDesignation());
            // Made visible again explicitly because a recycled holder may still have this view
            // GONE from an earlier profile.
            holder.profileDesignation.setVisibility(View.VISIBLE);
        }

        // Load profile image
        Glide.with(context)
                .load(profile.getImageUrl())
                .transform(new CenterCrop())
                .placeholder(R.drawable.ic_men)
                .error(R.drawable.ic_men)
                .into(holder.profileImage);

        // Set click listener to open profile detail
        holder.itemView.setOnClickListener(v -> openProfileDetail(profile));

        // Long click to remove from favorites
        holder.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so the tap listener does not also fire and
            // open the detail screen.
            removeFromFavorites(profile);
            return true;
        });
    }

    private void openProfileDetail(UserModel profile) {
        // Both branches below use the same "user_id" key, so the detail screen receives either the
        // Firebase key or the numeric ID as text, for example 42 becomes "42".
        Intent intent = new Intent(context, PersonDetailActivity.class);

        // Prefer the Firebase user ID
        if (profile.getUserId() != null && !profile.getUserId().isEmpty()) {
            intent.putExtra("user_id", profile.getUserId());
        } else {
            // If we don't have the Firebase user ID, pass the numeric ID
            intent.putExtra("user_id", String.valueOf(profile.getId()));
        }

        context.startActivity(intent);
    }

    private void removeFromFavorites(UserModel profile) {
        // Requires a signed-in user; the UID selects the users/<uid> node whose favorites child is
        // rewritten.
        String currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String favoriteId;

        // Determine which ID to remove (prefer Firebase ID)
        if (profile.getUserId() != null && !profile.getUserId().isEmpty()) {
            // Uses the same ID choice as openProfileDetail, so the entry removed matches the ID
            // the detail screen would receive.
            favoriteId = profile.getUserId();
        } else {
            favoriteId = String.valueOf(profile.getId());
        }

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference()
                .child("users").child(currentUserId);

        // Read, modify, write: the whole user node is read once, then the favorites child is
        // overwritten with the filtered list.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // If the user node is missing, nothing is written and no message is shown.
                if (dataSnapshot.exists()) {
                    List<String> favorites = new ArrayList<>();

                    if (dataSnapshot.hasChild("favorites")) {
                        for (DataSnapshot favoriteSnapshot : dataSnapshot.child("favorites").getChildren()) {
                            String favId = favoriteSnapshot.getValue(String.class);
                            // Every copy of the ID is dropped and null entries are skipped. For
                            // example, [a, b, a, c] minus a gives [b, c].
                            if (favId != null && !favId.equals(favoriteId)) {
                                favorites.add(favId);
                            }
                        }
                    }

                    // A List written with setValue replaces the child wholesale under keys 0, 1,
                    // 2…, so the surviving IDs are renumbered.
                    userRef.child("favorites").setValue(favorites)
                            .addOnSuccessListener(aVoid -> {
                                // The profile's place now, not at bind time: the list may have
                                // changed while the write was pending.
                                int index = profiles.indexOf(profile);
                                // An index of -1 means the profile is no longer in the list, so
                                // only the toast runs.
                                if (index >= 0) {
                                    profiles.remove(index);
                                    notifyItemRemoved(index);
                                    // Rebinds the rows after the removed one at their new
                                    // positions.
                                    notifyItemRangeChanged(index, profiles.size());
                                }
                                Toast.makeText(context, "Removed from favorites", Toast.LENGTH_SHORT).show();
                            })
                            .addOnFailureListener(e -> {
                                Toast.makeText(context, "Failed to remove: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Runs when the read is refused; neither the list nor the database is changed.
                Toast.makeText(context, "Failed to remove: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    /**
     * Finds the three row views once per inflated row, so each bind only sets their content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        TextView profileName;
        TextView profileDesignation;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            profileName = itemView.findViewById(R.id.profile_name);
            profileDesignation = itemView.findViewById(R.id.profile_designation);
        }
    }
}
