// Stands in for com.google.android.gms.location.LocationRequest (Google Play services location). A
// small replacement written for this project: the stand-in client hands every GPS fix on as it
// comes, so the builder takes what the app asks for and nothing is throttled by it.
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public final class LocationRequest {

    private LocationRequest() {
    }

    public static final class Builder {

        public Builder(int priority, long intervalMillis) {
        }

        @NonNull
        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            return this;
        }

        @NonNull
        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            return this;
        }

        @NonNull
        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            return this;
        }

        @NonNull
        public LocationRequest build() {
            return new LocationRequest();
        }
    }
}
