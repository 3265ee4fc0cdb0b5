// Stands in for com.google.firebase.auth.UserInfo (Firebase Authentication). A small replacement
// written for this project: one sign-in provider's view of a user.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public interface UserInfo {
    @NonNull
    String getProviderId();
}
