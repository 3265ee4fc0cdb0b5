// Stands in for com.google.android.gms.location.LocationRequest (Google Play services location). A
// small replacement written for this project: it holds what the app asks for. The stand-in client
// hands every GPS fix on as it comes, so these values do not throttle anything.
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public final class LocationRequest {
    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final long maxUpdateDelayMillis;
    private final boolean waitForAccurateLocation;

    private LocationRequest(Builder builder) {
        this.priority = builder.priority;
        this.intervalMillis = builder.intervalMillis;
        this.minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
        this.maxUpdateDelayMillis = builder.maxUpdateDelayMillis;
        this.waitForAccurateLocation = builder.waitForAccurateLocation;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public long getMaxUpdateDelayMillis() {
        return maxUpdateDelayMillis;
    }

    public boolean isWaitForAccurateLocation() {
        return waitForAccurateLocation;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis;
        private long maxUpdateDelayMillis;
        private boolean waitForAccurateLocation = true;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        @NonNull
        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            this.waitForAccurateLocation = waitForAccurateLocation;
            return this;
        }

        @NonNull
        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        @NonNull
        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            this.maxUpdateDelayMillis = maxUpdateDelayMillis;
            return this;
        }

        @NonNull
        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
