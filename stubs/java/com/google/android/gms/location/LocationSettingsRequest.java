package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' location settings request, not Google's code. */
public final class LocationSettingsRequest {
    final List<LocationRequest> mLocationRequests;

    private LocationSettingsRequest(List<LocationRequest> locationRequests) {
        mLocationRequests = locationRequests;
    }

    public static final class Builder {
        private final List<LocationRequest> mLocationRequests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            mLocationRequests.add(request);
            return this;
        }

        /** The stand-in shows no dialog of its own, so there is no "never" choice to leave out. */
        public Builder setAlwaysShow(boolean alwaysShow) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(mLocationRequests);
        }
    }
}
