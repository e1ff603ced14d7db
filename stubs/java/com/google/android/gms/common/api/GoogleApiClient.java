/*
 * Stand-in for Google Play services common (com.google.android.gms.common.api, play-services-base),
 * written from this app's calls, not the real library. No Google service is bound: connecting checks
 * that the Android system services behind the added APIs exist (LocationManager for
 * LocationServices.API).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client for the added APIs. connect() is asynchronous like the real one: its outcome reaches the
 * callbacks on the main thread, onConnected(null) or onConnectionFailed.
 */
public class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This client never calls it, since it holds no service connection that can drop; Play
         * services calls it when its connection to the service is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private volatile int state = STATE_DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.apis = new ArrayList<Api>(builder.apis);
        this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        this.connectionFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.connectionFailedListeners);
    }

    /**
     * Starts connecting unless connected or connecting already.
     */
    public void connect() {
        if (state != STATE_DISCONNECTED) {
            return;
        }
        state = STATE_CONNECTING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishConnecting();
            }
        });
    }

    public void disconnect() {
        state = STATE_DISCONNECTED;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    /**
     * The (application) context the client was built with.
     */
    public Context getContext() {
        return context;
    }

    private void finishConnecting() {
        // A disconnect() before this ran cancels the connection.
        if (state != STATE_CONNECTING) {
            return;
        }
        for (Api api : apis) {
            if (context.getSystemService(api.getSystemService()) == null) {
                Log.w(TAG, "Cannot connect, no system service [api, service]: [" + api + ", " + api.getSystemService() + "]");
                state = STATE_DISCONNECTED;
                ConnectionResult result = new ConnectionResult(ConnectionResult.API_UNAVAILABLE);
                for (OnConnectionFailedListener listener : connectionFailedListeners) {
                    listener.onConnectionFailed(result);
                }
                return;
            }
        }
        state = STATE_CONNECTED;
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

        /**
         * Keeps the application context, so that listeners registered through the client do not
         * hold an activity.
         */
        public Builder(Context context) {
            Context applicationContext = context.getApplicationContext();
            this.context = applicationContext != null ? applicationContext : context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            // An empty API list is accepted and then always connects, while the Play services
            // builder throws IllegalArgumentException when no API was added.
            return new GoogleApiClient(this);
        }
    }
}
