package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for a Chromecast device on the local network and the receiver app it runs, not Google's
 * code nor a device: the host puts it on the network and takes it off. While it is on, the MediaRouter
 * stand-in lists a route for it and Cast.API connects to it. Its receiver app gives each session it
 * launches a room number and answers the message "roomNumber" with it.
 */
public final class StandInChromecast {
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_NETWORK_ERROR = 7;
    private static final int STATUS_APPLICATION_NOT_RUNNING = 2005;
    private static final String ROOM_NUMBER_REQUEST = "roomNumber";

    private static final Map<String, StandInChromecast> sNetwork = new HashMap<>();
    private static final Random sRandom = new Random();

    private final CastDevice mDevice;
    private final MediaRouter.RouteInfo mRoute;
    private final List<Connection> mConnections = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mApplicationId;
    private String mSessionId;
    private String mRoomNumber;
    private double mVolume = 1.0;

    public StandInChromecast(String deviceId, String friendlyName, String description) {
        mDevice = new CastDevice(deviceId);
        Bundle extras = new Bundle();
        mDevice.putInBundle(extras);
        mRoute = new MediaRouter.RouteInfo("cast-route:" + deviceId, friendlyName, description, extras,
                CastMediaControlIntent.CATEGORY_CAST, "android.media.intent.category.REMOTE_PLAYBACK");
    }

    public String getRouteId() {
        return mRoute.getId();
    }

    /** The room number of the running session, or null while no app runs. */
    public String getRoomNumber() {
        return mRoomNumber;
    }

    public void joinNetwork() {
        sNetwork.put(mDevice.getDeviceId(), this);
        MediaRouter.publishRoute(mRoute, true);
    }

    /** The senders lose their connection: those in the app hear of it with a network error. */
    public void leaveNetwork() {
        sNetwork.remove(mDevice.getDeviceId());
        MediaRouter.publishRoute(mRoute, false);
        disconnectSenders(STATUS_NETWORK_ERROR);
        mConnections.clear();
    }

    /** The receiver app stops by itself with the given status code. */
    public void stopApplication(int statusCode) {
        mApplicationId = null;
        mSessionId = null;
        mRoomNumber = null;
        disconnectSenders(statusCode);
    }

    private void disconnectSenders(int statusCode) {
        for (Connection connection : mConnections) {
            if (connection.mJoined) {
                connection.mJoined = false;
                mMainHandler.post(() -> connection.mListener.onApplicationDisconnected(statusCode));
            }
        }
    }

    static Connection connect(CastDevice device, Cast.Listener listener) {
        StandInChromecast chromecast = sNetwork.get(device.getDeviceId());
        if (chromecast == null) {
            return null;
        }
        Connection connection = chromecast.new Connection(listener);
        chromecast.mConnections.add(connection);
        return connection;
    }

    /** One sender's connection to this device. */
    final class Connection {
        private final Cast.Listener mListener;
        private final Map<String, Cast.MessageReceivedCallback> mMessageCallbacks = new HashMap<>();
        private boolean mJoined;

        private Connection(Cast.Listener listener) {
            mListener = listener;
        }

        Cast.ApplicationConnectionResult launch(String applicationId, boolean relaunchIfRunning) {
            boolean launched = relaunchIfRunning || !applicationId.equals(mApplicationId);
            if (launched) {
                if (mApplicationId != null) {
                    stopApplication(STATUS_SUCCESS);
                }
                mApplicationId = applicationId;
                mSessionId = UUID.randomUUID().toString();
                mRoomNumber = Integer.toString(1000 + sRandom.nextInt(9000));
            }
            return joined(launched);
        }

        Cast.ApplicationConnectionResult join(String applicationId) {
            if (!applicationId.equals(mApplicationId)) {
                return new Cast.ApplicationConnectionResult(new Status(STATUS_APPLICATION_NOT_RUNNING), null, null,
                        null, false);
            }
            return joined(false);
        }

        private Cast.ApplicationConnectionResult joined(boolean wasLaunched) {
            mJoined = true;
            return new Cast.ApplicationConnectionResult(new Status(STATUS_SUCCESS), getApplicationMetadata(),
                    getApplicationStatus(), mSessionId, wasLaunched);
        }

        String getApplicationStatus() {
            return mApplicationId == null ? null : "Room " + mRoomNumber;
        }

        ApplicationMetadata getApplicationMetadata() {
            return mJoined ? new ApplicationMetadata(mApplicationId) : null;
        }

        void leave() {
            mJoined = false;
        }

        void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) {
            mMessageCallbacks.put(namespace, callbacks);
        }

        Status sendMessage(String namespace, String message) {
            if (!mJoined) {
                return new Status(STATUS_APPLICATION_NOT_RUNNING);
            }
            Cast.MessageReceivedCallback callbacks = mMessageCallbacks.get(namespace);
            if (ROOM_NUMBER_REQUEST.equals(message) && callbacks != null) {
                String roomNumber = mRoomNumber;
                mMainHandler.post(() -> callbacks.onMessageReceived(mDevice, namespace, roomNumber));
            }
            return new Status(STATUS_SUCCESS);
        }

        void setVolume(double volume) {
            mVolume = volume;
            for (Connection connection : mConnections) {
                mMainHandler.post(connection.mListener::onVolumeChanged);
            }
        }

        double getVolume() {
            return mVolume;
        }

        void close() {
            mConnections.remove(this);
        }
    }
}
