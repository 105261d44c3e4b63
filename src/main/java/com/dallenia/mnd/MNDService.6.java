package com.dallenia.mnd;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.permissions.PermissionsHelper;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Service that answers DM client API broadcasts once the proxy's policy is applied, and shows
 * toasts, alerts and notifications.
 */
public class MNDService extends Service
{
    private static final CharSequence mApAlertTitle;

    private String mWisprSSID = "";
    private PendingIntent mContentIntent;
    private static final CharSequence mApAlertContent;

    private MNDServiceRunnable m_MainRunnable = null;

    MNDProxy mnd_proxy;

    public NetworkStatistics m_NetworkStatistics = null;
    NWDUncaughtExceptionHandler m_UncaughtExceptionHandler = null;
    private Boolean m_bPendingServiceRestart = false;

    private int nSetToastLevel = 1;                // default to "ERROR" level

    private NotificationManager mNM;
    private Notification mNotification;
    private Notification.Builder mNotiBuilder;


    public void StartNWD()
    {
        List<String> missingPermissionsList = PermissionsHelper.getInstance().getPermissionsToRequest();
        if(!missingPermissionsList.isEmpty())
        {
            PermissionsHelper.getInstance().SendMissingPermissionsNotification(missingPermissionsList);
            // SDK flavors never launch the permissions activity. They start with whatever
            // permissions are already granted.
            if (SMSIMNDApplication.getFlavor().isFlavorSDK())
            {
                startNWDPerGrantedPermissions();
            }
            else
            {
                // The main runnable's handler is registered before the permissions activity is
                // launched. This path requires m_MainRunnable to be set.
                SystemActionListener.getInstance().registerHandler(m_MainRunnable.m_handler, 0);
                PermissionsHelper.getInstance().LaunchPermissionsActivity();
            }
        }
        else
        {
            PermissionsHelper.getInstance().SendPermissionsGrantedNotification();
            startNWDPerGrantedPermissions();
    }

    }

    public void StopLoggingService()
    {
        m_MainRunnable.StopLoggingService();
    }

    public void HandleDMClientAPIBroadcastIntent(ServiceManager sm, Context context, Intent intent)
    {
        String action = intent.getAction();

        // Result code 4 with the broadcast aborted means the proxy cannot answer yet: either there
        // is no proxy or its policy is not applied. Callers see the same code in both cases.
        if (mnd_proxy == null)
        {
            MNDLog.d("MNDLOG_JAVA_SERVICE", "HandleDMClientAPIBroadcastIntent: " + action + " - MNDProxy is null");
            sm.setResultCode(4);
            sm.abortBroadcast();
        }
        else if (!mnd_proxy.IsPolicyApplied())
        {
            MNDLog.d("MNDLOG_JAVA_SERVICE", "HandleDMClientAPIBroadcastIntent: " + action + " - MNDProxy not ready.  Policy Not Applied");
            sm.setResultCode(4);
            sm.abortBroadcast();
        }
        else
        {
            switch (action)
            {
                case "REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS":
                    MNDLog.v("MNDLOG_JAVA_SERVICE", "NWD service: Handling REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
                    Boolean data_download_register = intent.getBooleanExtra("register", false);
                    Long time_stamp = intent.getLongExtra("timestamp", 0);

                    if ((mnd_proxy != null) && (mnd_proxy.m_dataDownloadPolicyEngine != null)){
                        mnd_proxy.m_dataDownloadPolicyEngine.ProcessRegisterIntent(data_download_register, time_stamp, context);
                    }
                    break;

                case "FORCE_DOWNLOAD_RESULT_NOTIFICATIONS":
                    MNDLog.v("MNDLOG_JAVA_SERVICE", "NWD service: Handling FORCE_DOWNLOAD_RESULT_NOTIFICATIONS");
                    // A missing result reads as 0 and is forwarded unchanged in the policy update
                    // notification.
                    int result_code = intent.getIntExtra("result", 0);

                    Intent SINotifIntent = new Intent();
                    SINotifIntent.setAction("com.dallenia.mnd.NWD_SDK_API_POLICY_UPDATE_NOTIFICATION");
                    SINotifIntent.putExtra("com.dallenia.mnd.NWD_SDK_API_POLICY_UPDATE_RESULTCODE", result_code);
                    UtilityFuncs.SendBroadcast(this,SINotifIntent);
                    break;

                case "GET_POLICY_VERSION":
                    MNDLog.v("MNDLOG_JAVA_SERVICE", "Policypush_Tracking- HandleDMClientAPIBroadcastIntent: GET_POLICY_VERSION");
                    if (mnd_proxy!= null)
                    {
                        Bundle extra = new Bundle();
                        extra.putString("customer_policy_version",mnd_proxy.sCustomerPolicyVersion);
                        extra.putString("customer_name",mnd_proxy.sCustomerName);
                        sm.setResultExtras(extra);
                        sm.setResultCode(0);
                        MNDLog.v("MNDLOG_JAVA_SERVICE", "Policypush_Tracking- HandleDMClientAPIBroadcastIntent: GET_POLICY_VERSION, version = " +mnd_proxy.sCustomerPolicyVersion );
                    }
                    else
                    {
                        MNDLog.v("MNDLOG_JAVA_SERVICE", "Policypush_Tracking- HandleDMClientAPIBroadcastIntent: GET_POLICY_VERSION, mnd_proxy is null");
                        sm.setResultCode(4);
                    }
                    // Only GET_POLICY_VERSION sets result extras and aborts on the ready path. The
                    // other actions leave the result untouched and let the broadcast continue.
                    sm.abortBroadcast();
                    break;

               case "REGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
               case "SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
                    MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- NWD service running, Handling REGISTER_FOR_DATA_USAGE_NOTIFICATIONS");

                   if ((mnd_proxy != null) && (mnd_proxy.m_policysettingseng != null))
                   {
                       // The monthly limits arrive as long extras and are widened to double. A
                       // missing extra reads as 0.
                       double MaximumAllowedDataUsageLimit = intent.getLongExtra("maximum_data_usage_allowed_monthly", 0);
                       double MinimumRequiredDataUsageLimit = intent.getLongExtra("minimum_data_usage_required_monthly", 0);
                       int nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit = intent.getIntExtra("minimum_days_required_monthly ", 0);
                       int nStartBillingDateOftheMonth = intent.getIntExtra("start_day_of_billing", 0);
                       String sSubscriberId = intent.getStringExtra("subscriber_id");
                       Intent replyTo = (Intent) intent.getParcelableExtra("reply_to");

                       MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:- Executing(DMClientAPI)  DataUsagePolicyEngine::UpdatePolicyServerSettingsForRegistration");

                       mnd_proxy.m_datausagePolicyEngine.UpdatePolicyServerSettingsForRegistration(MaximumAllowedDataUsageLimit, MinimumRequiredDataUsageLimit, nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit,
                              nStartBillingDateOftheMonth, this, replyTo ,sSubscriberId);
                    }
                    break;

                case "UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
                case "SIMULATION_UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
                    MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- NWD service running, Handling UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS");

                    String sSubscriberId = intent.getStringExtra("subscriber_id");
                    boolean bClearData = intent.getBooleanExtra("clear_cached_data", false);

                    mnd_proxy.m_datausagePolicyEngine.UpdatePolicyServerSettingsForUnRegistration(bClearData,this,sSubscriberId);
                    break;

                default:
                    break;
            }
        }
    }

   public void OKAlertDialog(String sTitle, String sMessage)
   {
       MNDLog.v("MNDLOG_JAVA_SERVICE", "AlertDialog title is \"" + sTitle + "\" and message is \"" + sMessage + "\"");

       m_MainRunnable.OKAlertDialog(sTitle, sMessage);
   }

    public void StartLoggingService()
    {
        m_MainRunnable.StartLoggingService();
    }

    public void RecordServiceStopTime(String sReason)
    {
        // elapsedRealtime counts from boot, so this stop time can only be compared with readings
        // taken before the next reboot.
        long nCurrentTime = SystemClock.elapsedRealtime();

        // MODE_MULTI_PROCESS and a synchronous commit let other processes read the stop time as
        // soon as this returns.
        SharedPreferences oSharedPrefs = getSharedPreferences("netwise_preferences", MODE_MULTI_PROCESS);
        SharedPreferences.Editor oEdit = oSharedPrefs.edit();
        oEdit.putLong("ServiceStopTime", nCurrentTime);
        oEdit.commit();

        MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-1639] ServiceStopTime(" + sReason + ") = " + nCurrentTime);
    }

    public void ResetAllowedRestartCount()
    {
        if(m_UncaughtExceptionHandler != null)
        {
            m_UncaughtExceptionHandler.ResetAppRestartCount();
        }
    }

    /**
     * Does nothing unless the flavor belongs to the Cricket family.
     */
    public void SetCarrierSIMDetectedSharedPrefs()
    {
        if(SMSIMNDApplication.getFlavor().isFlavorOfCricketFamily())
        {
            SharedPreferences oSharedPref = getSharedPreferences("netwise_preferences", MODE_MULTI_PROCESS);
            if(oSharedPref != null)
            {
                // Needs mnd_proxy and its m_policysettingseng to be set before this is called on
                // Cricket-family flavors.
                boolean bEnableCarrierMccMnc = mnd_proxy.m_policysettingseng.m_bEnableCarrierMCCMNC;
                boolean bDetectCarrierSIM = DetectCarrierSIM();
                // Example: with carrier checking enabled and no carrier SIM detected, the EULA
                // flag stays false. The other three combinations set it.
                boolean bDisplayCarrierEula = false;

                SharedPreferences.Editor oEdit = oSharedPref.edit();
                // the EULA is shown with a carrier SIM, or when the carrier check is disabled
                if(bDetectCarrierSIM || !bEnableCarrierMccMnc)
                {
                    bDisplayCarrierEula = true;
                }
                oEdit.putBoolean("enableCarrierMCCMNC", bEnableCarrierMccMnc);
                oEdit.putBoolean("carrierSIMDetected", bDetectCarrierSIM);
                oEdit.putBoolean("displayCarrierEula", bDisplayCarrierEula);
                oEdit.commit();

                MNDLog.i("MNDLOG_JAVA_SERVICE", "[CRICKET] SetCarrierSIMDetectedSharedPrefs(enableCarrierMCCMNC): " + bEnableCarrierMccMnc);
                MNDLog.i("MNDLOG_JAVA_SERVICE", "[CRICKET] SetCarrierSIMDetectedSharedPrefs(carrierSIMDetected): " + bDetectCarrierSIM);
                MNDLog.i("MNDLOG_JAVA_SERVICE", "[CRICKET] SetCarrierSIMDetectedSharedPrefs(displayCarrierEula): " + bDisplayCarrierEula);
            }
        }
    }

    public void ToastMessage(String sMessage, MNDProxy.ToastMessageLevel level)
    {
        MNDLog.v("MNDLOG_JAVA_SERVICE", "Toast Message level =  " + level + " and the setup.xml value = " + nSetToastLevel);
        // A toast shows only when the message level is at or below the configured level. With the
        // default of 1, a message whose level value is 2 is dropped.
        if(level.getLevel() <= nSetToastLevel)
        {
            int nDuration = Toast.LENGTH_LONG;
            ToastMessage(sMessage, nDuration);
        }
    }

    public void ToastMessage(String sMessage, int nDuration, MNDProxy.ToastMessageLevel level)
    {
        MNDLog.v("MNDLOG_JAVA_SERVICE", "Toast Message w/duration level =  " + level + " and the setup.xml value = " + nSetToastLevel);
        if(level.getLevel() <= nSetToastLevel)
        {
        ToastMessage(sMessage, nDuration);
        }
    }

    public void ToastMessage(String sMessage, int nDuration, MNDProxy.ToastMessageLevel level, int VibrateMS)
    {
        MNDLog.v("MNDLOG_JAVA_SERVICE", "Toast Message w/duration level =  " + level + " and the setup.xml value = " + nSetToastLevel);
        if(level.getLevel() <= nSetToastLevel)
     {
        // Vibration happens only for messages that pass the level check, and only when VibrateMS
        // is positive.
        if(VibrateMS > 0)
        {
           // Get instance of Vibrator from current Context
           Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
           if(v != null)
           {
              v.vibrate(VibrateMS);
           }
        }

        ToastMessage(sMessage, nDuration);
     }
    }

    public void UpdateToastLevel()
    {
        // Until this runs, nSetToastLevel keeps its default of 1.
        nSetToastLevel = SetupConfigurationsHelper.GetToastLevel();
        Log.i("MNDLOG_JAVA_SERVICE", "UpdateToastLevel(): level = " + nSetToastLevel);
    }

    public void SetPendingServiceRestart()
    {
        m_bPendingServiceRestart = true;
    }

    public void SetDelayedServiceStop(int nMilliSeconds)
    {
        if((m_MainRunnable != null) && (m_MainRunnable.m_handler != null))
        {
            // Message 11 is posted after nMilliSeconds. If the runnable or its handler is not set,
            // the request is dropped with only a log line.
            m_MainRunnable.m_handler.sendEmptyMessageDelayed(11, nMilliSeconds);
        }
        else
        {
            MNDLog.v("MNDLOG_JAVA_SERVICE", "SetDelayedServiceStop: m_MainRunnable or m_handler is null");
        }
    }

    public void SendQoSTestResultIntent(String ssid, String bssid, int nTestType, int nMeasurement, int nThreshold, boolean bPeriodic, NWDQoSMetricInfo.NWDQoSProviderOperationMode mode, int nResult,int sourceTechType) {
        MNDLog.i("MNDLOG_JAVA_SERVICE", "[COMCAST_KPI] SendQoSTestResultIntent...ssid=" + ssid + ", bssid=" + bssid + ", type=" + nTestType + ", measurement=" + nMeasurement + ", threshold=" + nThreshold + ", isPeriodic=" + bPeriodic+",mode="+mode.name()+", result="+nResult+" ,sourcetechtype="+sourceTechType);

        Intent oQoSIntent = new Intent();

        oQoSIntent.setAction("com.dallenia.netwise.QOS_TEST_RESULT");
        // The same fixed value is sent with every QoS result.
        oQoSIntent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_TYPE", nTestType);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.SSID", ssid);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.BSSID", bssid);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_THRESHOLD", nThreshold);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_MEASUREMENT", nMeasurement);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_RESULT", nResult);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_PERIODIC", bPeriodic);
        // The mode is sent as its ordinal, so reordering the values of NWDQoSProviderOperationMode
        // changes the number every receiver gets for the same mode.
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_OPERATION_MODE", mode.ordinal());
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_SOURCE_TECH_TYPE", sourceTechType);
        UtilityFuncs.SendBroadcast(this, oQoSIntent);
    }

    /**
     * Requires m_NetworkStatistics to be a NetworkStatisticsHTCEVO4G. Any other type throws
     * ClassCastException.
     */
    public void UpdateNetworkStatisticsDataSourceBasePath()
    {
        ((NetworkStatisticsHTCEVO4G) m_NetworkStatistics).UpdateBasePath();
    }

    public void handlePowerAction(String action)
    {
        if(action != null)
        {
            if(mnd_proxy != null)
            {
                // Only the power connected and disconnected actions change proxy state. Any other
                // action is logged after sanitizing and otherwise ignored.
                if(action.equals("android.intent.action.ACTION_POWER_CONNECTED"))
                {
                    mnd_proxy.setPowerConnected(true);
                }
                else if(action.equals("android.intent.action.ACTION_POWER_DISCONNECTED"))
                {
                    mnd_proxy.setPowerConnected(false);
                }
                else
                {
                    Log.d("MNDLOG_JAVA_SERVICE", "MNDService::handlePowerAction() unknown power action: " + UtilityFuncs.sanitizeInput(action));
                }
            }
            else
            {
                Log.d("MNDLOG_JAVA_SERVICE", "MNDService::handlePowerAction() mnd_proxy is null");
            }
        }
        else
        {
            Log.d("MNDLOG_JAVA_SERVICE", "MNDService::handlePowerAction() action is null");
        }
    }

    public void setWisprSSID()
    {
        String setup_wisprSSID = SetupConfigurationsHelper.GetWISPrSSID();
        // The broadcast goes out only on a change. mWisprSSID starts as "", so the first non-empty
        // value from setup is always broadcast. A null from setup also counts as a change.
        if (!TextUtils.equals(mWisprSSID, setup_wisprSSID))
        {
            mWisprSSID = setup_wisprSSID;
            MNDLog.d("MNDLOG_JAVA_SERVICE", "setWisprSSID: notify updated WisprSSID: " + mWisprSSID);
            Intent intent = new Intent();

            intent.setAction("com.dallenia.mnd.WISPR_SSID_UPDATE");
            intent.putExtra("WISPR_SSID", mWisprSSID);
            UtilityFuncs.SendBroadcast(this, intent);
        }
        else
        {
            Log.d("MNDLOG_JAVA_SERVICE", "setWisprSSID: no change to WisprSSID in Setup.xml");
        }
    }

    void PollDataUsageForApps()
    {
        // With no proxy the poll is skipped and only an error is logged.
        if(mnd_proxy == null)
        {
            MNDLog.e("MNDLOG_JAVA_SERVICE", "PollDataUsageForApps(), mnd_proxy is null");
        }
        else
        {
            mnd_proxy.PollDataUsageForApps();
        }
    }

    void CacheDataUsageForApps()
    {
        if(mnd_proxy == null)
        {
            MNDLog.e("MNDLOG_JAVA_SERVICE", "CacheDataUsageForApps(), mnd_proxy is null");
        }
        else
        {
            mnd_proxy.CacheDataUsageForApps();
        }
    }

    public void showApAlertNotification()
    {
        // hideApAlertNotification calls cancelAll, so showing this alert also clears every other
        // notification this app has posted.
        hideApAlertNotification();

        // Set the info for the views that show in the notification panel.
        mNotification.when = 0;
        mNotiBuilder = mNotiBuilder.setContentTitle(mApAlertTitle).setContentText(mApAlertContent).setContentIntent(mContentIntent);
        // Builder.build() exists only from Jelly Bean on. Older releases need getNotification().
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            mNotification = mNotiBuilder.getNotification();
        else
            mNotification = mNotiBuilder.build();
        // Send the notification.
        mNM.notify(493608564, mNotification);
    }

    public void hideApAlertNotification()
    {
        if(mNM == null)
        {
            // The manager is fetched lazily, so hide can run before show has ever set mNM.
            mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }
        try
        {
            mNM.cancelAll();
        }
        catch (NullPointerException e)
        {
            MNDLog.e("MNDLOG_JAVA_SERVICE", "NullPointerException: " + e.getMessage());
        }
    }

    // true if the current user is the device owner (primary user)
    @SuppressLint("NewApi")
    static boolean isRunningAsOwner(Context context)
    {

        // Stays true on releases before API 17, where no user check is made.
        boolean isOwner = true;

        // Prior to Android 4.2, only the owner can be logged in
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            // O/S is 17 or 17+.
            UserHandle uh = android.os.Process.myUserHandle();
            UserManager um = (UserManager) context.getSystemService(USER_SERVICE);
            if (um == null) {
                // no user manager service, treat as not the owner
                isOwner = false;
            } else {
                // call will only work on SDK17 or newer
                long owner = um.getSerialNumberForUser(uh);
                // owner (aka primary user) is always zero
                if (0L != owner) {
                    // assume secondary user (aka guest)
                    isOwner = false;
                }
            }
        }

        return isOwner;
    }

    boolean shouldAndroidKeyStoreBeUsed()
    {
        boolean bUseKeyStore = false;
        // Reports false whenever there is no proxy.
        if (mnd_proxy != null)
            bUseKeyStore = mnd_proxy.shouldAndroidKeyStoreBeUsed();
        else
            MNDLog.e("MNDLOG_JAVA_SERVICE", "shouldAndroidKeyStoreBeUsed(), mnd_proxy is null!");

        return bUseKeyStore;
    }

    /**
     * Returns the text of the first child of the first sTag element. With no sTag element, it
     * falls back to eElement's own first child. Example: for <a><b>x</b></a>, tag "b" gives "x".
     * Tag "c" gives b's node value, which DOM defines as null for an element, so null can come
     * back as well as "".
     */
    private static String getTagValue(String sTag, Element eElement)
    {
        String sReturn = "";

        NodeList nodelist = eElement.getElementsByTagName(sTag);

        if((nodelist == null) || (nodelist.getLength() == 0))
        {
            Node nValue = eElement.getFirstChild();
            if(nValue != null)
            {
                sReturn = nValue.getNodeValue();
            }
        }
        else
        {
            Node nValue = nodelist.item(0);

            if(nValue != null)
            {

                NodeList nlList = nValue.getChildNodes();

                if(nlList != null)
                {
                    nValue = (Node) nlList.item(0);
                    if(nValue != null)
                    {
                        sReturn = nValue.getNodeValue();
                    }
                }
            }
        }

        return sReturn;
    }
}
