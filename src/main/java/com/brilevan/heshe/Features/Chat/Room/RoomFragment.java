/*
 * Shows the signed-in user's chat rooms in a searchable list. A persistent listener on
 * user_rooms/<uid> supplies room ids. For each id, a one-time read of rooms/<id> is parsed into a
 * RoomModel, and the room is added to allRooms only if it is active and lists the user as a
 * member. Each finished read re-runs the search filter into filteredRooms, which backs the
 * adapter, and then settles the shimmer, list and empty-state views. The listener is re-attached
 * in onResume and removed in onPause and onDestroy, and a "room_created" fragment result sets a
 * flag for a reload.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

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
import java.util.List;
import java.util.Map;

public class RoomFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "RoomFragment";

    private String mParam1;
    private String mParam2;
    /**
     * Set by the "room_created" result listener and cleared in onResume after the reload it
     * triggers.
     */
    private boolean shouldReloadRooms = false;

    private RecyclerView roomsRecyclerView;
    private RoomAdapter roomAdapter;
    private EditText searchEditText;
    private View noRoomsView;

    private DatabaseReference roomsRef;
    private DatabaseReference userRoomsRef;
    private DatabaseReference usersRef;
    private String currentUserId;
    /**
     * Every accepted room for the current user, in the order their detail reads completed; cleared
     * at the start of each user_rooms snapshot.
     */
    private List<RoomModel> allRooms;
    /**
     * The part of allRooms that matches the search text; this same list instance is handed to the
     * adapter in onCreateView.
     */
    private List<RoomModel> filteredRooms;
    private ValueEventListener roomsListener;
    private ValueEventListener userRoomsListener;
    private ShimmerFrameLayout shimmerFrameLayout;
    private View contentView;

    public RoomFragment() {}

    public static RoomFragment newInstance(String param1, String param2) {
        RoomFragment fragment = new RoomFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Mark rooms for reload when a new room has been created
        requireActivity().getSupportFragmentManager().setFragmentResultListener(
                "room_created", this, (requestKey, result) -> {
                    // Only a flag is set here; the reload itself waits for onResume, when the view
                    // and database references exist. Fragment results reach this listener only
                    // while the fragment is at least started.
                    shouldReloadRooms = true;
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room, container, false);

        // Firebase setup
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // currentUserId, read just above, needs a signed-in user, since getCurrentUser() returns
        // null otherwise; it keys the user_rooms path used both to add and to remove the listener.
        roomsRef = FirebaseDatabase.getInstance().getReference("rooms");
        userRoomsRef = FirebaseDatabase.getInstance().getReference("user_rooms");
        usersRef = FirebaseDatabase.getInstance().getReference("users");

        // UI Setup
        roomsRecyclerView = view.findViewById(R.id.rooms_recycler_view);
        searchEditText = view.findViewById(R.id.search_edit_text);
        noRoomsView = view.findViewById(R.id.no_rooms_view);
        shimmerFrameLayout = view.findViewById(R.id.shimmerFrameLayout);
        contentView = view.findViewById(R.id.contentContainer);

        // Setup click listeners
        view.findViewById(R.id.back_btn_room).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        // This button and the empty-state button below open the same creation screen, so a room
        // can be created from either the list or the empty view.
        view.findViewById(R.id.create_room_btn).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CreateRoomActivity.class);
            startActivity(intent);
        });

        view.findViewById(R.id.discover_room_btn).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), PublicRoomDiscoveryActivity.class);
            startActivity(intent);
        });

        view.findViewById(R.id.create_room_btn_empty).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CreateRoomActivity.class);
            startActivity(intent);
        });

        // Setup RecyclerView
        roomsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        allRooms = new ArrayList<>();
        filteredRooms = new ArrayList<>();
        // The adapter receives filteredRooms itself, so filterRooms refills that same list instead
        // of creating a new one.
        roomAdapter = new RoomAdapter(getContext(), filteredRooms);
        roomsRecyclerView.setAdapter(roomAdapter);

        // Setup search functionality
        setupSearch();

        // Show loading and fetch data
        showShimmer();
        // onResume calls this again, which is why loadUserRooms first removes any listener it
        // already holds.
        loadUserRooms();

        return view;
    }

    /**
     * Hides both the content container and the empty view while loading, so nothing stale shows
     * under the placeholder.
     */
    private void showShimmer() {
        if (shimmerFrameLayout != null) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmer();
        }
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
        if (noRoomsView != null) {
            noRoomsView.setVisibility(View.GONE);
        }
    }

    /**
     * Reveals the content container but leaves noRoomsView as it is; callers follow with
     * updateNoRoomsVisibility to choose between the list and the empty view.
     */
    private void hideShimmer() {
        if (shimmerFrameLayout != null) {
            shimmerFrameLayout.stopShimmer();
            shimmerFrameLayout.setVisibility(View.GONE);
        }
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Filters on every keystroke through onTextChanged; the other two callbacks are required by
     * TextWatcher and do nothing.
     */
    private void setupSearch() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterRooms(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Attaches a persistent listener to user_rooms/<uid>, which fires once with the current data
     * and again on each change under that node. Only the child keys are used, as room ids; their
     * values are ignored.
     */
    private void loadUserRooms() {
        showShimmer();

        // Remove previous listener if it exists
        if (userRoomsListener != null) {
            // Without this removal each call would add another listener on the same node, and
            // every change would trigger repeated detail reads.
            userRoomsRef.child(currentUserId).removeEventListener(userRoomsListener);
        }

        Log.d(TAG, "Loading user_rooms for user: " + currentUserId);

        // Listen for user's room list changes
        userRoomsListener = userRoomsRef.child(currentUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "user_rooms snapshot: " + dataSnapshot);

                // Clear previous room list
                allRooms.clear();

                // allRooms has just been emptied and rooms come back asynchronously through
                // loadRoomDetails, so when ids exist the shimmer is hidden per finished room read
                // rather than here.
                if (dataSnapshot.exists()) {
                    // Iterate through each roomId in user's room list
                    for (DataSnapshot roomSnapshot : dataSnapshot.getChildren()) {
                        String roomId = roomSnapshot.getKey();
                        Log.d(TAG, "Found roomId in user_rooms: " + roomId);

                        if (roomId != null) {
                            // Load room details
                            loadRoomDetails(roomId);
                        }
                    }
                } else {
                    Log.d(TAG, "No rooms found in user_rooms for user: " + currentUserId);
                    // With no user_rooms entry no detail read will run, so the shimmer has to end
                    // here directly.
                    hideShimmer();
                    updateNoRoomsVisibility(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Error loading user rooms: " + error.getMessage());
                // Falls back to the empty state so the screen is not left on the loading
                // placeholder.
                hideShimmer();
                Toast.makeText(getContext(), "Failed to load rooms", Toast.LENGTH_SHORT).show();
                updateNoRoomsVisibility(true);
            }
        });
    }

    /**
     * Reads each field from its own child inside one try, so a cast failure is logged and the
     * partly filled model is returned instead of an exception. String.valueOf turns a missing
     * child into the text "null", numbers default to 0, and booleans are true only when the stored
     * value is true.
     */
    private RoomModel parseRoomModel(DataSnapshot dataSnapshot) {
        RoomModel room = new RoomModel();
        try {
            // Essential fields
            room.setRoomId(String.valueOf(dataSnapshot.child("roomId").getValue()));
            room.setRoomName(String.valueOf(dataSnapshot.child("roomName").getValue()));
            room.setRoomImage(String.valueOf(dataSnapshot.child("roomImage").getValue()));
            room.setCreatedBy(String.valueOf(dataSnapshot.child("createdBy").getValue()));
            room.setCreatedAt(dataSnapshot.child("createdAt").getValue(Long.class) != null ?
                    dataSnapshot.child("createdAt").getValue(Long.class) : 0);
            room.setIsActive(Boolean.TRUE.equals(dataSnapshot.child("isActive").getValue(Boolean.class)));
            room.setMemberCount(dataSnapshot.child("memberCount").getValue(Integer.class) != null ?
                    dataSnapshot.child("memberCount").getValue(Integer.class) : 0);

            // memberIds as List<String>
            Object memberIdsObj = dataSnapshot.child("memberIds").getValue();
            // Firebase returns a List when the child keys look like array indices and a Map
            // otherwise. For example, {"0":"u1","1":"u2"} arrives as [u1, u2], while {"x":"u1"}
            // arrives as a Map whose values [u1] become the member ids. Any other shape leaves
            // memberIds unset.
            if (memberIdsObj instanceof List) {
                room.setMemberIds((List<String>) memberIdsObj);
            } else if (memberIdsObj instanceof Map) {
                room.setMemberIds(new ArrayList<>(((Map<String, String>) memberIdsObj).values()));
            }

            // Optional fields
            room.setLastMessage(String.valueOf(dataSnapshot.child("lastMessage").getValue()));
            room.setLastMessageTime(String.valueOf(dataSnapshot.child("lastMessageTime").getValue()));
            room.setLastMessageSender(String.valueOf(dataSnapshot.child("lastMessageSender").getValue()));
            room.setUnreadCount(dataSnapshot.child("unreadCount").getValue(Integer.class) != null ?
                    dataSnapshot.child("unreadCount").getValue(Integer.class) : 0);
            room.setPublic(Boolean.TRUE.equals(dataSnapshot.child("isPublic").getValue(Boolean.class)));
            // publicType stays a real null when absent, unlike the String.valueOf fields above.
            room.setPublicType(dataSnapshot.child("publicType").getValue() != null ?
                    String.valueOf(dataSnapshot.child("publicType").getValue()) : null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse RoomModel: " + e.getMessage(), e);
        }
        return room;
    }

    /**
     * One-time read of rooms/<roomId>. Each id in a user_rooms snapshot gets its own read, and
     * these finish independently, so the UI update at the end runs once per finished read.
     */
    private void loadRoomDetails(String roomId) {
        Log.d(TAG, "Loading room details for roomId: " + roomId);
        roomsRef.child(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Room details for " + roomId + ": " + dataSnapshot);
                if (dataSnapshot.exists()) {
                    RoomModel room = parseRoomModel(dataSnapshot);
                    if (room == null) {
                        Log.d(TAG, "RoomModel is null for roomId: " + roomId);
                    } else {
                        Log.d(TAG, "RoomModel loaded: roomId=" + room.getRoomId() +
                                ", isActive=" + room.isActive() +
                                ", memberIds=" + room.getMemberIdsSafe() +
                                ", currentUserId=" + currentUserId);
                    }

                    // Check if room is active and user is a member
                    if (room != null && room.isActive()) {
                        // A room is listed only when isActive is true and the current uid is among
                        // its member ids; otherwise it is only logged.
                        if (room.getMemberIdsSafe().contains(currentUserId)) {
                            Log.d(TAG, "User is a member of room: " + roomId);
                            // Each user_rooms snapshot starts another read for every id, and a
                            // reload can begin before earlier reads finish, so a room is added
                            // only when no entry with the same roomId is already present. For
                            // example, two overlapping loads of room r1 add it once.
                            boolean roomExists = false;
                            for (RoomModel existingRoom : allRooms) {
                                if (existingRoom.getRoomId().equals(room.getRoomId())) {
                                    roomExists = true;
                                    break;
                                }
                            }
                            if (!roomExists) {
                                allRooms.add(room);
                                Log.d(TAG, "Added room: " + room.getRoomName());
                            }
                        } else {
                            Log.d(TAG, "User is NOT a member of room: " + roomId + ", memberIds: " + room.getMemberIdsSafe());
                        }
                    } else {
                        Log.d(TAG, "Room is not active or null: " + roomId + ", isActive: " + (room != null ? room.isActive() : "null"));
                    }
                } else {
                    Log.d(TAG, "Room data does not exist for roomId: " + roomId);
                }

                // Update UI state
                filterRooms(searchEditText.getText().toString());
                // filterRooms above has already set the empty view from filteredRooms; the call
                // below overrides it with allRooms, so the empty view appears only when the user
                // has no accepted rooms, not when the search text matches none.
                hideShimmer();
                updateNoRoomsVisibility(allRooms.isEmpty());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Error loading room details: " + error.getMessage());
                // A failed read skips that room, but the shimmer still ends and the empty view
                // reflects whatever rooms have arrived so far.
                hideShimmer();
                updateNoRoomsVisibility(allRooms.isEmpty());
            }
        });
    }

    /**
     * Case-insensitive substring match on the room name: the query "dev" or "DEV" keeps "Android
     * Devs" and drops "Music", and an empty query copies every room. filteredRooms is rebuilt from
     * allRooms each time, so its order follows allRooms.
     */
    private void filterRooms(String query) {
        filteredRooms.clear();

        if (query.isEmpty()) {
            filteredRooms.addAll(allRooms);
        } else {
            String lowerCaseQuery = query.toLowerCase();
            for (RoomModel room : allRooms) {
                if (room.getRoomName().toLowerCase().contains(lowerCaseQuery)) {
                    filteredRooms.add(room);
                }
            }
        }

        roomAdapter.updateRooms(filteredRooms);
        updateNoRoomsVisibility(filteredRooms.isEmpty());
    }

    /**
     * Shows exactly one of the two: true shows the empty view and hides the RecyclerView, and
     * false does the reverse.
     */
    private void updateNoRoomsVisibility(boolean show) {
        if (noRoomsView != null) {
            noRoomsView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (roomsRecyclerView != null) {
            roomsRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload rooms when fragment becomes visible
        if (userRoomsRef != null) {
            // Re-attaches the user_rooms listener that onPause removed; a non-null userRoomsRef
            // means onCreateView has already run.
            loadUserRooms();
        }
        // The room_created flag triggers a reload and is then reset, so later resumes do not act
        // on it again.
        if (shouldReloadRooms) {
            loadUserRooms();
            shouldReloadRooms = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the live user_rooms listener while the fragment is not in the foreground;
        // onResume adds it back.
        cleanupListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanupListeners();
    }

    private void cleanupListeners() {
        // Removal goes through the same user_rooms/<uid> reference the listener was added on.
        if (userRoomsListener != null && userRoomsRef != null) {
            userRoomsRef.child(currentUserId).removeEventListener(userRoomsListener);
        }
        if (roomsListener != null && roomsRef != null) {
            roomsRef.removeEventListener(roomsListener);
        }
    }
}
