package com.brilevan.heshe.DataBases;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

/**
 * Static helpers around Firebase Storage. Files are stored as <folder><userId>_<millis>_<uuid>.jpg
 * (the uuid keeps uploads started in the same millisecond apart), and
 * callers keep the download URL, which deleteImage takes back to find the file.
 */
public class FirebaseStorageUtils {
    private static final String TAG = "firebaseStorageUtils";

    /**
     * Uploads the image under folder (for example "profile/" or "gallery/<uid>/"), then reports
     * its download URL. A failed upload or URL lookup reports the exception's message.
     */
    public static void uploadImage(Context context, Uri imageUri, String folder, String userId,
                                   UploadCallback callback) {
        String fileName = folder + userId + "_" + System.currentTimeMillis() + "_" + java.util.UUID.randomUUID() + ".jpg";
        StorageReference imageRef = FirebaseStorage.getInstance().getReference().child(fileName);

        Log.d(TAG, "Uploading image to: " + fileName);

        UploadTask uploadTask = imageRef.putFile(imageUri);
        uploadTask.addOnSuccessListener(taskSnapshot -> imageRef.getDownloadUrl()
                .addOnSuccessListener(downloadUri -> {
                    Log.d(TAG, "Image uploaded: " + downloadUri);
                    callback.onSuccess(downloadUri.toString());
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to get download URL", e);
                    callback.onFailure(e.getMessage());
                }));
        uploadTask.addOnFailureListener(e -> {
            Log.e(TAG, "Image upload failed", e);
            callback.onFailure(e.getMessage());
        });
    }

    /**
     * Deletes the file behind a download URL returned by uploadImage.
     */
    public static void deleteImage(String imageUrl, DeleteCallback callback) {
        FirebaseStorage.getInstance().getReferenceFromUrl(imageUrl).delete()
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "Image deleted: " + imageUrl);
                    callback.onSuccess();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to delete image: " + imageUrl, e);
                    callback.onFailure(e.getMessage());
                });
    }

    public interface UploadCallback {
        void onSuccess(String imageUrl);

        void onFailure(String errorMessage);
    }

    public interface DeleteCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }
}
