/*
 * Shows one chat room: a header filled first from intent extras and then from a live listener on
 * rooms/<roomId>, a message list kept live from room_messages/<roomId>, and a send box that writes
 * back to that same path. onCreate must set roomId, currentUserId and the three references before
 * it starts the listeners, because every later step builds on them. The activity, the adapter and
 * markAllMessagesAsSeen share the messages list. The user name arrives on its own asynchronously,
 * and sendMessage reads it. Listeners added in onCreate are removed in onDestroy, and onPause
 * writes seen flags.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RoomDetailActivity extends AppCompatActivity {

    private static final String TAG = "RoomDetailActivity";

    private ImageView backBtn;
    private ImageView roomImageImageView;
    private TextView roomNameTextView;
    private TextView memberCountTextView;
    private RecyclerView messagesRecyclerView;
    private EditText messageEditText;
    private ImageView sendButton;
    private LinearLayout roomUserDetail;

    /**
     * Replaced by a freshly parsed object on every snapshot of the room node, so no field carries
     * over between updates.
     */
    private RoomModel currentRoom;
    private String roomId;
    private String roomName;
    private String currentUserId;
    /**
     * Set asynchronously by loadCurrentUserName and read by sendMessage and updateRoomLastMessage
     * as the sender label.
     */
    private String currentUserName;
    
    /**
     * The same list instance is handed to the adapter in onCreate and is then only cleared and
     * refilled, never reassigned, so the adapter keeps seeing current data.
     */
    private List<RoomMessageModel> messages;
    private RoomMessageAdapter messageAdapter;
    
    private DatabaseReference roomRef;
    private DatabaseReference messagesRef;
    private DatabaseReference usersRef;
    
    /**
     * Kept so cleanupListeners can detach exactly these registrations.
     */
    private ValueEventListener roomListener;
    private ValueEventListener messagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_detail);

        // Get room data from intent
        roomId = getIntent().getStringExtra("room_id");
        roomName = getIntent().getStringExtra("room_name");
        String roomImage = getIntent().getStringExtra("room_image");

        // Checked before any path is built with child(roomId), and the return stops the rest of
        // onCreate from running after finish().
        if (roomId == null) {
            Toast.makeText(this, "Room not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Read before the adapter is created, because the adapter receives this id.
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        
        // Initialize Firebase references
        roomRef = FirebaseDatabase.getInstance().getReference("rooms").child(roomId);
        messagesRef = FirebaseDatabase.getInstance().getReference("room_messages").child(roomId);
        usersRef = FirebaseDatabase.getInstance().getReference("users");
        
        // Initialize views
        backBtn = findViewById(R.id.btn_back_room);
        roomImageImageView = findViewById(R.id.room_image);
        roomNameTextView = findViewById(R.id.room_name);
        memberCountTextView = findViewById(R.id.member_count);
        messagesRecyclerView = findViewById(R.id.messages_recycler_view);
        messageEditText = findViewById(R.id.message_edit_text);
        sendButton = findViewById(R.id.send_button);
        roomUserDetail = findViewById(R.id.room_user_detail);
        
        // Setup RecyclerView
        messagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        messages = new ArrayList<>();
        messageAdapter = new RoomMessageAdapter(this, messages, currentUserId);
        messagesRecyclerView.setAdapter(messageAdapter);
        
        // Setup click listeners
        backBtn.setOnClickListener(v -> finish());
        
        roomUserDetail.setOnClickListener(v -> {
            Intent intent = new Intent(this, RoomDescriptionActivity.class);
            intent.putExtra("room_id", roomId);
            startActivity(intent);
        });
        
        sendButton.setOnClickListener(v -> sendMessage());

        // Set initial room data
        roomNameTextView.setText(roomName != null ? roomName : "Room");
        if (roomImage != null && !roomImage.isEmpty()) {
            Glide.with(this)
                    .load(roomImage)
                    .placeholder(R.drawable.ic_men)
                    .into(roomImageImageView);
        } else {
            roomImageImageView.setImageResource(R.drawable.ic_men);
        }
        
        // Load current user name
        loadCurrentUserName();
        
        // Load room data
        loadRoomData();
        
        // Setup messages listener
        setupMessagesListener();
    }
    
    /**
     * This is a single read, not a listener, so later name changes are not picked up. Both the
     * missing-node and the failure paths fall back to "User", as other members see it. Until the
     * read completes, the name stays null.
     */
    private void loadCurrentUserName() {
        usersRef.child(currentUserId).child("name").get().addOnSuccessListener(dataSnapshot -> {
            if (dataSnapshot.exists()) {
                currentUserName = dataSnapshot.getValue(String.class);
            } else {
                currentUserName = "User";
            }
        }).addOnFailureListener(e -> {
            Log.e(TAG, "Error loading user name: " + e.getMessage());
            currentUserName = "User";
        });
    }
    
    private void loadRoomData() {
        roomListener = roomRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A fresh object replaces the previous room on each change to any child of the
                // room node.
                currentRoom = parseRoomModel(dataSnapshot);
                if (currentRoom != null) {
                    updateRoomUI();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(RoomDetailActivity.this, "Failed to load room data", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private RoomModel parseRoomModel(@NonNull DataSnapshot dataSnapshot) {
        RoomModel room = new RoomModel();
        try {
            // String.valueOf turns a missing child into the four-letter text "null", not a Java
            // null, so absent string fields read back as that text.
            room.setRoomId(String.valueOf(dataSnapshot.child("roomId").getValue()));
            // The name stays a real null when absent, so the header keeps the name it shows.
            room.setRoomName(dataSnapshot.child("roomName").getValue(String.class));
            room.setRoomImage(String.valueOf(dataSnapshot.child("roomImage").getValue()));
            room.setCreatedBy(String.valueOf(dataSnapshot.child("createdBy").getValue()));
            // Each numeric getter is called twice, once for the null test and once for the value,
            // and an absent or null value becomes 0.
            room.setCreatedAt(dataSnapshot.child("createdAt").getValue(Long.class) != null ? 
                    dataSnapshot.child("createdAt").getValue(Long.class) : 0L);
            room.setIsActive(Boolean.TRUE.equals(dataSnapshot.child("isActive").getValue(Boolean.class)));
            room.setMemberCount(dataSnapshot.child("memberCount").getValue(Integer.class) != null ? 
                    dataSnapshot.child("memberCount").getValue(Integer.class) : 0);
            
            // memberIds may be stored either as a list or as a keyed map
            Object memberIdsObj = dataSnapshot.child("memberIds").getValue();
            if (memberIdsObj instanceof List) {
                // The raw list goes in unchecked, so its element types are whatever the database
                // holds.
                room.setMemberIds((List) memberIdsObj);
            } else if (memberIdsObj instanceof Map) {
                // For a keyed map only the values are kept, the keys are dropped, and the order
                // follows the map's iteration.
                room.setMemberIds(new ArrayList<>(((Map) memberIdsObj).values()));
            }
            
            room.setLastMessage(String.valueOf(dataSnapshot.child("lastMessage").getValue()));
            room.setLastMessageTime(String.valueOf(dataSnapshot.child("lastMessageTime").getValue()));
            room.setLastMessageSender(String.valueOf(dataSnapshot.child("lastMessageSender").getValue()));
            room.setUnreadCount(dataSnapshot.child("unreadCount").getValue(Integer.class) != null ? 
                    dataSnapshot.child("unreadCount").getValue(Integer.class) : 0);

            // Handle public fields
            room.setPublic(Boolean.TRUE.equals(dataSnapshot.child("isPublic").getValue(Boolean.class)));
            room.setPublicType(dataSnapshot.child("publicType").getValue() != null ? 
                    String.valueOf(dataSnapshot.child("publicType").getValue()) : null);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse RoomModel: " + e.getMessage(), e);
        }
        return room;
    }
    
    private void updateRoomUI() {
        if (currentRoom != null) {
            if (currentRoom.getRoomName() != null) {
                roomNameTextView.setText(currentRoom.getRoomName());
            }
            // A missing count shows as "0 members".
            memberCountTextView.setText(currentRoom.getMemberCount() + " members");
            
            // An absent image arrives here as the text "null", which passes this test, so Glide
            // tries to load it and the error drawable is shown.
            if (currentRoom.getRoomImage() != null && !currentRoom.getRoomImage().isEmpty()) {
                Glide.with(this)
                        .load(currentRoom.getRoomImage())
                        .placeholder(R.drawable.ic_men)
                        .error(R.drawable.ic_men)
                        .into(roomImageImageView);
            } else {
                roomImageImageView.setImageResource(R.drawable.ic_men);
            }
        }
    }
    
    private void setupMessagesListener() {
        // Each change delivers the whole message list, so the handler rebuilds it from scratch
        // rather than applying deltas.
        messagesListener = messagesRef.orderByChild("timestamp").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                messages.clear();
                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                    RoomMessageModel message = parseRoomMessageModel(messageSnapshot);
                    if (message != null) {
                        // The snapshot key is set again after parsing, so the key wins over
                        // anything the parser stored.
                        message.setMessageId(messageSnapshot.getKey());
                        messages.add(message);
                    }
                }
                
                // Sort messages by timestamp to ensure correct order
                Collections.sort(messages, (m1, m2) -> Long.compare(m1.getTimestamp(), m2.getTimestamp()));
                
                // A full refresh fits here, since the list contents were replaced wholesale.
                messageAdapter.notifyDataSetChanged();
                
                // Scroll to bottom
                if (!messages.isEmpty()) {
                    // Jumps to the newest message. For example, 12 messages scroll to index 11.
                    messagesRecyclerView.scrollToPosition(messages.size() - 1);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error loading messages: " + error.getMessage());
                Toast.makeText(RoomDetailActivity.this, "Failed to load messages", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private RoomMessageModel parseRoomMessageModel(@NonNull DataSnapshot dataSnapshot) {
        RoomMessageModel msg = new RoomMessageModel();
        try {
            msg.setMessageId(dataSnapshot.getKey());
            msg.setSenderId(String.valueOf(dataSnapshot.child("senderId").getValue()));
            msg.setSenderName(String.valueOf(dataSnapshot.child("senderName").getValue()));
            msg.setRoomId(String.valueOf(dataSnapshot.child("roomId").getValue()));
            msg.setMessage(String.valueOf(dataSnapshot.child("message").getValue()));
            msg.setTime(String.valueOf(dataSnapshot.child("time").getValue()));
            // A message without a timestamp gets 0, and the sort above then places it before all
            // timed messages.
            msg.setTimestamp(dataSnapshot.child("timestamp").getValue(Long.class) != null ? 
                    dataSnapshot.child("timestamp").getValue(Long.class) : 0L);
            msg.setSeen(Boolean.TRUE.equals(dataSnapshot.child("seen").getValue(Boolean.class)));
            // As with the other string fields, a missing type becomes the text "null".
            msg.setMessageType(String.valueOf(dataSnapshot.child("messageType").getValue()));
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse RoomMessageModel: " + e.getMessage(), e);
        }
        return msg;
    }
    
    private void sendMessage() {
        // Trimming means input made only of spaces or newlines sends nothing.
        String messageText = messageEditText.getText().toString().trim();
        if (messageText.isEmpty()) {
            return;
        }
        
        // Covers a send made before loadCurrentUserName has finished.
        if (currentUserName == null) {
            currentUserName = "User";
        }

        // Generate a new message key
        String messageId = messagesRef.push().getKey();
        if (messageId == null) return;

        long timestamp = System.currentTimeMillis();
        
        // time is a display string from the local clock, and timestamp is epoch milliseconds used
        // for ordering. New messages start unseen and typed "text".
        RoomMessageModel message = new RoomMessageModel(
                currentUserId,
                currentUserName,
                roomId,
                messageText,
                getCurrentTime(),
                timestamp,
                false,
                "text"
        );
        
        // Write the message under its generated key
        Map<String, Object> updates = new HashMap<>();
        // The path is relative to messagesRef, so the message lands at
        // room_messages/<roomId>/<messageId>, and Firebase serializes the model object's
        // properties.
        updates.put("/" + messageId, message);

        messagesRef.updateChildren(updates)
                .addOnSuccessListener(aVoid -> {
                    // The room summary is written only after the message write succeeds. The two
                    // writes are separate, so the second can fail alone and is only logged.
                    updateRoomLastMessage(messageText, timestamp);
                    messageEditText.setText("");
                    // Uses the list size at callback time. The value listener may already have
                    // added the new message by then, or may not have.
                    messagesRecyclerView.scrollToPosition(messages.size() - 1);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error sending message: " + e.getMessage());
                    Toast.makeText(this, "Failed to send message", Toast.LENGTH_SHORT).show();
                });
    }
    
    private void updateRoomLastMessage(String messageText, long timestamp) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("lastMessage", messageText);
        // Stored as a number of milliseconds. parseRoomModel reads it back through String.valueOf
        // as a digit string.
        updates.put("lastMessageTime", timestamp);
        // Uses the name at send time, which may be the "User" fallback.
        updates.put("lastMessageSender", currentUserName);
        
        roomRef.updateChildren(updates).addOnFailureListener(e -> 
                Log.e(TAG, "Error updating room last message: " + e.getMessage()));
    }
    
    private String getCurrentTime() {
        // Twelve-hour clock, so 14:05 becomes "02:05" followed by the locale's PM marker. A new
        // formatter is built per call.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return sdf.format(new Date());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.room_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the room, like the back button.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_room_info) {
            Toast.makeText(this, "Room info will be implemented", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mark messages as seen when user leaves the chat
        markAllMessagesAsSeen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal waits until onDestroy, so both listeners keep updating the list while the
        // activity is paused or covered.
        cleanupListeners();
    }

    private void cleanupListeners() {
        if (roomListener != null && roomRef != null) {
            // Detaching keeps the callbacks from touching views of a destroyed activity.
            roomRef.removeEventListener(roomListener);
        }
        if (messagesListener != null && messagesRef != null) {
            messagesRef.removeEventListener(messagesListener);
        }
    }

    private void markAllMessagesAsSeen() {
        // Mark unseen messages from other users as seen
        for (RoomMessageModel message : messages) {
            // seen is a single flag per message, not per reader, so the first other member to
            // pause marks it for everyone. One write is issued per qualifying message.
            if (!message.getSenderId().equals(currentUserId) && !message.isSeen()) {
                messagesRef.child(message.getMessageId()).child("seen").setValue(true);
            }
        }
    }
}
