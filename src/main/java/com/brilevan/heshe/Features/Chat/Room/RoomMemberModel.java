package com.brilevan.heshe.Features.Chat.Room;

/**
 * A user offered for selection when creating a room. Two members are equal when their userId is
 * equal, which RoomMemberSelectionAdapter relies on to keep its selection across list refreshes.
 */
public class RoomMemberModel {
    private final String userId;
    private final String name;
    private final String imageUrl;
    private final boolean online;

    public RoomMemberModel(String userId, String name, String imageUrl, boolean online) {
        this.userId = userId;
        this.name = name;
        this.imageUrl = imageUrl;
        this.online = online;
    }

    public String getUserId() { return userId; }
    public String getName() { return name; }
    public String getImageUrl() { return imageUrl; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoomMemberModel)) return false;
        RoomMemberModel other = (RoomMemberModel) o;
        return userId != null ? userId.equals(other.userId) : other.userId == null;
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }
}
