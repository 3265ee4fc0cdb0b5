/*
 * Binds a list of user profiles into home-screen cards for a RecyclerView, showing name,
 * profession, age, a Glide-loaded photo and one info line that depends on the active tab:
 * distance, account age or coin count. Each bound row also attaches a live Firebase Realtime
 * Database listener that shows or hides an online dot, and it removes the row's previous listener
 * first. Tapping the photo opens the profile detail screen. Tapping hi writes a random compliment
 * into a chat node shared by both users and opens that chat once the write succeeds. The list, tab
 * and viewer location are replaced together through updateUsersList, while the signed-in user's id
 * is read once at construction, so a signed-in user must exist then.
 */
package com.brilevan.heshe.Features.Home;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Features.Chat.ChatDetailActivity;
import com.brilevan.heshe.Features.Chat.ComplimentsUtil;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeProfileAdapter extends RecyclerView.Adapter<HomeProfileAdapter.ViewHolder> {

    private static final String TAG = "homeProfileAdapter";
    private Context context;
    private List<UserModel> profiles;
    /**
     * Decides which info line setDynamicInfo draws for every row.
     */
    private HomeFragment.TabType currentTab;
    /**
     * May be null, in which case every Recommended row shows "Location unknown".
     */
    private Location currentUserLocation;
    /**
     * Used as the sender of compliments and as one half of each chat key.
     */
    private String currentUserId;

    // Setup dynamic info based on current tab
    private void setDynamicInfo(ViewHolder holder, UserModel profile) {
        // Each branch sets both the icon and the text, so a recycled row never keeps the info line
        // of the tab it showed before.
        switch (currentTab) {
            case RECOMMENDED:
                setDistanceInfo(holder, profile);
                break;
            case NEW_USERS:
                setTimeInfo(holder, profile);
                break;
            case FEATURED:
                setCoinsInfo(holder, profile);
                break;
        }
    }

    // Set distance info for Recommended tab
    private void setDistanceInfo(ViewHolder holder, UserModel profile) {
        holder.dynamicInfoIcon.setImageResource(R.drawable.ic_location_marker);
        holder.dynamicInfoIcon.setColorFilter(ContextCompat.getColor(context, R.color.green));

        // A coordinate of exactly 0 counts as unset, so both latitude and longitude must be
        // nonzero for a distance to be drawn.
        if (currentUserLocation != null && profile.getLatitude() != 0 && profile.getLongitude() != 0) {
            Location userLocation = new Location("");
            userLocation.setLatitude(profile.getLatitude());
            userLocation.setLongitude(profile.getLongitude());

            // distanceTo returns meters between the viewer and the profile's stored coordinates.
            float distanceInMeters = currentUserLocation.distanceTo(userLocation);
            String distanceText;

            // Under 1 km whole meters are shown, otherwise kilometers to one decimal: 850.4 gives
            // "850 m away" and 12345 gives "12.3 km away". The default locale may use a comma as
            // the decimal separator.
            if (distanceInMeters < 1000) {
                distanceText = String.format(Locale.getDefault(), "%.0f m away", distanceInMeters);
            } else {
                float distanceInKm = distanceInMeters / 1000;
                distanceText = String.format(Locale.getDefault(), "%.1f km away", distanceInKm);
            }

            holder.dynamicInfoText.setText(distanceText);
            holder.dynamicInfoText.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            holder.dynamicInfoText.setText("Location unknown");
            holder.dynamicInfoText.setTextColor(ContextCompat.getColor(context, R.color.green));
        }
    }

    // Set time info for New Users tab
    private void setTimeInfo(ViewHolder holder, UserModel profile) {
        holder.dynamicInfoIcon.setImageResource(R.drawable.ic_clock);
        holder.dynamicInfoIcon.setColorFilter(ContextCompat.getColor(context, R.color.blue));

        long createdAt = profile.getCreatedAt();

        // A creation time of 0 or less is treated as absent.
        if (createdAt > 0) {
            long currentTime = System.currentTimeMillis();
            // If createdAt lies in the future the difference is negative, every unit below becomes
            // zero or negative, and the text falls through to "Just now".
            long timeDiff = currentTime - createdAt;

            String timeText = getTimeAgoText(timeDiff);
            holder.dynamicInfoText.setText(timeText);
            holder.dynamicInfoText.setTextColor(ContextCompat.getColor(context, R.color.blue));
        } else {
            holder.dynamicInfoText.setText("No creation time found");
            holder.dynamicInfoText.setTextColor(ContextCompat.getColor(context, R.color.blue));
        }
    }

    // Set coins info for Featured tab
    private void setCoinsInfo(ViewHolder holder, UserModel profile) {
        holder.dynamicInfoIcon.setImageResource(R.drawable.ic_coins);
        holder.dynamicInfoIcon.setColorFilter(ContextCompat.getColor(context, R.color.gold));
        // %d needs getCoins to return an integer type, otherwise String.format throws at bind
        // time.
        String coinsText = String.format(Locale.getDefault(), "%d coins", profile.getCoins());
        holder.dynamicInfoText.setText(coinsText);
        holder.dynamicInfoText.setTextColor(ContextCompat.getColor(context, R.color.gold));
    }

    // Helper method to get time ago text
    private String getTimeAgoText(long timeDiff) {
        // Each unit is truncated from the one before it, and a month is taken as 30 days, so a
        // year is 360 days. For example, 90,000,000 ms gives 1500 minutes, then 25 hours, then 1
        // day.
        long minutes = timeDiff / 1000 / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        long months = days / 30;
        long years = months / 12;

        // The largest nonzero unit wins. 400 days gives 13 months and 1 year, so the result is "1
        // year ago".
        if (years > 0) {
            return years == 1 ? "1 year ago" : years + " years ago";
        } else if (months > 0) {
            return months == 1 ? "1 month ago" : months + " months ago";
        } else if (days > 0) {
            return days == 1 ? "1 day ago" : days + " days ago";
        } else if (hours > 0) {
            return hours == 1 ? "1 hour ago" : hours + " hours ago";
        } else if (minutes > 0) {
            return minutes == 1 ? "1 minute ago" : minutes + " minutes ago";
        } else {
            return "Just now";
        }
    }

    /**
     * The list is stored as given rather than copied into the adapter, so the caller and the
     * adapter share it.
     */
    public HomeProfileAdapter(Context context, List<UserModel> profiles,
                              HomeFragment.TabType currentTab, Location currentUserLocation) {
        this.context = context;
        this.profiles = profiles;
        this.currentTab = currentTab;
        this.currentUserLocation = currentUserLocation;
        // getCurrentUser() returns null when no one is signed in, so calling getUid() here assumes
        // a signed-in user.
        this.currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Swaps all three inputs at once, then rebinds every visible row. That rebind also reattaches
     * each row's online listener and recomputes distance or time against the new values.
     */
    public void updateUsersList(List<UserModel> newUsersList, HomeFragment.TabType newTab, Location newUserLocation) {
        this.profiles = newUsersList;
        this.currentTab = newTab;
        this.currentUserLocation = newUserLocation;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_profile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserModel profile = profiles.get(position);

        holder.profileName.setText(profile.getName());
        holder.profileDesignation.setText(
                profile.getDesignation() != null ? profile.getDesignation() : "No profession"
        );
        // The age is converted to a String because setText(int) would treat the number as a
        // resource id.
        holder.ageBadge.setText(String.valueOf(profile.getAge()));

        // Load profile image
        Glide.with(context)
                .load(profile.getImageUrl())
                .transform(new CenterCrop())
                .placeholder(R.drawable.ic_men)
                .error(R.drawable.ic_men)
                .into(holder.profileImage);

        // Set dynamic info based on current tab
        setDynamicInfo(holder, profile);

        // Check online status
        checkOnlineStatus(profile.getUserId(), holder.onlineIndicator);

        // Set click listeners
        holder.profileImage.setOnClickListener(v -> {
            // The lambda captures the profile bound at this position, and the next bind of this
            // row replaces it.
            openProfileDetail(profile);
        });

        holder.btnHi.setOnClickListener(v -> {
            sendComplimentMessage(profile);
        });
    }

    // Check if user is online
    private void checkOnlineStatus(String userId, View onlineIndicator) {
        // A reused row's indicator holds the step that removes the listener of the user it showed
        // before, so each row keeps one listener, for the user it shows now.
        if (onlineIndicator.getTag() instanceof Runnable) {
            ((Runnable) onlineIndicator.getTag()).run();
        }
        // The tag is cleared before the early return so that a row with no id never runs a stale
        // remover on its next bind.
        onlineIndicator.setTag(null);
        // Without an id there is no path to watch, so the dot is hidden and no listener is added.
        if (userId == null || userId.isEmpty()) {
            onlineIndicator.setVisibility(View.GONE);
            return;
        }

        DatabaseReference onlineRef = FirebaseDatabase.getInstance()
                .getReference("users")
                .child(userId)
                .child("online");

        // The listener fires once with the current value and again on every change, and it stays
        // attached until this row is rebound.
        ValueEventListener listener = onlineRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // getValue returns null when the node is missing, and that case hides the dot just
                // like false does.
                Boolean isOnline = snapshot.getValue(Boolean.class);
                if (isOnline != null && isOnline) {
                    onlineIndicator.setVisibility(View.VISIBLE);
                } else {
                    onlineIndicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error checking online status: " + error.getMessage());
                onlineIndicator.setVisibility(View.GONE);
            }
        });
        // Stores the remover so the next call for this indicator can detach this exact listener
        // from this exact path.
        onlineIndicator.setTag((Runnable) () -> onlineRef.removeEventListener(listener));
    }

    private void openProfileDetail(UserModel profile) {
        Intent intent = new Intent(context, PersonDetailActivity.class);

        // Falls back to the numeric id, converted to text, when the profile has no string user id.
        if (profile.getUserId() != null && !profile.getUserId().isEmpty()) {
            intent.putExtra("user_id", profile.getUserId());
        } else {
            intent.putExtra("user_id", String.valueOf(profile.getId()));
        }

        intent.putExtra("user_name", profile.getName());
        intent.putExtra("user_designation", profile.getDesignation());
        intent.putExtra("user_age", profile.getAge());
        intent.putExtra("user_image_url", profile.getImageUrl());

        context.startActivity(intent);
    }

    // Send compliment message when the hi button is clicked
    private void sendComplimentMessage(UserModel profile) {
        String otherUserId = profile.getUserId();

        // Without the other user's id no chat key can be formed. Otherwise the key below joins
        // both ids smaller-first by String.compareTo, so "b" messaging "a" and "a" messaging "b"
        // both use "a_b".
        if (otherUserId == null || otherUserId.isEmpty()) {
            Toast.makeText(context, "Unable to send message", Toast.LENGTH_SHORT).show();
            return;
        }

        // Create chat ID
        String chatId = currentUserId.compareTo(otherUserId) < 0 ?
                currentUserId + "_" + otherUserId :
                otherUserId + "_" + currentUserId;

        // Get random compliment
        String compliment = ComplimentsUtil.getRandomCompliment();

        // Create message data
        long timestamp = System.currentTimeMillis();
        // push().getKey() creates a unique, time-ordered key on the client without writing
        // anything. It is only used to name the message.
        String messageId = FirebaseDatabase.getInstance().getReference().push().getKey();

        if (messageId == null) {
            Toast.makeText(context, "Error sending message", Toast.LENGTH_SHORT).show();
            return;
        }

        // "time" is a display string, while "timestamp" holds epoch milliseconds for ordering.
        // Both are taken from the same moment.
        Map<String, Object> messageData = new HashMap<>();
        messageData.put("senderId", currentUserId);
        messageData.put("receiverId", otherUserId);
        messageData.put("message", compliment);
        messageData.put("time", getCurrentTime());
        messageData.put("timestamp", timestamp);
        messageData.put("seen", false);
        messageData.put("messageType", "text");

        // Save to Firebase
        DatabaseReference chatRef = FirebaseDatabase.getInstance()
                .getReference("chats")
                .child(chatId);

        // The slash-separated keys make updateChildren write the message, both participant flags
        // and lastMessageTime under chats/chatId in one atomic update.
        Map<String, Object> chatUpdates = new HashMap<>();
        chatUpdates.put("messages/" + messageId, messageData);
        chatUpdates.put("participants/" + currentUserId, true);
        chatUpdates.put("participants/" + otherUserId, true);
        chatUpdates.put("lastMessageTime", timestamp);

        // The chat screen opens only after the update succeeds. On failure the user sees a toast
        // and stays on this screen.
        chatRef.updateChildren(chatUpdates)
                .addOnSuccessListener(aVoid -> {
                    // Open chat detail activity
                    Intent intent = new Intent(context, ChatDetailActivity.class);
                    intent.putExtra("user_id", otherUserId);
                    intent.putExtra("user_name", profile.getName());
                    intent.putExtra("user_image", profile.getImageUrl());
                    context.startActivity(intent);

                    Toast.makeText(context, "Message sent! \ud83d\udc96", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error sending compliment message: " + e.getMessage());
                    Toast.makeText(context, "Failed to send message", Toast.LENGTH_SHORT).show();
                });
    }

    // Get current time in hh:mm AM/PM format
    private String getCurrentTime() {
        // "hh" is a 12-hour clock, so 14:05 formats as "02:05 PM" in an English locale. The AM/PM
        // marker follows the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return sdf.format(new Date());
    }

    @Override
    public int getItemCount() {
        // profiles must not be null, or RecyclerView's first size query throws.
        return profiles.size();
    }

    /**
     * Looks up every child view once per inflated row, so rebinding a recycled row does no further
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profileImage;
        TextView profileName;
        TextView profileDesignation;
        TextView ageBadge;
        TextView btnHi;
        /**
         * Its tag is owned by checkOnlineStatus, which keeps the listener remover for this row
         * there.
         */
        View onlineIndicator;
        ImageView dynamicInfoIcon;
        TextView dynamicInfoText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profile_image);
            profileName = itemView.findViewById(R.id.profile_name);
            profileDesignation = itemView.findViewById(R.id.profile_designation);
            ageBadge = itemView.findViewById(R.id.age_badge);
            btnHi = itemView.findViewById(R.id.btn_hi);
            onlineIndicator = itemView.findViewById(R.id.online_indicator);
            dynamicInfoIcon = itemView.findViewById(R.id.dynamic_info_icon);
            dynamicInfoText = itemView.findViewById(R.id.dynamic_info_text);
        }
    }
}
