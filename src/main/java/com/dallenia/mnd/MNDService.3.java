package com.dallenia.mnd;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import com.dallenia.nwd.common.NWDFlavors;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Map;

/**
 * policyVersion and versionNumber are static, so they are shared process-wide and read "Not
 * Available" until their setters run.
 */
public class MNDService extends Service {
    static String policyVersion = "Not Available";
    static String versionNumber = "Not Available";

    // Map of extra key string => key type string
    private static final Map<String, String> m_mapValidExtrasKeys;

    MNDProxy mnd_proxy;
    private boolean coarseLocationPermissionGranted = false;
    private boolean fineLocationPermissionGranted = false;
    private String            mWisprSSID = "";

    /**
     * Changed only through setHeartbeatTicking. The service itself never flips it.
     */
    private boolean m_isHeartbeatTicking = false;

    NetWiseCredentialProvider getCredentialProvider() {
        NetWiseCredentialProvider cred_provider = null;
        if(mnd_proxy == null) {
            MNDLog.e("MNDLOG_JAVA_SERVICE", "getCredentialProvider(), mnd_proxy is null!");
        } else {
            cred_provider = mnd_proxy.getCredentialProvider();
        }
        return cred_provider;
    }
    LocationEventManager getLocationEventManager() {
        return mnd_proxy.getLocationEventManager();
    }
    LocationMobilityManager getLocationMobilityMgr() {
        LocationMobilityManager loc_mobility_mgr = null;
        if(mnd_proxy == null) {
            MNDLog.e("MNDLOG_JAVA_SERVICE", "getLocationMobilityMgr(), mnd_proxy is null!");
        } else {
            loc_mobility_mgr = mnd_proxy.getLocationMobilityMgr();
        }
        return loc_mobility_mgr;
    }

    public static String getPolicyVersion() {
        return MNDService.policyVersion;
    }

    public static String getSdkVersionNumber() {
        return MNDService.versionNumber;
    }

    public static void WriteExtrasToPreference(Intent i) {
        SharedPreferences prefs = SMSIMNDApplication.getContext().getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        boolean isDirty = false;
        // With a null intent or no extras, nothing is written.
        if (i != null && i.getExtras() != null)
        {
            for (String k : i.getExtras().keySet()) {
                // A value is stored only when its key is listed in m_mapValidExtrasKeys and its
                // exact runtime class name matches the listed type. For example, a Boolean sent
                // for a key listed as "java.lang.String" is rejected.
                if (m_mapValidExtrasKeys.containsKey(k)) {
                    Object val = i.getExtras().get(k);
                    if (val == null) {
                        Log.e("MNDLOG_JAVA_SERVICE", "WriteExtrasToPreference(): key '"+k+"' has null value");
                        continue;
                    }
                    Log.i("MNDLOG_JAVA_SERVICE", "[NWD-4614] WriteExtrasToPreference(): Writing "+k+" to prefs: "+val);
                    String ser = val.getClass().getName();
                    // Validate the type as well
                    if (ser.equals(m_mapValidExtrasKeys.get(k))) {
                        // Only String and Boolean values are persisted. Any other type named in
                        // the map is logged as unknown and skipped.
                        switch (ser) {
                            case "java.lang.String":
                                String sVal = (String) val;
                                ed.putString(k, sVal);
                                isDirty = true;
                                break;
                            case "java.lang.Boolean":
                                Boolean bVal = (Boolean) val;
                                ed.putBoolean(k, bVal);
                                isDirty = true;
                                break;
                            default:
                                Log.e("MNDLOG_JAVA_SERVICE", "WriteExtrasToPreference(): Unknown type " + ser + " for key " + k);
                        }
                    }
                    else {
                        Log.e("MNDLOG_JAVA_SERVICE", "WriteExtrasToPreference(): Type " + ser + " for key " + k + " does not match expected type " + m_mapValidExtrasKeys.get(k));
                    }
                } else {
                    Log.e("MNDLOG_JAVA_SERVICE", "WriteExtrasToPreference():  Unrecognized extra: '" + k + "'");
                }
            }
            // The editor is applied only when at least one value was put. apply() writes
            // asynchronously.
            if (isDirty) {
                ed.apply();
            }
        } // true case of if (i != null && i.getExtras() != null)
    }

    private static boolean isWhitelisted(Context context) {

        boolean bIsWhitelisted = false;

        // isIgnoringBatteryOptimizations exists only from API 23, so older devices always report
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);

            if (pm != null) {
                bIsWhitelisted = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            } else {
                Log.d("MNDLOG_JAVA_SERVICE", "isWhitelisted(): Failed to create PowerManager object - can't determine whitelist");
            }
        }
        Log.d("MNDLOG_JAVA_SERVICE", "isWhitelisted(): returning "+bIsWhitelisted);
        return bIsWhitelisted;
    }

    public static ComponentName StartService(Context c, Intent inIntent) {
        ComponentName startResult = null;
        Log.i("MNDLOG_JAVA_SERVICE", "[StartService] Enter: service = "+inIntent.getComponent());

        NetWiseConstants.ServiceState svcState = NetWiseConstants.ServiceState.UNKNOWN;
        SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
        svcState = appState.getServiceState();
        // While the previous instance is STOPPING, nothing is started now and null is returned. An
        // RTC_WAKEUP alarm broadcasts to StartupListener 15 seconds later instead.
        if (svcState == NetWiseConstants.ServiceState.STOPPING) {
            //if the service has been requested to stop to properly shut down, hold off starting it
            // again for 15 seconds
            Log.i("MNDLOG_JAVA_SERVICE", "[StartService] Skipping startService as previous instance is still shutting down");
            Log.i("MNDLOG_JAVA_SERVICE", "[StartService] Scheduling service start alarm for 15 seconds");
            final int SERVICE_STARTUP_DELAY = 15; // in seconds
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, SERVICE_STARTUP_DELAY);

            AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(c, StartupListener.class);
            // Request code 0 with no flags gives the same PendingIntent on every call, so a repeat
            // request while the service is still stopping replaces the pending alarm instead of
            // adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, 0);
            mgr.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pi);
        } else {
            boolean bRunForeground = false;
            SharedPreferences prefs = c.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // always remove before attempting the start so in case of failure, it's not left set from the previous
            // attempt
            ed.remove("RunForegroundService");
            // Clearing the flag before either start attempt means a failed start does not leave
            // the previous attempt's value behind.
            ed.apply();

            // Below Android O no background start limits apply, so bRunForeground stays false,
            // startService is used and the preference is stored as false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                //if whitelisted, try to start with startService
                if (isWhitelisted(c)) {
                    try {
                        Log.i("MNDLOG_JAVA_SERVICE", "StartService(): Calling startService "+inIntent.toString());
                        // From O on, startService for a background app can throw
                        // IllegalStateException. It is caught, and the start is retried as a
                        // foreground service.
                        startResult = c.startService(inIntent);
                        ed.putBoolean("RunForegroundService", false);
                        ed.apply();
                        Log.i("MNDLOG_JAVA_SERVICE", "StartService(): bRunForeground = false");
                        // The early return skips the later preference write and the second start
                        // attempt.
                        return startResult;
                    }
                    catch (SecurityException | IllegalStateException ex) {
                        Log.w("MNDLOG_JAVA_SERVICE", "StartService(): Exception caught trying to run service in background: "+ex.getMessage());
                        bRunForeground = true;
                    }
                }
                else {
                    bRunForeground = true;
                }
            }
            ed.putBoolean("RunForegroundService", bRunForeground);
            ed.apply();
            Log.i("MNDLOG_JAVA_SERVICE", "StartService(): bRunForeground = "+bRunForeground);

            if(bRunForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
                Log.i("MNDLOG_JAVA_SERVICE", "[StartService] Calling startForegroundService "+inIntent.toString());
                // A service started this way must call startForeground within the platform's time
                // limit, or the system stops it.
                startResult = c.startForegroundService(inIntent);
            }
            else {
                Log.i("MNDLOG_JAVA_SERVICE", "[StartService] Calling startService "+inIntent.toString());
                startResult = c.startService(inIntent);
            }
        }

        return startResult;
    }

    public String getWisprSSID() { return mWisprSSID; }

    public boolean isAppInForeground() {
        boolean ret = false;
        String sAppPackageName = getPackageName();
        String sCurrentForegroundPackageName = mnd_proxy.getForegroundApp();
        // equalsIgnoreCase returns false for a null argument, so an unknown foreground app counts
        // as not in foreground.
        if(sAppPackageName.equalsIgnoreCase(sCurrentForegroundPackageName)) {
            ret = true;
        }
        Log.i("MNDLOG_JAVA_SERVICE", "[isAppInForeground="+ret+"] AppName: "+sAppPackageName+", Current Foreground App: "+sCurrentForegroundPackageName );
        return ret;
    }
    public boolean isCoarseLocationPermissionGranted() {
        boolean bCurrentCoarseLocPermissionState = UtilityFuncs.getInstance(getApplicationContext())
                .isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION");
        // A broadcast goes out only when the fresh coarse value differs from the cached
        // fine-or-coarse flag. Only the coarse field is updated here.
        boolean bCurrentLocPermissionState = fineLocationPermissionGranted || coarseLocationPermissionGranted;
        // check if the same
        if (bCurrentCoarseLocPermissionState != bCurrentLocPermissionState) {
            MNDLog.v("MNDLOG_JAVA_SERVICE", "coarseLocationPermissionGranted: " + coarseLocationPermissionGranted);
            coarseLocationPermissionGranted = bCurrentCoarseLocPermissionState;
            // Notify of permission state change
            final Intent loc_intent = new Intent();
            loc_intent.setAction("com.dallenia.netwise.CURRENT_LOCATION_ON_OFF_STATE");
            loc_intent.putExtra("location_permission_state", bCurrentCoarseLocPermissionState);
            UtilityFuncs.SendBroadcast(getApplicationContext(), loc_intent);
        }
        return coarseLocationPermissionGranted;
    }
    public boolean isFineLocationPermissionGranted() {
        boolean bCurrentFineLocPermissionState = UtilityFuncs.getInstance(getApplicationContext())
                .isPermissionGranted("android.permission.ACCESS_FINE_LOCATION");
        // A broadcast goes out only when the fresh fine value differs from the cached
        // fine-or-coarse flag. Only the fine field is updated here.
        boolean bCurrentLocPermissionState = fineLocationPermissionGranted || coarseLocationPermissionGranted;
        // check if the same
        if (bCurrentFineLocPermissionState != bCurrentLocPermissionState) {
            MNDLog.v("MNDLOG_JAVA_SERVICE", "fineLocationPermissionGranted: " + fineLocationPermissionGranted);
            fineLocationPermissionGranted = bCurrentFineLocPermissionState;
            // Notify of permission state change
            final Intent loc_intent = new Intent();
            loc_intent.setAction("com.dallenia.netwise.CURRENT_LOCATION_ON_OFF_STATE");
            loc_intent.putExtra("location_permission_state", bCurrentFineLocPermissionState);
            UtilityFuncs.SendBroadcast(getApplicationContext(), loc_intent);
        }
        return fineLocationPermissionGranted;
    }
    public boolean isHeartbeatTicking() {
        return m_isHeartbeatTicking;
    }
    public boolean isLocationPermissionGranted() {
        // Because || short-circuits, the fine check and its broadcast run only when coarse is not
        // granted.
        return (isCoarseLocationPermissionGranted() || isFineLocationPermissionGranted());
    }
    public void setHeartbeatTicking(boolean heartbeatTicking) {
        this.m_isHeartbeatTicking = heartbeatTicking;
    }
    public static void setPolicyVersion(String pv) {
        MNDService.policyVersion = pv;
    }
    public static void setSdkVersionNumber(String sdkV) {
        MNDService.versionNumber = sdkV;
    }
    public static void CheckDatabase(Context context, String inDBName) {
        String dbFolderPath = context.getApplicationInfo().dataDir + "/databases";
        File folder = new File(dbFolderPath);
        if (!folder.exists()) {
            // mkdir creates only the last level of the path, so this relies on dataDir already
            // existing.
            if (!folder.mkdir()) {
                MNDLog.v("MNDLOG_JAVA_SERVICE", "CheckDatabase(): Failed to create directory!");
                return;
            }
        }
        String dbFilePath = dbFolderPath + "/" + inDBName;
        File outFile = new File(dbFilePath);
        // An existing database file is never overwritten. The copy happens only when the file is
        // absent.
        if (!outFile.exists()) {
            InputStream myInput = null;
            try {
                // first check in assets/.. then in res/raw/..
                myInput = context.getApplicationContext().getAssets().open(inDBName);
            } catch (IOException e) {
                try {
                    // Raw resource names carry no extension, so the name before the first dot is
                    // lowercased, e.g. "Foo.db" becomes "foo". A missing resource resolves to id
                    // 0, and opening it throws NotFoundException, which is caught below.
                    String [] dbNameSuffix = inDBName.split("\\.");
                    myInput = context.getResources().openRawResource(context.getResources().getIdentifier(
                            dbNameSuffix[0].toLowerCase(), "raw", context.getPackageName()));
                } catch (Resources.NotFoundException e1) {
                    MNDLog.e("MNDLOG_JAVA_SERVICE", "NotFoundException: " + e1.getMessage());
                    e.printStackTrace();
                    e1.printStackTrace();
                    return;
                }
            }
            //transfer bytes from the inputfile to the outputfile
            //open the output file
            OutputStream myOutput = null;
            try {
                myOutput = new FileOutputStream(dbFilePath);
            } catch (FileNotFoundException e) {
                MNDLog.e("MNDLOG_JAVA_SERVICE", "FileNotFoundException: " + e.getMessage());
                try {
                    myInput.close();
                } catch (IOException e1) {
                    MNDLog.e("MNDLOG_JAVA_SERVICE", "IOException: " + e1.getMessage());
                    e1.printStackTrace();
                }
                return;
            }
            // Transfer bytes
            byte[] buffer = new byte[1024];
            int length;
            try {
                // read returns -1 at end of stream. The loop also stops if a read returns 0.
                while ((length = myInput.read(buffer, 0, buffer.length)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
            } catch (IOException e) {
                MNDLog.e("MNDLOG_JAVA_SERVICE", "IOException: " + e.getMessage());
                e.printStackTrace();
            }
            // Flush and close errors are ignored so all three streams still get their close
            // attempt.
            try { myOutput.flush(); } catch (IOException e) {}
            try { myOutput.close(); } catch (IOException e) {}
            try { myInput.close(); } catch (IOException e) {}
        }
    }
    public static void CheckFile(Context context, String inFilename, Boolean bTagAsAsset) {
        CheckFile(context, inFilename, bTagAsAsset, false, "");
    }
    public static void CheckFile(Context context, String inFilename, Boolean bTagAsAsset, Boolean bOverwrite, String targetName) {

        // Only these five names are handled, matched case-insensitively. The on-disk path keeps
        // inFilename as given.
        switch (inFilename.toLowerCase()) {
            case "setup.xml":
            case "policy.mnd":
            case "dallenia_ks.bks":
            case "cacert.pem":
            case "dallenia_ks_creds.prop":
                File policyFile = new File(context.getApplicationInfo().dataDir + "/" + inFilename);
                // An existing file is left alone only when neither tagging nor overwrite is
                // requested. The Boolean arguments are unboxed here, so passing null throws
                // NullPointerException.
                if(policyFile.exists() && bTagAsAsset == false  && bOverwrite == false){
                    break;
                }
                InputStream myInput = null;
                try {
                    // first check in assets/.. then in res/raw/..
                    myInput = context.getApplicationContext().getAssets().open(inFilename);
                } catch (IOException e) {
                    try {
                        String [] setupFileNameSuffix = inFilename.split("\\.");
                        myInput = context.getResources().openRawResource(context.getResources().getIdentifier(
                                setupFileNameSuffix[0].toLowerCase(), "raw", context.getPackageName()));
                    } catch (Resources.NotFoundException e1) {
                        MNDLog.e("MNDLOG_JAVA_SERVICE", "NotFoundException: " + e1.getMessage());
                        e.printStackTrace();
                        e1.printStackTrace();
                        break;
                    }
                }
                //transfer bytes from the inputfile to the outputfile
                //open the output file
                String outFileName = context.getApplicationInfo().dataDir + "/";
                // An empty targetName means the output keeps inFilename, e.g. "setup.xml" goes to
                // dataDir/setup.xml.
                if(targetName.length() > 0) {
                    outFileName += targetName;
                }
                else {
                    outFileName += inFilename;
                }
                // A tagged copy is written as name + ".asset", e.g. dataDir/policy.mnd.asset. With
                // overwrite, the untagged file is deleted first, and any older .asset file is
                // always deleted before rewriting.
                if (bTagAsAsset) {
                    if (bOverwrite) {
                        File currentFile = new File(outFileName);
                        if (currentFile.exists()) {
                            if (currentFile.delete() == false) {
                                MNDLog.v("MNDLOG_JAVA_SERVICE", "CheckFile(): Failed to delete file!");
                            }
                        }
                    }
                    outFileName += ".asset";
                    File tagFile = new File (outFileName);
                    if (tagFile.exists()) {
                        if (tagFile.delete() == false) {
                            MNDLog.v("MNDLOG_JAVA_SERVICE", "CheckFile(): Failed to delete asset tagged file!");
                        }
                    }
                }
                OutputStream myOutput = null;
                try {
                    // FileOutputStream creates the file or truncates an existing one.
                    myOutput = new FileOutputStream(outFileName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    try { myInput.close(); } catch (IOException e1) { e1.printStackTrace(); }
                    break;
                }
                // Transfer bytes
                byte[] buffer = new byte[1024];
                int length = 0;
                int num_bytes = 0;
                try {
                    while ((length = myInput.read(buffer, 0, buffer.length)) > 0) {
                        num_bytes+=length;
                        myOutput.write(buffer, 0, length);
                        // limit file copy to 10 MB
                        if(num_bytes > 10485760) {
                            MNDLog.v("MNDLOG_JAVA_SERVICE", "CheckFile(): Failed to transfer bytes from " + inFilename + " to " + outFileName + ": 10MB limit was met!");
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try { myOutput.flush(); } catch (IOException e) {}
                try { myOutput.close(); } catch (IOException e) {}
                try { myInput.close(); } catch (IOException e) {}
                break;
            default:
                Log.v("MNDLOG_JAVA_SERVICE", "CheckFile() did not expect " + inFilename);
        }

    }

    public static Boolean DoLogging() {
        boolean dologging = false;
        MNDLog.mLogLevel = SetupConfigurationsHelper.GetTraceLevel();
        int nOverrideLevel = PolicyOverrides.GetInstance().getLogTraceLevel();
        // Only overrides from 0 to 5 are accepted. A negative value such as -1 keeps the level
        // from the setup configuration.
        if(nOverrideLevel >= 0 && nOverrideLevel <= 5) {
            Log.v("MNDLOG_JAVA_SERVICE", "Using tracelevel override");
            MNDLog.mLogLevel = nOverrideLevel;
        }
        Log.i("MNDLOG_JAVA_SERVICE", "tracelevel = " + MNDLog.mLogLevel);
        // These sample entries are emitted at every level, whatever the trace level.
        Log.e("MNDLOG_JAVA_SERVICE", "Test 'ERROR' Log Entry");
        Log.w("MNDLOG_JAVA_SERVICE", "Test 'WARN' Log Entry");
        Log.i("MNDLOG_JAVA_SERVICE", "Test 'INFO' Log Entry");
        Log.d("MNDLOG_JAVA_SERVICE", "Test 'DEBUG' Log Entry");
        Log.v("MNDLOG_JAVA_SERVICE", "Test 'VERBOSE' Log Entry");

        // Trace level 0 means no log file. Any higher level enables it.
        if(MNDLog.mLogLevel > 0) {
            dologging = true;
            Log.i("MNDLOG_JAVA_SERVICE", "MND will create a log file tracelevel = " + MNDLog.mLogLevel);
        }
        else
            Log.w("MNDLOG_JAVA_SERVICE", "MND log file will not be created since tracelvel = 0");

        return dologging;
    }

    /**
     * @return - boolean - default value to use for the NWD enabled flag for this build
     */
    public static boolean GetDefaultNWDEnabledValue() {
        boolean bDefValue = true;
        Context c = SMSIMNDApplication.getContext();
        NWDFlavors nwdFlavor = SMSIMNDApplication.getFlavor();
        // The default is false for the flavor families checked here and true for all others.
        if(nwdFlavor.isFlavorOfCricketFamily() || nwdFlavor.isFlavorCharterSDK() ) {
            bDefValue = false;
        }

        // bDefValue defaults to true in case of other product flavors
        Log.i("MNDLOG_JAVA_SERVICE", "GetDefaultNWDEnabledValue() returns " + " " + bDefValue + " for customer " + c.getString(ResourceMap.GetID("R.string.smsi_mnd_customer")));
        return bDefValue;
    }
}
