package com.brilevan.heshe.Features.Chat;

/**
 * One user of the online strip on the messages screen. The id is set after construction and is
 * what a tap opens.
 */
public class OnlineUserModel {
    private String userId;
    private String userImage;
    private String userName;
    private boolean online;

    public OnlineUserModel(String userImage, String userName, boolean online) {
        this.userImage = userImage;
        this.userName = userName;
        this.online = online;
    }

    // Getters
    public String getUserId() { return userId; }
    public String getUserImage() { return userImage; }
    public String getUserName() { return userName; }
    public boolean isOnline() { return online; }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
