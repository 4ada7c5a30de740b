package com.google.android.gms.cast;

import android.app.Service;

/**
 * Stand-in for Google Cast's remote display service, not Google's code: the running instance, if any,
 * and a way to stop it.
 */
public abstract class CastRemoteDisplayLocalService extends Service {
    private static CastRemoteDisplayLocalService sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static CastRemoteDisplayLocalService getInstance() {
        return sInstance;
    }

    public static void stopService() {
        if (sInstance != null) {
            sInstance.stopSelf();
            sInstance = null;
        }
    }
}
