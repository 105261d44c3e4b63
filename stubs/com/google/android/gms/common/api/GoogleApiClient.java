// Stand-in for Google Play services' GoogleApiClient (Play services can't be had in this build).
// Connecting needs only Android's own LocationManager, which does the location work here: the
// callbacks are posted to the main looper once the connection is made (a moment later, as the
// connection to the Play services process takes), onConnected when the device has a
// LocationManager, onConnectionFailed (SERVICE_MISSING) when it has none.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder config;
    private static final long CONNECT_MILLIS = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected = false;
    private volatile boolean connecting = false;
    private final List<android.location.LocationListener> relays = new ArrayList<>();

    private GoogleApiClient(Builder builder) {
        this.config = builder;
    }

    public void connect() {
        connecting = true;
        handler.postDelayed(() -> {
            connecting = false;
            if (connected) {
                return;
            }
            if (getLocationManager() != null) {
                connected = true;
                for (ConnectionCallbacks cb : config.callbacks) {
                    cb.onConnected(null);
                }
            } else {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING, "no LocationManager on this device");
                for (OnConnectionFailedListener l : config.failedListeners) {
                    l.onConnectionFailed(result);
                }
            }
        }, CONNECT_MILLIS);
    }

    /** Ends the connection and the location updates requested through this client. */
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connecting = false;
        connected = false;
        synchronized (relays) {
            for (android.location.LocationListener relay : relays) {
                getLocationManager().removeUpdates(relay);
            }
            relays.clear();
        }
    }

    /** Records a LocationManager listener registered for this client, for disconnect(). */
    public void addRelay(android.location.LocationListener relay) {
        synchronized (relays) {
            relays.add(relay);
        }
    }

    public void removeRelay(android.location.LocationListener relay) {
        synchronized (relays) {
            relays.remove(relay);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The LocationManager the location APIs of this client hand on to. */
    public LocationManager getLocationManager() {
        return (LocationManager) config.context.getSystemService(Context.LOCATION_SERVICE);
    }
}
