// Stands in for com.google.firebase.storage.StorageReference (Firebase Cloud Storage). A small
// replacement written for this project: a path under the app's files/storage/ folder. Uploads copy
// the file there (read through the ContentResolver, so content:// and file:// URIs both work),
// the download URL is the stored file's file:// URI, and delete removes the file. Each call does
// its work at once and completes its Task through TaskCompletionSource, so listeners run on the
// main thread as with Firebase.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private static final String NO_OBJECT = "Object does not exist at location.";

    private final FirebaseStorage storage;
    /** Slash-separated, without leading or trailing slash; "" is the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** Leading, trailing and doubled slashes are dropped, as Firebase does. */
    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    @NonNull
    public UploadTask putFile(@NonNull Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File target = getFile();
        target.getParentFile().mkdirs(); // if it fails, the FileOutputStream below fails too
        try (InputStream in = storage.getApp().getApplicationContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException("Could not open " + uri);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException | SecurityException e) {
            target.delete();
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /** The stored file's file:// URI (the app asks only after a successful upload). */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        source.setResult(Uri.fromFile(getFile()));
        return source.getTask();
    }

    /** Removes the stored file; fails when nothing is stored here. */
    @NonNull
    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        File file = getFile();
        if (file.isFile() && file.delete()) {
            source.setResult(null);
        } else {
            source.setException(new FileNotFoundException(NO_OBJECT));
        }
        return source.getTask();
    }

    private File getFile() {
        return new File(storage.getRoot(), path);
    }
}
