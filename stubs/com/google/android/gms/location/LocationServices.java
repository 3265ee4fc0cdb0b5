// Stands in for com.google.android.gms.location.LocationServices (Google Play services location).
// A small replacement written for this project: it gives the fused-location stand-in, which hands
// on to Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import androidx.annotation.NonNull;

public final class LocationServices {
    private LocationServices() {
    }

    @NonNull
    public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Context context) {
        return new FusedLocationProviderClient(context);
    }
}
