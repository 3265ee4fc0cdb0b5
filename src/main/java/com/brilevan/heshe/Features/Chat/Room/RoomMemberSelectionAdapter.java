/*
 * Shows a checkable list of room members and keeps the user's picks in selectedMembers, a list
 * separate from the displayed members. Tapping a row or its checkbox updates that list and reports
 * the change to an optional listener. bind() restores each recycled row's check state from the
 * list, and callers read the result through getSelectedMembers or getSelectedMemberIds.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class RoomMemberSelectionAdapter extends RecyclerView.Adapter<RoomMemberSelectionAdapter.MemberViewHolder> {

    private Context context;
    private List<RoomMemberModel> allMembers;
    /**
     * Survives updateMembers, so picks persist when the displayed list changes; contains and
     * remove compare entries with RoomMemberModel.equals.
     */
    private List<RoomMemberModel> selectedMembers;
    private OnMemberSelectionListener listener;

    public interface OnMemberSelectionListener {
        void onMemberSelectionChanged(RoomMemberModel member, boolean isSelected);
    }

    public RoomMemberSelectionAdapter(Context context, List<RoomMemberModel> allMembers, OnMemberSelectionListener listener) {
        this.context = context;
        this.allMembers = allMembers;
        this.selectedMembers = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_room_member_selection, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        RoomMemberModel member = allMembers.get(position);
        holder.bind(member);
    }

    @Override
    public int getItemCount() {
        return allMembers.size();
    }

    /**
     * Replaces the list reference without touching selectedMembers, then rebinds every row so the
     * checkboxes match the kept selection.
     */
    public void updateMembers(List<RoomMemberModel> newMembers) {
        this.allMembers = newMembers;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made through it affect what the rows show on their next
     * bind.
     */
    public List<RoomMemberModel> getSelectedMembers() {
        return selectedMembers;
    }

    /**
     * Ids come out in the order the members were selected.
     */
    public List<String> getSelectedMemberIds() {
        List<String> ids = new ArrayList<>();
        for (RoomMemberModel member : selectedMembers) {
            ids.add(member.getUserId());
        }
        return ids;
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        private ImageView memberImage;
        private TextView memberName;
        private CheckBox memberCheckBox;

        public MemberViewHolder(View itemView) {
            super(itemView);
            memberImage = itemView.findViewById(R.id.member_image);
            memberName = itemView.findViewById(R.id.member_name);
            memberCheckBox = itemView.findViewById(R.id.member_checkbox);

            itemView.setOnClickListener(v -> {
                // NO_POSITION is returned while the row has no settled adapter position, for
                // example during removal, so the tap is ignored then.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    RoomMemberModel member = allMembers.get(position);
                    // A row tap flips the checkbox itself; setChecked does not fire the checkbox's
                    // click listener, so the selection is updated only once.
                    boolean isChecked = !memberCheckBox.isChecked();
                    memberCheckBox.setChecked(isChecked);

                    if (isChecked) {
                        // The contains check keeps a member from being added twice.
                        if (!selectedMembers.contains(member)) {
                            selectedMembers.add(member);
                        }
                    } else {
                        selectedMembers.remove(member);
                    }

                    if (listener != null) {
                        listener.onMemberSelectionChanged(member, isChecked);
                    }
                }
            });

            memberCheckBox.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    RoomMemberModel member = allMembers.get(position);
                    // By the time onClick runs the CheckBox has already toggled, so its current
                    // state is the new selection.
                    boolean isChecked = memberCheckBox.isChecked();

                    if (isChecked) {
                        if (!selectedMembers.contains(member)) {
                            selectedMembers.add(member);
                        }
                    } else {
                        selectedMembers.remove(member);
                    }

                    if (listener != null) {
                        listener.onMemberSelectionChanged(member, isChecked);
                    }
                }
            });
        }

        public void bind(RoomMemberModel member) {
            memberName.setText(member.getName());

            // Glide shows ic_men while the photo loads and if the load fails.
            if (member.getImageUrl() != null && !member.getImageUrl().isEmpty()) {
                Glide.with(context)
                        .load(member.getImageUrl())
                        .placeholder(R.drawable.ic_men)
                        .error(R.drawable.ic_men)
                        .into(memberImage);
            } else {
                // A reused row may still be loading the photo of the member it showed before.
                Glide.with(context).clear(memberImage);
                memberImage.setImageResource(R.drawable.ic_men);
            }

            // Set on every bind because rows are recycled and would otherwise keep the previous
            // member's check state.
            memberCheckBox.setChecked(selectedMembers.contains(member));
        }
    }
}
