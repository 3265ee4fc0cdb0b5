package com.brilevan.heshe.FileHandling;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Housekeeping for the temporary files the app writes, such as the cropped images that the
 * profile and room screens save into the cache folder before uploading them.
 */
public class FileUtils {
    private static final String TAG = "fileUtils";

    /**
     * Deletes the files directly in the app's cache folder whose last change is older than
     * maxAgeMs. Sub-folders (for example Glide's image cache) are left alone.
     *
     * @return how many files were deleted
     */
    public static int cleanupTempFiles(Context context, long maxAgeMs) {
        File cacheDir = context.getCacheDir();
        File[] files = cacheDir != null ? cacheDir.listFiles() : null;
        if (files == null) {
            return 0;
        }

        long cutoff = System.currentTimeMillis() - maxAgeMs;
        int deleted = 0;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < cutoff) {
                if (file.delete()) {
                    deleted++;
                } else {
                    Log.w(TAG, "Could not delete " + file.getName());
                }
            }
        }
        return deleted;
    }
}
