/*
 * Drives the Search tab of MainActivity under Robolectric against the shared backend. setUp leaves
 * a signed-in user whose daily reward is already claimed and who holds location permission.
 * putNearbyUser then writes other users with a live location due north of a fixed point, and
 * openSearchAt opens the tab and feeds a GPS fix. The tests read the map's markers, tap one to
 * open a user card, work the filter sheet's sliders and widen the radius slider. Marker distances
 * are measured from 48.0, 11.0, so openSearchAt must be given 48.0 for those checks to hold.
 */
package com.brilevan.heshe.Features.Search;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.Features.Profile.PersonDetailActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class SearchFragmentTest {

    /**
     * Both are set by openSearchAt, so every helper that reads map needs it called first.
     */
    private MainActivity activity;
    private MapView map;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBackend();
        // The location singleton is dropped so that it binds to this test's application.
        TestSupport.resetLocationManager();
        // A claimed reward keeps a reward sheet from covering the views the test taps.
        TestSupport.markClaimedToday(TestSupport.signUp("Me").getUid());
        // Fine-location permission is granted before the screen opens, so the fed fix can reach
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Places a user northKm due north of 48.0, 11.0, with a live location that is ageMs old. Using
     * 111.19 km per degree of latitude, 0.5 km becomes 48.0 + 0.0045 = 48.0045, which
     * markerDistancesM reads back as 500 m. putUser merges its fields with updateChildren, so
     * fields written earlier for the same id, such as a photo URL, are kept.
     */
    private static void putNearbyUser(String id, String name, double northKm, long ageMs) {
        Map<String, Object> live = new HashMap<>();
        live.put("latitude", 48.0 + northKm / 111.19);
        live.put("longitude", 11.0);
        // The timestamp is backdated by ageMs; the stale user below is ten minutes old, and the
        // test expects that user to be left out.
        live.put("timestamp", System.currentTimeMillis() - ageMs);
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", name);
        fields.put("profession", "Pilot");
        fields.put("dateOfBirth", "01/01/1995");
        fields.put("live-location", live);
        TestSupport.putUser(id, fields);
    }

    /** Opens Search from Home through the bottom bar and feeds the user's position. */
    private void openSearchAt(double latitude) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        activity.findViewById(R.id.navigation_search).performClick();
        TestSupport.idle();
        map = activity.findViewById(R.id.map_view);
        TestSupport.feedLocation(activity, latitude);
    }

    /** Markers that open a user (the user's own marker is the first one and opens nothing). */
    private List<Marker> userMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) markers.add((Marker) overlay);
        }
        // Needs at least the user's own marker on the map: the first Marker overlay is skipped,
        // and with no markers at all subList(1, 0) throws.
        return markers.subList(1, markers.size());
    }

    /** Distances of the user markers from the fed position, to the nearest 100 m. */
    private List<Long> markerDistancesM() {
        List<Long> distances = new ArrayList<>();
        for (Marker marker : userMarkers()) {
            // Rounds each distance to 100 m: a marker 4,996 m away gives round(49.96) × 100 =
            // 5000.
            distances.add(Math.round(marker.getPosition().distanceToAsDouble(new GeoPoint(48.0, 11.0)) / 100) * 100);
        }
        // Sorting makes the comparison independent of the order of the overlays.
        Collections.sort(distances);
        return distances;
    }

    @Test
    public void mapShowsFreshNearbyUsersAMarkerOpensTheirCardAndTheFilterSheetWorks() throws Exception {
        // Nia's marker shows her photo, which Glide loads on its own threads.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nia.png");
        // The blank bitmap is written as a real PNG, so the file URL given to Nia decodes.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo URL is written before putNearbyUser, whose merge keeps it.
        TestSupport.putUser("nia", Collections.singletonMap("profileImageUrl", Uri.fromFile(photo).toString()));
        putNearbyUser("nia", "Nia", 0.5, 0);
        // Old is nearer than Nia but ten minutes stale, and Far is 5 km away. The single 500 m
        // marker expected below shows that both are left out at the starting radius.
        putNearbyUser("stale", "Old", 0.3, 10 * 60 * 1000);
        putNearbyUser("far", "Far", 5, 0);
        openSearchAt(48.0);
        // Polls for up to 100 × 50 ms = 5 s of real time, because the markers wait on Glide's
        // threads. The main looper is idled after each sleep to deliver their results.
        for (int i = 0; i < 100 && userMarkers().isEmpty(); i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }

        assertEquals(Collections.singletonList(500L), markerDistancesM());

        // A tap on the marker's icon opens the user's card.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // Drawing the map once, just above, gives it a projection and gives the markers the screen
        // bounds that the tap's hit test uses.
        Marker marker = userMarkers().get(0);
        Point at = map.getProjection().toPixels(marker.getPosition(), null);
        // Aims half an icon height above the projected position, so the touch lands within the
        // icon.
        int y = at.y - marker.getIcon().getIntrinsicHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make a single tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, y, 0));
        // Advancing the looper by a second lets any tap handling that was posted with a delay run
        // before the card is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog card = ShadowDialog.getLatestDialog();
        // With a 1 January birth date, the year difference is the full age on every day of the
        // year.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1995;
        assertEquals("Nia", ((TextView) card.findViewById(R.id.user_name)).getText().toString());
        assertEquals(age + " years", ((TextView) card.findViewById(R.id.user_age)).getText().toString());
        assertEquals("Pilot", ((TextView) card.findViewById(R.id.user_bio)).getText().toString());

        // View profile must start PersonDetailActivity, carrying the tapped user's id as user_id.
        card.findViewById(R.id.view_profile_btn).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("nia", opened.getStringExtra("user_id"));

        // The filter sheet opens; its sliders update their labels and Clear resets them.
        activity.findViewById(R.id.filter_btn).performClick();
        TestSupport.idle();

        // The sheet is found by its tag in the child fragment manager of the Search fragment that
        // sits in fragment_container.
        Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager()
                .findFragmentByTag("FilterBottomSheetDialog")).getDialog();
        Slider distance = sheet.findViewById(R.id.distance_slider);
        RangeSlider ages = sheet.findViewById(R.id.age_range_slider);
        // The defaults are 30 km and ages 18 to 35. Setting a slider rewrites its label at once,
        // with no idling needed.
        assertEquals(Arrays.asList("30 km", "18", "35"), labels(sheet));
        distance.setValue(75f);
        ages.setValues(21f, 44f);
        assertEquals(Arrays.asList("75 km", "21", "44"), labels(sheet));
        // Clear must restore both the labels and the slider values themselves to the defaults.
        sheet.findViewById(R.id.btnClearFilter).performClick();
        assertEquals(Arrays.asList("30 km", "18", "35"), labels(sheet));
        assertEquals(Arrays.asList(30f, 18f, 35f), Arrays.asList(distance.getValue(), ages.getValues().get(0), ages.getValues().get(1)));
    }

    /**
     * Reads the distance, minimum-age and maximum-age labels in that order, which is the order of
     * the expected lists.
     */
    private static List<String> labels(Dialog sheet) {
        List<String> labels = new ArrayList<>();
        for (int id : new int[]{R.id.distance_text, R.id.min_age_text, R.id.max_age_text}) {
            labels.add(((TextView) sheet.findViewById(id)).getText().toString());
        }
        return labels;
    }

    @Test
    public void widerRadiusBringsInFartherUsers() {
        // Users sit at 0.5, 5 and 20 km. Raising the radius to 10 km must add the 5 km user and
        // still leave out the 20 km one.
        putNearbyUser("nia", "Nia", 0.5, 0);
        putNearbyUser("far", "Far", 5, 0);
        // A photo that fails to load leaves a plain marker.
        TestSupport.putUser("far", Collections.singletonMap("profileImageUrl", "file:///missing/far.png"));
        putNearbyUser("veryfar", "Very far", 20, 0);
        openSearchAt(48.0);

        ((Slider) activity.findViewById(R.id.radius_slider)).setValue(10f);
        // Waits for a second user marker, because the wider query's results arrive after the
        // slider changes.
        TestSupport.idleUntil(() -> userMarkers().size() > 1);

        assertEquals("Radius: 10 km", ((TextView) activity.findViewById(R.id.radius_text)).getText().toString());
        assertEquals(Arrays.asList(500L, 5000L), markerDistancesM());
    }
}
