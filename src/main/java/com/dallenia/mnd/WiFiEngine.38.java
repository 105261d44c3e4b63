package com.dallenia.mnd;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import com.dallenia.eulastamper.EulaStamper;
import com.dallenia.eulastamper.SmartAutomaticApLogin;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;

/**
 * Wi-Fi connectivity engine. It receives HTTP redirect check results and, from them, records
 * connection and BSS analytics, starts the EulaStamper, triggers a 'waglogin' re-authentication or
 * schedules repeat portal checks.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
	private String m_sLastConnectedSSID;
	private String m_sLastConnectedBSSID;
	private WifiManager m_WifiManager;
	private Boolean m_bCheckCaptivePortal;
	private boolean m_bFirstReturnFromCaptivePortalChecker;
	private ConnectionAnalytics m_ConnectionAnalytics;
	private ConnectionAnalytics m_BssAnalytics;
	private EulaStamper m_eulaStamperInstance;
	private Handler m_mainThreadHandler;
	private boolean m_bBoingoBssidSwitchMode;
	private boolean m_bDidWeGotOutOfCaptivePortal;

	@Override
	public void OnHttpRedirectedCheckerFinished( boolean bRedirected, String redirectURL, String url,int nSourceId)
	{
		PrintConfiguredNetworks("OnHttpRedirectedCheckerFinished");
		// Drop the pending "redirect check in progress" message, the check has finished
		if(m_handler.hasMessages(113)){
			m_handler.removeMessages(113);
			m_bCheckCaptivePortal = false;
			MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND_8326][COMCAST_KPI][CaptivePortal_Tracking]:- OnHttpRedirectedCheckerFinished Removed REDIRECT_CHECK_IN_PROGRESS. m_bCheckCaptivePortal set to "+m_bCheckCaptivePortal);
		}
		MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OndirectedCheckerFinished: redirected="+bRedirected+", redirectURL="+redirectURL+", testURL="+url+", sourceId="+nSourceId+"m_bCheckCaptivePortal="+m_bCheckCaptivePortal);
		// Update the timestamp here
		long timestamp = SystemClock.uptimeMillis();
		// Source 2 updates neither the connection analytics nor CAPTIVEPORTALINDICATOR.
		if (nSourceId != 2) {
			// Marker for Connection Last State - Login Page Redirect Check Complete
                        if (m_bFirstReturnFromCaptivePortalChecker)
			{
				// Sent only for the first result after the flag is set.
				SendKPIEvent ("CAPTIVEPORTALINDICATOR", bRedirected?1:0);
				m_bFirstReturnFromCaptivePortalChecker = false;
			}
			// Records only the first result time, and only once ASSOCIATING has been timed.
			if(m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0
					&& m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.NWD_CAPTIVE_PORTAL_RESULT) == 0) {
				m_ConnectionAnalytics.setLastConnectionState("NWD_CAPTIVE_PORTAL_RESULT");
				m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.NWD_CAPTIVE_PORTAL_RESULT, timestamp);
				MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-7618] [OnHttpRedirectedCheckerFinished][KPITIME] Recorded time at NWD_CAPTIVE_PORTAL_RESULT event: " + timestamp);
			} else {
				MNDLog.w("MNDLOG_JAVA_WIFI", "[MND-7618] [OnHttpRedirectedCheckerFinished] Skipping Set Record Time for NWD_CAPTIVE_PORTAL_RESULT as it's already set");
			}
		}
		// Source 4 results leave the BSS analytics and the cached BSS login time unchanged.
		if (nSourceId != 4) {
			m_BssAnalytics.setLastConnectionState("NWD_CAPTIVE_PORTAL_RESULT");
			m_BssAnalytics.setTimeForState(ConnectionAnalytics.STATE.NWD_CAPTIVE_PORTAL_RESULT, timestamp);
			m_BssAnalytics.measureBssLoginTimeForCaptivePortal();
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1907] [OnHttpRedirectedCheckerFinished] Recorded time at NWD_CAPTIVE_PORTAL_RESULT event: " + m_BssAnalytics.getTimeForState(ConnectionAnalytics.STATE.NWD_CAPTIVE_PORTAL_RESULT) + " measured time = " + m_BssAnalytics.getBssLoginTimeForCaptivePortal());
			GetCachedBSSItem().SetLogintime(m_BssAnalytics.getBssLoginTimeForCaptivePortal()); 

		}
		
		boolean bInvokingEulaStamper = false;
		if ( bRedirected )
		{
                        if (nSourceId == 0 || 
			    nSourceId == 3 || 
			    nSourceId == 2)
			{
				if((nSourceId == 0 || 
				    nSourceId == 2) && m_policySettingsEngine != null)
				{
					MNDLog.v( "MNDLOG_JAVA_WIFI", "Calling StartPeriodicCaptivePortalCheck() function");
					// The policy interval is in seconds, so 30 becomes a 30000 ms delay.
					SendRedirectPortalMessage(4, (m_policySettingsEngine.captivePortalData.m_nCaptivePortalRetryCheckTime * 1000));
				}

				if ( redirectURL == null )
				{
					MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished: RedirectURL is null, setting defaultRedirectURL from policy: " + m_policySettingsEngine.captivePortalData.m_sRedirectURL );
					redirectURL = m_policySettingsEngine.captivePortalData.m_sRedirectURL;
				}

				// Only source 3 falls back to the first policy URL when no test URL was given.
				if ( url == null && nSourceId == 3 )
				{
					MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished: testURL is null, setting testURL from policy: " + m_policySettingsEngine.captivePortalData.m_URLs[0] );
					url = m_policySettingsEngine.captivePortalData.m_URLs[0];
				}

				MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished: We are redirected to " + redirectURL );

				// For networks using API-provided credentials that are neither WISPR nor
				// carrier-open, a redirect is reported as AUTHORIZATION_FAILED with the redirect
				// URL, and no EulaStamper is started.
				if (!TextUtils.isEmpty(m_sLastConnectedSSID) && NetworkUsesAPIProvidedCredentials(m_sLastConnectedSSID) && !IsCarrierWisprNetwork(m_sLastConnectedSSID) && IsCarrierOpenNetwork(m_sLastConnectedSSID) == 0) {
					MNDLog.i( "MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] POSTING AUTHORIZATION_FAILED" );
					Intent notificationintent = new Intent();
					notificationintent.setAction(m_service.getPackageName() + ".AUTHORIZATION_FAILED");
					notificationintent.putExtra("url", redirectURL);
					UtilityFuncs.SendBroadcast(m_service, notificationintent);
				}
				//when we are redirected on WISPR, nothing is done here.
				else if (!TextUtils.isEmpty(m_sLastConnectedSSID) && NetworkUsesAPIProvidedCredentials(m_sLastConnectedSSID) && IsCarrierWisprNetwork(m_sLastConnectedSSID) && IsSsidExternallyConnected(m_context,m_sLastConnectedSSID) != true) {
					MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND-8416][POST_WIFI_CREDENTIALS] Redirected on WISPR");
					}
				else
				{
					// Only one EulaStamper runs at a time. This blocks the calling thread, polling
					// cancel() every 10 ms and then the runner thread every 100 ms until it is
					// TERMINATED. An interrupt is only logged and waiting continues.
					if (m_eulaStamperInstance != null) {
							// Cancel the running EulaStamper and wait
							// for its thread to terminate before
							// starting a new one.
							while(!m_eulaStamperInstance.cancel()) {
								try {
									Thread.sleep(10);
								} catch(InterruptedException e) {
									MNDLog.i( "MNDLOG_JAVA_WIFI", "OnHttpRedirectedCheckerFinished(): Thread.sleep interrupted - "+e.getMessage());
								}
							}
							
							while( m_eulaStamperInstance.getRunnerThreadState() != Thread.State.TERMINATED ) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									MNDLog.i( "MNDLOG_JAVA_WIFI", "OnHttpRedirectedCheckerFinished(): Thread.sleep interrupted - "+e.getMessage());
								}
							}
							m_eulaStamperInstance = null;
					} else {
						MNDLog.i( "MNDLOG_JAVA_WIFI", "m_eulaStamperInstance == null."+"m_OperationMode is "+m_OperationMode);
					}

					if(m_policySettingsEngine != null && m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalAlert)
					{
							m_eulaStamperInstance = new EulaStamper();			
							boolean res = m_eulaStamperInstance.start( m_service, m_policySettingsEngine, m_mainThreadHandler, redirectURL, url, m_sLastConnectedSSID, m_sLastConnectedBSSID );
							// Set whenever a start was attempted, even if start() returned false.
							// The value is passed to the result notification.
							bInvokingEulaStamper = true;
							MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished: " + ( res ? "Sucessfully started EulaStamper." : "Starting EulaStamper failed!" ) );
					}
					else if ((m_policySettingsEngine != null) && !m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalAlert)
					{
						// Logs only when message 123 is pending in Passive mode; nothing else is
						// done in this branch.
						if (m_handler.hasMessages(123) && (m_OperationMode.compareToIgnoreCase("Passive") == 0))
						{
							// Only logs: alerts are disabled and the connection is externally connected.
							MNDLog.v( "MNDLOG_JAVA_WIFI", "OnHttpRedirectedCheckerFinished: - [NWD_1001][Isexternalconnected_Tracking] Current Connection is externally connected. Skipping Sending KPI Event");
						}
						
					//UI Disabled. Do not show Captive portal alert
					}
					else {
						MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND_8538] Do not show captive portal popup, since m_EnableCaptivePortalAlert is false" );
					}
				}
			}
			else
			{
				if (nSourceId == 1)
				{
					// BSSID switch detected: re-authenticate with a 'waglogin' command
					if (!m_sLastConnectedSSID.isEmpty() && !m_sLastConnectedBSSID.isEmpty())
					{
						// Set before the command is issued, so the mode is already on while
						// OnCommand_waglogin runs.
						m_bBoingoBssidSwitchMode = true;
						ISEvent command = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG);
						ISEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
						command.SetModule("smwifi");
						command.SetCommand("waglogin");
						command.SetString("wagssid", m_sLastConnectedSSID);
						command.SetString("wagbssid", m_sLastConnectedBSSID);
						// Credentials are sent empty with wagauthmodeonly set to 1; only the SSID
						// and BSSID identify the network.
						command.SetInt("wagaggregatortype", WagType.WAG_TYPE_BOINGO_SPRINT.ordinal());
						command.SetInt("wagprofiletype", 0);
						command.SetString("wagusername", "");
						command.SetString("wagpassword", "");
						command.SetInt("wagauthmodeonly", 1);
						MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished: Sent 'waglogin' command to re-authenticate, since we detected a BSSID switch.");
						MNDLog.i( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "wagssid=" + m_sLastConnectedSSID);
						MNDLog.i( "MNDLOG_JAVA_WIFI", "wagbssid=" + m_sLastConnectedBSSID);
						OnCommand_waglogin(command, response);
					}
					else
					{
						MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- Failed to call start Boingo authentication because ssid/bssid are EMPTY!");
					}
				}
				// We are still redirected so we should periodically run CheckPortal
				else if(nSourceId == 4 && m_policySettingsEngine != null)
				{
					MNDLog.v( "MNDLOG_JAVA_WIFI", "Posting PERIODICALLY_CHECK_CAPTIVE_PORTAL with Delay of  " + m_policySettingsEngine.captivePortalData.m_nCaptivePortalRetryCheckTime + " seconds");

					SendRedirectPortalMessage(4, (m_policySettingsEngine.captivePortalData.m_nCaptivePortalRetryCheckTime * 1000));
				}
			}

		}
		// Not redirected
		else 
		{
			MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished: not redirected");
			// Any result that is not redirected, including "ERROR", triggers an external IP
			// lookup.
			fetchExternalIpAddr();
			MNDLog.v( "MNDLOG_JAVA_WIFI", "[NWD-487] OnHttpRedirectedCheckerFinished: fetchExternalIpAddr()");
			if (IsCarrierWisprNetwork(m_sLastConnectedSSID) && !IsSsidExternallyConnected(m_context,m_sLastConnectedSSID))
			{
				MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND_222] We are connected to a WISPR network, wait until credentials are validated before we send the KPI login time event");
			}	
			else if ( (redirectURL != null) && redirectURL.contentEquals("ERROR") ){
				WifiInfo wi = getConnectionInfo(m_WifiManager);
				if ( wi != null && wi.getNetworkId() != -1 ) {
					// While a SmartAutomaticApLogin login is in progress, check again later
					// instead of disabling the network.
					SmartAutomaticApLogin smartAutomaticApLogin = SmartAutomaticApLogin.getNewInstance( m_context );
					if ((smartAutomaticApLogin != null) && smartAutomaticApLogin.isInProgress())  {
						MNDLog.v("MNDLOG_JAVA_WIFI", "Captive Portal dialog/bypass in progress - Posting PERIODICALLY_CHECK_CAPTIVE_PORTAL with Delay of  " + m_policySettingsEngine.captivePortalData.m_nCaptivePortalRetryCheckTime + " seconds");

						SendRedirectPortalMessage( 4, (m_policySettingsEngine.captivePortalData.m_nCaptivePortalRetryCheckTime * 1000) );

						// This early return also skips the result notification at the end, even
						// for sources 0 and 2.
						return;
					} 
					else 
					{
                                                if (m_policySettingsEngine.captivePortalData.m_DisableNetworkOnFailure) 
						{
							MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished disabling network id: " + wi.getNetworkId() + " ssid: " + wi.getSSID() );
							
							disableNetwork( m_WifiManager, wi.getNetworkId() );
						}
					}
				} else { 
					MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished no longer Wi-FI connected"); 
				}
				MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished not scheduling a PERIODIC_CAPTIVE_PORTAL_CHECK as the network is bad or the connection dropped" );
			}
			else {
				long currenttimeinms= SystemClock.uptimeMillis();
				// Set for every not-redirected result except the WISPR wait and "ERROR" paths.
				m_bDidWeGotOutOfCaptivePortal = true;
			
				
				if (nSourceId == 4) {
					// We got out of the captive portal, record the time.
					if (m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0
					    && m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.LOGIN_COMPLETE) == 0) {
						m_ConnectionAnalytics.setLastConnectionState("LOGIN_COMPLETE");
						m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.LOGIN_COMPLETE, timestamp);
						MNDLog.v("MNDLOG_JAVA_WIFI", "OnHttpRedirectedCheckerFinished(): [KPITIME] Recorded time at LOGIN_COMPLETE event: " + timestamp);
					} else {
						MNDLog.w("MNDLOG_JAVA_WIFI", "OnHttpRedirectedCheckerFinished(): Skipping Set Record Time for LOGIN_COMPLETE as it's already set");
					}
					long nAssociatingTimestamp = m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING);
					SendConnectionAnalyticsEvents(false);
					// Time from association to release, e.g. associating at 10000 ms and release
					// at 14500 ms gives 4500. It is narrowed to int.
					SendKPIEvent ("LOGINTIME", (int)(timestamp - nAssociatingTimestamp));
					MNDLog.i( "MNDLOG_JAVA_WIFI", "We got out of captive portal so setting m_bDidWeGotOutOfCaptivePortal: true");
				} else {
					// Not a captive portal. Send CAPTIVEPORTALDURATIONTIME
					SendKPIEvent ("CAPTIVEPORTALDURATIONTIME", -2);
					SendKPIEvent ("INTERNETDETECTIONTIME", 0); // Internet Detection Time is 0 as we are not in captive portal
					MNDLog.i( "MNDLOG_JAVA_WIFI", "This was not a captive portal so setting m_bDidWeGotOutOfCaptivePortal: true and Setting error code for CAPTIVEPORTALDURATIONTIME to -2 because we were not redirected in first attempt" );
					if (nSourceId != 2) {
						// -1 is sent when no login start time was recorded (m_loginStartTime below
						// zero).
						long timetologininms = -1;
						if(m_loginStartTime >= 0)
						{
							timetologininms = currenttimeinms - m_loginStartTime;

							MNDLog.i( "MNDLOG_JAVA_WIFI", "[COMCAST_KPI][KPITIME]:- TimetoLogin = currenttimeinms("+currenttimeinms+") - starttimeinms("+m_loginStartTime+") = "+timetologininms);
						}
						MNDLog.i( "MNDLOG_JAVA_WIFI", "[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"]:- OnHttpRedirectedCheckerFinished:[NOT REDIRECTED] TimetoLogin :" + timetologininms);
						if(m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0)
						{
							SendConnectionAnalyticsEvents(false);	
						}
						SendKPIEvent ("LOGINTIME", (int)timetologininms);
					}
				}
			}
		}
                
		// Ensure that CheckCaptivePortalResult Notification is sent exactly once.
		if ((nSourceId == 0) || (nSourceId == 2))
		{
			MNDLog.i( "MNDLOG_JAVA_WIFI", "QOS_Tracking:- OnHttpRedirectedCheckerFinished: Executing SendCheckCaptivePortalResultNotification" );
			SendCheckCaptivePortalResultNotification( m_sLastConnectedSSID, m_sLastConnectedBSSID, bRedirected, redirectURL, url, bInvokingEulaStamper );
		}
	}
	
	/**
	 * Opens sURL in the default browser as a new task. Nothing is opened while a call is ringing.
	 * Launch failures such as no matching activity are only logged.
	 */
	public void OpenBrowserActivity( String sURL ) 
	{
		try
		{
			MNDLog.i( "MNDLOG_JAVA_WIFI", "OpenBrowserActivity: Opening the default browser " + sURL );
			Intent browserIntent = new Intent( "android.intent.action.VIEW", Uri.parse( sURL ) );
			browserIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			if (UtilityFuncs.GetPhoneState(m_context, "getCallState") == TelephonyManager.CALL_STATE_RINGING) {
				MNDLog.v( "MNDLOG_JAVA_WIFI", "call state == Telephony Manager.CALL_STATE_RINGING, abort Web Browser" );
				return;
			}
			UtilityFuncs.StartActivity( m_service.getApplication(), browserIntent );
		} catch ( RuntimeException e ) {
			// e.g. This exception occurs if there is no Activity found to run the given Intent
			MNDLog.i( "MNDLOG_JAVA_WIFI", "OpenBrowserActivity: Unable to launch the browser: Exception " + e );
		}
	}

	public void ClearHotspotDatabase() 
	{
		MNDLog.i( "MNDLOG_JAVA_WIFI", "ClearHotspotDatabase()" );
		// Asynchronous: the clearing runs later when m_handler processes message 102.
		m_handler.sendEmptyMessage( 102 );
	}
};
