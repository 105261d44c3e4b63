package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dallenia.analytics.AnalyticsReportingData;
import com.dallenia.analytics.Technology;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

/*
*
* LocationEventManager - class used to handle location intents and send location related notifications
* This module is responsible for sending the location change notifications through the event engine wrapper
*
*/
class LocationEventManager
{
	private final String TAG = "MNDLOG_JAVA_LOC_EVT_MGR";
	private Context m_context = null;
	private LocationData m_locationData = new LocationData();
	private ISMEventEngineWrapper m_wrapper = null;

    class MessageHandler extends Handler
    {
        @Override
        public void handleMessage (Message msg)
        {
			HandleMessage(msg);
            super.handleMessage (msg);
        }
    }

	LocationEventManager(ISMEventEngineWrapper wrapper, Context context, PolicySettingsEngine settingsengine)
	{
		m_wrapper = wrapper;
		m_context = context;
		// The no-argument Handler binds to the calling thread's Looper, so this constructor must
		// run on a thread that has one.
		MessageHandler handler = new MessageHandler();
		// initialize the cached location according to the current location permission
		resetCachedLocation(((MNDService)context).isLocationPermissionGranted());
		SystemActionListener sal = SystemActionListener.getInstance();	
		sal.registerHandler(handler,0);
	}

	public void HandleMessage(Message msg)
    {
        switch(msg.what)
        {							
			// Only what == 0 is handled, and its obj must be an Intent with a non-null action; any
			// other action is ignored.
			case 0:
				// Upon receiving the intent, check if it is CURRENT_LOCATION_ON_OFF_STATE.
				// If received, read the extra parameters and send the matching notifications
				Intent intent = (Intent)msg.obj;		
				if (intent.getAction().equals("com.dallenia.netwise.CURRENT_LOCATION_ON_OFF_STATE"))
				{
					MNDLog.v(TAG, "Processing ACTION_LOCATION_MODE_CHANGED intent.");

					if(intent.hasExtra("location_mode_state"))
					{
						boolean bLocationOnOffState = intent.getBooleanExtra("location_mode_state", true);
						// send location on/off state notify
						SendLocationOnOffStateNotify(bLocationOnOffState);
						// Turning location off drops the last fix, so later requests report the
						// sentinels rather than a stale position.
						if (!bLocationOnOffState) {
							resetCachedLocation(((MNDService) m_context).isLocationPermissionGranted());
						}
					}
					// Both extras may come in one intent, and then the on/off notify goes out
					// before the permission notify.
					if(intent.hasExtra("location_permission_state"))
					{
						boolean bLocationPermission = intent.getBooleanExtra("location_permission_state", true);
						// send location permission change notify (permission granted/denied)
						SendLocationPermissionChangeNotify(bLocationPermission);
						// Losing the permission drops the last fix, so later requests report the
						// denied sentinels rather than a stale position.
						if (!bLocationPermission) {
							resetCachedLocation(false);
						}
					}
					break;
				}
                else if(intent.getAction().equals("com.dallenia.netwise.CURRENT_LOCATION"))
                {
                	MNDLog.v(TAG, "Processing ACTION_CURRENT_LOCATION intent.");
                	// Permission is read at the time of the update, so the fallbacks for missing
                	// extras match the sentinels resetCachedLocation would use.
                	if( ((MNDService)m_context).isLocationPermissionGranted() )
					{
						// location permission is granted
						m_locationData.setLatitude(intent.getDoubleExtra("latitude", -999.0));
						m_locationData.setLongitude(intent.getDoubleExtra("longitude", -999.0));
						m_locationData.setAltitude(intent.getIntExtra("altitude", -999));
						m_locationData.setAccuracy(intent.getIntExtra("accuracy", 0));               // default value for accuracy is 0 if it is not set.
						m_locationData.setSatelliteCount(intent.getIntExtra("satellitecount", -1));
						m_locationData.setLocationType(intent.getIntExtra("locationtype", -1));
					}
					else
					{
						// location permission is not granted
						m_locationData.setLatitude(intent.getDoubleExtra("latitude", -1000.0));
						m_locationData.setLongitude(intent.getDoubleExtra("longitude", -1000.0));
						m_locationData.setAltitude(intent.getIntExtra("altitude", -1000));
						m_locationData.setAccuracy(intent.getIntExtra("accuracy", -2));
						m_locationData.setSatelliteCount(intent.getIntExtra("satellitecount", -2));
						m_locationData.setLocationType(intent.getIntExtra("locationtype", -2));
					}
					// receive mobility state from intent and store it
					m_locationData.setMobilityState(intent.getIntExtra("mobilitystate", -1));
				}
                // receive request for location
				// - sends 'locationchangednotify' event to smwifi/smwwan, depending on techtype
				else if(intent.getAction().equals("com.dallenia.netwise.REQUEST_CURRENT_LOCATION"))
				{

					int nTechType = intent.getIntExtra("techtype", -1);
					int nSessionId = intent.getIntExtra("sessionid", -1);
					int nLocationSessionId = intent.getIntExtra("locationsessionid", -1);

                	MNDLog.v(TAG, "[Sprint_NTK] Processing ACTION_REQUEST_CURRENT_LOCATION intent: nTechType=" + nTechType +
								", nSessionId=" + nSessionId + ", nLocationSessionId=" + nLocationSessionId);
					SendLocationChangedNotify(nTechType, nSessionId, nLocationSessionId);						
				} 
			// The two location branches without a break fall through to here, which only breaks.
			default:
				break;
        }
    }
	/**
	* method to send locationchangednotify with the cached location - after it receives a request current location intent
	*/
	private void SendLocationChangedNotify(int techType, int sessionID, int locationID)
	{
		CSEvent event = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);

        // if the techtype is WIFI, set module to smwifi
		if (techType == Technology.WIFI.ordinal())
		{
			event.SetModule("smwifi");
        	event.SetSourcingModule("smwifi");
        	event.SetOriginalModule("smwifi");
		}
        // else if techtype WWAN, set module to smwwan
		else if (techType == Technology.WWAN.ordinal())
		{
			event.SetModule("smwwan");
        	event.SetSourcingModule("smwwan");
        	event.SetOriginalModule("smwwan");
		}
        event.SetCommand("locationchangednotify");
        event.SetDouble("latitude", m_locationData.getLatitude());
        event.SetDouble("longitude", m_locationData.getLongitude());
        event.SetInt("accuracy", m_locationData.getAccuracy());
        event.SetInt("altitude", m_locationData.getAltitude());
        event.SetInt("satelliteCount", m_locationData.getSatelliteCount());
        event.SetInt("locationType", m_locationData.getLocationType());
        // pass mobility state
        event.SetInt("MobilityState", m_locationData.getMobilityState());
        event.SetInt("sessionid", sessionID);
		event.SetInt("locationsessionid", locationID);

        MNDLog.i(TAG, "[Sprint_NTK] Sending 'locationchangednotify WIFI': lat=" + m_locationData.getLatitude() +
					", long=" + m_locationData.getLongitude() +
					", altitude=" + m_locationData.getAltitude() +
					", accuracy=" + m_locationData.getAccuracy() +
					", satCount=" + m_locationData.getSatelliteCount() +
					", locType=" + m_locationData.getLocationType() +
					", mobilityState=" + m_locationData.getMobilityState() +
					", sessionId=" + sessionID +
					", locationSessionId=" + locationID);
		// The cached fields are sent as they stand, which may be sentinels if no CURRENT_LOCATION
		// has arrived since the last reset.
		m_wrapper.SendMessage(event);
	}
	/**
	* method to send current location on/off state to smwifi as a user action event
	*/
    private void SendLocationOnOffStateNotify(boolean bLocationEnabled)
    {
		AnalyticsReportingData.UserActionEventReason nUserActionEventReason;
		if(bLocationEnabled) nUserActionEventReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_LOCATION_ENABLED;
		else nUserActionEventReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_LOCATION_DISABLED;
		MNDLog.v(TAG, "[NWD-453] SendUserActionEvent with reason: " + nUserActionEventReason.ordinal());

		// The receiver tells these events apart only by the useractionreason ordinal, so the order
		// of the UserActionEventReason constants is part of the message.
		CSEvent evt = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		evt.SetModule("smwifi");
		evt.SetCommand("screenstatechangednotify");
		evt.SetSourcingModule("smwifi");
		evt.SetOriginalModule("smwifi");
		evt.SetInt("useractionreason", nUserActionEventReason.ordinal());
		evt.SetError(0);
		m_wrapper.SendMessage(evt);
    }
	
	/**
	* method to send current location permission state to smwifi as a user action event
	*/
    private void SendLocationPermissionChangeNotify(boolean bLocationPermission)
    {
		AnalyticsReportingData.UserActionEventReason nUserActionEventReason;
		if(bLocationPermission) nUserActionEventReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_LOCATION_PERMISSION_GRANTED;
		else nUserActionEventReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_LOCATION_PERMISSION_DENIED;
		MNDLog.v(TAG, "[NWD-2175] SendUserActionEvent with reason: " + nUserActionEventReason.ordinal());

		// This uses the same command as the on/off notify, and only the reason ordinal differs.
		CSEvent evt = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		evt.SetModule ("smwifi");
		evt.SetCommand("screenstatechangednotify");
		evt.SetSourcingModule("smwifi");
		evt.SetOriginalModule("smwifi");
		evt.SetInt("useractionreason", nUserActionEventReason.ordinal());
		evt.SetError(0);
		m_wrapper.SendMessage(evt);
    }

	/** 
	 * Reset the m_locationData values to the defaults for the given location permission state.
	 * @param isLocationPermissionGranted whether or not the permission for location has been granted
	 */
	private void resetCachedLocation(boolean isLocationPermissionGranted) {
		MNDLog.i(TAG, "resetCachedLocation(" + isLocationPermissionGranted + ")");
		// The sentinels keep two cases apart: -999 / -1 / 0 means permission granted but no fix
		// yet, and -1000 / -2 means permission denied. These must stay in step with the fallback
		// values in the CURRENT_LOCATION branch.
		m_locationData.setAccuracy(isLocationPermissionGranted ? 0 : -2);
		m_locationData.setAltitude(isLocationPermissionGranted ? -999 : -1000);
		m_locationData.setLatitude(isLocationPermissionGranted ? -999.0 : -1000.0);
		m_locationData.setLongitude(isLocationPermissionGranted ? -999.0 : -1000.0);
		m_locationData.setMobilityState(-1);
		m_locationData.setLocationType(isLocationPermissionGranted ? -1 : -2);
		m_locationData.setSatelliteCount(isLocationPermissionGranted ? -1 : -2);
	}

}
