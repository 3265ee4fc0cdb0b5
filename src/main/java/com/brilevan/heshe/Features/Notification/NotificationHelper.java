/*
 * Builds and posts the app's local notifications, and supplies the random delay and random type
 * that NotificationScheduler uses. showNotification returns early if
 * SettingsActivity.isNotificationTypeEnabled rejects the type. Otherwise it registers the four
 * channels again, maps the type to a title, a channel and a line drawn at random from that type's
 * eight-line pool, and posts under ID type + 1000 with a tap intent that opens MainActivity. All
 * random choices come from one shared static Random.
 */
package com.brilevan.heshe.Features.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brilevan.heshe.Base.MainActivity;
import com.brilevan.heshe.Features.Settings.SettingsActivity;
import com.brilevan.heshe.R;

import java.util.Random;

/**
 * Helper class to manage notifications
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    /**
     * Channel IDs are stored by the system. Changing one of these strings registers a new channel
     * beside the old one rather than renaming it.
     */
    public static final String CHANNEL_MATCHES = "matches";
    public static final String CHANNEL_MESSAGES = "messages";
    public static final String CHANNEL_PROFILE = "profile";
    public static final String CHANNEL_DISCOVERIES = "discoveries";

    /**
     * These values are also the offset in notificationId (type + 1000) and the range of
     * getRandomNotificationType (0–3). Adding a type means updating those, the type name switch in
     * NotificationScheduler, and the highest request code cancelAllNotifications probes.
     */
    public static final int TYPE_NEW_ACCOUNT = 0;
    public static final int TYPE_PROFILE_UPDATE = 1;
    public static final int TYPE_NEW_MESSAGE = 2;
    public static final int TYPE_NEW_MATCH = 3;

    private static final boolean DEBUG_MODE = false;

    /**
     * Shared by getRandomDelay, getRandomNotificationType and the four message pickers.
     */
    private static final Random random = new Random();

    /**
     * Registers four channels: matches and messages at high importance with vibration, profile and
     * discoveries at default importance, each with its own light color. showNotification calls
     * this before every post. Creating a channel whose ID already exists does not change that
     * channel's importance; at most its name and description are updated.
     */
    public static void createNotificationChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Matches channel - High priority
        NotificationChannel matchesChannel = new NotificationChannel(
                CHANNEL_MATCHES,
                "Matches",
                NotificationManager.IMPORTANCE_HIGH);
        matchesChannel.setDescription("Notifications about new matches");
        matchesChannel.enableLights(true);
        matchesChannel.setLightColor(Color.RED);
        matchesChannel.enableVibration(true);
        notificationManager.createNotificationChannel(matchesChannel);

        // Messages channel - High priority
        NotificationChannel messagesChannel = new NotificationChannel(
                CHANNEL_MESSAGES,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH);
        messagesChannel.setDescription("Notifications about new messages");
        messagesChannel.enableLights(true);
        messagesChannel.setLightColor(Color.BLUE);
        messagesChannel.enableVibration(true);
        notificationManager.createNotificationChannel(messagesChannel);

        // Profile channel - Default priority
        NotificationChannel profileChannel = new NotificationChannel(
                CHANNEL_PROFILE,
                "Profile",
                NotificationManager.IMPORTANCE_DEFAULT);
        profileChannel.setDescription("Notifications about your profile");
        profileChannel.enableLights(true);
        profileChannel.setLightColor(Color.GREEN);
        notificationManager.createNotificationChannel(profileChannel);
        
        // Discoveries channel - Default priority
        NotificationChannel discoveriesChannel = new NotificationChannel(
                CHANNEL_DISCOVERIES,
                "Discoveries",
                NotificationManager.IMPORTANCE_DEFAULT);
        discoveriesChannel.setDescription("Notifications about new users nearby");
        discoveriesChannel.enableLights(true);
        discoveriesChannel.setLightColor(Color.YELLOW);
        notificationManager.createNotificationChannel(discoveriesChannel);
        
        Log.d(TAG, "Notification channels created");
    }

    public static void showNotification(Context context, int type) {
        // Check if this notification type is enabled in preferences
        if (!SettingsActivity.isNotificationTypeEnabled(context, type)) {
            // The return comes before any channel is registered or anything is posted, so a
            // disabled type has no effect at all.
            Log.d(TAG, "Notification type " + type + " is disabled in preferences. Skipping notification.");
            return;
        }

        // Ensure channels are created
        createNotificationChannels(context);

        // The switch below has no default branch, so a type outside 0–3 keeps these empty strings,
        // including an empty channel ID.
        String title = "";
        String message = "";
        String channelId = "";
        // Example: TYPE_NEW_MESSAGE (2) gives ID 1002. Because the ID depends only on the type, a
        // new notification of the same type replaces the one still on screen instead of adding a
        // second one.
        int notificationId = type + 1000; // One notification ID per type

        switch (type) {
            case TYPE_NEW_ACCOUNT:
                title = "New Account Nearby!";
                message = getRandomDiscoveryMessage();
                channelId = CHANNEL_DISCOVERIES;
                break;
                
            case TYPE_PROFILE_UPDATE:
                title = "Complete Your Profile";
                message = getRandomProfileMessage();
                channelId = CHANNEL_PROFILE;
                break;
                
            case TYPE_NEW_MESSAGE:
                title = "New Messages";
                message = getRandomMessageAlert();
                channelId = CHANNEL_MESSAGES;
                break;
                
            case TYPE_NEW_MATCH:
                title = "New Match!";
                message = getRandomMatchMessage();
                channelId = CHANNEL_MATCHES;
                break;
        }

        // Create an intent that opens MainActivity when the notification is clicked
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in its
        // task, so the tap returns to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same ID 1000 + type is also the PendingIntent request code. Each type therefore has
        // its own tap intent, and FLAG_UPDATE_CURRENT refreshes that intent's extras on each post.
        intent.putExtra("notification_type", type); // Pass notification type to activity
        
        // Create a PendingIntent with FLAG_IMMUTABLE for Android 12+
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Get notification sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Build the notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);

        // Show the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an ID that is still shown updates that notification in place.
        notificationManager.notify(notificationId, notificationBuilder.build());

        Log.d(TAG, "Notification shown: " + title + " - " + message);
    }
    
    /**
     * Returns a random delay between 30 and 120 minutes
     * @return Random delay in milliseconds
     */
    public static long getRandomDelay() {
        // nextInt(91) returns 0–90, and adding 30 makes both ends inclusive: 30–120 minutes.
        // Example: a draw of 15 gives 45 minutes, and 45 × 60 × 1000 = 2,700,000 ms. The largest
        // int step is 120 × 60 = 7200; the 1000L then makes the rest of the product long.
        int minDelay = 30;
        int maxDelay = 120;
        
        // Get the random value once
        int delay = random.nextInt(maxDelay - minDelay + 1) + minDelay;
        
        // Convert minutes to milliseconds
        return delay * 60 * 1000L;
    }


    /**
     * Returns a random notification type
     */
    public static int getRandomNotificationType() {
        // The range 0–3 covers exactly the four TYPE_ constants, each with a probability of 1/4.
        return random.nextInt(4); // 0-3 (four notification types)
    }
    
    // Helper methods for generating random messages
    private static String getRandomDiscoveryMessage() {
        // Each picker builds its array on every call and returns one of the eight lines with equal
        // chance. Lines can be added or removed without other changes, since the index bound comes
        // from messages.length.
        String[] messages = {
            "New user found just 100 meters from you!",
            "Someone new just joined 500 meters away!",
            "We found 3 new people within 1 km of you!",
            "Check out 5 new people within 5 km radius!",
            "New user joined 2 km from your location!",
            "10 new people in your area today!",
            "Someone matching your interests joined 3 km away!",
            "New user within 1.5 km matching your preferences!"
        };
        // nextInt(messages.length) returns 0 to length − 1, so the index is always in range.
        return messages[random.nextInt(messages.length)];
    }
    
    /**
     * Gives the text for TYPE_PROFILE_UPDATE, which is posted on the profile channel.
     */
    private static String getRandomProfileMessage() {
        String[] messages = {
            "Complete your profile to get 50% more matches!",
            "Add more photos to stand out from the crowd!",
            "Your profile is missing important details!",
            "Update your interests to find better matches!",
            "Add your favorite places to find like-minded people!",
            "Your profile is 70% complete. Finish it now!",
            "Tell us more about yourself to improve matches!",
            "Add your bio to get 3x more connections!"
        };
        return messages[random.nextInt(messages.length)];
    }
    
    /**
     * Gives the text for TYPE_NEW_MESSAGE, which is posted on the messages channel.
     */
    private static String getRandomMessageAlert() {
        String[] messages = {
            "You have 2 unread messages waiting!",
            "Someone sent you a message 20 minutes ago!",
            "Don't miss out! Check your messages now!",
            "You have new message requests!",
            "3 people messaged you today!",
            "Someone is waiting for your reply!",
            "New message from someone you might like!",
            "Your latest match sent you a message!"
        };
        return messages[random.nextInt(messages.length)];
    }
    
    /**
     * Gives the text for TYPE_NEW_MATCH, which is posted on the matches channel.
     */
    private static String getRandomMatchMessage() {
        String[] messages = {
            "You have a new match! Send them a message!",
            "Someone just matched with you! Check it out!",
            "New match alert! They're waiting to hear from you!",
            "It's a match! See who it is!",
            "You matched with someone nearby!",
            "New connection made! Start the conversation!",
            "Someone thinks you're interesting! New match!",
            "New match with someone who shares your interests!"
        };
        return messages[random.nextInt(messages.length)];
    }
}
