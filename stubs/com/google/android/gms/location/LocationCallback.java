// Stands in for com.google.android.gms.location.LocationCallback (Google Play services location).
// A small replacement written for this project: the app overrides onLocationResult to receive
// fixes.
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public abstract class LocationCallback {
    public void onLocationResult(@NonNull LocationResult result) {
    }
}
