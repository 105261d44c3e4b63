package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import com.dallenia.mnd.NWDSSIDScanListFilter.FILTER_SSID_Reason;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.NetWiseConstants.CredentialType;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISEvent.SMEvtMessageType;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi connectivity engine. It broadcasts managed-network intents, handles the result of the PEAP
 * credential prompt, filters SSIDs out of scan lists, and runs the periodic WAG database update
 * check.
 */
public class WiFiEngine extends ConnectivityEngine
					  implements HttpRedirectChecker.ResultHandler		
{
	private MNDService 						m_mndService;

	private ConnectionAnalytics				m_ConnectionAnalytics = null;
	/**
	 * Cached scan entries keyed by BSSID. m_SSIDBSSIDMap indexes them by SSID, and both are pruned
	 * together when an SSID stops being filtered.
	 */
	Map<String,NWDScanResult> m_BSSIDListMap = new HashMap<String,NWDScanResult>();
	Map<String, Collection<String>>  m_SSIDBSSIDMap=new HashMap<String,Collection<String>>();
	
	private NetWiseCredentialProvider m_CredentialProvider;
	
	private ArrayList<String> m_listPOST_WIFI_CREDENTIALS_SSIDs; // for POST_WIFI_CREDENTIALS
	
	private WAGSDKWrapper m_wagWrapper;

	private boolean m_bNWDRequstToConnectInProgress;
	Boolean m_bPreConnectCredentialRequested;
	/**
	 * Connect command cached while the credential prompt is open, then replayed with the entered
	 * credentials on selection 1.
	 */
	ISEvent m_Connectcommand;
	
	private void Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent(String eventtype,NWDScanResult pNWDScanResult)
	{
		MNDLog.v("MNDLOG_JAVA_WIFI", "Raise_x_intent(), Event: " + eventtype + ", action: com.dallenia.netwise.NOTIFY_MANGED_NETWORK_RSSI_UPDATED");
		
		// Send the NOTIFY_MANGED_NETWORK_RSSI_UPDATED intent. Only send the intent for profile and carrier networks
		
		if (SetupConfigurationsHelper.IsRSSIIntentEnabled())
		{
			ScanResult thisScanResult = pNWDScanResult.ScanResult(); 
			if (thisScanResult != null)
			{
				// Filter scan results here for just profiles and carrier ssids            	
				String ssidNoQuotes = UtilityFuncs.removeEnclosingQuotes(thisScanResult.SSID);
				// Example: a scan SSID of MyNet or "MyNet" gives ssidNoQuotes MyNet and ssid
				// "MyNet" with quotes. User profiles are looked up quoted, carrier networks
				// unquoted.
				String ssid = "\"" + ssidNoQuotes + "\""; // profiles contain ssids enclosed in quotes.  Not carrier profiles though  
				
				// check if there is a profile for this or carrier profile 
				if ( ( IsUserProfileModeEnabled() && IsUserProfile(ssid) ) || IsCarrierNetwork(ssidNoQuotes) )
				{
					// These fixed values (score 1.0, priority 0) are what every receiver gets.
					double weighted_qos_Score = 1.0;
					int priority = 0;
					
					Intent intent = new Intent();
					intent.setAction("com.dallenia.netwise.NOTIFY_MANGED_NETWORK_RSSI_UPDATED");
					intent.putExtra("network_event_type", eventtype);
					intent.putExtra("wifi_scan_result", thisScanResult); // the scanresult object for this profile
					intent.putExtra("blacklisted", pNWDScanResult.IsBlackListed()); // if scan result blacklisted then will not try to connect
					intent.putExtra("weightedqos", weighted_qos_Score);
					intent.putExtra("priority", priority);
					
					MNDLog.v("MNDLOG_JAVA_WIFI", "Raise_x_intent(), SSID: "  + ssidNoQuotes + ", BSSID: " + thisScanResult.BSSID + "RSSI: " + thisScanResult.level + ", Priority: " + priority + ", Weighted QoS score: " + weighted_qos_Score);
					
					UtilityFuncs.SendBroadcast(m_service.getApplicationContext(), intent);
				}
			}
		}
	}

	private void Raise_NOTIFY_MANGED_NETWORK_ACTION_intent(String action_type, String SSID, String BSSID, Boolean bCarrierProfile, Boolean bBSSIDModeOp, Boolean bCommandRepeating, Boolean bConnected,Boolean bConnecting)
	{
		// Send the NOTIFY_MANGED_NETWORK_ACTION intent.
		if (SetupConfigurationsHelper.IsRSSIIntentEnabled())
		{
			String actionextradetails = "None";
			// Details are built only for "connect"; every other action sends "None". For connect,
			// bCarrierProfile and bBSSIDModeOp must be non-null because toString is called on
			// them. Example: "<true,false,false,false,true>".
			if ( action_type.compareToIgnoreCase("connect") == 0 )
				actionextradetails = "<" + bCarrierProfile.toString()+ "," + bBSSIDModeOp.toString()+ "," + bCommandRepeating +  "," + bConnected + "," + bConnecting + ">";
			
			MNDLog.e("MNDLOG_JAVA_WIFI", "ProcessMNDAction. Raising intent [action_type:" + action_type + "]details:" + actionextradetails);

			Intent intent = new Intent();
			intent.setAction("com.dallenia.netwise.NOTIFY_MANGED_NETWORK_ACTION");
			intent.putExtra("com.dallenia.netwise.extra.SSID",SSID);
			intent.putExtra("com.dallenia.netwise.extra.BSSID",BSSID);
			intent.putExtra("network_action_type", action_type);
			intent.putExtra("action_details", actionextradetails);
			UtilityFuncs.SendBroadcast(m_service.getApplicationContext(),intent);				
		}
	}
	

	/**
	 * Batch form: sends one intent carrying the matching ScanResults as a parcelable list under
	 * the same extra key as the single form, without blacklist, QoS or priority extras. Nothing is
	 * sent when no entry matches.
	 */
	private void Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent(ArrayList<NWDScanResult> pNWDScanResultList)
	{
		// Send the NOTIFY_MANGED_NETWORK_RSSI_UPDATED intent. Only send for profile and carrier networks
		
		if (SetupConfigurationsHelper.IsRSSIIntentEnabled())
		{
			// Filter scan results here for just profiles and carrier ssids            	
			ArrayList<ScanResult> scanResultList = new ArrayList<ScanResult>();
			ArrayList<NWDScanResult> nwdScanResultList = new ArrayList<NWDScanResult>();
			
			for (int n=0; n < pNWDScanResultList.size() ; ++n)
			{
				// Unlike the single-result form, this assumes every entry has a non-null
				// ScanResult.
				ScanResult thisScanResult = pNWDScanResultList.get(n).ScanResult();

				String ssid = UtilityFuncs.removeEnclosingQuotes(thisScanResult.SSID); // profiles contain ssids enclosed in quotes.  Not carrier profiles though  
				String ssidtofind = "\"" + ssid + "\"";
				
				// User profiles count only when profile mode is enabled. Carrier networks match
				// regardless.
				if ( ( IsUserProfileModeEnabled() && IsUserProfile(ssidtofind) )   || IsCarrierNetwork(ssid) )
				{					
					// The two lists are filled together and stay index-aligned; only
					// scanResultList goes into the intent.
					nwdScanResultList.add(pNWDScanResultList.get(n)); // add NWDScanResult to this list 
					scanResultList.add(thisScanResult); // add ScanResult to this array list 
				}				
			}
			
			if ( nwdScanResultList.size() > 0 )
			{
				MNDLog.e("MNDLOG_JAVA_WIFI", "ProcessMNDScanResults.Raising intent [event_type:" + "scannotify" + "]com.dallenia.netwise.NOTIFY_MANGED_NETWORK_RSSI_UPDATED for profile list count " + scanResultList.size());
				
				Intent intent = new Intent();
			    intent.setAction("com.dallenia.netwise.NOTIFY_MANGED_NETWORK_RSSI_UPDATED");
				intent.putExtra("network_event_type", "scannotify");
				intent.putParcelableArrayListExtra("wifi_scan_result", scanResultList); // the arraylist of ScanResult objects to be sent with intent
				UtilityFuncs.SendBroadcast(m_service.getApplicationContext(),intent);				
			}
		}
	}		

	private void ProcessScanResultAndSendOperatorAPToPolicyServerMgr(List<ScanResult> networklist)
	{
	}

	private void Process_PEAP_CREDENTIAL_PROMPT_DISMISSED_Event(Intent intent)
	{
		// Cleared before the selection is looked at, so whatever the user chose, neither a connect
		// request nor a pre-connect credential request is left marked as pending.
		m_bNWDRequstToConnectInProgress = false;
		m_bPreConnectCredentialRequested = false;
		boolean bSendDisconnectedResponse = false;
		boolean bDelayResponse = false;
		
		int selection = intent.getIntExtra("selection", -1);
		MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth][WIFIENGINE]:- Handling dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED intent. User selection:"+ selection+",m_bPreConnectCredentialRequested:"+m_bPreConnectCredentialRequested);
		
		// The ssid may be null. FilterSSIDFromScan then returns early without filtering.
		String ssid = intent.getStringExtra("ssid");
		String bssid = intent.getStringExtra("bssid");
		MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth][WIFIENGINE]:- Handling dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED intent. User ssid:"+ ssid);
		
		//If user has cancelled/HOME/Back/didn't specify reason then send an error response for connect
		//command received previously.
		boolean bExecuteConnect = false;
		String sErrorDesc ="";
		// Only selection 1 with a cached connect command tries to connect, using the phase-2
		// credentials stored on the application object.
		if (m_Connectcommand != null && selection == 1)
		{
			SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
			if (appState != null)
			{
				String sPhase2username = appState.getString("peap_username");
                byte[] btPhase2password = appState.getByteArray("peap_password");
				MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth][WIFIENGINE]:- Handling dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED intent. User PWD: <hidden>");

				MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth][WIFIENGINE]:- Handling dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED intent. User ID:"+ sPhase2username);
				// Both a non-empty user name and a non-empty password are required. Otherwise the
				// disconnect is sent immediately, without the delay.
				if (!TextUtils.isEmpty(sPhase2username) && btPhase2password != null && btPhase2password.length > 0)
				{
					bExecuteConnect = true;
					m_Connectcommand.SetString("phase2username", sPhase2username);
					//PEAP/CDMA Auth password is kept as byte[]. Convert it to string
					//for the connect command.
					m_Connectcommand.SetString("s.phase2password", UtilityFuncs.getString(btPhase2password));
				}
				// Overwrites the returned password bytes with zeros whether or not the connect
				// runs. The connect command keeps only the string copy made above.
				if ( btPhase2password != null ) {
                    Arrays.fill(btPhase2password, (byte) 0);
                }
				if( bExecuteConnect )
				{
					CSEvent dummy = new CSEvent(SMEvtMessageType.RESPONSE_MSG);
					MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth][WIFIENGINE]:- Handling dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED intent. Executing OnCommand_connect:");
					// The response event only satisfies the call's signature; nothing reads it
					// afterwards.
					OnCommand_connect(m_Connectcommand,dummy);
				}
				else
				{
					sErrorDesc = "User name or Password is empty";
					bSendDisconnectedResponse = true;
				}
				
			}
			else
			{
				sErrorDesc = "App state object is null";
				bSendDisconnectedResponse = true;
			}
		}
		else
		{
			// Later checks overwrite sErrorDesc. With a null command and selection 2, the final
			// text is the "dismissed" one, because the -1/2 branch writes last.
			if(m_Connectcommand == null)
				sErrorDesc = "cached command event is null";
			
			 if (selection == 2)
				sErrorDesc = "user cancelled the prompt";

             // Home button, Outside prompt or back button pressed. Filter the SSID from scan list since the
             // prompt is no longer open and the user has not entered any credentials
			if (selection == -1 || selection == 2)
			{
			    FilterSSIDFromScan(ssid , true, FILTER_SSID_Reason.FILTER_REASON_NONE);
			    sErrorDesc = "prompt got dismissed by home or prompt button";
			    bDelayResponse = true;
			}

			if (selection == 4)
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "Process_PEAP_CREDENTIAL_PROMPT_DISMISSED_Event - [POST_WIFI_CREDENTIALS] Filtering " + ssid + " as the credentials are empty");
				FilterSSIDFromScan(ssid, false, FILTER_SSID_Reason.FILTER_REASON_NONE);
				SendLoginFailedIntent("Process_PEAP_CREDENTIAL_PROMPT_DISMISSED_Event", false, NetWiseConstants.LoginFailedErorCode.LOGIN_FAILED_REASON_CREDS_EMPTY);
				bDelayResponse = true;
			}
			
			// Every path through this branch reports a disconnect. That includes selection 1 with
			// no cached command, and any unlisted selection such as 3, whose description stays
			// empty unless the command is null.
			bSendDisconnectedResponse = true;
		}
		
		//Report the connect as disconnected
		if(bSendDisconnectedResponse)
		{
			MNDLog.i("MNDLOG_JAVA_WIFI", "Delay Resposne:"+bDelayResponse+" -Sending Disconnect due to m_bPreConnectCredentialRequested still not resetted");
			CSEvent dresponse = new CSEvent(SMEvtMessageType.RESPONSE_MSG);
			dresponse.SetModule("smwifi");
			dresponse.SetSourcingModule("smwifi");
			dresponse.SetOriginalModule("smwifi");
			dresponse.SetCommand("connectionnotify");
			dresponse.SetString("ssid",ssid);
			dresponse.SetString("state", "disconnected");
			dresponse.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
			dresponse.SetError(3209);
			
			dresponse.SetErrorString(sErrorDesc); 	
			
			// Selections -1, 2 and 4 send the disconnect after 15000 ms (15 s). All other outcomes
			// send it at once.
			if(bDelayResponse)
			{	
				SendEventDelayed(dresponse,15000);	
			}
			else
			{
				SendEvent(dresponse);
			}
		}
		
		
	}

    private void StopFilterSSIDFromScan(String sSSID, String Source,
                                        Boolean bClearFromNWDSCanCacheMaps) {
        MNDLog.v("MNDLOG_JAVA_WIFI", "[filterssid][StopFilterSSIDFromScan] Called for reason :" + Source);
        int nResult = NWDSSIDScanListFilter.RemoveFromMap(sSSID);
        if (nResult == 1) {
            // Send event that SSID has been unfiltered
            SendAnalyticsDebugEvent("filterssid", sSSID, "All", "FILTER_REASON_END", 99);
            /* remove all bssids from m_BSSIDListMap for this SSID */

            if (m_SSIDBSSIDMap != null) {
                // The SSID-to-BSSID set is the only way to find this SSID's cached scan entries.
                // It is read and walked before its own entry is removed, and only when
                // RemoveFromMap returned 1 (removed). 0 means the SSID was not filtered; any other
                // value is logged as an exception.
                Collection<String> bssids = m_SSIDBSSIDMap.get(sSSID);
                if (bssids != null) {
                    for (String bssid : bssids) {
                        m_BSSIDListMap.remove(bssid);
                        MNDLog.v("MNDLOG_JAVA_WIFI", "["+Source+"]" + "[filterssid][StopFilterSSIDFromScan] Removing from m_BSSIDListMap list for SupNetwork :" + sSSID + "::" + bssid);
                    }

                    if (m_SSIDBSSIDMap != null) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "["+Source+"]" + "[filterssid][StopFilterSSIDFromScan] Removing from m_SSIDBSSIDMap list for Network :" + sSSID);
                        m_SSIDBSSIDMap.remove(sSSID);
                    }

                }
            }

        } else if (nResult == 0) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[" + Source + "]" + "[filterssid][StopFilterSSIDFromScan] Not Found from Filterssid list for Network :" + sSSID);
        } else {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[" + Source + "]" + "[filterssid][StopFilterSSIDFromScan] Exception in RemoveFromMap for Network: " + sSSID);
        }
    }

	//[POST_WIFI_CREDENTIALS]
    private void FilterCarrierProfileUsingAPICredentialsForReason(String ssid, Boolean bExecuteScan, FILTER_SSID_Reason reason, String Source) {
        WifiManager wifimanager = getWifiManager(m_service);
        if (wifimanager != null) {
            List<ScanResult> rawnetworklist = getScanResults(wifimanager);
            if (rawnetworklist != null) {
                for (ScanResult sr : rawnetworklist) {
                    // send a NETWORK_REMOVED event for the matching network that uses
                    // API provided credentials
                    if (NetworkUsesAPIProvidedCredentials(sr.SSID)
                            && ssid.compareToIgnoreCase(sr.SSID) == 0) {
                        MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS]Handling "+Source
                                +" Sending NETWORK_REMOVED, ssid=" +
                                sr.SSID + " bssid=" + sr.BSSID);

                        SendEvent_Network_Removed(sr.SSID, sr.BSSID, 13/*13 carrier profiles removed*/);
                    }
                }
                // A failed startScan is only logged; the filtering below still happens.
                if (bExecuteScan)
                {
                    boolean bScanissued = startScan(wifimanager);
                    if (bScanissued == false)
                    {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] Handling NOTIFY_POST_WIFI_CREDENTIALS_REMOVED Intent: WifiManager.startscan failed");
                    }
                }
            }
        }
        else MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS]Handling "+Source+" WifiManager is null");

        // Now filter this SSID from scans
        FilterSSIDFromScan(ssid,
                false, reason);
    }

	//[POST_WIFI_CREDENTIALS]
    private void FilterAllCarrierProfilesUsingAPICredentials(Boolean bExecuteScan, String Source) {
        WifiManager wifimanager = getWifiManager(m_service);
        if (wifimanager != null) {
            List<ScanResult> rawnetworklist =
                    getScanResults(wifimanager);
            if (rawnetworklist != null) {
                for (ScanResult sr : rawnetworklist) {
                    // send a NETWORK_REMOVED event for every network that uses
                    // API provided credentials
                    if (NetworkUsesAPIProvidedCredentials(sr.SSID)) {
                        MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS]Handling "+Source+" Sending NETWORK_REMOVED, ssid=" +
                                sr.SSID + " bssid=" + sr.BSSID);

                        SendEvent_Network_Removed(sr.SSID, sr.BSSID, 13/*13 carrier profiles removed*/);
                    }
                }
                if (bExecuteScan)
                {
                    boolean bScanissued = startScan(wifimanager);
                    if (bScanissued == false) {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] Handling NOTIFY_POST_WIFI_CREDENTIALS_REMOVED Intent: WifiManager.startscan failed");
                    }
                }
            }
        }
        else MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS]Handling "+Source+" WifiManager is null");

        // Now filter all SSIDs from scans
        for(String ssid : m_listPOST_WIFI_CREDENTIALS_SSIDs) {
            FilterSSIDFromScan(ssid,
                    false, FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS);
        }
    }
	
    
	/**
	 * Returns -1 when nothing is filtered: an empty or null SSID, or a residual profile with any
	 * other reason. Otherwise returns the reason's ordinal, even if AddToMap reported a negative
	 * count.
	 */
	private int FilterSSIDFromScan(String sFilterSSID, Boolean bScan,FILTER_SSID_Reason reason)
	{
		int reason_code = -1;
		MNDLog.i("MNDLOG_JAVA_WIFI", "WISPR_Credential_tracking:[FilterSSIDFromScan]");
		if(sFilterSSID == null || sFilterSSID.length() == 0)
		{
			MNDLog.w("MNDLOG_JAVA_WIFI", "WISPR_Credential_tracking:[filterssid][FilterSSIDFromScan] - Empty SSID!");
			return reason_code;			
		}
		
		// Residual profiles are only filtered when that is the filter reason
		if (DoesPreferencesContainResidualProfile(sFilterSSID) 
				&& reason != FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES )
		{
			MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD-1295] RESIDUAL PROFILE...DO NOT FILTER! SSID: " + sFilterSSID);
			return reason_code;
		}
		
		MNDLog.i("MNDLOG_JAVA_WIFI", "WISPR_Credential_tracking:-[MNDPM][FilterSSIDFromScan]  Filtering AP:" + sFilterSSID+" For Reason:"+reason);
		int nCount = NWDSSIDScanListFilter.AddToMap(sFilterSSID,reason);
		// The analytics event is sent only when AddToMap returns a non-negative count.
		if (nCount >= 0)
		{
			// Send event that SSID has been filtered		
			SendAnalyticsDebugEvent("filterssid", sFilterSSID, "All", reason.name(), reason.ordinal());									
		}
		// A fresh scan is requested only when bScan is set; its result is only logged.
		if ( bScan )
		{
			WifiManager wifimanager = getWifiManager(m_service);
			if(wifimanager != null)
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "WISPR_Credential_tracking:-[filterssid] HandleMessage: CREDENTIAL_PROMPT_CANCELED. Executing startScan for removing cancelled SSID:"+sFilterSSID);
				boolean bScanissued = startScan(wifimanager);
				MNDLog.v("MNDLOG_JAVA_WIFI", "[filterssid] _MND_2543_  Executed wifimanager.startScan() from FilterSSIDFromScan as bGenerateNEtworkRemovedEvent is true. bScanissued:"+bScanissued);
			}
		}
		reason_code = reason.ordinal();
		return reason_code;
	}

	/**
	 * Copies the WAG SDK def.xml from app files to MND/boingo.xml on external storage in 1024-byte
	 * chunks, replacing any existing file. IO errors are only logged.
	 */
	public void boingoDBCopyRequest()
	{
	    MNDLog.v("MNDLOG_JAVA_WIFI", "boingoDBCopyRequest");
	    String sourceDB = SMSIMNDApplication.getContext().getFilesDir().getAbsolutePath() + "/wagsdk/data/def.xml";
	    String destDB   = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MND/boingo.xml";
	    
	    File src_db = null;
	    File dest_db = null;
	    
	    FileInputStream   isstream = null;
	    FileOutputStream  osstream = null;
	    
	    try
	    {
	        src_db = new File(sourceDB);
	        dest_db = new File(destDB);
	        
	        isstream = new FileInputStream(src_db);
	        osstream = new FileOutputStream(dest_db);
	        
	        byte[] buf = new byte[1024];
	        int len;

	        while ((len = isstream.read(buf)) > 0) 
	        {
	            osstream.write(buf, 0, len);
	        }
	        isstream.close();
	        osstream.close();
	    }
	    catch (IOException iE)
	    {
	        MNDLog.v("MNDLOG_JAVA_WIFI","boingoDBCopyRequest exception: " + iE.getMessage());
	    }
	}
	
    /**
     *	Clears the stored time of the last Boingo SDK DB update for Sprint
     *  and, when a connection is active, runs the update check.
     */
    private void ResetBoingoSdkSprintUpdateFlag()
    {
        if(SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily())
        {
            MNDLog.i("MNDLOG_JAVA_WIFI",
                    "Resetting Boingo SDK Database Update flag.");

            SharedPreferences prefs = m_mndService.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            // commit writes synchronously, so the check below already sees the key as absent and
            // takes the first-time path.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("lastBoingoSdkUpdateTime");
            editor.commit();
            
            // The update check runs here only when IsConnected returns 1. Otherwise only the
            // stored time is cleared.
            if (IsConnected(m_service) == 1)
            {
                DoBoingoSdkSprintUpdateCheck();
            }
        }
    }

    /**
     * Runs only for that flavor family and after the WAG wrapper reports initialisation. A stored
     * time of 0, or no stored key, means no update has run yet, so one runs now.
     */
    private void DoBoingoSdkSprintUpdateCheck()
    {
        if(SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily()
                // Have initialised Boingo.
                && m_wagWrapper.BoingoInitialised())
        {
            SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            long lastUpdateTime = prefs
                    .getLong("lastBoingoSdkUpdateTime",
                            0);

            boolean doUpdate = false;
            // This is the first time that we have updated the database,
            // lets do an update...
            if (lastUpdateTime == 0)
            {
                doUpdate = true;
                MNDLog.i("MNDLOG_JAVA_WIFI",
                        "DoBoingoSdkSprintUpdateCheck: Performing first time update check...");
            }
            else
            {
                MNDLog.i("MNDLOG_JAVA_WIFI", "lastUpdateTime=" + lastUpdateTime);

                final long MILLISECONDS_IN_MIN = 60000;

                // Interval minutes to milliseconds. Example: 60 min gives 3,600,000 ms; with a
                // last update 3,000,000 ms ago, no update runs.
                long updateInterval =
                        m_policySettingsEngine
                        .cdmaPartnerAuthenticationData
                        .m_nBoingoDataUpdateIntervalInMinutes
                                * MILLISECONDS_IN_MIN;

                long timeElapsed = System.currentTimeMillis()
                        - lastUpdateTime;

                if (timeElapsed >= updateInterval)
                {
                    doUpdate = true;
                    
                    MNDLog.i(
                            "MNDLOG_JAVA_WIFI",
                            "DoBoingoSdkSprintUpdateCheck: The update interval has been reached, starting update process...");
                }
            }

            if (doUpdate)
            {                
                if (m_CredentialProvider != null)
                {
                    // If there is no provider or no stored credentials, the update is skipped and
                    // only logged.
                    UserCredentials uc =
                            m_CredentialProvider.retrieveUserCredentials(
                                                           CredentialType.CR_SPRINT_PARTNER_BOINGO);
                    if (uc != null)
                    {
                        m_wagWrapper.UpdateConfiguration(uc.getUserID(),
                                uc.getPassword(),
                                WagType.WAG_TYPE_BOINGO);
                        BroadcastBoingoDBUpdateForQEAutomation(true, 0);
                        // The password is cleared only after UpdateConfiguration and the broadcast
                        // have used it.
                        uc.clearPassword();
                    }
                    else
                    {
                        MNDLog.e("MNDLOG_JAVA_WIFI",
                                "DoBoingoSdkSprintUpdateCheck: Failed to retrieve credentials!");
                    }
                }
                else
                {
                    MNDLog.e("MNDLOG_JAVA_WIFI",
                            "DoBoingoSdkSprintUpdateCheck(), m_CredentialProvider is null!");
                }
            }
        }
    }

}
