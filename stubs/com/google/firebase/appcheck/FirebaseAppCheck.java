// Stands in for com.google.firebase.appcheck.FirebaseAppCheck (Firebase App Check). A small
// replacement written for this project: it accepts the provider factory and does nothing with it,
// since no Firebase server checks tokens here.
package com.google.firebase.appcheck;

import androidx.annotation.NonNull;

public class FirebaseAppCheck {
    private static FirebaseAppCheck instance;

    private FirebaseAppCheck() {
    }

    @NonNull
    public static synchronized FirebaseAppCheck getInstance() {
        if (instance == null) {
            instance = new FirebaseAppCheck();
        }
        return instance;
    }

    public void installAppCheckProviderFactory(@NonNull AppCheckProviderFactory factory) {
    }
}
