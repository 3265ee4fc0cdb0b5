/*
 * Holds one row of the notification list: an image reference, a user name, an action text and a
 * time label, all fixed at construction. The only field that can change later is the liked flag,
 * which starts as false and is changed through setLiked.
 */
package com.brilevan.heshe.Features.Notification;

public class NotificationModel {
    private String userImage;
    private String userName;
    private String notificationText;
    private String time;
    private boolean isLiked;

    public NotificationModel(String userImage, String userName, String notificationText, String time) {
        this.userImage = userImage;
        this.userName = userName;
        this.notificationText = notificationText;
        this.time = time;
        this.isLiked = false;
    }

    // Getters
    public String getUserImage() { return userImage; }
    public String getUserName() { return userName; }
    public String getNotificationText() { return notificationText; }
    public String getTime() { return time; }
    public boolean isLiked() { return isLiked; }

    // Setter for like state
    public void setLiked(boolean liked) {
        isLiked = liked;
    }
}
