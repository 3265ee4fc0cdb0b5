package com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister;

/**
 * One interest: its name, which is what gets stored, and the drawable shown beside it.
 */
public class InterestModel {
    private final String name;
    private final int icon;

    public InterestModel(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
