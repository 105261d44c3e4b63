package com.dallenia.mnd;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.concurrent.TimeUnit;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
	private OffloadTriggers        m_OffloadTriggers = null;
	private String                 m_sLastConnectedSSID;
	private String                 m_sLastConnectedBSSID;
	private boolean                m_bExternalConnectedOverrideError73;
	private ConnectionAnalytics    m_ConnectionAnalytics;
	private ConnectionAnalytics    m_BssAnalytics;
	private String                 m_lastAssociatedSSID;
	private String                 m_lastAssociatedBSSID;
	private BSSItem                m_BSSItem;

	/**
	 * Handles an ASSOCIATED supplicant state. ssid and bssid must not be null, since isEmpty() is
	 * called on ssid.
	 */
	private void handleAssociatedState(SupplicantState state, String ssid, String bssid)
	{
		MNDLog.d("MNDLOG_JAVA_WIFI","handleAssociatedState("+state.name()+")");

		String sReason = "SupplicantState." + state.name();

		CheckEnforceBSSIDWifiConfig(sReason);

		// One timestamp is shared by both analytics objects so their ASSOCIATED times match.
		long associatingtime = SystemClock.uptimeMillis();
		// The ASSOCIATED time is set only after ASSOCIATING was recorded and while ASSOCIATED is
		// still zero. A repeated ASSOCIATED in one attempt keeps the first time.
		if((m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0) &&
				(m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATED) == 0))
		{
			m_ConnectionAnalytics.setLastConnectionState("ASSOCIATED");
			m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.ASSOCIATED, associatingtime);
			MNDLog.v("MNDLOG_JAVA_WIFI","handleAssociatedState(): [KPITIME] Recorded Time at ASSOCIATED supplicant state: " + associatingtime);
		}
		else
		{
			MNDLog.w("MNDLOG_JAVA_WIFI","handleAssociatedState(): Skipping Set Record Time for "+state.name()+" supplicant state as it's already set");
		}

		// start fresh BSS analytics unless nothing or only ASSOCIATING was recorded yet
		if(!m_BssAnalytics.getBssLastConnectionState().contentEquals("INVALID") && !m_BssAnalytics.getBssLastConnectionState().contentEquals("ASSOCIATING"))
		{
			MNDLog.v("MNDLOG_JAVA_WIFI", "handleAssociatedState(): Calling ResetParams() on m_BssAnalytics variable because m_BssAnalytics.getLastConnectionState(): "+ m_BssAnalytics.getBssLastConnectionState());
			m_BssAnalytics.ResetParams();
		}
		m_BssAnalytics.setBssLastConnectionState("ASSOCIATED");
		m_BssAnalytics.setTimeForState(ConnectionAnalytics.STATE.ASSOCIATED, associatingtime);
		MNDLog.v("MNDLOG_JAVA_WIFI","handleAssociatedState(): Recorded Time at ASSOCIATED supplicant state: " + associatingtime);

		// This has to run before the checks below, which read the fields it updates.
		UpdateLastAssociatedValues(ssid,bssid);

		if(!isBSSIDInvalid(m_lastAssociatedBSSID))
		{
			MNDLog.v("MNDLOG_JAVA_WIFI", "handleAssociatedState(): Executing UpdateLastConnectedScanResult for ssid:"+m_lastAssociatedSSID+", bssid:"+ m_lastAssociatedBSSID);
			UpdateLastConnectedScanResult(m_lastAssociatedSSID, m_lastAssociatedBSSID);
		}
		else
		{
			MNDLog.v("MNDLOG_JAVA_WIFI", "handleAssociatedState(): Skipping Executing UpdateLastConnectedScanResult for ssid:"+m_lastAssociatedSSID+", bssid:"+ m_lastAssociatedBSSID);
		}

		MNDLog.v("MNDLOG_JAVA_WIFI","handleAssociatedState(): m_lastAssociatedSSID="+m_lastAssociatedSSID+", m_lastAssociatedBSSID="+m_lastAssociatedBSSID);
		if(!TextUtils.isEmpty(m_lastAssociatedSSID))
		{
			MNDLog.i("MNDLOG_JAVA_WIFI", "handleAssociatedState(): Setting m_lastAssociatedSSID to : " + m_lastAssociatedSSID);
			GetCachedBSSItem().SetConnectedwifissid(m_lastAssociatedSSID);
		}

		// A non-empty ssid overrides the cached SSID set just above from m_lastAssociatedSSID. An
		// empty one leaves that value in place.
		if(!ssid.isEmpty())
		{
			GetCachedBSSItem().SetConnectedwifissid(ssid);
			MNDLog.v("MNDLOG_JAVA_WIFI", "handleAssociatedState(): Updating SetConnectedwifissid. SSID is " + ssid);
		}

		// An invalid BSSID leaves the cached BSSID as it was.
		if(!isBSSIDInvalid(bssid))
		{
			GetCachedBSSItem().SetConnectedwifibssid(bssid);
			MNDLog.v("MNDLOG_JAVA_WIFI", "handleAssociatedState(): Updating SetConnectedwifibssid. BSSID is " + bssid);
		}
		else
		{
			MNDLog.v("MNDLOG_JAVA_WIFI","handleAssociatedState(): Skipping Updating SetConnectedwifibssid. BSSID is " + bssid);
		}
	}

	/**
	 * Handles a blacklist check supplicant state by only re-applying the BSSID config check.
	 */
	private void handleBlacklistCheckState(SupplicantState state)
	{
		MNDLog.d("MNDLOG_JAVA_WIFI","handleBlacklistCheckState("+state.name()+")");

		String sReason = "SupplicantState." + state.name();
		CheckEnforceBSSIDWifiConfig(sReason);
	}

	/**
	 * Handles a COMPLETED supplicant state. It records the connection and BSS completion times,
	 * then compares the new SSID/BSSID with the last connected pair. A different SSID is reported
	 * as a disconnect from the old network; the same SSID on a different BSSID is reported as
	 * roaming.
	 */
	private void handleCompletedState(SupplicantState 	state, String ssid, String bssid)
	{
		MNDLog.d("MNDLOG_JAVA_WIFI","handleCompletedState("+state.name()+")");

		String sReason = "SupplicantState." + state.name();
		boolean bValidBSSID = true;
		SmartOffloadFeatures offloadFeaturesObj = SmartOffloadFeatures.getInstance(m_context);
		// Offloaded states are refreshed before the value is copied into the connection analytics.
		offloadFeaturesObj.updateOffloadedStates(true);
		m_ConnectionAnalytics.setOffloaded(offloadFeaturesObj.getOffloaded());
		if(m_policySettingsEngine.IsBackgroundScanModeEnabled)
		{
			m_OffloadTriggers.handleBackgroundScanTrigger(m_policySettingsEngine.m_CarrierSSIDList,true);
		}
		// 10 is the CHECK_DISCONNECTED_STATUS message
		if( m_handler.hasMessages(10))
		{
			m_handler.removeMessages(10);
			MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): removing CHECK_DISCONNECTED_STATUS from queue");
		}

		CheckEnforceBSSIDWifiConfig(sReason);
		m_service.ToastMessage(sReason, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
		UpdateLastAssociatedValues(ssid,bssid);
		MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): m_lastAssociatedSSID="+m_lastAssociatedSSID+", m_lastAssociatedBSSID="+m_lastAssociatedBSSID);

		if(!ssid.isEmpty())
		{
			GetCachedBSSItem().SetConnectedwifissid(ssid);
			MNDLog.v("MNDLOG_JAVA_WIFI", "handleCompletedState(): Updating SetConnectedwifissid. SSID is " + ssid);
		}

        if(!isBSSIDInvalid(bssid))
        {
            GetCachedBSSItem().SetConnectedwifibssid(bssid);
            MNDLog.v("MNDLOG_JAVA_WIFI", "handleCompletedState(): Updating SetConnectedwifibssid. BSSID is " + bssid);
        }
        else
        {
            MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): Skipping Updating SetConnectedwifibssid. BSSID is " + bssid);
        }

		long associatingcompletedtime = SystemClock.uptimeMillis();

		// The COMPLETED time is kept only for the first COMPLETED after ASSOCIATING; a zero time
		// means not yet recorded. measureAssociationTime runs after the time is set because it
		// needs that value.
		if((m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0) &&
				(m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.COMPLETED) == 0) )
		{
			m_ConnectionAnalytics.setLastConnectionState("COMPLETED");
			m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.COMPLETED, associatingcompletedtime);
			m_ConnectionAnalytics.measureAssociationTime();
			MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): [KPITIME] Recorded Time at COMPLETED supplicant state: "+ associatingcompletedtime);
		}
		else
		{
			MNDLog.w("MNDLOG_JAVA_WIFI","handleCompletedState(): Skipping Set Record Time for "+state.name()+" supplicant state as it's already set");
		}

		// update below fields for BSS
		m_BssAnalytics.setBssLastConnectionState("COMPLETED");
		m_BssAnalytics.setTimeForState(ConnectionAnalytics.STATE.COMPLETED, associatingcompletedtime);
		MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): Recorded Time at COMPLETED supplicant state: "+ associatingcompletedtime);
		m_BssAnalytics.measureAssociationTime();

		if(m_bConnectionStatsStarted)
		{
			// "UNKNOWN" is rejected as well as invalid BSSIDs, and this match is case-sensitive. A
			// rejected BSSID skips all switch detection below.
			if((isBSSIDInvalid(bssid)) || (bssid.compareTo("UNKNOWN") == 0))
			{
				bValidBSSID = false;
			}
			// Nothing is compared until both last connected values are set. Before that, the last
			// connected pair is left untouched here.
			if(!ssid.isEmpty() && !bssid.isEmpty() && bValidBSSID &&
				(!TextUtils.isEmpty(m_sLastConnectedSSID)) && (!TextUtils.isEmpty(m_sLastConnectedBSSID)))
			{
				// The SSID comparison ignores case, so "Home" and "HOME" count as the same network
				// and go to the BSSID check.
				int ssidIsSame = m_sLastConnectedSSID.compareToIgnoreCase(ssid);
				if(ssidIsSame != 0)
				{
					MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): Executing PopulateBSSData(BSSEND)");
					m_BSSItem = PopulateBSSData(BSSItem.BSSType.BSSEND, "disconnected");
					StopConnectionStatusPolling(true);
					MNDLog.i("MNDLOG_JAVA_WIFI","handleCompletedState(): Executing Remove_ACTIVE_ANALYTICS_CHECK();");
					Remove_ACTIVE_ANALYTICS_CHECK();

					// The disconnect event describes the old network, so it is built from
					// m_sLastConnectedSSID/BSSID before they are replaced further down.
					CSEvent pEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
					pEvent.SetModule("smwifi");
					pEvent.SetSourcingModule("smwifi");
					pEvent.SetOriginalModule("smwifi");
					pEvent.SetCommand("connectionnotify");
					pEvent.SetString("state","disconnected");
					pEvent.SetInt("offloaded", offloadFeaturesObj.getOffloaded());
					pEvent.SetString("ssid",m_sLastConnectedSSID);
					pEvent.SetString("bssid",m_sLastConnectedBSSID);
					pEvent.SetError(3201);
					// RSSI is looked up for the BSSID being left, not the new one.
					int intRssi = GetRSSIForBSSID(m_sLastConnectedBSSID);
					String sRssi = Integer.toString(intRssi);
					pEvent.SetString("rssi", sRssi);
					MNDLog.d("MNDLOG_JAVA_WIFI", "handleCompletedState(): BSSID = " + m_sLastConnectedBSSID + " ... RSSI = " + sRssi);
					// The override flag is set before SendEvent so anything that handles the event
					// already sees it as true.
					m_bExternalConnectedOverrideError73 = true;
					MNDLog.i("MNDLOG_JAVA_WIFI", "handleCompletedState(): Executing SendEvent for state = " + pEvent.GetString("state")+" ,LastConnectedSSID = "+m_sLastConnectedSSID + " ,LastConnectedBSSID = "+m_sLastConnectedBSSID + " m_bExternalConnectedOverrideError73 = "+m_bExternalConnectedOverrideError73);
					SendEvent(pEvent);

					m_NetworkInfo = null;

					MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): [ProfileSwitching_Tracking] SSID Switching from  "+m_sLastConnectedSSID +" to "+ ssid);
					MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): [ProfileSwitching_Tracking] BSSID Switching from "+m_sLastConnectedBSSID+" to "+bssid);

					// The new pair becomes the last connected network only after the disconnect
					// event for the old one has been sent.
					m_sLastConnectedSSID = ssid;
					m_sLastConnectedBSSID = bssid;

					MNDLog.v("MNDLOG_JAVA_WIFI", "handleCompletedState(): Executing RemoveCarrierProfile from SupplicantState.COMPLETED on SSID Switching");
					RemoveCarrierProfiles();
				}
				else
				{
					int bssidIsSame = m_sLastConnectedBSSID.compareToIgnoreCase(bssid);
					if(bssidIsSame != 0)
					{
                        MNDLog.v("MNDLOG_JAVA_WIFI", "handleCompletedState(): [Mesh_Tracking_2508] BSSID Switching from "+m_sLastConnectedBSSID+" to "+bssid);
                        m_service.ToastMessage("Node Switched to " + bssid, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
						MNDLog.i("MNDLOG_JAVA_WIFI", "handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Executing UpdateLastConnectedScanResult for ssid:"+ssid+", bssid:"+ bssid);
                        UpdateLastConnectedScanResult(ssid,bssid);

                        MNDLog.i("MNDLOG_JAVA_WIFI", "handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Executing ProcessMeshnodeSwitchingnotification");
						if(!isScanDisabled())
						{
							SendEvent_Network_Added(ssid, bssid, "NOTIFY_MESH_NETWORK_NODE_SWITCH");
						}

						if(!TextUtils.isEmpty(ssid))
						{
							GetCachedBSSItem().SetConnectedwifissid(ssid);
							MNDLog.v("MNDLOG_JAVA_WIFI", "handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Updating SetConnectedwifissid. SSID is " + ssid);
						}

						if(!TextUtils.isEmpty(bssid))
						{
							GetCachedBSSItem().SetConnectedwifibssid(bssid);
							MNDLog.v("MNDLOG_JAVA_WIFI", "handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Updating SetConnectedwifibssid. BSSID is " + bssid);
							// This must read m_sLastConnectedBSSID before it is overwritten below,
							// so that the "from" value is the BSSID being left.
							GetCachedBSSItem().SetConnectedwifibssidFrom(m_sLastConnectedBSSID);
							MNDLog.v("MNDLOG_JAVA_WIFI", "handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Updating SetConnectedwifibssidFrom using m_sLastConnectedBSSID. BSSID is " + m_sLastConnectedBSSID);
							MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Executing PopulateBSSData(BSSEND)");
							m_BSSItem = PopulateBSSData(BSSItem.BSSType.BSSEND, "disconnected");
						}

						offloadFeaturesObj.updateOffloadedStates(true);

						CSEvent pEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
						pEvent.SetModule("smwifi");
						pEvent.SetSourcingModule("smwifi");
						pEvent.SetOriginalModule("smwifi");
						pEvent.SetCommand("connectionnotify");
						pEvent.SetString("state","roaming");
						pEvent.SetInt("offloaded", offloadFeaturesObj.getOffloaded());
						// The SSID reported for roaming is the last connected one; it equals ssid
						// apart from case.
						pEvent.SetString("ssid",m_sLastConnectedSSID);
						pEvent.SetString("bssid",bssid);
						// bssid_from here, and in the broadcast below, is the BSSID being left; it
						// stays valid only until m_sLastConnectedBSSID is updated after the
						// broadcasts.
						pEvent.SetString("bssid_from",m_sLastConnectedBSSID);
						pEvent.SetInt("channelFrequency", getConnectedChannelFrequency());
                        MNDLog.i("MNDLOG_JAVA_WIFI", "handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Executing SendEvent for state = "+pEvent.GetString("state")+", LastConnectedSSID = "+m_sLastConnectedSSID+", BSSID = "+bssid);
						SendEvent(pEvent);
						Intent bssidRoamingintent = new Intent();
						bssidRoamingintent.setAction("com.dallenia.netwise.NOTIFY_MESH_NETWORK_NODE_SWITCH");
						bssidRoamingintent.putExtra("ssid", ssid);
						bssidRoamingintent.putExtra("bssid", bssid);
						bssidRoamingintent.putExtra("bssid_from", m_sLastConnectedBSSID);
						UtilityFuncs.SendBroadcast(m_service,bssidRoamingintent);
						// A running performance test is reported as ended by the node switch.
						// "errorcode" reuses the throughput error value.
						if (!m_PerformanceItem.isPerformanceTestInProgress()) {
                            MNDLog.i("MNDLOG_JAVA_WIFI","handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] There is no performance test in progress, skip Performance event trigger");
                        } else {
                            Intent intentPerformanceTestResult = new Intent();
                            intentPerformanceTestResult.setAction("com.dallenia.netwise.START_PERFORMANCE_TEST_RESULT");
                            intentPerformanceTestResult.putExtra("latency", LatencyQoSMetricProviderV2.NWDQoSLatencyErrorCodes.MeshNetworkNodeSwitchError.getNumVal());
                            intentPerformanceTestResult.putExtra("throughput", LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.MeshNetworkNodeSwitchError.getNumVal());
                            intentPerformanceTestResult.putExtra("errorcode", LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.MeshNetworkNodeSwitchError.getNumVal());
                            UtilityFuncs.SendBroadcast(m_service, intentPerformanceTestResult);
                            MNDLog.i("MNDLOG_JAVA_WIFI","handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Performance test did not finish due to a mesh network node switch");
                        }
						// Update the last connected and last associated BSSID only after every
						// event and intent has used the old value as "bssid_from".
						m_sLastConnectedBSSID = bssid;
						m_lastAssociatedBSSID =bssid;

						if(SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily())
						{
							if(IsSprintBoingoNetwork(ssid))
							{
                                MNDLog.i("MNDLOG_JAVA_WIFI","handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Sending CHECK_REDIRECT_PORTAL message");
								SendRedirectPortalMessage(1, 100);
							}
						}
                        else if(m_policySettingsEngine != null)
                        {
                            if(m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalAlert)
                            {
                                MNDLog.i("MNDLOG_JAVA_WIFI","handleCompletedState(): [NOTIFY_MESH_NETWORK_NODE_SWITCH] Sending CHECK_REDIRECT_PORTAL message (BSS_SWITCH_LOGIN_TIME)");
                                SendRedirectPortalMessage(2, 100);
                            }
                        }
					}
					else
					{
						// Same SSID and same BSSID means a reconnect or re-key; nothing is
						// reported.
						MNDLog.v("MNDLOG_JAVA_WIFI","handleCompletedState(): Re-connected/Re-key to same AP "+ssid+" "+bssid);
					}
				}
			}
		}
	}

	/**
	 * Handles a DISCONNECTED supplicant state. With an invalid BSSID nothing at all is done,
	 * including the BSS analytics reset.
	 */
	private void handleDisconnectedState(SupplicantState state, String ssid, String bssid)
	{
		MNDLog.d("MNDLOG_JAVA_WIFI","handleDisconnectedState("+state.name()+")");

		String sReason = "SupplicantState." + state.name();

		if(!isBSSIDInvalid(bssid))
		{
			UpdateLastAssociatedValues(ssid,bssid);
			MNDLog.v("MNDLOG_JAVA_WIFI","handleDisconnectedState(): m_lastAssociatedSSID="+m_lastAssociatedSSID+", m_lastAssociatedBSSID="+m_lastAssociatedBSSID);

			if(m_policySettingsEngine.IsBackgroundScanModeEnabled)
			{
				m_OffloadTriggers.handleBackgroundScanTrigger(m_policySettingsEngine.m_CarrierSSIDList, true);
			}
			CheckEnforceBSSIDWifiConfig(sReason);

			MNDLog.v("MNDLOG_JAVA_WIFI","handleDisconnectedState(): Current SSID = "+m_sLastConnectedSSID);
			m_service.ToastMessage(sReason, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

			// The disconnect time is recorded once per attempt, and only after ASSOCIATING was
			// seen.
			if((m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0) &&
					(m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.SUPPLICANT_DISCONNECTED) == 0) )
			{
				long disconnectedTime = SystemClock.uptimeMillis();
				m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.SUPPLICANT_DISCONNECTED, disconnectedTime);
				MNDLog.v("MNDLOG_JAVA_WIFI","handleDisconnectedState(): Recorded Time at DISCONNECTED supplicant state: "+ disconnectedTime);

				// a disconnect while authenticating counts as an authentication error
				if(m_ConnectionAnalytics.getLastConnectionState().contentEquals("SUPPLICANT_AUTHENTICATING"))
				{
                    m_ConnectionAnalytics.isAuthenticationError = true;
                    MNDLog.v("MNDLOG_JAVA_WIFI", "handleDisconnectedState(): SupplicantState.DISCONNECTED m_ConnectionAnalytics.isAuthenticationError is set to true");
                }
				// Events are sent only after the disconnect time and the authentication error flag
				// are set, so both are included.
				SendConnectionAnalyticsEvents(true);

				SmartOffloadFeatures.getInstance(m_context).updateOffloadedStates(false);

                // post CHECK_DISCONNECTED_STATUS (10) unless message 9 or 10 is already queued
                if (!m_handler.hasMessages(9) && !m_handler.hasMessages(10)) {
                    NetworkInfo.DetailedState detailedSupplicantState = GetDetailedStateFromSuppState();

                    if (detailedSupplicantState != null) {
                        MNDLog.i("MNDLOG_JAVA_WIFI", "handleDisconnectedState(): Posting CHECK_DISCONNECTED_STATUS(1500) from HandleSupplicantState fn when user force disconnect during authentication. Supplicant detailedstate is " + detailedSupplicantState.name());
                    } else {
                        MNDLog.i("MNDLOG_JAVA_WIFI", "handleDisconnectedState(): Posting CHECK_DISCONNECTED_STATUS(1500) from HandleSupplicantState fn when user force disconnect during authentication. Supplicant detailedstate is null, possibly it is because WiFi radio is turned off!");
                    }

                    // 15 seconds, i.e. 15000 ms.
                    m_handler.sendEmptyMessageDelayed(10, TimeUnit.SECONDS.toMillis(15L));
                }
			}
			else
			{
				MNDLog.w("MNDLOG_JAVA_WIFI","handleDisconnectedState(): Skipping Set Record Time for "+state.name()+" supplicant state as m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) == 0");
			}

			//Reset BSS Data
			m_BssAnalytics.ResetParams();
			updateCarrierProfilesPriorityForPassiveMode();
		}
	}
}
