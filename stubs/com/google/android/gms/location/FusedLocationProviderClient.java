// Stands in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
// location). A small replacement written for this project: Play services is not on this host, so
// it hands on to android.location.LocationManager's GPS provider. Each GPS fix reaches the
// callback on the given looper as a LocationResult of one location (no throttling by the
// request's intervals), and getLastLocation is the GPS provider's last known location. Under
// Robolectric, ShadowLocationManager.simulateLocation(new Location("gps") …) feeds positions.
// Like the real client, the calls need the location permission (SecurityException otherwise).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** One GPS listener per registered callback, shared by all clients as the real service is. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** Registering a callback again replaces its earlier registration. */
    @SuppressLint("MissingPermission")
    @NonNull
    public Task<Void> requestLocationUpdates(@NonNull LocationRequest request,
                                             @NonNull LocationCallback callback,
                                             @NonNull Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        synchronized (LISTENERS) {
            LocationListener previous = LISTENERS.remove(callback);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper);
            LISTENERS.put(callback, listener);
        }
        return done(null);
    }

    @NonNull
    public Task<Void> removeLocationUpdates(@NonNull LocationCallback callback) {
        synchronized (LISTENERS) {
            LocationListener listener = LISTENERS.remove(callback);
            if (listener != null) {
                locationManager.removeUpdates(listener);
            }
        }
        return done(null);
    }

    /** The GPS provider's last known location, or null when it has none. */
    @SuppressLint("MissingPermission")
    @NonNull
    public Task<Location> getLastLocation() {
        return done(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
