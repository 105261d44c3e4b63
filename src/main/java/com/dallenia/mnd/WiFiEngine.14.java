package com.dallenia.mnd;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements
		HttpRedirectChecker.ResultHandler
{
	Map <String, NWDScanResult > m_BSSIDListMap = new HashMap<String, NWDScanResult>();
	Map <String, Collection<String>> m_SSIDBSSIDMap = new HashMap<String, Collection<String>>();
	private CSEvent m_PrevConnectionNotifyEvent;
	Map <String, ISEvent> m_SetCarrierProfileMgmtWhenLocDisabled;
	private ArrayList<String> m_listCarrierSSIDs;
	private BlacklistEngine m_blacklistEngine;
	private CSEvent m_ConnectionNotifyEventWhenLocationDisabled;
	private ScanResult m_lastConnectedBSSIDScanResult;
	private String m_sLastConnectCommandSSID;
	/**
	 * Brand and model are lowercased once per instance and passed to
	 * require_WifiManager_reassociate_method.
	 */
	private final String sBrand = Build.BRAND.toLowerCase();
	private final String sModel = Build.MODEL.toLowerCase();

	
	private void UpdateCarrierNetworksForLocationServiceMode(boolean bLocationEnabled) {
		if (!bLocationEnabled) {

			if (IsConnected(m_context) == 1) {
				if (m_PrevConnectionNotifyEvent != null) {
					if (m_PrevConnectionNotifyEvent.GetString("state").contentEquals("roaming") ||
							m_PrevConnectionNotifyEvent.GetString("state").contentEquals("connected")) {
						// The previous connection event is copied at the moment location goes off.
						// When location comes back on, its ssid and bssid are compared with the
						// current ones to detect a switch to another node of the same network.
						m_ConnectionNotifyEventWhenLocationDisabled = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
						m_ConnectionNotifyEventWhenLocationDisabled.Copy(m_PrevConnectionNotifyEvent, true);

						String prevBSSID = m_ConnectionNotifyEventWhenLocationDisabled.GetString("bssid");
						String prevSSID = m_ConnectionNotifyEventWhenLocationDisabled.GetString("ssid");
						String currBSSID = getCurrentBSSID(m_context);
						String currSSID = getCurrentSSID(m_context);
						WifiManager wifimanager = getWifiManager(m_service);
						String security = GetSecurityTypeString(wifimanager, currSSID);
						// The WAG type is always WAG_TYPE_NONE here and is only logged.
						int wagtype = WagType.WAG_TYPE_NONE.ordinal();
						int nRSSI = GetRSSIForBSSID(currBSSID);
						Boolean bBlacklisted = false;

						if (ShouldUseBSSIDConnectivity(currSSID)) {
							// The SSID is wrapped in double quotes before the blacklist lookup.
							// Networks using BSSID connectivity are checked per access point;
							// others are checked by SSID only.
							bBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted("\"" + currSSID + "\"", currBSSID);
						}
						else {
							bBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted("\"" + currSSID + "\"");
						}

						MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_OFF]" + " [NWD_2969][NWD-453]" + "currconnectedSSID:" + currSSID + ",currconnectedBSSID" + currBSSID);
						MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_OFF]" + " [NWD_2969][NWD-453]" + " prevconnectedSSID:" + prevSSID + ",prevconnectedBSSID" + prevBSSID);


						if (currBSSID.compareToIgnoreCase(prevBSSID) == 0) {
							MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_OFF]" + " [NWD_2969][NWD-453]" + " Matching currconnectedBSSID:" + currBSSID +
									",prevconnectedBSSID" + prevBSSID + ",bBlacklisted:" + bBlacklisted + ",RSSI:" + nRSSI + ",security:" + security + ",wagtype:" + wagtype);
						}
						else {
							MNDLog.w("MNDLOG_JAVA_WIFI", "[LOCATION_OFF]" + " [NWD_2969][NWD-453]" + " !!!! Not Matching currconnectedBSSID:" + currBSSID +
									",prevconnectedBSSID" + prevBSSID + ",bBlacklisted:" + bBlacklisted + ",RSSI:" + nRSSI + ",security:" + security + ",wagtype:" + wagtype);
						}
					}
					else {
						MNDLog.w("MNDLOG_JAVA_WIFI", "[LOCATION_OFF]" + " [NWD_2969][NWD-453]" + " !!!! Connected but m_PrevConnectionNotifyEvent state is  " + m_PrevConnectionNotifyEvent.GetString("state"));
					}
				}
				else {
					MNDLog.w("MNDLOG_JAVA_WIFI", "[LOCATION_OFF]" + " [NWD_2969][NWD-453]" + " !!!! Connected but m_PrevConnectionNotifyEvent is null , this is contradicting");
				}
			}
			else {

				// With location off and no connection, there is nothing to compare later, so any
				// copied event is discarded.
				if (m_ConnectionNotifyEventWhenLocationDisabled != null) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_OFF]" + " [NWD_2969][NWD-453]" + " Not Connected !! reset m_ConnectionNotifyEventWhenLocationDisabled to null");
					m_ConnectionNotifyEventWhenLocationDisabled = null;
				}
			}
		}
		else
		{
			// The roaming check runs only when both scan caches are empty. They are emptied when
			// location goes off: at 197 when carrier profile management is disabled on M and
			// later, or at 238 when carrier profiles are configured.
			if ((m_BSSIDListMap.size() == 0) && (m_SSIDBSSIDMap.size() == 0)) {
				if (m_ConnectionNotifyEventWhenLocationDisabled != null) {
					if (m_ConnectionNotifyEventWhenLocationDisabled.GetString("state").contentEquals("roaming") ||
							m_ConnectionNotifyEventWhenLocationDisabled.GetString("state").contentEquals("connected")) {
						String prevBSSID = m_ConnectionNotifyEventWhenLocationDisabled.GetString("bssid");
						String prevSSID = m_ConnectionNotifyEventWhenLocationDisabled.GetString("ssid");
						String currBSSID = getCurrentBSSID(m_context);
						String currSSID = getCurrentSSID(m_context);
						int nRSSI = GetRSSIForBSSID(currBSSID);
						// Without a cached scan result, the old RSSI in the log equals the current
						// one.
						int noldRSSI = nRSSI;

						if (m_lastConnectedBSSIDScanResult != null) {
							noldRSSI = m_lastConnectedBSSIDScanResult.level;
							//Keep the cached scan result's level in line with the current RSSI
							m_lastConnectedBSSIDScanResult.level = nRSSI;
						}
						else
						{
							MNDLog.w("MNDLOG_JAVA_WIFI", "[LOCATION_ON]" + " [NWD_2969][NWD-453]" + "!!! m_lastConnectedBSSIDScanResult is null");
						}

						Boolean bBlacklisted = false;

						if (ShouldUseBSSIDConnectivity(currSSID)) {
							bBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted("\"" + currSSID + "\"", currBSSID);
						}
						else {
							bBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted("\"" + currSSID + "\"");
						}

						WifiManager wifimanager = getWifiManager(m_service);
						String security = GetSecurityTypeString(wifimanager, currSSID);
						int wagtype = WagType.WAG_TYPE_NONE.ordinal();

						MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_ON]" + " [NWD_2969][NWD-453]" + "currconnectedSSID:" + currSSID + ",currconnectedBSSID" + currBSSID + ",currRSSI:" + nRSSI);
						MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_ON]" + " [NWD_2969][NWD-453]" + " prevconnectedSSID:" + prevSSID + ",prevconnectedBSSID" + prevBSSID + ",oldRSSI:" + noldRSSI);

						// Same SSID with a different BSSID counts as roaming. The event carries
						// the old ssid, the new bssid and the old one as bssid_from. A different
						// SSID sends nothing; the copied event is only discarded below.
						if ((currSSID.compareToIgnoreCase(prevSSID) == 0) && (currBSSID.compareToIgnoreCase(prevBSSID) != 0)) {
							MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_ON]" + " [NWD_2969][NWD-453][roaming']" + " Not Matching !!! currconnectedBSSID:" + currBSSID + ",prevconnectedBSSID" + prevBSSID + ",bBlacklisted:" + bBlacklisted + ",RSSI:" + nRSSI + ",security:" + security + ",wagtype:" + wagtype);
							SendEvent_Network_Added(currSSID, currBSSID, "NOTIFY_MESH_NETWORK_NODE_SWITCH");

							//trigger connection notify with state = roaming

							CSEvent response;
							response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);

							response.SetModule("smwifi");
							response.SetSourcingModule("smwifi");
							response.SetOriginalModule("smwifi");
							response.SetCommand("connectionnotify");
							response.SetString("state", "roaming");
							response.SetString("ssid", prevSSID);
							response.SetString("bssid", currBSSID);
							response.SetString("bssid_from", prevBSSID);
							response.SetInt("channelFrequency", getConnectedChannelFrequency());

							MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_ON]"+ "[NWD_2969]" +"[MNDPM][SMEVENT][NOTIFY_MESH_NETWORK_NODE_SWITCH]" + " Executing SendEvent for state = " + response.GetString("state") + " ,LastConnectedSSID = " + prevSSID + " ,BSSID = " + currBSSID);
							SendEvent(response);

							MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_ON]"+ "[NWD_2969]"+ "[Mesh_Tracking_2508]"+"[MNDPM][SMEVENT][NOTIFY_MESH_NETWORK_NODE_SWITCH]" + " Executing Send intent for state = " + response.GetString("state") + " ,LastConnectedSSID = " + prevSSID + " ,BSSID = " + currBSSID);
							Intent bssidRoamingintent = new Intent ();
							bssidRoamingintent.setAction("com.dallenia.netwise.NOTIFY_MESH_NETWORK_NODE_SWITCH");
							bssidRoamingintent.putExtra("ssid", currSSID);
							bssidRoamingintent.putExtra("bssid", currBSSID);
							bssidRoamingintent.putExtra("bssid_from", prevBSSID);
							UtilityFuncs.SendBroadcast(m_service, bssidRoamingintent);

							//Debug toast that roaming was detected
							m_service.ToastMessage("2969 Roaming", 1, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

						}
						else if ( (currSSID.compareToIgnoreCase(prevSSID) == 0 ) && (currBSSID.compareToIgnoreCase(prevBSSID) == 0) ) {
							MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_ON]" + " [NWD_2969][NWD-453]" + " Matching currconnectedBSSID:" + currBSSID +
									",prevconnectedBSSID" + prevBSSID + ",bBlacklisted:" + bBlacklisted + ",RSSI:" + nRSSI + ",security:" + security + ",wagtype:" + wagtype);

							//Send an event with Notify Mesh NW Node Switch with the same BSSID
							SendEvent_Network_Added(currSSID, currBSSID, "NOTIFY_MESH_NETWORK_NODE_SWITCH");

							//Debug toast that no roaming was detected
							m_service.ToastMessage("2969 Not Roaming", 1, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
						}
					}
				}
			}
			else
			{
				MNDLog.w("MNDLOG_JAVA_WIFI", "[LOCATION_ON]" + " [NWD_2969][NWD-453]" + " Warning!! m_BSSIDListMap and  m_SSIDBSSIDMap are not empty when LOCATION is turned back ON");
			}

			// The copied event is dropped on every location-on path, including when the caches
			// were not empty. This keeps a later location-on from comparing against an outdated
			// connection.
			if (m_ConnectionNotifyEventWhenLocationDisabled != null) {
				MNDLog.i("MNDLOG_JAVA_WIFI", "[LOCATION_ON]" + " [NWD_2969][NWD-453]" + " reset m_ConnectionNotifyEventWhenLocationDisabled to null");
				m_ConnectionNotifyEventWhenLocationDisabled = null;
			}
		}

		// When management is disabled, location-off only clears the scan caches, on M and later.
		// When it is enabled, location-on removes the carrier profiles and location-off creates
		// them.
		if (!enableCarrierProfileMgmtWhenLocDisabled()) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453]" + " Analytics UpdateCarrierNetworksForLocationServiceMode EnableCarrierProfileMgmtWhenLocDisabled is false.");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!bLocationEnabled)
				{
					m_sLastConnectCommandSSID = "";
					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453]" + " Analytics UpdateCarrierNetworksForLocationServiceMode " + "Clearing scan Cache<m_BSSIDListMap,m_SSIDBSSIDMap> as bLocationEnabled:"  + bLocationEnabled);
					m_BSSIDListMap.clear();
					m_SSIDBSSIDMap.clear();
				}
			}
		}
		else {
			if (bLocationEnabled) {
				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453]" + " Analytics UpdateCarrierNetworksForLocationServiceMode RemoveCarrierProfiles Location is Enabled.");
	  		   	// Any message 130 still pending from ConfigureAndSaveCarrierProfiles is cancelled
	  		   	// before the carrier profiles are removed.
	  		   	if (m_handler.hasMessages(130)) 
	  		   		m_handler.removeMessages(130);
	        	RemoveConfiguredCarrierProfiles(true);
			}
			else
			{
					m_sLastConnectCommandSSID = "";
				ConfigureAndSaveCarrierProfiles();
				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-4148]" + " UpdateCarrierNetworksForLocationServiceMode RemoveCarrierProfiles Location is Disabled.  Calling EnableAllDisabledUserProfiles()");
				int nIsconnected = IsConnected(m_context);
				// The first argument is true when the device is not connected.
				EnableAllDisabledUserProfiles(nIsconnected!=1,true);
			}
		}
	}

	// Creates the stored carrier profiles, saves the configuration and
	// reconnects when not connected.
	public boolean ConfigureAndSaveCarrierProfiles() {
		// Returns true only when profiles were created and saved: Wi-Fi must be on, and both the
		// carrier SSID list and the stored command map must be non-empty. The result does not
		// depend on whether a reconnect happened.
		boolean bCarrierProfileConfigured = false;
		WifiManager wifimanager = getWifiManager(m_service);

		if (!wifimanager.isWifiEnabled()) {
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453]" + " ConfigureAndSaveCarrierProfiles returning false as wifi is not enabled.");
		}
		else {
			if ((m_listCarrierSSIDs == null) || (m_listCarrierSSIDs.size() == 0)) {
				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453]" + " ConfigureAndSaveCarrierProfiles returning false as ListCarrierSSIDs is empty.");
			}
			else {
				if (m_SetCarrierProfileMgmtWhenLocDisabled.size() == 0) {
					MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD-453]" + " ConfigureAndSaveCarrierProfiles m_SetCarrierProfileMgmtWhenLocDisabled is empty.");
				}
				else {
					// Scan caches are cleared before the profiles are created, which lets the
					// roaming check at 94 run when location returns.
					m_BSSIDListMap.clear();
					m_SSIDBSSIDMap.clear();

					Boolean bSendProfileAddedMessage = true;
					for (Enumeration<String> strEnum = Collections.enumeration(m_SetCarrierProfileMgmtWhenLocDisabled.keySet()); strEnum.hasMoreElements();) {
						MNDLog.v("MNDLOG_JAVA_WIFI", "ConfigureAndSaveCarrierProfiles Executing CreateCarrierProfile");
						String sKey = strEnum.nextElement();
						ISEvent command = m_SetCarrierProfileMgmtWhenLocDisabled.get(sKey);

						if (bSendProfileAddedMessage == true) {
							if (m_handler.hasMessages(130)) 
								m_handler.removeMessages(130);
								// This runs once per call, before the first profile is created.
								// Removing a pending 130 first means repeated calls restart the
								// 6000 ms delay instead of queuing several messages.
								m_handler.sendEmptyMessageDelayed(130, 6000L);
							bSendProfileAddedMessage = false;
						}
						CreateCarrierProfile(command);
					}

					MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453]" +  " ConfigureAndSaveCarrierProfiles Executing saveConfiguration() ");

					// Save the configuration to persist the changes
					saveConfiguration(wifimanager);

					// When not connected, reassociate or reconnect so a network in range can be joined
					if(IsConnected(true,m_service)==0) {
						// The choice between reassociate and reconnect depends on the device brand
						// and model.
						if (require_WifiManager_reassociate_method(sBrand, sModel)) {
							MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD-453]" +  " ConfigureAndSaveCarrierProfiles Executing wifiManager.reassociate()");
							wifimanager.reassociate();
						} else {
							MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD-453]" + " ConfigureAndSaveCarrierProfiles Executing wifiManager.reconnect()");
							wifimanager.reconnect();
						}
					}

					bCarrierProfileConfigured = true;
				}
			}
		}

		return bCarrierProfileConfigured;
	}

}
