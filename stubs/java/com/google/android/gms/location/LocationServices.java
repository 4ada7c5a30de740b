package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' location services, not Google's code: the settings check
 * reads the phone's GPS provider for high accuracy, else its network provider; when one is off, the
 * status resolves through the location settings screen.
 */
public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");
    public static final SettingsApi SettingsApi = new SettingsApi();

    public static final class SettingsApi {
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                LocationSettingsRequest request) {
            Context context = client.getContext();
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Status status = new Status(LocationSettingsStatusCodes.SUCCESS);
            for (LocationRequest locationRequest : request.mLocationRequests) {
                String provider = locationRequest.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                if (!locationManager.isProviderEnabled(provider)) {
                    status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
            return new PendingResult<>(new LocationSettingsResult(status));
        }
    }
}
