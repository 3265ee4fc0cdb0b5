// Stands in for com.google.firebase.storage.FirebaseStorage (Firebase Cloud Storage). A small
// replacement written for this project: the "bucket" is the folder storage/ inside the app's own
// files folder (Context.getFilesDir(), the context given to FirebaseApp.initializeApp). An
// object's download URL is the file:// URI of its file there.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    /** Needs FirebaseApp.initializeApp(Context) to have run, as with Firebase. */
    @NonNull
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage(FirebaseApp.getInstance());
        }
        return instance;
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /**
     * Takes a download URL made here (file://…/files/storage/<path>); anything else is not an
     * object of this storage and throws IllegalArgumentException.
     */
    @NonNull
    public StorageReference getReferenceFromUrl(@NonNull String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            String root = getRoot().getAbsolutePath() + File.separator;
            String path = uri.getPath();
            if (path.startsWith(root)) {
                return getReference().child(path.substring(root.length()));
            }
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
    }

    /** The folder that holds every stored object. */
    File getRoot() {
        return new File(app.getApplicationContext().getFilesDir(), "storage");
    }

    FirebaseApp getApp() {
        return app;
    }
}
