// Stand-in for Google Play services' FusedLocationProviderApi (Play services can't be had in this
// build). It hands on to Android's LocationManager: updates come from every enabled provider but
// "passive", the last location is the newest the providers know, and a location is available
// while such a provider is enabled. A missing location permission surfaces as LocationManager's
// SecurityException.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static List<String> providers(LocationManager lm) {
        List<String> result = new ArrayList<>(lm.getProviders(true));
        result.remove(LocationManager.PASSIVE_PROVIDER);
        return result;
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = client.getLocationManager();
        Location best = null;
        for (String provider : providers(lm)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        return new LocationAvailability(!providers(client.getLocationManager()).isEmpty());
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager lm = client.getLocationManager();
        android.location.LocationListener relay = listeners.get(listener);
        if (relay == null) {
            relay = listener::onLocationChanged;
            listeners.put(listener, relay);
            client.addRelay(relay);
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        for (String provider : providers(lm)) {
            lm.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, relay, looper);
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = listeners.remove(listener);
        if (relay != null) {
            client.getLocationManager().removeUpdates(relay);
            client.removeRelay(relay);
        }
    }
}
