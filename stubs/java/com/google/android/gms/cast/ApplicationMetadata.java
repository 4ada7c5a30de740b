package com.google.android.gms.cast;

/** Stand-in for Google Cast's receiver app metadata, not Google's code: the app is named by its id. */
public class ApplicationMetadata {
    private final String mName;

    ApplicationMetadata(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
