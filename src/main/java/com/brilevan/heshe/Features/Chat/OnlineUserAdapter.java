/*
 * Binds online-user entries into RecyclerView rows showing a Glide-loaded avatar, the name and an
 * online dot. Tapping a row opens the person's profile screen with that user's id. The adapter
 * keeps the caller's list rather than a copy, so the item count and bound data follow whatever
 * that list holds when the RecyclerView asks.
 */
package com.brilevan.heshe.Features.Chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Features.Profile.PersonDetailActivity;
import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class OnlineUserAdapter extends RecyclerView.Adapter<OnlineUserAdapter.ViewHolder> {

    private Context context;
    private List<OnlineUserModel> users;

    public OnlineUserAdapter(Context context, List<OnlineUserModel> users) {
        this.context = context;
        this.users = users;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params, with attachToRoot false because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_online_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Indexes straight into the caller's list, so that list should only change together with a
        // matching notify call on this adapter.
        OnlineUserModel user = users.get(position);

        // Load user image
        Glide.with(context)
                .load(user.getUserImage())
                .placeholder(R.drawable.ic_man)
                .into(holder.userImage);

        // Set user name
        holder.userName.setText(user.getUserName());

        // Show/hide online indicator
        holder.onlineIndicator.setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);

        // Set click listener to open the user's profile
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures the user bound at this position; rebinding a reused holder
            // replaces the listener, so the row always opens the profile it currently shows.
            openUserProfile(user);
        });
    }

    /**
     * Opens the profile detail activity for the given user
     */
    private void openUserProfile(OnlineUserModel user) {
        Intent intent = new Intent(context, PersonDetailActivity.class);

        // The profile screen has to read the id under this same "user_id" key.
        intent.putExtra("user_id", user.getUserId());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userImage;
        TextView userName;
        View onlineIndicator;

        ViewHolder(View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.user_image);
            userName = itemView.findViewById(R.id.user_name);
            onlineIndicator = itemView.findViewById(R.id.online_indicator);
        }
    }
}
