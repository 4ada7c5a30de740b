package com.google.android.gms.cast;

/** Stand-in for Google Cast's launch options, not Google's code: whether a running app is relaunched. */
public class LaunchOptions {
    private boolean mRelaunchIfRunning;

    public void setRelaunchIfRunning(boolean relaunchIfRunning) {
        mRelaunchIfRunning = relaunchIfRunning;
    }

    boolean getRelaunchIfRunning() {
        return mRelaunchIfRunning;
    }
}
