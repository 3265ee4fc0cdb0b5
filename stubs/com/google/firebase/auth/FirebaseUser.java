// Stands in for com.google.firebase.auth.FirebaseUser (Firebase Authentication). A small
// replacement written for this project: an email/password account kept in process memory by
// FirebaseAuth. Its one provider is "password"; like Firebase's own user, getProviderId() itself
// answers "firebase".
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid;
    private final String email;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    @NonNull
    @Override
    public String getUid() {
        return uid;
    }

    @NonNull
    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Nullable
    @Override
    public synchronized String getDisplayName() {
        return displayName;
    }

    @Nullable
    @Override
    public synchronized Uri getPhotoUrl() {
        return photoUrl;
    }

    @Nullable
    @Override
    public String getEmail() {
        return email;
    }

    /** One entry: the email/password provider, which shows this user's current profile. */
    @NonNull
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(new UserInfo() {
            @NonNull
            @Override
            public String getUid() {
                return email;
            }

            @NonNull
            @Override
            public String getProviderId() {
                return "password";
            }

            @Nullable
            @Override
            public String getDisplayName() {
                return FirebaseUser.this.getDisplayName();
            }

            @Nullable
            @Override
            public Uri getPhotoUrl() {
                return FirebaseUser.this.getPhotoUrl();
            }

            @Nullable
            @Override
            public String getEmail() {
                return email;
            }
        });
    }

    /** Sets the fields the request names; the task completes with listeners on the main thread. */
    @NonNull
    public Task<Void> updateProfile(@NonNull UserProfileChangeRequest request) {
        synchronized (this) {
            if (request.displayNameSet) {
                displayName = request.getDisplayName();
            }
            if (request.photoUriSet) {
                photoUrl = request.getPhotoUri();
            }
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
