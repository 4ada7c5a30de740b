package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' API client, not Google's code: connect() connects each API on the
 * main thread, then calls onConnected, or onConnectionFailed when an API can't connect.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final Map<Api<Object>, Object> mApiOptions;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mConnectionFailedListeners;
    private final Map<Api<?>, Object> mConnections = new HashMap<>();
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApiOptions = builder.mApiOptions;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mConnectionFailedListeners = builder.mConnectionFailedListeners;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnecting || isConnected()) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mConnecting) {
                return; // disconnected meanwhile
            }
            mConnecting = false;
            for (Map.Entry<Api<Object>, Object> api : mApiOptions.entrySet()) {
                Object connection = api.getKey().connect(this, api.getValue());
                if (connection == null) {
                    disconnect();
                    for (OnConnectionFailedListener listener : mConnectionFailedListeners) {
                        // Every API that fails is reported as NETWORK_ERROR, whatever stopped it.
                        // Google's client passes on the actual cause.
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                    }
                    return;
                }
                mConnections.put(api.getKey(), connection);
            }
            for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        for (Map.Entry<Api<?>, Object> connection : mConnections.entrySet()) {
            connection.getKey().disconnect(connection.getValue());
        }
        mConnections.clear();
    }

    public boolean isConnected() {
        return !mConnections.isEmpty();
    }

    /** The connection that the API made for this client, or null while not connected. */
    public Object getConnection(Api<?> api) {
        return mConnections.get(api);
    }

    public static final class Builder {
        private final Context mContext;
        private final Map<Api<Object>, Object> mApiOptions = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api<?> api) {
            return addApi(api, null);
        }

        @SuppressWarnings("unchecked")
        public <O> Builder addApi(Api<O> api, O options) {
            mApiOptions.put((Api<Object>) api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        /**
         * A builder with no APIs still builds here, and connecting it calls onConnected while
         * isConnected stays false. Google's builder throws when no API was added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
