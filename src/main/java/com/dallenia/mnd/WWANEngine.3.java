package com.dallenia.mnd;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import com.dallenia.analytics.WWANAnalytics;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;

/**
 * WWAN connectivity engine. It turns mobile network state changes into "smwwan" response events
 * and keeps the policy engines and status checks in step with them.
 */
public class WWANEngine extends ConnectivityEngine implements DataUsagePolicyEngine.ResultHandler {

    private ServiceState m_serviceState;
    Boolean m_bDeviceSelected;
    Boolean m_bInternallConnection;
    private DataDownloadPolicyEngine m_dataDownloadPolicyEngine;
    private IFRPolicyEngine m_ifrPolicyEngine;
    private WWANAnalytics m_Analytics;
    int m_nStatusRetries;
    int m_PhoneType;
    int m_nNetworkType;
    int m_nNetworkTypeFamily;
    private int m_nCellID;
    private int m_nSID;
    private int m_nNID;
    private String m_sNetworkOperator;
    private int m_nSIMState;

    /**
     * Converts a platform NetworkInfo into its detailed state and passes it on with error code 0
     * and an empty error string.
     */
    @Override
    public void SendNetworkStateNotification(NetworkInfo networkinfo)
	{
        NetworkInfo.DetailedState s = networkinfo.getDetailedState();

        // Skip the disconnected notification while a disconnected-status check is still pending
        if (s == NetworkInfo.DetailedState.DISCONNECTED && m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS))
        {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Skipping Disconnected Notification due to pending CHECK_DISCONNECTED_STATUS");
            return;
        }
        
        Boolean bSkipInterfaceCheck = false;
        if (IsPassiveMode()) // For passive mode, skip GetInterfaceStatus and set DOWN status
        {
            bSkipInterfaceCheck = true;
        }
        else
        {
	        // Skip the interface checks unless WIFI is connected or connecting
	        NetworkInfo wifi_ni = UtilityFuncs.GetNetworkInfo(m_service, ConnectivityManager.TYPE_WIFI);
            // With no Wi-Fi NetworkInfo available the interface check still runs. It is skipped
            // only when Wi-Fi exists but is neither connected nor connecting.
            if (wifi_ni != null)
            {
                if (wifi_ni.getState() != NetworkInfo.State.CONNECTED && wifi_ni.getState() != NetworkInfo.State.CONNECTING)
                    bSkipInterfaceCheck = true;
            }
        }
        SendNetworkStateNotification(s,0,"",bSkipInterfaceCheck);
		 
	}
	/**
	 * The policy engines are updated for every state before the early returns below. They track
	 * the network even when mobile data is off, airplane mode is on or the device is not selected.
	 */
	public synchronized void SendNetworkStateNotification(NetworkInfo.DetailedState s, int ulErrorCode, String pErrorString, boolean bSkipInterfaceCheck)
	{
		
		
		// AUTHENTICATING, CONNECTING and OBTAINING_IPADDR collapse to CONNECTING. Any state not
		// named in these branches, including FAILED and IDLE, is reported to the engines as
		// DISCONNECTED.
		if ((s == NetworkInfo.DetailedState.AUTHENTICATING) || (s ==NetworkInfo.DetailedState.CONNECTING) || (s ==NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
			m_dataDownloadPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);	
			m_datausagePolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);
			m_ifrPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);
			m_DataRateStateManager.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);
			// Analytics is optional; the other engines are assumed present.
			if (m_Analytics != null)
				m_Analytics.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);


		} else if (s == NetworkInfo.DetailedState.CONNECTED) {
            m_dataDownloadPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
            m_datausagePolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
            m_ifrPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
			m_DataRateStateManager.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
			if (m_Analytics != null)
				m_Analytics.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
			
			// On connection, attempt to upload pending analytics messages
			TitanEngine te = m_service.mnd_proxy.getTitanEngine();
			// Without a TitanEngine, no analytics upload is attempted on connect.
			if (te != null)
			{
				MNDLog.i("MNDLOG_JAVA_MOBILE", "[NWD-2475] WWAN CONNECT: Attempt to upload analytics");
				te.UploadDataToServer();
			}
        }
		else if (s == NetworkInfo.DetailedState.DISCONNECTING) 
		{
			m_dataDownloadPolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);	
			m_datausagePolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);
			m_ifrPolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);
			m_DataRateStateManager.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);
			if (m_Analytics != null)
				m_Analytics.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);

		}
		else {
			m_dataDownloadPolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);	
			m_datausagePolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);
			m_ifrPolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);
			m_DataRateStateManager.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);
			if (m_Analytics != null)
				m_Analytics.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);
		}
		
		// The command stays "unknown" unless a branch below sets it, and that value blocks sending
		// at the end.
		String command="unknown";

		
		// A default of -1 means a missing setting counts as neither disabled data nor airplane
		// mode on.
		int data_enabled = Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(),"mobile_data", -1);
		int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue("airplane_mode_on", -1);
		if((data_enabled == 0) || (airplane_mode_enabled == 1)) {
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Returning without action as data_enabled == 0 || airplane_mode_enabled == 1 is true");
			return;
		}
		// The comparison unboxes m_bDeviceSelected, so it must be set before any notification
		// arrives.
		if(m_bDeviceSelected== false) {
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Returning without action as !m_bDeviceSelected is true");
			return;
		}
		CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		response.SetFromJava();
		response.SetModule("smwwan");
		response.SetCommand(command);
		response.SetError(0);


		
		
		if (s == NetworkInfo.DetailedState.AUTHENTICATING)
		{	
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInfo.DetailedState.AUTHENTICATING");
			command = "Connecting";
			response.SetCommand(command);
			if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) == false &&
				m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS) == false) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Posting ConnectivityEngine.CHECK_CONNECTED_STATUS(3000) as state == NetworkInfo.DetailedState.AUTHENTICATING");
				// The 3000 ms connect check is posted only when no status check is queued, so
				// repeated notifications never stack checks.
				m_handler.sendEmptyMessageDelayed(ConnectivityEngine.CHECK_CONNECTED_STATUS, 3000);				
			}
			
		}
		else if (s == NetworkInfo.DetailedState.CONNECTED)
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED");

			boolean bIsGsm = false;
			
			// Populate the network data first, then check for a pending disconnected-status check.
			String sOp = UtilityFuncs.ReadPhoneState(m_service, "getNetworkOperatorName");
			m_sNetworkOperator = sOp;
	
			m_nNetworkType = UtilityFuncs.GetPhoneState(m_service, "getNetworkType");
			m_nNetworkTypeFamily = hlpr_NetworkTypeFamily(m_nNetworkType);
			m_PhoneType = UtilityFuncs.GetPhoneState(m_service, "getPhoneType");

			// A mobile data type of 2 fills the event with CDMA data. Any other value takes the
			// GSM path, which also records the SIM state.
			if (GetMobileDataType(m_service) == 2){
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED Executing PopulateCDMAataToEvent for CDMA Cell Tower");
				PopulateCDMADataToEvent(response);
			}
			else {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED Executing PopulateGSMDataToEvent for GSM Cell Tower");
				
				m_nSIMState = UtilityFuncs.GetPhoneState(m_context, "getSimState");

				PopulateGSMDataToEvent(response, true);
				bIsGsm = true;
			}
			// Get telephony values for LTE towers
			if(m_nNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED Executing PopulateLTEDataToEvent for LTE Cell Tower");
				PopulateLTEDataToEvent(response);
           	} 

			boolean bIsFemtoOnConnected = false;
			// A negative NID is never classified as a femtocell.
			if (m_nNID >= 0)
				bIsFemtoOnConnected = IsFemtoCell(m_nNID);
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED - Cell ID == " + Integer.toString(m_nCellID) + 
					"; SID == " + Integer.toString(m_nSID) + "; NID == " + Integer.toString(m_nNID) + " (bIsFemtoOnConnected == " + bIsFemtoOnConnected + ")");
			
			if (bIsFemtoOnConnected)
			{
				m_service.ToastMessage("WWAN attached to femtocell (current " + (GetMobileDataType(m_service) == 2 ? "NID" : "OP") + 
						" " + m_nNID + " classified by policy) on CONNECTED", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);					
			}
			response.SetBool("IsFemtocell", (m_nNID >= 0 ? bIsFemtoOnConnected : false));
			
			response.SetInt("NetworkType",m_nNetworkType);
			response.SetInt("NetworkTypeFamily", m_nNetworkTypeFamily);
			
			// A CONNECTED that arrives while a disconnect check is pending is still reported as
			// Connected, with the caller's error code and string.
			if (m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS)) // we received a WWAN CONNECTED during a disconnecting state
			{
                MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Warning - Received WWAN Connected state while disconnecting!");

                if (m_nStatusRetries > 0) {
                    command = "unknown";
                    response.SetCommand(command);
                }

                command = "Connected";
                response.SetCommand(command);
                SendUpdateRssiEvent(bIsGsm);
                response.SetError(ulErrorCode);
                response.SetErrorString(pErrorString);
			}
			else 
			{
               	
				// Also unboxed: m_bInternallConnection must be non-null here. It is cleared only
				// when a disconnect finds the interface down.
				if (m_bInternallConnection) {
					command = "Connected";
					response.SetCommand(command);
				}
				else {
					// A connection that was not started internally is reported as
					// InhDisconnectDetected, not as Connected.
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "InhDisconnectDetected");
					command = "InhDisconnectDetected";
					response.SetCommand(command);
					String sCurOp = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
					response.SetString("currentoperatorname", sCurOp);
					// The toast appears only in Active mode, and m_OperationMode must be non-null
					// for the comparison.
					if(m_OperationMode.compareToIgnoreCase("Active") == 0) {
	                	m_service.ToastMessage("WWAN connection established externally", 0,MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
					}
					SendUpdateRssiEvent(bIsGsm);
				}
			}

			// Only a Connected command cancels the connect check here; InhDisconnectDetected
			// leaves it for the removal before polling starts.
			if((command.compareToIgnoreCase("Connected") == 0)) {
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS)) {
					m_handler.removeMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS);
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Removing  CHECK_CONNECTED_STATUS as state == NetworkInfo.DetailedState.CONNECTED");
				}
			}
	
		}
		else if (s == NetworkInfo.DetailedState.CONNECTING)
		{	
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInfo.DetailedState.CONNECTING");
			command = "Connecting";
			response.SetCommand(command);
			if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) == false &&
				m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS) == false) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Posting ConnectivityEngine.CHECK_CONNECTED_STATUS(3000) as state == NetworkInfo.DetailedState.CONNECTING");
				m_handler.sendEmptyMessageDelayed(ConnectivityEngine.CHECK_CONNECTED_STATUS, 3000);				
			}
		}
		else if(s == NetworkInfo.DetailedState.DISCONNECTED)
		{	 
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInfo.DetailedState.DISCONNECTED");
			Boolean bNetIfUp = false;
			String ifStatus = null;
			if (!bSkipInterfaceCheck)
			{
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NetworkInfo.DetailedState.DISCONNECTED] Executing GetInterfaceStatus");
				ifStatus = GetInterfaceStatus(m_InterfaceName);
			}
			else
			{
				// Passive mode or a disconnected Wi-Fi gives a synthetic " DOWN " status, so the
				// disconnect is reported at once without polling.
				ifStatus = " DOWN ";
				bNetIfUp = false;				
			}

		    // Treat a powered-off or out-of-service radio as interface down
		    int nServiceState = -1;
		    
		    // With no ServiceState recorded, nServiceState stays -1, which matches neither radio
		    // state and leaves ifStatus as read.
		    if (m_serviceState != null)
		        nServiceState = m_serviceState.getState();
		    
		    // This runs after GetInterfaceStatus, so a powered-off or out-of-service radio
		    // overrides a status that reported the interface up.
		    if (nServiceState == ServiceState.STATE_POWER_OFF || nServiceState == ServiceState.STATE_OUT_OF_SERVICE)
            {
                bNetIfUp = false;
                ifStatus = " DOWN ";
            }
		    
			if (!bSkipInterfaceCheck)
				bNetIfUp = HasRoute(m_InterfaceName);
			else
				bNetIfUp = false;
			
			// The match needs the surrounding spaces, as in the " DOWN " value set above. A null
			// status from GetInterfaceStatus counts as still up and leads to polling instead of a
			// Disconnected event.
			if((ifStatus != null) && (ifStatus.contains(" DOWN "))) {
				m_bInternallConnection = false;
			
				// Force removal of pending check status requests on disconnection notification
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS)) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Removing  CHECK_DISCONNECTED_STATUS as ((ifStatus != null && ifStatus.contains(' DOWN ')) || !HasRoute(m_InterfaceName)) is true");
					m_handler.removeMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS);
				}
				// Remove any pending m_handler requests to check connection state, the disconnected state is handled
				// within this method, recurring checks not necessary from this point
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS)) {
					m_handler.removeMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS);
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Removing  CHECK_CONNECTED_STATUS as (state == NetworkInfo.DetailedState.DISCONNECTED) and (ifStatus == " + ifStatus + " )");
				}
				command = "Disconnected";
				response.SetCommand(command);
				response.SetInt("disconnectedreason",GetDisconnectedReason());
				String sCurOp = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
				response.SetString("currentoperatorname", sCurOp);
				response.SetError(ulErrorCode);
				response.SetErrorString(pErrorString);
			}
			else {
				// While the interface still appears up, the cached NetworkInfo is dropped so later
				// checks do not reuse it.
				m_NetworkInfo = null;
				
				// Interface still up: poll for the disconnected state unless a status check is already queued
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) == true)
				{
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Skipping  Posting CHECK_DISCONNECTED_STATUS(2000) as CHECK_CONNECTED_STATUS is already added to queue");
				}
				else if(m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS) == false)
				{
					// Each new disconnect poll starts with a fresh budget of 15 retries, and the
					// first check fires after 2000 ms.
					m_nStatusRetries = 15;
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Posting  CHECK_DISCONNECTED_STATUS(2000) as (state == NetworkInfo.DetailedState.DISCONNECTED) && ifStatus != ' DOWN ' . Setting m_nStatusRetries to 15");
					m_handler.sendEmptyMessageDelayed(ConnectivityEngine.CHECK_DISCONNECTED_STATUS, 2000);
				}
				else
				{
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Skipping  Posting CHECK_DISCONNECTED_STATUS(2000) as CHECK_DISCONNECTED_STATUS is already added to queue");
				}
			}
			if(m_handler.hasMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK)) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Removing  FORCE_THROUGHPUT_CHECK as state == NetworkInfo.DetailedState.DISCONNECTED");
				m_handler.removeMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK);
			}
			m_PerformanceItem.setPerformanceTestInProgress(false);			
		}
		else if(s == NetworkInfo.DetailedState.DISCONNECTING)
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInfo.DetailedState.DISCONNECTING");

            command = "Disconnecting";
            response.SetCommand(command);
            
            if(m_handler.hasMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK)) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MNDPM][NetworkInfo.DetailedState.DISCONNECTING] Removing  FORCE_THROUGHPUT_CHECK as state == NetworkInfo.DetailedState.DISCONNECTING");
				m_handler.removeMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK);
			}
			m_PerformanceItem.setPerformanceTestInProgress(false);
		}
		else if(s == NetworkInfo.DetailedState.FAILED)
		{	
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "state == NetworkInfo.DetailedState.FAILED");	 	
			command = "Disconnected";
			response.SetCommand(command);
			String sCurOp = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
			response.SetString("currentoperatorname", sCurOp);
			response.SetInt("disconnectedreason",GetDisconnectedReason());
		}
		else if(s == NetworkInfo.DetailedState.IDLE)
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "state == NetworkInfo.DetailedState.IDLE");

			command = "Disconnected";
			response.SetCommand(command);
			String sCurOp = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
			response.SetString("currentoperatorname", sCurOp);
			response.SetInt("disconnectedreason",GetDisconnectedReason());
		}
		else if(s == NetworkInfo.DetailedState.OBTAINING_IPADDR)
		{
			command = "Connecting";
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "state == NetworkInfo.DetailedState.OBTAINING_IPADDR");
			response.SetCommand(command);

		}
		// A command still "unknown" suppresses the event and skips polling start or stop. This
		// happens for a DISCONNECTED whose interface is still up, where the queued
		// CHECK_DISCONNECTED_STATUS settles the state later, and for any state not handled above.
		if(response.GetCommand().contains("unknown")) {
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Not Sending Notification. response2.GetCommand().contains(unknown) is true");
		}
		
		else
		{
			// Any state sent other than CONNECTED stops status polling, drops a pending throughput
			// check and ends the performance test. CONNECTED restarts polling instead.
			if (s != NetworkInfo.DetailedState.CONNECTED)
			{
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Executing StopConnectionStatusPolling();");
				StopConnectionStatusPolling(true);
	
				if(m_handler.hasMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK)) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Removing  FORCE_THROUGHPUT_CHECK as state == NetworkInfo.DetailedState.DISCONNECTED");
					m_handler.removeMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK); 
				}
				m_PerformanceItem.setPerformanceTestInProgress(false);
				
		        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MNDPM] Executing Remove_ACTIVE_ANALYTICS_CHECK(). m_bConnectionStatsStarted = " + m_bConnectionStatsStarted);
				Remove_ACTIVE_ANALYTICS_CHECK();
			}
			else
			{			
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS)) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Removing  CHECK_CONNECTED_STATUS as state == NetworkInfo.DetailedState.CONNECTED && hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) is true");
					m_handler.removeMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS);
				}
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Executing StartConnectionStatusPolling();");
				StartConnectionStatusPolling();
			}
			
			// Disconnected events also carry cell tower data, filled with the GSM flag false,
			// unlike on connect.
			if(response.GetCommand().contains("Disconnected")) {
				if (GetMobileDataType(m_service) == 2){
					PopulateCDMADataToEvent(response);
				}
				else {
					PopulateGSMDataToEvent(response, false);
				}
				// m_nNetworkType is only refreshed on CONNECTED, so a Disconnected event uses the
				// type seen at the last connection.
				if(m_nNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.DISCONNECTED Executing PopulateLTEDataToEvent for LTE Cell Tower");
					PopulateLTEDataToEvent(response);
				} 
			}
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Executing SendEvent()");
			SendEvent(response);
		}	
	}
}
