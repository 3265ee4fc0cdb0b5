// Stands in for com.google.firebase.FirebaseApp (Firebase Android SDK). A small replacement
// written for this project: it only keeps the application context, which the Storage stand-in
// uses to find the app's files folder.
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Sets up the default app. A later call (a new Application object, as each Robolectric test
     * makes) keeps the same instance and takes the new context.
     */
    public static synchronized FirebaseApp initializeApp(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(appContext);
        } else {
            defaultApp.applicationContext = appContext;
        }
        return defaultApp;
    }

    /** The default app; HeSheApplication sets it up before anything else uses Firebase. */
    @NonNull
    public static synchronized FirebaseApp getInstance() {
        return defaultApp;
    }

    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }
}
