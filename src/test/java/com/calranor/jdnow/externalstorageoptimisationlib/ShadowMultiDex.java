package com.calranor.jdnow.externalstorageoptimisationlib;

import android.content.Context;
import android.support.multidex.MultiDex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * MultiDex.install does nothing on ART devices; multidex 1.0.3 takes the JVM for an old Dalvik and
 * fails, so under Robolectric it does nothing too.
 */
@Implements(MultiDex.class)
public class ShadowMultiDex {
    @Implementation
    protected static void install(Context context) {
    }
}
