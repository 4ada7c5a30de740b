package com.google.android.gms.location;

/** Stand-in for Google Play services' location request, not Google's code: the accuracy asked for. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int mPriority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
