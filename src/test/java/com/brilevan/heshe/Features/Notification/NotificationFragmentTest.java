/*
 * Opens the notification screen through the home screen's bell button and checks the five rows it
 * lists, the first row's text and time, and the like button's toggle on that row.
 */
package com.brilevan.heshe.Features.Notification;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * A 1000dp-tall screen lets the list create every row as a child, which the name loop reads by
 * child index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NotificationFragmentTest {

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        TestSupport.markClaimedToday(TestSupport.signUp("Noa").getUid());
    }

    @Test
    public void homeBellShowsTheFiveRowsAndLikeToggles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        activity.findViewById(R.id.notificationBtn).performClick();
        TestSupport.idle();

        RecyclerView list = activity.findViewById(R.id.notifications_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.notification_user_name)).getText().toString());
        }
        assertEquals(List.of("Sarah Parker", "John Smith", "Emma Wilson", "Michael Brown", "Lisa Anderson"), names);
        View first = list.getChildAt(0);
        assertEquals("liked your profile",
                ((TextView) first.findViewById(R.id.notification_text)).getText().toString());
        assertEquals("2 mins ago", ((TextView) first.findViewById(R.id.notification_time)).getText().toString());

        // The icon is fetched again after each tap in case the list rebinds the row; the first tap
        // sets both the selection and the Liked description, and the second tap clears the
        // selection.
        list.getChildAt(0).findViewById(R.id.notification_like_icon).performClick();
        TestSupport.idle();
        View like = list.getChildAt(0).findViewById(R.id.notification_like_icon);
        assertTrue(like.isSelected());
        assertEquals("Liked", like.getContentDescription());
        like.performClick();
        TestSupport.idle();
        assertFalse(list.getChildAt(0).findViewById(R.id.notification_like_icon).isSelected());
    }
}
