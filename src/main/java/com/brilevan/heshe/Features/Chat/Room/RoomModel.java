package com.brilevan.heshe.Features.Chat.Room;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat room as stored under rooms/<roomId>. The screens fill it field by field from the
 * snapshot. The stored flag keys are "isActive" and "isPublic"; both are plain booleans here.
 */
public class RoomModel {
    private String roomId;
    private String roomName;
    private String roomImage;
    private String createdBy;
    private long createdAt;
    private boolean isActive;
    private int memberCount;
    private List<Object> memberIds;
    private boolean isPublic;
    private String publicType;
    private String description;
    private String lastMessage;
    private String lastMessageTime;
    private String lastMessageSender;
    private int unreadCount;

    public RoomModel() {
    }

    /**
     * A new room is active and stamped with the current time.
     */
    public RoomModel(String roomId, String roomName, String roomImage, String createdBy) {
        this.roomId = roomId;
        this.roomName = roomName;
        this.roomImage = roomImage;
        this.createdBy = createdBy;
        this.createdAt = System.currentTimeMillis();
        this.isActive = true;
    }

    public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }

    public String getRoomName() { return roomName; }
    public void setRoomName(String roomName) { this.roomName = roomName; }

    public String getRoomImage() { return roomImage; }
    public void setRoomImage(String roomImage) { this.roomImage = roomImage; }

    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public boolean isActive() { return isActive; }
    public void setIsActive(boolean isActive) { this.isActive = isActive; }

    public int getMemberCount() { return memberCount; }
    public void setMemberCount(int memberCount) { this.memberCount = memberCount; }

    public List<Object> getMemberIds() { return memberIds; }

    /**
     * Accepts lists of strings or of objects; the ids are copied into a new list. Null leaves
     * memberIds unset.
     */
    public void setMemberIds(List<?> memberIds) {
        this.memberIds = memberIds != null ? new ArrayList<>(memberIds) : null;
    }

    /**
     * Never null: an empty list when memberIds is unset.
     */
    public List<Object> getMemberIdsSafe() {
        return memberIds != null ? memberIds : new ArrayList<>();
    }

    public boolean isPublic() { return isPublic; }
    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }

    public String getPublicType() { return publicType; }
    public void setPublicType(String publicType) { this.publicType = publicType; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }

    public void setLastMessageTime(String lastMessageTime) { this.lastMessageTime = lastMessageTime; }

    public void setLastMessageSender(String lastMessageSender) { this.lastMessageSender = lastMessageSender; }

    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
}
