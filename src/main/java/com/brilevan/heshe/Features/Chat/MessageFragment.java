/*
 * Shows the chat home screen: a horizontal strip of users who are online and a searchable list of
 * the user's conversations, both fed by live Firebase Realtime Database listeners. Each chats
 * snapshot rebuilds allMessages from scratch, and processChat then starts one asynchronous user
 * lookup per conversation and appends a row when it returns. filterMessages copies matching rows
 * into filteredMessages, the list ChatUserAdapter displays. A snapshot counter and a
 * pending-lookup counter let late lookups from a replaced snapshot be ignored and let the last
 * lookup decide the empty state. Listeners are replaced on every onResume and removed in
 * onDestroy.
 */
package com.brilevan.heshe.Features.Chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageFragment extends Fragment {
    private static final String TAG = "messageFragment";

    private RecyclerView usersRecyclerView, messagesRecyclerView;
    private EditText searchEditText;
    private View noChatsView;
    private ShimmerFrameLayout shimmerFrameLayout;
    private View contentView;

    private OnlineUserAdapter userAdapter;
    private ChatUserAdapter chatUserAdapter;

    private List<OnlineUserModel> onlineUsers;
    /**
     * Every resolved conversation, one per other user, in the order their lookups completed.
     */
    private List<ChatUserModel> allMessages;
    /**
     * Subset of allMessages matching the search text; this list object is the one handed to
     * ChatUserAdapter, so it is cleared and refilled in place, never reassigned.
     */
    private List<ChatUserModel> filteredMessages;
    /**
     * Maps other-user ID to its index in allMessages; only its keys are read, to stop a second
     * chat with the same user from adding a row.
     */
    private Map<String, Integer> userIndexMap;

    private DatabaseReference usersRef, chatsRef;
    private String currentUserId;

    private ValueEventListener chatsListener;
    private ValueEventListener onlineUsersListener;
    // Counts chats snapshots, so user lookups started for an older one are dropped.
    private int chatsSnapshotCount;
    // User lookups of the latest chats snapshot still running.
    private int pendingChatLookups;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        // Requires a signed-in user; the ID drives the chats query and keeps the user out of their
        // own online strip.
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        usersRef = FirebaseDatabase.getInstance().getReference("users");
        chatsRef = FirebaseDatabase.getInstance().getReference("chats");

        usersRecyclerView = view.findViewById(R.id.users_recycler_view);
        messagesRecyclerView = view.findViewById(R.id.messages_recycler_view);
        searchEditText = view.findViewById(R.id.search_edit_text);
        noChatsView = view.findViewById(R.id.no_chats_view);
        shimmerFrameLayout = view.findViewById(R.id.shimmerFrameLayout);
        contentView = view.findViewById(R.id.contentContainer);

        View backIcon = view.findViewById(R.id.back_btn_msg);
        backIcon.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        usersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        messagesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        allMessages = new ArrayList<>();
        filteredMessages = new ArrayList<>();
        onlineUsers = new ArrayList<>();
        userIndexMap = new HashMap<>();

        userAdapter = new OnlineUserAdapter(getContext(), onlineUsers);
        // The adapter gets filteredMessages, not allMessages, so search results are what the list
        // shows.
        chatUserAdapter = new ChatUserAdapter(getContext(), filteredMessages);

        usersRecyclerView.setAdapter(userAdapter);
        messagesRecyclerView.setAdapter(chatUserAdapter);

        setupSearch();

        // The shimmer hides the content until the first listener callback; whichever of the two
        // listeners answers first calls hideShimmer.
        showShimmer();

        // These listeners are replaced in onResume, which also runs after this on first display.
        loadOnlineUsers();
        loadUserChats();

        return view;
    }

    private void showShimmer() {
        if (shimmerFrameLayout != null) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmer();
        }
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
        if (noChatsView != null) {
            noChatsView.setVisibility(View.GONE);
        }
    }

    private void hideShimmer() {
        if (shimmerFrameLayout != null) {
            shimmerFrameLayout.stopShimmer();
            shimmerFrameLayout.setVisibility(View.GONE);
        }
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    private void setupSearch() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterMessages(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void loadOnlineUsers() {
        showShimmer();

        // Removing the previous listener first keeps a repeat call from leaving two listeners
        // updating onlineUsers.
        if (onlineUsersListener != null) {
            usersRef.removeEventListener(onlineUsersListener);
        }

        // Captured by the listener and cleared on each snapshot, so it only guards against a key
        // repeating within one snapshot.
        Set<String> processedUserIds = new HashSet<>();

        // Queries users whose online child equals true; the listener fires now and again on every
        // change to that result.
        onlineUsersListener = usersRef.orderByChild("online").equalTo(true)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        onlineUsers.clear();
                        processedUserIds.clear();

                        Log.d(TAG, "Loading online users, found " + snapshot.getChildrenCount() + " users online");

                        for (DataSnapshot userSnapshot : snapshot.getChildren()) {
                            String userId = userSnapshot.getKey();

                            if (userId.equals(currentUserId)) {
                                continue;
                            }

                            if (processedUserIds.contains(userId)) {
                                Log.d(TAG, "Skipping duplicate user: " + userId);
                                continue;
                            }

                            processedUserIds.add(userId);

                            String userName = userSnapshot.child("name").getValue(String.class);
                            String profileImageUrl = userSnapshot.child("profileImageUrl").getValue(String.class);

                            // Users without a name stay out of the strip but are still marked
                            // processed.
                            if (userName != null) {
                                OnlineUserModel user = new OnlineUserModel(profileImageUrl, userName, true);
                                user.setUserId(userId);
                                onlineUsers.add(user);
                                Log.d(TAG, "Added online user: " + userName + " (ID: " + userId + ")");
                            }
                        }

                        Log.d(TAG, "Total online users loaded: " + onlineUsers.size());
                        userAdapter.notifyDataSetChanged();
                        // An empty strip is collapsed so it takes no space.
                        usersRecyclerView.setVisibility(onlineUsers.isEmpty() ? View.GONE : View.VISIBLE);
                        hideShimmer();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "Error loading online users: " + error.getMessage());
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Error loading online users", Toast.LENGTH_SHORT).show();
                        }
                        hideShimmer();
                    }
                });
    }

    private void loadUserChats() {
        showShimmer();

        if (chatsListener != null) {
            chatsRef.removeEventListener(chatsListener);
        }

        // Clearing and notifying before attaching drops rows from any earlier listener, so stale
        // chats are not shown while the new query loads.
        allMessages.clear();
        filteredMessages.clear();
        userIndexMap.clear();
        chatUserAdapter.notifyDataSetChanged();

        // Matches chats whose participants map has the current user's ID set to true.
        chatsListener = chatsRef.orderByChild("participants/" + currentUserId).equalTo(true)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Bumping the counter invalidates lookups still running for the previous
                        // snapshot, and resetting pendingChatLookups discards their count;
                        // processChat then adds one per lookup it starts.
                        chatsSnapshotCount++;
                        pendingChatLookups = 0;
                        allMessages.clear();
                        filteredMessages.clear();
                        userIndexMap.clear();

                        for (DataSnapshot chatSnapshot : snapshot.getChildren()) {
                            processChat(chatSnapshot);
                        }

                        Log.d(TAG, "Total chats loaded: " + allMessages.size());

                        // Rows are added only from lookup callbacks, so this copy holds whatever
                        // those callbacks have already added; the notify also clears rows shown
                        // for the previous snapshot.
                        filteredMessages.addAll(allMessages);
                        chatUserAdapter.notifyDataSetChanged();

                        // While user lookups run, the last of them decides whether no chats show.
                        if (pendingChatLookups == 0) {
                            updateNoChatsVisibility(allMessages.isEmpty());
                        }
                        hideShimmer();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "Error loading chats: " + error.getMessage());
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Error loading messages", Toast.LENGTH_SHORT).show();
                        }
                        hideShimmer();
                        // An error is shown as the empty state, which also clears all loaded rows.
                        updateNoChatsVisibility(true);
                    }
                });
    }

    /**
     * Turns one chat node into at most one row: it skips chats with no messages, no other
     * participant, or another user who already has a row, then fetches that user's profile and
     * builds the row from the latest message and the unread count.
     */
    private void processChat(DataSnapshot chatSnapshot) {
        String chatId = chatSnapshot.getKey();
        Log.d(TAG, "Processing chat: " + chatId);

        DataSnapshot messagesSnapshot = chatSnapshot.child("messages");
        DataSnapshot lastMessageSnapshot = getLastMessage(messagesSnapshot);

        // A chat with no messages child, or one with no children, yields null and gets no row.
        if (lastMessageSnapshot == null) {
            Log.d(TAG, "No messages found in chat: " + chatId);
            return;
        }

        String otherUserId = getOtherUserId(chatSnapshot.child("participants"));
        if (otherUserId.isEmpty()) {
            Log.d(TAG, "Skipping chat with no other user ID: " + chatId);
            return;
        }

        // Entries are added only when a lookup completes, so this catches duplicates from lookups
        // that already finished; chats started in the same pass are caught by the second check
        // inside the callback.
        if (userIndexMap.containsKey(otherUserId)) {
            Log.d(TAG, "Skipping duplicate chat for user: " + otherUserId);
            return;
        }

        // Remembers which snapshot started this lookup; the callbacks compare it with the counter
        // to tell whether a newer snapshot has replaced it.
        int snapshotNumber = chatsSnapshotCount;
        pendingChatLookups++;
        usersRef.child(otherUserId).get().addOnSuccessListener(userSnapshot -> {
            // A newer snapshot has rebuilt the list, so this result belongs to old data and is
            // dropped.
            if (snapshotNumber != chatsSnapshotCount) {
                return;
            }
            // The callback can arrive after the fragment is detached, when its views and context
            // are no longer usable.
            if (!isAdded()) {
                Log.d(TAG, "Fragment not attached, skipping chat processing for user: " + otherUserId);
                return;
            }

            if (!userSnapshot.exists()) {
                Log.d(TAG, "User data not found for ID: " + otherUserId);
                return;
            }

            String userName = userSnapshot.child("name").getValue(String.class);
            if (userName == null) {
                Log.d(TAG, "User has no name: " + otherUserId);
                return;
            }
            String profileImageUrl = userSnapshot.child("profileImageUrl").getValue(String.class);
            Boolean isOnline = userSnapshot.child("online").getValue(Boolean.class);

            String lastMessage = lastMessageSnapshot.child("message").getValue(String.class);
            String messageType = lastMessageSnapshot.child("messageType").getValue(String.class);
            String time = lastMessageSnapshot.child("time").getValue(String.class);
            // Counted from the same messages snapshot that gave the last message, so the preview
            // and the badge agree.
            int unreadCount = countUnreadMessages(messagesSnapshot);

            String displayMessage = formatLastMessage(lastMessage, messageType);

            ChatUserModel chat = new ChatUserModel(profileImageUrl, userName, displayMessage,
                    time, unreadCount, isOnline != null && isOnline);
            chat.setUserId(otherUserId);

            // Two chats with the same other user can both pass the earlier check before either
            // lookup returns; this keeps only the first to finish.
            if (!userIndexMap.containsKey(otherUserId)) {
                userIndexMap.put(otherUserId, allMessages.size());
                allMessages.add(chat);
                // Re-applying the current search text decides whether the new row is visible under
                // the active filter.
                filterMessages(searchEditText.getText().toString());
                Log.d(TAG, "Added message for user: " + userName + " (ID: " + otherUserId + ")");

                chatUserAdapter.notifyDataSetChanged();
                updateNoChatsVisibility(false);
            }
        }).addOnFailureListener(e -> {
            Log.e(TAG, "Error fetching user data for ID: " + otherUserId, e);
        }).addOnCompleteListener(task -> {
            // Runs after success or failure; only lookups of the current snapshot count down, and
            // the one that reaches zero sets the empty state, e.g. three chats whose users all
            // lack names count 3, 2, 1, 0 with no rows, so the no-chats view shows.
            if (snapshotNumber == chatsSnapshotCount && --pendingChatLookups == 0) {
                updateNoChatsVisibility(allMessages.isEmpty());
            }
        });
    }

    /**
     * Image messages become a fixed label, and text over 50 chars is cut to its first 47 plus
     * "...", so a 60-char message becomes exactly 50; null text becomes an empty string.
     */
    private String formatLastMessage(String lastMessage, String messageType) {
        if (messageType != null && messageType.equals("image")) {
            return "📷 Image";
        }

        if (lastMessage != null && lastMessage.length() > 50) {
            return lastMessage.substring(0, 47) + "...";
        }

        return lastMessage != null ? lastMessage : "";
    }

    /**
     * Toggles between the no-chats view and the list, doing nothing once detached; the true case
     * also empties every list and the map so no stale rows stay behind the empty view.
     */
    private void updateNoChatsVisibility(boolean hasNoChats) {
        if (!isAdded()) return;

        if (noChatsView != null) {
            noChatsView.setVisibility(hasNoChats ? View.VISIBLE : View.GONE);
        }
        if (messagesRecyclerView != null) {
            messagesRecyclerView.setVisibility(hasNoChats ? View.GONE : View.VISIBLE);
        }

        if (hasNoChats) {
            allMessages.clear();
            filteredMessages.clear();
            userIndexMap.clear();
            chatUserAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Walks the whole messages node and returns the final child the iteration yields, or null when
     * there are none.
     */
    private DataSnapshot getLastMessage(DataSnapshot messagesSnapshot) {
        DataSnapshot lastMessageSnapshot = null;
        for (DataSnapshot messageSnapshot : messagesSnapshot.getChildren()) {
            lastMessageSnapshot = messageSnapshot;
        }
        return lastMessageSnapshot;
    }

    /**
     * Returns the first participant key other than the current user, or an empty string when the
     * user is the only participant, which processChat treats as a skip.
     */
    private String getOtherUserId(DataSnapshot participantsSnapshot) {
        for (DataSnapshot participantSnapshot : participantsSnapshot.getChildren()) {
            String userId = participantSnapshot.getKey();
            if (!userId.equals(currentUserId)) {
                return userId;
            }
        }
        return "";
    }

    /**
     * Counts messages addressed to the current user whose seen flag is false; each message is
     * expected to carry both seen and receiverId.
     */
    private int countUnreadMessages(DataSnapshot messagesSnapshot) {
        int count = 0;
        for (DataSnapshot messageSnapshot : messagesSnapshot.getChildren()) {
            boolean seen = messageSnapshot.child("seen").getValue(Boolean.class);
            String receiverId = messageSnapshot.child("receiverId").getValue(String.class);
            if (!seen && receiverId.equals(currentUserId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matching is a case-insensitive substring test on the user name or the last-message preview;
     * an empty query copies every row. It returns early once detached, since it is also called
     * from lookup callbacks.
     */
    private void filterMessages(String query) {
        if (!isAdded()) return;

        if (chatUserAdapter == null) return;

        filteredMessages.clear();

        // With no rows there is nothing to filter, but the notify still clears what was shown.
        if (allMessages.isEmpty()) {
            chatUserAdapter.notifyDataSetChanged();
            return;
        }

        if (query.isEmpty()) {
            filteredMessages.addAll(allMessages);
        } else {
            String lowercaseQuery = query.toLowerCase();
            for (ChatUserModel chat : allMessages) {
                if ((chat.getUserName() != null && chat.getUserName().toLowerCase().contains(lowercaseQuery)) ||
                        (chat.getLastMessage() != null && chat.getLastMessage().toLowerCase().contains(lowercaseQuery))) {
                    filteredMessages.add(chat);
                }
            }
        }

        Log.d(TAG, "Filtered messages: " + filteredMessages.size() + " of " + allMessages.size());
        chatUserAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "messageFragment onResume called");

        // Removing before reloading leaves exactly one listener on each reference after every
        // resume.
        cleanupListeners();

        loadOnlineUsers();
        loadUserChats();
    }

    private void cleanupListeners() {
        if (onlineUsersListener != null) {
            usersRef.removeEventListener(onlineUsersListener);
            onlineUsersListener = null;
        }
        if (chatsListener != null) {
            chatsRef.removeEventListener(chatsListener);
            chatsListener = null;
        }
    }

    @Override
    public void onPause() {
        // Listeners keep running while paused; they are only replaced in onResume or removed in
        // onDestroy.
        super.onPause();
        Log.d(TAG, "messageFragment onPause called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "messageFragment onDestroy called");
        // Removing the listeners here stops database callbacks from updating a fragment that is
        // gone.
        cleanupListeners();
    }
}
