package com.brilevan.heshe.DataBases;

import android.content.Context;
import android.net.Uri;

import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The upload and delete that the wizard, rooms and my profile use for their photos. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseStorageUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetBackend();
    }

    @Test
    public void uploadedImageCanBeDeletedByItsUrlOnce() throws IOException {
        byte[] bytes = {1, 2, 3, 4};
        File source = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(bytes);
        }
        String[] result = new String[1];
        FirebaseStorageUtils.uploadImage(context, Uri.fromFile(source), "gallery/u1/", "u1",
                new FirebaseStorageUtils.UploadCallback() {
                    @Override
                    public void onSuccess(String imageUrl) {
                        result[0] = imageUrl;
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        result[0] = "failed: " + errorMessage;
                    }
                });
        TestSupport.idle();
        File stored = new File(Uri.parse(result[0]).getPath());
        assertTrue(stored.getName().startsWith("u1_"));
        assertEquals("u1", stored.getParentFile().getName());
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));

        assertEquals("deleted", delete(result[0]));
        assertFalse(stored.exists());
        assertTrue(delete(result[0]).startsWith("failed: "));
        assertTrue(delete("https://example.com/photo.jpg").startsWith("failed: "));
    }

    private static String delete(String url) {
        String[] result = new String[1];
        FirebaseStorageUtils.deleteImage(url, new FirebaseStorageUtils.DeleteCallback() {
            @Override
            public void onSuccess() {
                result[0] = "deleted";
            }

            @Override
            public void onFailure(String errorMessage) {
                result[0] = "failed: " + errorMessage;
            }
        });
        TestSupport.idle();
        return result[0];
    }
}
