package com.brilevan.heshe;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Features.Chat.OnlineStatusManager;
import com.brilevan.heshe.Features.Search.LocationManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.yalantis.ucrop.UCropActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import gun0912.tedimagepicker.builder.TedImagePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the stand-ins keep their state for the whole JVM. */
public final class TestSupport {

    public static final String PASSWORD = "secret123";

    private TestSupport() {
    }

    /** Runs what is posted to the main looper (stand-in callbacks, fragment transactions). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (at most 5 s): FirebaseUtils starts its
     * writes and reads on a pool thread, so their callbacks reach the main looper a little later.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            idle();
        }
    }

    /** Empties the database and signs out, so each test starts from a fresh backend. */
    public static void resetBackend() {
        FirebaseAuth.getInstance().signOut();
        // Presence notices the sign-out (marking the earlier user offline) before the database empties.
        OnlineStatusManager.getInstance().refreshUserReference();
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
    }

    public static String uniqueEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Creates an account with this display name and leaves it signed in. */
    public static FirebaseUser signUp(String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(uniqueEmail(), PASSWORD);
        idle();
        FirebaseUser user = auth.getCurrentUser();
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        idle();
        return user;
    }

    public static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Writes users/<uid> with these fields and waits until it is stored. */
    public static void putUser(String uid, Map<String, Object> fields) {
        ref("users/" + uid).updateChildren(fields);
        idle();
    }

    /** Reads a value once, synchronously. */
    public static Object read(String path) {
        Object[] value = new Object[1];
        ref(path).get().addOnSuccessListener(snapshot -> value[0] = snapshot.getValue());
        idle();
        return value[0];
    }

    /**
     * Drops the app's LocationManager singleton: it keeps the location service of the application
     * that first created it, and Robolectric makes a new application for every test.
     */
    public static void resetLocationManager() throws ReflectiveOperationException {
        Field instance = LocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lays the list out on a tall screen and returns the rows it shows. */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Hands Android's location service a GPS fix at this latitude (longitude 11), as a device would. */
    public static void feedLocation(Activity screen, double latitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(11.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) screen.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        idle();
    }

    /** The day that many days back, as the app stores lastClaimDate (yyyy-MM-dd). */
    public static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
    }

    /** Marks today's hearts as claimed, so MainActivity shows no reward sheet over its screens. */
    public static void markClaimedToday(String uid) {
        putUser(uid, Map.of("lastClaimDate", daysAgo(0)));
    }

    /** Writes a magenta PNG of this size to the cache and returns its file URI. */
    public static Uri photo(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the TedImagePicker stand-in that the screen just started with these images (several: a multiple pick). */
    public static void pickImages(Activity screen, Uri... images) {
        Intent pickerIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TedImagePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        TedImagePickerActivity picker = Robolectric.buildActivity(TedImagePickerActivity.class, pickerIntent).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(images.length > 1, request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent().setData(images[0]);
        if (images.length > 1) {
            ClipData clip = ClipData.newRawUri("images", images[0]);
            for (int i = 1; i < images.length; i++) {
                clip.addItem(new ClipData.Item(images[i]));
            }
            result.setClipData(clip);
        }
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        idle();
    }

    /** Picks this image for the screen, then lets the UCrop stand-in it starts for result crop it and answer. */
    public static void pickAndCrop(Activity screen, Uri image) {
        pickImages(screen, image);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), request.intent.getComponent().getClassName());
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, request.intent).create().get();
        assertTrue(cropper.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        // The picker's ACTION_GET_CONTENT and the crop are still listed; only the screen's next one counts.
        shadowOf(screen).clearNextStartedActivities();
    }
}
