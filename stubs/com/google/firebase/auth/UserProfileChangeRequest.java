// Stands in for com.google.firebase.auth.UserProfileChangeRequest (Firebase Authentication). A
// small replacement written for this project: the display name to set on a user.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UserProfileChangeRequest {
    private final String displayName;

    private UserProfileChangeRequest(Builder builder) {
        this.displayName = builder.displayName;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    public static class Builder {
        private String displayName;

        public Builder() {
        }

        @NonNull
        public Builder setDisplayName(@Nullable String displayName) {
            this.displayName = displayName;
            return this;
        }

        @NonNull
        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
