package com.brilevan.heshe.Features.Profile;

import java.util.List;

/**
 * A user as the lists and profile screens show it. The no-argument constructor and the setters let
 * the database read a user node into this class; fields the node lacks keep their defaults.
 */
public class UserModel {
    private int id;
    private String userId;
    private String name;
    private int age;
    private String designation;
    private String imageUrl;
    private String bio;
    private List<String> interests;
    private List<String> galleryImages;
    private long createdAt;
    private int coins;
    private double latitude;
    private double longitude;

    public UserModel() {
    }

    public UserModel(String name, int age, String designation, String imageUrl) {
        this.name = name;
        this.age = age;
        this.designation = designation;
        this.imageUrl = imageUrl;
    }

    // Numeric id, used only when no database user id is set
    public int getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public List<String> getInterests() {
        return interests;
    }

    public void setInterests(List<String> interests) {
        this.interests = interests;
    }

    public List<String> getGalleryImages() {
        return galleryImages;
    }

    // Epoch milliseconds; 0 when unknown
    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    // 0 means no known position
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
