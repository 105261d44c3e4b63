package com.dallenia.mnd;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import com.dallenia.analytics.ApplicationAnalytics;
import com.dallenia.mobility.MobilityManager;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngine;
import java.util.List;

public class MNDProxy {

    public static final String LOGTAG = "MNDLOG_JAVA_" + MNDProxy.class.getSimpleName();

	private UIEngine m_uieng;
	private Context         m_context; 

    ISMEventEngine m_wifieng;
    PolicySettingsEngine m_policysettingseng;
    WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine;
    
    private MNDService m_service;

    private ApplicationAnalytics m_ApplicationAnalytics;
    private MobilityManager m_MobilityManager;

    protected MessageHandler m_handler;
	private BlacklistEngine m_blacklistEngine;

    private enum GoogleLocationServiceState {UNKNOWN, ENABLED, DISABLED};
	public String PackageName;
    public enum ToastMessageLevel
    {
    	/**
    	 * Lower numbers are higher priority: critical toasts are 1 and debug toasts are 2.
    	 */
    	PRIORITY_CRITICAL (1) ,//only appears when needed
        PRIORITY_DEBUG (2);//debug messages
    	
    	private int level;
        ToastMessageLevel(int levelValue) {
    		level = levelValue;
    	}
    	public int getLevel()
    	{
    		return level;
    	}
    };

    GoogleLocationServiceState m_GLSState;
    boolean m_bLocationServiceDisabled;

    private long m_lLastGLSAlertTime;
    private int m_nGLSAlertCount;

    private String m_sICCID;
    private String m_sIMSI;
    private String m_sUID;
    private String m_sCarrierName;

	public void ReceiveUICommand(Message msg)
	{

	}


    private void SendOnDemandAnalyticsTimerNotification(String action){

        // Nothing is sent when there is no active network or it is not connected. Otherwise the
        // event goes to the module matching the connected type, either Wi-Fi or mobile.
        NetworkInfo ni = UtilityFuncs.GetActiveNetworkInfo(m_service);
        if(ni != null) {
            if ((ni.isConnected()) && (ni.getType() == ConnectivityManager.TYPE_WIFI)){
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-566] wifi connected - sending 'analyticsondemandtimer' status=" + action);
                CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                response.SetString("action", action);
                response.SetFromJava();
                response.SetModule("smwifi");
                response.SetSourcingModule("smwifi");
                response.SetOriginalModule("smwifi");
                response.SetCommand("analyticsondemandtimer");
                m_uieng.SendAMessage(response);
            } else if ((ni.isConnected()) && (ni.getType() == ConnectivityManager.TYPE_MOBILE)) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-566] wwan connected - sending 'analyticsondemandtimer' status=" + action);
                CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                response.SetString("action", action);
                response.SetFromJava();
                response.SetModule("smwwan");
                response.SetSourcingModule("smwwan");
                response.SetOriginalModule("smwwan");
                response.SetCommand("analyticsondemandtimer");
                m_uieng.SendAMessage(response);
            } else {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-566] wifi and wwan NOT connected - skipping 'analyticsondemandtimer' status=" + action);
            }
        }
    }


	private String getStringFromSharedPrefs(String key)
	{
        // MODE_MULTI_PROCESS is used because the same preferences file is read by several
        // processes. A missing key yields an empty string, never null.
        SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return prefs.getString(key, "");
    }   
    
    
    void reportCaptivePortalAnalytics(Intent goodIntent) {
		try
    	{
			if(null != m_ApplicationAnalytics) {
		        m_ApplicationAnalytics.reportCaptivePortalAnalytics(goodIntent);
			}
		    // A null m_wifieng casts without error. Any exception from the analytics call or the
		    // cast skips the EULA notification and is only logged.
		    WiFiEngine wifiengine = (WiFiEngine) m_wifieng;
		    if(null != wifiengine) {
		        wifiengine.onEulaStamperFinished(goodIntent);
		    }
    	}
    	catch(Exception ex)
    	{
            MNDLog.d(LOGTAG, "reportCaptivePortalAnalytics exception: " + ex.getMessage());
    	}
		
	}
    
    //function to copy networks database
    public void sendNetworksCopyRequest()
    {
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "copyNetworksDB");
    	if(null != m_wifiPromotionPolicyEngine) {
    	    m_wifiPromotionPolicyEngine.networksCopyRequest();
    	}
    }

    //function to copy boingoDB
    public void sendBoingoDBCopyRequest() {
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "copyBoingoDB");
    	WiFiEngine wifiengine = (WiFiEngine) m_wifieng;
    	if(null != wifiengine) {
    	    wifiengine.boingoDBCopyRequest();
    	}
    }
    //function to decrypt logs
    public void sendDecryptRequest()
    {
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "decryptFile ");

		CSEvent     evt;
		evt = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
		evt.SetModule("MNDUIMonitor");
		evt.SetCommand("decrypteventslog");
		evt.SetSourcingModule("MNDUIMonitor");
		evt.SetOriginalModule("MNDUIMonitor");

		final String sourcePath = SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/";
		// Both paths end in "/" so the receiving engine can append file names directly.
		final String destPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MND/";
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "setting paths... sourcePath: " + sourcePath + ", destPath: " + destPath);
		evt.SetString("sourcePath", sourcePath);
		evt.SetString("destPath", destPath);
		m_uieng.SendAMessage(evt);
    }
    
    /**
     * Method to allow the MND UI to inform MND when it has started on the application.
     * The engines are notified with a "uistarted" event.
     */
    public void UIStarted() {


    	m_service.ToastMessage("MND UI Start Detected", ToastMessageLevel.PRIORITY_DEBUG);
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "MND UI Start Detected");
    	
		CSEvent     evt;
		evt = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
		evt.SetModule("MNDUIMonitor");
		evt.SetCommand("uistarted");
		evt.SetSourcingModule("MNDUIMonitor");
		evt.SetOriginalModule("MNDUIMonitor");
		m_uieng.SendAMessage(evt);
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Send UI started event to other engines");
    }
    
    /**
     * Method to allow the MND UI to inform MND when it has stopped on the application.
     */
    public void UIStopped() {
        
        m_service.ToastMessage("MND UI Stop Detected", ToastMessageLevel.PRIORITY_DEBUG);
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "MND UI Stop Detected");

    }


    private boolean CheckMDNNAIChanged() {
        boolean changed = false;

        //Before doing anything else, make sure to check to see whether we are in airplane mode.
        //If we are, there is no point in processing this...
        int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue(Settings.Global.AIRPLANE_MODE_ON, -1);
        // The -1 default, used when the setting cannot be read, is treated as not in airplane
        // mode.
        if(airplane_mode_enabled == 1) {
            //We are in airplane mode, print message about this and do nothing...
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged(): Airplane mode enabled");
        } else {
            //We are not in airplane mode, so do the standard checking / processing here...
            SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

            String prevMDN = prefs.getString("MDN", null);
            String prevNAI = prefs.getString("NAI", null);

            String currentMDN = "";
            String currentNAI = "";

            if(UtilityFuncs.getInstance(m_context).isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                // Without READ_PHONE_STATE the MDN stays empty, and that empty value is what gets
                // stored and compared.
                currentMDN = UtilityFuncs.ReadPhoneState(m_service, "getLine1Number");
            }

            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged(): tm.getLine1Number: " + currentMDN);


            //cannot compare nulls to each other (NAI)
            if(prevNAI == null || prevMDN == null) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged(): prevNAI or prevMDN == null");
                SharedPreferences.Editor editor = prefs.edit();
    
                editor.putString("MDN", currentMDN);
                editor.putString("NAI", currentNAI);
                    
                editor.commit();
            }
            //if we were actually able to detect the current MDN and/or NAI, do a comparison
            else if(currentNAI == null || currentMDN == null) {
                MNDLog.v("MNDLOG_JAVA_PROXY", "Unable to detect current MDN and/or NAI");
            }
            //comparison of string is necessary because cannot compare objects
            else if (!prevNAI.equals(currentNAI) || !prevMDN.equals(currentMDN)) {
                MNDLog.v("MNDLOG_JAVA_PROXY", "Change to MDN and/or NAI detected!");
                SharedPreferences.Editor editor = prefs.edit();
    
                editor.putString("MDN", currentMDN);
                editor.putString("NAI", currentNAI);
                    
                editor.commit();
                changed = true;
            }
        }
        return changed;
    }


    public void CheckLocationProvidersChanged() {

        // UNKNOWN is kept only when no LocationManager is available, and in that case m_GLSState
        // is left untouched.
        GoogleLocationServiceState GLSState = GoogleLocationServiceState.UNKNOWN;
        LocationManager locationManager =
                    (LocationManager) m_service.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) {
            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "getApplicationContext().getSystemService(Context.LOCATION_SERVICE) returned NULL!");
        }
        else {
            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "LocationManager successfully created");
			m_bLocationServiceDisabled = !MNDService.isLocationEnabled(m_context);
            if(m_bLocationServiceDisabled) {
                GLSState = GoogleLocationServiceState.DISABLED;
            } else {
                GLSState = GoogleLocationServiceState.ENABLED;
            }


            // m_GLSState starts as null, so the first call always counts as a change. If location
            // is enabled then, the stored alert counters are also reset.
            if(m_GLSState != GLSState) {
                m_GLSState = GLSState;
                MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLS State Changed");

                // Enabling location restarts the reminder sequence, both in memory and in the
                // shared preferences, so a later disable begins again from zero tries.
                if(m_GLSState == GoogleLocationServiceState.ENABLED){
                    //Reset GLS Alert values
                    m_lLastGLSAlertTime = 0;
                    m_nGLSAlertCount = 0;

                    SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("LastGLSAlertTime", 0);
                    editor.putInt("GLSReminderCount", 0);
                    editor.commit();
                }
            }
        }

    }
	
	public void StartNTP() {
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		MNDLog.d("MNDLOG_SNTPTime",	"StartNTP(): m_policysettingseng.m_bNTPEnabled = " + m_policysettingseng.m_bNTPEnabled);
		MNDLog.d("MNDLOG_SNTPTime",	"StartNTP(): m_policysettingseng.m_sNTPServerURL = " + m_policysettingseng.m_sNTPServerURL);
		MNDLog.d("MNDLOG_SNTPTime",	"StartNTP(): m_policysettingseng.m_iNTPTimeoutInMS = " + m_policysettingseng.m_iNTPTimeoutInMS);
		
		final sntpTime client = new sntpTime(m_service,
				m_policysettingseng.m_sNTPServerURL, m_policysettingseng.m_iNTPTimeoutInMS, m_policysettingseng.EngineUtils(),m_policysettingseng.m_bNTPEnabled);
		MNDLog.d("MNDLOG_SNTPTime", "Let's see whats in the shared preferences");
		if (prefs!=null)
			MNDLog.d("MNDLOG_SNTPTime", "NPTTime from Shared Preferences: "+ prefs.getLong("smsi_ntptime",-1));
		// The NTP request must complete before the save, so the value logged afterward reflects
		// this run.
		client.requestNTPTime(); 
		client.saveResultsToSharedPreferences();
		MNDLog.d("MNDLOG_SNTP", "NPTTime from Shared Preferences: "+ prefs.getLong("smsi_ntptime",-1));

	}

	public void CheckAndScheduleGLSAlert() {
        if(m_policysettingseng != null && m_policysettingseng.ArePolicySettingsReady()) {
            // A busy camera, phone call or maps state suppresses the alert before any of the
            // policy checks below.
            if(ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context)) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not shown due to busy state of Phone or media recording devices");
            }
            //If wifi promotion and radio management are both disabled, treat this like we don't have GLS alert enabled...
            else if(m_policysettingseng.IsRadioManagementEnabled == false &&
                    m_policysettingseng.wifiPromotionData.bWifiPromotionEnabled == false) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to both wifi promotion and radio management being disabled");
            }
            else if(m_policysettingseng.glsAlertData.alertEnabled) {

                // Alerts stop once the count reaches alertRemainderTries. The count and last alert
                // time are reset only when location becomes enabled.
                if(m_nGLSAlertCount < m_policysettingseng.glsAlertData.alertRemainderTries) {
                    SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

                    String eulaVersion = prefs.getString("eulaVersion", "");
                    String eulaVersionShown = prefs.getString("ShownEulaVersion", "");


                    Boolean bPendingEULA = false;

                    // A EULA counts as pending when none has been shown or the shown version
                    // differs from the current one, and only when EULA is enabled in policy. While
                    // it is pending, the location alert is neither scheduled nor shown.
                    if (((eulaVersionShown.compareTo("") == 0) || (eulaVersion.compareTo(eulaVersionShown) != 0)) && m_policysettingseng.IsEULAEnabled) {
                        bPendingEULA = true;
                    }

                    if (!bPendingEULA) {
                        Time now = new Time();
                        now.setToNow();
                        long lNow = now.toMillis(true);

                        // Next allowed alert time is the last alert time plus the reminder
                        // interval in milliseconds. For example, 3 days adds 3*24*60*60*1000 =
                        // 259,200,000 ms. With a last alert time of 0, this is always in the past,
                        // so the alert is due at once.
                        long lNextAlert = m_lLastGLSAlertTime + m_policysettingseng.glsAlertData.alertRemainderDays*24*60*60*1000;

                        if(lNextAlert > lNow) {
                            // Removing any pending message 100 before posting a new one keeps at
                            // most one scheduled alert, however often this method runs.
                            m_handler.removeMessages(100);

                            m_handler.sendEmptyMessageDelayed(100, lNextAlert - lNow);
                            MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert message is scheduled: "+ (lNextAlert-lNow) +" milliseconds");
                        } else {
                            // When the alert is due, it is shown only if location was found
                            // disabled by the last CheckLocationProvidersChanged(). Otherwise
                            // nothing is scheduled or shown.
                            if(m_GLSState == GoogleLocationServiceState.DISABLED) {
                                Intent dialogIntent = new Intent(m_service.getBaseContext(), MNDGLSAlert.class);
                                dialogIntent.setComponent(new ComponentName(m_service.getPackageName(), "com.dallenia.mnd.MNDGLSAlert"));
                                // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                // started from the service's context rather than from an activity.
                                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                UtilityFuncs.StartActivity(m_service.getApplication(), dialogIntent);
                            }
                        }
                    } else {
                        MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to pending EULA check");
                    }
                } else {
                    MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to max retry count exceeded");
                }
            }
            else {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to GLS Alert feature disabled");
            }
        }
        else {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to policy settings not ready");
        }
	}


    private boolean isAppUiVisible() {
        boolean bAppVisible = false;
        PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);

        // Visibility is checked only with the screen on and never for the SDK flavor, which always
        // reports false.
        if (pm.isScreenOn() && !SMSIMNDApplication.getFlavor().isFlavorSDK()) {
            //The app's visibility only matters when the screen is on.

            Boolean isActivityFound = false;
            ActivityManager activityManager = (ActivityManager) m_context.getSystemService( Context.ACTIVITY_SERVICE );

            List< ActivityManager.RunningTaskInfo > services;
            try{
                // Only the top task is inspected. Any exception while reading it, such as an empty
                // list, is caught and reported as not visible.
                services = activityManager.getRunningTasks(1);
                isActivityFound = services.get( 0 ).topActivity.getPackageName().contentEquals(PackageName);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            if(isActivityFound){
                return true;
            }
        }
        return bAppVisible;
    }

    /**
     * Without a MobilityManager the state is UNKNOWN rather than null.
     */
    public NetWiseConstants.MobilityState getMobilityState() {
        if(null != m_MobilityManager) {
            return m_MobilityManager.EvaluateMobility();
        }
        return NetWiseConstants.MobilityState.UNKNOWN;
    }

    public void purgeBlacklistDB() {
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "MNDProxy.purgeBlacklistDB...");
        m_blacklistEngine.PurgeBlacklistTable();
    }

    /**
     * Raises the intents for the blacklisted and the QoS excluded AP profile lists.
     */
    public void SendBlacklistAPListIntent() {
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "MNDProxy.SendBlacklistAPListIntent...");
        m_blacklistEngine.Raise_BlacklistedProfilesListIntent(0);
        m_blacklistEngine.Raise_QoSExcludedProfileListIntent();
    }

    /**
     * Returns a 15-digit IMEI unchanged and appends the Luhn check digit to a 14-digit one. Any
     * other length is logged and returned unchanged. Digits at odd indexes (0-based) are doubled,
     * and a doubled value of 10 or more is reduced to its digit sum, so 14 becomes 1+4 = 5. For
     * example, "12345678901234" sums to 63, so (10 - 3) % 10 = 7 and the result is
     * "123456789012347".
     */
    private static String getIMEIwithLuhnChecksum(String imei) {
        // A 15-digit IMEI is returned as is; a 14-digit one gets the Luhn check digit appended.
        if (imei.length()==15) {
            // already has the check digit
        }
        else if (imei.length()==14) {
            //compute Luhn Checksum
            int sum = 0;
            for (int i=0; i<imei.length(); i++) 
            {
                int ch = imei.charAt(i) - '0';
                if ( (i % 2) != 0 ) //is i odd?
                    ch = ch*2;
                if ( ch >= 10 )
                    ch = (ch % 10) +1;
                sum = sum+ch;
            }
            // The outer % 10 maps a sum that is already a multiple of 10 to check digit 0 instead
            // of 10, so exactly one digit is always appended.
            int checksum = (10 - (sum % 10)) % 10;
            imei = imei+Integer.toString(checksum); //append the checksum
        }
        else {
            MNDLog.e("MNDLOG_JAVA_MNDPROXY", "getIMEIwithLuhnChecksum: unexpected length "+imei.length()+" for imei '"+imei+"'");
        }
        return imei;
    }

    private void fetchDeviceAttributes() {
        // A carrier name of empty or whitespace only becomes "UNKNOWN", so later comparisons
        // always have a non-null name.
        m_sCarrierName = UtilityFuncs.ReadPhoneState(m_service, "getNetworkOperatorName").trim();
        if (null != m_sCarrierName) {
            if( 0 == m_sCarrierName.length() ) {
                m_sCarrierName = "UNKNOWN";
            }
        }
        else {
            Log.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getNetworkOperatorName() Failed");
            m_sCarrierName = "UNKNOWN";
        }

        MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - m_sCarrierName := Telephony Manager.getNetworkOperatorName() returned \"" + m_sCarrierName + "\"");

        // Without READ_PHONE_STATE, all three identifiers are set to "UNKNOWN" and none of the
        // telephony reads are attempted.
        if(UtilityFuncs.getInstance(m_service.getApplicationContext()).isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            m_sICCID = UtilityFuncs.ReadPhoneState(m_context, "getSimSerialNumber");
            m_sIMSI = UtilityFuncs.ReadPhoneState(m_context, "getSubscriberId");
            m_sUID = UtilityFuncs.ReadPhoneState(m_context, "getDeviceId");

            //On Fi try to get the 15-digit version of the IMEI via getImei()
            if(m_sCarrierName.equalsIgnoreCase("Fi Network") &&
                    UtilityFuncs.GetPhoneState(m_service, "getPhoneType") != TelephonyManager.PHONE_TYPE_GSM) {

                    try {
                        m_sUID = UtilityFuncs.ReadPhoneState(m_context, "getImei");
                    } catch(Exception e) {
                        // if getImei() fails, compute the Luhn Checksum on the IMEI returned by getDeviceId()
                        m_sUID = getIMEIwithLuhnChecksum(UtilityFuncs.ReadPhoneState(m_context, "getDeviceId"));
                    }
            }

            // Null or empty identifiers are normalized to "UNKNOWN", so later code can test a
            // single value.
            if(null == m_sICCID) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getSimSerialNumber() API Failed");
                m_sICCID = "UNKNOWN";
            } else if(0 == m_sICCID.length()) {
                m_sICCID = "UNKNOWN";
            }

            if(null == m_sIMSI) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getSubscriberId() API Failed");
                m_sIMSI = "UNKNOWN";
            } else if(0 == m_sIMSI.length()) {
                m_sIMSI = "UNKNOWN";
            }

            if(null == m_sUID) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getDeviceId() API Failed");
                m_sUID = "UNKNOWN";
            } else if(0 == m_sUID.length()) {
                m_sUID = "UNKNOWN";
            }


            // When no device id is available, the build serial is used as the UID.
            // Build.getSerial() is used on Android O and later, and Build.SERIAL before that.
            if(m_sUID.equalsIgnoreCase("UNKNOWN")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O
                    m_sUID = Build.getSerial();
                } else {
                    m_sUID = android.os.Build.SERIAL;
                }

                if (null == m_sUID) {
                    m_sUID = "UNKNOWN";
                } else if (0 == m_sUID.length()) {
                    m_sUID = "UNKNOWN";
                }
            }
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "fetchDeviceAttributes(): UID = \'" + m_sUID +
                                    "\', ICCID = \'" + m_sICCID +
                                    "\', IMSI = \'" + m_sIMSI + "\'");

        } else {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "fetchDeviceAttributes(): missing READ_PHONE_STATE permission");
            m_sICCID = "UNKNOWN";
            m_sIMSI = "UNKNOWN";
            m_sUID = "UNKNOWN";
        }
    }

    /**
     * Returns the same UID that fetchDeviceAttributes would compute, without touching instance
     * state. The result is never null or empty and falls back to "UNKNOWN".
     */
    public static String GetDeviceUID(Context service) {
        String uid = null;

        if(UtilityFuncs.getInstance(service.getApplicationContext()).isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            String carrierName = UtilityFuncs.ReadPhoneState(service, "getNetworkOperatorName");
            if (carrierName != null) {
                if( 0 == carrierName.length() ) {
                    carrierName = "UNKNOWN";
                }
            } else {
                Log.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getNetworkOperatorName() Failed");
                carrierName = "UNKNOWN";
            }

            uid = UtilityFuncs.ReadPhoneState(service, "getDeviceId");

            //On Fi try to get the 15-digit version of the IMEI via getImei()
            if(carrierName.equalsIgnoreCase("Fi Network") && UtilityFuncs.GetPhoneState(service, "getPhoneType") != TelephonyManager.PHONE_TYPE_GSM) {
                try {
                    uid = UtilityFuncs.ReadPhoneState(service, "getImei");
                } catch(Exception e) {
                    // if getImei() fails, compute the Luhn Checksum on the IMEI returned by getDeviceId()
                    uid = getIMEIwithLuhnChecksum(UtilityFuncs.ReadPhoneState(service, "getDeviceId"));
                }
            }
        }

        if(null == uid) {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getDeviceId() API Failed");
            uid = "UNKNOWN";
        } else if(0 == uid.length()) {
            uid = "UNKNOWN";
        }

        // The build serial fallback runs whenever the telephony read gave nothing, including when
        // READ_PHONE_STATE is missing.
        if(uid.equalsIgnoreCase("UNKNOWN")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O
                uid = Build.getSerial();
            } else {
                uid = android.os.Build.SERIAL;
            }

            if (null == uid) {
                uid = "UNKNOWN";
            } else if (0 == uid.length()) {
                uid = "UNKNOWN";
            }
        }

        return uid;
    }
}
