/*
 * Shows the details of one chat room whose id comes in the launch intent, and lets the viewer join
 * it or, if they created it, open the editor. onCreate wires the views and starts loadRoomDetails.
 * That method reads the room once, builds a RoomModel and passes it to showRoomDetails.
 * showRoomDetails fills the views, decides the join and edit buttons, and starts one profile read
 * per member through fetchMemberProfiles. Profiles collect in memberProfiles, a list the inner
 * adapter shares by reference, and the showAllMembers flag decides whether two rows or all of them
 * are listed. joinRoom adds the user through a transaction and then reloads everything.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Features.Profile.PersonDetailActivity;
import com.brilevan.heshe.Features.Profile.UserModel;
import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RoomDescriptionActivity extends AppCompatActivity {
    private ImageView roomImage, backBtn;
    private TextView roomName, roomType, roomCategory, roomDescription, memberCount, createdAt, titleText;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private RecyclerView membersRecycler;
    private RoomMemberAdapter memberAdapter;
    /**
     * Final and handed to the adapter by reference, so it is cleared and refilled in place rather
     * than replaced; adding to it is what changes the rows on screen.
     */
    private final List<UserModel> memberProfiles = new ArrayList<>();
    /**
     * Null until the first read succeeds. The adapter checks it before comparing creator ids, and
     * each reload replaces it.
     */
    private RoomModel room;
    private String roomId;
    private String currentUserId;
    private AppCompatButton joinButton;
    private AppCompatButton seeAllMembersBtn;
    /**
     * Shared with the adapter's getItemCount. False caps the list at two rows and true lists every
     * loaded profile. Each showRoomDetails call sets it back to false.
     */
    private boolean showAllMembers = false;
    private ImageView editBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_description);

        // Initialize views
        roomImage = findViewById(R.id.room_desc_image);
        roomName = findViewById(R.id.room_desc_name);
        roomType = findViewById(R.id.room_desc_type);
        roomCategory = findViewById(R.id.room_desc_category);
        roomDescription = findViewById(R.id.room_desc_description);
        memberCount = findViewById(R.id.room_desc_member_count);
        progressBar = findViewById(R.id.room_desc_progress);
        scrollView = findViewById(R.id.room_desc_scroll);
        membersRecycler = findViewById(R.id.room_desc_members_recycler);
        backBtn = findViewById(R.id.room_desc_back_btn);
        editBtn = findViewById(R.id.room_desc_edit_btn);
        titleText = findViewById(R.id.room_desc_title);
        createdAt = findViewById(R.id.room_desc_created_at);
        titleText.setText("Room Details");
        backBtn.setOnClickListener(v -> finish());


        joinButton = findViewById(R.id.room_desc_join_button);
        seeAllMembersBtn = findViewById(R.id.see_all_members_btn);
        // Expands the list in place without reloading anything. The adapter now reports every
        // profile already fetched, and the button hides because nothing is left to reveal.
        seeAllMembersBtn.setOnClickListener(v -> {
            showAllMembers = true;
            memberAdapter.notifyDataSetChanged();
            seeAllMembersBtn.setVisibility(View.GONE);
        });
        // Needs a signed-in user, since the uid is read straight from getCurrentUser. It is later
        // compared with member ids and with the creator id.
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        roomId = getIntent().getStringExtra("room_id");
        // Without a room id there is nothing to read, so the screen closes before any listener is
        // attached.
        if (roomId == null) {
            Toast.makeText(this, "Room not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // This only starts the read. Its result arrives in a later main-thread callback, after the
        // adapter below has been set, and showRoomDetails relies on that adapter.
        loadRoomDetails();

        memberAdapter = new RoomMemberAdapter(memberProfiles);
        membersRecycler.setLayoutManager(new LinearLayoutManager(this));
        membersRecycler.setAdapter(memberAdapter);
    }

    private void loadRoomDetails() {
        // The scroll view stays hidden until showRoomDetails fills it, so half-filled fields are
        // not shown.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        DatabaseReference roomRef = FirebaseDatabase.getInstance()
                .getReference("rooms").child(roomId);

        roomRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Back may close the screen before the read returns; a destroyed screen shows
                // nothing, and Glide refuses to load into it.
                if (isDestroyed()) return;
                room = new RoomModel();
                try {
                    // String.valueOf turns a missing child into the text "null". Only publicType
                    // and description are null-checked first; a missing publicType becomes null
                    // and a missing description becomes an empty string.
                    room.setRoomId(String.valueOf(snapshot.child("roomId").getValue()));
                    room.setRoomName(String.valueOf(snapshot.child("roomName").getValue()));
                    room.setRoomImage(String.valueOf(snapshot.child("roomImage").getValue()));
                    room.setCreatedBy(String.valueOf(snapshot.child("createdBy").getValue()));
                    // A missing number falls back to 0, which showRoomDetails treats as an unknown
                    // creation date.
                    room.setCreatedAt(snapshot.child("createdAt").getValue(Long.class) != null ? snapshot.child("createdAt").getValue(Long.class) : 0);
                    room.setIsActive(Boolean.TRUE.equals(snapshot.child("isActive").getValue(Boolean.class)));
                    room.setMemberCount(snapshot.child("memberCount").getValue(Integer.class) != null ? snapshot.child("memberCount").getValue(Integer.class) : 0);
                    // The database can return memberIds as a List when its keys are sequential
                    // indexes and as a Map otherwise, so both shapes are flattened into strings.
                    // Null holes are skipped: a list with a null gap between two ids yields two
                    // ids.
                    Object memberIdsObj = snapshot.child("memberIds").getValue();
                    List<String> memberIds = new ArrayList<>();
                    if (memberIdsObj instanceof List) {
                        for (Object o : (List<?>) memberIdsObj) {
                            if (o != null) memberIds.add(o.toString());
                        }
                    } else if (memberIdsObj instanceof Map) {
                        for (Object o : ((Map<?, ?>) memberIdsObj).values()) {
                            if (o != null) memberIds.add(o.toString());
                        }
                    }
                    room.setMemberIds(new ArrayList<>(memberIds));
                    room.setLastMessage(String.valueOf(snapshot.child("lastMessage").getValue()));
                    room.setLastMessageTime(String.valueOf(snapshot.child("lastMessageTime").getValue()));
                    room.setLastMessageSender(String.valueOf(snapshot.child("lastMessageSender").getValue()));
                    room.setUnreadCount(snapshot.child("unreadCount").getValue(Integer.class) != null ? snapshot.child("unreadCount").getValue(Integer.class) : 0);
                    room.setPublic(Boolean.TRUE.equals(snapshot.child("isPublic").getValue(Boolean.class)));
                    room.setPublicType(snapshot.child("publicType").getValue() != null ? String.valueOf(snapshot.child("publicType").getValue()) : null);
                    room.setDescription(snapshot.child("description").getValue() != null ? String.valueOf(snapshot.child("description").getValue()) : "");
                } catch (Exception e) {
                    Toast.makeText(RoomDescriptionActivity.this, "Failed to load room details", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                showRoomDetails();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(RoomDescriptionActivity.this, "Failed to load room details", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void showRoomDetails() {
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        roomName.setText(room.getRoomName());
        roomType.setText(room.isPublic() ? "Public" : "Private");
        // A blank or missing category hides the label rather than showing empty text.
        if (room.getPublicType() != null && !room.getPublicType().trim().isEmpty()) {
            roomCategory.setText(room.getPublicType());
            roomCategory.setVisibility(View.VISIBLE);
        } else {
            roomCategory.setVisibility(View.GONE);
        }
        String desc = room.getDescription();
        if (desc != null && !desc.trim().isEmpty()) {
            roomDescription.setText(desc);
        } else {
            roomDescription.setText("No description");
        }
        // Uses the stored memberCount, not the size of memberIds, so this figure can differ from
        // the number of rows loaded below.
        memberCount.setText(room.getMemberCount() + " members");

        // createdAt is read as epoch milliseconds and formatted in the device's locale and time
        // zone. 0, the fallback for a missing value, leaves the label empty.
        if (room.getCreatedAt() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            String dateStr = sdf.format(new Date(room.getCreatedAt()));
            createdAt.setText("Created: " + dateStr);
        } else {
            createdAt.setText("");
        }

        if (room.getRoomImage() != null && !room.getRoomImage().isEmpty()) {
            Glide.with(this).load(room.getRoomImage())
                    .placeholder(R.drawable.ic_men)
                    .into(roomImage);
        } else {
            roomImage.setImageResource(R.drawable.ic_men);
        }

        // Cleared before new reads start, so the reload after joining does not append duplicates
        // to the old rows.
        memberProfiles.clear();
        if (room.getMemberIds() != null && !room.getMemberIds().isEmpty()) {
            fetchMemberProfiles(room.getMemberIds());
        } else {
            // With no member ids no reads run, so the adapter is told directly that the list is
            // now empty.
            memberAdapter.notifyDataSetChanged();
        }

        // Membership is decided by comparing each id's string with the signed-in uid.
        boolean isMember = false;
        if (room.getMemberIds() != null) {
            for (Object memberIdObj : room.getMemberIds()) {
                if (memberIdObj != null && memberIdObj.toString().equals(currentUserId)) {
                    isMember = true;
                    break;
                }
            }
        }
        // Only public rooms offer joining, and only to non-members. Members and viewers of private
        // rooms do not see the button.
        if (room.isPublic() && !isMember) {
            joinButton.setVisibility(View.VISIBLE);
            joinButton.setOnClickListener(v -> joinRoom());
        } else {
            joinButton.setVisibility(View.GONE);
        }


        // Only the creator sees the edit button. The intent passes the current fields so the
        // editor can start prefilled.
        if (room.getCreatedBy() != null && room.getCreatedBy().equals(currentUserId)) {
            editBtn.setVisibility(View.VISIBLE);
            editBtn.setOnClickListener(v -> {
                Intent intent = new Intent(this, CreateRoomActivity.class);
                intent.putExtra("edit_mode", true);
                intent.putExtra("room_id", room.getRoomId());
                intent.putExtra("room_name", room.getRoomName());
                intent.putExtra("room_description", room.getDescription());
                intent.putExtra("room_image", room.getRoomImage());
                intent.putExtra("is_public", room.isPublic());
                intent.putExtra("public_type", room.getPublicType());
                startActivity(intent);
            });
        } else {
            editBtn.setVisibility(View.GONE);
        }
        // Returns the list to its two-row view on every load, including the reload after joining.
        showAllMembers = false;
    }

    private void fetchMemberProfiles(List<Object> memberIds) {
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("users");
        // Each profile read completes on its own, so rows appear in the order the reads return,
        // not the order of memberIds.
        memberProfiles.clear();
        // Every callback below needs the adapter, so no reads start while it is unset.
        if (memberAdapter == null) return;
        for (Object memberIdObj : memberIds) {
            // Null entries were already dropped when the ids were parsed.
            String memberId = memberIdObj.toString();
            // Runs one single read per member. A missing user, a failed read or a mapping
            // exception leaves that member out, so the list can be shorter than the id list.
            usersRef.child(memberId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    try {
                        // The id comes from the node key rather than from the stored fields. Both
                        // the creator badge and the profile click depend on it.
                        UserModel user = snapshot.getValue(UserModel.class);
                        if (user != null) {
                            // Ensure userId is set!
                            user.setUserId(memberId);
                            // Fall back to profileImageUrl when no image is set
                            if (user.getImageUrl() == null || user.getImageUrl().isEmpty()) {
                                String profileImageUrl = snapshot.child("profileImageUrl").getValue(String.class);
                                if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
                                    user.setImageUrl(profileImageUrl);
                                }
                            }
                            // A non-empty profession child overrides designation, which the
                            // adapter shows as the second line of the row.
                            String profession = snapshot.child("profession").getValue(String.class);
                            if (profession != null && !profession.isEmpty()) {
                                user.setDesignation(profession);
                            }
                            memberProfiles.add(user);
                            memberAdapter.notifyDataSetChanged();
                            // Recomputed after every arrival. With four members and the list
                            // collapsed, the button appears once the third profile lands.
                            if (!showAllMembers && memberProfiles.size() > 2) {
                                seeAllMembersBtn.setVisibility(View.VISIBLE);
                            } else {
                                seeAllMembersBtn.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // ignore
                }
            });
        }
    }

    private void joinRoom() {
        DatabaseReference roomRef = FirebaseDatabase.getInstance().getReference("rooms").child(roomId);
        // A transaction, so a member who joins at the same time is not written over.
        roomRef.child("memberIds").runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                // The transaction may run more than once and can first see a cached or null value.
                // Rebuilding the list from currentData on each run keeps every attempt consistent.
                List<Object> memberIds = new ArrayList<>();
                Object memberIdsObj = currentData.getValue();
                // Null gaps left by a removed member are dropped, so the count stays true.
                if (memberIdsObj instanceof List) {
                    for (Object o : (List<?>) memberIdsObj) {
                        if (o != null) memberIds.add(o);
                    }
                } else if (memberIdsObj instanceof Map) {
                    memberIds.addAll(((Map<?, ?>) memberIdsObj).values());
                }
                // contains matches only a stored id equal to the uid string. A match aborts with
                // no write.
                if (memberIds.contains(currentUserId)) {
                    return Transaction.abort();
                }
                memberIds.add(currentUserId);
                currentData.setValue(memberIds);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (error == null && committed) {
                    DatabaseReference userRoomsRef = FirebaseDatabase.getInstance().getReference("user_rooms");
                    // The user's own room index is written only after the member list commits, so
                    // an aborted or failed join leaves it untouched.
                    userRoomsRef.child(currentUserId).child(roomId).setValue(true);

                    Toast.makeText(RoomDescriptionActivity.this, "Joined room!", Toast.LENGTH_SHORT).show();
                    // The count is the size of the saved list. For example, three existing members
                    // plus this user gives 4.
                    roomRef.child("memberCount").setValue(currentData.getChildrenCount());
                    // Reloads the room so the join button hides and the new member's profile is
                    // fetched.
                    loadRoomDetails(); // Refresh UI
                } else if (error != null) {
                    Toast.makeText(RoomDescriptionActivity.this, "Failed to join room", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the activity's showAllMembers and room fields directly, which is why it is an inner
     * class.
     */
    private class RoomMemberAdapter extends RecyclerView.Adapter<RoomMemberAdapter.MemberViewHolder> {
        private final List<UserModel> members;

        RoomMemberAdapter(List<UserModel> members) {
            this.members = members;
        }

        @NonNull
        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_room_member, parent, false);
            return new MemberViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
            // position is below getItemCount, which never exceeds members.size(), so the lookup
            // stays in range.
            UserModel user = members.get(position);

            // Set name
            String name = (user.getName() != null && !user.getName().isEmpty())
                    ? user.getName()
                    : "User";
            holder.name.setText(name);

            // Set profession (using designation field)
            String profession = (user.getDesignation() != null)
                    ? user.getDesignation()
                    : "";
            holder.profession.setText(profession);

            // Load profile image
            String profileImageUrl = user.getImageUrl();
            if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
                // A URL that fails to load ends on the avatar through error(). The catch covers
                // only arguments Glide rejects at call time.
                try {
                    Glide.with(holder.itemView.getContext())
                            .load(profileImageUrl)
                            .placeholder(R.drawable.ic_avatar_boy)
                            .error(R.drawable.ic_avatar_boy)
                            .centerCrop()
                            .into(holder.image);
                } catch (IllegalArgumentException e) {
                    // Fallback if URL is invalid
                    holder.image.setImageResource(R.drawable.ic_avatar_boy);
                }
            } else {
                holder.image.setImageResource(R.drawable.ic_avatar_boy);
            }

            // Show "Creator" badge if this member is the room creator
            if (room != null && user.getUserId() != null && user.getUserId().equals(room.getCreatedBy())) {
                holder.creatorBadge.setVisibility(View.VISIBLE);
            } else {
                holder.creatorBadge.setVisibility(View.GONE);
            }

            // open PersonDetailActivity when a member is clicked
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(holder.itemView.getContext(), PersonDetailActivity.class);
                intent.putExtra("user_id", user.getUserId());
                holder.itemView.getContext().startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            // With showAllMembers false and five profiles loaded this returns 2, and after See all
            // it returns 5. Lists of two or fewer are never capped.
            if (!showAllMembers && members.size() > 2) return 2;
            return members.size();
        }

        /**
         * Looks up the row's views once when the row is inflated, so binding only sets values.
         */
        class MemberViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView name, profession;
            LinearLayout creatorBadge;

            MemberViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.member_image);
                name = itemView.findViewById(R.id.member_name);
                profession = itemView.findViewById(R.id.member_profession);
                creatorBadge = itemView.findViewById(R.id.creator_badge_container);
            }
        }
    }
}
