package com.dallenia.mnd;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dallenia.analytics.AnalyticsStatesTranslator;
import com.dallenia.analytics.WWANAnalytics;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;

/**
 * Mobile (WWAN) connectivity engine. Handler messages are turned into "smwwan" CSEvents for the
 * adaptor and into broadcasts, and state is passed to the policy engines.
 */
public class WWANEngine extends ConnectivityEngine   implements DataUsagePolicyEngine.ResultHandler
{

	/**
	 * -1 turns roaming simulation off. 1 simulates roaming, and any other value simulates home.
	 */
	private int	m_nRoamingSimulationMode;                  // wwan engine instance variables
    

	
	/**
	 * HandleMessage assigns only ENABLED or DISABLED.
	 */
	enum MobileDataState
	{
		UNKNOWN,
		ENABLING,
		ENABLED,
		DISABLING,
		DISABLED
	}
	private ServiceState m_serviceState;
	private SignalStrength m_signalStrength;
	private MNDRadioManagementHelper m_WWANDataManager;

	/**
	 * Serializes CHECK_CONNECTED_STATUS handling.
	 */
	Object 			m_ConnectLock;
	/**
	 * Serializes CHECK_DISCONNECTED_STATUS handling.
	 */
	Object 			m_DisconnectLock;
	/**
	 * Set once by the first DEVICE_SELECTED. It gates connectivity-change handling and
	 * SEND_NETWORK_INFO.
	 */
	Boolean			m_bDeviceSelected;
	/**
	 * Retry budget shared by the connected and disconnected status checks.
	 */
	int				m_nStatusRetries;
    private WWANAnalytics                       m_Analytics;
    /**
     * In this method these values are read only for the cell-location log.
     */
    private int                                 m_nCellID, m_nSID, m_nNID;              // Track Cell ID, SID, and NID values
    private int                                 m_nCellIDLTE, m_nSIDLTE, m_nNIDLTE;    // Track values for LTE services

    private IFRPolicyEngine                     m_ifrPolicyEngine;
    private RadioPolicyEngine                   m_radioPolicyEngine;
    private DataDownloadPolicyEngine            m_dataDownloadPolicyEngine;

    private PhoneStateListener                  mPhoneListener;
    
    private MobileDataState m_MobileDataState;

    
    private BatteryStatus m_BatteryStatus;
    
    /**
     * The base class handles the message first.
     */
    @Override
    public void HandleMessage(Message msg)
    {
        super.HandleMessage(msg);
        Boolean bMobileConnected = false;
        Boolean bMobileMMSConnected = false;
        Boolean bMobileHIPRIConnected = false;
        Boolean bWifiConnected = false;
        Intent intent;
        switch(msg.what)
        {
            case 0:
                intent = (Intent) msg.obj;
                if(m_Analytics != null && intent != null)
            	{
            		// Analytics receives a copy of the intent, wrapped in message 5.
            		Intent newintent = new Intent(intent);
            		Message msgforanalytics = Message.obtain(null, 5);
            		msgforanalytics.obj = newintent;
            		m_Analytics.UpdateSALEvents(msgforanalytics);
            	}
	            if(intent.getAction().equals("com.dallenia.netwise.NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED"))
	            {
                    
	            	String sErrordec = "";
	            	String sTechType = "";
	            	int nErrorCode = 0;
	            	// errorcode stays 0 when the extra is absent. The 99 default applies only when
	            	// the extra is present but not an int.
	            	if (intent.hasExtra("errorcode"))
	            		nErrorCode = intent.getIntExtra("errorcode",99);
	            	
                    if (intent.hasExtra("errorstring"))
	            		sErrordec = intent.getStringExtra("errorstring");
                    
                    if (intent.hasExtra("connectedtechnology"))
                    	sTechType = intent.getStringExtra("connectedtechnology");
                    
                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,
                              new StringBuilder().append("[CDMA_Auth] Handling NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED Intent ErrorCode").append(":")
                              .append(nErrorCode).append(",").append("Errordec").append(":").append(sErrordec).append(",")
                              .append("TechType").append(":").append(sTechType).toString());
                    
                    CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    // Only a MOBILE technology is reported from here. Any other technology is
                    // logged and left to the Wi-Fi path.
                    if(sTechType.compareToIgnoreCase("MOBILE") == 0)
	                    { // Send only if Technology type is Mobile
	                          response.SetFromJava();
	                          response.SetModule("smwwan");
                              response.SetSourcingModule("smwwan");
                              response.SetOriginalModule("smwwan");
	                          response.SetCommand("cdmawifiprovisioningoperationnotify");
                              response.SetString("connectedtechnology",sTechType);
	                          response.SetError(nErrorCode);
	                          response.SetErrorString(sErrordec);

	                          MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[CDMA_Auth] [SMEVENT] Executing SendEvent for command = "+response.GetCommand());
	                          SendEvent(response);
	                    } else {
                              MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[CDMA_Auth] [SMEVENT] Skipping Executing SendEvent for command = "+response.GetCommand()+", Will be send via WIFI");
	                    } 
	            }
               
                if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
                {
                    CSEvent userpresent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    userpresent.SetFromJava();
                    userpresent.SetModule("smwwan");
                    userpresent.SetCommand("userpresent");
                    userpresent.SetBool("isuserpresent", true);
                    userpresent.SetError(0);
                    SendEvent(userpresent);
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"Send  ACTION_USER_PRESENT response to  wwan engine;");
                    
                }
                if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
                {
                    NetworkInfo MobileNetworkInfo = null;
                    // Connectivity changes are ignored until DEVICE_SELECTED has been handled.
                    if(m_bDeviceSelected == false)
                    {
                        MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Skipping UtilityFuncs.CONNECTIVITY_ACTION due to m_bDeviceSelected == false");
    
                    } 
                    else {
                                                       
                          NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_service);
                          
                          for(int n = 0; n < ni.length; n++)
                          {
                        	  // Null entries in the NetworkInfo array are logged and skipped
                        	  // instead of ending the scan.
                        	  if(ni[n] == null)
                        	  {
                        		   MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,new StringBuilder().append("HandleMessage() ni[").append(n).append("] is returning null").toString());
                        	  }
                        	  else
                        	  {
                                  NetworkInfo.State state;
	                              switch(ni[n].getType()) {
	                              case ConnectivityManager.TYPE_MOBILE:
	                                    state = ni[n].getState();                             
	                                    
	                                    MobileNetworkInfo = ni[n];
	                                    if(state == NetworkInfo.State.CONNECTED) bMobileConnected = true;
	                                    break;
	                              case ConnectivityManager.TYPE_WIFI:
	                                    state = ni[n].getState();                             
	                                    if(state == NetworkInfo.State.CONNECTED) bWifiConnected = true;
	                                    break;
	                              case ConnectivityManager.TYPE_MOBILE_MMS:
	                                    state = ni[n].getState();                             
	                                    if(state == NetworkInfo.State.CONNECTED) 
	                                    {
	                                          bMobileMMSConnected = true;
	                                    }
	                                    break;
	                              case ConnectivityManager.TYPE_MOBILE_HIPRI:
	                                    state = ni[n].getState();                             
	                                    if(state == NetworkInfo.State.CONNECTED) bMobileHIPRIConnected = true;
	                                    break;
	                              }
	                        }
	                      }
                          if(!bMobileConnected && !bMobileMMSConnected && !bMobileHIPRIConnected)
                          {
	                          // No mobile network of any kind is connected. The disconnect check
	                          // is scheduled only in Passive mode and only while Wi-Fi is
	                          // connected.
	                          if(bWifiConnected && m_OperationMode.compareToIgnoreCase("Passive") == 0)
	                          {
                                  // The hasMessages guard keeps repeated connectivity broadcasts
                                  // from stacking up several pending disconnect checks.
                                  if(!m_handler.hasMessages(10))
                                  {
                                      MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Posting  CHECK_DISCONNECTED_STATUS(5000)from intent.getAction().equals(UtilityFuncs.CONNECTIVITY_ACTION) handling and bWifiConnected is true");
	                                  m_handler.sendEmptyMessageDelayed(10, 5000L);
	                              }
	                          }
                          } 
                          else 
                          {
                              WiFiEngine.updateWiFiCarrierProfilesPriority();
                          }
                          // MobileNetworkInfo holds the last TYPE_MOBILE entry found. A
                          // notification goes out only when the sender set arg1 to 1 and such an
                          // entry existed.
                          if( (msg.arg1 == 1)&&(MobileNetworkInfo!=null) )
                         {
                        	   SendNetworkStateNotification(MobileNetworkInfo);
                         }
                    }
                }
                else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
                {
                	m_BatteryStatus.UpdateBatteryStatus(intent);
                	
		            // The battery level is scaled from a fraction to a whole percent, so 0.456
		            // becomes 46. Any negative reading maps to -1, and the range check below logs
		            // it as invalid, as it does anything above 100.
		            int batteryLevel = (int) (m_BatteryStatus.GetBatteryLevel() >= 0 ? Math.round(m_BatteryStatus.GetBatteryLevel() * 100.0) : -1);
		            
		            // Handle unlikely edge where we cannot calculate a valid battery level.
		            boolean bValidBatLevel = (0 <= batteryLevel && 100 >= batteryLevel);
		            if (false == bValidBatLevel)
		            {
		            	MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Invalid calculated battery level.");
		            }
		            
                }
                else if(intent.getAction().equals("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"))
                {
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling ACTION_BACKGROUND_DATA_SETTING_CHANGED");
                }
                else if(intent.getAction().equals("android.intent.action.AIRPLANE_MODE"))
                {
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling ACTION_AIRPLANE_MODE_CHANGED");
                }
                else if(intent.getAction().equals("android.net.wifi.supplicant.STATE_CHANGE"))
                {
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling SUPPLICANT_STATE_CHANGED_ACTION");
                    SupplicantState currentSupplicantState = (SupplicantState) intent.getParcelableExtra("newState");
                    if(currentSupplicantState != null ) 
                    {
                    	MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"EXTRA_NEW_STATE = "+currentSupplicantState.toString());
                    	
                    }
                }
                else if(intent.getAction().equals("com.dallenia.netwise.REQUEST_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA"))
                {
                    
                    boolean bUpdateAnalyticsDataUsage = false;
                    
                    if (intent.hasExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE_REQUESTED"))
                    	bUpdateAnalyticsDataUsage = intent.getBooleanExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE_REQUESTED",false);
                   
                    if(bUpdateAnalyticsDataUsage)
                    {
                    	 CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                         response.SetFromJava();
                         response.SetModule("smwwan");
                         response.SetSourcingModule("smwwan");
                         response.SetOriginalModule("smwwan");
                         response.SetCommand("requestondemandupdateanalyticsusagedata");
                         response.SetError(0);

                         MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[SMEVENT] Executing SendEvent for command = "+response.GetCommand());
                         SendEvent(response);
                    }
                }
                
                break; 
            case 3:
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling SEND_CONNECTION_NOTIFIACTION");
                break;
            case 4:
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling SEND_DEVICE_DETECTED_NOTIFICATION");
                // This message reposts itself every 3 seconds until a ServiceState is known. After
                // that it also waits for signal strength, unless the device is out of service,
                // where no signal data is expected.
                if(m_serviceState==null)
                {
                    
                    MNDLog.w("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Delayed sending device detected notification due to missing service state data");
                    m_handler.sendEmptyMessageDelayed(4, 3000);
                                        
                }
                else if ((m_signalStrength==null)&&(m_serviceState==null||(m_serviceState!=null&&m_serviceState.getState()!=ServiceState.STATE_OUT_OF_SERVICE)))
                {
                    
                    MNDLog.w("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Delayed sending device detected notification due to missing signal level data");
                    m_handler.sendEmptyMessageDelayed(4, 3000);
                    
                }
                else
                {   
                    CSEvent notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notification.SetFromJava();
                    notification.SetModule("smwwan");
                    notification.SetCommand("CardDetected");
                    notification.SetError(0);
                    SendEvent(notification);
                }

                break;
        case 5:
        	// Device selection is handled once. Later DEVICE_SELECTED messages only log.
        	if(m_bDeviceSelected == true)
        	{
        	    MNDLog.w("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Ignoring Handling DEVICE_SELECTED as m_bDeviceSelected == true");
        	}
        	else
            {
        	    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling DEVICE_SELECTED");
	            m_bDeviceSelected = true;
	            String imsi = "";
	            String mcc = "";
	            String mnc = "";
	            UtilityFuncs miscutility = UtilityFuncs.getInstance(m_context);
	            CSEvent notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
	            notification.SetFromJava();
	            notification.SetModule("smwwan");
	            notification.SetCommand("PowerChange");
	            notification.SetInt("PowerLevel", 2);
	            notification.SetError(0);
	            // PowerChange is sent before DeviceInfoReady and SetRoaming. The order below is
	            // the order the adaptor receives these events.
	            SendEvent(notification); 
                // Without READ_PHONE_STATE the IMSI stays empty.
                if(miscutility.isPermissionGranted("android.permission.READ_PHONE_STATE"))
                {
	                imsi = UtilityFuncs.ReadPhoneState(m_service, "getSubscriberId");
                }
	            String networkOperator = UtilityFuncs.ReadPhoneState(m_service,"getSimOperator");
      
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("networkOperator value from Android = ").append(networkOperator).toString());
	            // The first three characters go to MCC and the rest to MNC, so "12345" gives "123"
	            // and "45". A value of three characters or fewer leaves both empty, and the
	            // analytics state is then not updated.
	            if (networkOperator != null && networkOperator.length() > 3)
	            {
		    		mcc = networkOperator.substring(0, 3);
		    		mnc = networkOperator.substring(3);
		    		
		    		if(m_Analytics != null)
		    		{
			    		if (m_Analytics.IsWWANEngineInitialized() != true) 
			    		{
			    			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WWANAnalytics_Tracking:HandleMessage:DEVICE_SELECTED. Executing m_Analytics.UpdateEngineRunningState ");
			    			m_Analytics.UpdateEngineRunningState(AnalyticsStatesTranslator.EngineState.MCCMNCRCVD.ordinal());
			    		} 
			    		else 
			    		{ 
			    			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WWANAnalytics_Tracking:HandleMessage:DEVICE_SELECTED. Skipping m_Analytics.UpdateEngineRunningState ");
			    		}
		    		}
		    		else
		    		{
		    			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WWANAnalytics_Tracking:HandleMessage:DEVICE_SELECTED. Skipping  m_Analytics.UpdateEngineRunningState ");
		    		}
	            }
	            // On this one product with a CDMA phone type, an IMSI built from the ICCID
	            // replaces whatever getSubscriberId returned. An ICCID of 10 characters or fewer
	            // leaves the earlier value in place.
	            if ((Build.PRODUCT.toLowerCase().equals("zte_quantum")) && (UtilityFuncs.GetPhoneState(m_context, "getPhoneType") == TelephonyManager.PHONE_TYPE_CDMA)){
	            	String ICCID = UtilityFuncs.ReadPhoneState(m_context, "getSimSerialNumber");
					// Build the IMSI from the subscriber digits of the ICCID
	            	if (ICCID != null && ICCID.length() > 10)
	            	{
						// Takes nine characters: the tenth-from-last through the second-to-last,
						// so the ICCID's final character is left out. For a 20-character ICCID
						// this is substring(10, 19), and with the fixed six-character prefix the
						// IMSI comes to 15 characters.
						String MSIN = ICCID.substring(ICCID.length()-10,ICCID.length()-1);
						imsi = "310120" + MSIN;
	            	}
		        }
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("IMSI value from Android = ").append(imsi).toString());
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("MCC value from Android = ").append(mcc).toString());
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("MNC value from Android = ").append(mnc).toString());
	             
	            
	            notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
	            notification.SetFromJava();
	            notification.SetModule("smwwan");
	            notification.SetCommand("DeviceInfoReady");
	            // Null values are replaced with empty strings before they are put in the event.
	            if(imsi == null)
	                imsi = "";
	            notification.SetString("Imsi", imsi);
	            if(mcc == null)
	                mcc = "";
	            notification.SetString("MCC", mcc);
	            if(mnc == null)
	                mnc = "";
	            notification.SetString("MNC", mnc);
	            notification.SetError(0);
	            SendEvent(notification);                           
	           
	            CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
	            response.SetFromJava();
	            response.SetModule("smwwan");
	            response.SetCommand("SetRoaming");
	            int roamingstate=0;
	            // A simulation mode of -1 means the real roaming state is used. With a simulation
	            // mode of 1 the device is reported as roaming, and any other value reports it as
	            // not roaming.
	            if(m_nRoamingSimulationMode != -1)
	            {
	            	if(m_nRoamingSimulationMode == 1)
	            	{
	            		roamingstate =1;
	            	}
	                response.SetBool("Roaming", m_nRoamingSimulationMode == 1);
	                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"RSSI_Profile_tracking: 'Roaming' set for simulation is "+ response.GetBool("Roaming"));
	            } else {
	                if(IsRoaming())
	                {
	                	roamingstate = 1;
	                	response.SetBool("Roaming", true);
	                } else {
	                	roamingstate = 0;
	                	response.SetBool("Roaming", false);
	                }
	            }
	            response.SetError(0);
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,new StringBuilder().append("RSSI_Profile_tracking:- DEVICE_SELECTED:- Sending 'Roaming' state  = ").append(roamingstate).toString());
	            SendEvent(response);
	            // ServiceState 1 is STATE_OUT_OF_SERVICE and 0 is STATE_IN_SERVICE. Each sends its
	            // event to the adaptor and a matching broadcast.
	            if ( (m_serviceState != null) && (m_serviceState.getState() == 1) )
                {   
                    CSEvent notificationlocation = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notificationlocation.SetFromJava();
                    notificationlocation.SetModule("smwwan");
                    notificationlocation.SetCommand("NoService");
                    notificationlocation.SetError(0);
                    SendEvent(notificationlocation);
                
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","Posting 'NoService' com.dallenia.netwise.WWAN_NO_SERVICE intent");
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dallenia.netwise.WWAN_NO_SERVICE");
                    UtilityFuncs.SendBroadcast(m_service, intent2);
                }
	            if ( (m_serviceState != null) && (m_serviceState.getState() == 0) )
	            {   
                    // The last stored signal strength is replayed through the listener so the
                    // current level is sent once the device is selected.
                    if(mPhoneListener!=null && m_signalStrength!=null)
                    {
                    	mPhoneListener.onSignalStrengthsChanged(m_signalStrength);
                    }   
                    CSEvent notificationlocation = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notificationlocation.SetFromJava();
                    notificationlocation.SetModule("smwwan");
                    notificationlocation.SetCommand("NetworkAvailable");
                    notificationlocation.SetError(0);
                    SendEvent(notificationlocation);
                
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","Posting 'Service' com.dallenia.netwise.WWAN_SERVICE_READY intent");
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dallenia.netwise.WWAN_SERVICE_READY");
                    UtilityFuncs.SendBroadcast(m_service, intent2);
				
                }  
            }
            break;
        case 8:
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling SEND_NETWORK_INFO");            
            // Each policy engine that exists gets the current ServiceState, which may be null,
            // even before the device is selected.
            if(m_radioPolicyEngine != null)
            {
            	m_radioPolicyEngine.UpdateServiceState(m_serviceState);
            }
            if(m_dataDownloadPolicyEngine != null)
            {
            	m_dataDownloadPolicyEngine.UpdateServiceState(m_serviceState);
            }
            if(m_datausagePolicyEngine != null)
            {
            	m_datausagePolicyEngine.UpdateServiceState(m_serviceState);
            } 
            if(m_ifrPolicyEngine != null)
            {
            	m_ifrPolicyEngine.UpdateServiceState(m_serviceState);
            } 
            if(m_bDeviceSelected == true)
        	{
                CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                response.SetFromJava();
                response.SetModule("smwwan");
                response.SetCommand("SetRoaming");
                
                // The roaming rules are the same as for DEVICE_SELECTED. -1 uses the real state, 1
                // forces roaming, and any other value forces not roaming.
                if(m_nRoamingSimulationMode != -1)
                {
                    response.SetBool("Roaming", m_nRoamingSimulationMode == 1);
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"RSSI_Profile_tracking: 'Roaming' set for simulation is "+ response.GetBool("Roaming"));
                } else {
                    if(IsRoaming())
                    {
                        response.SetBool("Roaming", true);
                    } else {
                        response.SetBool("Roaming", false);
                    }
                }
                response.SetError(0);
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"RSSI_Profile_tracking:- SEND_NETWORK_INFO:- Sending 'Roaming' state  = "+ IsRoaming());
                SendEvent(response);
                if ( (m_serviceState != null) && (m_serviceState.getState() == 1) )
                {   
                    CSEvent notificationlocation = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notificationlocation.SetFromJava();
                    notificationlocation.SetModule("smwwan");
                    notificationlocation.SetCommand("NoService");
                    notificationlocation.SetError(0);
                    SendEvent(notificationlocation);
                
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","Posting 'NoService' com.dallenia.netwise.WWAN_NO_SERVICE intent");
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dallenia.netwise.WWAN_NO_SERVICE");
                    UtilityFuncs.SendBroadcast(m_service, intent2);
                }
                if ( (m_serviceState != null) && (m_serviceState.getState() == 0) )
                {   
                   
                    CSEvent notificationlocation = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notificationlocation.SetFromJava();
                    notificationlocation.SetModule("smwwan");
                    notificationlocation.SetCommand("NetworkAvailable");
                    notificationlocation.SetError(0);
                    SendEvent(notificationlocation);
                
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","Posting 'Service' com.dallenia.netwise.WWAN_SERVICE_READY intent");
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dallenia.netwise.WWAN_SERVICE_READY");
                    UtilityFuncs.SendBroadcast(m_service, intent2);
                
                }  
           
             } else {
                 MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"Skipping: SEND_NETWORK_INFO as m_bDeviceSelected is "+ m_bDeviceSelected);
             }
             break;
        case 9:
        	synchronized(m_ConnectLock)
            {
                String ifstatus = "";
                Boolean bDown = false;
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling  CHECK_CONNECTED_STATUS;");
                ifstatus = GetInterfaceStatus(m_InterfaceName);
                int nSimState = -1;
                if(m_serviceState != null) nSimState = m_serviceState.getState();
                // Out of service or powered off forces DOWN whatever the interface reports. With
                // no ServiceState yet, nSimState stays -1 and the interface status decides.
                if(nSimState == ServiceState.STATE_OUT_OF_SERVICE || nSimState == ServiceState.STATE_POWER_OFF)
                {
                    ifstatus = " DOWN ";
                }
                
                if(ifstatus != null)
                {
                       if(ifstatus.contains(" DOWN ")) bDown = true;
                }
                
                // An interface that is up but has no local IP address is treated the same as one
                // that is down.
                if(bDown || getLocalIpAddress().length() == 0)
                {
          
                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("case ConnectivityEngine.CHECK_CONNECTED_STATUS: :- interfaceDown = ").append(bDown).append(" getLocalIpAddress().length() = ").append(getLocalIpAddress().length()).toString());
                    // m_nStatusRetries is shared with CHECK_DISCONNECTED_STATUS and is reset
                    // outside this method. Starting from 5, the check runs at 0, 3, 6, 9 and 12
                    // seconds, and the fifth pass reports ConnectFailed.
                    m_nStatusRetries--;
                       if(m_nStatusRetries > 0)
                       {
                          MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Posting  CHECK_CONNECTED_STATUS(3000) as ifstatus == DOWN");
                           m_handler.sendEmptyMessageDelayed(9, 3000L);
                       } 
                       else 
                       {
                          MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Connect Failed?");
                          SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 1, "ConnectFailed", true);
                       }
                }
                else 
                {  
                    // CONNECTED is not reported while the last known state is CONNECTING. A
                    // tracked state that is anything other than CONNECTED is dropped afterwards,
                    // because the link came up without a connect sequence.
                    if(m_NetworkInfo == null || (m_NetworkInfo != null && m_NetworkInfo.getState() !=  NetworkInfo.State.CONNECTING) )
                    {
                    	MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,new StringBuilder().append("case ConnectivityEngine.CHECK_CONNECTED_STATUS: :- Sending CONNECTED").toString());
                    	SendNetworkStateNotification(NetworkInfo.DetailedState.CONNECTED, 0, "", true);
                    	if(m_NetworkInfo != null && m_NetworkInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED)
                    	{
                    		MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Forced Connection Detected");
                    		m_NetworkInfo =null;
                    	}
                    }
                }
          
            }
            break;
        case 10:
            synchronized(m_DisconnectLock)
            {
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling  CHECK_DISCONNECTED_STATUS;");
                String ifstatus = "";          
                // Passive mode judges the link by the platform's mobile NetworkInfo, where
                // CONNECTING counts as up. Other modes read the interface itself.
                if(IsPassiveMode() == true)
                {  
                    NetworkInfo ni = UtilityFuncs.GetNetworkInfo(m_service, ConnectivityManager.TYPE_MOBILE);
                    if(ni != null)
                    {
                        if(ni.getState() == NetworkInfo.State.CONNECTED || ni.getState() == NetworkInfo.State.CONNECTING)
                            ifstatus = " UP ";
                        else
                            ifstatus = " DOWN ";
                    } else {
                  
                        ifstatus = " DOWN ";
                    }
                } else {
                	ifstatus = GetInterfaceStatus(m_InterfaceName);
                }
                
                int nSimState = -1;
                if(m_serviceState != null) nSimState = m_serviceState.getState();
                if(nSimState == ServiceState.STATE_OUT_OF_SERVICE || nSimState == ServiceState.STATE_POWER_OFF)
                {
                    ifstatus = " DOWN ";
                }
                
                if(ifstatus != null && ifstatus.contains(" DOWN "))
                {
                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Disconnected and  IP is now  reporting as null");
                    SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 0, "", true);
                } else {
                		// Outside passive mode, an interface that is still up is reported
                		// DISCONNECTED anyway.
                		if(IsPassiveMode() == false)
                		{
                			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Disconnected due to no Route for interface");
                			SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 0, "", true);
                		}
                		else
                		{
                           MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Disconnected but adapter interface is still up");
                        
                            // In passive mode the check repeats every 2 seconds while retries
                            // remain. After that the link is reported CONNECTED with error 1 and
                            // "DisconnectFailed", unless it is currently CONNECTING.
                            m_nStatusRetries--;
                            if(m_nStatusRetries > 0)
                            {
                               MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Posting  CHECK_DISCONNECTED_STATUS(2000) from case ConnectivityEngine.CHECK_DISCONNECTED_STATUS handler");
                               m_handler.sendEmptyMessageDelayed(10, 2000L);

                            } else {
                                if(m_NetworkInfo == null || (m_NetworkInfo != null && m_NetworkInfo.getState() !=  NetworkInfo.State.CONNECTING) )
                                {
                                   MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Disconnect Failed?. Keeping the status as CONNECTED");
                                   SendNetworkStateNotification(NetworkInfo.DetailedState.CONNECTED, 1, "DisconnectFailed", true);
                                }
                            }
                		}
                } 
            }
            break;
        case 17:
        	MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- Handling ROAMING_STATE_CHANGE_DETECTED");
        	if(m_ifrPolicyEngine != null)
        	{	
	        	// The IFR engine hears the simulated roaming state only while simulation is
	        	// active.
	        	if(m_nRoamingSimulationMode != -1)
	        	{            
	        		m_ifrPolicyEngine.UpdateRoamingState(m_nRoamingSimulationMode);
	        	}
        	}
        	else
        	{
        		MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WWANAnalytics_Tracking:- Skipping  Handling ROAMING_STATE_CHANGE_DETECTED as m_ifrPolicyEngine  is null ");
        	}
        	// This message retries every 5 seconds until the policy settings and their Wi-Fi
        	// promotion data exist. With promotion disabled, nothing is retried.
        	if(m_policySettingsEngine != null && m_policySettingsEngine.wifiPromotionData != null)
        	{
        		if(m_policySettingsEngine.wifiPromotionData.bWifiPromotionEnabled)
        		{
		        	// When roaming, the alternate roaming settings are applied only if they are
		        	// enabled. When not roaming, the saved promotion settings are restored.
		        	if(IsRoaming()) {
		        		if( m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_benableAlternateRoamingSettings ) {
		        			ApplyWIFIPromotionSettingsForRoaming();
		        		}
		        		else {
		        			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- AlternateRoamingSettings DISABLED");
		        		}
		        	}
		        	else
		        	{
		        		RestoreWiFiPromotionSharedPreferenceData();
		        	}
        		}
        		else
        		{
		       		 MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- Skipping  Handling ROAMING_STATE_CHANGE_DETECTED as m_policySettingsEngine.wifiPromotionData.bWifiPromotionEnabled is false");	
        		}
        	}
        	else
        	{
        		MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- Skipping  Handling ROAMING_STATE_CHANGE_DETECTED as m_policySettingsEngine || m_policySettingsEngine.wifiPromotionData is null ");
        		 MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- Posting ROAMING_STATE_CHANGE_DETECTED Delayed by 5000ms");
        		 m_handler.sendEmptyMessageDelayed(17, 5000L);
        	}
        	break;
        case 100:
        {
            MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: CELL_LOCATION_CHANGED");
            Bundle bundle = msg.getData();
            // A copy of the bundle is handed to the broadcast, and the values below are read from
            // the original. Missing IDs read as -1.
            BroadcastCellLocationChanged((Bundle) bundle.clone());
            int nCellID = bundle.getInt("CellId", -1);
            int lastCellId = bundle.getInt("lastCellId", -1);
            int nSID = bundle.getInt("SID", -1);
            int lastSID = bundle.getInt("lastSID", -1);
            int nNID = bundle.getInt("NID", -1);
            int lastNID = bundle.getInt("lastNID", -1);
            String sBaseCellType = bundle.getString("baseCellType");
            int nNetworkType = bundle.getInt("NetworkType");
            boolean bWasFemtocell = false;
            boolean bIsFemtocell = false;
            // Femtocell classification only applies to non-LTE cells
            if(!sBaseCellType.contentEquals("LTE"))
            {
                bWasFemtocell = IsFemtoCell(lastNID);
                bIsFemtocell = IsFemtoCell(nNID);
            }
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: CELL_LOCATION_CHANGED - Base Cell Type == " + sBaseCellType
                    + "; Curr Cell ID == " + Integer.toString(nCellID) + ", PreV Cell ID == " + Integer.toString(lastCellId)
                    + "; Curr SID == " + Integer.toString(nSID) + ", PreV SID == " + Integer.toString(lastSID)
                    + "; Curr NID == " + Integer.toString(nNID) + " (bIsFemtocell == " + bIsFemtocell
                    + "), PreV NID == " + Integer.toString(lastNID) + " (bWasFemtocell == " + bWasFemtocell + ")");
            // The toast appears only when the femtocell status changes. The label is "NID" when
            // the mobile data type is 2 and "OP" otherwise.
            if(bWasFemtocell != bIsFemtocell)
            {
                m_service.ToastMessage("WWAN " + (bIsFemtocell ? "attached to" : "detached from") + " femtocell (current "
                        + (GetMobileDataType(m_service) == 2 ? "NID" : "OP") + " " + nNID
                        + (!bIsFemtocell ? " not" : "") + " classified by policy)", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
            }
            // The broadcast and toast above have already run. Only the LocationUpdate event is
            // skipped when Cell ID, SID and NID are all unchanged.
            if(nCellID == lastCellId && nSID == lastSID && nNID == lastNID)
            {
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: CELL_LOCATION_CHANGED - Not sending ISEvent notification \"LocationUpdate\" to adaptor as none of (nCellID != lastCellId) || (nSID != lastSID) || (nNID != lastNID) is true...");
                break;
            }
            CSEvent notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            notification.SetFromJava();
            notification.SetModule("smwwan");
            notification.SetCommand("LocationUpdate");
            notification.SetString("CellId", Integer.toString(nCellID));
            notification.SetString("lastCellId", Integer.toString(lastCellId));
            notification.SetString("SID", Integer.toString(nSID));
            notification.SetString("lastSID", Integer.toString(lastSID));
            notification.SetString("NID", Integer.toString(nNID));
            notification.SetString("lastNID", Integer.toString(lastNID));
            if(!sBaseCellType.contentEquals("LTE"))
            {
                notification.SetBool("IsFemtocell", bIsFemtocell);
                notification.SetBool("WasFemtocell", bWasFemtocell);
            }
            notification.SetString("baseCellType", sBaseCellType);
            notification.SetInt("NetworkType", nNetworkType);
            notification.SetError(0);
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: CELL_LOCATION_CHANGED - Sending ISEvent notification \"LocationUpdate\" to adaptor... ");
            SendEvent(notification);
            String sLogOutput = "";
            // Non-LTE cells log the general tracked IDs, and LTE cells log the separate LTE set.
            if(!sBaseCellType.contentEquals("LTE"))
            {
                sLogOutput = " m_nSID = " + String.valueOf(m_nSID) + ", m_nNID    = " + String.valueOf(m_nNID)
                        + ", m_nCellID = " + String.valueOf(m_nCellID) + ", CellType  = " + sBaseCellType;
            }
            else if(sBaseCellType.compareToIgnoreCase("LTE") == 0)
            {
                sLogOutput = " m_nSID = " + String.valueOf(m_nSIDLTE) + ", m_nNID    = " + String.valueOf(m_nNIDLTE)
                        + ", m_nCellID = " + String.valueOf(m_nCellIDLTE) + ", CellType  = " + sBaseCellType;
            }
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CELL_LOCATION_CHANGED-" + sLogOutput);
            m_service.ToastMessage("Cell Location Changed\n\n" + sLogOutput, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
            break;
        }
        case 101:
        {
            MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED");
            Bundle bundle = msg.getData();
            int nNetworkType = bundle.getInt("NetworkType", -1);
            int lastNetworkType = bundle.getInt("lastNetworkType", -1);
            int nNetworkTypeFamily = bundle.getInt("NetworkTypeFamily", -1);
            int lastNetworkTypeFamily = bundle.getInt("lastNetworkTypeFamily", -1);
            int nSIMState = bundle.getInt("SIMState", -1);
            int lastSIMState = bundle.getInt("lastSIMState", -1);
            boolean bConnectionStatsStarted = bundle.getBoolean("bConnectionStatsStarted");
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED - Curr NetworkType == "
                    + hlpr_NetworkTypeString(nNetworkType) + " (" + Integer.toString(nNetworkType)
                    + "), PreV NetworkType == " + hlpr_NetworkTypeString(lastNetworkType) + " ("
                    + Integer.toString(lastNetworkType) + "); Curr NetworkTypeFamily == "
                    + hlpr_NetworkTypeFamilyString(nNetworkTypeFamily) + " ("
                    + Integer.toString(nNetworkTypeFamily) + "), PreV NetworkTypeFamily == "
                    + hlpr_NetworkTypeFamilyString(lastNetworkTypeFamily) + " ("
                    + Integer.toString(lastNetworkTypeFamily) + "); Curr SIMState == "
                    + Integer.toString(nSIMState) + ", PreV SIMState == " + Integer.toString(lastSIMState));
            // The adaptor event and the broadcast go out only when network type, type family or
            // SIM state changed.
            if(nNetworkType == lastNetworkType && nNetworkTypeFamily == lastNetworkTypeFamily && nSIMState == lastSIMState)
            {
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED - Not sending ISEvent notification \"ServiceStateUpdate\" to adaptor as none of (nNetworkType != lastNetworkType) || (nNetworkTypeFamily != lastNetworkTypeFamily) || (nSIMState != lastSIMState) is true...");
            }
            else
            {
                m_service.ToastMessage("WWAN Service State Changed to: " + hlpr_NetworkTypeString(nNetworkType)
                        + " (" + hlpr_NetworkTypeFamilyString(nNetworkTypeFamily) + ")", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                // The adaptor event also needs connection statistics to have started. The
                // broadcast below does not.
                if(bConnectionStatsStarted)
                {
                    CSEvent notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notification.SetFromJava();
                    notification.SetModule("smwwan");
                    notification.SetCommand("ServiceStateUpdate");
                    notification.SetInt("NetworkType", nNetworkType);
                    notification.SetInt("lastNetworkType", lastNetworkType);
                    notification.SetInt("NetworkTypeFamily", nNetworkTypeFamily);
                    notification.SetInt("lastNetworkTypeFamily", lastNetworkTypeFamily);
                    notification.SetInt("SIMState", nSIMState);
                    notification.SetInt("lastSIMState", lastSIMState);
                    notification.SetError(0);
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED - Sending ISEvent notification \"ServiceStateUpdate\" to adaptor... ");
                    SendEvent(notification);
                }
                else
                {
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED - Not sending ISEvent notification \"ServiceStateUpdate\" to adaptor as m_bConnectionStatsStarted == false onServiceStateChanged!");
                }
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage:SERVICE_STATE_CHANGED -broadcasting com.dallenia.netwise.SERVICE_STATE_CHANGED intent for  locationmobilitymanager... ");
                Intent intent2 = new Intent();
                intent2.setAction("com.dallenia.netwise.SERVICE_STATE_CHANGED");
                intent2.putExtra("com.dallenia.netwise.extra.NETWORK_TYPE", nNetworkType);
                intent2.putExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE", lastNetworkType);
                intent2.putExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY", nNetworkTypeFamily);
                intent2.putExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY", lastNetworkTypeFamily);
                // The roaming extra is 1 or 0 and always reflects the real state, not the
                // simulation.
                intent2.putExtra("com.dallenia.netwise.extra.IS_WWAN_ROAMING", IsRoaming() ? 1 : 0);
                UtilityFuncs.SendBroadcast(m_service, intent2);
            }
            // The carrier SIM preference is written on every service-state message once policy
            // settings are ready, even if nothing changed.
            if(m_policySettingsEngine != null && m_policySettingsEngine.ArePolicySettingsReady())
            {
                MNDLog.v("MNDLOG_JAVA_POLICYSETTINGS", "[CRICKET] WWANEngine(SERVICE_STATE_CHANGED) - SetCarrierSIMDetectedSharedPrefs");
                m_service.SetCarrierSIMDetectedSharedPrefs();
            }
            break;
        }
        case 105:
        	MobileDataState state;
        	// The radio state gives only ENABLED or DISABLED. The other states are never produced
        	// here.
        	if (m_WWANDataManager.GetRadioState()) {
        		state = MobileDataState.ENABLED;
        	}
        	else {
        		state = MobileDataState.DISABLED;
        	}

	        MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,new StringBuilder().append("HandleMessage: CHECK_MOBILE_DATA_STATE. state = ").append(state).toString());

        	// if there's been a change, update state
        	if (state != m_MobileDataState) {
        		// simplified logic - we are not checking valid state transitions
        		m_MobileDataState = state;
        	}
        	// pass the state on to the policy engines
        	m_datausagePolicyEngine.UpdateMobileDataState(state);
        	// Both engines receive the state on every poll, not only when it changes.
        	m_ifrPolicyEngine.UpdateMobileDataState(state);

        	// signal watchdog we are alive
        	if (m_service.isHeartbeatTicking()) {
        		// MODE_MULTI_PROCESS and a synchronous commit let a watchdog in another process
        		// read the heartbeat. elapsedRealtime keeps counting through deep sleep.
        		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences",Context.MODE_MULTI_PROCESS);
        		SharedPreferences.Editor editor = prefs.edit();
        		long curTime = SystemClock.elapsedRealtime();
        		editor.putLong("HeartbeatTime", curTime);
        		editor.commit();
        	}
        	// CHECK_MOBILE_DATA_STATE reschedules itself every 3 seconds, so one posted message
        	// keeps the poll and the heartbeat running.
        	m_handler.sendEmptyMessageDelayed(105, 3000L);

        	break;
        // Register for cell info updates when the cell info timer fires.
        case 106:
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[NWD-3010] HandleMessage: CELL_INFO_TIMER");

            TelephonyManager tm = (TelephonyManager) m_service.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_CELL_INFO exists from API 17 (JELLY_BEAN_MR1), and registration also needs
            // coarse location permission.
            if (null != tm && m_service.isCoarseLocationPermissionGranted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[NWD-3010] [CELL_INFO_TIMER] registering PhoneStateListener.LISTEN_CELL_INFO...");
                tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CELL_INFO);
            }
            
            break;
        }
        
    }
}
