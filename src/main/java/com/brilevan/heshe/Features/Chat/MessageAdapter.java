/*
 * Renders a chat conversation as a RecyclerView list of text and image bubbles. getItemViewType
 * picks a layout from each message's type, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder hands the row to a bind method. That method styles the bubble by whether the
 * signed-in user sent the message. The message list is held by reference, so the caller must
 * change it and notify the adapter for changes to show. Image bubbles load their picture with
 * Glide and open a full-screen viewer on tap.
 */
package com.brilevan.heshe.Features.Chat;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller, not copied; adapter positions index straight into it.
     */
    private List<MessageModel> messages;
    private Context context;
    private String currentUserId;
    private static final int VIEW_TYPE_TEXT = 1;
    private static final int VIEW_TYPE_IMAGE = 2;
    public MessageAdapter(Context context, List<MessageModel> messages) {
        this.context = context;
        this.messages = messages;
        // Read once at construction, so a later change of signed-in user is not seen; a user must
        // be signed in when the adapter is built.
        this.currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Override
    public int getItemViewType(int position) {
        MessageModel message = messages.get(position);
        // Only the exact string "image" selects the image layout; any other type, including null,
        // falls back to the text layout.
        return "image".equals(message.getMessageType()) ? VIEW_TYPE_IMAGE : VIEW_TYPE_TEXT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_IMAGE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_chat_image_message, parent, false);
            return new ImageViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false);
            return new TextViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MessageModel message = messages.get(position);
        // Ownership decides alignment, colours and the seen indicator; getSenderId must be
        // non-null here.
        boolean isSentByMe = message.getSenderId().equals(currentUserId);

        if (holder instanceof TextViewHolder) {
            bindTextMessage((TextViewHolder) holder, message, isSentByMe);
        } else if (holder instanceof ImageViewHolder) {
            bindImageMessage((ImageViewHolder) holder, message, isSentByMe);
        }
    }

    private void bindTextMessage(TextViewHolder holder, MessageModel message, boolean isSentByMe) {
        // The cast requires message_container to sit inside a LinearLayout; gravity on these
        // params moves the bubble to the right or left edge.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.messageContainer.getLayoutParams();

        // Both branches set every styled property because holders are recycled: a row bound for a
        // received message may be reused for a sent one, and a missing branch would leave the
        // previous colours.
        if (isSentByMe) {
            layoutParams.gravity = Gravity.END;
            holder.messageContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.chat_bubble_sent));
            holder.messageText.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.messageTime.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            layoutParams.gravity = Gravity.START;
            holder.messageContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.chat_bubble_received));
            holder.messageText.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.messageTime.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        // Reassigning the params makes the view request a new layout, so the gravity change takes
        // effect.
        holder.messageContainer.setLayoutParams(layoutParams);

        // Caps text at 70% of the screen width, e.g. a 1080 px screen gives 756 px, so long
        // messages wrap instead of filling the row.
        int maxWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7);
        holder.messageText.setMaxWidth(maxWidth);

        holder.messageText.setText(message.getMessage());
        holder.messageTime.setText(message.getTime());

        // The seen tick appears only on the user's own messages that are marked seen; it is hidden
        // explicitly otherwise so a recycled row does not keep it.
        if (isSentByMe) {
            holder.seenStatus.setVisibility(message.isSeen() ? View.VISIBLE : View.GONE);
        } else {
            holder.seenStatus.setVisibility(View.GONE);
        }
    }

    private void bindImageMessage(ImageViewHolder holder, MessageModel message, boolean isSentByMe) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.messageContainer.getLayoutParams();

        if (isSentByMe) {
            layoutParams.gravity = Gravity.END;
            holder.messageContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.chat_bubble_sent));
            holder.messageTime.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.messageImage.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_border_primary_bg));
        } else {
            layoutParams.gravity = Gravity.START;
            holder.messageContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.chat_bubble_received));
            holder.messageTime.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.messageImage.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_border_gray_bg));
        }

        holder.messageContainer.setLayoutParams(layoutParams);

        // For image messages the message field carries the image URL; the placeholder doubles as
        // the error image, so a failed load looks the same as a pending one.
        Glide.with(context)
                .load(message.getMessage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_placeholder)
                .centerCrop()
                .into(holder.messageImage);

        holder.messageTime.setText(message.getTime());

        String caption = message.getCaption();
        // Blank captions count as none; hiding the view clears any caption left from a recycled
        // row.
        if (caption != null && !caption.trim().isEmpty()) {
            holder.captionText.setVisibility(View.VISIBLE);
            holder.captionText.setText(caption);
            holder.captionText.setTextColor(isSentByMe ?
                    ContextCompat.getColor(context, R.color.white) :
                    ContextCompat.getColor(context, R.color.black));
        } else {
            holder.captionText.setVisibility(View.GONE);
        }

        if (isSentByMe) {
            holder.seenStatus.setVisibility(message.isSeen() ? View.VISIBLE : View.GONE);
        } else {
            holder.seenStatus.setVisibility(View.GONE);
        }

        // The caption may be null here; the viewer receives the URL under "image_url" and the
        // caption under "caption".
        holder.messageImage.setOnClickListener(v -> {
            Intent intent = new Intent(context, FullScreenImageActivity.class);
            intent.putExtra("image_url", message.getMessage());
            intent.putExtra("caption", caption);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Holds the views of item_chat_message, looked up once per inflated row.
     */
    static class TextViewHolder extends RecyclerView.ViewHolder {
        TextView messageText, messageTime;
        ImageView seenStatus;
        LinearLayout messageContainer;

        TextViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.message_text);
            messageTime = itemView.findViewById(R.id.message_time);
            seenStatus = itemView.findViewById(R.id.seen_status);
            messageContainer = itemView.findViewById(R.id.message_container);
        }
    }

    /**
     * Holds the views of item_chat_image_message, which has a caption view and no text body.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView messageImage, seenStatus;
        TextView messageTime, captionText;
        LinearLayout messageContainer;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageImage = itemView.findViewById(R.id.message_image);
            messageTime = itemView.findViewById(R.id.message_time);
            captionText = itemView.findViewById(R.id.caption_text);
            seenStatus = itemView.findViewById(R.id.seen_status);
            messageContainer = itemView.findViewById(R.id.message_container);
        }
    }

}
