package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

/** Stand-in for Google's app indexing API, not Google's code: an API that a client can connect. */
public final class AppIndex {
    public static final Api<Void> API = new Api<>("AppIndex.API");
}
