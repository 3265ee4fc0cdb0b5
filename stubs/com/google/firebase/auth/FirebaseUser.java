// Stands in for com.google.firebase.auth.FirebaseUser (Firebase Authentication). A small
// replacement written for this project: an email/password account kept in process memory by
// FirebaseAuth. Its one provider is "password"; nothing here sets a photo URL.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private String displayName;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public synchronized String getDisplayName() {
        return displayName;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return null;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    /** One entry: the email/password provider. */
    @NonNull
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(() -> "password");
    }

    /** Sets the display name; the task completes with listeners on the main thread. */
    @NonNull
    public Task<Void> updateProfile(@NonNull UserProfileChangeRequest request) {
        synchronized (this) {
            displayName = request.getDisplayName();
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
