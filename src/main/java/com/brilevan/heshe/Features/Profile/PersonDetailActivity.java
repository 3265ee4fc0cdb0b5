/*
 * Shows another user's profile, chosen by the user_id intent extra, and lets the signed-in user
 * open a chat with that user or add them to favorites. onCreate binds the views, sets up the
 * toolbar and an empty three-column gallery grid, then starts a one-off read of users/<userId>.
 * That read's callback fills in name, profession, photo, bio and interests through populateUI, and
 * only then starts a second read of users/<userId>/galleryImages. The users reference and the
 * signed-in uid are kept in fields for the favorites write made from the star button. If the user
 * record does not exist, the screen closes itself.
 */
package com.brilevan.heshe.Features.Profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilevan.heshe.Features.Chat.ChatDetailActivity;
import com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister.InterestModel;
import com.brilevan.heshe.R;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class PersonDetailActivity extends AppCompatActivity {

    private static final String TAG = "personDetailActivity";
    private ImageView profileImage;
    private TextView profileName, profileDesignation, profileAbout, readMore;
    private ImageView btnLike, btnStar, btnChat;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private String userId;
    /**
     * Set by the user read so the chat button can pass it on. It is null until that read returns,
     * or when the record has no photo URL.
     */
    private String profileImageUrl;
    private RecyclerView interestsRecyclerView;
    private LinearLayout interestsContainer;

    private RecyclerView galleryRecyclerView;
    private TextView galleryEmptyMessage;
    private GalleryImageAdapter galleryAdapter;
    /**
     * Handed to the gallery adapter at setup. Once loadGalleryImages finds images, the adapter
     * switches to a new list, and this field is no longer its data.
     */
    private final List<String> galleryImageUrls = new ArrayList<>();

    private LinearLayout staticGalleryContainer;
    /**
     * The favorites list is stored under this user's node, not under the profile being shown.
     */
    private String currentUserId;
    private DatabaseReference usersRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_detail);

        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        usersRef = FirebaseDatabase.getInstance().getReference("users");
        // Initialize views
        initViews();
        // setSupportActionBar and setupGalleryRecyclerView both use view fields, so they depend on
        // initViews having run just above.
        setSupportActionBar(toolbar);

        // Clean setup without default title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);  // Removes default title completely

        // Customize toolbar navigation icon color
        setToolbarNavigationIconColor(R.color.black);

        // The gallery adapter must exist before the user read starts, because that read's callback
        // ends in calls to updateImages on it.
        setupGalleryRecyclerView();
        // Get userId from intent
        userId = getIntent().getStringExtra("user_id");

        // Load user data from Firebase
        if (userId != null && !userId.isEmpty()) {
            // Without a user_id extra nothing is loaded and the layout's defaults stay on screen.
            // The click listeners below are still wired.
            loadUserFromFirebase(userId);
        }

        setupClickListeners();
    }

    /**
     * Three columns. The adapter starts on the empty galleryImageUrls list with edit mode off, so
     * no remove buttons ever appear on this screen.
     */
    private void setupGalleryRecyclerView() {
        // Display-only mode for other users
        galleryAdapter = new GalleryImageAdapter(this, galleryImageUrls, false);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        galleryRecyclerView.setLayoutManager(layoutManager);
        galleryRecyclerView.setAdapter(galleryAdapter);

        // Hide the static container; the RecyclerView shows the gallery
        staticGalleryContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the user node once, with no live updates. A missing name falls back to "User" and a
     * missing profession to an empty string. A missing or empty bio is left unset on the model so
     * that the layout's text stays.
     */
    private void loadUserFromFirebase(String userId) {
        usersRef.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The user may have left the screen before the read returned; Glide refuses a
                // destroyed activity.
                if (isDestroyed()) {
                    return;
                }
                // The gallery read is chained inside this branch, so it runs only for an existing
                // user and only after populateUI.
                if (dataSnapshot.exists()) {
                    // Get user data
                    String name = dataSnapshot.child("name").getValue(String.class);
                    profileImageUrl = dataSnapshot.child("profileImageUrl").getValue(String.class);
                    String designation = dataSnapshot.child("profession").getValue(String.class);
                    String bio = dataSnapshot.child("bio").getValue(String.class);

                    // Create user model from Firebase data
                    UserModel user = new UserModel();
                    user.setName(name != null ? name : "User");
                    user.setImageUrl(profileImageUrl);
                    user.setDesignation(designation != null ? designation : "");
                    if (bio != null && !bio.isEmpty()) {
                        user.setBio(bio);
                    }

                    // Load interests from Firebase
                    if (dataSnapshot.hasChild("interests")) {
                        List<String> interests = new ArrayList<>();
                        // Null interest entries are skipped, so getInterestIcon never receives
                        // null from this path.
                        for (DataSnapshot interestSnapshot : dataSnapshot.child("interests").getChildren()) {
                            String interest = interestSnapshot.getValue(String.class);
                            if (interest != null) interests.add(interest);
                        }
                        user.setInterests(interests);
                    }

                    // Populate UI
                    populateUI(user);

                    // Load gallery images from Firebase
                    loadGalleryImages(userId);
                } else {
                    // User not found
                    Log.d(TAG, "User not found!!");
                    // A missing record closes the screen. A failed read (onCancelled) only logs
                    // and leaves the layout's defaults showing.
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Error loading user data: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Reads users/<userId>/galleryImages once and keeps the non-empty string children in their
     * stored order. With at least one URL, the adapter's list is replaced and the grid shown;
     * otherwise the empty message takes the grid's place. A failed read only logs and leaves both
     * views as they were.
     */
    private void loadGalleryImages(String userId) {
        DatabaseReference galleryRef = FirebaseDatabase.getInstance()
                .getReference()
                .child("users")
                .child(userId)
                .child("galleryImages");

        galleryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<String> imageUrls = new ArrayList<>();

                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot imageSnapshot : dataSnapshot.getChildren()) {
                        String imageUrl = imageSnapshot.getValue(String.class);
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            imageUrls.add(imageUrl);
                            Log.d(TAG, "Found gallery image: " + imageUrl);
                        }
                    }
                }

                // Update UI
                if (!imageUrls.isEmpty()) {
                    galleryAdapter.updateImages(imageUrls);
                    galleryRecyclerView.setVisibility(View.VISIBLE);
                    galleryEmptyMessage.setVisibility(View.GONE);
                    Log.d(TAG, "Loaded " + imageUrls.size() + " gallery images");
                } else {
                    galleryEmptyMessage.setVisibility(View.VISIBLE);
                    galleryRecyclerView.setVisibility(View.GONE);
                    Log.d(TAG, "No gallery images found for user: " + userId);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Error loading gallery images: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Tints the toolbar's current up icon. It has to run after setDisplayHomeAsUpEnabled(true),
     * which gives the toolbar that icon. If getNavigationIcon still returns null, nothing is
     * tinted.
     */
    private void setToolbarNavigationIconColor(int colorResId) {
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            // Wrap the drawable to apply tint
            Drawable wrappedIcon = DrawableCompat.wrap(navigationIcon).mutate();
            // mutate() gives the wrapped drawable its own state, so the tint does not spread to
            // other drawables loaded from the same resource. setNavigationIcon then puts the
            // tinted copy back on the toolbar.
            DrawableCompat.setTint(
                    wrappedIcon,
                    ContextCompat.getColor(this, colorResId)
            );
            toolbar.setNavigationIcon(wrappedIcon);
        }
    }

    private void initViews() {
        // Each field stays null if its id is absent from activity_person_detail, and every later
        // setup step relies on these lookups.
        profileImage = findViewById(R.id.profile_image);
        profileName = findViewById(R.id.profile_name);
        profileDesignation = findViewById(R.id.profile_designation);
        profileAbout = findViewById(R.id.profile_about);
        readMore = findViewById(R.id.read_more);
        btnLike = findViewById(R.id.btn_like);
        btnStar = findViewById(R.id.btn_star);
        btnChat = findViewById(R.id.btn_chat);
        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        interestsRecyclerView = findViewById(R.id.interests_recycler_view);
        interestsContainer = findViewById(R.id.interests_container);
        galleryRecyclerView = findViewById(R.id.gallery_recycler_view);
        galleryEmptyMessage = findViewById(R.id.gallery_empty_message);
        staticGalleryContainer = findViewById(R.id.static_gallery_container);
    }

    private void populateUI(UserModel user) {
        // Load profile image with Glide
        if (user.getImageUrl() != null && !user.getImageUrl().isEmpty()) {
            Glide.with(this)
                    .load(user.getImageUrl())
                    .placeholder(R.drawable.ic_men)
                    .error(R.drawable.ic_men)
                    .into(profileImage);
        }

        // Set text data
        profileName.setText(user.getName());
        profileDesignation.setText(user.getDesignation());

        // Set about/bio if available
        if (user.getBio() != null && !user.getBio().isEmpty()) {
            profileAbout.setText(user.getBio());
        }

        // Handle interests
        displayInterests(user.getInterests());

        // Load gallery images if available
        if (user.getGalleryImages() != null && !user.getGalleryImages().isEmpty()) {
            galleryAdapter.updateImages(user.getGalleryImages());
            galleryRecyclerView.setVisibility(View.VISIBLE);
            galleryEmptyMessage.setVisibility(View.GONE);
        }
    }

    // Method to display interests
    private void displayInterests(List<String> interests) {
        // With no interests, the interests container is shown and the list hidden. Otherwise the
        // two swap visibility.
        if (interests == null || interests.isEmpty()) {
            interestsContainer.setVisibility(View.VISIBLE);
            interestsRecyclerView.setVisibility(View.GONE);
            return;
        }

        interestsContainer.setVisibility(View.GONE);
        interestsRecyclerView.setVisibility(View.VISIBLE);

        // Convert to InterestModel
        List<InterestModel> interestModels = new ArrayList<>();
        // Each interest string is paired with an icon picked by keyword, keeping the original
        // order.
        for (String interest : interests) {
            // Get icon based on interest name
            int icon = getInterestIcon(interest);
            interestModels.add(new InterestModel(interest, icon));
        }

        // A row-direction flexbox packed from the start edge, so chips of different widths sit
        // side by side from left to right.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);

        interestsRecyclerView.setLayoutManager(layoutManager);

        // A new adapter is built on each call, replacing any earlier one.
        InterestAdapter adapter = new InterestAdapter(this, interestModels);
        interestsRecyclerView.setAdapter(adapter);
    }

    // Helper method to get icon for interest
    private int getInterestIcon(String interest) {
        // Picks the first rule, in the order written, whose keyword appears anywhere in the
        // lower-cased name, and falls back to ic_check. For example, "Swimming pool" contains both
        // "swim" and "pool"; the swim test comes first, so it gets ic_swimming. "Reading books"
        // matches "book" and gets ic_book. The name must not be null.
        String lowerInterest = interest.toLowerCase();
        if (lowerInterest.contains("movie") || lowerInterest.contains("cinema") || lowerInterest.contains("film")) {
            return R.drawable.ic_video_call;
        } else if (lowerInterest.contains("book") || lowerInterest.contains("read")) {
            return R.drawable.ic_book;
        } else if (lowerInterest.contains("music") || lowerInterest.contains("sing")) {
            return R.drawable.ic_music;
        } else if (lowerInterest.contains("swim")) {
            return R.drawable.ic_swimming;
        } else if (lowerInterest.contains("cook") || lowerInterest.contains("food")) {
            return R.drawable.ic_cooking;
        } else if (lowerInterest.contains("photo") || lowerInterest.contains("camera")) {
            return R.drawable.ic_camera;
        } else if (lowerInterest.contains("art") || lowerInterest.contains("design") || lowerInterest.contains("draw")) {
            return R.drawable.ic_art;
        } else if (lowerInterest.contains("snooker") || lowerInterest.contains("billiard") || lowerInterest.contains("pool")) {
            return R.drawable.ic_snooker;
        } else {
            return R.drawable.ic_check; // Default icon
        }
    }

    /**
     * Called once from onCreate, before the user read returns. Each handler therefore reads fields
     * such as profileImageUrl and the shown name when tapped, not when wired.
     */
    private void setupClickListeners() {
        // Chat button
        btnChat.setOnClickListener(v -> {
            if (userId != null && !userId.isEmpty()) {
                Intent intent = new Intent(PersonDetailActivity.this, ChatDetailActivity.class);
                intent.putExtra("user_id", userId);
                // The name is taken from the name view at tap time. A tap before the profile loads
                // sends whatever that view shows, and user_image may still be null.
                intent.putExtra("user_name", profileName.getText().toString());
                intent.putExtra("user_image", profileImageUrl);
                startActivity(intent);
            } else {
                Toast.makeText(PersonDetailActivity.this, "Cannot chat with this user",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Read more
        readMore.setOnClickListener(v -> {
            // The toggle keys off the current line limit, where exactly 3 means collapsed.
            // Collapsed switches to unlimited lines with no ellipsis and the label "Read Less";
            // any other limit returns to 3 lines ending in an ellipsis. If the layout starts the
            // bio at another limit, the first tap collapses it.
            if (profileAbout.getMaxLines() == 3) {
                profileAbout.setMaxLines(Integer.MAX_VALUE);
                profileAbout.setEllipsize(null);
                readMore.setText("Read Less");
            } else {
                profileAbout.setMaxLines(3);
                profileAbout.setEllipsize(TextUtils.TruncateAt.END);
                readMore.setText("Read More");
            }
        });

        // Like button
        btnLike.setOnClickListener(v -> {
            Toast.makeText(this, "Liked this profile", Toast.LENGTH_SHORT).show();
        });

        // Star/Favorite button: adds the shown user's id to users/<uid>/favorites, once
        btnStar.setOnClickListener(v -> {
            // Read-modify-write on the whole favorites child: it is read as a list of strings,
            // userId is appended only if absent, and the full list is written back with setValue,
            // so Firebase stores it as children keyed 0, 1, 2. For example, [a, b] plus c writes
            // [a, b, c], and tapping again finds c and writes nothing.
            DatabaseReference favoritesRef = usersRef.child(currentUserId).child("favorites");
            favoritesRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    List<String> favorites = new ArrayList<>();
                    for (DataSnapshot favoriteSnapshot : dataSnapshot.getChildren()) {
                        favorites.add(favoriteSnapshot.getValue(String.class));
                    }
                    if (!favorites.contains(userId)) {
                        favorites.add(userId);
                        favoritesRef.setValue(favorites);
                    }
                    // The toast appears even when the user was already a favorite and no write
                    // happened.
                    Toast.makeText(PersonDetailActivity.this, "Added to favorites", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // A failed read only logs; nothing is written and no toast is shown.
                    Log.e(TAG, "Error adding favorite: " + databaseError.getMessage());
                }
            });
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the system back key. Returning true tells the toolbar
        // the event was handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Inner adapter class
    private class InterestAdapter extends RecyclerView.Adapter<InterestAdapter.ViewHolder> {
        private final Context context;
        private final List<InterestModel> interestList;

        public InterestAdapter(Context context, List<InterestModel> interestList) {
            this.context = context;
            this.interestList = interestList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_interest, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each InterestModel's name goes into textInterest and its drawable id into
            // iconInterest in the item_interest row.
            InterestModel interest = interestList.get(position);
            holder.textView.setText(interest.getName());
            holder.imageView.setImageResource(interest.getIcon());
        }

        @Override
        public int getItemCount() {
            // The list comes from displayInterests, which always passes one it built, so it is
            // never null here.
            return interestList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView textView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iconInterest);
                textView = itemView.findViewById(R.id.textInterest);
            }
        }
    }
}
