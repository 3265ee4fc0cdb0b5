/*
 * Builds a notifications screen: it inflates fragment_notification, sends the back button to the
 * host activity's back handling, and fills a vertical RecyclerView through NotificationAdapter
 * with five NotificationModel entries created in code. The list is rebuilt on every onCreateView,
 * so nothing in it outlives the view.
 */
package com.brilevan.heshe.Features.Notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends Fragment {
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        // The click can arrive after the fragment has been detached, when getActivity() returns
        // null, so the back call is skipped in that case.
        view.findViewById(R.id.back_btn_notification).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });


        recyclerView = view.findViewById(R.id.notifications_recycler_view);
        // A LinearLayoutManager with no orientation argument lays the rows out vertically, one
        // entry per row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Create sample notifications data
        List<NotificationModel> notifications = new ArrayList<>();
        // Each entry starts with isLiked false, so any like state set on these objects is lost
        // whenever the view is recreated and this list is built again.
        notifications.add(new NotificationModel(
            "https://randomuser.me/api/portraits/women/1.jpg",
            "Sarah Parker",
            "liked your profile",
            "2 mins ago"
        ));
        notifications.add(new NotificationModel(
            "https://randomuser.me/api/portraits/men/1.jpg",
            "John Smith",
            "started following you",
            "5 mins ago"
        ));
        notifications.add(new NotificationModel(
            "https://randomuser.me/api/portraits/women/2.jpg",
            "Emma Wilson",
            "liked your photo",
            "10 mins ago"
        ));
        notifications.add(new NotificationModel(
            "https://randomuser.me/api/portraits/men/2.jpg",
            "Michael Brown",
            "commented on your post",
            "15 mins ago"
        ));
        notifications.add(new NotificationModel(
            "https://randomuser.me/api/portraits/women/3.jpg",
            "Lisa Anderson",
            "started following you",
            "20 mins ago"
        ));

        // The adapter gets this same list object. The order of the add calls above is the order
        // the rows appear in.
        adapter = new NotificationAdapter(getContext(), notifications);
        recyclerView.setAdapter(adapter);

        return view;
    }
}
