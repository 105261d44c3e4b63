package com.dallenia.mnd;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import com.dallenia.analytics.Events;
import com.dallenia.eulastamper.SmartUtils;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Wi-Fi connectivity engine. HandlePostSendEvent runs on each event before it goes out, and it may
 * rewrite the event's state, error code and extra fields.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
	private QoSMetricEngine  m_qosMetricEngine;
	private RadioPolicyEngine m_radioPolicyEngine;
	private WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine;
    private WiFiProximityManager m_wifiProximityManager;
    private DataDownloadPolicyEngine m_dataDownloadPolicyEngine;
    private MNDService m_mndService;
	private boolean m_bExternalConnectedOverride;
	private boolean m_bExternalConnectedOverrideError73;
    private String m_sExternallyAddedCurrentSSID;
    private int m_nConfiguredNetworkChangeReasonCode;
    private Boolean m_bEnabledUserPrioritizedProfiles;
    private Boolean m_bDeviceEnabled;
    private Boolean m_bWAGauthenticated;
    private WAGSDKWrapper m_wagWrapper;
    private CSEvent csSavedConnectionNotifyEventForBSS;
    private boolean m_bIsInternalDisconnect;

    private ConnectionAnalytics m_BssAnalytics;

    private BlacklistEngine m_blacklistEngine;
    private boolean m_bNWDRequstToConnectInProgress;
    private boolean m_bNWDRequstToDisConnectInProgress;

    private long m_ExternallyConnectedTime;
    Boolean m_bDisConnected;
	/**
	 * Holds the previous 'connectionnotify' event, used to detect duplicates
	 */
    private CSEvent m_PrevConnectionNotifyEvent;
    /**
     * Wall-clock time in milliseconds at which m_PrevConnectionNotifyEvent was stored. It is the
     * base for the msFromLastConnectionNotifyEvent gap.
     */
    long m_PrevConnectionNotifyEvent_ms;

    private String m_lastAssociatedSSID;
	private String m_lastAssociatedBSSID;
	private String m_sLastConnectedSSID;
	private String m_sLastConnectedBSSID;
	private String m_sLastConnectCommandSSID;
	private String m_sLastConnectCommandBSSID;
	private String m_sBSSIDSelectedForTrackingBSSIDConnectivity;
    private NWDPolicyPerformanceMonitor m_policyPerformanceMonitor;
    private boolean m_bHasActiveData;
	private boolean m_bHasActiveWWANData;

	/**
	 * Cleared whenever an event with state "disconnected" is handled.
	 */
	private boolean m_bBSSIDModeOTA;
	private int m_nFailCountAddToBlacklistAPI;
	/**
	 * Read during disconnect handling to skip DisableAndEnableAllUserProfiles. It is cleared only
	 * at the end of that same handling, so the skip applies to one disconnect.
	 */
	private Boolean m_bPendingDisconnectDueToBandChange = false;
	private Boolean m_bBandSteeringSuspendedDueToExternalConnection = false;

    private boolean m_bDidWeGotOutOfCaptivePortal;

    /**
     * Enriches and filters an outgoing event by command and state. It sets the state to "IGNORE"
     * or "roaming_ignore" to suppress an event, and rewrites the error code on disconnects. Many
     * member fields are read here before they are reset, so moving steps changes the result.
     */
    @Override
    public void HandlePostSendEvent(CSEvent response)
    {
        String currSSID = response.GetString("ssid");
        String currBSSID = response.GetString("bssid");
        String sCommandToLog = response.GetCommand();
        MNDLog.i("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent][ENTER] "
                + "for command = " + sCommandToLog
                + ", state = " + response.GetString("state")
                + ", input ssid:" + currSSID
                + ",input bssid:" + currBSSID +"");

        if(response.GetCommand().contentEquals("connectionnotify") &&
                (response.GetString("state").contentEquals("disconnected") ||
                        response.GetString("state").contentEquals("connected") ||
                        response.GetString("state").contentEquals("roaming")))
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][MND_7507][HandlePostSendEvent][ENTER] "
                    + "for state = " + response.GetString("state") +"");
        }

        if(response.GetCommand().contentEquals("connectionnotify") &&
                (response.GetString("state").contentEquals("disconnected") ||
                        response.GetString("state").contentEquals("connected")))
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][HandlePostSendEvent][LastCall], <response.GetString(ssid)> ," + response.GetString("ssid") +", <response.GetString(bssid)> ," + response.GetString("bssid"));
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][HandlePostSendEvent][LastCall], state set to " + response.GetString("state") + " , <m_sLastConnectedSSID> " + m_sLastConnectedSSID + ", <m_sLastConnectedBSSID> " + m_sLastConnectedBSSID);
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][HandlePostSendEvent][LastCall], state set to " + response.GetString("state") + " , <m_lastAssociatedSSID> " + m_lastAssociatedSSID + ", <m_lastAssociatedBSSID> " + m_lastAssociatedBSSID);
        }

        // Stays true unless RetryBSSIDModeConnectivity returns 1. When false, a same-SSID BSSID
        // change further down is tagged "roaming_ignore" instead of "roaming".
        Boolean bCanAllowRoamingEventToSend = true;
        if(response.GetCommand().contentEquals("scannotify"))
        {
            Intent intent = new Intent("com.dallenia.netwise.MANAGED_WIFI_PROFILE_STATE_CHANGED");
            intent.putExtra("com.dallenia.netwise.extra.SSID", currSSID);
            intent.putExtra("com.dallenia.netwise.extra.BSSID", currBSSID);
            intent.putExtra("com.dallenia.netwise.extra.PREFERRED_STATE", true);
            intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
            UtilityFuncs.SendBroadcast(m_service,intent);

            // Each scannotify posts message 110 to fire 30 seconds later. Nothing here removes an
            // earlier one, so several can be pending at once.
            m_handler.sendEmptyMessageDelayed(110, 30000L);
        }

        if(response.GetCommand().contentEquals("connectionnotify") &&
                response.GetString("state").contentEquals("roaming"))
        {
            if(ShouldUseBSSIDConnectivity(currSSID))
            {
                // A non-empty value means a BSSID is being tracked for BSSID-mode connectivity.
                // The value is reset to "" on every disconnected event.
                if(m_sBSSIDSelectedForTrackingBSSIDConnectivity.length() > 0)
                {
                    String currentbssid = getCurrentBSSID(m_service);
                    String currentssid = getCurrentSSID(m_service);
                    m_qosMetricEngine.UpdateConnectionInfo(currentssid,currentbssid);

                    if((null != currentbssid) && (!currentbssid.equalsIgnoreCase(currBSSID)))
                    {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8499] HandlePostSendEvent() Current BSSID and BSSID from roaming event not matching");
                    }

                    PrintConfiguredNetworks("MND_8499 - HandlePostSendEvent");

                    // Leaves the method early, so duplicate detection, the
                    // m_PrevConnectionNotifyEvent update and the exit logging are all skipped for
                    // this event.
                    if(IsConnected(m_service) != 1)
                    {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8499] HandlePostSendEvent() Skipping as isConnected() != 1");
                        return;
                    }

                    MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8499] HandlePostSendEvent() Disabling NWD "
                            +" Capability for BSSID Connect as Device is not Handling it. "
                            +"Reset m_sBSSIDSelectedForTrackingBSSIDConnectivity ");

                    int nCanAllowRoamingEventToSend = RetryBSSIDModeConnectivity(response.GetString("bssid"), response.GetString("state"));
                    if(nCanAllowRoamingEventToSend == 1)
                    {
                        bCanAllowRoamingEventToSend = false;
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8499] HandlePostSendEvent() Ignoring roaming event "+
                                "as RetryBSSIDModeConnectivity executing disconnect and reassociate. "
                                +"bCanAllowRoamingEventToSend is "+bCanAllowRoamingEventToSend);
                        // Once the state is "roaming_ignore", the later checks for "roaming" stop
                        // matching. That means no isexternalconnected carry-over and no delayed
                        // BSS population for this event.
                        response.SetString("state", "roaming_ignore");
                    }
                } else {
                    MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8499] HandlePostSendEvent() Skipping "
                            +"as (m_sBSSIDSelectedForTrackingBSSIDConnectivity.length() is zero");
                }
            } else {
                MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8499] HandlePostSendEvent() Skipping as m_policySettingsEngine.m_EnableBssidConnectivity is "
                        + m_policySettingsEngine.m_EnableBssidConnectivity
                        + ", ShouldUseBSSIDConnectivity(" + currSSID + ")=false");

                String currentbssid = getCurrentBSSID(m_service);
                String currentssid = getCurrentSSID(m_service);
                m_qosMetricEngine.UpdateConnectionInfo(currentssid,currentbssid);
            }
        }

        // Binding the process to a network needs API 21 or later. Connected binds to Wi-Fi,
        // disconnected unbinds with -1, and any other state keeps the current binding.
        if(Build.VERSION.SDK_INT >= 21)
        {
            if(response.GetCommand().contentEquals("connectionnotify")
            )
            {
                if(response.GetString("state").contentEquals("connected"))
                {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-7716][MND-8322] "
                            + "HandlePostSendEvent() - Calling BindProcessToNetwork(TYPE_WIFI)");
                    SmartUtils.BindProcessToNetwork(ConnectivityManager.TYPE_WIFI);
                }
                else if(response.GetString("state").contentEquals("disconnected"))
                {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-7716][MND-8322][NWD-1293] "
                            + "HandlePostSendEvent() - Calling BindProcessToNetwork(-1)");
                    SmartUtils.BindProcessToNetwork(-1);
                }
                else
                {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-5202] HandlePostSendEvent() - Maintaining currently bound network for state: "
                        + response.GetString("state"));
                }
            }
        }

        if(response.GetCommand().contentEquals("connectionnotify"))
        {
        	MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507]connectionnotify ENTER: "+response.GetString("state")+
        			" : ssid="+currSSID+
        			", bssid="+currBSSID+
        			", rssi="+response.GetString("rssi"));

            Time now = new Time();
            now.setToNow();
            long now_ms = System.currentTimeMillis();
            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507]connectionnotify : now_ms is "+now_ms);
            long msFromLastConnectionNotifyEvent = 0;
            // Gap since the stored event. While m_PrevConnectionNotifyEvent_ms is still 0, the gap
            // equals the whole epoch time. Example: stored at 1,000,000 ms and now 1,003,500 ms
            // gives 3,500.
            if (now_ms != 0)
            {
                msFromLastConnectionNotifyEvent = now_ms - m_PrevConnectionNotifyEvent_ms;
            }
            // After a roaming or authenticationerror event, the gap is reported as 0 no matter how
            // much time passed.
            if((m_PrevConnectionNotifyEvent != null) && m_PrevConnectionNotifyEvent.GetString("state").contentEquals("roaming"))
            {
        		MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][NWD_1878]connectionnotify : "
        				+ "Reset ms since last event from "+ msFromLastConnectionNotifyEvent
        				+" to 0 as previous state is roaming");
        		msFromLastConnectionNotifyEvent = 0;
            }

            if((m_PrevConnectionNotifyEvent != null) && m_PrevConnectionNotifyEvent.GetString("state").contentEquals("authenticationerror"))
            {
                MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][NWD_3283]connectionnotify : "
                                + "Reset ms since last event from "+ msFromLastConnectionNotifyEvent
                                +" to 0 as previous state is authenticationerror");
                msFromLastConnectionNotifyEvent = 0;
            }
            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507]connectionnotify : now_ms is "+now_ms
                    +" And m_PrevConnectionNotifyEvent_ms is "+m_PrevConnectionNotifyEvent_ms
            		+" And ms since last event "+msFromLastConnectionNotifyEvent);
            response.SetInt64("msFromLastConnectionNotifyEvent", msFromLastConnectionNotifyEvent);

            // Carry over the external connectivity flag to roaming and authenticationerror events
            if(response.GetString("state").contentEquals("roaming")||(response.GetString("state").contentEquals("authenticationerror")))
            {
            	// Only roaming and authenticationerror events get isexternalconnected set here,
            	// from the current external-connection state.
            	boolean externallyConnected = IsExternallyConnected();
            	MNDLog.i("MNDLOG_JAVA_WIFI", "Roaming..Carry over ExternallyConnected flag = "+externallyConnected);
            	response.SetBool("isexternalconnected",externallyConnected);

                if(response.GetString("state").contentEquals("roaming"))
                {
                	m_service.ToastMessage("Roaming ext CNTD is "+externallyConnected, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                }

            }

            // A "disconnected" event is never treated as a duplicate, because the check needs a
            // stored previous event that was not disconnected.
            if((m_PrevConnectionNotifyEvent != null) &&
                  (!m_PrevConnectionNotifyEvent.GetString("state").contentEquals("disconnected")))
              {
                // A duplicate has the same state, SSID and BSSID as the stored event. It is marked
                // "IGNORE" and the method returns. The stored event and timestamp are left alone,
                // so later gaps are measured from the first of the repeats.
                if(m_PrevConnectionNotifyEvent.GetString("state").contentEquals(response.GetString("state")))
                {
                      if(m_PrevConnectionNotifyEvent.GetString("ssid").contentEquals(currSSID) &&
                         m_PrevConnectionNotifyEvent.GetString("bssid").contentEquals(currBSSID))
                      {
                          // Only a warning. The duplicate is ignored either way.
                          if (!m_handler.hasMessages(108) && m_bConnectionStatsStarted)
                          {
                              MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507]connectionnotify : Ignoring connection event: "+response.GetString("state")+" "
                                      + " warning!!!! .. ACTIVE_ANALYTICS_CHECK is not yet posted . ");
                          }

                          MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][HandlePostSendEvent] Ignoring duplicate connection event!");
                          MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][HandlePostSendEvent]\nCURRENT:\n"+response.toString()+"\nPREVIOUS:\n"+m_PrevConnectionNotifyEvent.toString());
                          response.SetString("state", "IGNORE");

                          MNDLog.i("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent][EXIT] for state = " + response.GetString("state"));
                          return;
                      } else {
                             MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][HandlePostSendEvent][0] Same State but either SSID or BSSID is different!");
                             MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][HandlePostSendEvent]\nCURRENT BSSID:"+currBSSID+"\nPREVIOUS SSID:"+m_PrevConnectionNotifyEvent.GetString("ssid")+" PREVIOUS BSSID:"+m_PrevConnectionNotifyEvent.GetString("bssid"));
                      }
                }
                // A previous connected or roaming event followed by the same SSID with a new BSSID
                // is relabeled as roaming. Example: previous connected to A at X, now connected to
                // A at Y, gives state "roaming" with bssid_from X.
                if(m_PrevConnectionNotifyEvent.GetString("state").contentEquals("roaming") ||
                        m_PrevConnectionNotifyEvent.GetString("state").contentEquals("connected"))
                {
                    String prevBSSID  = m_PrevConnectionNotifyEvent.GetString("bssid");
                    String prevSSID   = m_PrevConnectionNotifyEvent.GetString("ssid");
                    // The relabel applies while the device reports connected, or when the new
                    // event itself is "connected".
                    if(IsConnected(m_service)==1 || response.GetString("state").contentEquals("connected"))
                    {
                        PrintConfiguredNetworks("MND_8464_priority_tracking_Connected");
                        if(prevSSID.contentEquals(currSSID))
                        {
                            if(prevBSSID.contentEquals(currBSSID))
                            {
                                MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][HandlePostSendEvent][2] Same State <SSID and  BSSID> are same");
                            } else {
                                MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507]connectionnotify :roaming <from connected>");
                                MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][HandlePostSendEvent][1] Same State <BSSID> is different!");
                                if(bCanAllowRoamingEventToSend == false)
                                {
                                    response.SetString("state", "roaming_ignore");
                                }
                                else
                                {
                                    response.SetString("state", "roaming");
                                }
                            }
                            // bssid_from is set whenever the SSIDs match, even when the BSSID did
                            // not change.
                            response.SetString("bssid_from", prevBSSID);
                        }
                    }
                }
                  // The copy is taken after the state rewrites above, so the next comparison sees
                  // "roaming" or "roaming_ignore" rather than the raw state.
                  m_PrevConnectionNotifyEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                  m_PrevConnectionNotifyEvent.Copy(response, true);
                  m_PrevConnectionNotifyEvent_ms = now_ms;
              } else {
            	  m_PrevConnectionNotifyEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                  m_PrevConnectionNotifyEvent.Copy(response, true);
                  m_PrevConnectionNotifyEvent_ms = now_ms;
              }

            // Populate the BSS data and send the event after a short delay
            if((response.GetString("state").contentEquals("connected") ||
            	response.GetString("state").contentEquals("roaming")) &&
            	!m_handler.hasMessages(120))
            {
            	// A copy is queued, so later edits to response in this method do not reach the
            	// delayed BSS handling. While a message 120 is still pending, this event is not
            	// queued and the earlier one stands.
            	MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][NWD_557] connectionnotify Executing PopulateBSSAndSendEvent for "+response.GetString("state"));
            	Message msg = Message.obtain();
                msg.what = 120;
                csSavedConnectionNotifyEventForBSS = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);

                csSavedConnectionNotifyEventForBSS.Copy(response, true);
                msg.arg1 = 0;
                msg.obj = csSavedConnectionNotifyEventForBSS;
                // Delay is 5 ms.
                m_handler.sendMessageDelayed(msg, 5);
            }

            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507]connectionnotify EXIT");
        }

        if(response.GetCommand().contentEquals("profileremoved")) {
        	MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1295][MND_6801][HandlePostSendEvent][1] Handling profileremoved..");
        }

        // This cleanup runs for any command whose state is "disconnected", not only for
        // connectionnotify.
        if(response.GetString("state").contentEquals("disconnected"))
        {
            m_bBSSIDModeOTA = false;

        	if(m_bHasActiveData)
        	{
        		SetHasActiveData(false);
                // Clear carrier SSIDs from the scan filter list unless WWAN has active data
        		if(!m_bHasActiveWWANData)
                {
                    // Carrier SSIDs are kept in the scan filter list while WWAN still has active
                    // data.
                    ClearCarrierSsidsForActiveDataFromScanFilterList("DISCONNECTED");
                }
	          	MNDLog.i("MNDLOG_JAVA_WIFI", "[HasActiveData][MND_7507]connectionnotify 'disconnected' Reset m_bHasActiveData to false");
        	}

        	if(m_sBSSIDSelectedForTrackingBSSIDConnectivity.length() > 0)
        	{
        		m_sBSSIDSelectedForTrackingBSSIDConnectivity = "";
              	MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8499][MND_7507]connectionnotify 'disconnected' Reset m_sBSSIDSelectedForTrackingBSSIDConnectivity");
        	}

        	if(this.m_bEnabledUserPrioritizedProfiles)
        	{
                boolean bUserProfile = false;
                // The SSID is wrapped in double quotes to match the quoted SSID form Android uses
                // in WifiConfiguration. The lookup is skipped when no SSID was last connected.
                String ssidtofind = "\""+UtilityFuncs.removeEnclosingQuotes(this.m_sLastConnectedSSID)+"\"";

                PrintConfiguredNetworks("MND_8464_priority_tracking_Disonnected");
                if(this.m_sLastConnectedSSID.length() > 0)
                {
                    bUserProfile = IsUserProfile(ssidtofind);
                }

                if(bUserProfile)
                {
                    // Keeps at most one message 24 pending. No new one is posted while a
                    // disconnect due to band change is pending.
                    if (!m_handler.hasMessages(24))
                    {
                    	if(!m_bPendingDisconnectDueToBandChange)
                    	{
                    		MNDLog.i("MNDLOG_JAVA_WIFI","[PrintConfiguredNetworks][MND-8464][MND_7507]connectionnotify 'disconnected' Executing DisableAndEnableAllUserProfiles for 10000ms");
                            // Passes 30 seconds, which is 30000 ms.
                            DisableAndEnableAllUserProfiles((int)TimeUnit.SECONDS.toMillis(30));
                    	}
                    	else
                        {
                      		MNDLog.i("MNDLOG_JAVA_WIFI","[PrintConfiguredNetworks][MND-8464][MND_7507][3808]connectionnotify 'disconnected' Skipping Executing DisableAndEnableAllUserProfiles");
                        }
                    }
                    else
                    {
                  		MNDLog.i("MNDLOG_JAVA_WIFI","[PrintConfiguredNetworks][MND-8464][MND_7507]connectionnotify 'disconnected' Skipping DisableAndEnableAllUserProfiles for 10000ms"
                            		+" as one message is already posted");
                    }
                }
        	}
        	m_ExternallyConnectedTime = 0;
      		MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][MND_8142][HasActiveData][HandlePostSendEvent::disconnected("+currSSID+")] " +
      							   "Reset m_ExternallyConnectedTime = 0 " +
      							   ",m_bHasActiveData = "+m_bHasActiveData +
      							   ",m_bHasActiveWWANData = "+m_bHasActiveWWANData);
        	// Reset the login timer
        	m_loginStartTime = -1;
          	// Login time uses -1 as "not started". It is reset again by the later disconnected
          	// handling.
          	MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326_Timetologin]['disconnected'] m_loginStartTime is "+m_loginStartTime);

        	m_bForceKPIThroughputCheck = false;
            m_bKPITimetologin_ReportedFortheSession = false;
          	MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_209][MND_6801][HandlePostSendEvent][1] Handling disconnected..this.m_bKPITimetologin_ReportedFortheSession is "+m_bKPITimetologin_ReportedFortheSession);
        	if(m_bNWDRequstToConnectInProgress)
        	{
        		m_bNWDRequstToConnectInProgress = false;
                MNDLog.i("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent] :-Isexternalconnected_Tracking m_bNWDRequstToConnectInProgress == "+m_bNWDRequstToConnectInProgress);
        	}

        	if(m_bNWDRequstToDisConnectInProgress)
        	{
        		m_bNWDRequstToDisConnectInProgress = false;
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][HandlePostSendEvent][disconnected] :-Isexternaldisconnected_Tracking m_bNWDRequstToDisConnectInProgress == "+m_bNWDRequstToDisConnectInProgress);
        	}

            stopEulaStamper("[HandlePostSendEvent()] state -> disconnected");

          	StopBoingoConnectionTimer();

        	// Boingo JIT tracking
          	if(m_handler.hasMessages(111))
          	{
          		// Runs only when message 111 is pending. The pending delay is dropped, and waginit
          		// runs at once if the device is in hotspot proximity.
          		Boolean bProximity = m_wifiProximityManager.IsInHotspotProximity();
        		boolean bBoingoInitialized = m_wagWrapper.BoingoInitialised();
            	MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][HandlePostSendEvent][disconnected] :. "
            			+ "Removing DELAY_WAG_SDK_INITIALIZATION message. bbProximity == "+bProximity+", bBoingoInitialized == "+bBoingoInitialized+",m_bDeviceEnabled == "+m_bDeviceEnabled);
              	m_handler.removeMessages(111);

         	   	if((m_wifiProximityManager!=null) && m_wifiProximityManager.IsInHotspotProximity() )
            	{
                	MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][HandlePostSendEvent][disconnected] Executing   ExecuteWAGSDKOperation");
         	    	WAGSDKWrapper.WAG_ERROR error =  ExecuteWAGSDKOperation("waginit",0);
         	    	MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][HandlePostSendEvent][disconnected] Executed   ExecuteWAGSDKOperation (waginit,0) errr code =="+error.name());
             	}
          	}
            cancelExternalIpAddrTask();
            // Residual carrier profiles are evaluated only when the disconnected SSID is a carrier
            // network.
            if(IsCarrierNetwork(currSSID))
            {
                EvaluateResidualCarrierProfiles(currSSID);
            }
            // These band-steering flags are cleared last, after they were read above.
            m_bPendingDisconnectDueToBandChange = false;
            m_bBandSteeringSuspendedDueToExternalConnection = false;
        }
        if(response.GetCommand().contentEquals("connectionnotify"))
        {
            // The profile override is reset after every connectionnotify, so it lasts for at most
            // one event. It runs before the last-connected fields are cleared further down, so a
            // disconnect still matches against the SSID it left.
            if (m_policyPerformanceMonitor != null) {
                // Override values are copied only when the last connected SSID matches the
                // override's connected SSID, compared without regard to case. Otherwise false and
                // "" are sent.
                if (m_sLastConnectedSSID.equalsIgnoreCase(m_policyPerformanceMonitor.getPolicyPerformanceProfileOverride().getConnectedSSID())) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8581] UserOpenProfileOverride=" + m_policyPerformanceMonitor.getPolicyPerformanceProfileOverride().getProfileOverride());
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8581] UserOpenProfileOverrideSSID=" + m_policyPerformanceMonitor.getPolicyPerformanceProfileOverride().getSSID());
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8581] UserOpenProfileOverrideBSSID=" + m_policyPerformanceMonitor.getPolicyPerformanceProfileOverride().getBSSID());
                    response.SetBool("useropenprofileoverride", m_policyPerformanceMonitor.getPolicyPerformanceProfileOverride().getProfileOverride());
                    response.SetString("useropenprofileoverridessid", m_policyPerformanceMonitor.getPolicyPerformanceProfileOverride().getSSID());
                } else {
                    response.SetBool("useropenprofileoverride", false);
                    response.SetString("useropenprofileoverridessid", "");
                }
                m_policyPerformanceMonitor.ResetPolicyPerformanceOverrideSetting();
            } else {
                response.SetBool("useropenprofileoverride", false);
                response.SetString("useropenprofileoverridessid", "");
            }
        }
        // Runs for every command, before the command-specific handling below.
        BlackListProfilesWhenRssiDropsBelowDisconnectThresholdOrReconnectedToBlacklistedProfile(response);
        if(response.GetCommand().contentEquals("accesspointnotify"))
        {
        	// An empty or zero RSSI is scored as -120. A non-numeric string makes Integer.parseInt
        	// throw NumberFormatException.
        	int nRssi = -120;
            String sRssi = response.GetString("rssi");
            if(sRssi.length() > 0)
            {
            	nRssi = Integer.parseInt(sRssi);
            	if(nRssi==0)
                   {
                       nRssi=-120;
                   }
               }
              double dQoSScore = GetQoSScore(UtilityFuncs.removeEnclosingQuotes(currSSID),currBSSID,nRssi);
              response.SetDouble("weightedqos",dQoSScore);

            if(response.GetString("notifytype").equals("added"))
            {
                String bssid = response.GetString("bssid");
                // An invalid BSSID is only logged. The added event is still sent.
                if(isBSSIDInvalid(bssid)==true)
                {
                	MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_2524][NWD_2483] accesspointnotify:added sending empty bssid:"+bssid);
                }
        	}

			  // Only "added" marks the profile as preferred in the broadcast. Every other
			  // notifytype sends false.
			  boolean isPreferredNetwork = response.GetString("notifytype").equals("added");

				Intent intent = new Intent("com.dallenia.netwise.MANAGED_WIFI_PROFILE_STATE_CHANGED");
				intent.putExtra("com.dallenia.netwise.extra.SSID", currSSID);
				intent.putExtra("com.dallenia.netwise.extra.BSSID", currBSSID);
				intent.putExtra("com.dallenia.netwise.extra.PREFERRED_STATE", isPreferredNetwork);
				intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
				UtilityFuncs.SendBroadcast(m_service,intent);
        }

        if(response.GetCommand().contentEquals("networknotify"))
        {
        	int nRssi = response.GetInt("rssi");

        	// Zero is treated as no signal and replaced with -120, the same as for
        	// accesspointnotify.
        	if(nRssi==0)
               {
        		nRssi=-120;
               }

        	String sRSSI = Integer.toString(nRssi);
        	MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_557][networknotify] Updating SetTechnologysignalstrength. RSSI is "+sRSSI);
			GetCachedBSSItem().SetTechnologysignalstrength(sRSSI);

        	double dQoSScore = GetQoSScore(UtilityFuncs.removeEnclosingQuotes(currSSID),currBSSID,nRssi);
        	response.SetDouble("weightedqos",dQoSScore);
        	response.SetBool("locationservicestate",MNDService.isLocationEnabled(m_mndService));
        }

        // The score and signal are still updated, but the event itself is suppressed while setup
        // is running.
        if(response.GetCommand().contentEquals("networknotify") && ApplicationMonitor.isSetupProcessRunning(m_service))
        {
        	MNDLog.d("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent] Ignoring SendEvent for networknotify.  OOBE is running.");
        	response.SetString("state","IGNORE");
        }

        if(response.GetCommand().contentEquals("connectionnotify"))
        {
        	response.SetString("currentoperatorname",UtilityFuncs.ReadPhoneState(m_context,"getNetworkOperatorName"));

            String state = "";
            String ssidtocmopare = "";
            NetworkInfo.State niState = NetworkInfo.State.UNKNOWN;
            state = response.GetString("state");
            // Quoted form of the SSID for blacklist lookups. It stays "" when the SSID is null.
            if(null != currSSID) {
                ssidtocmopare = "\"" + currSSID + "\"";
            }
            if(state.contentEquals("connecting"))
            {
            	niState = NetworkInfo.State.CONNECTING;
            	// Blacklist enforcement on connecting happens only in active mode.
            	if(IsActiveModeEnabled())
                {
                    Boolean bBlackListed = m_blacklistEngine.IsAccessPointBlacklisted(ssidtocmopare);
                    if((bBlackListed==true))
                    {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[QoS_Tracking][connectionnotify:connecting] connecting to a blacklisted AP SSID:" + currSSID);

                        // The SDK flavor does not disable profiles
                        if(!SMSIMNDApplication.getFlavor().isFlavorSDK())
                        {
                            // Other flavors disable blacklisted profiles as soon as a connection
                            // to a blacklisted AP starts.
                            MNDLog.i("MNDLOG_JAVA_WIFI", "[QoS_Tracking][connectionnotify:connecting][NWD_509] Executing DisableAllNWDBlacklistedProfiles");
                            DisableAllNWDBlacklistedProfiles(false);
                        }
                        else
                        {
                            MNDLog.i("MNDLOG_JAVA_WIFI", "[QoS_Tracking][connectionnotify:connecting][NWD_509] Not Executing DisableAllNWDBlacklistedProfiles");
                        }
                    }
                }

            }
            else if(state.contentEquals("connected"))
            {
                WifiManager wm = (WifiManager) m_service.getSystemService(Context.WIFI_SERVICE);
                if (wm!=null) {
                    DhcpInfo dhcpInfo = wm.getDhcpInfo();
                    if (dhcpInfo!=null) {
                        List<String> dnsServers = new ArrayList<>();
                        // A value of 0 means no DNS server is set. With neither server present,
                        // DNS_Servers is sent as "".
                        if (dhcpInfo.dns1 > 0) {
                            dnsServers.add(UtilityFuncs.IntToIP(dhcpInfo.dns1));
                        }
                        if (dhcpInfo.dns2>0) {
                            dnsServers.add(UtilityFuncs.IntToIP(dhcpInfo.dns2));
                        }
                        response.SetString("DNS_Servers", TextUtils.join(",", dnsServers));
                    }
                    else {
                        MNDLog.e("MNDLOG_JAVA_WIFI", "HandlePostSendEvent(): state = " + state + ", dhcpInfo is null");
                    }
                }

                Boolean bExecuteCaptivePortalCheck = false;
                if ((null != m_policySettingsEngine) &&
                        (m_policySettingsEngine.captivePortalData !=null))
                {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "OpMode = " + m_OperationMode
                            + ", CP enabled = " + m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalAlert);
                    // The captive portal check runs here only in Passive mode with the captive
                    // portal alert turned off. The mode name is compared without regard to case.
                    if ((m_OperationMode.compareToIgnoreCase("Passive")==0) &&
                            (!m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalAlert)) {
                        MNDLog.d("MNDLOG_JAVA_WIFI", "bEnableCaptivePortalCheck = true");
                        bExecuteCaptivePortalCheck = true;
                    }
                }

                if (bExecuteCaptivePortalCheck) {

                    int nError = ExecuteCaptivePortalForPassiveModeAndExternallyConnected(currSSID, currBSSID,false);
                    if(nError > 0)
                    {
                        // Any positive error schedules a throughput retry when there is no latency
                        // provider. With a provider, only errors 1 and 3 do.
                        if(m_LatencyQoSMetricProviderV2 == null || nError == 1
                                || nError == 3)
                        {
                            m_bRetryForceThroughputCheck = true;
                        }
                    }
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_8326][HandlePostSendEvent:connected] Executed "
                            + "ExecuteCaptivePortalForPassiveModeAndExternallyConnected and Error is  "
                            + nError + "and m_bRetryForceThroughputCheck set to "+m_bRetryForceThroughputCheck);
                } else {
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_8326][HandlePostSendEvent:connected] "
                            + "Skipping  ExecuteCaptivePortalForPassiveModeAndExternallyConnected "
                            + "as bExecuteCaptivePortalCheck is "+bExecuteCaptivePortalCheck);
                }

                if (!Events.Performance.IsEnabledForWIFI()) {
                    //KPI TRACKING

                    MNDLog.i("MNDLOG_JAVA_WIFI", "[COMCAST_KPI]:SendNetworkStateNotification:connected [ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] Executing Remove_ACTIVE_ANALYTICS_CHECK");
                    // The check is removed before it is posted, so only one ACTIVE_ANALYTICS_CHECK
                    // (message 108) is ever pending.
                    Remove_ACTIVE_ANALYTICS_CHECK();

                    MNDLog.i("MNDLOG_JAVA_WIFI", "[COMCAST_KPI]:SendNetworkStateNotification:connected [ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "]."
                            + " Executing Post_ACTIVE_ANALYTICS_CHECK() ,m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);
                    Post_ACTIVE_ANALYTICS_CHECK();
                }     //KPI TRACKING END

                m_bDisConnected = false;
            	MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][HandlePostSendEvent] Handling connected..m_bDisConnected set to "+m_bDisConnected);

        		niState = NetworkInfo.State.CONNECTED;

        		// Credential status is marked passed only for non-carrier SSIDs. Without a current
        		// configuration, it falls back to the instance ID, and a negative ID means the
        		// lookup failed.
        		if((null!=currSSID) && (IsCarrierNetwork(currSSID)==false))
        		{
	                WifiConfiguration    wifiConfig	= GetCurrentWifiConfiguration();

	                if( wifiConfig != null )
	                {
	                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2065][HandlePostSendEvent] Handling connected executing GetUserProfileType for SSID:"+currSSID);
	                    P2MSDK_wrapper.getInstance().updateCredentialStatus(wifiConfig,P2MSDK_wrapper.CREDENTIAL_STATUS.PASSED);
	                    int nProfileType = GetUserProfileType(wifiConfig);
	                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2065][NWD-1073] Setting profile type: " + nProfileType + " for SSID:"+currSSID);
	                    response.SetInt("profiletype", nProfileType);
	                }
	                else
	                {
	                    MNDLog.w("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent] GetCurrentWifiConfiguration() returned null");
	                    int nID = P2MSDK_wrapper.getInstance().SSIDToInstanceID(currSSID);
	                    if(nID >= 0)
		            	{
		        			P2MSDK_wrapper.getInstance().updateCredentialStatus(nID,P2MSDK_wrapper.CREDENTIAL_STATUS.PASSED);
	                }
	            	else
	            	{
		            	 MNDLog.w("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent] SSIDToInstanceID Failed.  nID = "+nID);
	            	}
	                }
        		}

                // Last-connected scan data and QoS connection info are updated only when both SSID
                // and BSSID are known.
                if((currSSID!=null) && (currBSSID!=null))
                {
                    MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_2524][QoS_Tracking][connectionnotify:connected] Executing UpdateLastConnectedScanResult for " +
                            "ssid:"+currSSID+",bssid:"+currBSSID);
                    UpdateLastConnectedScanResult(currSSID, currBSSID);
                    m_qosMetricEngine.UpdateConnectionInfo(currSSID,currBSSID);
                }

                MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-7528] WiFiEventTracker.AddEvent(CONNECTED," + currSSID + "," + currBSSID + ")");
                WiFiEventTracker.getInstance().AddEvent(WiFiEventTracker.EVENT_TYPE.CONNECTED, currSSID, currBSSID);
                m_bIsInternalDisconnect = false;
                CheckDeactivate5gMode("HandlePostSendEvent:CONNECTED");
            }
            else if(state.contentEquals("disconnecting"))
            {
                m_loginStartTime = -1; // Reset the timer
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326_Timetologin]['disconnecting'] m_loginStartTime is "+m_loginStartTime);
            	niState = NetworkInfo.State.DISCONNECTING;
            	if(IsActiveModeEnabled()==false)
                {
                    Boolean bBlackListed = m_blacklistEngine.IsAccessPointBlacklisted(ssidtocmopare);
                    if((bBlackListed==true))
                    {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[QoS_Tracking][connectionnotify:disconnecting] disconnecting from  a blacklisted AP SSID:" + currSSID);
                    }
                }
            }
            else if(state.contentEquals("disconnected"))
            {
                m_loginStartTime = -1; // Reset the timer
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326_Timetologin]['disconnected' again] m_loginStartTime is "+m_loginStartTime);

            	MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][HandlePostSendEvent][2] Handling disconnected..");

                // A disconnect before leaving the captive portal reports -3 as the captive portal
                // duration.
                if(m_bDidWeGotOutOfCaptivePortal == false)
                {
                    SendKPIEvent("CAPTIVEPORTALDURATIONTIME", -3);
                    SendConnectionAnalyticsEvents(true);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "Since we never got out of CaptivePortal, setting error code for CAPTIVEPORTALDURATIONTIME to -3");
                }

            	// Save the connection reason code in the event
            	response.SetInt("configuredNetworkChangeReasonCode", m_nConfiguredNetworkChangeReasonCode);

                String sSSIDValToLookup = currSSID;
                String sBSSIDValToLookup = currBSSID;
                boolean bFailureEvent     = false;
                // An "UNKNOWN" SSID or BSSID, compared without regard to case, marks a failure
                // event. In that case, or when either value is empty, the scan lookup uses the
                // last associated pair.
                if((sBSSIDValToLookup.compareToIgnoreCase("UNKNOWN") == 0)||
                   (sSSIDValToLookup.compareToIgnoreCase("UNKNOWN") == 0))
                {
                        bFailureEvent     = true;
                }

                if((sSSIDValToLookup.isEmpty() == false) && (sBSSIDValToLookup.isEmpty() == false)&&(bFailureEvent == false))
                {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][HandlePostSendEvent][LastCall] getScanResultObject using "+
                            "currSSID:"+currSSID+",currBSSID:"+currBSSID+" [disconnected] Event");
                }
                else
                {
                    sSSIDValToLookup    = m_lastAssociatedSSID;
                    sBSSIDValToLookup   = m_lastAssociatedBSSID;
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][HandlePostSendEvent][LastCall] getScanResultObject using "+
                            "m_lastAssociatedSSID:"+m_lastAssociatedSSID+",m_lastAssociatedBSSID:"+m_lastAssociatedBSSID+" [Failure] Event");
                }

                ScanResult scanResult = getScanResultObject(sSSIDValToLookup, sBSSIDValToLookup, true);

                if(scanResult != null)
                {
                    String      sOutPut = "rssi:" + scanResult.level + ",channelFrequency:" + scanResult.frequency+",security:"+scanResult.capabilities;
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][HandlePostSendEvent][LastCall] getScanResultObject return instance "+
                    " for <sSSIDValToLookup> ,"+sSSIDValToLookup+", <sBSSIDValToLookup> ,"+sBSSIDValToLookup);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][HandlePostSendEvent][LastCall] getScanResultObject output:"+sOutPut);

                    response.SetInt      ("channelFrequency",   scanResult.frequency);
                    // An invalid scan level is replaced with the RSSI_FROM_SCANRESULT error value
                    // instead of being sent as-is.
                    if(RSSIItem.isInvalidWLANRSSIValue(scanResult.level))
                    {
                        response.SetString("rssi",   Integer.toString(RSSIItem.DEFAULT_ERROR.RSSI_FROM_SCANRESULT.value()));
                    }
                    else
                    {
                        response.SetString("rssi",   Integer.toString(scanResult.level));
                    }
                    response.SetString("security", GetSecurityTypeString(scanResult.capabilities));
                }
                else
                {
                	MNDLog.i("MNDLOG_JAVA_WIFI", "HandlePostSendEvent(): getScanResultObject() returns null for <"+sSSIDValToLookup+", "+sBSSIDValToLookup+">");

                    // Without a scan result, frequency is -1 and security "UNKNOWN". The RSSI
                    // carries a code saying whether scanning is disabled or the network was not
                    // seen over the air.
                    response.SetInt("channelFrequency", -1);
                    if (isScanDisabled())
                    {
                        response.SetString("rssi",  Integer.toString(
                        		RSSIItem.DEFAULT_ERROR.LOCATION_SERVICES_DISABLED.value()));
                    }
                    else
                    {
                        response.SetString("rssi", Integer.toString(
                        		RSSIItem.DEFAULT_ERROR.RSSI_NOT_OTA.value()));
                    }

                    response.SetString("security", "UNKNOWN");
                }
                response.SetString("lastassociatedssid",m_lastAssociatedSSID);
                response.SetString("lastassociatedbssid",m_lastAssociatedBSSID);
                // On a failed disconnect with an empty SSID and an invalid BSSID, the BSSID is
                // emptied to match the SSID.
                if((response.GetError() > 0) && (currSSID.isEmpty()) && (isBSSIDInvalid(currBSSID)))
                {
                    currBSSID = "";
                    response.SetString("ssid",currSSID);
                    response.SetString("bssid",currBSSID);
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_3015][NWD_2371][NWD_1766] Reset  00:00:00:00:00:00 value to empty , to be same as response.GetString(ssid)");
                }
                // These fields are cleared only after they were used for the scan lookup and
                // copied into the event above.
                m_lastAssociatedSSID = "";
                m_lastAssociatedBSSID = "";
                m_sLastConnectedSSID = "";
                m_sLastConnectedBSSID = "";
                m_sLastConnectCommandSSID = "";
                m_sLastConnectCommandBSSID = "";
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2483][NWD_2371][NWD_1766][HandlePostSendEvent][DISCONNECTED] Resetting "
                		+ "m_lastAssociatedSSID/m_lastAssociatedBSSID/m_sLastConnectedSSID/m_sLastConnectedBSSID/"
                		+ "m_sLastConnectCommandSSID/m_sLastConnectCommandBSSID");

                try
                {
                	// Blocks the calling thread for 500 ms before reading Wi-Fi and connection
                	// state. An interrupt lands in the catch below and skips every remaining error
                	// rewrite.
                	Thread.sleep(500);

                	int nStatus = IsWiFiEnabled();
                	// A negative status from IsWiFiEnabled reports the device as disabled, error
                	// 3200.
                	if(nStatus < 0 )
                	{
                    	if(response.GetError() != 3200)
                        {
                        	response.SetError(3200);
                      		response.SetErrorString("SMWIFI_ENGINE_STATUS_DEVICE_DISABLED");
                        }
                    	MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_7507]connectionnotify [1] IsWiFiEnabled:"+nStatus+" "
                    			+"Error code set to SMWIFI_ENGINE_STATUS_DEVICE_DISABLED");
                	}
                	// A disconnect while Wi-Fi is still connected or connecting becomes 3201,
                	// connecting. This is skipped when the error is already 3200 or 3201.
                	if(IsConnectedOrConnecting(m_service)==1)
                	{
                		if((response.GetError() != 3200) && (response.GetError() != 3201))
                        {
                			// Don't switch to connecting while a connect request is still pending
                			if((m_handler.hasMessages(27)))
                	                {
                				// Message 27 pending means a connect request is still in progress,
                				// so the error is left unchanged.
                				MNDLog.v("MNDLOG_JAVA_WIFI","[HandlePostSendEvent][disconnected][NWD_4261] Skipping setting error to SMWIFI_ENGINE_STATUS_DEVICE_CONNECTING");
                        }
                			else
                	{
                        	m_bExternalConnectedOverrideError73 = true;
                        	MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_7503][MND_8522] Changing SMEvent error code from "+response.GetError()+" to SMWIFI_ENGINE_STATUS_DEVICE_CONNECTING, as Wifi is connected or connecting."
                        			+" m_bExternalConnectedOverrideError73 is "+m_bExternalConnectedOverrideError73);
                        	response.SetError(3201);
                        }
                        }
                    }
                	else if(m_handler.hasMessages(114))
                  	{
                       MNDLog.w("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent][disconnected][TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT][MND_8570] "
                       						+"Warning!!!!!!! . Android is not picking up profile for connection.  . "
                       						+"m_sExternallyAddedCurrentSSID:"+m_sExternallyAddedCurrentSSID);
                  	}

                    // The 114 and 117 overrides apply only while at least one of the two override
                    // flags is still false. Each override sets both flags.
                    if((m_bExternalConnectedOverrideError73 == false) || (m_bExternalConnectedOverride == false))
                    {
                    	// A pending 114 is consumed here, and the disconnect is reported as 3201.
                    	if(m_handler.hasMessages(114))
                    	{
                    		m_handler.removeMessages(114);
                            MNDLog.i("MNDLOG_JAVA_WIFI","[HandlePostSendEvent][disconnected] removing TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT. "
                            					+"m_sExternallyAddedCurrentSSID:"+m_sExternallyAddedCurrentSSID);
                         	m_bExternalConnectedOverrideError73 = true;
                    		m_bExternalConnectedOverride = true;
                    		MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_7503][MND_8522][TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT] Changing SMEvent error code from "
                    				+response.GetError()+" to SMWIFI_ENGINE_STATUS_DEVICE_CONNECTING, as Wifi is connected or connecting."
                        			+" m_bExternalConnectedOverrideError73 is "+m_bExternalConnectedOverrideError73+" m_bExternalConnectedOverride is "+m_bExternalConnectedOverride);
                            response.SetError(3201);
                    	}

                    	if(m_handler.hasMessages(117))
                    	{
                    		// A pending 117 is consumed here. The fail count goes up, message 122
                    		// is posted for 3 seconds later, and the disconnect is reported as
                    		// 3201.
                    		m_nFailCountAddToBlacklistAPI++;
                    		m_handler.removeMessages(117);
                    		MNDLog.d("MNDLOG_JAVA_WIFI","[MND_8499][MND_7990][MND-7528][HandlePostSendEvent][disconnected] Removing "
                    				+ "TRACK_PROFILE_BSSIDMODE_REASSOCIATE_REQUEST. m_nFailCountAddToBlacklistAPI is now "+ m_nFailCountAddToBlacklistAPI);
                    		MNDLog.d("MNDLOG_JAVA_WIFI","[MND_8499][MND_7990][MND-7528][HandlePostSendEvent][disconnected] Posting "
                    				+ "TRACK_PROFILE_BSSIDMODE_ENABLE_CONNECT_DISCONNECT_CYCLING with dealy of 3s ");
                        	m_handler.sendEmptyMessageDelayed(122, 3*1000);
                    		m_bExternalConnectedOverrideError73 = true;
                    		m_bExternalConnectedOverride = true;
                    		MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8499][MND_7503][MND_8522][TRACK_PROFILE_BSSIDMODE_REASSOCIATE_REQUEST] "+
                    				"Changing SMEvent error code from "+response.GetError()+" to SMWIFI_ENGINE_STATUS_DEVICE_CONNECTING, as Wifi is connected due to re-association."
                        			+" m_bExternalConnectedOverrideError73 is "+m_bExternalConnectedOverrideError73
                        			+" m_bExternalConnectedOverride is "+m_bExternalConnectedOverride);
                            response.SetError(3201);
                    	}
                    }

                    // The 124 and 126 checks run last, so they override any earlier code. If both
                    // are pending, 3232 wins over 3231.
                    if(m_handler.hasMessages(124))
                    {
                    	m_handler.removeMessages(124);
                        MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_1042][TRACK_DISABLE_REQUEST_FOR_DHCP_FAILURE] Changing SMEvent error code from "+response.GetError()+" to "
                        							+"TRACK_DISABLE_REQUEST_FOR_DHCP_FAILURE, as Wifi is disconnected due to dhcp QoS Failure."
                                        			+" m_bExternalConnectedOverrideError73 is "+m_bExternalConnectedOverrideError73
                                        			+" m_bExternalConnectedOverride is "+m_bExternalConnectedOverride);
                    	response.SetError(3231);
                    	m_bDisConnected = false;
                    }
                    if(m_handler.hasMessages(126))
                    {
                    	m_handler.removeMessages(126);
                        MNDLog.i("MNDLOG_JAVA_WIFI","[NWD-1262][TRACK_REMOVE_PROFILE_FOR_EMPTY_CREDENTIAL] Changing SMEvent error code from "+response.GetError()
                        							+" to SMWIFI_ENGINE_ERROR_CONNECTION_FAILED_EMPTY_CREDENTIAL, as Wifi is disconnected due to empty credential!");
                    	response.SetError(3232);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // With 3201, niState stays UNKNOWN. Only the QoS engine hears DISCONNECTED, and
                // the other engines and the state broadcast below are skipped.
                if(response.GetError() != 3201)
                {
                	niState = NetworkInfo.State.DISCONNECTED;
                }
                else
                {
                	m_qosMetricEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTED,1);
                    MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_1280] Notify QoSMetricEngine to update it's network state to DISCONNECTED");
                }

                // Error code 3127 is shown as a disconnect
                if(response.GetError() == 3127)
                {
                    // 3127 additionally raises a debug toast.
                    m_service.ToastMessage("DISCONNECTED:Error code 3127", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                }

                if(m_bNWDRequstToDisConnectInProgress)
                {
                    m_bNWDRequstToDisConnectInProgress = false;
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][HandlePostSendEvent][connectionnotify][disconnected] :-Isexternaldisconnected_Tracking m_bNWDRequstToDisConnectInProgress == "+m_bNWDRequstToDisConnectInProgress);
                }

            	// Disconnect events populate BSS data right away, after the final error code is
            	// settled, instead of through delayed message 120.
            	PopulateBSSAndSendEvent(response);

            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_941] case Disconnected: response.GetError() = "
            								+response.GetError()
            								+", respnse.GetErrorString()="+response.GetErrorString());

                m_BssAnalytics.ResetParams();

                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1907] Disconnect: Resetting BSS login data");
                if(m_PerformanceItem.isPerformanceTestInProgress())
                {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_2828] The Performance test did not finish due to a disconnect");
                    Intent intentPerformanceTestResult = new Intent();
                    intentPerformanceTestResult.setAction("com.dallenia.netwise.START_PERFORMANCE_TEST_RESULT");
                    intentPerformanceTestResult.putExtra("latency", LatencyQoSMetricProviderV2.NWDQoSLatencyErrorCodes.DisconnectedError.getNumVal());
                    intentPerformanceTestResult.putExtra("throughput", LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.DisconnectedError.getNumVal());
                    intentPerformanceTestResult.putExtra("errorcode", LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.DisconnectedError.getNumVal());
                    UtilityFuncs.SendBroadcast(m_service,intentPerformanceTestResult);
                }

                m_bWAGauthenticated = false;

             	// The message is removed before it is posted, so only one message 133 is pending,
             	// due 20 seconds after the latest disconnect.
             	if(m_handler.hasMessages(133))
              	{
             		MNDLog.i("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent][3808] Removing existing delay message");
             		m_handler.removeMessages(133);
                }
             	MNDLog.i("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent][3808] Adding delay message");
             	m_handler.sendEmptyMessageDelayed(133, 20000);
            }

            // Dependent engines and the broadcast are updated only for connecting, connected,
            // disconnecting and a disconnect not reported as 3201. Roaming leaves niState UNKNOWN.
            if(niState != NetworkInfo.State.UNKNOWN)
            {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent] Updating network state of dependant components to: " + niState);
                if(niState == NetworkInfo.State.DISCONNECTED)
                {
                    m_loginStartTime = -1; // Reset the timer
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326_Timetologin][NetworkInfo.State.DISCONNECTED] m_loginStartTime is "+m_loginStartTime);

                    stopEulaStamper("[WiFiEngine.HandlePostSendEvent()] NetworkInfo.State.DISCONNECTED");

                	// In active mode, every final disconnect disables blacklisted profiles,
                	// whether or not this SSID is blacklisted.
                	if(IsActiveModeEnabled())
                    {
						Boolean bBlackListed = m_blacklistEngine.IsAccessPointBlacklisted(ssidtocmopare);
                        if((bBlackListed==true)) {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "[QoS_Tracking][connectionnotify:connecting] connecting to a blacklisted AP SSID:" + currSSID);
                        }
                        MNDLog.i("MNDLOG_JAVA_WIFI", "[QoS_Tracking][HandlePostSendEvent:DISCONNECTED] Executing DisableAllNWDBlacklistedProfiles");
                        DisableAllNWDBlacklistedProfiles(false);
                    }
                }
                m_radioPolicyEngine.UpdateNetworkState(niState,1);
                m_dataDownloadPolicyEngine.UpdateNetworkState(niState,1);
                m_wifiPromotionPolicyEngine.UpdateNetworkState(niState,1);
                m_wifiProximityManager.UpdateNetworkState(niState,1);
                m_qosMetricEngine.UpdateNetworkState(niState,1);
                m_DataRateStateManager.UpdateNetworkState(niState,1);

    			Intent intent = new Intent("com.dallenia.netwise.MANAGED_WIFI_PROFILE_STATE_CHANGED");
    			intent.putExtra("com.dallenia.netwise.extra.SSID", currSSID);
    			intent.putExtra("com.dallenia.netwise.extra.BSSID", currBSSID);
    			intent.putExtra("com.dallenia.netwise.extra.NETWORK_INFO_STATE", niState.name());
    			intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
    			UtilityFuncs.SendBroadcast(m_service,intent);
            }
        }

        MNDLog.i("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent][EXIT] "
                + "for command = " + sCommandToLog
                + ", state = " + response.GetString("state") +"");
        // The exit log reports the possibly rewritten state, such as "roaming" in place of
        // "connected".
        if(response.GetCommand().contentEquals("connectionnotify") &&
                (response.GetString("state").contentEquals("disconnected") ||
                        response.GetString("state").contentEquals("connected") ||
                        response.GetString("state").contentEquals("roaming")))
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][MND_7507][HandlePostSendEvent][EXIT] for state = " + response.GetString("state") +"");
        }
    }

}
