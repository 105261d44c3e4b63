package com.dallenia.mnd;

import android.content.Intent;
import com.dallenia.analytics.AnalyticsReportingData;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngine;

public abstract class ConnectivityEngine extends ISMEventEngine
{
	protected MNDService m_service;

	protected int m_ConnectivityEngineType;
	protected	String m_ConnectivityEngineTypeDesc;
    protected boolean m_bForceKPIThroughputCheck = false;
    protected boolean m_bPeriodicActiveThroughPutcheck = false;
    protected int m_nActiveThroughputCheckCount = 0;
	protected PolicySettingsEngine m_policySettingsEngine = null;
	protected long m_loginStartTime = -1L;
    protected boolean m_bKPITimetologin_ReportedFortheSession = false;

    /**
     * SendKPIEvent resolves these by constant name and never reads the ids. Renaming a constant
     * breaks callers that pass its name as a string.
     */
    public enum KPIDATA
    {
       LOGINTIME(1),
       THROUGHPUT(2),
       LATENCY(3),
       THROUGHPUT_ACTIVE_ANALYTICS(4),
       ASSOCIATIONTIME(5),
       AUTHENTICATIONTIME(6),
       OBTAININGIPADDRESS(7),
       NETWORKCONNECTTIME(8),
       CAPTIVEPORTALDURATIONTIME(9),
       INTERNETDETECTIONTIME(10),EXTERNALIPADDRESS(11),CAPTIVEPORTALINDICATOR(12),
       WISPRAUTHENTICATIONTIME(13),WISPRAUTHENTICATIONRESULT(14);
 
       private int id;

       KPIDATA(int id) {
               this.id = id;
       }

       public int getId() {
               return id;
       }
    };
    
    /**
     * Defaults mean "no active check, not skipped, success". The constructor is package-private,
     * and as an inner class each instance needs an enclosing engine.
     */
    public class CanExecuteThroughputResults
    {
        public boolean bExecuteActiveThroughputCheck = false;
        public boolean bIsSkippingThroughputBecauseOfSsid = false;
        /**
         * The default is the success code, so an untouched result reports no error.
         */
        public int nRunLatencyThroughputTestErrorCode = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal();
        public boolean bIsSkippingThroughputBecauseOfPolicy = false;

        CanExecuteThroughputResults() {}
    }

	/**
	 * For unrecognised engine types the module fields stay unset and sourcetechtype stays -1, yet
	 * the event is still sent, unlike SendUserActionEvent, which returns early.
	 */
	protected void SendKPIEvent(String sKPIType, int nKPIVal)
	{
        boolean bSendKPIFlag = true;
        String SKPIType = "";       
		CSEvent csKPINotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		csKPINotify.SetCommand("kpinotify");
        int sourcetechtype = -1;
		
		// engine types: 1 = WiFi, 0 = WWAN, 6 = WiMAX
		if (m_ConnectivityEngineType == 1) 
		{
			csKPINotify.SetModule("smwifi");
			csKPINotify.SetSourcingModule("smwifi");
			csKPINotify.SetOriginalModule("smwifi");
            sourcetechtype = 1;
		} 
		else if (m_ConnectivityEngineType == 0) 
		{
			csKPINotify.SetModule("smwwan");
			csKPINotify.SetSourcingModule("smwwan");
			csKPINotify.SetOriginalModule("smwwan");
            sourcetechtype = 0;
		}
		else if (m_ConnectivityEngineType == 6) 
		{
			csKPINotify.SetModule("smwimax");
			csKPINotify.SetSourcingModule("smwimax");
			csKPINotify.SetOriginalModule("smwimax");
            sourcetechtype = 6;
		}
		
        // valueOf matches the exact, case-sensitive constant name (for example "LOGINTIME"), not
        // the lowercase key sent below. Any other string throws IllegalArgumentException and null
        // throws NullPointerException, so nothing is sent.
        KPIDATA nKPIType = KPIDATA.valueOf(sKPIType);
        switch (nKPIType)
        {
            case LOGINTIME:
                SKPIType = "logintime"; // 1 

                // Report the login time only once per session
                if (m_bKPITimetologin_ReportedFortheSession == false)
                {
                    // The flag is set before the value is checked, so a login time of 0 or -1
                    // still uses up the session's single report. Nothing in this class clears it,
                    // and until it is cleared every later LOGINTIME is dropped.
                    m_bKPITimetologin_ReportedFortheSession = true;
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[NWD_209][MND_8326][PARTNER_KPI] this.m_bKPITimetologin_ReportedFortheSession=" + this.m_bKPITimetologin_ReportedFortheSession);
                    // A login time of -1 does not trigger the forced throughput check
                    if (nKPIVal > 0)
                    {
                       m_bForceKPIThroughputCheck = false;

                        String supnetworknameforQoS = WiFiEngine.getCurrentBSSID(m_service);
                        String  networknameforQoS = WiFiEngine.getCurrentSSID(m_service);
                        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[MND_8326][PARTNER_KPI] Starting Forced ThroughputCheck via sending a QOS Test Result. m_bForceKPIThroughputCheck ==" + m_bForceKPIThroughputCheck + ",m_bKPITimetologin_ReportedFortheSession=" + this.m_bKPITimetologin_ReportedFortheSession);
                        // The BSSID and SSID always come from WiFiEngine, whatever the engine
                        // type. The real engine type travels only in sourcetechtype.
                        m_service.SendQoSTestResultIntent(networknameforQoS, supnetworknameforQoS, NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE.ordinal(),-1,0, false,NWDQoSMetricInfo.NWDQoSProviderOperationMode.STANDALONE,0, sourcetechtype);
                    }
                    else
                    {
                        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[MND_8326][PARTNER_KPI] Skipping Forced ThroughputCheck as login time -1");
                    }
                }
                else
                {
                    bSendKPIFlag = false;
                   MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[MND_8326][PARTNER_KPI][MNDPM][SMEVENT] Skipping Sending 'kpinotify' --> kpitype:" + SKPIType + ",kpival:" + nKPIVal + " for same session,m_bKPITimetologin_ReportedFortheSession=" + this.m_bKPITimetologin_ReportedFortheSession);
                }

                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[MND_8326_Timetologin][SendKPIEvent] this.m_loginStartTime is " + this.m_loginStartTime);
                
                // Reset the login start time
                this.m_loginStartTime = -1L;
                break;

            case THROUGHPUT:
                SKPIType = "throughput"; // 2
                // THROUGHPUT and THROUGHPUT_ACTIVE_ANALYTICS share this counter, so it counts both
                // kinds of report together.
                m_nActiveThroughputCheckCount++;
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[PARTNER_KPI][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] SendKPIEvent::THROUGHPUT 'throughput' Executing SendKPIEvent for Analytics . m_nActiveThroughputCheckCount:" + m_nActiveThroughputCheckCount+",m_bPeriodicActiveThroughPutcheck:"+this.m_bPeriodicActiveThroughPutcheck); 
                break;

            case LATENCY:
                SKPIType = "latency"; // 3
                break;

            case THROUGHPUT_ACTIVE_ANALYTICS:
                SKPIType = "throughput_active_analytics"; // 4
                m_nActiveThroughputCheckCount++;
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[PARTNER_KPI][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] SendKPIEvent::THROUGHPUT_ACTIVE_ANALYTICS 'throughput_active_analytics' Executing SendKPIEvent for Analytics . m_nActiveThroughputCheckCount:" + m_nActiveThroughputCheckCount+",m_bPeriodicActiveThroughPutcheck:"+this.m_bPeriodicActiveThroughPutcheck); 
                break;

            case ASSOCIATIONTIME:
                SKPIType = "associationTime";
                break;

            case AUTHENTICATIONTIME:
                SKPIType = "authenticationTime";
                break;

            case OBTAININGIPADDRESS:
                SKPIType = "obtainingIpAddressTime";
                break;

            case NETWORKCONNECTTIME:
                SKPIType = "networkConnectTime";
                break;

            case CAPTIVEPORTALDURATIONTIME:
                SKPIType = "captivePortalDurationTime";
                break;

            case INTERNETDETECTIONTIME:
                SKPIType = "internetDetectionTime";
                break;
                
            case CAPTIVEPORTALINDICATOR:
                SKPIType = "captivePortalIndicator";
                break;
                
            case WISPRAUTHENTICATIONTIME:
                SKPIType = "wisprAuthenticationTime";
                break;
                
            case WISPRAUTHENTICATIONRESULT:
                SKPIType = "wisprAuthenticationResult";
                break;
                
            default:
                break;

        }
        
		csKPINotify.SetInt(SKPIType, nKPIVal);   
		
	    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[PARTNER_KPI][MNDPM][SMEVENT] Sending 'kpinotify' --> kpitype:" + SKPIType + ",kpival:" + nKPIVal + ",bSendKPIFlag:"+bSendKPIFlag );
        // This is false when no policy engine is attached.
        csKPINotify.SetBool("publicipcollection", ((m_policySettingsEngine != null) && m_policySettingsEngine.m_bExternalIpEnabled));
     
        // The event is fully built and logged in every case, but only a repeated LOGINTIME in the
        // same session stops it from being sent.
        if (bSendKPIFlag == true)
        {
            SendEvent(csKPINotify);
        }
	}
	
	/**
	 * Only "wifiradioturnedon" is handled; any other action is just logged. A null action throws.
	 * The event goes out only when the policy engine exists and Wi-Fi on/off tracking is enabled.
	 */
	protected void SendUserActionEvent(String sAction, boolean bValue)
	{
		AnalyticsReportingData.UserActionEventReason iReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_UNKNOWN;
		if(sAction.equals("wifiradioturnedon"))
		{
			
			if(m_policySettingsEngine != null && m_policySettingsEngine.m_bWifiOnOffTrackingEnabled == true)
			{
			   MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-3501] SendUserActionEvent: Wifi On/Off tracking ENABLED");
				if(bValue == true )
				{
					iReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_RADIO_ON;
				}
				else
				{
					iReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_RADIO_OFF;
				}
				
				CSEvent csNotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				csNotify.SetCommand("screenstatechangednotify");
					
				if(m_ConnectivityEngineType == 1)
				{
					csNotify.SetModule("smwifi");
					csNotify.SetSourcingModule("smwifi");
					csNotify.SetOriginalModule("smwifi");
				}
				else if(m_ConnectivityEngineType == 0)
				{
					csNotify.SetModule("smwwan");
					csNotify.SetSourcingModule("smwwan");
					csNotify.SetOriginalModule("smwwan");
				}
				else if(m_ConnectivityEngineType == 6)
				{
					csNotify.SetModule("smwimax");
					csNotify.SetSourcingModule("smwimax");
					csNotify.SetOriginalModule("smwimax");
				}
				else
				{
				   MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] SendUserActionEvent: Unknown connectivity engine type: '" + m_ConnectivityEngineType + "'");
					return;
				}
				
				// The ordinal goes out as the value, so reordering UserActionEventReason changes
				// what receivers get.
				csNotify.SetInt("useractionreason", iReason.ordinal());
				// The raw value is also sent under the action name itself, next to the derived
				// reason.
				csNotify.SetBool(sAction, bValue);
				
                MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] Sending '" + sAction + "' = " + bValue);
			
				SendEvent(csNotify);
			}
			else
			{
                MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] SendUserActionEvent: Wifi On/Off tracking disabled");
			}
		}		
		else
		{
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] Unknown SendUserActionEvent: '" + sAction + "'");
		}

	}
	
	/**
	 * Unlike the string overload, this one has no policy gate and explicitly sets error 0.
	 */
	protected void SendUserActionEvent(AnalyticsReportingData.UserActionEventReason eReason)
	{
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[NWD-3501] SendUserActionEvent with Reason " +  eReason);

		CSEvent csNotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		csNotify.SetCommand("screenstatechangednotify");
			
		if(m_ConnectivityEngineType == 1)
		{
			csNotify.SetModule("smwifi");
			csNotify.SetSourcingModule("smwifi");
			csNotify.SetOriginalModule("smwifi");
		}
		else if(m_ConnectivityEngineType == 0)
		{
			csNotify.SetModule("smwwan");
			csNotify.SetSourcingModule("smwwan");
			csNotify.SetOriginalModule("smwwan");
		}
		else if(m_ConnectivityEngineType == 6)
		{
			csNotify.SetModule("smwimax");
			csNotify.SetSourcingModule("smwimax");
			csNotify.SetOriginalModule("smwimax");
		}
		else
		{
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] SendUserActionEvent: Unknown connectivity engine type: '" + m_ConnectivityEngineType + "'");
			return;
		}
		
		csNotify.SetInt("useractionreason", eReason.ordinal());
		
        csNotify.SetError(0);
        SendEvent(csNotify);
	}
     
	/**
	 * Latency, throughput and errorcode all carry the same error code and both timestamps are
	 * empty, so receivers see a result with no measurement.
	 */
	protected void SendEmptyPerformanceIntent(CanExecuteThroughputResults throughputResultObj)
   {
       Intent intentPerformanceTestResult = new Intent();
       intentPerformanceTestResult.setAction("com.dallenia.netwise.START_PERFORMANCE_TEST_RESULT");
       intentPerformanceTestResult.putExtra("latency",throughputResultObj.nRunLatencyThroughputTestErrorCode);
       intentPerformanceTestResult.putExtra("throughput", throughputResultObj.nRunLatencyThroughputTestErrorCode);
       intentPerformanceTestResult.putExtra("timestampstart", "");
       intentPerformanceTestResult.putExtra("timestampend", "");
       intentPerformanceTestResult.putExtra("errorcode", throughputResultObj.nRunLatencyThroughputTestErrorCode);
       intentPerformanceTestResult.putExtra("com.dallenia.netwise.extra.BSSID", WiFiEngine
               .getCurrentBSSID(m_service));
       UtilityFuncs.SendBroadcast(m_service, intentPerformanceTestResult);
   }
	
}
