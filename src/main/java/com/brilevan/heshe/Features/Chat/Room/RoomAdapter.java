/*
 * Binds each RoomModel to an item_room row with the room's name, member count, last message or a
 * placeholder text, and its image or a default. Tapping a row opens RoomDetailActivity with the
 * room_id, room_name and room_image extras. updateRooms swaps the list the adapter reads and
 * redraws every row.
 */
package com.brilevan.heshe.Features.Chat.Room;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The rooms of the signed-in user. RoomFragment passes its filteredRooms and hands the same list
 * back to updateRooms after refilling it.
 */
public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.RoomViewHolder> {

    private Context context;
    private List<RoomModel> rooms;

    public RoomAdapter(Context context, List<RoomModel> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    @NonNull
    @Override
    public RoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_room, parent, false);
        return new RoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RoomViewHolder holder, int position) {
        RoomModel room = rooms.get(position);

        holder.roomName.setText(room.getRoomName());
        // A room with 3 members shows "3 members".
        holder.memberCount.setText(room.getMemberCount() + " members");

        // The screens read a missing lastMessage as the text "null", so that counts as none too.
        String lastMessage = room.getLastMessage();
        if (lastMessage == null || lastMessage.isEmpty() || lastMessage.equals("null")) {
            holder.lastMessage.setText("No messages yet");
        } else {
            holder.lastMessage.setText(lastMessage);
        }

        // Glide loads only a non-empty image. Otherwise the default is set directly, which also
        // replaces the picture a recycled row still shows.
        if (room.getRoomImage() != null && !room.getRoomImage().isEmpty()) {
            Glide.with(context)
                    .load(room.getRoomImage())
                    .placeholder(R.drawable.ic_men)
                    .error(R.drawable.ic_men)
                    .into(holder.roomImage);
        } else {
            holder.roomImage.setImageResource(R.drawable.ic_men);
        }

        // The listener is set again on each bind because holders are reused; it captures this
        // position's room.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, RoomDetailActivity.class);
            intent.putExtra("room_id", room.getRoomId());
            intent.putExtra("room_name", room.getRoomName());
            intent.putExtra("room_image", room.getRoomImage());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    public void updateRooms(List<RoomModel> newRooms) {
        // The reference is replaced, not copied, so later changes to the passed list show after
        // the next notify. Passing the same list just redraws it.
        this.rooms = newRooms;
        // Rebinds every row with no item animations, since it does not say which rows changed.
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the layout again.
     */
    static class RoomViewHolder extends RecyclerView.ViewHolder {
        ImageView roomImage;
        TextView roomName, memberCount, lastMessage;

        RoomViewHolder(@NonNull View itemView) {
            super(itemView);
            roomImage = itemView.findViewById(R.id.room_image);
            roomName = itemView.findViewById(R.id.room_name);
            memberCount = itemView.findViewById(R.id.room_member_count);
            lastMessage = itemView.findViewById(R.id.room_last_message);
        }
    }
}
