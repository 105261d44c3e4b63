/*
 * Receives broadcasts that carry automation commands and serves them only when the "magicword"
 * extra equals a fixed string; any other broadcast gets result code 3 and is aborted. Most
 * commands are handed to a static MNDService reference that is set through SetMNDService and
 * cleared through ClearMNDService. When that reference is null, a command either fails with result
 * code 4, falls back to starting, stopping or clearing the app directly, or is ignored. The copy
 * and export commands first prepare the external "MND" folder before the service runs the command.
 * SHUTDOWN and RESUME also write "mnd_enabled" to shared preferences and report the new state to
 * P2MSDK_wrapper.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.permissions.PermissionsHelper;

import java.io.File;

public final class ServiceManagerSecure extends BroadcastReceiver
{
    private static final String LOGTAG = "MNDLOG_JAVA_SVCMGRSEC";
    /**
     * Matched with TextUtils.equals, so this branch compares safely even when the action is null.
     */
    private static final String EXPORT_POLICY_ACTION = "EXPORT_POLICY_FILE";

    /**
     * Static so every receiver instance sees the service registered through SetMNDService. It is
     * null before registration and after ClearMNDService, and most branches below test it before
     * use.
     */
    private static MNDService m_MNDService = null;
    
    /**
     * Result codes set here are 0 for a handled SHUTDOWN or RESUME, 3 for a wrong or missing magic
     * word, and 4 when a command needs the service but it is not registered. Some branches set no
     * code at all.
     */
    public void onReceive(Context context, Intent intent) 
    {
        // A missing extra leaves this default, which fails the length test below, so the broadcast
        // takes the rejecting branch at the end.
        String magicWord = "";
        String packageName = "";

        if(intent.hasExtra("magicword"))
        {
            // getStringExtra can return null when the extra holds another type, which is why the
            // magic-word test checks for null first.
            magicWord = intent.getStringExtra("magicword");
        }
        else
        {
            MNDLog.d(LOGTAG, "[NWD_3044] magicword is NOT included.");
        }

        if(intent.hasExtra("packagename"))
        {
            packageName = intent.getStringExtra("packagename");
        }
        else
        {
            MNDLog.d(LOGTAG, "[NWD_3044] packagename is NOT included.");
        }
        
        String action = intent.getAction();

        // Only callers that supply the matching magic word are served.
        if(magicWord != null && magicWord.length() > 0 && magicWord.contentEquals("{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}"))
        {
            // These actions are all passed unchanged to the service, which reads the action
            // itself. abortBroadcast then keeps lower-priority receivers of an ordered broadcast
            // from seeing the command.
            if(action.equals("GET_BUILD_INFO") || action.equals("GET_BSID_LIST") || action.equals("GET_MOBILITY_STATE") || 
                    action.equals("GET_CREDENTIALS") || action.equals("SET_CREDENTIALS") || action.equals("NEW_BSID") || 
                    action.equals("GET_MCCMNC_LIST") || action.equals("NEW_MCCMNC") || action.equals("MOBILITY_CHANGE") || 
                    action.equals("GET_BLACKLIST_AP_LIST") || action.equals("ROAMING_CHANGE") || action.equals("BATTERY_CHANGE") ||                    
                    action.equals("ENABLE_CDMA_AUTH_BROADCAST") ||
                    action.equals("DISABLE_CDMA_AUTH_BROADCAST") || 
                    action.equals("com.dallenia.netwise.REQUEST_POLICY_SETTINGS_FOR_WIFI") ||
                    action.equals("com.dallenia.mnd.action.SERVICE_STATUS"))
            {
                
                if(m_MNDService != null)
                {
                    MNDLog.v(LOGTAG, "onReceive(), action = " + action);
                    m_MNDService.HandleAutomationAPIBroadcastIntent(this, context, intent);
                }
                else
                {
                    setResultCode(4);
                }
                abortBroadcast();
            }
            else if(action.equals("COPY_NETWORKS_DB_FILE"))
            {
                MNDLog.v("ServiceManagerSecure", "copyNetworksDB");
                        
                if(m_MNDService != null)
                {
                    // The destination is prepared here, so an older networks.db copy in the MND
                    // folder is deleted before the service handles the command. This branch sets
                    // no result code and does not abort the broadcast.
                    setupNetworkDBCopy();
                    m_MNDService.HandleAutomationAPIBroadcastIntent(this, context, intent);
                }
            }
            else if(action.equals("EXPORT_EVENTS_LOG_FILE")) // handled by the service as a decrypt request
            {
                MNDLog.v("ServiceManagerSecure", "decryptFile");
                
                if(m_MNDService != null)
                {
                    // Prepares eventsCopy.log and licenseEventsCopy.log in the MND folder before
                    // the action is renamed.
                    setupExportFiles();
                    // The service receives the renamed action, so it runs its decrypt handling for
                    // this request.
                    intent.setAction("DECRYPT_EVENTS_LOG_FILE");
                    m_MNDService.HandleAutomationAPIBroadcastIntent(this, context, intent);
                } 
                else 
                {
                    setResultCode(4);
                }

                abortBroadcast();
            }
            else if(action.equals("COPY_BOINGO_DB_FILE"))
            {
                MNDLog.v("ServiceManagerSecure", "copyBoingoDB");
                        
                if(m_MNDService != null)
                {
                    setupBoingoDBCopy();
                    m_MNDService.HandleAutomationAPIBroadcastIntent(this, context, intent);
                }
            }
            else if(action.equals("CLEAR_DATA_AND_STOP"))
            {
                if(m_MNDService != null)
                {
                    m_MNDService.HandleAutomationAPIBroadcastIntent(this, context, intent);
                }
                else 
                {
                    // With no service registered, the application singleton clears the app data
                    // itself, so the command still takes effect.
                    SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
                    appState.clearApplicationData();
                }
                abortBroadcast();
            }
            else if(action.equals("RESTART_SERVICE"))
            {
                // Set the reason for restart.
                String strPackageName = "com.dallenia.EMCS";
                String strRestartReason = "Service Restart";
                
                // A non-empty "packagename" extra replaces the default restart source. The source
                // and the "Service Restart" reason are recorded before the service is restarted or
                // started.
                if (packageName != null && packageName.length() > 0)
                    strPackageName = packageName;
                
                NWDUncaughtExceptionHandler.SetAppRestartSourceAndReason(context, strPackageName, strRestartReason);

                if (m_MNDService != null)
                {
                    m_MNDService.HandleAutomationAPIBroadcastIntent(this, context, intent);
                }
                else 
                {
                    // The intent names the service class explicitly, so the start goes to this
                    // package's MNDService only.
                    Intent serviceIntent = new Intent();
                    serviceIntent.setComponent(new ComponentName(context.getPackageName(), "com.dallenia.mnd.MNDService"));
                    serviceIntent.setAction("com.dallenia.mnd.MNDService");
    
                    MNDLog.v("MNDLOG_JAVA_ServiceManagerSecure", "Executing context.startService(serviceIntent)");            
                    MNDService.StartService(context,  serviceIntent);
                }

                abortBroadcast();
            }
            else if(action.equals("SHUTDOWN"))
            {
                Log.v("MNDLOG_JAVA_ServiceManagerSecure", "@emg ServiceManagerSecure SHUTDOWN");
                // Message what 5 goes through the service's messenger. The log text describes it
                // as asking Netwise Monitor to unhook. A RemoteException is only printed, and the
                // shutdown steps below still run.
                if (m_MNDService != null && m_MNDService.mMessenger != null)
                {
                    Message msg = Message.obtain(null, 5, 0, 0);
                    
                    try 
                    {
                        Log.v("MNDLOG_JAVA_ServiceManager", "@emg asking Netwise Monitor to unhook");
                        m_MNDService.mMessenger.send(msg);
                    } 
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // update MND disabled state in shared prefs.
                SharedPreferences muiPrefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                // commit writes synchronously, so "mnd_enabled" is already false on disk when the
                // service is stopped. MODE_MULTI_PROCESS asks other processes to reload the file.
                SharedPreferences.Editor editor = muiPrefs.edit();
                editor.putBoolean("mnd_enabled", false);
                editor.commit();
                // stop MND service.
                if (m_MNDService != null)
                    m_MNDService.SetDelayedServiceStop(1000);
                else
                {
                    // With no registered service, stopService targets the same explicit component
                    // that RESUME and RESTART_SERVICE start.
                    Log.w("MNDLOG_JAVA_ServiceManagerSecure", "@emg ServiceManagerSecure SHUTDOWN: m_MNDService == null");

                    Intent serviceIntent = new Intent();
                    serviceIntent.setComponent(new ComponentName(context.getPackageName(), "com.dallenia.mnd.MNDService"));
                   serviceIntent.setAction("com.dallenia.mnd.MNDService");

                    MNDLog.v("MNDLOG_JAVA_ServiceManagerSecure", "@emg ServiceManagerSecure SHUTDOWN :- Executing context.stopService(serviceIntent), for permissions activity completed");            
                    
                    context.stopService(serviceIntent);
                }

                // update service state, notify UI the MND service is stopped.
                P2MSDK_wrapper.getInstance().updateEnabledState(2);
                
                // Result code 0 reports a handled shutdown to the sender whether or not a service
                // was registered.
                setResultCode(0);
                abortBroadcast();
            }
            else if(action.equals("RESUME"))
            {
                // RESUME does not check m_MNDService. It always writes the preferences and starts
                // the service.
                Log.v("MNDLOG_JAVA_ServiceManagerSecure", "@emg ServiceManagerSecure RESUME");
                // update MND enabled state in shared prefs.
                SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("mnd_enabled", true);
                
                // The restart source and reason are written straight into the same preference edit
                // as "mnd_enabled". All three values are saved by the single commit below.
                String strPackageName = "com.dallenia.EMCS";
                String strRestartReason = "Service Resume";
                
                if (packageName != null && packageName.length() > 0)
                    strPackageName = packageName;

                edit.putString("AppLastRestartSource", strPackageName);
                edit.putString("AppLastRestartReason", strRestartReason);
                edit.commit();
                // start MND service.
                Intent serviceIntent = new Intent();
                serviceIntent.setComponent(new ComponentName(context.getPackageName(), "com.dallenia.mnd.MNDService"));
               serviceIntent.setAction("com.dallenia.mnd.MNDService");

                MNDLog.v("MNDLOG_JAVA_ServiceManagerSecure", "@emg ServiceManagerSecure RESUME :- Executing context.startService(serviceIntent)");            
                MNDService.StartService(context,  serviceIntent);

                // update service state, notify UI the MND service is started.
                P2MSDK_wrapper.getInstance().updateEnabledState(1);
                
                // Result code 0 reports success once the start has been requested; it does not
                // wait for the service to come up.
                setResultCode(0);
                abortBroadcast();
            }
            else if(action.equals("SIMULATION_REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS"))
            {
                // Without a service this registration request is only logged, but the broadcast is
                // still aborted.
                if( m_MNDService != null )
                    m_MNDService.HandleAutomationAPIBroadcastIntent(this, context, intent);
                else
                    MNDLog.v("MNDLOG_JAVA_ServiceManagerSecure", "Ignore REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS since m_MNDService has not been started!");
                
                abortBroadcast();
            }
            else if( action.equals( "THROW_NULL_POINTER_EXCEPTION" ) )
            {
                MNDLog.v("ServiceManagerSecure", "THROW_NULL_POINTER_EXCEPTION");
                
                // Passed to the service only when it is registered. The broadcast is neither
                // aborted nor given a result code.
                if( m_MNDService != null )
                    m_MNDService.HandleAutomationAPIBroadcastIntent(this, context, intent);
            }
            else if (action.equals("com.dallenia.mnd.action.START_ANALYTICS")
                    || action.equals("com.dallenia.mnd.action.STOP_ANALYTICS")
                    || action.equals("com.dallenia.mnd.action.START_QOS")
                    || action.equals("com.dallenia.mnd.action.STOP_QOS"))
            {
                // These four actions go to SystemActionListener with false, whether or not the
                // service is registered, and the broadcast is not aborted.
                SystemActionListener.getInstance().ForwardIntent(intent, false);
            }
            else if (TextUtils.equals(action, EXPORT_POLICY_ACTION)) {
                MNDLog.v(LOGTAG, "[onReceive()] Attempting to export policy.mnd file.");
                PermissionsHelper helper = PermissionsHelper.getInstance();
                // The export runs only with storage permission. No result code is set either way.
                boolean isGranted = helper.isStoragePermissionGranted();
                if (isGranted) {
                    exportPolicyFile();
                } else {
                    MNDLog.v(LOGTAG, "[onReceive()] Storage permission is not granted - policy.mnd will not be exported.");
                }
            }
        }
        else
        {
            // Wrong or missing magic word: result code 3, and abortBroadcast stops the command
            // from reaching other receivers of an ordered broadcast.
            setResultCode(3);
            abortBroadcast();
        }
    }

    /**
     * Copies policy.mnd from the app's data directory to MND/<package name>/policy.mnd under
     * external storage. checkDestFile creates that folder and deletes any earlier copy. Its result
     * is not checked, so the copy is attempted even if that step failed.
     */
    private void exportPolicyFile() {
        File src = new File(SMSIMNDApplication.getContext().getApplicationInfo().dataDir, "policy.mnd");
        File destFile = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "MND" + File.separator + SMSIMNDApplication.getContext().getPackageName(), "policy.mnd");
        boolean exists = src.exists();
        if (exists) {
            checkDestFile(destFile.getParentFile(), destFile);
            UtilityFuncs.copyFile(src, destFile);
            MNDLog.v(LOGTAG, "[exportPolicyFile()] successfully exported policy.mnd.");
        } else {
            MNDLog.v(LOGTAG, "[exportPolicyFile()] could not find " + src.getAbsolutePath());
        }
    }

    /**
     * Stores the service so that onReceive can forward commands to it.
     */
    public static void SetMNDService(MNDService mndService)
    {
        m_MNDService = mndService;
    }

    /**
     * Clearing sends later commands to the null-service paths in onReceive.
     */
    public static void ClearMNDService()
    {
        m_MNDService = null;
    }

    /**
     * Only prepares the copy of databases/networks.db to the external MND folder; the service does
     * the copying. Failures are logged and not returned, so the caller forwards the command
     * regardless.
     */
    private void setupNetworkDBCopy()
    {
        String sourcePath = SMSIMNDApplication.getContext().getApplicationInfo().dataDir+"/databases/";
        String sourceDB = sourcePath  + "networks.db";
        String destPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MND/";
        String destDB = destPath + "networks.db";
        
        File destPathF = new File(destPath);
        File sourceFile = new File(sourceDB);
        File destFile = new File(destDB);
                
        if(!checkDestFile(destPathF, destFile))
            MNDLog.v("MNDLOG_JAVA", "copyNetworksDB setupNetworkDBCopy returned false for checkDestFile");
        
        if(!checkSourceFile(sourceFile))
            MNDLog.v("MNDLOG_JAVA", "copyNetworksDB setupNetworkDBCopy checkSourceFile returned false");
    }

    private void setupBoingoDBCopy()
    {
        // The source is wagsdk/data/def.xml under the files directory, and the copy is named
        // boingo.xml in the MND folder.
        String sourcePath = SMSIMNDApplication.getContext().getFilesDir().getAbsolutePath() + "/wagsdk/data/";
        String sourceDB = sourcePath  + "def.xml";
        String destPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MND/";
        String destDB = destPath + "boingo.xml";

        File destPathF = new File(destPath);
        File sourceFile = new File(sourceDB);
        File destFile = new File(destDB);
                
        if(!checkDestFile(destPathF, destFile))
            MNDLog.v("MNDLOG_JAVA", "copyBoingoDB setupBoingoDBCopy returned false for checkDestFile");
        
        if(!checkSourceFile(sourceFile))
            MNDLog.v("MNDLOG_JAVA", "copyBoingoDB setupBoingoDBCopy checkSourceFile returned false");
    }

    /**
     * Both log copies share one destination folder. The second checkDestFile finds the folder
     * already made and only deletes its own target file. All four results are ignored.
     */
    private void setupExportFiles()
    {
        String sourcePath = SMSIMNDApplication.getContext().getApplicationInfo().dataDir+"/";
        String eventsLog = sourcePath  + "events.log";
        String licenceLog = sourcePath  + "license_events.log";
        String destPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MND/";
        String eventsCpyLog = destPath + "eventsCopy.log";
        String licenceEventsCpyLog = destPath + "licenseEventsCopy.log";

        File eventsLogF = new File(eventsLog);
        File licenceLogF = new File(licenceLog);
        File destPathF = new File(destPath);
        File eventsLogCpyF = new File(eventsCpyLog);
        File licenceEventsCpyF = new File(licenceEventsCpyLog);

        checkDestFile(destPathF, eventsLogCpyF);
        checkSourceFile(eventsLogF);
        checkDestFile(destPathF, licenceEventsCpyF);
        checkSourceFile(licenceLogF);
    }

    /**
     * Returns true exactly when the file exists. The log text says exportEventsLog for every
     * caller.
     */
    private boolean checkSourceFile(File srcFile)
    {
        boolean result = true;
        
        if(!srcFile.exists())
        {
            MNDLog.v("MNDLOG_JAVA", "exportEventsLog source file does not exist: "+srcFile.getPath());
            result=false;
        }
        
        return result;
    }

    /**
     * Returns true only when the folder exists or was just created and the target file is absent
     * or was deleted. For example, a missing folder whose mkdirs fails returns false. An existing
     * folder with an existing target that cannot be deleted also returns false.
     */
    private boolean checkDestFile(File destPath, File dstFile)
    {
        boolean result = false;
        
        // Short-circuit order means mkdirs is attempted only when the folder is missing. When it
        // fails, the target file is never checked and the result stays false.
        if (!destPath.exists() && !destPath.mkdirs())
            MNDLog.v("MNDLOG_JAVA", "checkDestFile fatal error - destination directory not created: "+destPath.getPath());
        else      
        if (!dstFile.exists() || dstFile.delete()) 
            result = true;
            
        return result;
    }
}
