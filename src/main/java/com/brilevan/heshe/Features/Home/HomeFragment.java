/*
 * Shows other users' profiles on the home screen, read from the Firebase "users" node on creation
 * and on each swipe refresh, and re-sorted for the selected tab: by distance from the viewer,
 * newest account first, or most coins first. allUsersList holds the parsed records, and
 * filteredUsersList is the sorted copy passed to HomeProfileAdapter. Every re-sort goes through
 * filterAndSortUsers, which rebuilds that copy, hands it to the adapter and sets list visibility.
 * The viewer's location is first seeded from the stored live-location value, then replaced by
 * LocationManager fixes once permission is granted. Each new location re-sorts Recommended and is
 * turned into a place name on a worker thread.
 */
package com.brilevan.heshe.Features.Home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brilevan.heshe.DataBases.FirebaseUtils;
import com.brilevan.heshe.Features.Chat.Room.RoomFragment;
import com.brilevan.heshe.Features.Notification.NotificationFragment;
import com.brilevan.heshe.Features.Profile.UserModel;
import com.brilevan.heshe.Features.Search.LocationManager;
import com.brilevan.heshe.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implementing the listener lets startLocationUpdates register this fragment, so fixes arrive
 * through onLocationUpdated.
 */
public class HomeFragment extends Fragment implements LocationManager.OnLocationUpdateListener {

    private static final String TAG = "homeFragment";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other code are ignored there.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    // Tab types enum
    public enum TabType {
        /**
         * RECOMMENDED sorts by distance, NEW_USERS by createdAt descending, FEATURED by coins
         * descending; the current value is also handed to the adapter with each update.
         */
        RECOMMENDED,
        NEW_USERS,
        FEATURED
    }

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noUsersText;
    private View loadingView;
    private ImageView notificationIV;
    private ImageView roomIV;

    // Header elements
    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Hidden while the shimmer placeholder runs and shown again when loading ends.
     */
    private View contentContainer;
    private LinearLayout searchBar;
    private ImageView searchButton;
    private TextView locationText;

    // Tab elements
    private TextView tabRecommended;
    private TextView tabNewUsers;
    private TextView tabFeatured;

    /**
     * Created in setupRecyclerView and fed through updateUsersList on every re-sort, so it must
     * exist before the first database result arrives.
     */
    private HomeProfileAdapter adapter;
    private DrawerLayout drawerLayout;
    private LocationManager locationManager;
    /**
     * Stays null until the stored or a live location arrives; while null, sortByDistance does
     * nothing and Recommended keeps the database key order.
     */
    private Location currentUserLocation;
    private Geocoder geocoder;

    // Current tab selection
    private TabType currentTab = TabType.RECOMMENDED;

    // Data lists
    private List<UserModel> allUsersList = new ArrayList<>();
    /**
     * The field is never reassigned, only cleared and refilled, so the same list object is used
     * from adapter creation onward.
     */
    private List<UserModel> filteredUsersList = new ArrayList<>();

    // Firebase References
    private DatabaseReference userLocationRef;

    /**
     * userLocationRef is set here only when a user id is available; when it stays null,
     * loadLastKnownLocation just shows "Location not available".
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared LocationManager instance; onDestroy stops its updates.
        locationManager = LocationManager.getInstance(requireContext());
        geocoder = new Geocoder(requireContext(), Locale.getDefault());

        String currentUserId = FirebaseUtils.getCurrentUserId();
        if (currentUserId != null) {
            // Points at users/<uid>/live-location, the same child that each user record's location
            // is parsed from in loadUsersFromDatabase.
            userLocationRef = FirebaseDatabase.getInstance().getReference("users").child(currentUserId)
                    .child("live-location");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Initialize views
        drawerLayout = requireActivity().findViewById(R.id.drawer_layout);
        recyclerView = view.findViewById(R.id.profileList);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        noUsersText = view.findViewById(R.id.noUsersText);
        loadingView = view.findViewById(R.id.loadingView);
        notificationIV = view.findViewById(R.id.notificationBtn);
        roomIV = view.findViewById(R.id.room_btn);

        shimmerFrameLayout = view.findViewById(R.id.shimmerFrameLayout);
        contentContainer = view.findViewById(R.id.contentContainer);
        searchBar = view.findViewById(R.id.searchBar);
        searchButton = view.findViewById(R.id.search_btn);
        locationText = view.findViewById(R.id.locationText);

        // Get tab views
        tabRecommended = view.findViewById(R.id.tabRecommended);
        tabNewUsers = view.findViewById(R.id.tabNewUsers);
        tabFeatured = view.findViewById(R.id.tabFeatured);

        // setupRecyclerView must run before loadUsersFromDatabase so the adapter exists when
        // results come back. checkLocationPermission may start live updates right away if
        // permission was already granted.
        setupViews(view);
        setupTabs();
        setupRecyclerView();
        setupSwipeRefresh();
        checkLocationPermission();

        // Shows the shimmer and hides the list until the first read completes;
        // loadUsersFromDatabase repeats this so swipe refreshes behave the same.
        showLoading(true);
        loadUsersFromDatabase();
        loadLastKnownLocation();

        return view;
    }

    private void setupViews(View view) {
        // Toggles the search bar between GONE and VISIBLE; it has no third state.
        searchButton.setOnClickListener(v -> {
            if (searchBar.getVisibility() == View.GONE) {
                searchBar.setVisibility(View.VISIBLE);
            } else {
                searchBar.setVisibility(View.GONE);
            }
        });

        notificationIV.setOnClickListener(v -> {
            NotificationFragment notificationsFragment = new NotificationFragment();
            // The added back stack entry lets Back return to this screen.
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, notificationsFragment)
                    .addToBackStack(null)
                    .commit();
        });

        roomIV.setOnClickListener(v -> {
            RoomFragment roomFragment = new RoomFragment();
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, roomFragment)
                    .addToBackStack(null)
                    .commit();
        });

        // The drawer is looked up on the host activity, so it can be null and is checked before
        // opening.
        view.findViewById(R.id.menuOpener).setOnClickListener(v -> {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    private void setupTabs() {
        tabRecommended.setOnClickListener(v -> selectTab(TabType.RECOMMENDED));
        tabNewUsers.setOnClickListener(v -> selectTab(TabType.NEW_USERS));
        tabFeatured.setOnClickListener(v -> selectTab(TabType.FEATURED));
    }

    /**
     * The tab is stored before the UI and sort run, because both updateTabUI and
     * filterAndSortUsers read currentTab.
     */
    private void selectTab(TabType tabType) {
        currentTab = tabType;

        // Update tab UI
        updateTabUI();

        // Filter and sort users based on selected tab
        filterAndSortUsers();
    }

    /**
     * All three tabs are reset first, so after the switch exactly one tab shows the selected
     * background and white text.
     */
    private void updateTabUI() {
        // Reset all tabs to unselected state
        tabRecommended.setBackgroundResource(R.drawable.tab_unselected_bg);
        tabRecommended.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_grey));

        tabNewUsers.setBackgroundResource(R.drawable.tab_unselected_bg);
        tabNewUsers.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_grey));

        tabFeatured.setBackgroundResource(R.drawable.tab_unselected_bg);
        tabFeatured.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_grey));

        // Set selected tab
        switch (currentTab) {
            case RECOMMENDED:
                tabRecommended.setBackgroundResource(R.drawable.tab_selected_bg);
                tabRecommended.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                break;
            case NEW_USERS:
                tabNewUsers.setBackgroundResource(R.drawable.tab_selected_bg);
                tabNewUsers.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                break;
            case FEATURED:
                tabFeatured.setBackgroundResource(R.drawable.tab_selected_bg);
                tabFeatured.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                break;
        }
    }

    /**
     * Refilling from allUsersList means each tab sorts the full loaded set rather than the
     * previous tab's order.
     */
    private void filterAndSortUsers() {
        filteredUsersList.clear();
        filteredUsersList.addAll(allUsersList);

        switch (currentTab) {
            case RECOMMENDED:
                sortByDistance();
                break;
            case NEW_USERS:
                sortByCreationDate();
                break;
            case FEATURED:
                sortByCoins();
                break;
        }

        if (adapter != null) {
            adapter.updateUsersList(filteredUsersList, currentTab, currentUserLocation);
        } else {
            filterAndSortUsers();
        }

        // Runs after the adapter update so the empty-state text and refresh spinner match the new
        // list.
        updateUI();
    }

    private void sortByDistance() {
        // Without a location, every distance would be Float.MAX_VALUE, so sorting is skipped and
        // the current order is kept.
        if (currentUserLocation == null) {
            return;
        }

        Collections.sort(filteredUsersList, new Comparator<UserModel>() {
            @Override
            public int compare(UserModel user1, UserModel user2) {
                // Distances are recomputed on every comparison rather than cached per user.
                float distance1 = calculateDistance(user1);
                float distance2 = calculateDistance(user2);
                return Float.compare(distance1, distance2);
            }
        });
    }

    private float calculateDistance(UserModel user) {
        // A latitude or longitude of exactly 0.0 counts as having no location, and Float.MAX_VALUE
        // puts such users last. Otherwise, for a user 2500 m away, distanceTo gives 2500 and the
        // result is 2.5 km.
        if (currentUserLocation == null ||
                user.getLatitude() == 0.0 ||
                user.getLongitude() == 0.0) {
            return Float.MAX_VALUE;
        }

        // The provider name is left empty because this Location only carries coordinates for
        // distanceTo.
        Location userLocation = new Location("");
        userLocation.setLatitude(user.getLatitude());
        userLocation.setLongitude(user.getLongitude());

        return currentUserLocation.distanceTo(userLocation) / 1000f; // Convert to km
    }

    private void sortByCreationDate() {
        Collections.sort(filteredUsersList, new Comparator<UserModel>() {
            @Override
            public int compare(UserModel user1, UserModel user2) {
                // Swapping the arguments gives descending order: createdAt 200 sorts before 100,
                // and users with no createdAt (0) go last.
                return Long.compare(user2.getCreatedAt(), user1.getCreatedAt());
            }
        });
    }

    private void sortByCoins() {
        Collections.sort(filteredUsersList, new Comparator<UserModel>() {
            @Override
            public int compare(UserModel user1, UserModel user2) {
                // Coins are sorted descending; Collections.sort is stable, so users with equal
                // coins keep their previous relative order.
                return Integer.compare(user2.getCoins(), user1.getCoins());
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // currentUserLocation is usually still null here; later locations reach the adapter
        // through updateUsersList.
        adapter = new HomeProfileAdapter(getContext(), filteredUsersList, currentTab, currentUserLocation);
        recyclerView.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        if (swipeRefreshLayout != null) {
            // A pull reloads everything from the database; the spinner is stopped in updateUI or
            // onCancelled.
            swipeRefreshLayout.setOnRefreshListener(this::loadUsersFromDatabase);
        }
    }

    private void checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives asynchronously in onRequestPermissionsResult, which starts
            // updates only if the permission is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        // Registers this fragment as the receiver of fixes, then starts the updates.
        locationManager.setLocationUpdateListener(this);
        locationManager.startLocationUpdates(requireContext());
    }

    /**
     * Seeds the location from the value LocationManager stores under "users/<uid>/live-location",
     * so Recommended can be sorted by distance before a live fix arrives. Only Recommended is
     * re-sorted, since the other tabs do not depend on distance.
     */
    private void loadLastKnownLocation() {
        if (userLocationRef != null) {
            userLocationRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // getValue returns null for a missing child, which the check below catches
                        // so a partial record is ignored.
                        Double latitude = snapshot.child("latitude").getValue(Double.class);
                        Double longitude = snapshot.child("longitude").getValue(Double.class);

                        if (latitude != null && longitude != null) {
                            currentUserLocation = new Location("");
                            currentUserLocation.setLatitude(latitude);
                            currentUserLocation.setLongitude(longitude);
                            displayLocation(currentUserLocation);

                            if (currentTab == TabType.RECOMMENDED) {
                                filterAndSortUsers();
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.e(TAG, "Failed to load last known location", error.toException());
                    // The location text gets the same fallback as when no user id is available.
                    locationText.setText("Location not available");
                }
            });
        } else {
            locationText.setText("Location not available");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array means the request was cancelled. On denial nothing starts,
        // and the seeded stored location, if any, remains in use.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Replaces any location seeded from the database; later fixes keep overwriting it.
        currentUserLocation = location;
        displayLocation(location);

        if (currentTab == TabType.RECOMMENDED) {
            filterAndSortUsers();
        }
    }

    private void displayLocation(Location location) {
        if (location != null) {
            // The geocoder may look the address up over the network, so it runs on a worker
            // thread and the text is set back on the main thread.
            new Thread(() -> {
                try {
                    // Asks for at most one address, and only the first entry is read.
                    List<Address> addresses = geocoder.getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);

                    locationText.post(() -> {
                        // The label prefers "sub-locality, locality", e.g. sub-locality Soho with
                        // locality London gives "Soho, London", and falls back to whichever part
                        // exists.
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            String city = address.getLocality();
                            String region = address.getSubLocality();

                            if (city != null && region != null) {
                                locationText.setText(String.format("%s, %s", region, city));
                            } else if (city != null) {
                                locationText.setText(city);
                            } else if (region != null) {
                                locationText.setText(region);
                            } else {
                                locationText.setText("Location not available");
                            }
                        } else {
                            locationText.setText("Location not available");
                        }
                    });
                } catch (IOException e) {
                    // Geocoder lookup failures fall back to the same text as an empty result.
                    Log.e(TAG, "Error getting address from location", e);
                    locationText.post(() -> locationText.setText("Location not available"));
                }
            }).start();
        }
    }

    private void loadUsersFromDatabase() {
        // Both lists are cleared before the request, so the old results are gone while the shimmer
        // shows.
        allUsersList.clear();
        filteredUsersList.clear();
        showLoading(true);

        String currentUserId = FirebaseUtils.getCurrentUserId();
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("users");

        // Single read of the whole users node; children iterate in key order, which is the order
        // Recommended keeps when no location is known.
        usersRef.orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The callback can arrive after the fragment is detached, and the code below
                // touches views and requireContext, so it returns early in that case.
                if (!isAdded()) return;

                showLoading(false);

                if (!dataSnapshot.exists()) {
                    // A missing users node shows the empty-state text without going through
                    // filterAndSortUsers.
                    showNoUsers(true);
                    return;
                }

                // Cleared again because a swipe refresh may have started another read since the
                // first clear.
                allUsersList.clear();

                for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                    try {
                        // The signed-in user's own record is never listed.
                        if (userSnapshot.getKey().equals(currentUserId)) continue;

                        String userId = userSnapshot.getKey();
                        String name = userSnapshot.child("name").getValue(String.class);
                        String profileImageUrl = userSnapshot.child("profileImageUrl").getValue(String.class);
                        String profession = userSnapshot.child("profession").getValue(String.class);

                        // Records without "profession" fall back to a "designation" child, and
                        // then to "No profession" when the model is built.
                        if (profession == null) {
                            profession = userSnapshot.child("designation").getValue(String.class);
                        }

                        // Age counts full years only. For someone born 10/06/2000, on 01/06/2024
                        // this is 2024 - 2000 = 24, then one less because 1 June is before
                        // 10 June, giving 23. If the date fails to parse, age stays 0.
                        int age = 0;
                        if (userSnapshot.hasChild("dateOfBirth")) {
                            try {
                                String dobString = userSnapshot.child("dateOfBirth").getValue(String.class);
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                Date dob = sdf.parse(dobString);
                                Calendar dobCal = Calendar.getInstance();
                                dobCal.setTime(dob);
                                Calendar today = Calendar.getInstance();
                                age = today.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);
                                if (today.get(Calendar.MONTH) < dobCal.get(Calendar.MONTH)
                                        || (today.get(Calendar.MONTH) == dobCal.get(Calendar.MONTH)
                                        && today.get(Calendar.DAY_OF_MONTH) < dobCal.get(Calendar.DAY_OF_MONTH))) {
                                    age--;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // Records without createdAt keep 0 and sort last on the New Users tab.
                        long createdAt = 0;
                        if (userSnapshot.hasChild("createdAt")) {
                            createdAt = userSnapshot.child("createdAt").getValue(Long.class);
                        }

                        int coins = 0;
                        if (userSnapshot.hasChild("coins")) {
                            Integer coinsValue = userSnapshot.child("coins").getValue(Integer.class);
                            if (coinsValue != null) coins = coinsValue;
                        }

                        // Coordinates default to 0.0, which calculateDistance treats as missing,
                        // so such users sort last by distance.
                        double latitude = 0.0, longitude = 0.0;
                        if (userSnapshot.hasChild("live-location")) {
                            DataSnapshot locationSnapshot = userSnapshot.child("live-location");
                            Double lat = locationSnapshot.child("latitude").getValue(Double.class);
                            Double lng = locationSnapshot.child("longitude").getValue(Double.class);
                            if (lat != null && lng != null) {
                                latitude = lat;
                                longitude = lng;
                            }
                        }

                        // Records with a null or empty name are dropped, so they appear on no tab.
                        if (name != null && !name.isEmpty()) {
                            UserModel user = new UserModel(name, age,
                                    profession != null ? profession : "No profession",
                                    profileImageUrl);
                            user.setUserId(userId);
                            user.setCreatedAt(createdAt);
                            user.setCoins(coins);
                            user.setLatitude(latitude);
                            user.setLongitude(longitude);

                            allUsersList.add(user);
                        }
                    } catch (Exception e) {
                        // A failure in one record is logged and that record skipped; the loop
                        // continues with the rest.
                        Log.e(TAG, "Error parsing user data: " + e.getMessage());
                    }
                }

                Log.d(TAG, "Loaded " + allUsersList.size() + " users from database");
                // Sorts for whichever tab is current, pushes the list to the adapter and updates
                // visibility.
                filterAndSortUsers();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // After an error the shimmer, the refresh spinner and a short toast are all
                // cleared or shown here, because updateUI is not reached.
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                Log.e(TAG, "Database error: " + databaseError.getMessage());
                Toast.makeText(getContext(), "Failed to load users: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateUI() {
        // An empty list shows the no-users text in place of the RecyclerView.
        if (filteredUsersList.isEmpty()) {
            showNoUsers(true);
        } else {
            showNoUsers(false);
            // Redraws the adapter after updateUsersList has received the new list.
            adapter.notifyDataSetChanged();
        }

        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Showing hides everything except the shimmer. Hiding restores the container and list but
     * leaves noUsersText to showNoUsers. loadingView stays GONE in both cases.
     */
    private void showLoading(boolean show) {
        if (show) {
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmer();
            }
            if (contentContainer != null) contentContainer.setVisibility(View.GONE);
            if (swipeRefreshLayout != null) swipeRefreshLayout.setVisibility(View.GONE);
            if (noUsersText != null) noUsersText.setVisibility(View.GONE);
            if (loadingView != null) loadingView.setVisibility(View.GONE);
        } else {
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
            }
            if (contentContainer != null) contentContainer.setVisibility(View.VISIBLE);
            if (swipeRefreshLayout != null) swipeRefreshLayout.setVisibility(View.VISIBLE);
            if (loadingView != null) loadingView.setVisibility(View.GONE);
        }
    }

    private void showNoUsers(boolean show) {
        if (noUsersText != null) {
            noUsersText.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // The list and the empty-state text are always toggled opposite to each other.
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped in onDestroy, not onDestroyView, so updates keep flowing while the view is
        // replaced on the back stack.
        locationManager.stopLocationUpdates();
    }
}
