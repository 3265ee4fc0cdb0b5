/*
 * Opens a one-to-one chat, listens to two database locations (the other user's online flag and the
 * chat's messages ordered by timestamp), and writes new messages. Each messages snapshot rebuilds
 * the list shared with MessageAdapter and collects the unseen incoming keys into unseenMessageIds.
 * markMessagesAsSeen drains those keys right away only while isChatOpen is true, and onResume
 * flushes whatever arrived while the screen was paused. Text and photos both end in sendMessage; a
 * photo is first uploaded through FirebaseStorageUtils. onDestroy removes both listeners.
 */
package com.brilevan.heshe.Features.Chat;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.DataBases.FirebaseStorageUtils;
import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;
import gun0912.tedimagepicker.builder.TedImagePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One-to-one chat with the user given as "user_id" (with "user_name" and "user_image" for the
 * header). The chat lives at chats/<chatId>, where chatId is both user ids in string order joined
 * by "_". Messages sent to the signed-in user are marked seen while this screen is resumed.
 */
public class ChatDetailActivity extends AppCompatActivity {

    private static final String TAG = "ChatDetailActivity";

    private ImageView backButton;
    private CircleImageView userImageView;
    private TextView userNameTextView;
    private TextView userStatusTextView;
    private View onlineIndicator;
    private RecyclerView messagesRecyclerView;
    private EditText messageEditText;
    private ImageView attachButton;
    private MaterialButton sendButton;

    private String currentUserId;
    private String otherUserId;

    /**
     * The same list object is handed to MessageAdapter, and the snapshot handler clears and
     * refills it in place, so the adapter sees each refill after it is notified.
     */
    private List<MessageModel> messages;
    private MessageAdapter messageAdapter;
    // Keys of messages sent to the signed-in user that are not seen yet.
    private final List<String> unseenMessageIds = new ArrayList<>();
    /**
     * True from onResume to onPause; decides whether a fresh snapshot marks incoming messages as
     * seen at once.
     */
    private boolean isChatOpen = false;

    /**
     * sendMessage writes paths relative to this node, so one update can touch messages,
     * participants and lastMessageTime together.
     */
    private DatabaseReference chatRef;
    private DatabaseReference messagesRef;
    private DatabaseReference otherUserOnlineRef;

    /**
     * The listeners stay attached while the screen is paused and are removed only in onDestroy.
     */
    private ValueEventListener messagesListener;
    private ValueEventListener onlineListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);

        otherUserId = getIntent().getStringExtra("user_id");
        String userName = getIntent().getStringExtra("user_name");
        String userImage = getIntent().getStringExtra("user_image");

        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // Both users compute the same id: for ids "b7" and "a3", "b7".compareTo("a3") is positive,
        // so chatId is "a3_b7" on either side.
        String chatId = currentUserId.compareTo(otherUserId) < 0 ?
                currentUserId + "_" + otherUserId :
                otherUserId + "_" + currentUserId;

        chatRef = FirebaseDatabase.getInstance().getReference("chats").child(chatId);
        messagesRef = chatRef.child("messages");
        otherUserOnlineRef = FirebaseDatabase.getInstance().getReference("users")
                .child(otherUserId).child("online");

        backButton = findViewById(R.id.back_button);
        userImageView = findViewById(R.id.user_image);
        userNameTextView = findViewById(R.id.user_name);
        userStatusTextView = findViewById(R.id.user_status);
        onlineIndicator = findViewById(R.id.online_indicator);
        messagesRecyclerView = findViewById(R.id.messages_recycler_view);
        messageEditText = findViewById(R.id.message_edit_text);
        attachButton = findViewById(R.id.attach_button);
        sendButton = findViewById(R.id.send_button);

        // Falls back to "User" when no name extra was passed.
        userNameTextView.setText(userName != null ? userName : "User");
        Glide.with(this)
                .load(userImage)
                .placeholder(R.drawable.ic_man)
                .error(R.drawable.ic_man)
                .into(userImageView);

        messages = new ArrayList<>();
        messageAdapter = new MessageAdapter(this, messages);
        messagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        messagesRecyclerView.setAdapter(messageAdapter);

        backButton.setOnClickListener(v -> finish());
        sendButton.setOnClickListener(v -> sendTextMessage());
        attachButton.setOnClickListener(v -> pickImage());

        // The listeners start only after the views and the adapter exist, because their callbacks
        // write to both.
        listenToOnlineStatus();
        listenToMessages();
    }

    private void listenToOnlineStatus() {
        onlineListener = otherUserOnlineRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node gives null, which counts as offline.
                Boolean isOnline = snapshot.getValue(Boolean.class);
                boolean online = isOnline != null && isOnline;
                onlineIndicator.setVisibility(online ? View.VISIBLE : View.GONE);
                userStatusTextView.setText(online ? "Online" : "Offline");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error checking online status: " + error.getMessage());
            }
        });
    }

    private void listenToMessages() {
        // Every change rebuilds the whole list from the snapshot.
        messagesListener = messagesRef.orderByChild("timestamp").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Both lists are emptied so keys from an earlier snapshot are not collected twice.
                messages.clear();
                unseenMessageIds.clear();

                for (DataSnapshot messageSnapshot : snapshot.getChildren()) {
                    String senderId = messageSnapshot.child("senderId").getValue(String.class);
                    // MessageAdapter compares the sender id, so a message without one is skipped.
                    if (senderId == null) {
                        continue;
                    }
                    // A message without a timestamp is kept with 0.
                    Long timestamp = messageSnapshot.child("timestamp").getValue(Long.class);
                    MessageModel message = new MessageModel(
                            senderId,
                            messageSnapshot.child("receiverId").getValue(String.class),
                            messageSnapshot.child("message").getValue(String.class),
                            messageSnapshot.child("time").getValue(String.class),
                            timestamp != null ? timestamp : 0L,
                            Boolean.TRUE.equals(messageSnapshot.child("seen").getValue(Boolean.class)),
                            messageSnapshot.child("messageType").getValue(String.class),
                            messageSnapshot.child("caption").getValue(String.class)
                    );
                    messages.add(message);

                    // Only incoming messages are collected; the seen flag of the user's own
                    // messages is left to the other side.
                    if (currentUserId.equals(message.getReceiverId()) && !message.isSeen()) {
                        unseenMessageIds.add(messageSnapshot.getKey());
                    }
                }

                // The whole list is redrawn, then scrolled to the last item, which is the newest
                // given the timestamp ordering.
                messageAdapter.notifyDataSetChanged();
                if (!messages.isEmpty()) {
                    messagesRecyclerView.scrollToPosition(messages.size() - 1);
                }

                // While the screen is paused, the keys stay collected and onResume marks them
                // instead.
                if (isChatOpen) {
                    markMessagesAsSeen();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error loading messages: " + error.getMessage());
                Toast.makeText(ChatDetailActivity.this, "Failed to load messages", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes seen = true for every known unseen message sent to the signed-in user, in one
     * multi-path update.
     */
    private void markMessagesAsSeen() {
        // Skips an empty write when nothing is pending.
        if (unseenMessageIds.isEmpty()) {
            return;
        }
        Map<String, Object> updates = new HashMap<>();
        for (String messageId : unseenMessageIds) {
            // Paths are relative to messagesRef: a key "-Nx1" becomes "-Nx1/seen" = true.
            updates.put(messageId + "/seen", true);
        }
        // Cleared before the write finishes. The write then raises a new snapshot in which these
        // messages show as seen, so they are not collected again.
        unseenMessageIds.clear();
        messagesRef.updateChildren(updates)
                .addOnFailureListener(e -> Log.e(TAG, "Error marking messages as seen: " + e.getMessage()));
    }

    private void sendTextMessage() {
        // Whitespace-only input trims to empty and is not sent.
        String messageText = messageEditText.getText().toString().trim();
        if (messageText.isEmpty()) {
            return;
        }
        // Text messages pass a null caption, and sendMessage stores no caption key for them.
        sendMessage(messageText, "text", null);
    }

    private void pickImage() {
        // The picker calls uploadAndSendImage with the Uri of the chosen photo.
        TedImagePicker.with(this)
                .title("Select Photo")
                .buttonText("Done")
                .backButton(R.drawable.ic_arrow_back)
                .showCameraTile(true)
                .start(this::uploadAndSendImage);
    }

    /**
     * Uploads the picked photo, then sends it as an "image" message whose text is the download
     * URL. The text typed in the box when the photo was picked becomes its caption.
     */
    private void uploadAndSendImage(Uri imageUri) {
        // An empty box gives an empty caption rather than null; FullScreenImageActivity hides
        // blank captions.
        String caption = messageEditText.getText().toString().trim();
        Toast.makeText(this, "Sending photo...", Toast.LENGTH_SHORT).show();

        FirebaseStorageUtils.uploadImage(this, imageUri, "chat_images/", currentUserId,
                new FirebaseStorageUtils.UploadCallback() {
                    @Override
                    public void onSuccess(String imageUrl) {
                        // When sendMessage succeeds it also clears the text box, which removes the
                        // text that became the caption.
                        sendMessage(imageUrl, "image", caption);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Log.e(TAG, "Error uploading chat image: " + errorMessage);
                        Toast.makeText(ChatDetailActivity.this, "Failed to send photo", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void sendMessage(String message, String messageType, String caption) {
        // push() makes a new unique key on the device without a network call; the message node
        // itself is written only by the update below.
        String messageId = messagesRef.push().getKey();

        // One timestamp serves both the message and the chat's lastMessageTime, so the two always
        // match.
        long timestamp = System.currentTimeMillis();

        Map<String, Object> messageData = new HashMap<>();
        messageData.put("senderId", currentUserId);
        messageData.put("receiverId", otherUserId);
        messageData.put("message", message);
        messageData.put("time", getCurrentTime());
        messageData.put("timestamp", timestamp);
        messageData.put("seen", false);
        messageData.put("messageType", messageType);
        if ("image".equals(messageType)) {
            messageData.put("caption", caption);
        }

        // Multi-path update: the message, both participants and the chat's last time together.
        Map<String, Object> chatUpdates = new HashMap<>();
        chatUpdates.put("messages/" + messageId, messageData);
        chatUpdates.put("participants/" + currentUserId, true);
        chatUpdates.put("participants/" + otherUserId, true);
        chatUpdates.put("lastMessageTime", timestamp);

        // The box is cleared only on success, so a failed text stays in place to resend.
        chatRef.updateChildren(chatUpdates)
                .addOnSuccessListener(aVoid -> messageEditText.setText(""))
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error sending message: " + e.getMessage());
                    Toast.makeText(this, "Failed to send message", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * The stored display string follows the device's default locale; the timestamp field, not this
     * string, orders the messages.
     */
    private String getCurrentTime() {
        // 12-hour clock with a marker, e.g. 14:05 becomes "02:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return sdf.format(new Date());
    }

    @Override
    protected void onResume() {
        super.onResume();
        isChatOpen = true;
        // Marks messages that arrived while the screen was paused or before it first resumed.
        markMessagesAsSeen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isChatOpen = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners must be removed here, or they would keep firing into this finished
        // activity's views.
        messagesRef.removeEventListener(messagesListener);
        otherUserOnlineRef.removeEventListener(onlineListener);
    }
}
