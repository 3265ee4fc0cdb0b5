/*
 * Binds each ChatUserModel to an item_chat_user row showing avatar, name, last message, time, an
 * unread badge and an online dot. Tapping a row opens ChatDetailActivity with the user_id,
 * user_name and user_image extras that screen reads. The row count always follows the size of the
 * list.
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

import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * The chat list rows. The list passed in is kept, not copied, so callers change that same list
 * and then notify the adapter.
 */
public class ChatUserAdapter extends RecyclerView.Adapter<ChatUserAdapter.ViewHolder> {

    private Context context;
    private List<ChatUserModel> chats;

    public ChatUserAdapter(Context context, List<ChatUserModel> chats) {
        this.context = context;
        this.chats = chats;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Rows are bound by adapter position, so the list must already hold the change when the
        // adapter is notified.
        ChatUserModel chat = chats.get(position);

        // ic_man shows while the image loads and again if the load fails.
        Glide.with(context)
                .load(chat.getUserImage())
                .placeholder(R.drawable.ic_man)
                .error(R.drawable.ic_man)
                .into(holder.userImage);

        holder.userName.setText(chat.getUserName());
        holder.lastMessage.setText(chat.getLastMessage());
        holder.messageTime.setText(chat.getTime());

        // The badge is hidden when nothing is unread.
        if (chat.getUnreadCount() > 0) {
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadCount.setText(String.valueOf(chat.getUnreadCount()));
        } else {
            holder.unreadCount.setVisibility(View.GONE);
        }

        // The dot is shown only when the user is online, and it is reset on every bind so recycled
        // rows keep no old state.
        holder.onlineIndicator.setVisibility(chat.isOnline() ? View.VISIBLE : View.GONE);

        // The listener is set again on each bind because holders are reused; it captures this
        // position's chat.
        holder.itemView.setOnClickListener(v -> openChat(chat));
    }

    private void openChat(ChatUserModel chat) {
        Intent intent = new Intent(context, ChatDetailActivity.class);
        // The id comes from setUserId, not from ChatUserModel's constructor.
        intent.putExtra("user_id", chat.getUserId());
        intent.putExtra("user_name", chat.getUserName());
        intent.putExtra("user_image", chat.getUserImage());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userImage;
        TextView userName, lastMessage, messageTime, unreadCount;
        View onlineIndicator;

        ViewHolder(View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.user_image);
            userName = itemView.findViewById(R.id.user_name);
            lastMessage = itemView.findViewById(R.id.last_message);
            messageTime = itemView.findViewById(R.id.message_time);
            unreadCount = itemView.findViewById(R.id.unread_count);
            onlineIndicator = itemView.findViewById(R.id.online_indicator);
        }
    }
}
