package com.dallenia.mnd;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
	private MNDService m_mndService;
    
    /**
     * Announces an authentication attempt and its outcome to any receiver registered for this
     * action.
     */
    private void BroadcastAuthenticationAttempt(boolean bBoingo, boolean bAuthAttemptFailed, String szSSID, String szBSSID)
    {
		MNDLog.i("MNDLOG_JAVA_CDMA_AUTH","[CDMA_Auth] - BroadcastAuthenticationAttempt: isBoingo="+bBoingo
		+", authFailed="+bAuthAttemptFailed+", ssid="+ szSSID+", bssid="+szBSSID);
    
	    Intent i = new Intent();
		i.setAction("com.dallenia.netwise.NOTIFY_AUTHENTICATION_ATTEMPT_RESULT");
		i.putExtra("boingo", bBoingo);
		i.putExtra("authattemptfailed",bAuthAttemptFailed);
    	i.putExtra("com.dallenia.netwise.extra.SSID", szSSID);        
        i.putExtra("com.dallenia.netwise.extra.BSSID", szBSSID);
		UtilityFuncs.SendBroadcast(m_service,i);
    
    	}

	/**
	 * Reports a Boingo data update attempt to the automation receiver; nothing is sent unless
	 * automation broadcasts are enabled.
	 */
	private void BroadcastBoingoDBUpdateForQEAutomation(boolean bSuccess, int errorCode)
	{
		if(m_mndService.m_bCDMAAutomationBroadcastEnabled)
		{
		  MNDLog.i("MNDLOG_JAVA_CDMA_AUTH","[CDMA_Auth] - BroadcastBoingoDBUpdateForQEAutomation(BOINGO_DB_UPDATE_ATTEMPT) start_update="+bSuccess+", error_code="+errorCode);
		  
		  Intent i = new Intent();
		  // The explicit component means only that receiver gets this intent.
		  i.setComponent(new ComponentName("com.dallenia.mnd.Automation","com.dallenia.mnd.Automation.BroadcastHandler"));
		  
		  i.setAction("BOINGO_DB_UPDATE_ATTEMPT");
		  i.putExtra("magicword","{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
		  // Status codes: 0 means the update started. Otherwise 1 for errorCode 0, 2 for errorCode
		  // 10007 and 3 for any other code, and these three also carry nextUpdateTime.
		  if(bSuccess)
		  {
			  MNDLog.i("MNDLOG_JAVA_CDMA_AUTH","[CDMA_Auth] - BroadcastBoingoDBUpdateForQEAutomation(BOINGO_DB_UPDATE_ATTEMPT) - update started");
			  i.putExtra("status",0);
		  }
		  else
		  {
		  	  //get next update time and add to intent
			  SharedPreferences m_settings = m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
			  long lastBoingoSDKUpdateTime = m_settings.getLong("lastBoingoSdkUpdateTime", 0);
			  long MILLISECONDS_IN_MIN = 1*60*1000;
			  // For example, a 60 minute interval gives 60 * 60,000 = 3,600,000 ms. The long
			  // factor makes the product a long.
			  long timeToAddInMs = m_policySettingsEngine.cdmaPartnerAuthenticationData.m_nBoingoDataUpdateIntervalInMinutes * MILLISECONDS_IN_MIN;
			  // A stored 0, also the default when the key is absent, means no time was saved, so
			  // the next time is one interval from now.
			  if(lastBoingoSDKUpdateTime == 0)
			  {
				  lastBoingoSDKUpdateTime = System.currentTimeMillis();
			  }
		      long NextUpdateTimeInMs = lastBoingoSDKUpdateTime + timeToAddInMs;
		      Date NxtUpdtTime = new Date(NextUpdateTimeInMs);
		      SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a");
		      String strDt = simpleDate.format(NxtUpdtTime);
		      i.putExtra("nextUpdateTime",strDt);
		      MNDLog.i("MNDLOG_JAVA_CDMA_AUTH","[CDMA_Auth] - Next Boingo DB Update Attempt: "+ strDt);
			  
			  if(errorCode==0)
			  {
				  i.putExtra("status",1);
				  MNDLog.i("MNDLOG_JAVA_CDMA_AUTH","[CDMA_Auth] - BroadcastBoingoDBUpdateForQEAutomation(BOINGO_DB_UPDATE_ATTEMPT) - update success");
			  }
			  else if(errorCode==10007)
			  {
				  i.putExtra("status",2);
				  MNDLog.i("MNDLOG_JAVA_CDMA_AUTH","[CDMA_Auth] - BroadcastBoingoDBUpdateForQEAutomation(BOINGO_DB_UPDATE_ATTEMPT) - no update available");
			  	  				  
			  }
			  else
			  {
				  i.putExtra("status",3);			  
				  MNDLog.i("MNDLOG_JAVA_CDMA_AUTH","[CDMA_Auth] - BroadcastBoingoDBUpdateForQEAutomation(BOINGO_DB_UPDATE_ATTEMPT) - update failed");			  
			  }
		  }
		  UtilityFuncs.SendBroadcast(m_mndService,i);
		}
	}
	
	/**
	 * Sends the result of a captive portal redirect check to the MND server.
	 */
	private void SendCheckCaptivePortalResultNotification(String ssid, String bssid, boolean RedirectedToNewURL, String RedirectedURL, String httpURL, boolean bInvokingEulaStamperForBoingo)
	{
		// Null becomes "NA" and an empty string becomes "Empty", so the event never carries null
		// or blank values and the two cases stay distinct.
		String httpURL2           = (httpURL == null)           ? "NA" : httpURL;
		if ( httpURL2.length() == 0 )          httpURL2 = "Empty";
		String redirectedURL2     = (RedirectedURL == null)     ? "NA" : RedirectedURL;
		if ( redirectedURL2.length() == 0 )    redirectedURL2 = "Empty";
		String ssid2              = (ssid == null)              ? "NA" : ssid;
		if ( ssid2.length() == 0)              ssid2 = "Empty";
		String bssid2             = (bssid == null)             ? "NA" : bssid;
		if ( bssid2.length() == 0)             bssid2 = "Empty";
		
		// Packing the event and sending that out
		CSEvent event = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
		event.SetModule( "smwifi" );
		event.SetCommand( "checkcaptiveportalredirectresult" );	
		event.SetString("ssid", ssid2);
		event.SetString("bssid", bssid2);
		event.SetString("redirectedURL", httpURL2);
		event.SetString("testURL",httpURL2);
		event.SetBool("redirectedResult", RedirectedToNewURL);
		event.SetBool("eulastamperstarted", bInvokingEulaStamperForBoingo);
		// Error is always 0; the check outcome travels in redirectedResult.
		event.SetError( 0 );
		
		SendEvent( event );
	}
	
	
}
