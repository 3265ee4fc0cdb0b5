/*
 * Shows the notification settings screen and keeps its switches in step with a private
 * SharedPreferences file, where every key defaults to true when unset. onCreate opens the
 * preferences, looks up the views, attaches listeners and then loads the saved values onto the
 * switches, in that order. The master switch saves its flag, shows or hides the card of per-type
 * switches, and either asks NotificationScheduler for three notifications or cancels them all; the
 * per-type switches only save their own flags. The static isNotificationTypeEnabled reads the same
 * file so other code can check a type against the master flag and that type's flag.
 */
package com.brilevan.heshe.Features.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brilevan.heshe.Features.Notification.NotificationHelper;
import com.brilevan.heshe.Features.Notification.NotificationScheduler;
import com.brilevan.heshe.R;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Preference file name and keys shared by the instance code and isNotificationTypeEnabled;
     * each key is read with a default of true, so a missing key counts as enabled.
     */
    public static final String PREF_NOTIFICATIONS = "notifications_preferences";
    public static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    public static final String KEY_MATCHES_ENABLED = "matches_enabled";
    public static final String KEY_MESSAGES_ENABLED = "messages_enabled";
    public static final String KEY_PROFILE_ENABLED = "profile_enabled";
    public static final String KEY_DISCOVERIES_ENABLED = "discoveries_enabled";

    private ImageView backBtn;
    private SwitchCompat switchNotifications;
    private SwitchCompat switchMatches;
    private SwitchCompat switchMessages;
    private SwitchCompat switchProfile;
    private SwitchCompat switchDiscoveries;
    private Button btnTestNotification;
    private View cardNotificationTypes;

    /**
     * Opened at the start of onCreate; every read and write in this screen goes through it.
     */
    private SharedPreferences notificationPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);
        // With edge-to-edge on, the layout draws behind the system bars, so the root is padded by
        // the bar insets to keep content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize SharedPreferences
        notificationPrefs = getSharedPreferences(PREF_NOTIFICATIONS, MODE_PRIVATE);

        // Initialize views
        initViews();

        // Set up click listeners
        setupListeners();

        // Load saved preferences
        loadPreferences();
    }

    /**
     * Must run before setupListeners and loadPreferences, which both use these fields.
     */
    private void initViews() {
        backBtn = findViewById(R.id.back_btn_settings);
        switchNotifications = findViewById(R.id.switch_notifications);
        switchMatches = findViewById(R.id.switch_matches);
        switchMessages = findViewById(R.id.switch_messages);
        switchProfile = findViewById(R.id.switch_profile);
        switchDiscoveries = findViewById(R.id.switch_discoveries);
        btnTestNotification = findViewById(R.id.btn_test_notification);
        cardNotificationTypes = findViewById(R.id.card_notification_types);
    }

    private void setupListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Master switch: each change of state writes the flag, updates the card's visibility, and
        // either schedules three notifications or cancels all of them.
        switchNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNotificationPreference(KEY_NOTIFICATIONS_ENABLED, isChecked);
                updateNotificationTypesVisibility(isChecked);

                if (isChecked) {
                    NotificationScheduler.scheduleMultipleNotifications(SettingsActivity.this, 3);
                } else {
                    // Cancel all notifications when disabled
                    NotificationScheduler.cancelAllNotifications(SettingsActivity.this);
                }
            }
        });

        // Per-type switches only store their flag and leave scheduled notifications alone; the
        // flags take effect when isNotificationTypeEnabled is consulted.
        switchMatches.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateNotificationPreference(KEY_MATCHES_ENABLED, isChecked);
        });

        switchMessages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateNotificationPreference(KEY_MESSAGES_ENABLED, isChecked);
        });

        switchProfile.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateNotificationPreference(KEY_PROFILE_ENABLED, isChecked);
        });

        switchDiscoveries.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateNotificationPreference(KEY_DISCOVERIES_ENABLED, isChecked);
        });

        btnTestNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTestNotification();
            }
        });
    }

    /**
     * A test goes through two gates, the master flag and the flag for a randomly picked type; for
     * example, with the messages switch off and TYPE_NEW_MESSAGE drawn, it shows the second toast
     * and returns without showing or scheduling anything, even if other types are on.
     */
    private void showTestNotification() {
        // Check if notifications are enabled
        boolean notificationsEnabled = notificationPrefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
        if (!notificationsEnabled) {
            Toast.makeText(this, "Notifications are disabled. Enable them first.", Toast.LENGTH_SHORT).show();
            return;
        }

        int notificationType = NotificationHelper.getRandomNotificationType();

        // Check if this notification type is enabled
        if (!isNotificationTypeEnabled(this, notificationType)) {
            Toast.makeText(this, "This notification type is disabled. Please enable it first.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        NotificationHelper.showNotification(this, notificationType);

        // Schedule another test notification
        NotificationScheduler.scheduleTestNotification(this);

        Toast.makeText(this, "Test notification sent! Another will appear shortly.",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Listeners are already attached, so any switch whose saved value differs from its current
     * checked state fires its listener here, which writes the same value back and, for the master
     * switch, schedules or cancels notifications.
     */
    private void loadPreferences() {
        boolean notificationsEnabled = notificationPrefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
        switchNotifications.setChecked(notificationsEnabled);
        updateNotificationTypesVisibility(notificationsEnabled);

        switchMatches.setChecked(notificationPrefs.getBoolean(KEY_MATCHES_ENABLED, true));
        switchMessages.setChecked(notificationPrefs.getBoolean(KEY_MESSAGES_ENABLED, true));
        switchProfile.setChecked(notificationPrefs.getBoolean(KEY_PROFILE_ENABLED, true));
        switchDiscoveries.setChecked(notificationPrefs.getBoolean(KEY_DISCOVERIES_ENABLED, true));
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a later
     * getBoolean already sees the new value.
     */
    private void updateNotificationPreference(String key, boolean value) {
        SharedPreferences.Editor editor = notificationPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * GONE also removes the card's space from the layout, not just its content.
     */
    private void updateNotificationTypesVisibility(boolean notificationsEnabled) {
        // Show/hide the notification types section based on master switch
        cardNotificationTypes.setVisibility(notificationsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Static so it can be called with any Context and no open settings screen; when the master
     * flag is off it returns false for every type.
     */
    public static boolean isNotificationTypeEnabled(Context context, int notificationType) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NOTIFICATIONS, MODE_PRIVATE);

        // First check if notifications are globally enabled
        if (!prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true)) {
            return false;
        }

        // Then check specific notification type
        String key;
        switch (notificationType) {
            case NotificationHelper.TYPE_NEW_ACCOUNT:
                key = KEY_DISCOVERIES_ENABLED;
                break;
            case NotificationHelper.TYPE_PROFILE_UPDATE:
                key = KEY_PROFILE_ENABLED;
                break;
            case NotificationHelper.TYPE_NEW_MESSAGE:
                key = KEY_MESSAGES_ENABLED;
                break;
            case NotificationHelper.TYPE_NEW_MATCH:
                key = KEY_MATCHES_ENABLED;
                break;
            // A type with no matching switch is allowed once the master flag is on; e.g. with
            // master on and every type switch off, an unmapped type still returns true.
            default:
                return true;
        }

        return prefs.getBoolean(key, true);
    }
}
