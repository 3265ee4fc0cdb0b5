// Stands in for com.google.firebase.auth.AuthResult (Firebase Authentication). A small replacement
// written for this project: the result of a successful sign-in or account creation.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {
    @Nullable
    FirebaseUser getUser();
}
