/*
 * Tracks the device's position through the fused location provider and writes each fix to the
 * realtime database under the current user's live-location node. One shared instance comes from
 * getInstance, and its constructor builds the request and callback once. startLocationUpdates
 * registers them and also pushes the last known fix; stopLocationUpdates unregisters the callback.
 * Every fix, streamed or last known, takes the same path: it becomes currentLocation, is saved to
 * the database, then goes to the single registered listener.
 */
package com.brilevan.heshe.Features.Search;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class LocationManager {
    private static final String TAG = "LocationManager";
    /**
     * Requested interval in ms; createLocationRequest also uses it as the longest delay allowed
     * for batching fixes.
     */
    private static final long UPDATE_INTERVAL = 30000; // 30 seconds
    /**
     * Lower bound on spacing, so fixes triggered by other apps still reach the callback at most
     * every 15000 ms.
     */
    private static final long FASTEST_INTERVAL = 15000; // 15 seconds
    
    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static LocationManager instance;
    private final FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    
    private final DatabaseReference usersRef;
    private final FirebaseAuth auth;
    
    public interface OnLocationUpdateListener {
        void onLocationUpdated(Location location);
    }
    
    private OnLocationUpdateListener locationUpdateListener;
    /**
     * Newest fix from either path; null until the first one arrives.
     */
    private Location currentLocation;
    
    private LocationManager(Context context) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        usersRef = FirebaseDatabase.getInstance().getReference("users");
        auth = FirebaseAuth.getInstance();
        
        createLocationRequest();
        createLocationCallback();
    }
    
    public static synchronized LocationManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the process-wide instance never holds on to
            // an Activity that has been destroyed.
            instance = new LocationManager(context.getApplicationContext());
        }
        return instance;
    }
    
    private void createLocationRequest() {
        // Because the max update delay equals the interval, fixes are not held back for more than
        // one interval. Passing false to setWaitForAccurateLocation lets a first, coarser fix
        // through instead of waiting.
        locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL)
            .setWaitForAccurateLocation(false)
            .setMinUpdateIntervalMillis(FASTEST_INTERVAL)
            .setMaxUpdateDelayMillis(UPDATE_INTERVAL)
            .build();
    }
    
    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // A result can carry a batch of fixes, ordered oldest first. Each one is saved and
                // reported in turn, so currentLocation ends as the newest and the database sees
                // one write per fix.
                for (Location location : locationResult.getLocations()) {
                    currentLocation = location;
                    saveUserLiveLocation(location);
                    
                    if (locationUpdateListener != null) {
                        locationUpdateListener.onLocationUpdated(location);
                    }
                }
            }
        };
    }
    
    public void setLocationUpdateListener(OnLocationUpdateListener listener) {
        this.locationUpdateListener = listener;
    }
    
    public Location getCurrentLocation() {
        return currentLocation;
    }
    
    public void startLocationUpdates(Context context) {
        // Only fine location is checked. Without it nothing is registered, and callers get no
        // fixes, only the error log.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) 
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Starting location updates");
            fusedLocationClient.requestLocationUpdates(
                locationRequest, locationCallback, Looper.getMainLooper());
            
            // Get last known location immediately
            fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    // getLastLocation can yield null when no fix is cached yet. In that case only
                    // the streamed updates will fill currentLocation.
                    if (location != null) {
                        currentLocation = location;
                        saveUserLiveLocation(location);
                        if (locationUpdateListener != null) {
                            locationUpdateListener.onLocationUpdated(location);
                        }
                        Log.d(TAG, "Got last known location: " + location.getLatitude() + ", " + location.getLongitude());
                    }
                });
        } else {
            Log.e(TAG, "Location permission not granted");
        }
    }
    
    public void stopLocationUpdates() {
        Log.d(TAG, "Stopping location updates");
        // Only the callback is removed. The listener and currentLocation stay, so
        // getCurrentLocation still returns the last fix after stopping.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }
    
    private void saveUserLiveLocation(Location location) {
        // Without a signed-in user, only the database write is skipped; the callers still update
        // currentLocation and notify the listener.
        if (auth.getCurrentUser() == null) {
            Log.e(TAG, "User not authenticated, cannot save location");
            return;
        }
        
        String userId = auth.getCurrentUser().getUid();
        
        Map<String, Object> liveLocationData = new HashMap<>();
        liveLocationData.put("latitude", location.getLatitude());
        liveLocationData.put("longitude", location.getLongitude());
        // This is the device clock at save time, not the time of the fix. MapManager compares it
        // with its own clock to drop entries older than five minutes.
        liveLocationData.put("timestamp", System.currentTimeMillis());
        liveLocationData.put("accuracy", location.getAccuracy());
        liveLocationData.put("provider", location.getProvider());
        
        // setValue replaces the whole live-location node, so each user keeps only the latest fix.
        // Sibling fields of the user record are not touched.
        usersRef.child(userId).child("live-location").setValue(liveLocationData)
            .addOnSuccessListener(aVoid -> {
                Log.d(TAG, "Live location saved successfully for user: " + userId);
                Log.d(TAG, "Location: " + location.getLatitude() + ", " + location.getLongitude());
            })
            .addOnFailureListener(e -> 
                Log.e(TAG, "Failed to save live location: " + e.getMessage())
            );
    }
    
    // Method to get users collection reference
    public DatabaseReference getUsersRef() {
        return usersRef;
    }
    
    // Method to get live locations collection reference
    public DatabaseReference getLiveLocationsRef() {
        return usersRef; // Live location is stored in users collection
    }
}
