package com.google.android.gms.cast;

/** Stand-in for Google Cast's media route categories, not Google's code. */
public final class CastMediaControlIntent {
    static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
