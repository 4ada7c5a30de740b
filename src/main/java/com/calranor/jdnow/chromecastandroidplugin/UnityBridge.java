package com.calranor.jdnow.chromecastandroidplugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.unity3d.player.UnityPlayer;

/**
 * Java companion for the UnityBridge called from Unity C#.
 * <p>
 * It relays calls from Unity to the unique CastConnectionManager on the main thread, and sends callbacks back to
 * Unity through UnitySendMessage.
 * <p>
 * There is a naming convention for the methods called from Unity: they start with _native_ to be easily
 * identified.
 */
public class UnityBridge
{
    private static final String TAG = "UnityBridge";

    /**
     * Name of the GameObject invoked to perform callbacks, provided through _native_startScan.
     */
    private static String sCallbackGameObjectName = null;

    //
    //
    // NATIVE METHODS CALLED FROM UNITY
    //
    //

    /**
     * Sets the cast app id and the callback object name, then starts scanning for cast devices.
     *
     * @param castAppId Id of the cast application
     */
    public static void _native_startScan(String castAppId, String callbackGameObjectName) {
        // Initialization runs before the argument checks, so even a rejected call creates the
        // CastConnectionManager.
        Log.d(TAG, "StartScan. Setting the cast app id to " + castAppId);

        // First use must initialize.
        initializeIfNeeded();

        // Either empty argument returns before anything is stored, so an earlier valid app id and
        // callback name stay in effect.
        if (TextUtils.isEmpty(castAppId)) {
            Log.d(TAG, "Cannot start scan, castAppId was empty.");
            return;
        }

        if (TextUtils.isEmpty(callbackGameObjectName)) {
            Log.d(TAG, "Cannot start scan, callbackGameObjectName was empty.");
            return;
        }

        CastConnectionManager cast_connection_manager = CastConnectionManager.getInstance();

        cast_connection_manager.setCastAppId(castAppId);

        // Used by every callback sent to Unity.
        sCallbackGameObjectName = callbackGameObjectName;

        // Runs last, after the app id and callback name are stored, so any notification sent once
        // scanning begins already has a target object.
        cast_connection_manager.startScanOnMainThread();
    }

    /**
     * Full teardown: ends the session, stops scanning, then stops the receiver application, in
     * that order.
     */
    public static void _native_teardownRemoteSession() {
        Log.d(TAG, "Stopping the remote display service as requested by Unity");

        // Initializes in case _native_startScan was not called first.
        initializeIfNeeded();

        CastConnectionManager cast_connection_manager = CastConnectionManager.getInstance();
        cast_connection_manager.terminateSessionOnMainThread();
        cast_connection_manager.stopScanOnMainThread();
        cast_connection_manager.stopApplicationOnMainThread();
    }

    /**
     * Lighter than _native_teardownRemoteSession: only the receiver application is stopped, while
     * the session and scanning are left as they are.
     */
    public static void _native_stopRemoteSession() {
        Log.d(TAG, "Stopping the current remote  session as requested by Unity.");
        initializeIfNeeded();
        CastConnectionManager.getInstance().stopApplicationOnMainThread();
    }

    /**
     * Meant to be called after Unity receives _callback_OnCastDevicesUpdated.
     */
    public static String[] _native_getCastDevices() {
        Log.d(TAG, "Fetching routes.");
        initializeIfNeeded();
        return CastConnectionManager.getInstance().getNextCastDeviceListSection();
    }

    public static void _native_selectCastDevice(String selected_route_id) {
        Log.d(TAG, "Route selected: " + selected_route_id);
        initializeIfNeeded();
        CastConnectionManager.getInstance().selectRouteOnMainThread(selected_route_id);
    }

    /**
     * The volume arrives as a float but is reported back to Unity as a double by
     * _native_getCastVolume and notifyVolumeChanged.
     */
    public static void _native_setCastVolume(float volume) {
        Log.e(TAG, "Setting volume to: " + volume);
        initializeIfNeeded();
        CastConnectionManager cast_connection_manager = CastConnectionManager.getInstance();
        if (cast_connection_manager != null)
            cast_connection_manager.setCastVolume(volume);
    }

    /**
     * Unlike the other entry points, this and the next two queries do not call initializeIfNeeded;
     * while no manager exists they return 0 or false.
     */
    public static int _native_get_DeviceCount() {
        int deviceCount = 0;
        CastConnectionManager cast_connection_manager = CastConnectionManager.getInstance();
        if (cast_connection_manager != null) {
            Log.e(TAG, "Device count is: " + cast_connection_manager.deviceCount());
            deviceCount = cast_connection_manager.deviceCount();
        }
        return deviceCount;
    }

    public static boolean _native_has_foundDevices() {
        boolean ret = false;
        CastConnectionManager cast_connection_manager = CastConnectionManager.getInstance();
        if (cast_connection_manager != null) {
            ret = cast_connection_manager.hasFoundDevices();
        }
        return ret;
    }

    public static boolean _native_has_IsConnectedToApp() {
        boolean ret = false;
        CastConnectionManager cast_connection_manager = CastConnectionManager.getInstance();
        if (cast_connection_manager != null) {
            ret = cast_connection_manager.isConnectedToApp();
        }
        return ret;
    }

    public static double _native_getCastVolume() {
        Log.e(TAG, "Getting volume");
        initializeIfNeeded();
        CastConnectionManager cast_connection_manager = CastConnectionManager.getInstance();
        if (cast_connection_manager != null)
            return cast_connection_manager.getCastVolume();
        // Reached only when the manager is still missing after initialization, so -1.0 means no
        // manager rather than a real volume.
        return -1.0;
    }

    //
    //
    // CALLBACK METHODS CALLED FROM JAVA
    //
    //

    /**
     * Notifies Unity of an update in the Cast devices list. The list can then be fetched with _native_getCastDevices.
     */
    public static void notifyCastDeviceListUpdated() {
        Log.d(TAG, "Notify Routes updated!");
        // Callbacks sent before _native_startScan has stored a name are dropped with only a
        // warning, not queued.
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
        } else {
            // The payload is empty: Unity only learns that the list changed and must fetch it
            // through _native_getCastDevices.
            UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnCastDevicesUpdated", "");
        }
    }

    public static void notifyVolumeChanged(double volume) {
        Log.d(TAG, "Notify volume updated!");
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
        } else {
            // Unity receives the volume as text, e.g. 0.5 arrives as "0.5".
            UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnVolumeUpdated", Double.toString(volume));
        }
    }

    /**
     * Notifies Unity that the app was successfully launched on the receiver. The receiver Id is passed as a string.
     */
    public static void notifyApplicationLaunchedSuccessfully(CastDevice selectedDevice) {

        Log.d(TAG, "Notified Unity of RD session start.");

        // A null device drops the message before the callback name is even checked.
        if (selectedDevice == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        String selected_device_id = selectedDevice.getDeviceId();

        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppSuccessfullyLaunched", selected_device_id);
    }

    /**
     * Notifies Unity that the app failed to launch on the receiver. The receiver Id is passed as a string.
     */
    public static void notifyApplicationLaunchFailed(CastDevice selectedDevice) {

        Log.d(TAG, "Notified Unity of RD session start.");

        if (selectedDevice == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        String selected_device_id = selectedDevice.getDeviceId();

        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppFailedLaunched", selected_device_id);
    }

    /**
     * Notifies Unity that a room number was fetched.
     */
    public static void notifyRoomNumberFetched(String extra_data) {
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnRoomNumberFetched", extra_data);
    }

    /**
     * Notifies Unity that the session connection failed because of a Google Play Service outdated error.
     */
    public static void notifyPlayServiceUpdateRequired(CastDevice selectedDevice) {
        Log.d(TAG, "Notified Unity of Play Service update required");

        if (selectedDevice == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        String selected_device_id = selectedDevice.getDeviceId();
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnPlayServicesUpdateRequired", selected_device_id);
    }

    /**
     * Notifies Unity of an external disconnection of the Application.
     */
    public static void notifyAppDisconnected(CastDevice selectedDevice) {
        Log.d(TAG, "Notified Unity of App disconnection");

        if (selectedDevice == null) {
            Log.d(TAG, "Selected device was null.");
            return;
        }

        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        String selected_device_id = selectedDevice.getDeviceId();
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppDisconnected", selected_device_id);
    }

    public static void notifyAppDisconnected(String extra_data) {
        // Uses the same Unity callback as the CastDevice overload, with extra_data sent as given
        // in place of a device id.
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnAppDisconnected", extra_data);
    }

    public static void notifyError(int error_code, String extra_data) {
        if (sCallbackGameObjectName == null) {
            Log.w(TAG, "Can't notify Unity because there is no callback object name set.");
            return;
        }

        // The payload is "<code>:<extra_data>", e.g. error_code 1 with "abc" gives "1:abc", and a
        // null extra_data gives "1:null".
        UnityPlayer.UnitySendMessage(sCallbackGameObjectName, "_callback_OnCastError", (error_code + ":" + extra_data));
    }

    /**
     * Convenience method to initialize the CastConnectionManager with the current Unity activity if it doesn't exist
     * yet.
     */
    private static void initializeIfNeeded() {
        // init runs only while getInstance returns null, so the manager stays bound to the
        // activity current at first use.
        Activity activity = UnityPlayer.currentActivity;

        CastConnectionManager cast_connection_manager = CastConnectionManager.getInstance();
        if (cast_connection_manager == null) {
            CastConnectionManager.init(activity);
        }
    }
}
