/*
 * Shows the signed-in user's favourite profiles in a two-column grid. It loads them from Firebase
 * Realtime Database when the view is created, on every resume and on swipe-to-refresh.
 * loadFavorites reads the user's list of favourite IDs, fetches each distinct ID's user node
 * separately and counts the completions. When the count reaches the list size, finishLoading
 * copies the gathered profiles into the list shared with FavouriteProfilesAdapter. updateUI then
 * swaps the shimmer for the grid or the empty message. Each callback in loadFavorites checks
 * isAdded before touching views.
 */
package com.brilevan.heshe.Features.Favourite;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brilevan.heshe.Features.Profile.UserModel;
import com.brilevan.heshe.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyFavouritesFragment extends Fragment {

    private static final String TAG = "myFavouritesFragment";

    private RecyclerView recyclerView;
    private FavouriteProfilesAdapter adapter;
    /**
     * This is the same list object the adapter holds, so after onCreateView it is only cleared and
     * refilled in place, never reassigned.
     */
    private List<UserModel> favoriteProfiles;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noFavoritesText;
    /**
     * Kept hidden in every state, because showLoading sets it GONE in both branches.
     */
    private View loadingView;
    private ShimmerFrameLayout shimmerFrameLayout;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_favourites, container, false);

        view.findViewById(R.id.back_btn_my_fav).setOnClickListener(v -> {
            getActivity().onBackPressed();
        });

        recyclerView = view.findViewById(R.id.favourites_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.favorites_refresh_layout);
        noFavoritesText = view.findViewById(R.id.no_favorites_text);
        loadingView = view.findViewById(R.id.loading_view);
        shimmerFrameLayout = view.findViewById(R.id.shimmerFrameLayout);
        contentView = view.findViewById(R.id.contentContainer);

        // Set up RecyclerView with GridLayoutManager (2 columns)
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Created before the adapter and passed to it, so this fragment and the adapter read and
        // write one list.
        favoriteProfiles = new ArrayList<>();
        adapter = new FavouriteProfilesAdapter(getContext(), favoriteProfiles);
        recyclerView.setAdapter(adapter);

        // Set up SwipeRefreshLayout if it exists
        if (swipeRefreshLayout != null) {
            // A pull runs the same full reload as onResume. updateUI, the empty branch or
            // onCancelled then stops the spinner.
            swipeRefreshLayout.setOnRefreshListener(this::loadFavorites);
        }

        // Show loading initially
        showLoading(true);

        // Load favorites from Firebase
        loadFavorites();

        return view;
    }

    private void loadFavorites() {
        // Clear existing data
        favoriteProfiles.clear();
        // The grid is emptied at once, so old rows are not shown while the reads are pending.
        adapter.notifyDataSetChanged();
        showLoading(true);

        // Requires a signed-in user; the current UID selects the node whose favorites child lists
        // the IDs.
        String currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference()
                .child("users").child(currentUserId);

        Log.d(TAG, "Starting to load favorites for user: " + currentUserId);

        // A one-shot read: later changes are not pushed here, so fresh data comes only from the
        // next resume or refresh.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The reply can arrive after the fragment is detached, when getContext() returns
                // null. Returning early skips all UI work.
                if (!isAdded()) {
                    Log.d(TAG, "Fragment not attached, aborting favorites load");
                    return;
                }

                if (dataSnapshot.exists() && dataSnapshot.hasChild("favorites")) {
                    // Ensures an ID stored twice is fetched and shown only once.
                    Set<String> processedUserIds = new HashSet<>();
                    List<UserModel> newFavoritesList = new ArrayList<>();
                    // Single-element arrays let the lambdas below update the counts, because
                    // captured locals cannot be reassigned.
                    int[] favoritesTotal = {(int) dataSnapshot.child("favorites").getChildrenCount()};
                    int[] favoritesProcessed = {0};

                    Log.d(TAG, "Found " + favoritesTotal[0] + " favorites to process");

                    DataSnapshot favoritesSnapshot = dataSnapshot.child("favorites");

                    // Process all favorite IDs
                    for (DataSnapshot favoriteSnapshot : favoritesSnapshot.getChildren()) {
                        String favoriteUserId = favoriteSnapshot.getValue(String.class);
                        if (favoriteUserId == null) continue;

                        // Skip duplicate IDs
                        if (processedUserIds.contains(favoriteUserId)) {
                            Log.d(TAG, "Skipping duplicate favorite ID: " + favoriteUserId);
                            // A duplicate still counts, because the total includes all children.
                            // For example, [a, b, a] has a total of 3: the second a counts 1 here
                            // and the two fetches bring the count to 3.
                            favoritesProcessed[0]++;
                            if (favoritesProcessed[0] >= favoritesTotal[0]) {
                                finishLoading(newFavoritesList);
                            }
                            continue;
                        }

                        processedUserIds.add(favoriteUserId);
                        Log.d(TAG, "Loading favorite user: " + favoriteUserId);

                        // Load user data from Firebase
                        DatabaseReference favoriteUserRef = FirebaseDatabase.getInstance().getReference()
                                .child("users").child(favoriteUserId);

                        // Each node is fetched independently and may complete in any order, so
                        // newFavoritesList follows completion order, not the stored order.
                        favoriteUserRef.get().addOnCompleteListener(task -> {
                            // Returns without counting, so a load abandoned by a detach never
                            // reaches finishLoading.
                            if (!isAdded()) {
                                return;
                            }

                            if (task.isSuccessful() && task.getResult() != null) {
                                DataSnapshot userSnapshot = task.getResult();
                                if (userSnapshot.exists()) {
                                    try {
                                        // Extract user data
                                        String name = userSnapshot.child("name").getValue(String.class);
                                        String profession = userSnapshot.child("profession").getValue(String.class);
                                        String profileImageUrl = userSnapshot.child("profileImageUrl").getValue(String.class);
                                        Long ageLong = userSnapshot.child("age").getValue(Long.class);
                                        // A missing age becomes 0 instead of failing on unboxing.
                                        int age = ageLong != null ? ageLong.intValue() : 0;

                                        // Create user object
                                        if (name != null && !name.isEmpty()) {
                                            // The "No profession" default is the exact string
                                            // FavouriteProfilesAdapter checks to hide the
                                            // designation line.
                                            UserModel user = new UserModel(
                                                    name,
                                                    age,
                                                    profession != null ? profession : "No profession",
                                                    profileImageUrl
                                            );

                                            // Store the Firebase user ID
                                            user.setUserId(favoriteUserId);

                                            newFavoritesList.add(user);
                                            Log.d(TAG, "Added favorite: " + name + " (ID: " + favoriteUserId + ")");
                                        }
                                    } catch (Exception e) {
                                        // A malformed node is logged and skipped, and the counter
                                        // below still advances, so one bad profile does not stop
                                        // the load finishing.
                                        Log.e(TAG, "Error creating user model: " + e.getMessage());
                                    }
                                } else {
                                    Log.w(TAG, "User not found: " + favoriteUserId);
                                }
                            } else {
                                Log.e(TAG, "Failed to load user data: " +
                                        (task.getException() != null ? task.getException().getMessage() : "unknown error"));
                            }

                            // Update processed counter
                            favoritesProcessed[0]++;
                            // The counter advances on success, on a missing node and on failure
                            // alike, so the last fetch to complete, whichever it is, triggers
                            // finishLoading.
                            if (favoritesProcessed[0] >= favoritesTotal[0]) {
                                // All favorites processed, update UI
                                finishLoading(newFavoritesList);
                            }
                        });
                    }
                } else {
                    // No favorites found
                    Log.d(TAG, "No favorites found for user");
                    // Covers both a missing user node and a node without favorites; the list was
                    // already cleared at the start of this load.
                    showLoading(false);
                    showNoFavorites(true);
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                if (!isAdded()) {
                    return;
                }

                Log.e(TAG, "Database error: " + databaseError.getMessage());
                // Also stops the pull-to-refresh spinner, so a failed refresh does not keep
                // spinning.
                showLoading(false);
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(getContext(), "Failed to load favorites: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void finishLoading(List<UserModel> newFavorites) {
        Log.d(TAG, "Finished loading " + newFavorites.size() + " favorites");
        // Refilled in place rather than replaced, because the adapter keeps a reference to this
        // exact list.
        favoriteProfiles.clear();
        favoriteProfiles.addAll(newFavorites);
        updateUI();
    }

    private void updateUI() {
        showLoading(false);

        // When the list is empty, no notify is needed: loadFavorites already cleared and notified,
        // and the grid is hidden behind the empty text.
        if (favoriteProfiles.isEmpty()) {
            showNoFavorites(true);
        } else {
            showNoFavorites(false);
            adapter.notifyDataSetChanged();
        }

        // Checked first because the initial load and the resume load do not start the spinner.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void showLoading(boolean show) {
        // Each view is null-checked, so a layout that lacks one of them still works.
        if (show) {
            // Show shimmer, hide content and other views
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmer();
            }
            if (contentView != null) contentView.setVisibility(View.GONE);
            // The empty text is hidden while loading and not restored in the else branch; updateUI
            // and the empty branch of loadFavorites call showNoFavorites afterwards to set it.
            if (noFavoritesText != null) noFavoritesText.setVisibility(View.GONE);
            if (loadingView != null) loadingView.setVisibility(View.GONE);
        } else {
            // Hide shimmer, show content
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
            }
            if (contentView != null) contentView.setVisibility(View.VISIBLE);
            if (loadingView != null) loadingView.setVisibility(View.GONE);
        }
    }

    private void showNoFavorites(boolean show) {
        if (noFavoritesText != null) {
            noFavoritesText.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // Only the grid and the text are switched here; the content container's visibility is left
        // to showLoading.
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        // Runs each time the fragment returns to the foreground, so favourites added or removed on
        // other screens appear here.
        super.onResume();
        // Reload favorites when returning to this fragment
        loadFavorites();
    }
}
