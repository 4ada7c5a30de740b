/*
 * Filters app-wide activity lifecycle events down to the one activity class captured at
 * construction, logging each of that class's events. When that activity stops, device scanning is
 * halted, and when it is destroyed, the cast session is ended, both through the shared
 * CastConnectionManager singleton. The other events only log.
 */
package com.calranor.jdnow.chromecastandroidplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class UnityActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    private static final String TAG = "LifecycleCallbacks";

    /**
     * Class of the activity passed to the constructor. Events are matched on class, not instance,
     * so a recreated instance of the same activity still passes the filter.
     */
    private Class<? extends Activity> mUnityActivityClass = null;

    UnityActivityLifecycleCallbacks(Activity unityActivity)
    {
        mUnityActivityClass = unityActivity.getClass();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Exact class comparison, so an activity of a subclass or of any other class is ignored.
        if (activity.getClass() == mUnityActivityClass)
        {
            Log.d(TAG, "onCreate " + activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        if (activity.getClass() == mUnityActivityClass)
        {
            Log.d(TAG, "onActivityStarted " + activity);
        }
    }


    @Override
    public void onActivityResumed(Activity activity)
    {
        if (activity.getClass() == mUnityActivityClass)
        {
            Log.d(TAG, "onActivityResumed " + activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        if (activity.getClass() == mUnityActivityClass)
        {
            Log.d(TAG, "onActivityPaused " + activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        if (activity.getClass() == mUnityActivityClass)
        {
            Log.d(TAG, "onActivityStopped " + activity);
            // Stopping, not pausing, ends the scan, so a brief pause leaves discovery running.
            CastConnectionManager.getInstance().stopScanOnMainThread();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity.getClass() == mUnityActivityClass) {
            Log.d(TAG, "onActivityDestroyed " + activity);

            // Disconnect when the Unity activity goes away.
            CastConnectionManager.getInstance().terminateSession();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        if (activity.getClass() == mUnityActivityClass)
        {
            Log.d(TAG, "onActivitySaveInstanceState " + activity);
        }
    }
}
