/*
 * Lets the user browse public chat rooms. It reads the rooms node once, keeps only rooms flagged
 * both public and active, and narrows them by a typed name search and one chosen category chip.
 * allPublicRooms holds every loaded room, while filteredRooms is the list object given to the
 * adapter, rebuilt in place by filterRooms after each keystroke, chip click or data load. Chip
 * selection is drawn by hand through recoloring, and the chosen chip's text is compared with each
 * room's publicType.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class PublicRoomDiscoveryActivity extends AppCompatActivity {

    private RecyclerView publicRoomsRecyclerView;
    private PublicRoomAdapter publicRoomAdapter;
    private EditText searchEditText;
    private ChipGroup categoryChipGroup;
    private ImageView backButton;

    private Chip chipCategoryDating;
    private Chip chipCategoryBusiness;
    private Chip chipCategoryGaming;
    private Chip chipCategoryStudy;
    private Chip chipCategoryMusic;
    private Chip chipCategorySports;

    /**
     * Filled only in loadPublicRooms; filterRooms reads it without changing it.
     */
    private List<RoomModel> allPublicRooms = new ArrayList<>();
    /**
     * The adapter holds this exact object, so it is cleared and refilled rather than reassigned;
     * assigning a new list here would leave the adapter drawing the old one.
     */
    private List<RoomModel> filteredRooms = new ArrayList<>();

    // Track currently selected category chip
    private Chip selectedCategoryChip = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_room_discovery);

        // Initialize views
        publicRoomsRecyclerView = findViewById(R.id.public_rooms_recycler_view);
        searchEditText = findViewById(R.id.search_edit_text);
        categoryChipGroup = findViewById(R.id.category_chip_group);
        backButton = findViewById(R.id.back_button);

        // Setup RecyclerView
        publicRoomsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Created before any data arrives, so the list starts empty and fills once the database
        // read calls filterRooms.
        publicRoomAdapter = new PublicRoomAdapter(filteredRooms);
        publicRoomsRecyclerView.setAdapter(publicRoomAdapter);

        // Setup click listeners
        backButton.setOnClickListener(v -> finish());

        // Find category chips
        chipCategoryDating = findViewById(R.id.chip_category_dating);
        chipCategoryBusiness = findViewById(R.id.chip_category_business);
        chipCategoryGaming = findViewById(R.id.chip_category_gaming);
        chipCategoryStudy = findViewById(R.id.chip_category_study);
        chipCategoryMusic = findViewById(R.id.chip_category_music);
        chipCategorySports = findViewById(R.id.chip_category_sports);

        // Setup manual chip selection
        setupManualCategoryChips();

        // Setup search functionality
        setupSearch();

        // Setup category filters
        setupCategoryFilter();

        // Load all public rooms
        loadPublicRooms();
    }

    private void setupSearch() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every change, reading the field's full text rather than the changed
                // range.
                filterRooms();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupManualCategoryChips() {
        // Add click listeners to each chip for manual selection
        chipCategoryDating.setOnClickListener(v -> selectCategoryChip(chipCategoryDating));
        chipCategoryBusiness.setOnClickListener(v -> selectCategoryChip(chipCategoryBusiness));
        chipCategoryGaming.setOnClickListener(v -> selectCategoryChip(chipCategoryGaming));
        chipCategoryStudy.setOnClickListener(v -> selectCategoryChip(chipCategoryStudy));
        chipCategoryMusic.setOnClickListener(v -> selectCategoryChip(chipCategoryMusic));
        chipCategorySports.setOnClickListener(v -> selectCategoryChip(chipCategorySports));
    }

    /**
     * Gives single selection: every chip is reset, then only the clicked one is colored. Clicking
     * the chosen chip again keeps it chosen, and nothing in this class sets the selection back to
     * no category.
     */
    private void selectCategoryChip(Chip selectedChip) {
        // First deselect all chips
        clearAllCategoryChips();

        // Then select the clicked chip
        setChipSelected(selectedChip);

        // Update selected chip reference
        selectedCategoryChip = selectedChip;

        // Apply the filter
        filterRooms();
    }

    private void clearAllCategoryChips() {
        // Reset all chips to unselected state
        setChipUnselected(chipCategoryDating);
        setChipUnselected(chipCategoryBusiness);
        setChipUnselected(chipCategoryGaming);
        setChipUnselected(chipCategoryStudy);
        setChipUnselected(chipCategoryMusic);
        setChipUnselected(chipCategorySports);
    }

    private void setChipSelected(Chip chip) {
        // Set the chip to selected state
        chip.setChipBackgroundColorResource(R.color.colorPrimary);
        // setTextColor takes a resolved color value, hence ContextCompat.getColor, while the
        // background and stroke setters take resource ids.
        chip.setTextColor(ContextCompat.getColor(this, R.color.white));
        chip.setChipStrokeColorResource(R.color.colorPrimary);
    }

    private void setChipUnselected(Chip chip) {
        // Reset the chip to unselected state
        chip.setChipBackgroundColorResource(R.color.white);
        chip.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        chip.setChipStrokeColorResource(R.color.colorPrimary);
    }

    private void setupCategoryFilter() {
        // Categories filtering is handled by the setupManualCategoryChips method
    }

    private void loadPublicRooms() {
        // Load all rooms from the rooms node; only active public ones are kept
        DatabaseReference roomsRef = FirebaseDatabase.getInstance().getReference("rooms");

        // Reads the node once; later changes in the database are not shown until the screen is
        // created again.
        roomsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so that a repeated delivery does not duplicate rooms.
                allPublicRooms.clear();

                for (DataSnapshot roomSnapshot : dataSnapshot.getChildren()) {
                    // Create RoomModel from the room data
                    RoomModel room = new RoomModel();

                    // A value that cannot be converted, such as a non-number createdAt, throws
                    // inside this block; only that room is skipped and the loop goes on with the
                    // next one.
                    try {
                        // String.valueOf turns a missing child into the text "null" rather than a
                        // null reference, so the name passed in is always a string and filterRooms
                        // can lowercase it.
                        room.setRoomId(String.valueOf(roomSnapshot.child("roomId").getValue()));
                        room.setRoomName(String.valueOf(roomSnapshot.child("roomName").getValue()));
                        room.setRoomImage(String.valueOf(roomSnapshot.child("roomImage").getValue()));
                        room.setCreatedBy(String.valueOf(roomSnapshot.child("createdBy").getValue()));
                        // A missing createdAt becomes 0; memberCount and unreadCount use the same
                        // default.
                        room.setCreatedAt(roomSnapshot.child("createdAt").getValue(Long.class) != null ?
                                roomSnapshot.child("createdAt").getValue(Long.class) : 0);
                        // Boolean.TRUE.equals treats a missing or non-true flag as false, so a
                        // room without isActive or isPublic is dropped by the check below.
                        room.setIsActive(Boolean.TRUE.equals(roomSnapshot.child("isActive").getValue(Boolean.class)));
                        room.setMemberCount(roomSnapshot.child("memberCount").getValue(Integer.class) != null ?
                                roomSnapshot.child("memberCount").getValue(Integer.class) : 0);

                        // Handle memberIds which could be a List or a Map
                        Object memberIdsObj = roomSnapshot.child("memberIds").getValue();
                        // The Realtime Database returns children with consecutive integer keys as
                        // a List and other keys as a Map; for a Map only the values are kept, e.g.
                        // {a: u1, b: u2} gives [u1, u2] in the map's iteration order.
                        if (memberIdsObj instanceof List) {
                            // If it's already a List
                            room.setMemberIds((List<String>) memberIdsObj);
                        } else if (memberIdsObj instanceof java.util.Map) {
                            // If it's a Map, convert to List
                            java.util.Map<String, String> memberIdsMap = (java.util.Map<String, String>) memberIdsObj;
                            List<String> memberIdsList = new ArrayList<>(memberIdsMap.values());
                            room.setMemberIds(memberIdsList);
                        }
                        // If it's null or any other type, leave it unset

                        room.setLastMessage(String.valueOf(roomSnapshot.child("lastMessage").getValue()));
                        room.setLastMessageTime(String.valueOf(roomSnapshot.child("lastMessageTime").getValue()));
                        room.setLastMessageSender(String.valueOf(roomSnapshot.child("lastMessageSender").getValue()));
                        room.setUnreadCount(roomSnapshot.child("unreadCount").getValue(Integer.class) != null ?
                                roomSnapshot.child("unreadCount").getValue(Integer.class) : 0);
                        room.setPublic(Boolean.TRUE.equals(roomSnapshot.child("isPublic").getValue(Boolean.class)));
                        // Unlike the other text fields, a missing publicType stays null, which
                        // filterRooms checks before comparing.
                        room.setPublicType(roomSnapshot.child("publicType").getValue() != null ? String.valueOf(roomSnapshot.child("publicType").getValue()) : null);

                        // Only add active public rooms
                        if (room.isPublic() && room.isActive()) {
                            // Rooms that are not both public and active are parsed but left out
                            // here.
                            allPublicRooms.add(room);
                        }
                    } catch (Exception e) {
                        // Skip room if there's an error parsing it
                        continue;
                    }
                }

                // Filtering after the load applies any search text or chip chosen while the read
                // was in flight.
                filterRooms();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure only a message is shown; both lists keep their previous contents,
                // which are empty on the first load.
                Toast.makeText(PublicRoomDiscoveryActivity.this,
                        "Failed to load public rooms", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void filterRooms() {
        // An empty query matches every room because contains("") is true; e.g. rooms Chess Club
        // and Study Hall with the query "ch" leave only Chess Club.
        String searchQuery = searchEditText.getText().toString().toLowerCase();
        // Stays null until a chip has been clicked, which turns off the category test.
        String selectedCategory = null;

        // Get the selected category chip text if any
        if (selectedCategoryChip != null) {
            selectedCategory = selectedCategoryChip.getText().toString();
        }

        filteredRooms.clear();

        for (RoomModel room : allPublicRooms) {
            boolean matchesQuery = room.getRoomName().toLowerCase().contains(searchQuery);
            boolean matchesCategory = true;

            if (selectedCategory != null) {
                // An exact, case-sensitive match of chip text to publicType: a Gaming chip matches
                // Gaming but not gaming.
                matchesCategory = room.getPublicType() != null &&
                        room.getPublicType().equals(selectedCategory);
            }

            if (matchesQuery && matchesCategory) {
                filteredRooms.add(room);
            }
        }

        // Redraws the whole list, since the filtered list is rebuilt from scratch each time.
        publicRoomAdapter.notifyDataSetChanged();
    }
}
