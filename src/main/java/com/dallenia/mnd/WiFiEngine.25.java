package com.dallenia.mnd;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.Time;
import android.widget.Toast;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
	private final String sBrand = Build.BRAND.toLowerCase();
	Object m_DisconnectLock;
	private String m_sLastConnectedSSID;
	private String m_sLastConnectedBSSID;
	private String m_sLastConnectCommandSSID;
	private int 	m_nLastConnectCommandNetworkID;
	private Boolean m_bToggleRadioAfterDisconnect;
	private Boolean m_bTempDisableProfilesOnConnectivityAction;
	private boolean m_bIsInternalDisconnect;
	private ConnectionAnalytics m_ConnectionAnalytics;
	private BlacklistEngine m_blacklistEngine;
	private boolean m_bNWDRequstToDisConnectInProgress;
	private int    m_nHighestPriority;
	private int    m_nPrevHighestPriority;
	private CSEvent m_PrevConnectionNotifyEvent;
	long           m_PrevConnectionNotifyEvent_ms;

	public void OnCommand_disconnect(ISEvent command, ISEvent response)
	{
		PrintConfiguredNetworks("OnCommand_disconnect");

		PolicyOverrides po = PolicyOverrides.GetInstance();
		Boolean bCMSuspended = po.getCMSuspended();

		// While CM is suspended, nothing is done except sending analytics event 104.
		if (bCMSuspended)
		{
			if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
				MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- Executing SendAnalyticsDebugEvent for reason code 104");
			}

			SendAnalyticsDebugEvent("connectivity", "", "", "CM suspended .skipping executing disconnect command" ,104);
			MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- [MNDPM] EXIT CMSuspended is ."+bCMSuspended );

		}
		else
		{
			// Serialises disconnect handling. The lock is released on every exit, including the
			// early return.
			synchronized(m_DisconnectLock)
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- [MNDPM] ENTER.");
				// Drops a pending CHECK_CONNECTED_STATUS so it cannot fire after this disconnect.
				if (m_handler.hasMessages(9))
				{

					MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- Removing  CHECK_CONNECTED_STATUS");
					remove_CHECK_CONNECTED_STATUS();
				}

				// Stop the eula stamper as the first action on disconnect.
				stopEulaStamper("[WiFiEngineOnCommand_disconnect()]");


				Boolean bNetworkDisabledOrRemoved = false;
				WifiManager wifimanager = getWifiManager(m_service);

				if( null != wifimanager) {

					if(CanStartRxTxPolling())
					{
						PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA.PENDING_DISCONNECT);
					}

					int nWifiNetworkID = -1;
					String sSSID = "";
					String sBSSID = "";

					// If there is no connection info, the network ID stays -1 and only analytics
					// event 106 is sent.
					WifiInfo wifiinfo = getConnectionInfo(wifimanager);

					if (wifiinfo != null) {
						nWifiNetworkID = wifiinfo.getNetworkId();
						sSSID = getCurrentSSID(m_service.getApplicationContext());
						sBSSID = getCurrentBSSID(m_service.getApplicationContext());

						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- wifiinfo.getNetworkId() == " + nWifiNetworkID + ", getCurrentSSID(m_service.getApplicationContext()) == " + sSSID);
					}

					MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- m_sLastConnectedSSID = " + m_sLastConnectedSSID);

					// The disconnect intent is raised before the network ID check, so it also goes
					// out when nothing is connected, with empty SSID and BSSID.
					Raise_NOTIFY_MANGED_NETWORK_ACTION_intent("disconnect",
							sSSID,
							sBSSID,
							false,
							false,
							false,
							false,
							false);

					if (nWifiNetworkID != -1) {

						// Fills in the last connected SSID and BSSID only when they are still
						// empty. This runs before the "Unknown" substitution below, so that
						// placeholder is never stored here. These fields must be non-null.
						if (m_sLastConnectedSSID.length() == 0) {
							if (sSSID.length() > 0) {
								m_sLastConnectedSSID = sSSID;

								MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- [NWD_1140] m_sLastConnectedSSID = " + m_sLastConnectedSSID );
								MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1766][[OnCommand_disconnect] Setting m_sLastConnectedSSID="+ m_sLastConnectedSSID);
							}
							else
							{
								MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- [NWD_1140] Fix Failed ..will be stuck in trasition..");
							}
						}

						if (m_sLastConnectedBSSID.length() == 0) {
							if (sBSSID.length() > 0)
							{
								m_sLastConnectedBSSID = sBSSID;

								MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- [NWD_1140] m_sLastConnectedBSSID = " + m_sLastConnectedBSSID );
								MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1766][[OnCommand_disconnect] Setting m_sLastConnectedBSSID="+ m_sLastConnectedBSSID);

							}
							else
							{
								MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- [NWD_1140] Fix Failed ..will be stuck in trasition..");
							}
						}


						if (sSSID.length() == 0)
							sSSID = "Unknown";

						if (sBSSID.length() == 0)
							sBSSID = "Unknown";

						m_service.ToastMessage("WIFI Disconnect cmd for SSID " + sSSID, Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

						Time now = new Time();

						now.setToNow();
						long now_ms = System.currentTimeMillis();
						MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][OnCommand_disconnect] connectionnotify : now_ms is " + now_ms);

						long msFromLastConnectionNotifyEvent = 0;
						// Time since the last connection notify event. If none was ever recorded,
						// the stored time is 0, the gap is the whole epoch time, and the 1500 ms
						// window test fails.
						if (now_ms != 0) { msFromLastConnectionNotifyEvent = now_ms - m_PrevConnectionNotifyEvent_ms;}

						if ((msFromLastConnectionNotifyEvent > 0) && (msFromLastConnectionNotifyEvent <= 1500L)){
							String sLAstConnectionNotifyEvent = "Unknown";
							if (m_PrevConnectionNotifyEvent != null){
								sLAstConnectionNotifyEvent = m_PrevConnectionNotifyEvent.GetString("state");
							}

							MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][OnCommand_disconnect][last_connection_event:" +sLAstConnectionNotifyEvent + "] connectionnotify : now_ms is " + now_ms + " And m_PrevConnectionNotifyEvent_ms is " + m_PrevConnectionNotifyEvent_ms + " And ms since last event " + msFromLastConnectionNotifyEvent );

							if (m_PrevConnectionNotifyEvent != null){
								if (m_PrevConnectionNotifyEvent.GetString("state").contentEquals("connected")){
									MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_853][MND_7507][OnCommand_disconnect] . Connected on a low priority network hence executing a quick Disconect Request.");

									// Give android time - about 1.5 seconds
									MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_853][MND_7507][OnCommand_disconnect] Delay command by 1.5 seconds");
									// Six passes of 250 ms (i = 0 through 5) give about 1.5 s,
									// matching the 1500 ms window above. An interrupt ends the
									// wait early. The wait runs while m_DisconnectLock is held, so
									// other disconnect commands block until it ends.
									for (int i = 0; i <=5; i++) { try { Thread.sleep(250); } catch (Exception e) { MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_853][MND_7507][OnCommand_disconnect] EXception when calling Sleep(100)"); break; } }
								}

							}
						}

						// Records the disconnect time only after association has been timed, and
						// only for the first disconnect request of that attempt. It uses
						// uptimeMillis, the same clock as the other analytics states.
						if(m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0
						   && m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.DISCONNECT_REQUEST) == 0 //Record only the first disconnect request
						   )
						{
							m_ConnectionAnalytics.setLastConnectionState("DISCONNECT_REQUEST");
							m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.DISCONNECT_REQUEST, SystemClock.uptimeMillis());
							MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-7618] [OnCommand_disconnect] Recorded time at DISCONNECT_REQUEST event: " + m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.DISCONNECT_REQUEST));
						}
						else
						{
							MNDLog.w("MNDLOG_JAVA_WIFI", "[MND-7618] [OnCommand_disconnect] Skipping Set Record Time for DISCONNECT_REQUEST as it's already set");
						}

						String connectedSSID = "";

						if( null != wifiinfo ) {
							connectedSSID = getCurrentSSID(m_service.getApplicationContext());	
						}

						Boolean bBlacklisted = false;
						boolean bExecuteDisconnectForUserProfile = false;
						Boolean bIncludeOnlyOpenUserProfiels = true;
						ArrayList<WifiConfiguration> userprofileOTAList = IsUserProfilesAvailableOTA(bIncludeOnlyOpenUserProfiels);

						Boolean bIsConnectedToCarrier = IsCarrierNetwork(connectedSSID);

						// A recorded connect command network ID means this engine started the
						// connection, so the disconnect always goes down the user-profile path.
						if (m_nLastConnectCommandNetworkID != -1)
						{
							bExecuteDisconnectForUserProfile = true;
								MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-8464] [MNDPM][OnCommand_disconnect] bExecuteDisconnectForUserProfile is set to true");
						}
						else
						{
							String ssid2 = UtilityFuncs.removeEnclosingQuotes(connectedSSID);
							// Normalises the SSID to the quoted form used by the profile lookups,
							// so MyNet and "MyNet" both become "MyNet" with quotes.
							String ssidtofind = "\"" + ssid2 + "\"";

							boolean bUserProfile = IsUserProfile(ssidtofind);


							if (bUserProfile)
							{
								bExecuteDisconnectForUserProfile = true;
								if (IsConnectedOrConnecting(m_context) == 1)
								{
									WifiConfiguration profile = FindBySSIDFromUserProfileMap(ssidtofind, WifiConfigurationManager.getInstance().getConfiguredNetworks(true));

									int nProfiletype = GetUserProfileType(profile);
									int userProfilePriority = GetUserProfilePriority(ssid2, nProfiletype);

									bBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted(ssidtofind);

									MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_3184][OnCommand_disconnect] Current SSID:" + ssidtofind + ",ProfileType:" + nProfiletype + ",Priority:" + userProfilePriority);
									//Do not disconnect from the highest priority network
									if (   (userProfilePriority == 1)
											&& (!bBlacklisted)
											&& (!ShouldUserProfilesBePermanentlyDisabled()))
									{
										//Current SSID is the highest priority network. We should not disconnect, we should just return.
										bExecuteDisconnectForUserProfile = false;
										MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_3184][OnCommand_disconnect] Current SSID: is highest priority network Is ConnectedOrConnecting , no need to disconnect . bExecuteDisconnectForUserProfile set to " + bExecuteDisconnectForUserProfile);
										MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_3184][OnCommand_disconnect] EXIT");
										return;
									}
								}
								MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-8464] [MNDPM][OnCommand_disconnect] bExecuteDisconnectForUserProfile is set to true when m_nLastConnectCommandNetworkID == -1");
							}
							else
							{
								MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-8464] [MNDPM][OnCommand_disconnect] bExecuteDisconnectForUserProfile stays false since IsUserProfile(...) returns false!");
							}

						}

						MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][OnCommand_disconnect][MND_7843] bIsConnectedToCarrier is " + bIsConnectedToCarrier +" And User Profiles OTA is " + userprofileOTAList.size()+ " connectedSSID is " + connectedSSID + " m_sLastConnectCommandSSID is " + m_sLastConnectCommandSSID);

						// Disconnect when any of these holds: the connected SSID matches the last
						// connect command, a user-profile disconnect was decided above, or the
						// network is a carrier network and no connect command SSID is recorded.
						// contentEquals and length() need m_sLastConnectCommandSSID to be
						// non-null.
						if (  ((connectedSSID.length() > 0) && (connectedSSID.contentEquals(m_sLastConnectCommandSSID)) )
								|| (bExecuteDisconnectForUserProfile) 
								|| (bIsConnectedToCarrier && (m_sLastConnectCommandSSID.length() == 0 ))
						)
						{	// we are asking to disconnect from the connected network


							if (bExecuteDisconnectForUserProfile) {
								// Explicitly disable the network instead of removing it

								if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
									disableNetwork(wifimanager, nWifiNetworkID);
								}
								else
								{
									wifimanager.disconnect();
								}

								MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-8464] [MNDPM][OnCommand_disconnect] Executing DisableAndEnableAllUserProfiles for 60000ms" );
								// Keeps user profiles from reconnecting for 60000 ms after the
								// disconnect.
								DisableAndEnableAllUserProfiles(60000);

							} else {
								MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][OnCommand_disconnect]Executing  removeNetwork for m_sLastConnectCommandSSID = " + m_sLastConnectCommandSSID + "And nID = " + nWifiNetworkID + " m_nLastConnectCommandNetworkID = " + m_nLastConnectCommandNetworkID);

								bNetworkDisabledOrRemoved = removeNetwork(wifimanager, nWifiNetworkID, false);

								// If removal fails on a carrier network, leftover carrier profiles
								// are looked for and evaluated.
								if (!bNetworkDisabledOrRemoved && IsCarrierNetwork(connectedSSID)) {
									DetectAndProcessResidualProfiles();
									EvaluateResidualCarrierProfiles(connectedSSID);
								}

								// The cached priorities are reset whether or not the removal
								// succeeded.
								m_nPrevHighestPriority = 0;
								m_nHighestPriority = 0;
								MNDLog.i("MNDLOG_JAVA_WIFI", "CachedProfileList_Tracking:- [MND_6801][MNDPM][OnCommand_disconnect][profileremoved][3]- m_nPrevHighestPriority: " + m_nPrevHighestPriority + ",m_nHighestPriority:" + m_nHighestPriority);

								if (!bNetworkDisabledOrRemoved) {
									MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM_Android_API_Failed] OnCommand_disconnect:- Failed removeNetwork of SSID = " + m_sLastConnectCommandSSID + " NetworkID = " + nWifiNetworkID);
								} else {
									MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- Executing saveConfiguration() ");
									if (!saveConfiguration(wifimanager))
									{
										MNDLog.v("MNDLOG_JAVA_WIFI"," :- [MNDPM_Android_API_Failed]  Failed to Execute saveConfiguration");
									}
									else
									{
										if (userprofileOTAList.size() > 0) {
											MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][OnCommand_disconnect][MND_7843] Executing DisableAndEnableAllUserProfiles for 60000ms");
											DisableAndEnableAllUserProfiles(60000);
										}
									}
								}
							}

						}	
						else
						{
							if (m_bTempDisableProfilesOnConnectivityAction) {
								bNetworkDisabledOrRemoved = disableNetwork(wifimanager, nWifiNetworkID);
							}
						}

						// Only the remove path and the temporary-disable path set
						// bNetworkDisabledOrRemoved. The user-profile path leaves it false.
						String sReason = "executed disconnect command";
						if (!bNetworkDisabledOrRemoved) {
							sReason = "Android API failed";
						}


						if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- Executing SendAnalyticsDebugEvent for reason code 105");
						}

						SendAnalyticsDebugEvent("connectivity", "", "", sReason, 105);
					}
					else
					{
						if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:-[NWD_1140] Executing SendAnalyticsDebugEvent for reason code 106");
						}

						SendAnalyticsDebugEvent("connectivity", "", "", "No Connected AP available to execute disconnect command" ,106);
					}

					if (m_bNWDRequstToDisConnectInProgress)
					{
						m_bNWDRequstToDisConnectInProgress = false;
						MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][OnCommand_disconnect] :-Isexternaldisconnected_Tracking m_bNWDRequstToDisConnectInProgress == " + m_bNWDRequstToDisConnectInProgress );
					}

					// Both flags end up true after every attempt with a WifiManager, including
					// when no AP was connected.
					m_bNWDRequstToDisConnectInProgress = true;
					m_bIsInternalDisconnect = true;
					MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][OnCommand_disconnect] :-Isexternaldisconnected_Tracking m_bNWDRequstToDisConnectInProgress == " + m_bNWDRequstToDisConnectInProgress );

				} else {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][OnCommand_disconnect] wifimanager is NULL!!! wifimanager.disconnect() will NOT be called!!!");
				}

				// The 15 s CHECK_DISCONNECTED_STATUS timeout is armed only when a command object
				// is given. Any pending one is removed first, so at most one is queued.
				if (command != null) {

					// Toggle the radio after disconnect on KDDI Sharp devices.
					String sMake = Build.MANUFACTURER.toLowerCase();
					String sBrand = Build.BRAND.toLowerCase();

					if ( (sBrand.contains("kddi")) &&
							(sMake.contains("sharp"))
							)
					{
						m_bToggleRadioAfterDisconnect = true;
						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- TRACKRADIO: m_bToggleRadioAfterDisconnect set to " + m_bToggleRadioAfterDisconnect);
					}

					if (m_handler.hasMessages(10))
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- Removing  CHECK_DISCONNECTED_STATUS");
						m_handler.removeMessages(10);
					}
					MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- Posting  CHECK_DISCONNECTED_STATUS (15000);" );
					m_handler.sendEmptyMessageDelayed(10, 15000L);	//15 sec later timeout.
				}

				if (IsUserProfileModeEnabled())
				{
					UpdateUserProfilesCache(); // cache the user profile(s)
					//If the flag is already set and we have an external disconnect we need to update the  flag
					SetExternalConnectedOverrideFlag(wifimanager.getConfiguredNetworks());
				}

				MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_disconnect:- [MNDPM] EXIT.");
			}
		}
	}

	/**
	 * Keeps user profiles from connecting for nDelay ms. Before API 26 it disables enabled
	 * profiles and schedules message 24 to re-enable them. From API 26 it hands off to
	 * SuppressAndroidConnectivity. Nothing happens while CM is suspended.
	 */
	private void DisableAndEnableAllUserProfiles(int nDelay)
	{
		PolicyOverrides po = PolicyOverrides.GetInstance();
		Boolean bCMSuspended = po.getCMSuspended();

		if (bCMSuspended)
		{
			MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][DisableAndEnableAllUserProfiles][MND_7843][MND_8464] Skipping Executing DisableAllEnabledUserProfiles as CM is suspended by API");
			return;
		}

		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][DisableAndEnableAllUserProfiles][MND_7843][MND_8464] Executing DisableAllEnabledUserProfiles");

			// Re-enabling is also scheduled when profiles disabled earlier are still listed in
			// shared preferences, even if none were disabled now.
			if (     (DisableAllEnabledUserProfiles())
					|| (DisabledProfilesExistInSharedPrefs())
			)
			{
				// 24: ENABLE_ALL_DISABLED_USER_PROFILES
				if (!m_handler.hasMessages(24))
				{
					String sToast = "ENABLE_ALL_DISABLED_USER_PROFILES Posting with" + nDelay + "s delay";

					m_service.ToastMessage(sToast, Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

					MNDLog.i("MNDLOG_JAVA_WIFI", "DisableAndEnableAllUserProfiles:- [MND_7843][MND_8464] Posting  ENABLE_ALL_DISABLED_USER_PROFILES("+ nDelay +"). Executed DisableAllEnabledUserProfiles");
					m_handler.sendEmptyMessageDelayed(24, nDelay);
				}
				else
				{
					MNDLog.i("MNDLOG_JAVA_WIFI", "DisableAndEnableAllUserProfiles:- [MND_7843][MND_8464] Skipping Posting  ENABLE_ALL_DISABLED_USER_PROFILES(60000);.as already one message is in Queue ");
				}
			}

			PrintConfiguredNetworks("[MND_8464]");
		}
		else {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_4261] DisableAndEnableAllUserProfiles() Executing SuppressAndroidConnectivity for "+nDelay+"ms");
			SuppressAndroidConnectivity(nDelay);
		}
	}

	/**
	 * Disables the current network so it does not auto-reconnect, then disconnects. A network ID
	 * of -1 skips the disable step.
	 */
	public void OnCommand_cancel(ISEvent command, ISEvent response)
	{
		WifiManager wifimanager = getWifiManager(m_service);

		int nID = getConnectionInfo(wifimanager).getNetworkId();

		// We need to disable the auto-connect of current network to avoid it affect other connect and connected status
		if(nID != -1 && !disableNetwork(wifimanager, nID))
		{
			MNDLog.d("MNDLOG_JAVA_WIFI", "Oncommand_connect(), disableNetwork for nID(" + nID + ") failed");
		}
		wifimanager.disconnect();
	}

	/**
	 * When connected, the response carries "Unknown" for an empty SSID or BSSID. When
	 * disconnected, both are empty strings.
	 */
	public void OnCommand_connectioninfo(ISEvent command, ISEvent response)
	{
		if (IsConnected(m_service) == 1) {
			response.SetString("state", "connected");
			response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());	// offloaded?

			StringBuilder sSSID = new StringBuilder();
			StringBuilder sBSSID = new StringBuilder();
			getCurrentSsidAndBssid(m_service,sSSID,sBSSID, "OnCommand_connectioninfo");
			if (sSSID.length() > 0)
				response.SetString("ssid", sSSID.toString());
			else
				response.SetString("ssid", "Unknown");
			if (sBSSID.length() > 0)
				response.SetString("bssid", sBSSID.toString());
			else
				response.SetString("bssid","Unknown");

			response.SetInt("linkspeed", GetCurrentLinkSpeed());	// in MB/s

			// The response must be a CSEvent, or this cast throws ClassCastException.
			CSEvent event = (CSEvent) response;
			UpdateExternallyConnectedStatus(event, false);

		}
		else {
			response.SetString("state", "disconnected");
			response.SetString("ssid", "");
			response.SetString("bssid","");
		}
	}

}
