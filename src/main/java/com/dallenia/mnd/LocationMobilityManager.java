/*
 * Tracks whether the device is moving or stationary from fused location updates obtained through a
 * GoogleApiClient, and passes each fix and each state change to one LocationMobilityListener. The
 * constructor builds and connects the client, prepares the LocationRequest and registers a
 * MessageHandler with SystemActionListener. onConnected then starts updates if location service
 * and permission are both on, and connection failures or suspensions queue a reconnect through
 * that handler. Each accepted fix that has accuracy is broadcast as an intent and then compared
 * with the previous fix in RaiseMobilityStateChanged, which switches to MOBILE at once but to
 * STATIONARY only after a run of short moves. Stop cancels pending reconnects, disconnects the
 * client and unregisters the handler.
 */
package com.dallenia.mnd;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.concurrent.TimeUnit;

/**
 * Mobility handler using location services
 *
 */
public final class LocationMobilityManager implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOGTAG = "MNDLOG_JAVA_LOCATION_MOBILITY";
    /**
     * Static, so every instance shares it and getMobilityState can read it without an instance; it
     * starts as UNKNOWN and only RaiseMobilityStateChanged assigns it.
     */
    private static NetWiseConstants.MobilityState m_mobilityState = NetWiseConstants.MobilityState.UNKNOWN;
    private static final int PROVIDER_FUSED = 3;
    /**
     * Message code for reconnect requests, kept apart from code 0, which HandleMessage treats as
     * an Intent delivered through SystemActionListener.
     */
    private static final int CONNECT_GOOGLE_API = 405;

    private LocationRequest m_locationRequest = null;

    /**
     * Serves as both the request's smallest displacement and the cut-off in
     * RaiseMobilityStateChanged: a move strictly greater than it counts as mobile.
     */
    private int m_nDistanceThresholdForMobilityInMeters = 0;
    /**
     * Count of consecutive short moves; reset to 0 by any long move and capped at
     * m_nConsecutiveStationaryStateThreshold, so it cannot grow during a long stationary spell.
     */
    private int m_nStationaryStateCount = 0;
    private int m_nConsecutiveStationaryStateThreshold = 0; // Number of Stationary Events to wait for before firing Stationary Event.

    private LocationMobilityListener m_locationMobilityListener = null;
    private boolean m_bEnableCellBasedMobilityDetection = false;

    /**
     * Cached flags that gate onConnected and onLocationChanged; they are refreshed only in the
     * constructor and HandleMessage, never on each fix.
     */
    private boolean m_bLocationPermissionGranted = true;
    private boolean m_bLocationServiceEnabled = true;
    /**
     * The last-seen values let HandleMessage act only when a broadcast reports a real change, so
     * repeated broadcasts do not re-request or re-remove updates.
     */
    private boolean m_bLastLocationServiceState = true;
    private boolean m_bLastPermissionState = true;

    // Current location
    private Location m_currentLocation = null;
    /**
     * The reference fix that the next fix is measured against; seeded by the first fix and then
     * moved forward on every evaluation in RaiseMobilityStateChanged.
     */
    private Location m_previousLocation = null;

    private GoogleApiClient   m_gac = null;
    private MessageHandler m_handler = null;

    private MNDService m_mndService;

    /**
     * The abstract methods have package access, so only subclasses in this package can implement
     * them.
     */
    abstract public static class LocationMobilityListener {
        abstract void LocationChanged(Location location);
        abstract void MobilityStateChanged(NetWiseConstants.MobilityState state, Location location);
    }

    /**
     * CTR
     *
     * @param LocationSensitivityInMeters             Distance threshold to determine stationary or moving
     * @param LocationUpdateIntervalInMs              gps poll interval in ms
     * @param nLocationPollingIntervalForFastTrackingInMs fastest poll interval in ms
     * @param nConsecutiveStationaryStateThreshold    Number of Consecutive Stationary Events to be received before actually setting mobility state to stationary
     * @param bEnableCellBasedMobilityDetection       Flag to indicate if Cell Based mobility detection shall be enabled
     */
    LocationMobilityManager(
            int LocationSensitivityInMeters,
            int LocationUpdateIntervalInMs,
            int nLocationPollingIntervalForFastTrackingInMs,
            int nConsecutiveStationaryStateThreshold,
            boolean bEnableCellBasedMobilityDetection,
            LocationMobilityListener lml,
            MNDService mndService) {
        // The order matters: the listener and service must be set before the location checks and
        // the initial notification use them. connect() returns before connecting, so updates are
        // requested later in onConnected, not here.
        MNDLog.i(LOGTAG, "CTR:ENTER");

        m_locationMobilityListener = lml;
        m_mndService = mndService;

        // The last-state copies are seeded with the starting values, so the first broadcast in
        // HandleMessage triggers work only if it reports a different value.
        m_bLocationServiceEnabled = MNDService.isLocationEnabled(m_mndService);
        m_bLastLocationServiceState = m_bLocationServiceEnabled;

        // initialize state of missing permission
        m_bLocationPermissionGranted = m_mndService.isLocationPermissionGranted();
        m_bLastPermissionState = m_bLocationPermissionGranted;

        // The running count is m_nStationaryStateCount.
        m_nConsecutiveStationaryStateThreshold = nConsecutiveStationaryStateThreshold;
        m_gac = new GoogleApiClient.Builder(m_mndService)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
        m_gac.connect();

        m_bEnableCellBasedMobilityDetection = bEnableCellBasedMobilityDetection;
        // This flag is read only in ExecuteMobilityStateChanged, where it suppresses listener
        // notifications and the toast; location updates and broadcasts still run.
        if (m_bEnableCellBasedMobilityDetection) {
            MNDLog.i(LOGTAG, "ALGO_EvaluateMobility - Using CellID Algorithm for Mobility Detection");
        } else {
            MNDLog.i(LOGTAG, "ALGO_EvaluateMobility - Using FusedLocationProvider Algorithm for Mobility Detection");
        }

        m_locationRequest = LocationRequest.create();
        // With smallest displacement equal to the mobility threshold, the provider can withhold
        // fixes closer than that to the last delivered one.
        m_locationRequest.setSmallestDisplacement(LocationSensitivityInMeters);
        m_nDistanceThresholdForMobilityInMeters = LocationSensitivityInMeters;

        m_locationRequest.setInterval(LocationUpdateIntervalInMs);
        m_locationRequest.setFastestInterval(nLocationPollingIntervalForFastTrackingInMs);

        // The no-argument Handler binds to the constructing thread's Looper, so reconnects and
        // HandleMessage run on that thread.
        m_handler = new MessageHandler();

        // register currentlocation receiver
        SystemActionListener.getInstance().registerHandler(m_handler, 0);

        // Notify listeners of the initial mobility state
        ExecuteMobilityStateChanged(m_mobilityState, m_currentLocation);

        MNDLog.i(LOGTAG, "CTR:ALGO_DATA :- LocationSensitivityInMeters: " + LocationSensitivityInMeters);
        MNDLog.i(LOGTAG, "CTR:ALGO_DATA :- LocationUpdateIntervalInMs: " + LocationUpdateIntervalInMs);
        MNDLog.i(LOGTAG, "CTR:ALGO_DATA :- nLocationPollingIntervalForFastTrackingInMs: " + nLocationPollingIntervalForFastTrackingInMs);
        MNDLog.i(LOGTAG, "CTR:ALGO_DATA :- RequiredNumberOfRepeatedStationary events(m_nStationaryStateCount) :-" + m_nConsecutiveStationaryStateThreshold);

        MNDLog.i(LOGTAG, "CTR:Executing InitializeNWDLocationMobilityManager");
        MNDLog.i(LOGTAG, "CTR:EXIT");
    }

    /**
     * Updates start only when both cached flags are true; otherwise HandleMessage starts them once
     * the missing permission or service state changes.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        MNDLog.i(LOGTAG, "GoogleApiClient.onConnected()");

        // check if permission granted and service enabled
        if( m_bLocationServiceEnabled && m_bLocationPermissionGranted ) {
            // Request location updates
            processLocationRequest();
        }
    }

    /**
     * Every failure queues another attempt 10 seconds later, so retries continue until a connect
     * succeeds or Stop removes the pending message.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        MNDLog.e(LOGTAG, "GoogleApiClient.onConnectionFailed(" + result.getErrorMessage() + ")");
        m_handler.sendEmptyMessageDelayed(CONNECT_GOOGLE_API, TimeUnit.SECONDS.toMillis(10));
    }

    /**
     * A suspension reconnects at once through the handler rather than waiting.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        MNDLog.d(LOGTAG, "GoogleApiClient.onConnectionSuspended(" + cause + ")");
        m_handler.sendEmptyMessage(CONNECT_GOOGLE_API);
    }

    /**
     * Flow: log, drop the fix if the cached permission or service flag is off, seed the reference
     * fix, pass the fix to the listener, and, for fixes with accuracy, broadcast the fix and
     * evaluate mobility.
     */
    @Override
    public void onLocationChanged(Location location) {

        MNDLog.i(LOGTAG, "onLocationChanged:ENTER - Notification from OS");
        MNDLog.i(LOGTAG, "onLocationChanged: provider = " + location.getProvider());
        // Stays -1 when there are no extras or no satellite entry; the count is only logged, and
        // the broadcast below sends its own fixed value.
        int satellites = -1;
        Bundle bundle = location.getExtras();
        if (bundle != null) {
            // TODO : Find an alternate interface method in OS to retrieve satellite count.
            satellites = bundle.getInt("satellites", -1);
        }
        MNDLog.i(LOGTAG,
                "onLocationChanged(LocationReceivedFromCallback): Provider = " + location.getProvider() +
                        ", Latitude = " + location.getLatitude() +
                        ", Longitude = " + location.getLongitude() +
                        ", Accuracy = " + location.getAccuracy() +
                        ", Altitude = " + location.getAltitude() +
                        ", SatelliteCount = " + satellites +
                        ", Speed = " + location.getSpeed());

        // check if permissions have been revoked or location service is off
        if (!m_bLocationPermissionGranted || !m_bLocationServiceEnabled) {
            // The decision uses the cached flags, so a change only takes effect after
            // HandleMessage has processed the matching broadcast.
            MNDLog.i(LOGTAG, "onLocationChanged: Skipping when Location permission revoked or Location service disabled: m_bLocationPermissionGranted = " + m_bLocationPermissionGranted + ", m_bLocationServiceEnabled = " + m_bLocationServiceEnabled);
            return;
        }

        // The first fix becomes its own reference, so its distance is 0 and it counts as a short
        // move. m_currentLocation can also become null again when getCurrentLocation's lookup
        // returns null, which reseeds the reference.
        if (m_currentLocation == null || m_previousLocation == null) {
            MNDLog.i(LOGTAG, "onLocationChanged:- current_location was null");
            m_previousLocation = location;
        }
        m_currentLocation = location;

        MNDLog.i(LOGTAG, "Executing LocationChanged for listeners");
        // The listener gets every fix that passes the permission check, even one without accuracy
        // that skips the mobility evaluation.
        if (m_locationMobilityListener != null) {
            m_locationMobilityListener.LocationChanged(m_currentLocation);
        }

        MNDLog.i(LOGTAG,"onLocationChanged:- previous_location ( Lat = " + m_previousLocation.getLatitude() + " Lon = " + m_previousLocation.getLongitude() + " ) ");
        MNDLog.i(LOGTAG,"onLocationChanged:- current_location  ( Lat = " + m_currentLocation.getLatitude() + " Lon = " + m_currentLocation.getLongitude() + " ) ");

        // Broadcast the current location as an intent
        if (m_currentLocation.hasAccuracy()) {
            // Only fixes with accuracy are broadcast and evaluated; a fix without accuracy
            // replaces m_currentLocation but leaves m_previousLocation, so the next distance is
            // measured from the older fix.
            Intent intent = new Intent();
            intent.setAction("com.dallenia.netwise.CURRENT_LOCATION");
            intent.putExtra("latitude", m_currentLocation.getLatitude());
            intent.putExtra("longitude", m_currentLocation.getLongitude());
            intent.putExtra("accuracy", (int) m_currentLocation.getAccuracy());
            // This is the state before this fix is evaluated, because RaiseMobilityStateChanged
            // runs after the broadcast.
            intent.putExtra("mobilitystate", mobilityStateToInt(m_mobilityState));
            // Altitude and satellite count are fixed values, not taken from the fix; the second
            // pair is used when the service reports, at this moment, that permission is not
            // granted.
            int nAltitude = -999;
            int nSatelliteCount = -1;
            if ( ( m_mndService != null ) && ( !m_mndService.isLocationPermissionGranted() ) ) {
                nAltitude = -1000;
                nSatelliteCount = -2;
            }
            intent.putExtra("altitude", nAltitude);
            intent.putExtra("satellitecount", nSatelliteCount);
            intent.putExtra("locationtype", PROVIDER_FUSED);
            // Wall-clock time at sending, not the fix's own timestamp.
            intent.putExtra("time", System.currentTimeMillis());
            UtilityFuncs.SendBroadcast(m_mndService, intent);
            RaiseMobilityStateChanged();
        }
        MNDLog.i(LOGTAG, "onLocationChanged:EXIT - Notification from OS");
    }

    /**
     * Get the last known location. This may return null as it is possible that the hardware has
     * not yet had a chance to perform the location detection.
     *
     * @return Last known location
     */
    Location getCurrentLocation() {
        // Overwrites the cached fix with the provider's last location, which can be null. That
        // null then causes the next onLocationChanged to reseed the reference fix. If the provider
        // is unavailable or the client is disconnected, the cached value is returned unchanged.
        if (isLocationAvailable() && isApiConnected()) {
            try {
                m_currentLocation = LocationServices.FusedLocationApi.getLastLocation(m_gac);
            } catch (SecurityException ex) {
                MNDLog.e(LOGTAG,"getCurrentLocation(): SecurityException - missing required permission");
            }
        } else {
            MNDLog.w(LOGTAG,"getCurrentLocation(): Cannot query last known location as FusedLocationProvider is not available");
        }
        MNDLog.d(LOGTAG,"getCurrentLocation() returns " + m_currentLocation);
        return m_currentLocation;
    }

    /**
     * Return the current mobility state
     *
     * @return -1: unknown; 0: stationary; 1: mobile
     */
    public static int getMobilityState() {
        // Static, so it reports the shared state: -1 before any evaluation, then 0 or 1.
        return mobilityStateToInt(m_mobilityState);
    }

    /**
     * Check GoogleApiClient connection state
     *
     * @return true if connected, false otherwise
     */
    private boolean isApiConnected() {
        return (m_gac != null) && m_gac.isConnected();
    }

    /**
     * Check if provider has a valid location
     *
     * @return true if device has location, false otherwise
     */
    private boolean isLocationAvailable() {
        // Checks permission live through the service rather than using the cached flag. Every
        // failure path (no permission, no connection, a null result or a SecurityException)
        // returns false.
        boolean retVal = false;

        if (m_mndService.isLocationPermissionGranted()) {
            if (isApiConnected()) {
                try {
                    // pass Google API client and return boolean availability
                    LocationAvailability locAvail = LocationServices.FusedLocationApi.getLocationAvailability(m_gac);
                    if(locAvail != null) {
                        retVal = locAvail.isLocationAvailable();
                    } else {
                        MNDLog.e(LOGTAG, "getLocationAvailability() returned null");
                    }
                } catch (SecurityException ex) {
                    MNDLog.e(LOGTAG, "isLocationAvailable() lacking recent location update");
                }
            } else {
                MNDLog.e(LOGTAG, "GoogleApiClient is null or disconnected");
            }
        } else {
            MNDLog.e(LOGTAG, "isLocationAvailable() missing location permission");
        }
        MNDLog.d(LOGTAG,"isLocationAvailable() returning " + retVal);
        return retVal;
    }

    /**
     * Stop FLP stuff
     */
    public void Stop() {
        // Pending reconnects are removed first, so a delayed CONNECT_GOOGLE_API cannot reconnect
        // the client after it is disconnected here.
        MNDLog.i(LOGTAG, "Stop()");
        m_handler.removeMessages(CONNECT_GOOGLE_API);
        if (isApiConnected() || (m_gac != null && m_gac.isConnecting())) {
            m_gac.disconnect();
        }
        SystemActionListener.getInstance().unregisterHandler(m_handler);
    }

    /**
     * Convert MobilityState value to integer
     * @param state The MobilityState enum value
     * @return Integer value of MobilityState
     */
    private static int mobilityStateToInt(NetWiseConstants.MobilityState state) {
        // Both UNKNOWN and any other value not listed map to -1.
        int retval = -1;

        switch(state) {
            case STATIONARY:
                retval = 0;
                break;
            case MOBILE:
                retval = 1;
                break;
            default:
                retval = -1;
                break;
        }

        return retval;
    }

    /**
     * A null location is replaced by an empty Location so listeners never get null; the
     * constructor takes this path, sending the initial UNKNOWN state with that placeholder. The
     * toast is shown on each notification when cell-based detection is off.
     */
    private void ExecuteMobilityStateChanged(NetWiseConstants.MobilityState state, Location current_location) {

        if (current_location == null) {
            current_location = new Location("dummy");
        }

        if (!m_bEnableCellBasedMobilityDetection) {
            MNDLog.i(LOGTAG, "Executing MobilityStateChanged for listeners");
            if (m_locationMobilityListener != null) {
                m_locationMobilityListener.MobilityStateChanged(state, current_location);
            }

            MNDLog.i(LOGTAG,"ALGO_Type_Location Mobility State is " + state.name());
            Toast.makeText(m_mndService, "MobilityState: " + state.name(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the distance in meters via distanceTo; a missing fix gives 0, which
     * RaiseMobilityStateChanged treats as a short move.
     */
    private double GetDistance(Location l1, Location l2) {
        double dist;

        if ((l1 == null) || (l2 == null)) {
            MNDLog.i(LOGTAG, "GetDistance:- One of the location values is null");
            dist = 0;
        } else {
            MNDLog.i(LOGTAG, "GetDistance:- Location 1 is " + l1.toString());
            MNDLog.i(LOGTAG, "GetDistance:- Location 2 is " + l2.toString());
            dist = l1.distanceTo(l2);
        }
        return dist;
    }

    // Generic Message Handler For CurrentLocation related messages.
    private void HandleMessage(Message message) {
        // Handles two inputs: what 0 carries an Intent about the location permission or the
        // location mode, and CONNECT_GOOGLE_API retries the connection.
        switch (message.what) {
            case 0: // in this case, message.obj is an Intent
                Intent intent = (Intent)message.obj;
                if (intent.getAction().equals("com.dallenia.netwise.CURRENT_LOCATION_ON_OFF_STATE")) {
                    // Only the presence of the extra matters; the new permission value is read
                    // from the service, not from the extra.
                    if (intent.hasExtra("location_permission_state")) {
                        // update permission status
                        m_bLocationPermissionGranted = m_mndService.isLocationPermissionGranted();

                        // The cached flag is updated on every such broadcast, but updates are
                        // started or stopped only when the value differs from the last one seen.
                        MNDLog.i(LOGTAG, "HandleMessage: Location Permission state changed to " + m_bLocationPermissionGranted);

                        // check state change before initiating FLP updates
                        if( m_bLastPermissionState != m_bLocationPermissionGranted ) {
                            // update state
                            m_bLastPermissionState = m_bLocationPermissionGranted;

                            // check if service enabled and permission granted
                            if (m_bLocationPermissionGranted && m_bLocationServiceEnabled) {
                                MNDLog.i(LOGTAG, "Location permission granted - initiating FLP updates");
                                processLocationRequest();
                            } else {
                                MNDLog.i(LOGTAG, "Location permission revoked - halting FLP updates");
                                StopListeningForLocationChange();
                            }
                        }
                    }
                } else if(intent.getAction().equals(LocationManager.MODE_CHANGED_ACTION)){
                    // Each mode change reads the service state again; the cached flag is updated
                    // even when the value is unchanged.
                    m_bLocationServiceEnabled = MNDService.isLocationEnabled(m_mndService);
                    MNDLog.i(LOGTAG, "HandleMessage: " + LocationManager.MODE_CHANGED_ACTION + " Value: " + m_bLocationServiceEnabled);
                    // check state change before initiating FLP updates
                    if( m_bLastLocationServiceState != m_bLocationServiceEnabled ) {
                        // update state
                        m_bLastLocationServiceState = m_bLocationServiceEnabled;

                        // check if permission granted and service enabled
                        if (m_bLocationPermissionGranted && m_bLocationServiceEnabled) {
                            MNDLog.i(LOGTAG, "Location service enabled - initiating FLP updates");
                            processLocationRequest();
                        } else {
                            MNDLog.i(LOGTAG, "Location service disabled - halting FLP updates");
                            StopListeningForLocationChange();
                        }

                        // Broadcast new intent only if location mode has changed
                        Intent loc_intent = new Intent();
                        // Uses the same action handled above but carries no permission extra, so
                        // if it comes back through this handler it is ignored.
                        loc_intent.setAction("com.dallenia.netwise.CURRENT_LOCATION_ON_OFF_STATE");
                        loc_intent.putExtra("location_mode_state",m_bLocationServiceEnabled);
                        UtilityFuncs.SendBroadcast(m_mndService, loc_intent);
                    }
                }
                break;

            // Reached from onConnectionFailed after a 10 second delay and from
            // onConnectionSuspended at once.
            case CONNECT_GOOGLE_API:
                MNDLog.i(LOGTAG, "HandleMessage: Handling CONNECT_GOOGLE_API");
                if (m_gac != null) {
                    MNDLog.i(LOGTAG, "Issuing GoogleApiClient.connect()");
                    m_gac.connect();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Example with a 50 m threshold and a stationary threshold of 3: a move of 80 m sets MOBILE
     * and resets the count; moves of 10, 20 and 5 m give counts 1, 2 and 3, and only the third
     * sets STATIONARY. Later short moves stay capped at 3, and the next move over 50 m makes the
     * state MOBILE again. With a stationary threshold of 1 or less, the first short move is
     * enough.
     */
    private void RaiseMobilityStateChanged() {

        double current_dist;

        MNDLog.i(LOGTAG,"ENTER:- RaiseMobilityStateChanged");

        current_dist = GetDistance(m_currentLocation, m_previousLocation);
        // The reference moves on every evaluation, so each distance covers only one step; a run of
        // steps each within the threshold never triggers MOBILE, however far the device goes in
        // total.
        m_previousLocation = m_currentLocation;

        MNDLog.i(LOGTAG,"RaiseMobilityStateChanged:- Distance Threshold calculated = " + current_dist + " Meters");

        // Strictly greater: a move exactly equal to the threshold counts as stationary.
        if (current_dist > m_nDistanceThresholdForMobilityInMeters) {
            m_nStationaryStateCount = 0;
            if (m_mobilityState != NetWiseConstants.MobilityState.MOBILE) {
                m_mobilityState = NetWiseConstants.MobilityState.MOBILE;
                ExecuteMobilityStateChanged(m_mobilityState, m_currentLocation);
                MNDLog.i(LOGTAG,"RaiseMobilityStateChanged:- m_mobilityState set to MobilityState.MOBILE");
            } else {
                MNDLog.i(LOGTAG,"RaiseMobilityStateChanged:- MobilityState.MOBILE REPEATING.");
            }
        } else {
            // This If check & incrementing state count is done in order to ensure that the configured number of
            // consecutive stationary events are received before a mobility stationary event is fired.
            m_nStationaryStateCount++;
            if (m_nStationaryStateCount >= m_nConsecutiveStationaryStateThreshold) {
                // Capping keeps the counter from overflowing during long stationary periods; the
                // state notification fires only on the change, not on repeats.
                m_nStationaryStateCount = m_nConsecutiveStationaryStateThreshold;
                MNDLog.i(LOGTAG,"RaiseMobilityStateChanged:- MobilityState.STATIONARY, m_nStationaryStateCount = " + m_nStationaryStateCount);
                if (m_mobilityState != NetWiseConstants.MobilityState.STATIONARY) {
                    m_mobilityState = NetWiseConstants.MobilityState.STATIONARY;
                    MNDLog.i(LOGTAG,"RaiseMobilityStateChanged:- m_mobilityState set to MobilityState.STATIONARY");
                    ExecuteMobilityStateChanged(m_mobilityState, m_currentLocation);
                } else {
                    MNDLog.i(LOGTAG,"RaiseMobilityStateChanged:- MobilityState.STATIONARY REPEATING.");
                }
            } else {
                MNDLog.i(LOGTAG, "RaiseMobilityStateChanged:- Skipping Executing  m_locationMobilityListener.MobilityStateChanged Notification  as m_nStationaryStateCount = " + m_nStationaryStateCount);
            }
        }
        MNDLog.i(LOGTAG,"EXIT:- RaiseMobilityStateChanged");

    }

    /**
     * Does nothing unless the client is connected.
     */
    void StopListeningForLocationChange() {
        MNDLog.i(LOGTAG, "StopListeningForLocationChange()");
        if (isApiConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(m_gac, this);
        } else {
            MNDLog.e(LOGTAG, "StopListeningForLocationChange: Skipping since m_gac is null or disconnected");
        }
    }

    /**
     * Requests updates with this object as the listener, the same one
     * StopListeningForLocationChange removes. The SecurityException covers permission being
     * revoked after the cached flag was last refreshed.
     */
    private void processLocationRequest() {
        MNDLog.i(LOGTAG, "processLocationRequest()");
        // ensure Google API is connected
        if (isApiConnected()) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(m_gac, m_locationRequest, this);
            } catch (SecurityException ex) {
                MNDLog.e(LOGTAG, "processLocationRequest: Security Exception, missing permission");
            }

        } else {
            MNDLog.e(LOGTAG, "processLocationRequest: Skipping since m_gac is null or disconnected");
        }
    }

    // Implements handler object for receiving messages from the system
    class MessageHandler extends Handler {

        /**
         * Delegates to the outer instance first; the base Handler implementation called afterwards
         * does nothing.
         */
        @Override
        public void handleMessage(Message message) {
            LocationMobilityManager.this.HandleMessage(message);
            super.handleMessage(message);
        }
    } // class MessageHandler ==================================
}
