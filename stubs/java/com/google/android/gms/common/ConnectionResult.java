package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result, not Google's code: an error code, 0 for
 * success.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int NETWORK_ERROR = 7;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
