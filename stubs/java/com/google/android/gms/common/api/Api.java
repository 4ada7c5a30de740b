package com.google.android.gms.common.api;

/**
 * Stand-in for a Google Play services API, not Google's code: a GoogleApiClient connects each API
 * it was built with; an API that reaches something outside the phone overrides connect.
 */
public class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    /** Returns the client's connection to this API, or null when it can't be made. */
    public Object connect(GoogleApiClient client, O options) {
        return mName;
    }

    public void disconnect(Object connection) {
    }
}
