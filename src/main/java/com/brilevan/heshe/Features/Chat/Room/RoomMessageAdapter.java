/*
 * Displays room messages in two layouts, one for messages sent by the current user and one for
 * everyone else, chosen per position by comparing the sender id with currentUserId. Each holder
 * shows the text and time, and shows the sender label only where the sender differs from the
 * previous message, which it reads from the adapter's list.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;

import java.util.List;

public class RoomMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_SENT = 1;
    private static final int VIEW_TYPE_RECEIVED = 2;

    private Context context;
    private List<RoomMessageModel> messages;
    /**
     * Compared against each message's senderId to choose the sent or received layout.
     */
    private String currentUserId;

    public RoomMessageAdapter(Context context, List<RoomMessageModel> messages, String currentUserId) {
        this.context = context;
        this.messages = messages;
        this.currentUserId = currentUserId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than VIEW_TYPE_SENT gets the received layout.
        if (viewType == VIEW_TYPE_SENT) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_room_message_sent, parent, false);
            return new SentMessageViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_room_message_received, parent, false);
            return new ReceivedMessageViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RoomMessageModel message = messages.get(position);

        // getItemViewType decided which holder class was created for this type, so the cast
        // matches it.
        if (holder.getItemViewType() == VIEW_TYPE_SENT) {
            ((SentMessageViewHolder) holder).bind(message, position);
        } else {
            ((ReceivedMessageViewHolder) holder).bind(message, position);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        RoomMessageModel message = messages.get(position);

        // senderId must be non-null, since equals is called on it.
        if (message.getSenderId().equals(currentUserId)) {
            return VIEW_TYPE_SENT;
        } else {
            return VIEW_TYPE_RECEIVED;
        }
    }

    /**
     * Rebinds all rows, because sender labels depend on the previous message and a change at one
     * position can alter the label of the next.
     */
    public void updateMessages(List<RoomMessageModel> newMessages) {
        this.messages = newMessages;
        notifyDataSetChanged();
    }

    /**
     * Static, so it reaches the message list through getBindingAdapter() rather than through an
     * outer-class reference.
     */
    static class SentMessageViewHolder extends RecyclerView.ViewHolder {
        private TextView messageText;
        private TextView messageTime;
        private TextView senderName;

        public SentMessageViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.message_text);
            messageTime = itemView.findViewById(R.id.message_time);
            senderName = itemView.findViewById(R.id.sender_name);
        }

        public void bind(RoomMessageModel message, int position) {
            messageText.setText(message.getMessage());
            messageTime.setText(message.getTime());

            // Show sender name only if it's first message or different sender from previous
            if (position > 0) {
                // For senders A, A, B at positions 0, 1 and 2, the label shows at 0 (first
                // message), hides at 1 (same sender as 0) and shows at 2.
                RoomMessageModel prevMessage = ((RoomMessageAdapter) getBindingAdapter()).messages.get(position - 1);
                if (prevMessage.getSenderId().equals(message.getSenderId())) {
                    // Visibility is set in both branches because recycled holders keep the
                    // previous row's state.
                    senderName.setVisibility(View.GONE);
                } else {
                    senderName.setVisibility(View.VISIBLE);
                    // Sent messages are labelled with the fixed text "You" rather than the stored
                    // sender name.
                    senderName.setText("You");
                }
            } else {
                senderName.setVisibility(View.VISIBLE);
                senderName.setText("You");
            }
        }
    }

    static class ReceivedMessageViewHolder extends RecyclerView.ViewHolder {
        private TextView messageText;
        private TextView messageTime;
        private TextView senderName;

        public ReceivedMessageViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.message_text);
            messageTime = itemView.findViewById(R.id.message_time);
            senderName = itemView.findViewById(R.id.sender_name);
        }

        public void bind(RoomMessageModel message, int position) {
            messageText.setText(message.getMessage());
            messageTime.setText(message.getTime());

            // Show sender name only if it's first message or different sender from previous
            if (position > 0) {
                RoomMessageModel prevMessage = ((RoomMessageAdapter) getBindingAdapter()).messages.get(position - 1);
                if (prevMessage.getSenderId().equals(message.getSenderId())) {
                    senderName.setVisibility(View.GONE);
                } else {
                    senderName.setVisibility(View.VISIBLE);
                    // Received rows show the sender name stored on the message itself.
                    senderName.setText(message.getSenderName());
                }
            } else {
                senderName.setVisibility(View.VISIBLE);
                senderName.setText(message.getSenderName());
            }
        }
    }
}
