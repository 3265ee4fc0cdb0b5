package com.brilevan.heshe.Features.Chat;

/**
 * One row of the chat list: the other user of a chat with the chat's last message, its time and
 * the count of unseen messages sent to the signed-in user.
 */
public class ChatUserModel {
    private String userId;
    private String userImage;
    private String userName;
    private String lastMessage;
    private String time;
    private int unreadCount;
    private boolean online;

    public ChatUserModel(String userImage, String userName, String lastMessage, String time,
                         int unreadCount, boolean online) {
        this.userImage = userImage;
        this.userName = userName;
        this.lastMessage = lastMessage;
        this.time = time;
        this.unreadCount = unreadCount;
        this.online = online;
    }

    // Getters
    public String getUserId() { return userId; }
    public String getUserImage() { return userImage; }
    public String getUserName() { return userName; }
    public String getLastMessage() { return lastMessage; }
    public String getTime() { return time; }
    public int getUnreadCount() { return unreadCount; }
    public boolean isOnline() { return online; }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
