/*
 * Manages Cast device discovery and one receiver-app session through a process-wide instance that
 * init creates. A non-empty app id must be set with setCastAppId before a scan.
 * startScanOnMainThread then builds a MediaRouter and a selector on the main thread and registers
 * a CastDeviceManager, which keeps the filtered route list and reports changes back through
 * onCastDevicesUpdated. Selecting a route by id stores its CastDevice and connects a new
 * GoogleApiClient. Its onConnected callback launches or joins the receiver app, registers a
 * message handler on a custom namespace and sends a first request; replies are passed to
 * UnityBridge. mApiClient and mSelectedDevice are shared by main-thread runnables and asynchronous
 * Cast callbacks, which is why callbacks re-check them for null.
 */
package com.calranor.jdnow.chromecastandroidplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * This class manages Cast connections.
 *
 */
class CastConnectionManager implements Cast.MessageReceivedCallback {

    private static final String TAG = "CastConnectionManager";

    /**
     * Created lazily by startScanInternal on the main thread; while it is null,
     * selectRouteInternal only logs and returns.
     */
    private MediaRouter mMediaRouter = null;
    /**
     * Created on the first scan and reused afterwards; it holds the filtered route list and is the
     * object registered as the MediaRouter callback.
     */
    private CastDeviceManager mCastDeviceManager = null;

    /**
     * Bound to the main looper, so every *OnMainThread method runs its work on the UI thread
     * whatever thread calls it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mAppContext;

    /**
     * Read from the chosen route's extras and passed to the Cast options and to UnityBridge
     * notifications; null when no device is selected.
     */
    private CastDevice mSelectedDevice = null;
    /**
     * volatile because it may be written on the caller's thread and read by a runnable posted to
     * the main thread.
     */
    private volatile String mCastAppId;

    /**
     * Guarded by the class lock through the synchronized static init and getInstance methods.
     */
    private static CastConnectionManager sInstance;

    /**
     * Creates a new instance.
     * @param context A valid {@link android.content.Context}.
     */
    CastConnectionManager(Context context, MediaRouter mediaRouter, CastDeviceManager deviceManager) {
        // Only the application context is kept, so the instance holds no Activity; the router and
        // device manager fields start null and are created on the first scan.
        this.mAppContext = context.getApplicationContext();
    }

    /**
     * Gets the current CastConnectionManager singleton instance.
     */
    synchronized static CastConnectionManager getInstance() {
        // Returns null until one of the init overloads has run.
        return sInstance;
    }

    /**
     * Initializes the singleton instance.
     * @param activity a valid Activity
     */
    synchronized static void init(Activity activity) {
        // Later calls leave the existing instance alone and do not register a second lifecycle
        // callback.
        if (sInstance == null) {
            // Register a callback for pausing and resuming the Google API client.
            activity.getApplication().registerActivityLifecycleCallbacks(new UnityActivityLifecycleCallbacks(activity));
            sInstance = new CastConnectionManager(activity, null, null);
        }
    }

    /**
     * Initializes the singleton instance to a specific connection manager. Used to stub for testing.
     * @param connectionManager The connection manager instance to set as the singleton.
     */
    synchronized static void init(CastConnectionManager connectionManager) {
        // Replaces any existing instance unconditionally, including with null.
        sInstance = connectionManager;
    }

    /**
     * Must get a non-empty id before startScanOnMainThread, or the scan only logs and stops;
     * launchApplication and joinApplication also use this id.
     */
    void setCastAppId(String appId) {
        this.mCastAppId = appId;
    }

    String getCastAppId() {
        return mCastAppId;
    }

    /**
     * Starts scanning for remote devices.
     */
    void startScanOnMainThread() {
        // The Play Services check runs on the calling thread; on failure nothing is posted, so no
        // scan starts.
        if (!checkRemoteDisplayIsSupported()) return; // Callback has already been made
        // Run the guts of this function on the UI thread so it can manage mMediaRouter cleanly.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startScanInternal();
            }
        });
    }

    // Stores the remote device listener.
    private void startScanInternal() {

        // Read once, so the emptiness check and the selector see the same value even if
        // setCastAppId runs at the same time.
        String castAppId = this.mCastAppId;
        Log.d(TAG, "StartScan.");

        // TextUtils.isEmpty is true for both null and the empty string.
        if(TextUtils.isEmpty(castAppId)) {
            Log.d(TAG, "Can't start scan, no cast cast app id set.");
        } else {
            if (mMediaRouter == null) {
                mMediaRouter = MediaRouter.getInstance(mAppContext);
            }

            // A route matches if it supports either the Cast category for this app id or generic
            // remote playback.
            MediaRouteSelector mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(castAppId))
                    .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                    .build();
            if(mediaRouteSelector == null){
                Log.w(TAG,"mediaRouteSelector is null");
            }
            // Only the first scan builds the device manager, so it keeps the selector from that
            // scan even if the app id changes later.
            if (mCastDeviceManager == null) {
                mCastDeviceManager = new CastDeviceManager(this, mMediaRouter, mediaRouteSelector);

            }
            if(mCastDeviceManager == null){
                Log.w(TAG,"mCastDeviceManager ============  is null");
            }
            Log.w(TAG,"mediaRouteSelector is set");

            // Filling the list before the callback is registered picks up routes the router
            // already knows, without waiting for an add event.
            mCastDeviceManager.updateRoutesFromMediaRouter();
            // Registers with the active-scan flag; stopScanInternal removes the same callback
            // object, which ends the scan.
            mMediaRouter.addCallback(mediaRouteSelector, mCastDeviceManager, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
    }

    void stopScanOnMainThread() {
        // Posted like the start, so adding and removing the router callback happen in order on the
        // main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopScanInternal();
            }
        });
    }

    /**
     * Called from CastDeviceManager.onRouteUnselected; the teardown in disconnectFromApplication
     * then runs on the main thread.
     */
    void stopApplicationOnMainThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                disconnectFromApplication();
            }
        });
    }

    private void stopScanInternal() {
        Log.d(TAG, "StopScan.");
        // Both fields are null before any scan, and then there is nothing to remove.
        if (mCastDeviceManager != null && mMediaRouter != null) {
            mMediaRouter.removeCallback(mCastDeviceManager);
        }
    }

    /**
     * Selects a remote device.  The device may not be actually added until it progresses through
     * multiple connection stages.
     * @param deviceId The device Id of the device to select.
     */
    void selectRouteOnMainThread(final String deviceId) {
        Log.w(TAG,"Inside select main thread");
        if (!checkRemoteDisplayIsSupported()) return; // Callback has already been made
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG,"Inside runnable  thread");
                selectRouteInternal(deviceId);
            }
        });
    }

    /**
     * Searches every router route, not only the filtered list, comparing route ids with equals.
     */
    private void selectRouteInternal(String id) {
        Log.d(TAG, "SelectRoute: "+id);

        if (mMediaRouter != null) {
            for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {

                if (route.getId().equals(id)) {
                    Log.d(TAG, "Selecting route : " + route.getName());

                    // Routes without a CastDevice in their extras give null here, so they match
                    // the id but no session is started.
                    CastDevice device = CastDevice.getFromBundle(route.getExtras());
                    if (device != null) {
                        startCastService(route);
                    }
                    // Returns on the first id match whether or not a session started, so the
                    // warning below covers only ids with no route.
                    return;
                }
            }
            Log.w(TAG, "Could not select route. No matching route found: " + id);
        } else {
            Log.w(TAG, "No media router available.");
        }
    }

    /**
     * Replaced on each startCastService and set to null by the disconnect paths; callbacks check
     * it because they may arrive after teardown.
     */
    private GoogleApiClient mApiClient;
    private ConnectionCallbacks connectionCallbacks;
    private ConnectionFailedListener connectionFailedListener;
    /**
     * Filled from a successful launch or join result.
     */
    private String sessionID = null;
    private String applicationName = null;
    /**
     * The same namespace is used for outgoing sendMessage calls and for registering
     * incomingMsgHandler.
     */
    private String namespace = "urn:x-cast:com.calranor.justdance.text";

    /**
     * Order matters: setSelectedDevice stores the device and drops any earlier client before
     * createGoogleApiClient reads mSelectedDevice. connect then starts the asynchronous chain that
     * ends in ConnectionCallbacks.onConnected or ConnectionFailedListener.
     */
    void startCastService(MediaRouter.RouteInfo route) {
        Log.d(TAG, "Starting remote  session.");
        setSelectedDevice(route);
        createGoogleApiClient();
        mApiClient.connect();
    }

    /**
     * Builds a new client for mSelectedDevice on each session; the listener and the two callback
     * objects created here act on this instance's fields.
     */
    private void createGoogleApiClient() {
        Cast.Listener sessionCallbacks = new Cast.Listener() {
            @Override
            public void onApplicationDisconnected(int statusCode) {
                Log.d(TAG, "application has stopped");
                // Clears the selection, which also disconnects and drops the current client.
                setSelectedDevice(null);
                // Status codes 0, 15 and 2004 pass silently; any other code goes to UnityBridge as
                // a decimal string, so a code of 7 is sent as "7".
                if (statusCode != 0
                        && statusCode != 15
                        && statusCode != 2004) {
                    // App was stopped due to an error. Notify the user.
                    UnityBridge.notifyAppDisconnected(Integer.toString(statusCode));
                }
            }

            @Override
            public void onVolumeChanged() {
                // Reads the volume through the singleton; getCastVolume gives -1.0 when the client
                // is null or not connected.
                UnityBridge.notifyVolumeChanged(CastConnectionManager.getInstance().getCastVolume());
            }
        };
        // Uses mSelectedDevice, so setSelectedDevice must have run before this method.
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, sessionCallbacks);

        Cast.CastOptions apiOptions = apiOptionsBuilder.build();

        connectionCallbacks = new ConnectionCallbacks();
        connectionFailedListener = new ConnectionFailedListener();

        // Success and failure of the connection go to the two inner listeners, which go on to
        // startApplication or report a failed launch.
        mApiClient = new GoogleApiClient.Builder(mAppContext)
                .addApi(Cast.API, apiOptions)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();
        Log.d(TAG, "Api client created");
    }

    /**
     * Leaves the receiver app only while connected, then disconnects; any exception is logged, so
     * the state below is still cleared.
     */
    public void disconnectFromApplication() {
        if (mApiClient != null) {
            try {
                if (mApiClient.isConnected()) {
                    Cast.CastApi.leaveApplication(mApiClient);
                    Log.d(TAG, " Cast.CastApi.leaveApplication worked !!!!!");
                }
                mApiClient.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Exception while removing channel", e);
            }
        }
        // With mApiClient still set, setSelectedDevice(null) disconnects it and nulls it through
        // disconnectApiClient; the next line covers the path where the client was already null.
        setSelectedDevice(null);
        mApiClient = null;
    }

    /**
     * With a route it stores the route's CastDevice and drops the current client; with null it
     * drops the client and then clears the device.
     */
    private void setSelectedDevice(MediaRouter.RouteInfo route) {

        Log.d(TAG, "setSelectedDevice: " + route);

        if (route != null) {
            mSelectedDevice = CastDevice.getFromBundle(route.getExtras());

            try
            {
                // Drops the client from an earlier session so startCastService can build a fresh
                // one; an IllegalStateException is logged and the new device stays selected.
                disconnectApiClient();
            }
            catch(IllegalStateException ex)
            {
                Log.w(TAG,"Exception while connecting API client",ex);
            }
        } else {
            if (mApiClient != null) {
                disconnectApiClient();
            }
            mSelectedDevice = null;
          }
    }

    /**
     * Setting the field to null lets ConnectionCallbacks.onConnected notice a connection that
     * finishes after teardown.
     */
    private void disconnectApiClient() {
        Log.d(TAG, "disconnectApiClient");
        if (null != mApiClient) {
            mApiClient.disconnect();
            mApiClient = null;
        }
    }

    /**
     * Counts the filtered route list of CastDeviceManager, which requires a scan to have created
     * it.
     */
    public boolean hasFoundDevices()
    {
        return mCastDeviceManager.getDevices().size() > 0;
    }

    public int deviceCount()
    {
        return mCastDeviceManager.getDevices().size();
    }

    /**
     * True only when the Cast API returns application metadata for the current client; a null
     * client, null metadata or either caught exception gives false.
     */
    public boolean isConnectedToApp()
    {
        Log.w(TAG,"Connected to app call");
        boolean connected = false;
        if (mApiClient != null) {
            try
            {

                if (null != Cast.CastApi.getApplicationMetadata(mApiClient))
                    connected = true;

            }
            catch (NullPointerException | IllegalStateException t)
            {
                Log.e(TAG, "Cast.CastApi.getApplicationMetadata is null", t);
            }
        }

        return connected;
    }

    /**
     * Called from onConnected. It launches the receiver app when the device reports no application
     * status and joins the running one otherwise; both paths share the same result callback.
     */
    private void startApplication() {
        Log.d(TAG, "startApplication");

        try {

            ResultCallback<Cast.ApplicationConnectionResult> resultCallBack = new ResultCallback<Cast.ApplicationConnectionResult>() {
                @Override
                public void onResult(Cast.ApplicationConnectionResult result) {
                    Status status = result.getStatus();
                    Log
                            .d(TAG, "ApplicationConnectionResultCallback.onResult: statusCode"
                                    + status.getStatusCode());
                    // On success it stores the app name and session id, notifies UnityBridge,
                    // registers the message handler and sends the first request; registering
                    // before sending lets incomingMsgHandler receive the reply.
                    if (status.isSuccess()) {
                        ApplicationMetadata applicationMetadata = result
                                .getApplicationMetadata();
                        Log.d(TAG, "application name: "
                                        + applicationMetadata.getName() + ", status: "
                                        + result.getApplicationStatus() + ", wasLaunched: "
                                        + result.getWasLaunched());
                        applicationName = applicationMetadata.getName();
                        sessionID = result.getSessionId();
                        UnityBridge.notifyApplicationLaunchedSuccessfully(mSelectedDevice);

                        try {
                            Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
                                    namespace, incomingMsgHandler);
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while creating channel", e);
                        }
                        // Any text later received on the namespace is forwarded by
                        // incomingMsgHandler as a room number.
                        sendMessage("roomNumber");

                    } else {
                        UnityBridge.notifyApplicationLaunchFailed(mSelectedDevice);
                        // A failed launch or join clears the selection, which also disconnects the
                        // client.
                        setSelectedDevice(null);
                    }
                }
            };

            // session doesn't exist
            if (Cast.CastApi.getApplicationStatus(mApiClient) == null) {
                LaunchOptions options = new LaunchOptions();
                // With relaunch off, an instance of the app that is already running is not
                // restarted.
                options.setRelaunchIfRunning(false);
                Cast.CastApi.launchApplication(mApiClient, mCastAppId, options).setResultCallback(resultCallBack);
            } else {
                Cast.CastApi.joinApplication(mApiClient, mCastAppId).setResultCallback(resultCallBack);
            }
        } catch (Exception e) {
            // Exceptions thrown while starting are reported as a failed launch, but unlike the
            // failure result above they leave the selected device set.
            Log.e(TAG, "Failed to launch application", e);
            UnityBridge.notifyApplicationLaunchFailed(mSelectedDevice);
        }
    }

    /**
     * Registered for the custom namespace in startApplication; each incoming text goes unchanged
     * to UnityBridge.notifyRoomNumberFetched.
     */
    public final Cast.MessageReceivedCallback incomingMsgHandler = new Cast.MessageReceivedCallback() {

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace,
                                      String message) {
            Log.d(TAG, String.format("message namespace: %s message: %s", namespace, message));
            UnityBridge.notifyRoomNumberFetched(message);
        }
    };


    // Sends a text message to the receiver app on the custom namespace.
    public void sendMessage(String text) {
        Log.d(TAG, "send message");
        // Does nothing without a client; a failed send is only logged, by the result callback or
        // by the catch, and is not reported to UnityBridge.
        if (mApiClient != null) {
            try {
                Cast.CastApi.sendMessage(mApiClient,
                        namespace, text)
                        .setResultCallback(
                                new ResultCallback<Status>() {

                                    @Override
                                    public void onResult(Status result) {
                                        if (!result.isSuccess()) {
                                            Log
                                                    .e(TAG, "Sending message failed");
                                        }
                                    }
                                });
            } catch (Exception e) {
                Log.e(TAG, "Exception while sending message", e);
            }

        }
    }

    void terminateSessionOnMainThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                terminateSession();
            }
        });
    }
    /**
     * Disconnects from the current remote device.
     */
    void terminateSession() {
        Log.d(TAG, "TerminateSession.");
        // Stops the remote display service only if one is running; mApiClient is left as it is.
        if (CastRemoteDisplayLocalService.getInstance() != null) {
            CastRemoteDisplayLocalService.stopService();
        }
        mSelectedDevice = null;
    }

    String[] getNextCastDeviceListSection() {
        // Before the first scan there is no device manager, so the caller gets the marker-only
        // list that signals a finished, empty list.
        if (mCastDeviceManager == null) {
            Log.w(TAG, "Can't get the list of devices because the device manager is null.");
            return CastDeviceManager.EMPTY_DEVICE_LIST;
        }
        return mCastDeviceManager.getNextCastDeviceListSection();
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // Only logs; the session registers incomingMsgHandler on the namespace instead.
        Log.i("RIO",message);
    }

    /** Connection established and application is active */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "Jordan onConnected");
            // Seen when a teardown nulled the client between connect and this callback; then no
            // app is started.
            if (mApiClient == null) {
                // We got disconnected while this runnable was pending execution.
                Log.d(TAG, "onConnected: mApiClient=null");
            } else {
                 startApplication();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended");
            // Passes the current device, which may be null, to UnityBridge; the client is not torn
            // down here.
            UnityBridge.notifyAppDisconnected(mSelectedDevice);
        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e(TAG, "onConnectionFailed ");
            // Reports the failure, then clears the selection, which also drops the failed client.
            UnityBridge.notifyApplicationLaunchFailed(mSelectedDevice);
            setSelectedDevice(null);
        }
    }

    public void setCastVolume(float volume) {
        // Only a connected client is changed; in every other case, including exceptions, the
        // result is only logged and callers get no signal.
        if(mApiClient != null && mApiClient.isConnected()) {
            try {
                Cast.CastApi.setVolume(mApiClient, volume);
            } catch (Exception e) {
                Log.d("CastRDUnityService", "Unable to set volume", e);
            }
        } else {
            Log.e("CastRDUnityService", "Unable to set volume - API is not connected.");
        }
    }

    public double getCastVolume() {
        // -1.0 means no connected client or a failed read; otherwise the value comes from
        // Cast.CastApi.getVolume.
        double volume = -1.0;

        if(mApiClient != null && mApiClient.isConnected()) {
            try {
                volume = Cast.CastApi.getVolume(mApiClient);
            } catch (Exception e) {
                Log.d("CastRDUnityService", "Unable to get volume", e);
            }
        } else {
            Log.e("CastRDUnityService", "Unable to get volume - API is not connected.");
        }

        return volume;
    }

    void onCastDevicesUpdated() {
        // Reached from the CastDeviceManager handler only when no paged list transfer is in
        // progress.
        UnityBridge.notifyCastDeviceListUpdated();
    }

    private boolean checkRemoteDisplayIsSupported() {
        // Returns true only when Play Services reports SUCCESS; otherwise it shows the system
        // error notification and tells UnityBridge, passing the current device.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int availableResult = api.isGooglePlayServicesAvailable(mAppContext);
        if (availableResult != ConnectionResult.SUCCESS) {
            api.showErrorNotification(mAppContext, availableResult);
            UnityBridge.notifyPlayServiceUpdateRequired(mSelectedDevice);
            return false;
        }
        return true;
    }
}
