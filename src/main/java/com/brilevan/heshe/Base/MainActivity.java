/*
 * Runs the main screen: one fragment container switched by a bottom navigation bar and a side
 * drawer, with the theme picked from the "dark_mode" preference before any view is inflated. Tabs
 * clear the back stack and replace the container. Drawer entries either push a fragment onto the
 * back stack or start another activity, and the back button unwinds the drawer, then the back
 * stack, then falls back to home. On a fresh launch with a signed-in user, it reads the user's
 * record once, offers a daily reward sheet when the stored claim date is not today, and schedules
 * a repeating daily broadcast whose receiver posts a reminder notification.
 */
package com.brilevan.heshe.Base;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brilevan.heshe.R;
import com.brilevan.heshe.Features.Chat.MessageFragment;
import com.brilevan.heshe.Features.Favourite.MyFavouritesFragment;
import com.brilevan.heshe.Features.Home.HomeFragment;
import com.brilevan.heshe.Features.Notification.NotificationFragment;
import com.brilevan.heshe.Features.Others.HelpSupportFragment;
import com.brilevan.heshe.Features.Others.LegalDocumentFragment;
import com.brilevan.heshe.Features.Profile.ViewAndEditProfileFragment;
import com.brilevan.heshe.Features.Search.SearchFragment;
import com.brilevan.heshe.Features.Settings.SettingsActivity;
import com.brilevan.heshe.Features.Wallet.RewardBottomSheetFragment;
import com.brilevan.heshe.Features.Wallet.Tasks.TasksActivity;
import com.brilevan.heshe.Features.Wallet.WalletActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before setupNavigationClicks runs; every drawer click handler and
     * onBackPressed use it to test or close the start-side drawer.
     */
    private DrawerLayout drawerLayout;
    /**
     * The "AppSettings" store, assigned as the first step of onCreate; setupNavigationClicks reads
     * and writes its "dark_mode" key through this field, so it must be set before that call.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Load theme preference inside onCreate
        preferences = getSharedPreferences("AppSettings", MODE_PRIVATE);
        // Falls back to the light theme when the key was never written, for example on a first
        // install.
        boolean isDarkMode = preferences.getBoolean("dark_mode", false);

        // Set theme before calling super.onCreate()
        if (isDarkMode) {
            setTheme(R.style.Theme_HeShe_Dark);
        } else {
            setTheme(R.style.Theme_HeShe);
        }

        // super.onCreate and setContentView come after setTheme so that restored fragments and the
        // inflated layout both get the chosen theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize views
        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer's content view; setupNavigationClicks looks up every menu item ID inside it.
        View navDrawer = findViewById(R.id.nav_drawer);

        // Setup drawer navigation items
        setupNavigationClicks(navDrawer);

        // Initialize bottom navigation
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        // Returning true shows the tapped item as selected and false leaves the selection
        // unchanged; an ID outside the five tabs leaves selectedFragment null and returns false.
        bottomNav.setOnItemSelectedListener(item -> {
            Fragment selectedFragment = null;
            int itemId = item.getItemId();

            // Get current fragment
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);

            // Tapping the tab already shown returns true without a transaction, so the current
            // fragment keeps its state instead of being rebuilt; each tab below repeats this
            // check.
            if (itemId == R.id.navigation_home) {
                if (currentFragment instanceof HomeFragment) {
                    return true;
                }
                selectedFragment = new HomeFragment();
            } else if (itemId == R.id.navigation_search) {
                if (currentFragment instanceof SearchFragment) {
                    return true;
                }
                selectedFragment = new SearchFragment();
            } else if (itemId == R.id.navigation_favourite) {
                // A favourites screen opened from the drawer also matches here, so tapping this
                // tab then leaves the back stack entry the drawer pushed in place.
                if (currentFragment instanceof MyFavouritesFragment) {
                    return true;
                }
                selectedFragment = new MyFavouritesFragment();
            } else if (itemId == R.id.navigation_message) {
                if (currentFragment instanceof MessageFragment) {
                    return true;
                }
                selectedFragment = new MessageFragment();
            } else if (itemId == R.id.navigation_profile) {
                if (currentFragment instanceof ViewAndEditProfileFragment) {
                    return true;
                }
                selectedFragment = new ViewAndEditProfileFragment();
            }

            if (selectedFragment != null) {
                // Screens opened from the drawer are dropped first, so back never brings one
                // back over the tab.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Tab switches are not added to the back stack, so pressing back on a tab reaches
                // the home fallback in onBackPressed.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, selectedFragment)
                        .commit();
                return true;
            }
            return false;
        });

        // Set default fragment if this is first creation
        if (savedInstanceState == null) {
            // Runs only on a fresh launch: after recreation the fragment manager restores the
            // shown fragment itself, and the reward check below is not repeated.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new HomeFragment())
                    .commit();

            // With no signed-in user, both the reward check and the daily alarm are skipped.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
                // A one-time read of users/<uid>; the listener is dropped after it fires once.
                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Missing fields are treated as a first claim: streak 1 and an empty date,
                        // which never equals today's date, so the sheet is shown.
                        int currentStreak = snapshot.child("streak").exists() ? snapshot.child("streak").getValue(Integer.class) : 1;
                        String lastClaimDate = snapshot.child("lastClaimDate").exists() ? snapshot.child("lastClaimDate").getValue(String.class) : "";

                        // Uses the device's local clock, so a new day starts at local midnight;
                        // lastClaimDate must be stored in the same yyyy-MM-dd form for the
                        // comparison to match.
                        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

                        if (!todayDate.equals(lastClaimDate)) {
                            // The reward grows by 10 for each streak day above one: streak 1 gives
                            // 20, and streak 3 gives 20 + 2 * 10 = 40.
                            int rewardHearts = 20 + ((currentStreak - 1) * 10);
                            RewardBottomSheetFragment sheet = RewardBottomSheetFragment.newInstance(rewardHearts, "Complete 'Daily Check-in' tasks and earn hearts.", currentStreak, lastClaimDate);
                            // Allows state loss: the read can return after the screen was
                            // stopped, and the sheet then shows when the screen comes back.
                            getSupportFragmentManager().beginTransaction().add(sheet, "rewardSheet").commitAllowingStateLoss();
                        }

                        // Schedule alarm regardless of whether a reward was shown
                        scheduleDailyNotification(MainActivity.this, user.getUid());
                    }

                    // Read failures are ignored, so neither the sheet nor the alarm is set up on
                    // that launch.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
            }
        }

    }

    /**
     * Fragment entries replace the container and are pushed onto the back stack, so back returns
     * to the previous screen. Wallet, tasks and settings start separate activities instead. Each
     * handler closes the drawer afterwards.
     */
    private void setupNavigationClicks(View navDrawer) {
        // Setup all clickable navigation items
        navDrawer.findViewById(R.id.nav_my_profile).setOnClickListener(v -> {
            ViewAndEditProfileFragment profileFragment = new ViewAndEditProfileFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, profileFragment)
                    .addToBackStack(null)
                    .commit();
            drawerLayout.closeDrawer(Gravity.START);
        });

        navDrawer.findViewById(R.id.nav_wallet).setOnClickListener(v -> {
            Intent intent = new Intent(this, WalletActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        });

        navDrawer.findViewById(R.id.nav_tasks).setOnClickListener(v -> {
            Intent intent = new Intent(this, TasksActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        });

        navDrawer.findViewById(R.id.nav_notifications).setOnClickListener(v -> {
            NotificationFragment notificationsFragment = new NotificationFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, notificationsFragment)
                    .addToBackStack(null)
                    .commit();
            drawerLayout.closeDrawer(Gravity.START);
        });

        // This is the same screen as the favourites tab, but here it is pushed onto the back
        // stack, so back returns to the screen it was opened from.
        navDrawer.findViewById(R.id.nav_my_favourite).setOnClickListener(v -> {
            MyFavouritesFragment myFavouritesFragment = new MyFavouritesFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, myFavouritesFragment)
                    .addToBackStack(null)
                    .commit();
            drawerLayout.closeDrawer(Gravity.START);
        });

        navDrawer.findViewById(R.id.nav_settings).setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(Gravity.START);
        });

        navDrawer.findViewById(R.id.nav_help).setOnClickListener(v -> {
            HelpSupportFragment helpFragment = new HelpSupportFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, helpFragment)
                    .addToBackStack(null)
                    .commit();
            drawerLayout.closeDrawer(Gravity.START);
        });

        // Legal document menu items
        navDrawer.findViewById(R.id.nav_privacy).setOnClickListener(v -> {
            // One fragment class serves all three legal entries; the string key passed to
            // newInstance picks the document.
            LegalDocumentFragment privacyFragment = LegalDocumentFragment.newInstance(
                    "privacy");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, privacyFragment)
                    .addToBackStack(null)
                    .commit();
            drawerLayout.closeDrawer(Gravity.START);
        });

        navDrawer.findViewById(R.id.nav_terms).setOnClickListener(v -> {
            LegalDocumentFragment termsFragment = LegalDocumentFragment.newInstance(
                    "terms");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, termsFragment)
                    .addToBackStack(null)
                    .commit();
            drawerLayout.closeDrawer(Gravity.START);
        });

        navDrawer.findViewById(R.id.nav_guidelines).setOnClickListener(v -> {
            LegalDocumentFragment guidelinesFragment = LegalDocumentFragment.newInstance(
                    "guidelines");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, guidelinesFragment)
                    .addToBackStack(null)
                    .commit();
            drawerLayout.closeDrawer(Gravity.START);
        });

        // Setup dark mode switch
        Switch darkModeSwitch = navDrawer.findViewById(R.id.dark_mode_switch);

        // Set initial state of switch
        darkModeSwitch.setChecked(preferences.getBoolean("dark_mode", false));

        // Attached after setChecked above, so restoring the saved state does not itself save or
        // animate. The activity theme is not reapplied here; the saved value takes effect the next
        // time onCreate picks the theme, and the night mode set at app start is not changed.
        darkModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Save preference
            preferences.edit().putBoolean("dark_mode", isChecked).apply();

            // Update theme
            updateTheme(isChecked);
        });
    }

    /**
     * Fades the content root's background over 300 ms from the old theme's colour to the new one.
     * Switching to dark goes from white to black, and switching to light goes from black to white.
     */
    private void updateTheme(boolean isDarkMode) {
        // Get the root view
        View rootView = findViewById(android.R.id.content);

        // Animate background color transition
        int colorFrom = ContextCompat.getColor(this,
                isDarkMode ? R.color.white : R.color.black);
        int colorTo = ContextCompat.getColor(this,
                isDarkMode ? R.color.black : R.color.white);

        ValueAnimator colorAnimation = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                colorFrom,
                colorTo);
        colorAnimation.setDuration(300); // milliseconds
        // On each frame, the ArgbEvaluator yields an interpolated ARGB int, which is applied
        // directly as the background colour.
        colorAnimation.addUpdateListener(animator ->
                rootView.setBackgroundColor((int) animator.getAnimatedValue()));
        colorAnimation.start();

        // Update other UI elements
        updateUIElements(isDarkMode);
    }

    private void updateUIElements(boolean isDarkMode) {
        int textColor = ContextCompat.getColor(this,
                isDarkMode ? R.color.white : R.color.black);
        int accentColor = ContextCompat.getColor(this,
                isDarkMode ? R.color.black : R.color.white);

    }

    /**
     * Back is handled in a fixed order: close an open drawer, else pop one back stack entry, else
     * go to home. Only when home is already shown does the system finish the activity.
     */
    @Override
    public void onBackPressed() {
        // First check if drawer is open
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        // Check if there are fragments in back stack
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return;
        }

        // Get current fragment
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // If we're already on HomeFragment, exit app
        if (currentFragment instanceof HomeFragment) {
            super.onBackPressed();
        } else {
            // Navigate to HomeFragment with fade transition
            HomeFragment homeFragment = new HomeFragment();
            // commitNow applies the replace synchronously, so HomeFragment is already current when
            // the tab selection changes below.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.fragment_container, homeFragment)
                    .commitNow();

            // Update bottom navigation selection
            BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
            if (bottomNav != null) {
                // Selecting the home tab invokes the bottom navigation listener, which finds
                // HomeFragment already present and returns early, so no second transaction runs.
                bottomNav.setSelectedItemId(R.id.navigation_home);
            }
        }
    }

    /**
     * Request code 0 and an intent for the same receiver yield the same PendingIntent on every
     * call. The alarm manager therefore replaces any earlier alarm instead of adding one, and each
     * launch moves the first reminder to 24 hours after that launch. FLAG_UPDATE_CURRENT refreshes
     * the userId extra.
     */
    private void scheduleDailyNotification(Context context, String userId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, DailyRewardNotificationReceiver.class);
        intent.putExtra("userId", userId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Trigger after 24 hours from now
        long triggerTime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;

        // Inexact, so the system may batch and shift delivery; RTC_WAKEUP counts in wall-clock
        // time and wakes the device when the alarm fires.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                AlarmManager.INTERVAL_DAY, // Repeat every 24 hours
                pendingIntent
        );
    }

    /**
     * Static nested, so the system can instantiate it for the alarm broadcast without an activity
     * instance.
     */
    public static class DailyRewardNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Build and show notification
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = "daily_reward_channel";

            // Creating a channel whose ID already exists does not add another one, so running this
            // on every broadcast still leaves a single channel.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Daily Reward",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle("Claim your daily hearts!")
                    .setContentText("Open the app now to get your daily reward and keep your streak alive!")
                    .setSmallIcon(R.drawable.ic_heart)
                    .setAutoCancel(true)
                    .build();

            // A fixed ID replaces any earlier reminder still showing instead of stacking them.
            manager.notify(1001, notification);
        }
    }


}
