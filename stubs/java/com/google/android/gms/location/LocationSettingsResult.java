package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play services' location settings result, not Google's code. */
public final class LocationSettingsResult {
    private final Status mStatus;

    LocationSettingsResult(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
