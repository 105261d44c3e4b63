package com.dallenia.mnd;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;

/**
 * Engine for the mobile data connection. It listens to phone state and reports call state, card
 * presence and cell identity to the native side as CSEvent responses on module "smwwan".
 */
public class WWANEngine extends ConnectivityEngine
implements DataUsagePolicyEngine.ResultHandler {

    private IFRPolicyEngine             m_ifrPolicyEngine;

	int             		        	m_PhoneType;

	Boolean                             m_bDeviceSelected;
	Boolean                             m_bDeviceDisabled;
	Boolean                             m_bInternallConnection;
	/**
	 * Shared by the data-connection listener and CheckWWANEnabledRunnable, so the device flags and
	 * the CardDetected/CardNotDetected events they drive cannot interleave.
	 */
	Object                              m_CheckWWANEnabledLock;

	// last known cell location
	private int                         m_nCellID;
	private int                         m_nSID;
	private int                         m_nNID;
	private String                      m_sBaseCellType;
	/**
	 * When true, real cell changes still update the stored identity but raise no event. Because it
	 * is unboxed, it must be non-null before the first callback.
	 */
	private Boolean                     m_bBSIDSimulationStarted;
	int 								m_nNetworkType;

    private class PhoneStateListenerWithoutLTE extends PhoneStateListener
	{

	  	@Override
	    public void onCallStateChanged(int state, String incomingNumber)
	  	{

	  		switch (state)
	  		{
	  			case TelephonyManager.CALL_STATE_IDLE:
	  				m_service.ToastMessage("CALL_STATE_IDLE", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
	  				MNDLog.v(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	  							"PhoneStateListener_Tracking:- onCallStateChanged:-  PhoneState == CALL_STATE_IDLE");
	  				break;
	  			case TelephonyManager.CALL_STATE_RINGING:
	  				m_service.ToastMessage("CALL_STATE_RINGING", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
	  				MNDLog.v(   "MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	  							"PhoneStateListener_Tracking:- onCallStateChanged:-  PhoneState == CALL_STATE_RINGING");
	  				break;
	  			case TelephonyManager.CALL_STATE_OFFHOOK:
	  				m_service.ToastMessage("CALL_STATE_OFFHOOK", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
	  				MNDLog.v(   "MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	  							"PhoneStateListener_Tracking:- onCallStateChanged:-  PhoneState == CALL_STATE_OFFHOOK");
	  				break;
	  			default:
	  				// Any state other than the three known ones is logged and sent to the native
	  				// side as -1.
	  				state = -1;
	  				m_service.ToastMessage("Unknown phone state == " + state, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
			  		MNDLog.v(   "MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
								"PhoneStateListener_Tracking:- onCallStateChanged:-  PhoneState is Unknown phone state == " + state);
	  				break;
	  		} // switch (state)

	  		// send call status to native layer
	  		MNDLog.i("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Sending CallState to native side");

	  		// Every call state change, including an unknown one, is forwarded with error 0.
	  		CSEvent response = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
		      response.SetFromJava();
		      response.SetModule("smwwan");
		      response.SetCommand("callstate");
		      response.SetInt("state", state);
		      response.SetError(0);
		      SendEvent(response);

	  	} // onCallStateChanged

	    @Override
	    public void onDataConnectionStateChanged(int state, int networkType)
	    {
	    	synchronized(m_CheckWWANEnabledLock)
	    	{
		    	if(m_service == null)
		    	{
		    		MNDLog.e("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- m_service == null!!!");
		    	}
		    	else
		    	{
		    		MNDLog.i(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
		    					"PhoneStateListener_Tracking:- OnDataConnectionStateChanged("+networkType+","+state+")");

		    		// disabled mobile data or airplane mode is treated as the card being removed
					int data_enabled = android.provider.Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(), "mobile_data", -1);
		    		int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue("airplane_mode_on", -1);

		    		if (data_enabled == 0 || airplane_mode_enabled == 1)
		    		{
		    			// Acts only on the enabled-to-disabled transition, so repeated callbacks
		    			// while disabled send nothing.
		    			if (!m_bDeviceDisabled)
		    			{
			    			m_bDeviceDisabled = true;
			    			// Clearing the selection also stops the poller from re-detecting the
			    			// card until something selects it again.
			    			m_bDeviceSelected = false;
	
			    			// check if the device was already sent with 'ConnectionStatus', if yes then only we need to send the 'Disconnected'
			    			if(m_bConnectionStatsStarted)
			    			{
			    				// stop checking the status
			    				StopConnectionStatusPolling(true);
	
			    				// stop checking for disconnected
			    				if(m_handler.hasMessages(10))
			    				{
			    					MNDLog.i("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Removing  CHECK_DISCONNECTED_STATUS as onDataConnectionStateChanged meeting 'disconnected' criteria");
			    					m_handler.removeMessages(10);
			    				}

		    					m_bInternallConnection = false;
			    				
			    				// send the state change - Disconnected (3)
                                MNDLog.i("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Sending Disconnect (3) due to airplane_mode_enabled = "+airplane_mode_enabled+" And data_enabled = "+data_enabled);
			    				CSEvent response = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
			    			    response.SetFromJava();
			    			    response.SetModule("smwwan");
			    			    response.SetCommand("Disconnected");
			    			    response.SetInt("disconnectedreason", GetDisconnectedReason());
			    			    response.SetString("currentoperatorname", UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName"));
			    			    response.SetError(0);
			    			    SendEvent(response);
			    			}
	
			    			// send the state change - Remove Embedded Modem 4
	                        MNDLog.i("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Sending CardNotDetected (4)due to airplane_mode_enabled = "+airplane_mode_enabled+" And data_enabled = "+data_enabled);
		    			    // CardNotDetected is sent even when no connection status was started.
		    			    // Disconnected, when sent, always comes first.
		    			    CSEvent notification = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
		    			    notification.SetFromJava();
		    			    notification.SetModule("smwwan");
		    			    notification.SetCommand("CardNotDetected");
		    			    notification.SetError(0);
		    			    SendEvent(notification);
		    			}
		    		}
		    		else
		    		{
		    			// Acts only on the disabled-to-enabled transition.
		    			if (m_bDeviceDisabled)
		    			{
		    				// Get the Interface Name
		    				if(m_InterfaceName.length() == 0)
		    				{
		    					NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_service);
		    					for (int n=0; n< ni.length; n++)
		    	            	{
			    					if (ni[n] != null && ni[n].getType() == ConnectivityManager.TYPE_MOBILE )
			    					{
			    						m_InterfaceName = ni[n].toString();
			    						if(m_InterfaceName.indexOf("if:") > 0)
			    						{
			    							// Skips "if:" plus one more character. For "x if:
			    							// abc", indexOf is 2, so the substring starts at 6 and
			    							// gives "abc". A match at index 0 falls to "eth0".
			    							m_InterfaceName = m_InterfaceName.substring(m_InterfaceName.indexOf("if:") + 4);
			    						}
			    						else
			    						{
			    							// fall back to a default name when if: is not found
			    							m_InterfaceName = "eth0";
			    						}
			    					}
			    					else if (ni[n] == null)
			    					{
			    						MNDLog.e(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
			    									"onDataConnectionStateChanged() ni["+ n + "] is returning null");
			    					}
		    	            	}
		    				}
	
	                        // The flag is cleared under the lock before CardDetected is sent, so
	                        // the poller cannot send a second CardDetected.
	                        m_bDeviceDisabled = false;
		    			    CSEvent notification = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
		    			    notification.SetFromJava();
		    			    notification.SetModule("smwwan");
		    			    notification.SetCommand("CardDetected");
		    			    notification.SetError(0);
		    			    SendEvent(notification);
	
		    			    m_handler.sendEmptyMessage(5);
		    			}
		    		}
		    	}
	    	}		// synchronized (m_CheckWWANEnabledLock)!!!
	    }

	    @Override
	    public void onCellLocationChanged(CellLocation location)
	    {
	    	if(location == null)
	    	{
	    		MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListenerWithoutLTE::onCellLocationChanged(). Skipping as location==null");
	    		return;
	    	}
                      
	    	MNDLog.d("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListenerWithoutLTE::onCellLocationChanged()");

	    	// The -1 defaults fail the ">= 1" check below, so an unknown location type never
	    	// raises an event.
	    	int nCellID = -1;
	    	int nSID    = -1;
	    	int nNID    = -1;

	    	int nLastCellID = m_nCellID;
	    	int nLastSID    = m_nSID;
	    	int nLastNID    = m_nNID;

	    	boolean bRaiseEvent = false;

	    	String sBaseCellType = "UNKNOWN";

	    	// Determine what type of location we have
	    	if(location instanceof CdmaCellLocation)
	    	{
	    		CdmaCellLocation cdmacl = (CdmaCellLocation)location;
	    		sBaseCellType = "CDMA";
	    		nCellID = cdmacl.getBaseStationId();
	    		nSID    = cdmacl.getSystemId();
	    		nNID    = cdmacl.getNetworkId();
	    	}
	    	else if(location instanceof GsmCellLocation)
	    	{
	    		GsmCellLocation gsmcl = (GsmCellLocation)location;
	    		sBaseCellType = "GSM";
	    		nCellID = gsmcl.getCid();
	    		// For GSM the LAC takes the SID slot, and the NID is built from the operator's
	    		// MCC+MNC.
	    		nSID = gsmcl.getLac();
	    		nNID = -1;

	    		String networkOperator = UtilityFuncs.ReadPhoneState(m_service, "getNetworkOperator");
	  	  		// if this is a GSM phone then we need to get the ID from the phone (MCCMNC)
	  	  		// MCC - There are two-digit and three-digit representations for the Mobile Country Code. 
	    		// For example, the range [119,00,199,99] means that the MCC can be represented by a three digit number in the range [119,199] 
	    		// or a two digit number in the range [00,99]. A particular value may be agreed nationally, internationally or within a region.
	  	  		// MNC - Mobile Network Code
	    		// - can be viewed as a schema of values that can be left-padded with zeroes. For example, the range [1,999] allows for the possibility of either a one-, two- or three-digit MNC.
	    		if(networkOperator == null || networkOperator.length() <= 3)
		  	  	{
	    			MNDLog.d(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	    						"PhoneStateListenerWithoutLTE::onCellLocationChanged() - " +
	    						"networkOperator is null OR networkOperator.length() <= 3");
		  	  	}
		  	  	else
		  	  	{
		  	  		// if the first 3 characters are from the countrycode and the others are from the operator code
			  	  	String mcc = networkOperator.substring(0, 3);
			  	  	String mnc = networkOperator.substring(3);
			  	  	// This rebuilds the whole operator string, e.g. "310260" parses to 310260. A
			  	  	// non-numeric value leaves nNID at -1, and the location is then dropped.
			  	  	String mccmnc = mcc + mnc;
			  	  	try
			  	  	{
			  	  		nNID = Integer.parseInt(mccmnc);
			  	  	}
			  	  	catch(NumberFormatException nfe)
			  	  	{
			  	  	}
		  	  	}

	    	}
	    	else
	    	{
	    		MNDLog.d(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	    					"PhoneStateListenerWithoutLTE::onCellLocationChanged() - " +
	    					"Unknown CellLocation type");
	    	}

	    	// If we do not have all the data then don't do anything with it, simply bail
	    	if(nCellID >= 1 && nSID >= 1 && nNID >= 1)
	    	{
	    		// Any single changed field raises the event, and an identical repeat is ignored.
	    		if(nCellID != nLastCellID || nSID != nLastSID || nNID != nLastNID)
	    		{
	    			bRaiseEvent = true;

	    			// save the data
	    	    	m_PhoneType = UtilityFuncs.GetPhoneState(m_service, "getPhoneType");
	    	    	m_nNetworkType = UtilityFuncs.GetPhoneState(m_service, "getNetworkType");

	    			m_sBaseCellType = sBaseCellType;
	    			m_nCellID = nCellID;
	    			m_nSID    = nSID;
	    			m_nNID    = nNID;
	    		}
	    	}
	    	else
	    	{
	    		MNDLog.v(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	    					"PhoneStateListenerWithoutLTE::onCellLocationChanged() - invalid data " +
	    					"received, abort");
	    	}

	    	if(!m_bBSIDSimulationStarted)
	    	{
		    	// did we get any new information
		    	if(bRaiseEvent)
		        {

		    		//call IFRPolicyEngine with the change
		    		m_ifrPolicyEngine.onCellLocationChanged(location);

		    		Message msg = Message.obtain();
			    	// Logged as CELL_LOCATION_CHANGED. The "last" values are the snapshot taken
			    	// before the fields were overwritten above.
			    	msg.what = 100;
		    		Bundle bundle = new Bundle();
		    		bundle.putInt("CellId", m_nCellID);
		    		bundle.putInt("lastCellId", nLastCellID);
		    		bundle.putInt("SID", m_nSID);
		    		bundle.putInt("lastSID", nLastSID);
		    		bundle.putInt("NID", m_nNID);
		    		bundle.putInt("lastNID", nLastNID);
		    		bundle.putString("baseCellType", m_sBaseCellType);
		    		bundle.putInt("NetworkType",  m_nNetworkType);
		    		bundle.putBoolean("bConnectionStatsStarted", m_bConnectionStatsStarted);
		    		bundle.putString("sourceclass", "WWANEngine");
		    		msg.setData(bundle);
	
		    		MNDLog.d(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
		    					"PhoneStateListenerWithoutLTE::onCellLocationChanged(), Posting " +
		    					"CELL_LOCATION_CHANGED msg, " +
		    					"m_sBaseCellType " + m_sBaseCellType + ", " +
		    					"m_nCellID " + m_nCellID + ", " +
		    					"m_nSID " + m_nSID + ", " +
		    					"m_nNID " + m_nNID);

		    		m_handler.sendMessage(msg);
		        }
	    	}
	    	else
	    	{
	    		MNDLog.d(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
		    				"PhoneStateListenerWithoutLTE::onCellLocationChanged() - Ignored \"real\" " +
		    				"onCellLocationChanged event due to location simulation started");
	    	}
	    }
	}; // class PhoneStateListenerWithoutLTE extends PhoneStateListener

    enum MobileDataState {
		UNKNOWN,
		ENABLING,
		ENABLED,
		DISABLING,
		DISABLED
	}
		/**
		 * Polls every 5 seconds and sends CardDetected when a selected but disabled device has
		 * mobile data on and airplane mode off.
		 */
		public class CheckWWANEnabledRunnable implements Runnable
	{

		private boolean m_finished = false;

		protected WWANEngine m_engine = null;

		public CheckWWANEnabledRunnable(WWANEngine engine)
		{

		}

		public void SetFinished()
		{
			m_finished = true;
		}

		public void ClearFinished()
		{
			m_finished = false;
		}

		public void run() 
		{
	    	// The thread name makes this poller identifiable in thread dumps.
	    	Thread.currentThread().setName("WWAN Engine Thread");
			
			// The flag is checked once per pass, so SetFinished takes effect after at most one
			// more 5-second sleep.
			while(!m_finished)
			{
				synchronized(m_CheckWWANEnabledLock)
				{
			    	if(m_service == null)
			    	{
			    		MNDLog.e("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "m_service == null!!!");
			    		// Returns instead of retrying, so a null service ends this poller for
			    		// good.
			    		return;
			    	}

			    	// only check if the device has been selected by the user
			    	if(m_bDeviceSelected)
			    	{
			    		// only check if we have not already enabled it
			    		if(m_bDeviceDisabled)
			    		{
			    			int data_enabled = android.provider.Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(), "mobile_data", -1);
				    		int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue("airplane_mode_on", -1);

				    		// Requires exactly 1 and 0, so settings that read as -1 keep the
				    		// device disabled.
				    		if(data_enabled == 1 && airplane_mode_enabled==0)
				    		{

				    			// Get the Interface Name
				    			if(m_InterfaceName.length() == 0)
				    			{
			    					NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_service);
			    					for (int n=0; n< ni.length; n++)
			    	            	{
			    						if (ni[n] != null && ni[n].getType() == ConnectivityManager.TYPE_MOBILE )
				    					{
				    						m_InterfaceName = ni[n].toString();
				    						if(m_InterfaceName.indexOf("if:") > 0)
				    						{
				    							m_InterfaceName = m_InterfaceName.substring(m_InterfaceName.indexOf("if:") + 4);
				    						}
				    						else
				    						{
				    							// fall back to a default name when if: is not found
				    							m_InterfaceName = "eth0";
				    						}
				    					}
			    						else if (ni[n] == null)
				    					{
				    						MNDLog.e(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
				    									"run() ni["+ n + "] is returning null");
				    					}
			    	            	}
				    			}
				    			
	                            m_bDeviceDisabled = false;
				    			CSEvent notification = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
				    			notification.SetFromJava();
				    			notification.SetModule("smwwan");
				    			notification.SetCommand("CardDetected");
				    			notification.SetError(0);
				    			SendEvent(notification);

	                            m_handler.sendEmptyMessage(5);
					    	}
			    		}
			    	}
				} // synchronized(m_CheckWWANEnabledLock)
				
				// check every 5 seconds
				try
				{
					// Sleeps outside the lock, so the listener is not blocked between polls.
					Thread.sleep(5 * 1000);
				}
				catch(InterruptedException ex)
				{
					// An interrupt only logs and the loop continues. Only SetFinished ends it.
					ex.printStackTrace();
				}
				
			} // while(!m_finished)
		}
	}
}
