/*
 * Mutable holder for one room message, with a getter and setter for each field. The full
 * constructor sets every field except messageId, so messageId stays null until setMessageId is
 * called. The empty constructor leaves all fields at their defaults, for a reader that fills them
 * one by one.
 */
package com.brilevan.heshe.Features.Chat.Room;

/**
 * One message under room_messages/<roomId>/<messageId>. RoomDetailActivity writes it as an
 * object, so every stored key comes from a getter here: senderId, senderName, roomId, message,
 * time, timestamp, seen, messageType. messageId is the node's key, set after reading.
 */
public class RoomMessageModel {
    private String messageId;
    private String senderId;
    private String senderName;
    private String roomId;
    private String message;
    private String time;
    /**
     * Numeric time kept beside the display string in time; 0 when never set.
     */
    private long timestamp;
    /**
     * False unless passed to the constructor or set later.
     */
    private boolean seen;
    private String messageType;

    /**
     * All fields stay at Java defaults here: null strings, timestamp 0 and seen false.
     */
    public RoomMessageModel() {
    }

    /**
     * Takes every stored field in order; roomId is kept in the object as well as in the node path.
     */
    public RoomMessageModel(String senderId, String senderName, String roomId, String message,
                            String time, long timestamp, boolean seen, String messageType) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.roomId = roomId;
        this.message = message;
        this.time = time;
        this.timestamp = timestamp;
        this.seen = seen;
        this.messageType = messageType;
    }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }

    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }

    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }

    public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public boolean isSeen() { return seen; }
    public void setSeen(boolean seen) { this.seen = seen; }

    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
}
