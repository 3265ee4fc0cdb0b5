package com.brilevan.heshe.Features.Chat;

/**
 * One message of a one-to-one chat, as stored under chats/<chatId>/messages/<pushKey>. The
 * message is the text, or for messageType "image" the picture's download URL with an optional
 * caption.
 */
public class MessageModel {
    private String senderId;
    private String receiverId;
    private String message;
    private String time;
    private long timestamp;
    private boolean seen;
    private String messageType;
    private String caption;

    public MessageModel(String senderId, String receiverId, String message, String time,
                        long timestamp, boolean seen, String messageType, String caption) {
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.message = message;
        this.time = time;
        this.timestamp = timestamp;
        this.seen = seen;
        this.messageType = messageType;
        this.caption = caption;
    }

    // Getters
    public String getSenderId() { return senderId; }
    public String getReceiverId() { return receiverId; }
    public String getMessage() { return message; }
    public String getTime() { return time; }
    public boolean isSeen() { return seen; }
    public String getMessageType() { return messageType; }
    public String getCaption() { return caption; }
}
