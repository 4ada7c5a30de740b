package com.google.android.gms.cast;

import android.os.Bundle;

/** Stand-in for Google Cast's device handle, not Google's code: the device id, carried in a route's extras. */
public class CastDevice {
    private static final String EXTRA_CAST_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

    private final String mDeviceId;

    CastDevice(String deviceId) {
        mDeviceId = deviceId;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        String deviceId = extras == null ? null : extras.getString(EXTRA_CAST_DEVICE_ID);
        return deviceId == null ? null : new CastDevice(deviceId);
    }

    void putInBundle(Bundle extras) {
        extras.putString(EXTRA_CAST_DEVICE_ID, mDeviceId);
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
