package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Stand-in for Google Cast's sender API, not Google's code: Cast.API connects a client to the
 * stand-in Chromecast of its options, and CastApi reaches that device's receiver app.
 */
public final class Cast {
    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API") {
        @Override
        public Object connect(GoogleApiClient client, CastOptions options) {
            return StandInChromecast.connect(options.mDevice, options.mListener);
        }

        @Override
        public void disconnect(Object connection) {
            ((StandInChromecast.Connection) connection).close();
        }
    };

    public static final CastApi CastApi = new CastApi();

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public static final class CastOptions {
        final CastDevice mDevice;
        final Listener mListener;

        private CastOptions(CastDevice device, Listener listener) {
            mDevice = device;
            mListener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(new CastOptions(device, listener));
        }

        public static final class Builder {
            private final CastOptions mOptions;

            private Builder(CastOptions options) {
                mOptions = options;
            }

            public CastOptions build() {
                return mOptions;
            }
        }
    }

    public static final class ApplicationConnectionResult {
        private final Status mStatus;
        private final ApplicationMetadata mApplicationMetadata;
        private final String mApplicationStatus;
        private final String mSessionId;
        private final boolean mWasLaunched;

        ApplicationConnectionResult(Status status, ApplicationMetadata applicationMetadata, String applicationStatus,
                String sessionId, boolean wasLaunched) {
            mStatus = status;
            mApplicationMetadata = applicationMetadata;
            mApplicationStatus = applicationStatus;
            mSessionId = sessionId;
            mWasLaunched = wasLaunched;
        }

        public Status getStatus() {
            return mStatus;
        }

        public ApplicationMetadata getApplicationMetadata() {
            return mApplicationMetadata;
        }

        public String getApplicationStatus() {
            return mApplicationStatus;
        }

        public String getSessionId() {
            return mSessionId;
        }

        public boolean getWasLaunched() {
            return mWasLaunched;
        }
    }

    public static final class CastApi {
        private static StandInChromecast.Connection connection(GoogleApiClient client) {
            Object connection = client.getConnection(API);
            if (connection == null) {
                throw new IllegalStateException("GoogleApiClient is not connected to a Cast device.");
            }
            return (StandInChromecast.Connection) connection;
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, LaunchOptions options) {
            // The launch happens during this call, and the PendingResult only delays handing the
            // result to the main thread. Google's API performs the launch in the background.
            return new PendingResult<>(connection(client).launch(applicationId, options.getRelaunchIfRunning()));
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client,
                String applicationId) {
            return new PendingResult<>(connection(client).join(applicationId));
        }

        public String getApplicationStatus(GoogleApiClient client) {
            return connection(client).getApplicationStatus();
        }

        /** Null while the client has joined no running app; throws while the client is not connected. */
        public ApplicationMetadata getApplicationMetadata(GoogleApiClient client) {
            return connection(client).getApplicationMetadata();
        }

        public PendingResult<Status> leaveApplication(GoogleApiClient client) {
            connection(client).leave();
            // Success is reported whatever happened, even when no app was joined. Google's API
            // reports the result the device gives.
            return new PendingResult<>(new Status(0));
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            connection(client).setMessageReceivedCallbacks(namespace, callbacks);
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<>(connection(client).sendMessage(namespace, message));
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            connection(client).setVolume(volume);
        }

        public double getVolume(GoogleApiClient client) {
            return connection(client).getVolume();
        }
    }
}
