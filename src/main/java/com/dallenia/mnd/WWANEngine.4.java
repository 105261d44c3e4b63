package com.dallenia.mnd;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.gsm.GsmCellLocation;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;

/**
 * This class performs as the wwan engine. This engine performs all the computations and lets its 
 * parent decide the managing action. All the events and messages sent from the parent are processed
 * here in this class.
 */
public class WWANEngine extends ConnectivityEngine implements DataUsagePolicyEngine.ResultHandler
{
	/**
	 * This field is static, so the last cell ID is shared by every WWANEngine instance. It is
	 * overwritten only by a known (non -1) cell ID.
	 */
	private static int m_nLastCellID = -1;
	int m_nNetworkType;
	Boolean m_bDeviceSelected;
	Boolean m_bDeviceDisabled;


    // Towerinfo [start]
    // Private member variables
    private int m_nCellID;
    private int m_nSID;
    private int m_nNID;
    private int m_nCellIDLTE;
    private int m_nSIDLTE;
    private int m_nNIDLTE;
    private String m_sNetworkOperator;
    private String sFemtocellClassifier;
    private WWANSignalStrengthData m_WWANSignalStrengthData;
    
    private PhoneStateListener mPhoneListener;
    private String m_sBaseCellType;
    private BatteryStatus m_BatteryStatus;
    // Towerinfo [end]

    private void PopulateWWANDataWhenLocationPermissionDenied() {
        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-2175] Error location values when Location Permission Denied");
        // -2 marks "permission denied" and is kept apart from -1, which elsewhere means "no cell
        // known yet". Only the non-LTE SID, NID and cell ID fields are set; the LTE fields are
        // never touched here.
        m_nSID = -2;
        m_nNID = -2;
        m_nCellID = -2;
    }
    /**
	 * This function extracts the GSM Data & stores it in the provided event's response structure
	 * @param response
	 * @param bConnected indicates Data Connectivity status
	 */
    // Towerinfo [start]
    private void PopulateGSMDataToEvent(CSEvent response, boolean bConnected) {
		// The permission is read once, so both branches below see the same answer.
		final boolean accessCoarseLocPermission = UtilityFuncs.getInstance(m_context).isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        String sNetworkOperatorName = UtilityFuncs.ReadPhoneState(m_context,"getNetworkOperatorName");
        // The operator name is set before branching, so it is sent whether or not data is
        // connected.
        response.SetString("currentoperatorname", sNetworkOperatorName);

    	// If connected, just put info in event. If not connected, read the cell location and operator directly.
		if(bConnected) {
			if (accessCoarseLocPermission) {
				CellLocation cellLocation = UtilityFuncs.GetCellLocation(m_context);
				if (cellLocation instanceof GsmCellLocation) {
					final GsmCellLocation gsmcl = (GsmCellLocation) cellLocation;
					if (gsmcl != null) {
						if (mPhoneListener != null) {
							mPhoneListener.onCellLocationChanged(gsmcl);
						} else {
							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent(): NetworkInfo.DetailedState.CONNECTED - bypassing call to mPhoneListener.onCellLocationChanged(gsmcl) as mPhoneListener is null!");
						}
					} else {
						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent(): NetworkInfo.DetailedState.CONNECTED - bypassing call to mPhoneListener.onCellLocationChanged(gsmcl) as gsmcl is null!");
					}
				} else {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent(): NetworkInfo.DetailedState.CONNECTED - bypassing call to mPhoneListener.onCellLocationChanged(gsmcl) as cellLocation is unknown class-type!");
				}
			} else {
				PopulateWWANDataWhenLocationPermissionDenied();
			}

			m_sBaseCellType = "GSM";
			response.SetString("baseCellType", m_sBaseCellType);
			response.SetInt("NetworkType", m_nNetworkType);
        
			// The connected path reports the fields as they stand after the listener call above.
			// If permission is denied they hold -2, and if no GSM location was found they keep
			// earlier values.
			response.SetString("SID", Integer.toString(m_nSID));
			response.SetString("NID", Integer.toString(m_nNID));
			response.SetString("CellId", Integer.toString(m_nCellID));
        
		} else {
			// special case - the GSM cell data can still be available while disconnected,
			// so obtain it here for inclusion in the event.
			String sCellID = "-1";
			String sLAC = "-1";
			String sMCCMCN = "";
			if(accessCoarseLocPermission) {
				CellLocation cellLocation = UtilityFuncs.GetCellLocation(m_context);
	
				if ( cellLocation != null ){
					if (cellLocation instanceof GsmCellLocation) {
						final GsmCellLocation gsmcl = (GsmCellLocation) cellLocation;
						if(gsmcl != null) {
							sCellID = Integer.toString(gsmcl.getCid());
							sLAC = Integer.toString(gsmcl.getLac());	// for "GSM" use LAC
							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: cid = " + sCellID + " ,lac = " + sLAC);
						} else {
							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: GsmCellLocation is NULL");
						}
					} else {
	            	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: cellLocation is unknown class-type!");
				}
			}
			}
	
			final String sNetworkOperator = UtilityFuncs.ReadPhoneState(m_context,"getNetworkOperator");
			// The first three characters are taken as MCC, so at least four are needed to leave a
			// non-empty MNC. For example, "31026" gives mcc "310" and mnc "26", which rejoin as
			// "31026".
			if ((sNetworkOperator != null) && ( sNetworkOperator.length() > 3)) {
				String mcc = sNetworkOperator.substring(0, 3);
				String mnc = sNetworkOperator.substring(3);
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: NetworkOperator_Tracking:- mcc = "+ mcc +" ,mnc = " + mnc);
				sMCCMCN = mcc+mnc; // for "GSM" use MCC & MNC 
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: NetworkOperator_Tracking:- mccmnc = "+ sMCCMCN);
	        } else {
	        	if(sNetworkOperator != null) {
	        		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: NetworkOperator_Tracking:-  networkOperator is = "+ sNetworkOperator);
	        	}
	        	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: NetworkOperator_Tracking:- networkOperator is NULL or < 4");
	    	}
			m_sBaseCellType = "GSM";
			response.SetString("baseCellType", m_sBaseCellType);
			response.SetInt("NetworkType", m_nNetworkType);
			// When disconnected, the GSM event reuses the CDMA key names. SID carries the LAC and
			// NID carries MCC+MNC, with "-1", "-1" and "" sent when the location or operator
			// cannot be read.
			response.SetString("SID", sLAC);
			response.SetString("NID", sMCCMCN);
			response.SetString("CellId", sCellID);
		}
	}
    // Towerinfo [end]
	
	/**
	 * This function extracts the CDMA Data & stores it in the provided event's response structure
	 * @param response
	 */
    // Towerinfo [start]
    private void PopulateCDMADataToEvent(CSEvent response) {
        // The CDMA path keeps the operator name in a field, while the GSM and LTE paths read it
        // fresh into the event.
        m_sNetworkOperator = UtilityFuncs.ReadPhoneState(m_context,"getNetworkOperatorName");
        // If no cell ID is known yet, query the cell location explicitly.
        if( (mPhoneListener != null) && (m_nCellID == -1))
        {
        	// The location is queried only while no cell ID is known (-1). After that, the last
        	// stored SID, NID and cell ID are reported unchanged.
        	if(m_service.isCoarseLocationPermissionGranted())
        	{
	            CellLocation location=UtilityFuncs.GetCellLocation(m_context);
	            mPhoneListener.onCellLocationChanged(location);  
        	}else {
				PopulateWWANDataWhenLocationPermissionDenied();
			}
        }

        m_sBaseCellType = "CDMA";
		response.SetString("baseCellType", m_sBaseCellType);
		response.SetInt("NetworkType", m_nNetworkType);

		response.SetString("SID", Integer.toString(m_nSID));
		response.SetString("NID", Integer.toString(m_nNID));
		response.SetString("CellId", Integer.toString(m_nCellID));
		response.SetString("currentoperatorname", m_sNetworkOperator);
    }
    // Towerinfo [end]



    // TowerInfo [start]
    private void PopulateLTEDataToEvent(CSEvent response) {
            // A null response leaves the event untouched and skips the cell info refresh.
            if (response != null) {

				// Per the comment below, family 2 is treated as LTE. Any other family reports the
				// non-LTE SID, NID and cell ID.
				int networktypefamily = hlpr_NetworkTypeFamily(UtilityFuncs.GetPhoneState(m_context, "getNetworkType"));

				// network type family 2 is LTE
				if (networktypefamily == 2) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "eCSFB_tracking:PopulateLTEDataToEvent: Executing mPhoneListener.onCellInfoChanged");
					if (this.mPhoneListener != null) {
						// Reading all cell info needs API 17 or later. On older devices, or when
						// mPhoneListener is null, the LTE fields keep their previous values.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
							// Without coarse location permission the LTE fields are not refreshed,
							// because the -2 marks go only to the non-LTE fields.
							if(m_service.isCoarseLocationPermissionGranted())
							{
								mPhoneListener.onCellInfoChanged(UtilityFuncs.GetAllCellInfo(m_context));
							}
							else {
								PopulateWWANDataWhenLocationPermissionDenied();
							}
						}
					}
					response.SetString("SID", Integer.toString(m_nSIDLTE));
					response.SetString("NID", Integer.toString(m_nNIDLTE));
					response.SetString("CellId", Integer.toString(m_nCellIDLTE));
				} else {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "eCSFB_tracking:PopulateLTEDataToEvent: Skipping  mPhoneListener.onCellInfoChanged as networktype is " + networktypefamily + " Not LTE (2) Type");
					response.SetString("SID", Integer.toString(m_nSID));
					response.SetString("NID", Integer.toString(m_nNID));
					response.SetString("CellId", Integer.toString(m_nCellID));
				}

            // baseCellType is "LTE" even when the network family is not 2 and the non-LTE SID, NID
            // and cell ID were sent.
            m_sBaseCellType = "LTE";
			response.SetString("baseCellType", m_sBaseCellType);
			response.SetInt("NetworkType", m_nNetworkType);
			response.SetString("currentoperatorname", UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName"));
            }
    }
    // TowerInfo [end]

    
    private void BroadcastCellLocationChanged(Bundle bundle) {
		// Missing bundle ints default to -1. All IDs go into the intent as decimal strings.
		int nCellID = bundle.getInt("CellId", -1);
		int lastCellId = bundle.getInt("lastCellId", -1);
		int nSID = bundle.getInt("SID", -1);
		int lastSID = bundle.getInt("lastSID", -1);
		int nNID = bundle.getInt("NID", -1);    
		int lastNID = bundle.getInt("lastNID", -1); 
		String sBaseCellType = bundle.getString("baseCellType");
		bundle.getInt("NetworkType");
		bundle.getBoolean("bConnectionStatsStarted");
		
		if(nCellID != -1) {
			m_nLastCellID = nCellID;
		}
		// baseCellType must be present in the bundle. Any value other than "LTE", ignoring case,
		// including "GSM", is broadcast with the CDMA action.
		if(sBaseCellType.compareToIgnoreCase("LTE") == 0) {
			final Intent intent = new Intent();
			intent.setAction("com.dallenia.netwise.LTE_CELL_LOC_CHANGED");

			intent.putExtra("CellId", Integer.toString(nCellID));
			intent.putExtra("lastCellId", Integer.toString(lastCellId));
			intent.putExtra("SID", Integer.toString(nSID));
			intent.putExtra("lastSID", Integer.toString(lastSID));
			intent.putExtra("NID", Integer.toString(nNID));
			intent.putExtra("lastNID", Integer.toString(lastNID));
			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: [CELL_LOCATION_CHANGED][MNDLOG_JAVA_LOCATION_MOBILITY_V2][LTE] -broadcasting com.dallenia.netwise.LTE_CELL_LOC_CHANGED intent for  locationmobilitymanager... CellID:" +  nCellID + ",SID" + nSID + ",nNID" + nNID);
			UtilityFuncs.SendBroadcast(m_service, intent);
		} 
		else  {
			final Intent intent = new Intent();
			intent.setAction("com.dallenia.netwise.CDMA_CELL_LOC_CHANGED");

			intent.putExtra("CellId", Integer.toString(nCellID));
			intent.putExtra("lastCellId", Integer.toString(lastCellId));
			intent.putExtra("SID", Integer.toString(nSID));
			intent.putExtra("lastSID", Integer.toString(lastSID));
			intent.putExtra("NID", Integer.toString(nNID));
			intent.putExtra("lastNID", Integer.toString(lastNID));
			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: [CELL_LOCATION_CHANGED][MNDLOG_JAVA_LOCATION_MOBILITY_V2][CDMA] -broadcasting com.dallenia.netwise.CDMA_CELL_LOC_CHANGED intent for  locationmobilitymanager... CellID:" +  nCellID + ",SID" + nSID + ",nNID" + nNID);
			UtilityFuncs.SendBroadcast(m_service, intent);
		}			
    }
    
    /* (non-Javadoc)
     * @see com.dallenia.mnd.ConnectivityEngine#SendConnectionStatusNotification()
     */
    @Override
    public void SendConnectionStatusNotification() {
	
	// Both flags are Boolean objects and are unboxed here, so both must be non-null. Nothing is
	// sent unless the device is selected and not disabled.
	if(m_bDeviceSelected && !m_bDeviceDisabled) {
			// These are byte deltas since the last report. With a current count of 5000 and a
			// baseline of 3000, 2000 is sent, and the baseline then moves to 5000 so the next
			// report covers only new traffic.
			long	rxBytes = m_lCurrentRXByteCount - m_lInitialRxTxDataRXByteCount;
			long	txBytes = m_lCurrentTXByteCount - m_lInitialRxTxDataTXByteCount;
			m_lInitialRxTxDataRXByteCount = m_lCurrentRXByteCount;
			m_lInitialRxTxDataTXByteCount = m_lCurrentTXByteCount;
	
	
			// A negative delta is only logged, and it is still sent as is.
			if(txBytes < 0)	{
				// Log if txBytes is getting negative values.
				MNDLog.i("MNDLOG_JAVA_MOBILE", "SendConnectionStatusNotification txBytes is negative");
			}
	
			if(rxBytes < 0)	{
				// Log if rxBytes is getting negative values.
				MNDLog.i("MNDLOG_JAVA_MOBILE", "SendConnectionStatusNotification rxBytes is negative");
			}
	
			MNDLog.v("MNDLOG_JAVA_MOBILE", "MND_ANALYTICS, SendConnectionStatusNotification(),ReportingIntervalRXBytes,rxBytes,"+rxBytes);			
			MNDLog.v("MNDLOG_JAVA_MOBILE", "MND_ANALYTICS, SendConnectionStatusNotification(),ReportingIntervalTXBytes,txBytes,"+txBytes);
	
			CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
			response.SetFromJava();
			response.SetModule("smwwan");
			response.SetCommand("ExUpdateRxTx");
			
			response.SetInt64("ExBytesReceived", rxBytes);
			response.SetInt64("ExBytesTransmitted", txBytes);
	
			// The battery level is scaled by 100 and rounded, so 0.47 becomes 47. Any negative
			// level is sent as -1.
			response.SetInt64("BatteryLevel", (int) ((m_BatteryStatus.GetBatteryLevel() >= 0) ? Math.round(m_BatteryStatus.GetBatteryLevel() * 100) : -1));
	
			response.SetInt("BatteryState", m_BatteryStatus.GetBatteryState());
			response.SetString("currentoperatorname", UtilityFuncs.ReadPhoneState(m_context,"getNetworkOperatorName"));

	    	if( m_WWANSignalStrengthData != null )
	    	{   // Check if we have data
	    		if(m_WWANSignalStrengthData.hasNeighborCells())
	    		{   // Always send Neighbor Cells Data if it exists and is populated.
		    		response.SetString("NeighborCells", m_WWANSignalStrengthData.getNeighborCellsAsString()); 
	    			MNDLog.i(
		    			   "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,
		    			   "[NWD-662] Neighbors: " + m_WWANSignalStrengthData.getNeighborCellsAsString()  );
	    		}
	    	}

            // Uplink and downlink points are paired by index. If the list sizes differ, neither
            // list is sent. If both are empty, no list is opened.
            if (m_DownlinkThroughputDataSet.size() != m_UplinkThroughputDataSet.size()) {
                MNDLog.i(
                    "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,
                    "differing sizes in rxtx datasets detected! " + "m_UplinkThroughputDataSet.size()=" + m_UplinkThroughputDataSet.size() + ", " + "m_DownlinkThroughputDataSet.size()=" + m_DownlinkThroughputDataSet.size());
            } else {
                if (m_UplinkThroughputDataSet.size() > 0) {
                    response.SetListBegin();
                    for (int i = 0; i < m_UplinkThroughputDataSet.size(); i++) {
                        response.SetDouble("uplinkthroughputdatapoint", m_UplinkThroughputDataSet.get(i));
                        response.SetDouble("downlinkthroughputdatapoint", m_DownlinkThroughputDataSet.get(i));
                        response.NextItem();
                    }
                }
            }

			// Error code 0 is set on every report this method sends.
			response.SetError(0);
			SendEvent(response);
		}   // Send only if the device is selected and not disabled
    }

	// TowerInfo [start]
	/**
	 * This function creates the LTE Latency Tracking
	 * @param command
	 * @param response
	 */
	public void OnCommand_createwaninterface(ISEvent command, ISEvent response) {
			
			sFemtocellClassifier = command.GetString("FemtocellClassifier");
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_createwaninterface: sFemtocellClassifier = " + sFemtocellClassifier);
			
			m_OperationMode = command.GetString("operation_mode");
	        m_nRxTxReportingTimer = command.GetInt("RxTxReportingTimer");
	        m_nRxTxPollingTimer = command.GetInt("RxTxPollingTimer");
	        m_nLatencyCalculationTimer = command.GetInt("latencySamplingFrequency");
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"OnCommand_createwaninterface:- m_nLatencyCalculationTimer = " + m_nLatencyCalculationTimer + " Seconds");
			// Latency intervals above 120 s are shortened by 60 s, so 180 becomes 120 and 121
			// becomes 61. An interval of 120 s or less is kept as given.
			if(m_nLatencyCalculationTimer > 120)
			{
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"OnCommand_createwaninterface:- adjusting "+m_nLatencyCalculationTimer+" Seconds to  "+(m_nLatencyCalculationTimer-60)+" Seconds");
				m_nLatencyCalculationTimer = m_nLatencyCalculationTimer-60;
			}else {
				
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"OnCommand_createwaninterface:- adjusting "+m_nLatencyCalculationTimer+" Seconds to  "+m_nLatencyCalculationTimer+" Seconds. <no Change>");	
			}
	        
	        m_sLatencyTestURL = command.GetString("endpointURL"); 
	        
	        m_sLatencyTestUrlAnalytics = command.GetString("endpointUrlAnalytics");
	        m_sLatencyTestUrlAnalyticsPort = command.GetString("endpointUrlAnalyticsPort");
	        m_sThroughputTestURLAnalytics = command.GetString("EndpointUrlAnalyticsThroughput");
	        
	        
	        // Conditionally log the URL's
			MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-732]: m_sLatencyTestURL (QoS Periodic Test URL ):  " + m_sLatencyTestURL);
			MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-732]: m_sLatencyTestUrlAnalytics (Optics URL - Latency):  " + m_sLatencyTestUrlAnalytics);
			MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-732]: m_sThroughputTestURLAnalytics (Optics URL - Throughput):  " + m_sThroughputTestURLAnalytics);
			
	      		    
	        // The timers are in seconds and converted to milliseconds here. A value of zero or
	        // less means the check is never posted.
	        if(m_nRxTxReportingTimer > 0)
	        	m_handler.sendEmptyMessageDelayed(16, m_nRxTxReportingTimer * 1000); // RxTx reporting check

	        if(m_nRxTxPollingTimer > 0)
	        {
	        	MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, PollRxTxBytes(), Posting CHECK_RXTX_POLLING from wwanengine derived class");
	            m_handler.sendEmptyMessageDelayed(15, m_nRxTxPollingTimer * 1000); // RxTx polling check
	        }

	        // operation_mode must be non-null. The cell location check is posted only in Passive
	        // or Active mode.
	        if((m_OperationMode.compareToIgnoreCase("Passive") == 0) || (m_OperationMode.compareToIgnoreCase("Active") == 0) )
	        {
	        	m_handler.sendEmptyMessageDelayed(105, 3000); // LTE cell location check
	        }   
	        
	        // Use policy engine's data if available, else default values.
	        int nMaxallowedRunTime = 20;
	        int nThroughputReadTimeout = 15000;
        	// The defaults of 20 s run time and 15000 ms read timeout apply only when no policy
        	// settings engine exists.
        	if(m_policySettingsEngine != null) {
        		nMaxallowedRunTime = m_policySettingsEngine.MaxAllowedDwonLoadTimeForSpeedTestsInSeconds;
        		nThroughputReadTimeout = m_policySettingsEngine.nThroughputReadTimeout; 
        	}                
    		// The provider is created only with a positive interval and a non-empty analytics
    		// latency URL. Otherwise m_LatencyQoSMetricProviderV2 keeps whatever it held before.
    		if(m_nLatencyCalculationTimer > 0 &&  
               (m_sLatencyTestUrlAnalytics!=null) &&
               (m_sLatencyTestUrlAnalytics.length()>0))
	        {
	        	m_LatencyQoSMetricProviderV2 = new com.dallenia.mnd.LatencyQoSMetricProviderV2(
	        			m_service,
                        m_context,
	        			EngineUtils(),
						m_sLatencyTestUrlAnalytics,						// latency url
						m_sLatencyTestUrlAnalyticsPort,	// port
						m_sThroughputTestURLAnalytics,					// throughput url
						NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED,
						0, // latencyMaxDeviationMs
						0, // throughputMaxDeviationPercentage
						nMaxallowedRunTime,
						nThroughputReadTimeout,
                        m_service.mnd_proxy.m_QoSMetricEngine
	        	);
		
	        }
	        else
	        {
	        	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[LatencyQoSMetricProviderV2] Skiping Creating LatencyQoSMetricProvider as m_nLatencyCalculationTimer = "+m_nLatencyCalculationTimer+" and m_sLatencyTestUrlAnalytics = \""+m_sLatencyTestUrlAnalytics+"\"");
			}

	}
	// TowerInfo [end]
	
	
	/**
	 * This function makes a call to OnCommand_detectdevice method.
	 * @param command event
	 * @param response event
	 */
	public void OnCommand_d(ISEvent command, ISEvent response)
	{
		// This is only a shorter command name that delegates unchanged to OnCommand_detectdevice.
		OnCommand_detectdevice(command,response);
	}
    
}
