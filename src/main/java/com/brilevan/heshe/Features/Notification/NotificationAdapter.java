/*
 * RecyclerView adapter that inflates one row per notification and fills the avatar, name, text and
 * time from the model. Each row also shows a heart whose look follows the model's liked flag. A
 * tap on the heart flips that flag in the shared list and asks RecyclerView to rebind only that
 * row. The rebind then redraws the heart through showLikeState.
 */
package com.brilevan.heshe.Features.Notification;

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
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Shows the notification rows. The list passed in is kept, not copied, and the like toggle
 * changes the models in that list.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private Context context;
    /**
     * Read on every bind and every tap, so the caller must notify the adapter after changing the
     * list's size.
     */
    private List<NotificationModel> notifications;

    public NotificationAdapter(Context context, List<NotificationModel> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotificationModel notification = notifications.get(position);

        // The same avatar shows while the image loads and when loading fails.
        Glide.with(context)
                .load(notification.getUserImage())
                .placeholder(R.drawable.ic_avatar_boy)
                .error(R.drawable.ic_avatar_boy)
                .into(holder.userImage);

        holder.userName.setText(notification.getUserName());
        holder.notificationText.setText(notification.getNotificationText());
        holder.notificationTime.setText(notification.getTime());
        // Set on every bind, because a recycled holder still shows the previous row's heart.
        showLikeState(holder.likeIcon, notification.isLiked());

        holder.likeIcon.setOnClickListener(v -> {
            // The holder may have moved since binding, so the current position is read here.
            int adapterPosition = holder.getBindingAdapterPosition();
            // NO_POSITION means the holder is no longer tied to an item, for example after a
            // removal, so the tap is dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            NotificationModel model = notifications.get(adapterPosition);
            // Example: liked false becomes true, then notifyItemChanged rebinds this row and the
            // heart turns the primary colour. The change lives only in the model.
            model.setLiked(!model.isLiked());
            notifyItemChanged(adapterPosition);
        });
    }

    private void showLikeState(ImageView likeIcon, boolean liked) {
        // One drawable serves both states; only the selected flag, tint and description tell liked
        // from not liked.
        likeIcon.setImageResource(R.drawable.ic_heart);
        likeIcon.setSelected(liked);
        likeIcon.setColorFilter(ContextCompat.getColor(context, liked ? R.color.colorPrimary : R.color.grey));
        likeIcon.setContentDescription(liked ? "Liked" : "Like");
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Looks up the row's views once at creation, so binding only sets their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userImage;
        TextView userName;
        TextView notificationText;
        TextView notificationTime;
        ImageView likeIcon;

        ViewHolder(View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.notification_user_image);
            userName = itemView.findViewById(R.id.notification_user_name);
            notificationText = itemView.findViewById(R.id.notification_text);
            notificationTime = itemView.findViewById(R.id.notification_time);
            likeIcon = itemView.findViewById(R.id.notification_like_icon);
        }
    }
}
