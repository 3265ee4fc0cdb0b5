/*
 * Lets the signed-in user create a chat room, or edit one when started with the edit_mode extra,
 * by entering a name and description, picking a cropped icon, and choosing either a public room
 * with a category or a private room with selected members. Users under the users node stream into
 * allMembers through a live listener, the search box filters them into filteredMembers, and the
 * selection adapter shows them and calls back to refresh the selected count. An icon goes from the
 * picker to uCrop to onActivityResult, then uploads to Firebase Storage, and the download URL is
 * kept in uploadedImageUrl. Saving writes the room under rooms, then adds the room under
 * user_rooms for each member id, then posts a fragment result and finishes. The create button is
 * disabled while an upload or save is pending and is enabled again if either fails.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.DataBases.FirebaseStorageUtils;
import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.yalantis.ucrop.UCrop;

import gun0912.tedimagepicker.builder.TedImagePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CreateRoomActivity extends AppCompatActivity implements RoomMemberSelectionAdapter.OnMemberSelectionListener {
    private EditText roomNameEditText;
    private EditText roomDescriptionEditText;
    private ImageView roomImageImageView;
    private Button createRoomButton;
    private RecyclerView membersRecyclerView;
    private TextView selectedCountText;
    private TextView searchHintText;
    private EditText searchEditText;
    private ShimmerFrameLayout shimmerFrameLayout;

    private View contentView;
    private LinearLayout searchContainer;
    private TextView addMembersHeading;

    private ChipGroup roomTypeChipGroup;
    private ChipGroup publicRoomCategoryChipGroup;
    private View publicRoomCategoryContainer;

    // Manual chip references
    private Chip chipPublicRoom;
    private Chip chipPrivateRoom;
    private Chip chipCategoryDating;
    private Chip chipCategoryBusiness;
    private Chip chipCategoryGaming;
    private Chip chipCategoryStudy;
    private Chip chipCategoryMusic;
    private Chip chipCategorySports;

    private RoomMemberSelectionAdapter membersAdapter;
    /**
     * Every loaded user except the current one who has a name; rebuilt from scratch on each users
     * snapshot and never shown directly.
     */
    private List<RoomMemberModel> allMembers;
    /**
     * The subset of allMembers that matches the search text. The adapter is built on this same
     * list instance, so filterMembers refills it in place instead of replacing it.
     */
    private List<RoomMemberModel> filteredMembers;

    private DatabaseReference usersRef;
    private String currentUserId;
    /**
     * Kept so loadUsers can detach an earlier listener before adding a new one, and so onDestroy
     * can detach it.
     */
    private ValueEventListener usersListener;

    /**
     * Local file URI of the last successful crop. It is cleared along with uploadedImageUrl when
     * the icon is removed or the upload fails.
     */
    private Uri selectedCroppedImageUri;
    /**
     * Storage download URL of the uploaded icon. In edit mode it starts as the room's saved image,
     * so a non-null value does not always mean a new upload.
     */
    private String uploadedImageUrl;

    /**
     * Starts false but onCreate immediately selects the public chip, so a new room defaults to
     * public.
     */
    private boolean isPublicRoom = false;
    /**
     * Holds the selected category chip's visible text, which is the value saved as publicType. It
     * stays null until a category chip is chosen and is reset to null when the private chip is
     * picked.
     */
    private String selectedPublicCategory = null;

    // Edit mode variables
    private boolean isEditMode = false;
    private String editRoomId = null;
    /**
     * Filled asynchronously from rooms/<id>/memberIds in edit mode. Values are stored as the raw
     * database objects, not as Strings, which is why createRoom merges them as Object.
     */
    private final List<Object> existingMemberIds = new ArrayList<>();

    /**
     * Passed to UCrop.start and matched in onActivityResult to recognise the crop result.
     */
    private static final int REQUEST_CODE_CROP_IMAGE = 3001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_room);

        // Assumes a user is signed in; getCurrentUser() returns null otherwise.
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        usersRef = FirebaseDatabase.getInstance().getReference("users");

        // Initialize views
        roomNameEditText = findViewById(R.id.room_name_edit_text);
        roomDescriptionEditText = findViewById(R.id.room_description_edit_text);
        roomImageImageView = findViewById(R.id.room_image_image_view);
        createRoomButton = findViewById(R.id.create_room_button);
        membersRecyclerView = findViewById(R.id.members_recycler_view);
        selectedCountText = findViewById(R.id.selected_count_text);
        searchHintText = findViewById(R.id.search_hint_text);
        searchEditText = findViewById(R.id.search_edit_text);
        shimmerFrameLayout = findViewById(R.id.shimmerFrameLayout);
        contentView = findViewById(R.id.contentContainer);
        searchContainer = findViewById(R.id.search_container);
        addMembersHeading = findViewById(R.id.add_members_heading);

        // Room type and category
        roomTypeChipGroup = findViewById(R.id.room_type_chip_group);
        publicRoomCategoryChipGroup = findViewById(R.id.public_room_category_chip_group);
        publicRoomCategoryContainer = findViewById(R.id.public_room_category_container);

        // Manual chip references
        chipPublicRoom = findViewById(R.id.chip_public_room);
        chipPrivateRoom = findViewById(R.id.chip_private_room);
        chipCategoryDating = findViewById(R.id.chip_category_dating);
        chipCategoryBusiness = findViewById(R.id.chip_category_business);
        chipCategoryGaming = findViewById(R.id.chip_category_gaming);
        chipCategoryStudy = findViewById(R.id.chip_category_study);
        chipCategoryMusic = findViewById(R.id.chip_category_music);
        chipCategorySports = findViewById(R.id.chip_category_sports);

        allMembers = new ArrayList<>();
        filteredMembers = new ArrayList<>();

        membersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets filteredMembers and this activity as its selection listener, so each
        // tick or untick reaches onMemberSelectionChanged.
        membersAdapter = new RoomMemberSelectionAdapter(this, filteredMembers, this);
        membersRecyclerView.setAdapter(membersAdapter);

        findViewById(R.id.back_button).setOnClickListener(v -> {
            // Only clean up NEW images (not edit mode)
            if (!isEditMode && uploadedImageUrl != null) {
                FirebaseStorageUtils.deleteImage(uploadedImageUrl, new FirebaseStorageUtils.DeleteCallback() {
                    @Override public void onSuccess() {}
                    @Override public void onFailure(String errorMessage) {}
                });
            }
            // Closes the screen without saving; nothing is written to the database.
            finish();
        });

        roomImageImageView.setOnClickListener(v -> {
            openTedImagePicker();
        });

        // Returns true to consume the long press only when there is an icon to remove; otherwise
        // it returns false and the press is not handled here.
        roomImageImageView.setOnLongClickListener(v -> {
            if (uploadedImageUrl != null || selectedCroppedImageUri != null) {
                showRemoveImageDialog();
                return true;
            }
            return false;
        });

        createRoomButton.setOnClickListener(v -> createRoom());

        setupSearch();

        // The shimmer stays up until loadUsers reports data or an error, and both of those paths
        // call hideShimmer.
        showShimmer();
        loadUsers();

        setupManualRoomTypeChips();
        setupManualCategoryChips();

        // Applies the default room type before the edit-mode extras are read; in edit mode the
        // chip is selected again from is_public below.
        selectRoomTypeChip(chipPublicRoom);

        // Check if this is EDIT MODE
        Intent intent = getIntent();
        isEditMode = intent.getBooleanExtra("edit_mode", false);

        if (isEditMode) {
            // The room_id extra is used both to load members and as the key that createRoom
            // updates.
            editRoomId = intent.getStringExtra("room_id");
            // The members already in the room are kept when the changes are saved.
            FirebaseDatabase.getInstance().getReference("rooms").child(editRoomId).child("memberIds").get()
                    .addOnSuccessListener(snapshot -> {
                        for (DataSnapshot member : snapshot.getChildren()) {
                            existingMemberIds.add(member.getValue());
                        }
                    });
            String roomName = intent.getStringExtra("room_name");
            String roomDescription = intent.getStringExtra("room_description");
            String roomImage = intent.getStringExtra("room_image");
            boolean isPublic = intent.getBooleanExtra("is_public", false);
            String publicType = intent.getStringExtra("public_type");

            TextView headerTitle = findViewById(R.id.header_title);
            if (headerTitle != null) {
                headerTitle.setText("Update Room");
            }
            createRoomButton.setText("Save Changes");

            roomNameEditText.setText(roomName);
            roomDescriptionEditText.setText(roomDescription);

            // An empty or missing room_image leaves uploadedImageUrl null, so the placeholder icon
            // stays and long-press removal is not offered.
            if (roomImage != null && !roomImage.isEmpty()) {
                uploadedImageUrl = roomImage;
                Glide.with(this)
                        .load(roomImage)
                        .placeholder(R.drawable.ic_men)
                        .into(roomImageImageView);
            }

            // The category is matched case-insensitively against six fixed names. An unknown or
            // missing public_type selects no category, so createRoom will refuse to save a public
            // room until one is chosen.
            if (isPublic) {
                selectRoomTypeChip(chipPublicRoom);
                if (publicType != null) {
                    if (publicType.equalsIgnoreCase("Dating")) {
                        selectCategoryChip(chipCategoryDating);
                    } else if (publicType.equalsIgnoreCase("Business")) {
                        selectCategoryChip(chipCategoryBusiness);
                    } else if (publicType.equalsIgnoreCase("Gaming")) {
                        selectCategoryChip(chipCategoryGaming);
                    } else if (publicType.equalsIgnoreCase("Study")) {
                        selectCategoryChip(chipCategoryStudy);
                    } else if (publicType.equalsIgnoreCase("Music")) {
                        selectCategoryChip(chipCategoryMusic);
                    } else if (publicType.equalsIgnoreCase("Sports")) {
                        selectCategoryChip(chipCategorySports);
                    }
                }
            } else {
                selectRoomTypeChip(chipPrivateRoom);
            }
        }
    }

    /**
     * Shows the loading shimmer in place of the form. Both views are null-checked in case the
     * layout lacks them.
     */
    private void showShimmer() {
        if (shimmerFrameLayout != null) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmer();
        }
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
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
                // Filters on every keystroke. For example, typing "An" matches the names "Dana"
                // and "ANNA", since both sides are lowercased.
                filterMembers(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void filterMembers(String query) {
        // Cleared first, so the list never holds results from an earlier query.
        filteredMembers.clear();

        // An empty query shows every loaded member rather than none.
        if (query.isEmpty()) {
            filteredMembers.addAll(allMembers);
        } else {
            String lowerCaseQuery = query.toLowerCase();
            for (RoomMemberModel member : allMembers) {
                // Plain substring match on the lowercased name with no trimming, so a query of " "
                // only matches names that contain a space.
                if (member.getName().toLowerCase().contains(lowerCaseQuery)) {
                    filteredMembers.add(member);
                }
            }
        }

        membersAdapter.updateMembers(filteredMembers);
        updateSearchHint();
    }

    private void updateSearchHint() {
        if (searchHintText != null) {
            // Driven by filteredMembers, so it shows "No users found" both for a search with no
            // hits and before any users have loaded.
            if (filteredMembers.isEmpty()) {
                searchHintText.setText("No users found");
                searchHintText.setVisibility(View.VISIBLE);
            } else {
                searchHintText.setVisibility(View.GONE);
            }
        }
    }

    private void loadUsers() {
        // Only one listener is active at a time; without this, a second call would rebuild
        // allMembers twice on each change.
        if (usersListener != null) {
            usersRef.removeEventListener(usersListener);
        }

        // addValueEventListener fires once with the current users node and then again on every
        // change, so this callback can run many times while the screen is open.
        usersListener = usersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                allMembers.clear();

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String userId = snapshot.getKey();

                    // The creator is left out of the list because createRoom always adds
                    // currentUserId itself.
                    if (userId.equals(currentUserId)) continue;

                    String name = snapshot.child("name").getValue(String.class);
                    String imageUrl = snapshot.child("profileImageUrl").getValue(String.class);
                    Boolean isOnline = snapshot.child("online").getValue(Boolean.class);

                    // Users with no name value are skipped. A missing online flag counts as
                    // offline, because null fails the isOnline != null test.
                    if (name != null) {
                        RoomMemberModel member = new RoomMemberModel(
                                userId,
                                name,
                                imageUrl,
                                isOnline != null && isOnline
                        );
                        allMembers.add(member);
                    }
                }

                // Reapplies whatever the user has typed, so a live update does not drop the
                // current search.
                filterMembers(searchEditText.getText().toString());
                hideShimmer();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                hideShimmer();
                Toast.makeText(CreateRoomActivity.this,
                        "Failed to load users",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onMemberSelectionChanged(RoomMemberModel member, boolean isSelected) {
        updateSelectedCount();
    }

    private void updateSelectedCount() {
        // Reads the count from the adapter's own selection. For example, 1 shows "1 member
        // selected" and 3 shows "3 members selected".
        int count = membersAdapter.getSelectedMembers().size();
        if (selectedCountText != null) {
            if (count == 0) {
                selectedCountText.setText("Select members to add to your room");
                selectedCountText.setTextColor(getResources().getColor(R.color.grey));
            } else {
                selectedCountText.setText(count + " member" + (count == 1 ? "" : "s") + " selected");
                selectedCountText.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        }
    }

    private void setupManualRoomTypeChips() {
        chipPublicRoom.setOnClickListener(v -> {
            selectRoomTypeChip(chipPublicRoom);
        });

        chipPrivateRoom.setOnClickListener(v -> {
            selectRoomTypeChip(chipPrivateRoom);
        });
    }

    /**
     * Keeps the two type chips mutually exclusive by hand: both are drawn unselected, then the
     * chosen one is drawn selected. Chip checked state is not used.
     */
    private void selectRoomTypeChip(Chip selectedChip) {
        setChipUnselected(chipPublicRoom);
        setChipUnselected(chipPrivateRoom);

        setChipSelected(selectedChip);

        // Public rooms hide the whole member picker. Any members already ticked stay selected in
        // the adapter and are still sent by createRoom.
        if (selectedChip == chipPublicRoom) {
            isPublicRoom = true;
            publicRoomCategoryContainer.setVisibility(View.VISIBLE);

            membersRecyclerView.setVisibility(View.GONE);
            selectedCountText.setVisibility(View.GONE);
            searchHintText.setVisibility(View.GONE);
            searchEditText.setVisibility(View.GONE);
            addMembersHeading.setVisibility(View.GONE);

            searchContainer.setVisibility(View.GONE);
        } else {
            isPublicRoom = false;
            publicRoomCategoryContainer.setVisibility(View.GONE);
            // Switching to private discards the category, so switching back to public needs a new
            // choice.
            selectedPublicCategory = null;
            clearAllCategoryChips();

            membersRecyclerView.setVisibility(View.VISIBLE);
            selectedCountText.setVisibility(View.VISIBLE);
            searchHintText.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.VISIBLE);
            addMembersHeading.setVisibility(View.VISIBLE);

            searchContainer.setVisibility(View.VISIBLE);
        }
    }
    private void setupManualCategoryChips() {
        chipCategoryDating.setOnClickListener(v -> {
            selectCategoryChip(chipCategoryDating);
        });

        chipCategoryBusiness.setOnClickListener(v -> {
            selectCategoryChip(chipCategoryBusiness);
        });

        chipCategoryGaming.setOnClickListener(v -> {
            selectCategoryChip(chipCategoryGaming);
        });

        chipCategoryStudy.setOnClickListener(v -> {
            selectCategoryChip(chipCategoryStudy);
        });

        chipCategoryMusic.setOnClickListener(v -> {
            selectCategoryChip(chipCategoryMusic);
        });

        chipCategorySports.setOnClickListener(v -> {
            selectCategoryChip(chipCategorySports);
        });
    }

    /**
     * Clears all six category chips, selects one, and stores its text. The saved category is
     * therefore the chip's label, not the public_type extra that was matched.
     */
    private void selectCategoryChip(Chip selectedChip) {
        clearAllCategoryChips();

        setChipSelected(selectedChip);

        selectedPublicCategory = selectedChip.getText().toString();
    }

    private void clearAllCategoryChips() {
        setChipUnselected(chipCategoryDating);
        setChipUnselected(chipCategoryBusiness);
        setChipUnselected(chipCategoryGaming);
        setChipUnselected(chipCategoryStudy);
        setChipUnselected(chipCategoryMusic);
        setChipUnselected(chipCategorySports);
    }
    /**
     * Selected and unselected styles differ only in fill and text colour; the stroke is
     * colorPrimary in both.
     */
    private void setChipSelected(Chip chip) {
        chip.setChipBackgroundColorResource(R.color.colorPrimary);
        chip.setTextColor(ContextCompat.getColor(this, R.color.white));
        chip.setChipStrokeColorResource(R.color.colorPrimary);
    }
    private void setChipUnselected(Chip chip) {
        chip.setChipBackgroundColorResource(R.color.white);
        chip.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        chip.setChipStrokeColorResource(R.color.colorPrimary);
    }
    /**
     * Checks run in this order: a name is always required, a private room needs at least one
     * selected or existing member, and a public room needs a category. A public room may have no selected
     * members.
     */
    private void createRoom() {
        // Both fields are trimmed, so a name made only of spaces counts as empty and is rejected.
        String roomName = roomNameEditText.getText().toString().trim();
        String roomDescription = roomDescriptionEditText.getText().toString().trim();

        if (roomName.isEmpty()) {
            roomNameEditText.setError("Room name is required");
            Toast.makeText(this, "Room name is required", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> selectedMemberIds = membersAdapter.getSelectedMemberIds();

        // For example, a private room with no ticked members in edit mode passes when the loaded
        // room already had members, but in create mode it is rejected. A public room passes with
        // zero members.
        if (selectedMemberIds.isEmpty() && existingMemberIds.isEmpty() && !isPublicRoom) {
            Toast.makeText(this, "Please select at least one member", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isPublicRoom && selectedPublicCategory == null) {
            Toast.makeText(this, "Please select a public room category", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled before any write so repeated taps cannot start a second save. Both failure
        // listeners enable it again with the right label.
        createRoomButton.setEnabled(false);
        createRoomButton.setText(isEditMode ? "Saving..." : "Creating Room...");

        String roomId;
        // Edit mode reuses the room id and updates only the fields below, so createdAt and the last
        // message stay as stored. New rooms get a random UUID.
        if (isEditMode && editRoomId != null) {
            roomId = editRoomId;
        } else {
            roomId = UUID.randomUUID().toString();
        }

        // The icon is the uploaded URL when present, otherwise the cropped file's URI string,
        // otherwise null.
        RoomModel room = new RoomModel(
                roomId,
                roomName,
                uploadedImageUrl != null ? uploadedImageUrl :
                        (selectedCroppedImageUri != null ? selectedCroppedImageUri.toString() : null),
                currentUserId
        );
        room.setDescription(roomDescription);

        // The creator always comes first. Existing ids are appended only when not already in the
        // list. For example, creator "u1", selected ["u2"] and existing ["u1","u3"] give
        // ["u1","u2","u3"] and a memberCount of 3.
        List<Object> memberIds = new ArrayList<>();
        memberIds.add(currentUserId);
        for (String memberId : selectedMemberIds) {
            memberIds.add(memberId);
        }
        for (Object memberId : existingMemberIds) {
            if (!memberIds.contains(memberId)) {
                memberIds.add(memberId);
            }
        }

        room.setMemberIds(memberIds);
        room.setMemberCount(memberIds.size());
        room.setPublic(isPublicRoom);
        room.setPublicType(isPublicRoom ? selectedPublicCategory : null);

        DatabaseReference roomsRef = FirebaseDatabase.getInstance().getReference("rooms");

        // Convert room to Map to access description
        Map<String, Object> roomData = new HashMap<>();
        roomData.put("roomId", room.getRoomId());
        roomData.put("roomName", room.getRoomName());
        roomData.put("roomImage", room.getRoomImage());
        roomData.put("createdBy", room.getCreatedBy());
        roomData.put("createdAt", room.getCreatedAt());
        roomData.put("isActive", room.isActive());
        roomData.put("memberCount", room.getMemberCount());
        roomData.put("memberIds", room.getMemberIds());
        roomData.put("isPublic", room.isPublic());
        roomData.put("publicType", room.getPublicType());
        roomData.put("description", roomDescription); // Save description

        // In create mode setValue replaces the whole rooms/<id> node with this map. In edit mode
        // updateChildren changes only the keys left in the map.
        if (isEditMode) {
            roomData.remove("createdAt");
        }
        (isEditMode ? roomsRef.child(roomId).updateChildren(roomData) : roomsRef.child(roomId).setValue(roomData))
                .addOnSuccessListener(aVoid -> {
                    // Member ids are turned into Strings because the existing ids are raw database
                    // values typed as Object.
                    List<String> memberIdStrings = new ArrayList<>();
                    for (Object obj : memberIds) {
                        memberIdStrings.add(obj.toString());
                    }
                    // The user_rooms index is written only after the room node has been saved, so
                    // a failed room write adds nothing to any member's list.
                    addRoomToMembers(roomId, memberIdStrings);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, (isEditMode ? "Failed to update room: " : "Failed to create room: ") + e.getMessage(), Toast.LENGTH_SHORT).show();
                    createRoomButton.setEnabled(true);
                    createRoomButton.setText(isEditMode ? "Save Changes" : "Create Room");
                });
    }
    /**
     * Builds one multi-path update with keys of the form "<memberId>/<roomId>" set to true. For
     * example, member "u2" and room "abc" set user_rooms/u2/abc. All the entries go in a single
     * updateChildren call.
     */
    private void addRoomToMembers(String roomId, List<String> memberIds) {
        DatabaseReference userRoomsRef = FirebaseDatabase.getInstance().getReference("user_rooms");

        Map<String, Object> updates = new HashMap<>();
        for (String memberId : memberIds) {
            updates.put(memberId + "/" + roomId, true);
        }

        userRoomsRef.updateChildren(updates)
                .addOnSuccessListener(aVoid -> setResultAndFinish())
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to add room to members: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    createRoomButton.setEnabled(true);
                    createRoomButton.setText(isEditMode ? "Save Changes" : "Create Room");
                });
    }
    /**
     * Posts the result under the key "room_created" on this activity's own FragmentManager, then
     * closes the screen.
     */
    private void setResultAndFinish() {
        FragmentManager fm = getSupportFragmentManager();
        Bundle result = new Bundle();
        result.putBoolean("room_created", true);
        fm.setFragmentResult("room_created", result);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only uCrop results are handled here. A cancelled crop, which is neither RESULT_OK nor
        // RESULT_ERROR, does nothing and keeps the previous icon.
        if (requestCode == REQUEST_CODE_CROP_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                final Uri croppedUri = UCrop.getOutput(data);
                if (croppedUri != null) {
                    selectedCroppedImageUri = croppedUri;

                    Glide.with(this)
                            .load(selectedCroppedImageUri)
                            .placeholder(R.drawable.ic_men)
                            .into(roomImageImageView);

                    // The upload starts as soon as the crop returns, so uploadedImageUrl is set
                    // before the user taps save.
                    uploadImageToFirebase(selectedCroppedImageUri);
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                Toast.makeText(this, "Image crop failed: " +
                        (cropError != null ? cropError.getMessage() : "Unknown error"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void uploadImageToFirebase(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, "Invalid image selected", Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocks saving while the upload runs, so createRoom cannot read a half-finished image
        // state.
        createRoomButton.setEnabled(false);
        createRoomButton.setText("Uploading Image...");

        Glide.with(this)
                .load(imageUri)
                .placeholder(R.drawable.ic_men)
                .into(roomImageImageView);

        // Stores under the "room_icons/" folder using the current user id; the URL reaches this
        // activity only through the callback.
        FirebaseStorageUtils.uploadImage(
                this,
                imageUri,
                "room_icons/",
                currentUserId,
                new FirebaseStorageUtils.UploadCallback() {
                    @Override
                    public void onSuccess(String imageUrl) {
                        uploadedImageUrl = imageUrl;
                        updateImageSelectionState(true);

                        createRoomButton.setEnabled(true);
                        createRoomButton.setText(isEditMode ? "Save Changes" : "Create Room");

                        Toast.makeText(CreateRoomActivity.this,
                                "Image uploaded successfully",
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        createRoomButton.setEnabled(true);
                        createRoomButton.setText(isEditMode ? "Save Changes" : "Create Room");

                        // On failure both the local URI and the URL are cleared, so the room is
                        // saved with no icon unless the user picks another one.
                        clearSelectedImage();

                        Toast.makeText(CreateRoomActivity.this,
                                "Failed to upload image: " + errorMessage,
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Offered only from a long press when an icon exists. Cancel leaves everything unchanged.
     */
    private void showRemoveImageDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Remove Room Icon")
                .setMessage("Do you want to remove the selected room icon?")
                .setPositiveButton("Remove", (dialog, which) -> {
                    // The local selection is cleared whether or not the storage delete succeeds,
                    // and the user sees the same message either way. The edited room's saved icon
                    // is not deleted, as the room keeps it unless the change is saved.
                    if (uploadedImageUrl != null && !uploadedImageUrl.equals(getIntent().getStringExtra("room_image"))) {
                        FirebaseStorageUtils.deleteImage(uploadedImageUrl, new FirebaseStorageUtils.DeleteCallback() {
                            @Override
                            public void onSuccess() {
                                clearSelectedImage();
                                Toast.makeText(CreateRoomActivity.this,
                                        "Image removed",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                clearSelectedImage();
                                Toast.makeText(CreateRoomActivity.this,
                                        "Image removed",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        clearSelectedImage();
                        Toast.makeText(this,
                                "Image removed",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Gives only a visual cue: a dimmed icon means no image is selected and full opacity means one
     * is uploaded.
     */
    private void updateImageSelectionState(boolean hasImage) {
        if (hasImage) {
            roomImageImageView.setAlpha(1.0f);
        } else {
            roomImageImageView.setAlpha(0.8f);
        }
    }

    /**
     * Resetting both fields makes createRoom save a null icon and stops the long-press from
     * offering removal again.
     */
    private void clearSelectedImage() {
        selectedCroppedImageUri = null;
        uploadedImageUrl = null;
        Glide.with(this).load(R.drawable.ic_avatar_boy).into(roomImageImageView);
        updateImageSelectionState(false);
    }

    /**
     * Picks one image from the gallery or the camera, then sends it straight to uCrop; the result
     * comes back through onActivityResult.
     */
    private void openTedImagePicker() {
        TedImagePicker.with(CreateRoomActivity.this)
                .title("Select Room Icon")
                .buttonText("Done")
                .backButton(R.drawable.ic_arrow_back)
                .showCameraTile(true)
                .start(uri -> {
                    // The timestamp gives each crop its own file name in the cache directory, so a
                    // new crop does not overwrite the file of an earlier one.
                    Uri destinationUri = Uri.fromFile(
                            new File(getCacheDir(), "cropped_room_image_" + System.currentTimeMillis() + ".jpg")
                    );

                    // Crops to a square of at most 600 by 600 pixels.
                    UCrop.of(uri, destinationUri)
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(600, 600)
                            .start(CreateRoomActivity.this, REQUEST_CODE_CROP_IMAGE);
                });
    }

    @Override
    public void onBackPressed() {
        // In create mode an uploaded icon belongs to no saved room yet, so it is deleted before
        // leaving. Both callbacks are empty, so the result is not reported.
        if (!isEditMode && uploadedImageUrl != null) {
            FirebaseStorageUtils.deleteImage(uploadedImageUrl, new FirebaseStorageUtils.DeleteCallback() {
                @Override
                public void onSuccess() {}

                @Override
                public void onFailure(String errorMessage) {}
            });
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the live users listener so no further snapshots reach this activity.
        if (usersListener != null && usersRef != null) {
            usersRef.removeEventListener(usersListener);
        }

        // Only delete images if NOT in edit mode and the activity is not finishing
        if (!isEditMode && uploadedImageUrl != null && !isFinishing()) {
            FirebaseStorageUtils.deleteImage(uploadedImageUrl, new FirebaseStorageUtils.DeleteCallback() {
                @Override
                public void onSuccess() {}

                @Override
                public void onFailure(String errorMessage) {}
            });
        }
    }
}
