package com.dallenia.mnd;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import com.dallenia.eulastamper.SmartUtils;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Android service that holds the MNDProxy engines. Its public helpers read policy settings through
 * mnd_proxy and return false or skip the work while those settings are not available.
 */
public class MNDService extends Service {
    private MNDServiceRunnable m_MainRunnable = null;
    MNDProxy mnd_proxy;
    String versionName = "";

    /**
     * The uri argument is a package name. Returns true only when the package manager knows that
     * package.
     */
    static public boolean isAppInstalled(Context application, String uri) {
        try {
            PackageManager pm = application.getPackageManager();
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static boolean extractFileFromPolicyZipArchive(String FileName, String OutputDir) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        ZipFile policyZipArchive = null;
        boolean retValue = false;

        Context context = SMSIMNDApplication.getContext();
        ApplicationInfo applicationspec = context.getApplicationInfo();
        String szDataDir = applicationspec.dataDir;
        if (OutputDir != null && OutputDir.length() > 0) {
            // With OutputDir "x" and FileName "a.txt", the output path becomes
            // "<dataDir>/x/a.txt". A null or empty OutputDir writes straight into the data
            // directory.
            szDataDir += "/" + OutputDir;
        }

        try {
            // The archive is always read from the data directory itself; OutputDir only changes
            // where the entry is written.
            policyZipArchive = new ZipFile(applicationspec.dataDir + "/policy.mnd");
            ZipEntry fileEntry = policyZipArchive.getEntry(FileName);
            // A missing entry returns false without creating an output file.
            if (fileEntry == null) {
                MNDLog.e("MNDLOG_JAVA_SERVICE", "extractFileFromPolicyZipArchive(): policy.mnd does not contain " + FileName);
            } else {
                inputStream = policyZipArchive.getInputStream(fileEntry);
                // The target directory is not created here. If it is missing, the constructor
                // throws, the catch logs it, and the method returns false.
                fileOutputStream = new FileOutputStream(szDataDir + "/" + FileName);

                byte[] tempBuffer = new byte[1024];
                int length = 0;
                while ((length = inputStream.read(tempBuffer)) > 0) {
                    fileOutputStream.write(tempBuffer, 0, length);
                }

                retValue = true;
            }
        } catch (Exception e) {
            MNDLog.e("MNDLOG_JAVA_SERVICE", "extractFileFromPolicyZipArchive(), failed due to exception: " + e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                } catch (IOException e) {
                    MNDLog.w("MNDLOG_JAVA_SERVICE", "extractFileFromPolicyZipArchive(), fileOutputStream.flush() failed due to exception: " + e.getMessage());
                }
                try {
                    // A failed close turns the result false even though all bytes were copied, so
                    // callers only see true for a fully closed file.
                    fileOutputStream.close();
                } catch (IOException e) {
                    // The extracted file is only reported as written once it was closed successfully
                    retValue = false;
                    MNDLog.w("MNDLOG_JAVA_SERVICE", "extractFileFromPolicyZipArchive(), fileOutputStream.close() failed due to exception: " + e.getMessage());
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    MNDLog.w("MNDLOG_JAVA_SERVICE", "extractFileFromPolicyZipArchive(), inputStream.close() failed due to exception: " + e.getMessage());
                }
            }
            if (policyZipArchive != null) {
                try {
                    policyZipArchive.close();
                } catch (IOException e) {
                    MNDLog.w("MNDLOG_JAVA_SERVICE", "extractFileFromPolicyZipArchive(), policyZipArchive.close() failed due to exception: " + e.getMessage());
                }
            }
        }
        return retValue;
    }

    public static ComponentName isServiceRunning(Context context, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service the system will report.
        final List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);

        // Only the class name is compared, not the package, and the first running match is
        // returned. Returns null when none matches.
        if (runningServices.size() > 0) {
            for (int i = 0; i < runningServices.size(); i++) {
                ActivityManager.RunningServiceInfo service = runningServices.get(i);
                ComponentName componentName = service.service;
                if (componentName.getClassName().equals(serviceClassName)) {
                    return componentName;
                }
            }
        }
        return null;
    }

    public boolean CanExecuteActiveThroughputCheck(String szSSID) {
        // Returns false until policy settings are ready.
        if (mnd_proxy.m_policysettingseng.ArePolicySettingsReady()) {
            WiFiEngine wifiEngine = ((WiFiEngine) mnd_proxy.m_wifieng);

            return wifiEngine.CanExecuteActiveThroughputCheck(szSSID).bExecuteActiveThroughputCheck;
        } else {
            return false;
        }
    }

    public boolean EnableAllDisabledUserProfiles(boolean bCheckRegistrationStatus) {
        Log.v("MNDLOG_JAVA_SERVICE", "[NWD_3558]Executing EnableAllDisabledUserProfiles(" + bCheckRegistrationStatus + ")");
        // Returns false when the proxy is missing or policy settings are not ready yet.
        if (mnd_proxy != null) {
            if (mnd_proxy.m_policysettingseng.ArePolicySettingsReady()) {
                WiFiEngine wifiEngine = ((WiFiEngine) mnd_proxy.m_wifieng);
                return wifiEngine.EnableAllDisabledUserProfiles(bCheckRegistrationStatus, false);
            }
        }
        return false;
    }

    public void CheckCreateOOBEOpenConfig() {
        // MODE_MULTI_PROCESS lets other processes of the app see the "OOBEOpenProfileCreated"
        // flag.
        SharedPreferences sp = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        final boolean bOOBEOpenProfileCreated = sp.getBoolean("OOBEOpenProfileCreated", false);
        // This runs at most once across processes. The flag is only set after a non-empty network
        // name was found, so an empty name is retried on a later call.
        if ((ApplicationMonitor.isSetupProcessRunning(this)) && (!bOOBEOpenProfileCreated)) {
        	MNDLog.d("MNDLOG_JAVA_SERVICE", "OOBE Setup Wizard Detected");
            String sOOBEOpenNetwork = SetupConfigurationsHelper.GetOOBEOpenNetwork();
            if (!TextUtils.isEmpty(sOOBEOpenNetwork)) {
                P2MWifiManager p2mWifiManager = new P2MWifiManager(this);
                p2mWifiManager.updateOrCreateWifiConfiguration(-1, sOOBEOpenNetwork, P2MSDK_wrapper.SECURITY.OPEN, null, null, false);

                if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("OOBEOpenProfileCreated", true);
                    editor.commit();
                }

                // The message is delayed by 10000 ms, that is 10 seconds.
                m_MainRunnable.m_handler.sendEmptyMessageDelayed(12, 10000L);
            }
        }
    }

    public String GetVersionName() {
        try {
            // The SDK flavor reports NWD_SDK_VERSION from manifest metadata. If that is absent or
            // empty, the package versionName is used instead.
            if (SMSIMNDApplication.getFlavor().isFlavorSDK()) {
                ApplicationInfo appInfo = 
                    getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                   versionName = appInfo.metaData.getString("NWD_SDK_VERSION");
                   if ((versionName != null) && (versionName.length() > 0))
                       return versionName;
                }                
            }
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // On failure the method returns whatever the versionName field last held, which is ""
            // until a lookup succeeds.
            MNDLog.w("MNDLOG_JAVA_SERVICE", "Could not get versionName from Manifest: " + e.getMessage());
        }

        return versionName;
    }

    private String getHostApplicationVersion() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MNDLog.v("MNDLOG_JAVA_SERVICE", "PackageManager.NameNotFoundException " + e.getMessage());
            versionName = "";
        }
        return versionName;
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public String GetVersionCode() {
        String versionCode = "";
        try {
            if (SMSIMNDApplication.getFlavor().isFlavorSDK()) {
                ApplicationInfo appInfo = 
                    getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                   int vCode = appInfo.metaData.getInt("NWD_SDK_VERSIONCODE");
                   versionCode = Integer.toString(vCode);
                   if ((versionCode != null) && (versionCode.length() > 0))
                       return versionCode;
                }                
            }
            versionCode = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            MNDLog.w("MNDLOG_JAVA_SERVICE", "Could not get versionCode from Manifest: " + e.getMessage());
        } catch (NullPointerException e) {
            MNDLog.w("MNDLOG_JAVA_SERVICE", "Could not get versionCode from Manifest: " + e.getMessage());
        }

        return versionCode;
    }

    public boolean DetectCarrierSIM() {
        boolean bRetValue = false;
        int m_SIMState = UtilityFuncs.GetPhoneState(this, "getSimState");
        SharedPreferences sp = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        if ((mnd_proxy != null) && (mnd_proxy.m_policysettingseng != null)) {
            if (mnd_proxy.m_policysettingseng.m_bEnableCarrierMCCMNC) {
                if (m_SIMState != TelephonyManager.SIM_STATE_ABSENT) {
                    String szNetworkOperator = UtilityFuncs.ReadPhoneState(this, "getNetworkOperator");
                    String szSimOperator = UtilityFuncs.ReadPhoneState(this, "getSimOperator");
                    String szMCC = "";
                    String szMNC = "";

                    MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] SIM_STATE: " + m_SIMState + ", simOperator: " + szSimOperator + ", networkOperator: " + szNetworkOperator);

                    // A SIM operator such as "310260" splits into MCC "310" and MNC "260". A null
                    // or short value leaves both empty, and that never matches, because a policy
                    // with both values empty has already returned above.
                    if ((szSimOperator != null) && (szSimOperator.length() > 3)) {
                        szMCC = szSimOperator.substring(0, 3);
                        szMNC = szSimOperator.substring(3);

                        MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Device MCC: " + szMCC + ", Device MNC: " + szMNC);
                    }

                    String szCarrierMCC = mnd_proxy.m_policysettingseng.m_CarrierMCC;
                    String szCarrierMNC = mnd_proxy.m_policysettingseng.m_CarrierMNC;
                    MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Carrier MCC: " + szCarrierMCC + ", Carrier MNC: " + szCarrierMNC);

                    // Returning here skips both the match and the delayed stop, so the service
                    // keeps running.
                    if (szCarrierMCC.isEmpty() && szCarrierMNC.isEmpty()) {
                        MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Skipping Carrier SIM Detected check because the policy defined MCC/MNC values are empty!");
                        return bRetValue;
                    }

                    // The policy values are stored before the comparison, so they are saved
                    // whether or not the SIM matches.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("carrierMCC", szCarrierMCC);
                    editor.putString("carrierMNC", szCarrierMNC);
                    editor.commit();

                    if (szMCC.equals(szCarrierMCC) && szMNC.equals(szCarrierMNC)) {
                        MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] The SIM card on the device matches the MCC/MNC specified in the policy!");
                        return true;
                    }
                    MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] SIM MCC/MNC on the device does not match MCC/MNC defined in the policy");
                } else {
                    MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] No SIM detected on the device");
                }

                // The stop is only scheduled once policy settings are ready. Before that, a
                // mismatch or a missing SIM is only logged, and the method still returns false.
                if (mnd_proxy.m_policysettingseng.ArePolicySettingsReady()) {
                    SetDelayedServiceStop(5000);
                    MNDLog.v("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Sending request to stop service due to DetectCarrierSIM returning false");
                } else {
                    MNDLog.v("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Delay sending request to stop service due to DetectCarrierSIM returning false");
                }
            } else {
                MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Skipping Carrier SIM Detected check because the option is disabled in the policy!");
            }
        } else {
            MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Skipping Carrier SIM Detected check because mnd_proxy.m_policysettingseng is null!");
        }
        return bRetValue;
    }

    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        boolean isLocationEnabled = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // If the setting is not found, locationMode stays 0, which equals LOCATION_MODE_OFF,
            // so location is reported as disabled.
            isLocationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Older releases count location as enabled when any provider is listed.
            isLocationEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return isLocationEnabled;
    }

    public String GetTimeStamp() {
        long unixtimestamp = System.currentTimeMillis();
        Date unix_date = new Date(unixtimestamp);
        // Produces local time with milliseconds, e.g. "yyyy-MM-dd HH:mm:ss.SSS". A new formatter
        // is built on each call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(unix_date);
    }

    public void HandleAPIBroadcastIntent(ServiceManager serviceManager, Context context, Intent intent) {
        String intentaction = intent.getAction();
        MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- ENTER MNDService::HandleAPIBroadcastIntent intent = " + intentaction);
        switch (intentaction) {
        case "DISABLE_WIFI_NETWORK":
            if ((mnd_proxy != null) && (mnd_proxy.m_wifieng != null)) {
                try {
                    // The network is only disabled when the captive portal policy asks for it on
                    // failure. Any exception is logged, so the remaining broadcast handling is not
                    // interrupted.
                    if (mnd_proxy.m_policysettingseng.captivePortalData.m_DisableNetworkOnFailure) {
                        String ssidName = intent.getStringExtra("ssid");
                        WifiManager m_wAccessPointManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        int networkId = SmartUtils.getNetworkId(ssidName);
                        MNDLog.i("MNDLOG_JAVA_SERVICE", "DISABLE_WIFI_NETWORK calling disableNetwork for ssid: " + ssidName + " network Id: " + networkId);
                        ((WiFiEngine) (mnd_proxy.m_wifieng)).disableNetwork(m_wAccessPointManager, networkId);
                    }
                } catch (Exception e) {
                    MNDLog.i("MNDLOG_JAVA_SERVICE", "DISABLE_WIFI_NETWORK exception: " + e.getMessage());
                }
            } else {
                MNDLog.v("MNDLOG_JAVA_SERVICE", "Unable to call ClearHotspotDatabase since mnd_proxy or m_wifieng are null");
            }
            break;
        case "RESET_CAPTIVE_PORTAL_CREDENTIALS":
		if ((mnd_proxy != null) && (mnd_proxy.m_wifieng != null)) {
                WiFiEngine wifiEngine = ((WiFiEngine) mnd_proxy.m_wifieng);
                wifiEngine.ClearHotspotDatabase();
            } else {
                MNDLog.v("MNDLOG_JAVA_SERVICE", "Unable to call ClearHotspotDatabase since mnd_proxy or m_wifieng are null");
            }
            break;
        case "com.dallenia.netwise.ACTION_KPI_CAPTIVE_PORTAL_ANALYTICS":
        {
            if(mnd_proxy != null) {
                mnd_proxy.reportCaptivePortalAnalytics(intent);
            }
            break;
        }
        case "SMART_WEBVIEW_ACTIVITY_FINISHED":
            MNDLog.w("MNDLOG_JAVA_SERVICE", "[NWD-2012][NWD-3426] Handle SMART_WEBVIEW_ACTIVITY_FINISHED");
            SystemActionListener systemActionListener = SystemActionListener.getInstance();
            if (systemActionListener != null) {
                systemActionListener.ForwardIntent(intent, false);
            } else {
                MNDLog.w("MNDLOG_JAVA_SERVICE", "[NWD-2012][NWD-3426] SMART_WEBVIEW_ACTIVITY_FINISHED: systemActionListener is null");
            }
            break;
        default:
            break;
        }
    }

}
