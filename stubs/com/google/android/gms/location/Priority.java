// Stands in for com.google.android.gms.location.Priority (Google Play services location). A small
// replacement written for this project: the accuracy level a LocationRequest asks for.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
