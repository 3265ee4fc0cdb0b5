/*
 * Robolectric tests for FirebaseUtils' static database helpers against the test backend. They
 * cover merged saves and updates, batch updates across several root paths, single reads that fill
 * the user profile cache, and live watches that stop on unwatch. They also cover saving a
 * registration profile for the signed-in user. Before each test the backend and the helper's cache
 * are reset and a u1 record with a name and age is seeded. Callbacks can arrive on FirebaseUtils'
 * own threads, so Result collects reports and await() polls for them.
 */
package com.brilevan.heshe.DataBases;

import com.brilevan.heshe.TestSupport;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FirebaseUtilsTest {

    /** Records what a callback reports; the calls start on FirebaseUtils' own threads. */
    private static class Result implements FirebaseUtils.DatabaseCallback, FirebaseUtils.DataCallback {
        final List<Object> reports = new ArrayList<>();

        @Override public void onSuccess() { reports.add("ok"); }
        @Override public void onSuccess(DataSnapshot snapshot) { reports.add(snapshot.getValue()); }
        @Override public void onFailure(String message) { reports.add("failed: " + message); }

        /**
         * Sleeps 10 ms and drains the main looper up to 200 times, about two seconds, then returns
         * the latest report; with no report at all, get(-1) throws.
         */
        Object await() throws InterruptedException {
            for (int i = 0; i < 200 && reports.isEmpty(); i++) {
                Thread.sleep(10);
                TestSupport.idle();
            }
            return reports.get(reports.size() - 1);
        }
    }

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        // Clearing the profile cache keeps a profile read by an earlier test from answering
        // getCachedUserProfile.
        FirebaseUtils.clearCache();
        TestSupport.putUser("u1", Map.of("name", "Kai", "age", 30));
    }

    @Test
    public void saveAndUpdateMergeIntoThePath() throws Exception {
        Result saved = new Result();
        FirebaseUtils.saveToDatabase("users/u1", Map.of("age", 31), saved);
        assertEquals("ok", saved.await());
        Result updated = new Result();
        FirebaseUtils.updateDatabase("users/u1", Map.of("city", "Oslo"), updated);
        assertEquals("ok", updated.await());

        // Both writes merge into the record: name is kept, age becomes 31 and city is added,
        // rather than the record being replaced.
        assertEquals(Map.of("name", "Kai", "age", 31L, "city", "Oslo"), TestSupport.read("users/u1"));
    }

    @Test
    public void batchUpdateWritesSeveralRootPathsAndRefusesEmpty() throws Exception {
        Result batch = new Result();
        // Keys are full paths from the database root, so one call writes under both users and
        // rooms.
        FirebaseUtils.batchUpdate(Map.of("users/u1/coins", 5, "rooms/r1/name", "Hikers"), batch);
        assertEquals("ok", batch.await());
        assertEquals(5L, TestSupport.read("users/u1/coins"));
        assertEquals("Hikers", TestSupport.read("rooms/r1/name"));

        Result empty = new Result();
        FirebaseUtils.batchUpdate(new HashMap<>(), empty);
        // An empty map is refused before any callback thread is involved, so the first report is
        // read directly without await().
        assertEquals("failed: No updates provided", empty.reports.get(0));
    }

    @Test
    public void readOnceCachesTheProfile() throws Exception {
        Result read = new Result();
        FirebaseUtils.getDatabaseData("users/u1", read);
        // The stored age comes back as a Long, hence 30L, and the same map must now sit in the
        // profile cache under u1.
        assertEquals(Map.of("name", "Kai", "age", 30L), read.await());
        assertEquals(Map.of("name", "Kai", "age", 30L), FirebaseUtils.getCachedUserProfile("u1"));
    }

    @Test
    public void watchReportsChangesUntilUnwatched() {
        Result watch = new Result();
        ValueEventListener listener = FirebaseUtils.watchDatabasePath("users/u1/name", watch);
        // The first callback carries the current name; the change that follows is reported, and
        // the one made after unwatching never is.
        TestSupport.idle();
        TestSupport.ref("users/u1/name").setValue("Kira");
        TestSupport.idle();
        FirebaseUtils.unwatchDatabasePath("users/u1/name", listener);
        TestSupport.ref("users/u1/name").setValue("Kim");
        TestSupport.idle();

        assertEquals(List.of("Kai", "Kira"), watch.reports);
    }

    @Test
    public void registrationProfileGoesToTheSignedInUserAndRefusesNoId() throws Exception {
        String uid = TestSupport.signUp("Rue").getUid();
        assertEquals(uid, FirebaseUtils.getCurrentUserId());
        assertTrue(FirebaseUtils.isUserLoggedIn());

        Result saved = new Result();
        FirebaseUtils.saveRegistrationProfile(FirebaseUtils.getCurrentUserId(), Map.of("name", "Rue"), saved);
        assertEquals("ok", saved.await());
        assertEquals("Rue", TestSupport.read("users/" + uid + "/name"));

        Result refused = new Result();
        // An empty id is refused, and nothing appears at users/name, where the data would land if
        // the empty id were used as a path segment.
        FirebaseUtils.saveRegistrationProfile("", Map.of("name", "Nobody"), refused);
        assertEquals("failed: Invalid userId or profile data", refused.reports.get(0));
        assertNull(TestSupport.read("users/name"));
    }
}
