/*
 * Shows public chat rooms as cards with a name, a category line and an image, and opens the room
 * description screen for the tapped room. It renders straight from the list it is given, so the
 * owner can rebuild that list in place and notify the adapter to redraw. Images load through
 * Glide, with a fixed drawable when a room has no image address.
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class PublicRoomAdapter extends RecyclerView.Adapter<PublicRoomAdapter.PublicRoomViewHolder> {

    private List<RoomModel> publicRooms;

    public PublicRoomAdapter(List<RoomModel> publicRooms) {
        this.publicRooms = publicRooms;
    }

    @NonNull
    @Override
    public PublicRoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the parent's context so the row picks up the screen's theme; the adapter keeps no
        // context of its own.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_public_room, parent, false);
        return new PublicRoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PublicRoomViewHolder holder, int position) {
        // Reads by position from the owner's list, which is rebuilt in place during filtering.
        RoomModel room = publicRooms.get(position);

        // Set room data
        holder.roomName.setText(room.getRoomName());
        // The category line shows publicType, the same field the discovery screen compares with
        // the chosen chip.
        holder.roomCategory.setText(room.getPublicType());

        // Load room image
        if (room.getRoomImage() != null && !room.getRoomImage().isEmpty()) {
            Glide.with(holder.itemView.getContext())
                    .load(room.getRoomImage())
                    .placeholder(R.drawable.ic_men)
                    .into(holder.roomImage);
        } else {
            // Cancelling the holder's pending load and setting the placeholder directly keeps a
            // reused holder from showing the previous room's image.
            Glide.with(holder.itemView.getContext()).clear(holder.roomImage);
            holder.roomImage.setImageResource(R.drawable.ic_men);
        }

        // Click listener to show room description
        holder.itemView.setOnClickListener(v -> {
            // Open RoomDescriptionActivity with room ID
            Context context = holder.itemView.getContext();
            Intent intent = new Intent(context, RoomDescriptionActivity.class);
            // The description screen has to read the id under this same "room_id" key.
            intent.putExtra("room_id", room.getRoomId());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return publicRooms.size();
    }

    static class PublicRoomViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView roomImage;
        TextView roomName, roomCategory, roomLastMessage, roomLastMessageTime;

        public PublicRoomViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.public_room_card);
            roomImage = itemView.findViewById(R.id.public_room_image);
            roomName = itemView.findViewById(R.id.public_room_name);
            roomCategory = itemView.findViewById(R.id.public_room_category);
            roomLastMessage = itemView.findViewById(R.id.public_room_last_message);
            roomLastMessageTime = itemView.findViewById(R.id.public_room_last_message_time);
        }
    }
}
