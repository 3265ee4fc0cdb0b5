package com.brilevan.heshe;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Features.Search.LocationManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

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
}
