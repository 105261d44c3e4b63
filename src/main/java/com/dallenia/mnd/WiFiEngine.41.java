package com.dallenia.mnd;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks access points by BSSID and turns their appearance or loss into "accesspointnotify"
 * events; reads and writes of the AP maps happen under m_ScanOperationLock.
 */
public class WiFiEngine extends ConnectivityEngine 
implements HttpRedirectChecker.ResultHandler
{

	// MND Stuff
	//
	private int m_nScansNeededForAPAdd;
	/**
	 * These two scan counts also set the pinned index nTop = max(add, remove) * 2 + 1, e.g. add 2
	 * and remove 3 give 7.
	 */
	private int m_nScansNeededForAPRemove;

	private WAGSDKWrapper m_wagWrapper;


	Object m_ScanOperationLock;
	/**
	 * Keyed by BSSID; an entry whose ScanIndex equals nTop is pinned and is never removed by
	 * SendEvent_Network_Removed.
	 */
	Map<String, NWDScanResult> m_BSSIDListMap = 
			new HashMap<String, NWDScanResult>();

	Map<String, Collection<String>> m_SSIDBSSIDMap = 
			new HashMap<String, Collection<String>>();

	private BlacklistEngine m_blacklistEngine;

	private ScanResult m_lastConnectedBSSIDScanResult;

	private List<String> m_ResidualProfilesCache;





	///////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// Wifi Add/Remove /////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////


	private Boolean SendEvent_Network_Removed(String sSSID,
			String sBSSID,
			String sSourceID) { 
		Boolean.valueOf(false);
		// Sends a "removed" event for sBSSID and returns true only when one was sent. nTop is
		// recomputed on each call, so changing either threshold changes which entries count as
		// pinned.
		int nTop = (m_nScansNeededForAPAdd>m_nScansNeededForAPRemove ? m_nScansNeededForAPAdd : m_nScansNeededForAPRemove)*2+1;
		Boolean bEventSend = false;
		{
			// The lookup, the event and the map removal run under one lock so a concurrent scan
			// pass cannot re-add the BSSID between them.
			synchronized(m_ScanOperationLock) {
				NWDScanResult nwdScanResultForBSSID = m_BSSIDListMap.get(sBSSID); 
				// With no tracked entry there is no scan data, so the event carries only ssid and
				// bssid, and nothing is removed from the maps.
				if(nwdScanResultForBSSID == null) {                    
					MNDLog.i("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Removed]["+sSourceID+"] _MND_2543_ Removed "+sBSSID+" and sending NETWORK_REMOVED notification (0) ");
					CSEvent apnotify  = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
					apnotify.SetFromJava();
					apnotify.SetModule("smwifi");
					apnotify.SetSourcingModule("smwifi");
					apnotify.SetOriginalModule("smwifi");
					apnotify.SetCommand("accesspointnotify");
					apnotify.SetString("notifytype", "removed");
					apnotify.SetString("ssid", sSSID);
					apnotify.SetString("bssid", sBSSID);
					apnotify.SetError(0);
					Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("removed",nwdScanResultForBSSID);
					MNDLog.i("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Removed][0]["+sSourceID+"][accesspointnotify:removed] Executing SendEvent for command = "+ apnotify.GetCommand() + " notifytype = removed SSID = " + sSSID + " BSSID = " + sBSSID);
					bEventSend = true;
					SendEvent(apnotify);
				}
				else {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Removed]["+sSourceID+"] ENTER nwdScanResultForBSSID.ScanIndex() is "+nwdScanResultForBSSID.ScanIndex());
					// An entry pinned at nTop was forced there by SendEvent_Network_Added, so it
					// is kept and the call returns false.
					if(nwdScanResultForBSSID.ScanIndex()!=nTop)
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Removed]["+sSourceID+"] _MND_2543_ Removed "+sBSSID+" and sending NETWORK_REMOVED notification (1) ");

						String sDebug = "";
						sDebug = sDebug + "\n";
						if (IsCarrierNetwork(sSSID) == true) {
							sDebug = sDebug + "[MND_8404]";
						}
						sDebug = sDebug + "AP Removed : "+sBSSID + "   SSID = "+ sSSID + "\n";

						CSEvent apnotify  = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
						apnotify.SetFromJava();
						apnotify.SetModule("smwifi");
						apnotify.SetSourcingModule("smwifi");
						apnotify.SetOriginalModule("smwifi");
						apnotify.SetCommand("accesspointnotify");
						apnotify.SetString("notifytype", "removed");
						apnotify.SetString("ssid", sSSID);
						apnotify.SetInt("wagaggregatortype",nwdScanResultForBSSID.getWagType().ordinal());
						apnotify.SetBool("blacklisted",nwdScanResultForBSSID.IsBlackListed());
						apnotify.SetString("bssid", sBSSID);
						apnotify.SetString("rssi", Integer.toString(nwdScanResultForBSSID.ScanResult().level));
						apnotify.SetString("security", nwdScanResultForBSSID.ScanResult().capabilities);
						apnotify.SetInt("priority", nwdScanResultForBSSID.MappedWiFiProfileInfo().Priority());
						String sprofiletype = NetWiseConstants.ProfileType.GetDescription(nwdScanResultForBSSID.MappedWiFiProfileInfo().Type());
						apnotify.SetString("profiletype", sprofiletype);

						apnotify.SetError(0);

						Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("removed",nwdScanResultForBSSID);
						MNDLog.i("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Removed][1]["+sSourceID+"][accesspointnotify:removed] Executing SendEvent for command = "+ apnotify.GetCommand() + " notifytype = removed SSID = " + nwdScanResultForBSSID.ScanResult().SSID + " BSSID = " + nwdScanResultForBSSID.ScanResult().BSSID);
						SendEvent(apnotify);
						bEventSend = true;
						// The map entry is dropped only after the event is sent, because the event
						// fields are read from it.
						m_BSSIDListMap.remove(sBSSID); 

						if (m_SSIDBSSIDMap != null) {
							Collection<String> bssids = m_SSIDBSSIDMap.get(sSSID); 
							if (bssids == null) {
								m_SSIDBSSIDMap.remove(sSSID);
								MNDLog.i("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Removed]["+sSourceID+"] 'Collection<String> bssids = m_SSIDBSSIDMap.get(ssid)' return  null now. Removing sSSID:"+sSSID+ "from m_SSIDBSSIDMap");
							}
						} 
						MNDLog.i("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Removed]["+sSourceID+"] Removing bssid="+sBSSID+" from m_BSSIDListMap");

					}
					else {
						MNDLog.i("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Removed]["+sSourceID+"] Exit as nwdScanResultForBSSID.ScanIndex() == nTop");
					}
				}
			}


		}//end lock
		return bEventSend;
	}



	/**
	 * Sends an "added" event for sBSSID and returns true if one was sent. The source IDs are
	 * compared ignoring case, and the two special ones change how an unknown BSSID is handled.
	 */
	private Boolean SendEvent_Network_Added(String sSSID,
			String sBSSID,
			String sSourceID) {
		Boolean bMeshNetworkSwitchHandling = false;
		Boolean bDataRateSwitchingHandling = false;
		if(sSourceID.compareToIgnoreCase("NOTIFY_MESH_NETWORK_NODE_SWITCH")==0) {
			bMeshNetworkSwitchHandling = true;
		}
		if(sSourceID.compareToIgnoreCase("DATARATE_FOR_CONNECTED_NETWORK")==0) {
			bDataRateSwitchingHandling = true;
		}

		Boolean bEventSend = false;	
		{
			synchronized(m_ScanOperationLock) {
				// Raised on every call, before the lookup, even when no "added" event follows.
				Raise_NOTIFY_MANGED_NETWORK_ACTION_intent("roaming",sSSID,sBSSID,false,false, false, false, false);

				NWDScanResult nwdScanResultForBSSID = m_BSSIDListMap.get(sBSSID); 
				if(nwdScanResultForBSSID!=null) {
					
					MNDLog.v("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Added]["+sSourceID+"] ENTER -[currentBSSID]  "+sBSSID+" is in m_BSSIDListMap , nwdScanResultForBSSID.ScanIndex() is "+nwdScanResultForBSSID.ScanIndex());
					// Only an entry still below the add threshold gets an event. Pinning it to
					// nTop (always greater than m_nScansNeededForAPAdd) makes a repeat call for
					// the same BSSID skip, and makes removal skip it too.
					if(nwdScanResultForBSSID.ScanIndex()<m_nScansNeededForAPAdd) {
						int nTop = (m_nScansNeededForAPAdd>m_nScansNeededForAPRemove ? m_nScansNeededForAPAdd : m_nScansNeededForAPRemove)*2+1;
						MNDLog.v("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Added]["+sSourceID+"][currentBSSID]  "+sBSSID+"[MND_8404] Force the connected network scan count to "+nTop);
						ScanResult thisScanResult = nwdScanResultForBSSID.ScanResult();
						nwdScanResultForBSSID.setScanIndex(nTop);

						CSEvent apnotify  = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
						apnotify.SetFromJava();
						apnotify.SetModule("smwifi");
						apnotify.SetSourcingModule("smwifi");
						apnotify.SetOriginalModule("smwifi");
						apnotify.SetCommand("accesspointnotify");
						apnotify.SetString("notifytype", "added");
						apnotify.SetString("ssid", thisScanResult.SSID);
						apnotify.SetInt("wagaggregatortype",nwdScanResultForBSSID.getWagType().ordinal());
						apnotify.SetBool("blacklisted",nwdScanResultForBSSID.IsBlackListed());
						apnotify.SetString("bssid", thisScanResult.BSSID);
						apnotify.SetString("rssi", Integer.toString(thisScanResult.level));
						apnotify.SetString("security", thisScanResult.capabilities);
						apnotify.SetError(0);
						MNDLog.i("MNDLOG_JAVA_WIFI", "[Translating RSSI_INFO_RECVD to NETWORK_ADDED][SendEvent_Network_Added]["+sSourceID+"][currentBSSID]  "+sBSSID+"[MND_8404][accesspointnotify:added] Executing SendEvent for command = "+ apnotify.GetCommand() + " ,notifytype = added ,SSID = " + sSSID + ",BSSID = " + sBSSID + ",blacklisted = "+  apnotify.GetBool("blacklisted") );
						SendEvent(apnotify);
						bEventSend = true;
						Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("added",nwdScanResultForBSSID);
					}
					else {
						MNDLog.v("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Added]["+sSourceID+"] EXIT -[currentBSSID]  "+sBSSID+" as nwdScanResultForBSSID.ScanIndex() >= m_nScansNeededForAPAdd");
					}

				} else if(!bMeshNetworkSwitchHandling && !bDataRateSwitchingHandling) {
					// An unknown BSSID whose SSID is in the residual profiles cache produces no
					// event.
					if(m_ResidualProfilesCache.contains(sSSID)){
						MNDLog.d("MNDLOG_JAVA_WIFI", ("[NWD_3611][SendEvent_Network_Added] ResidualProfilesCache - " + m_ResidualProfilesCache.toString()));
						MNDLog.d("MNDLOG_JAVA_WIFI", ("[NWD_3611][SendEvent_Network_Added][0] Ignoring due to ResidualProfilesCache containing the current SSID: "+ sSSID));
					}
					else{
						MNDLog.v("MNDLOG_JAVA_WIFI", "["+sSourceID+"] ENTER- [currentBSSID]  "+sBSSID+" is NOT in m_BSSIDListMap");
						WifiManager wifimanager = getWifiManager(m_context);
						if(wifimanager != null)
						{
							// Any enclosing quotes are stripped and exactly one pair is added, so
							// MyNet and "MyNet" both become "MyNet" before the blacklist lookup.
							String ssidtocmopare 	= "\"" + UtilityFuncs.removeEnclosingQuotes(sSSID)  + "\"";
							String bssidtocmopare 	= "\"" + UtilityFuncs.removeEnclosingQuotes(sBSSID) + "\"";
							Boolean bAlreadyBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted(ssidtocmopare,bssidtocmopare);
							String security = GetSecurityTypeString(wifimanager, sSSID);


							CSEvent apnotify  = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
							apnotify.SetFromJava();
							apnotify.SetModule("smwifi");
							apnotify.SetSourcingModule("smwifi");
							apnotify.SetOriginalModule("smwifi");
							apnotify.SetCommand("accesspointnotify");
							apnotify.SetString("notifytype", "added");
							apnotify.SetString("ssid", sSSID);
							// No scan entry exists here, so the wag type is NONE, RSSI comes from
							// the connection info and security from the saved profile. The BSSID
							// is not added to m_BSSIDListMap.
							apnotify.SetInt("wagaggregatortype",WagType.WAG_TYPE_NONE.ordinal());
							apnotify.SetBool("blacklisted",bAlreadyBlacklisted);
							apnotify.SetString("bssid", sBSSID);
							apnotify.SetString("rssi", Integer.toString(GetRSSIFromConnectionInfo()));
							apnotify.SetString("security", security);
							apnotify.SetError(0);
							MNDLog.i("MNDLOG_JAVA_WIFI", "[Translating RSSI_INFO_RECVD to NETWORK_ADDED][SendEvent_Network_Added]["+sSourceID+"][currentBSSID]  "+sBSSID+"[MND_8404][accesspointnotify:added] Executing SendEvent for command = "+ apnotify.GetCommand() + " ,notifytype = added ,SSID = " + sSSID + ",BSSID = " + sBSSID + ",blacklisted = "+  apnotify.GetBool("blacklisted") );
							SendEvent(apnotify);
							bEventSend = true;
						}
						else {
							MNDLog.v("MNDLOG_JAVA_WIFI", "["+sSourceID+"] EXIT as wifimanager == null");
						}
					}




				}
				else  {
					MNDLog.v("MNDLOG_JAVA_WIFI", "["+sSourceID+"] ENTER- [currentBSSID]  "+sBSSID+" is NOT in m_BSSIDListMap");
					WagType ewagType = WagType.WAG_TYPE_NONE;
					if (m_lastConnectedBSSIDScanResult != null) {
						// Reuse the last connected scan result for the node we switched to
						m_lastConnectedBSSIDScanResult.BSSID = sBSSID; 
						m_lastConnectedBSSIDScanResult.SSID = sSSID;

						NWDScanResult thisNWDScanResult = new NWDScanResult(m_lastConnectedBSSIDScanResult);

						if(m_wagWrapper.HasAggregratorNetwork(m_lastConnectedBSSIDScanResult.SSID, WagType.WAG_TYPE_BOINGO))
						{
							thisNWDScanResult.setWagType(WagType.WAG_TYPE_BOINGO);
							ewagType = WagType.WAG_TYPE_BOINGO;

							// BOINGO_SPRINT replaces BOINGO only when the Boingo aggregator check
							// already passed.
							if(IsSprintPreferedWAGType(m_lastConnectedBSSIDScanResult.SSID))
							{
								thisNWDScanResult.setWagType(WagType.WAG_TYPE_BOINGO_SPRINT);
								ewagType = WagType.WAG_TYPE_BOINGO_SPRINT;
							}
						}
						Boolean bBlacklisted = Boolean.valueOf(false);
						// Unlike line 200, only the SSID is quoted here. The lookup uses SSID plus
						// BSSID when BSSID connectivity applies, otherwise the SSID alone.
						if (ShouldUseBSSIDConnectivity(sSSID) == true) {
							bBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted("\"" + sSSID + "\"", sBSSID);
						} else {
							bBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted("\"" + sSSID + "\"");
						}

						thisNWDScanResult.markBlackListed(bBlacklisted);
						MNDLog.v("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Added]["+sSourceID+"][currentBSSID]  Adding   "+sBSSID+" To m_BSSIDListMap");
						int nTop = (m_nScansNeededForAPAdd>m_nScansNeededForAPRemove ? m_nScansNeededForAPAdd : m_nScansNeededForAPRemove)*2+1;
						// Pinned at nTop so later scans and SendEvent_Network_Removed leave this
						// entry in place.
						thisNWDScanResult.setScanIndex(nTop);
						m_BSSIDListMap.put(sBSSID, thisNWDScanResult); 
						MNDLog.v("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Added]["+sSourceID+"][currentBSSID]   Adding   "+sBSSID+" To m_BSSIDListMap. Wag Type is "+m_BSSIDListMap.get(sBSSID).getWagType().ordinal()+", ewagType is "+ewagType.name()+",bAlreadyBlacklisted is "+bBlacklisted);
						MNDLog.v("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Added]["+sSourceID+"][currentBSSID]  added notification to Rules");

						// Read back from the map under the same lock, so the event reflects the
						// entry just stored.
						NWDScanResult thisNWDScanResult1 = m_BSSIDListMap.get(sBSSID); 
						if(thisNWDScanResult1 != null) {
							ScanResult scanresult = thisNWDScanResult1.ScanResult();
							CSEvent apnotify  = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
							if(scanresult!=null) {
								apnotify.SetFromJava();
								apnotify.SetModule("smwifi");
								apnotify.SetSourcingModule("smwifi");
								apnotify.SetOriginalModule("smwifi");
								apnotify.SetCommand("accesspointnotify");
								apnotify.SetString("notifytype", "added");
								apnotify.SetString("ssid", scanresult.SSID);
								// ewagType follows the same choice as the stored entry's wag type,
								// so both always agree.
								apnotify.SetInt("wagaggregatortype",ewagType.ordinal());
								apnotify.SetBool("blacklisted",thisNWDScanResult1.IsBlackListed());
								apnotify.SetString("bssid", scanresult.BSSID);
								apnotify.SetString("rssi", Integer.toString(scanresult.level));
								apnotify.SetString("security", scanresult.capabilities);
								apnotify.SetError(0);
								MNDLog.i("MNDLOG_JAVA_WIFI", "[Translating RSSI_INFO_RECVD to NETWORK_ADDED][SendEvent_Network_Added]["+sSourceID+"][accesspointnotify:added] Executing SendEvent for command = "+ apnotify.GetCommand() + " ,notifytype = added ,SSID = " + scanresult.SSID + ",BSSID = " + scanresult.BSSID + ",blacklisted = "+  apnotify.GetBool("blacklisted") );
								SendEvent(apnotify);
								bEventSend = true;
								Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("added",thisNWDScanResult1);
							}
							else {
								MNDLog.e("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Added]["+sSourceID+"] EXIT ProcessMNDScanResults.Skipping [3] Raising intent [event_type:added]com.dallenia.netwise.NOTIFY_MANGED_NETWORK_RSSI_UPDATED for BSSID "+sBSSID);
							}
						}
					}
					else {
						MNDLog.e("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Added]["+sSourceID+"] EXIT as m_lastConnectedBSSIDScanResult is null");
					}
				}


			}
		}
		return bEventSend;
	}
}
