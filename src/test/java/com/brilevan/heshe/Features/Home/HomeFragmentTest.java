/*
 * Drives the home screen of MainActivity under Robolectric against the TestSupport backend. Each
 * test seeds user nodes with user(), starts the activity, and checks the rows that the profile
 * list shows. Every seeded user sits due north of latitude 48.0 at one fixed longitude, so each
 * distance is a pure north-south gap. A shadow Geocoder answers address lookups and records the
 * thread that asked. Reflection reads the database's listener registrations and the refresh
 * layout's private listener.
 */
package com.brilevan.heshe.Features.Home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.Features.Chat.ChatDetailActivity;
import com.brilevan.heshe.Features.Profile.PersonDetailActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 1600dp-tall screen gives the profile list room to lay out each seeded user's row, since rows()
 * and row() read the views straight from the view tree; the geocoder shadow applies to every test
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp", shadows = HomeFragmentTest.MunichGeocoder.class)
public class HomeFragmentTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private String me;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The backend is reset before signing up, so the new account and its uid belong to a fresh
        // state.
        TestSupport.resetBackend();
        TestSupport.resetLocationManager();
        me = TestSupport.signUp("Me").getUid();
        TestSupport.markClaimedToday(me);
    }

    /** Fields of a user node; a NaN latitude offset leaves out the live location. */
    private static Map<String, Object> user(String name, long ageMs, int coins, double north, boolean online) {
        // createdAt is now minus ageMs, so an ageMs of three hours makes the user three hours old
        // when the list reads it; coins and online are stored as given.
        Map<String, Object> fields = new HashMap<>();
        if (name != null) fields.put("name", name);
        fields.put("profession", name + " job");
        fields.put("createdAt", System.currentTimeMillis() - ageMs);
        fields.put("coins", coins);
        fields.put("online", online);
        // The live position is latitude 48.0 plus the offset, at longitude 11.0; at about 111 km
        // per degree of latitude, an offset of 0.007645 puts the user about 850 m north of a
        // viewer at 48.0.
        if (!Double.isNaN(north)) {
            Map<String, Object> live = new HashMap<>();
            live.put("latitude", 48.0 + north);
            live.put("longitude", 11.0);
            live.put("timestamp", System.currentTimeMillis());
            fields.put("live-location", live);
        }
        return fields;
    }

    private void startHome() throws Exception {
        // The permission is granted before the activity is built, so the home screen can use the
        // position at once, unlike the permission test, which starts without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        // This fix at latitude 48.0 is what the first test measures distances from, and that test
        // checks it was written to the user's live-location.
        TestSupport.feedLocation(activity, 48.0);
    }

    /** Android's geocoder for this test: it finds Schwabing, Munich, and notes the thread that asked. */
    @Implements(Geocoder.class)
    public static class MunichGeocoder {
        /**
         * Thread of the last lookup; it is static because Robolectric creates the shadow instance,
         * and the test reads the value through the class.
         */
        static Thread lookupThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Recorded before answering, so the test can check that the lookup ran off the main
            // thread.
            lookupThread = Thread.currentThread();
            Address address = new Address(Locale.US);
            address.setLocality("Munich");
            address.setSubLocality("Schwabing");
            return Collections.singletonList(address);
        }
    }

    /** How many continuous listeners the database stand-in holds on users/<id>/online. */
    private static int onlineListeners(String id) throws Exception {
        // The static registrations list of DatabaseTree holds one entry per listener, and each
        // entry's private query field gives the path that listener watches.
        Field registrations = Class.forName("com.google.firebase.database.DatabaseTree").getDeclaredField("registrations");
        registrations.setAccessible(true);
        int count = 0;
        for (Object registration : (List<?>) registrations.get(null)) {
            Field query = registration.getClass().getDeclaredField("query");
            query.setAccessible(true);
            DatabaseReference ref = ((Query) query.get(registration)).getRef();
            // A registration counts only when its last key is online and its parent key equals id,
            // so listeners on other users or other fields are ignored.
            if (ref.getKey().equals("online") && ref.getParent().getKey().equals(id)) count++;
        }
        return count;
    }

    /** "name|info" of every row, top to bottom. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Each entry reads as name|distance, name|age or name|coins, depending on the tab, for
        // example 850 m away.
        for (View row : TestSupport.rows(activity.findViewById(R.id.profileList))) {
            rows.add(((TextView) row.findViewById(R.id.profile_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.dynamic_info_text)).getText());
        }
        return rows;
    }

    /**
     * The position counts from the top of the list as it is laid out now, so the same index points
     * at a different user after a tab switch.
     */
    private View row(int position) {
        return TestSupport.rows(activity.findViewById(R.id.profileList)).get(position);
    }

    @Test
    public void homeListsOtherUsersByTabWithLocationOnlineDotAndRefresh() throws Exception {
        // Offsets of 0.007645, 0.0135 and 0.027 degrees north come to about 850 m, 1.5 km and 3.0
        // km, the distances expected below; the nameless user is closest, newest and richest in
        // coins, yet no tab lists it.
        TestSupport.putUser("ann", user("Ann", 2 * DAY + 60_000, 50, 0.007645, true));
        TestSupport.putUser("bob", user("Bob", 3 * 60 * 60 * 1000, 120, 0.0135, false));
        TestSupport.putUser("cid", user("Cid", 40 * DAY, 10, 0.027, false));
        TestSupport.putUser("nameless", user(null, DAY, 999, 0.001, true));
        startHome();

        // The address is looked up off the main thread, then shown.
        TextView location = activity.findViewById(R.id.locationText);
        // idleUntil keeps running queued work until the text changes, because the lookup result
        // comes back from another thread.
        TestSupport.idleUntil(() -> location.getText().toString().equals("Schwabing, Munich"));
        assertEquals("Schwabing, Munich", location.getText().toString());
        assertNotEquals(Looper.getMainLooper().getThread(), MunichGeocoder.lookupThread);
        assertEquals(48.0, ((Number) TestSupport.read("users/" + me + "/live-location/latitude")).doubleValue(), 1e-9);
        // The default tab sorts by distance, nearest first.
        assertEquals(Arrays.asList("Ann|850 m away", "Bob|1.5 km away", "Cid|3.0 km away"), rows());

        activity.findViewById(R.id.tabNewUsers).performClick();
        // New users sorts newest first: three hours, then two days plus one minute, then 40 days,
        // which the list shows as 1 month.
        assertEquals(Arrays.asList("Bob|3 hours ago", "Ann|2 days ago", "Cid|1 month ago"), rows());

        activity.findViewById(R.id.tabFeatured).performClick();
        // Featured sorts by coins, highest first: 120, 50, 10.
        assertEquals(Arrays.asList("Bob|120 coins", "Ann|50 coins", "Cid|10 coins"), rows());

        // The online dot follows users/<id>/online.
        TestSupport.idle();
        // In Featured, row 0 is the offline user with 120 coins and row 1 is the online user with
        // 50.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.online_indicator).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.online_indicator).getVisibility());
        TestSupport.ref("users/bob/online").setValue(true);
        TestSupport.idle();
        // Only the node changed, with no tab switch, yet row 0's dot turns on, so the dot comes
        // from a live listener and not from the list's first load.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.online_indicator).getVisibility());
        // Rows reused across the tabs follow only the user they show now.
        TestSupport.ref("users/ann/online").setValue(false);
        TestSupport.idle();
        // Row 0 showed the user just set offline in the distance tab; its dot staying on shows
        // that the row dropped that earlier listener.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.online_indicator).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.online_indicator).getVisibility());
        // Each row keeps one listener, for the user it shows now.
        activity.findViewById(R.id.tabNewUsers).performClick();
        activity.findViewById(R.id.tabFeatured).performClick();
        rows();
        // After two more tab switches rebind the rows, this user still has exactly one listener,
        // so a rebind replaces the old listener instead of adding another.
        assertEquals(1, onlineListeners("ann"));

        // Pull to refresh picks up a user added since.
        TestSupport.putUser("dan", user("Dan", 0, 500, 0.02, false));
        pullToRefresh();
        assertEquals(Arrays.asList("Dan|500 coins", "Bob|120 coins", "Ann|50 coins", "Cid|10 coins"), rows());

        // A tap on a photo opens that user's profile.
        row(2).findViewById(R.id.profile_image).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ann", opened.getStringExtra("user_id"));
    }

    @Test
    public void storedPositionSortsUntilThePermissionIsGrantedThenLiveFixesTakeOver() {
        // The user's own node stores position 48.0 and no permission is granted, so the first sort
        // can only use that stored position.
        TestSupport.putUser(me, user("Me", 0, 0, 0.0, false));
        TestSupport.putUser("ann", user("Ann", DAY, 5, 0.007645, false));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        // 850 m is the gap between the stored 48.0 and 48.007645.
        assertEquals(Collections.singletonList("Ann|850 m away"), rows());

        // The activity asked for fine location on start; the grant and the result callback replay
        // what the system dialog would deliver.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
        TestSupport.feedLocation(activity, 48.027);

        // The live fix at 48.027 is 0.019355 degrees from the other user, about 2.2 km, so the
        // sort now uses the live fix instead of the stored one, and the fix is also written back
        // to live-location.
        assertEquals(Collections.singletonList("Ann|2.2 km away"), rows());
        assertEquals(48.027, ((Number) TestSupport.read("users/" + me + "/live-location/latitude")).doubleValue(), 1e-9);
    }

    /**
     * Drags the list down past the refresh distance, as a finger does. The layout then shows its
     * spinner and calls the app's listener when the spinner's view animation ends, which
     * Robolectric does not draw, so the listener is called here.
     */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeRefreshLayout);
        // All events share one down time t, and each move's event time grows with y; the drag runs
        // from y=100 to y=1500 in 50-pixel steps, far past the distance at which the layout starts
        // refreshing.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int y = 150; y <= 1500; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 300, 1500, 0));
        // Refreshing is true only if the layout took the drag as a pull.
        assertTrue(layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Idling lets the app's reload finish; refreshing turning false shows that the app's
        // listener ended the spinner itself.
        TestSupport.idle();
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void hiSendsAComplimentIntoTheChatAndOpensIt() throws Exception {
        // There is only one other user, so row 0 is that user whichever tab opens first.
        TestSupport.putUser("zed", user("Zed", DAY, 5, 0.005, false));
        startHome();

        row(0).findViewById(R.id.btn_hi).performClick();
        TestSupport.idle();

        // The chat key orders the two uids by String.compareTo and joins them with an underscore,
        // smaller first: a uid of abc gives abc_zed, and one of zzz gives zed_zzz.
        String chatId = me.compareTo("zed") < 0 ? me + "_zed" : "zed_" + me;
        Map<?, ?> chat = (Map<?, ?>) TestSupport.read("chats/" + chatId);
        Map<String, Object> both = new HashMap<>();
        both.put(me, true);
        both.put("zed", true);
        assertEquals(both, chat.get("participants"));
        Map<?, ?> messages = (Map<?, ?>) chat.get("messages");
        // Exactly one message is written; its text is checked only to be non-empty.
        assertEquals(1, messages.size());
        Map<?, ?> message = (Map<?, ?>) messages.values().iterator().next();
        assertEquals(me, message.get("senderId"));
        assertEquals("zed", message.get("receiverId"));
        assertFalse(((String) message.get("message")).isEmpty());
        assertEquals("text", message.get("messageType"));

        // The chat opens with the other user's id and display name as extras.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("zed", opened.getStringExtra("user_id"));
        assertEquals("Zed", opened.getStringExtra("user_name"));
        assertEquals("Message sent! \ud83d\udc96", ShadowToast.getTextOfLatestToast());
    }
}
