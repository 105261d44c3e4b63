package com.dallenia.mnd;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dallenia.analytics.Data.RxTxData;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import io.fabric.sdk.android.Fabric;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MNDService extends Service {
    private static final CharSequence mApAlertTickerText;
    private Notification.Builder mNotiBuilder;
    private NotificationManager mNM;
    private Notification mNotification;
    private PendingIntent mContentIntent;
    MNDProxy mnd_proxy;
    public NetworkStatistics m_NetworkStatistics = null;
    public NetworkStatisticsFactory m_NetworkStatisticsFactory = null;
    NWDUncaughtExceptionHandler m_UncaughtExceptionHandler = null;
    private Boolean mStartPending = false;
    private Boolean mStarted = false;
    private MNDServiceRunnable m_MainRunnable = null;
    private ToastRunnable m_ToastRunnable = null;
    
    
    /**
     * Runs once per instance: mStarted is set before any other work, so a later call returns early
     * even when this one stopped partway after a P2MSDK init failure.
     */
    private void CreateService()
    {
        if (mStarted) {
            MNDLog.v("MNDLOG_JAVA_SERVICE", "MND Service already created");
            return;
        }
        MNDLog.v("MNDLOG_JAVA_SERVICE", "Creating MND Service");
        mStarted = true;
        mStartPending = false;
        UpdateToastLevel();
        setWisprSSID();

        // Check and (re)start the mndd daemon through su when mnddsetup is installed
        if (isAppInstalled(getApplicationContext(), "com.dallenia.mnd.mnddsetup")) {
            DataOutputStream suCmdIn = null; 
            DataOutputStream mnddCmdIn = null; 
            DataInputStream suCmdOut = null; 

            try {

                // Check the process list
                final Process suProcess = new ProcessBuilder().command("su").redirectErrorStream(true).start();
                suCmdIn = new DataOutputStream(suProcess.getOutputStream()); 
                suCmdOut = new DataInputStream(suProcess.getInputStream()); 

                suCmdIn.writeBytes("ps -C mndd\n");         
                suCmdIn.writeBytes("exit\n");
                suCmdIn.flush();

                try {
                    
                    suProcess.waitFor();
                    // Only exit value 255 is treated as an su failure. Any other value goes on to
                    // parse the ps output.
                    if (suProcess.exitValue() != 255) // su passed 
                    {
                        // Parse the data
                        String mndd_pid = "";
                        Boolean bFound = false;             // mndd is running 
                        String line = "";

                        // We are looking for mndd process 
                        do
                        {
                            // Reads to end of stream, so every line is consumed. If several lines
                            // match, the pid from the last one is kept.
                            line = suCmdOut.readLine();

                            if ((line != null) &&
                                 (line.contains("/system/bin/mndd"))
                                )
                            {
                                bFound = true;      // mndd is running 
                                Pattern pPid = 
                                        Pattern.compile("^[^ ]+[ ]+([0-9]+).*");
                                Matcher mPid = pPid.matcher(line);

                                if (mPid.find())
                                {
                                    // Pid is in the second column
                                    mndd_pid = mPid.group(1);
                                }
                            }
                        } while(line != null);

                        // A second su session is opened whether or not mndd was found, because the
                        // start command below is always sent.
                        final Process mnddProcess = new ProcessBuilder().command("su").redirectErrorStream(true).start();
                        mnddCmdIn = new DataOutputStream(mnddProcess.getOutputStream()); 

                        if (bFound) {
                            // mndd is running, use su to stop it 
                            ToastMessage("Stopping Existing MNDD Process: " + mndd_pid, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                            MNDLog.v("MNDLOG_JAVA_SERVICE", "Stopping Existing MNDD Process:");
                            mnddCmdIn.writeBytes("kill " + mndd_pid + "\n");
                            // This pause runs on the calling thread between the kill and the start
                            // command. It gives the old process two seconds before the new one is
                            // launched.
                            Thread.sleep(2000L);
                            ToastMessage("Starting New MNDD Process", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                            MNDLog.v("MNDLOG_JAVA_SERVICE", "Starting New MNDD Process");
                        }
                        mnddCmdIn.writeBytes("/system/bin/mndd -d\n");
                        mnddCmdIn.writeBytes("exit\n");

                        mnddProcess.waitFor();
                        if (mnddProcess.exitValue() == 255)
                        {
                            // su failed to start mndd 
                            ToastMessage("Failed to start MNDD", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                            MNDLog.v("MNDLOG_JAVA_SERVICE", "Failed to start MNDD");
                        }
                        else
                        {
                            MNDLog.v("MNDLOG_JAVA_SERVICE", "Successfully started MNDD");
                        }
                    }
                } catch (final InterruptedException e) {
                    MNDLog.i("MNDLOG_JAVA_SERVICE", "InterruptedException: " + e.getMessage());
                } finally {
                    if (suCmdIn != null)
                        suCmdIn.close();

                    if (mnddCmdIn != null)
                        mnddCmdIn.close();

                    if (suCmdOut != null)
                        suCmdOut.close();
                }

            } catch (final IOException e) {
                MNDLog.i("MNDLOG_JAVA_SERVICE", "IOException: " + e.getMessage());
            } finally {
                if (suCmdIn != null) {
                    try {
                        suCmdIn.close();
                    } catch (IOException e) {
                        MNDLog.i("MNDLOG_JAVA_SERVICE", "IOException: " + e.getMessage());
                    }
                }

                if (mnddCmdIn != null) {
                    try {
                        mnddCmdIn.close();
                    } catch (IOException e) {
                        MNDLog.i("MNDLOG_JAVA_SERVICE", "IOException: " + e.getMessage());
                    }
                }

                if (suCmdOut != null) {
                    try {
                        suCmdOut.close();
                    } catch (IOException e) {
                        MNDLog.i("MNDLOG_JAVA_SERVICE", "IOException: " + e.getMessage());
                    }
                }
            }
        }
        
        m_NetworkStatisticsFactory = new NetworkStatisticsFactory();  
        
        // Get Network Statistics object 
        m_NetworkStatistics = m_NetworkStatisticsFactory.CreateNetworkStatistics("HTC");
        
        // Save the Total Bytes to shared preference
        if (NetworkStatisticsHTCEVO4G.SetTotalRxTxToSharedPreference(null, getApplicationContext(), "Service") == false)
        {
            MNDLog.e("MNDLOG_JAVA_SERVICE", "[NWD_2305][ERROR] SetTotalRxTxToSharedPreference Fails !!!");      
        }

        // Save the MOBILE Bytes to shared preference..
        if (NetworkStatisticsHTCEVO4G.SetMobileRxTxToSharedPreference(null, getApplicationContext(), "Service") == false)
        {
            MNDLog.e("MNDLOG_JAVA_SERVICE", "[NWD_2305][ERROR] SetMobileRxTxToSharedPreference Fails !!!..Save Total Bytes to Mobile untill the new Mobile Total avilable");
            
           /*
           WiFi Traffic is Total Minus Mobile. 
           If saving the mobile bytes failed, the last saved total bytes are stored as the mobile bytes instead.
            */
            RxTxData baseTotalRxTx  = NetworkStatisticsHTCEVO4G.GetTotalRxTxFromSharedPreference(getApplicationContext());
            
            // The fallback applies only when both saved counters are positive. WiFi traffic is
            // total minus mobile, so with a saved total of Rx 5000 stored as the mobile baseline
            // of 5000, WiFi is counted from zero at this point.
            if (  (baseTotalRxTx != null) &&
                    ((baseTotalRxTx.RxBytes > 0) && (baseTotalRxTx.TxBytes > 0))
                    
                    )
            {
                baseTotalRxTx.nType = 0;
                
                if (NetworkStatisticsHTCEVO4G.SetMobileRxTxToSharedPreference(baseTotalRxTx, getApplicationContext(), "Service") == false)
                {
                    MNDLog.e("MNDLOG_JAVA_SERVICE", "[NWD_2305][ERROR] SetMobileRxTxToSharedPreference Fails !!!. This will break WiFi Data calculation !!!");
                    
                }
            }
        }
        
        // Create the NWDUncaughtExceptionHandler object and set it as the default uncaught exception handler 
        m_UncaughtExceptionHandler = new NWDUncaughtExceptionHandler();
        
        //Sets the max threshold for uncaught exception restarts
        m_UncaughtExceptionHandler.SetAppMaxRestartCount(SetupConfigurationsHelper.GetAllowedServiceRestartForUncaughtExceptions());
        
        //Assign the NWDUncaughtExceptionHandler to be the default uncaught exception handler.
        m_UncaughtExceptionHandler.Init(this);
        
        // Set the reference of the NWDUncaughtExceptionHandler in the Application object to
        // allow the m_UncaughtExceptionHandler to be used throughout the application.
        SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
        appState.setNWDUncaughtExceptionHandler(m_UncaughtExceptionHandler);
        MNDLog.v("MNDLOG_JAVA_SERVICE", "MNDLOG_JAVA_NWDEXCEPTION_HANDLER:- Created   NWDUncaughtExceptionHandler and set as DefaultUncaughtExceptionHandler");
        
		MNDLog.v("MNDLOG_JAVA_SERVICE", "Executing  new MNDProxy");
        // The proxy must exist before it is handed to the P2MSDK wrapper and before init() runs.
        mnd_proxy = new MNDProxy(this, null);
        
        // Pass reference to use in P2MSDK
        P2MSDK_wrapper.getInstance().setMNDProxy(mnd_proxy);

        // Once the OOBE open profile exists, post message 12 to the main handler after 15 seconds
        SharedPreferences prefs = this.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        if(prefs != null && prefs.getBoolean("OOBEOpenProfileCreated", false)) {
            m_MainRunnable.m_handler.sendEmptyMessageDelayed(12, 15000L);
        }

        Log.v("MNDLOG_JAVA_SERVICE", "Calling P2MSDK_wrapper.init()");
        boolean initResult = P2MSDK_wrapper.getInstance().init(this);
        // On failure the service stops itself and returns. The remaining setup (bootstrap, enable
        // state, observers) is skipped, and mStarted stays true.
        if(initResult != true) {
            // Init failed: flag a pending restart and stop this service
            SetPendingServiceRestart();
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(this.getPackageName(), MNDService.class.getName()));
            serviceIntent.setAction(MNDService.class.getName());
            MNDLog.v("MNDLOG_JAVA_SERVICE", "CreateService(): Executing context.stopService(serviceIntent), for P2MSDK init failure");
            this.stopService(serviceIntent);
            return;
        }

        // This is the detection of the setup wizard
        if(ApplicationMonitor.isSetupProcessRunning(this) == true) {
            Log.d("MNDLOG_JAVA_SERVICE", "Setup wizard activity detected");

            // Our setup process is running, but we might not have connectivity

            int g_nComparisonInterval = 1;

            boolean fConnected = false;
            NetworkInfo wwan = UtilityFuncs.GetActiveNetworkInfo(this);
            if((wwan != null) && wwan.isConnected()) {
                fConnected = true;
            }

            int nRetry = 0;

            // Polls once a second. The first check runs before the loop, and the loop gives up
            // after the 46th sleep (nRetry reaches 46), about 46 seconds, blocking this thread the
            // whole time.
            for(; fConnected == false; ) {
                try {
                    // g_nComparisonInterval is in seconds; 1 gives a 1000 ms sleep.
                    Thread.sleep(g_nComparisonInterval * 1000);
                } catch(InterruptedException e) {
                    MNDLog.i("MNDLOG_JAVA_SERVICE", "InterruptedException: " + e.getMessage());
                }

                wwan = UtilityFuncs.GetActiveNetworkInfo(this);
                if((wwan != null) && wwan.isConnected()) {
                    fConnected = true;
                }

                ++nRetry;

                if(nRetry > 45) {
                    Log.d("MNDLOG_JAVA_SERVICE", "Exceeded retry count waiting for connecitivty");
                    break;
                }

            }

            if(fConnected) {
                Log.d("MNDLOG_JAVA_SERVICE", "Connectivity detected after retry: " + nRetry);
            }

            Log.v("MNDLOG_JAVA_SERVICE", "Calling P2MSDK_wrapper.bootstrap()");
            // Bootstrap runs whether or not connectivity was found.
            P2MSDK_wrapper.getInstance().bootstrap(this);
        }

        // Check the enable status from the preferences (1 = enabled, 2 = disabled)
        boolean is_nwd_enabled = prefs.getBoolean("mnd_enabled", GetDefaultNWDEnabledValue());
        P2MSDK_wrapper.getInstance().updateEnabledState(is_nwd_enabled ? 1 : 2);
        
        m_UncaughtExceptionHandler.SetDebugBuildFlag(mnd_proxy.isDebugBuild());

		MNDLog.v("MNDLOG_JAVA_SERVICE", "Executing  mnd_proxy.go()");

        // Stays empty unless the SDK flavor is in use.
        String host_app_version = "";
        if(SMSIMNDApplication.getFlavor().isFlavorSDK()) {
            host_app_version = getHostApplicationVersion();
        }
        String mnd_version_name = GetVersionName();

        // Initialize Crashlytics for the non-SDK flavor
        try {
            if( !SMSIMNDApplication.getFlavor().isFlavorSDK() ) {
               Log.d("MNDLOG_JAVA_SERVICE", "[NWD_4935] Initializing." );
               Fabric.with(this, new Crashlytics());
            }
        } catch ( Exception e ) {
           Log.e("MNDLOG_JAVA_SERVICE", e.getMessage());
        }

        // go() runs before the observers are started below. Each observer is null-checked, and a
        // missing one is logged but does not stop the others.
        mnd_proxy.go(mnd_version_name, host_app_version);
        setSdkVersionNumber(mnd_version_name);
        setPolicyVersion(com.dallenia.mnd.MNDProxy.getPolicyVersion());

        if(mnd_proxy.m_policy_file_observer != null) {
            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Executing  mnd_proxy.m_policy_file_observer.startWatching()");
            mnd_proxy.m_policy_file_observer.startWatching();
        } else {
            MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "Skipping Executing  mnd_proxy.m_policy_file_observer.startWatching()");
        }
        if(mnd_proxy.m_policy_file_observer_policy != null) {
            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Executing mnd_proxy.m_policy_file_observer_policy.startWatching()");
            mnd_proxy.m_policy_file_observer_policy.startWatching();
        } else {
            MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "Skipping Executing  mnd_proxy.m_policy_file_observer_policy.startWatching()");
        }
        if(mnd_proxy.m_policy_file_observer_download != null) {
            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Executing  mnd_proxy.m_policy_file_observer_download.startWatching()");
            mnd_proxy.m_policy_file_observer_download.startWatching();
        } else {
            MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "Skipping Executing  mnd_proxy.m_policy_file_observer_download.startWatching()");
        }
        if(mnd_proxy.m_mnd_file_observer_download != null) {
            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Executing  mnd_proxy.m_mnd_file_observer_download.startWatching()");
            mnd_proxy.m_mnd_file_observer_download.startWatching();
        } else {
            // Unlike the three checks above, a missing download observer for mnd is logged at
            // verbose level.
            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Skipping Executing  mnd_proxy.m_mnd_file_observer_download.startWatching()");
        }

        MNDLog.v("MNDLOG_JAVA_SERVICE", "SMSI MND Service Started");

    }
    
    /**
     * True only when isServiceRunning returns a component name for the logging service.
     */
    private boolean IsLoggingServiceRunning()
    {
        MNDLog.v("MNDLOG_JAVA_SERVICE", "IsLoggingServiceRunning(): Enter");
        
        Boolean bFound = false;

        // Check whether the logging service is running
        ComponentName svcName = isServiceRunning(this, "com.dallenia.mnd.LoggingService");

        if (svcName != null)
        {
               // Found the running service
            bFound = true;
        }

        MNDLog.v("MNDLOG_JAVA_SERVICE", "IsLoggingServiceRunning(): returning: " + bFound);

        return bFound;
    }
    
    
    @SuppressWarnings("unused")
	/**
     * Used for starting the toast
     * @param m - message to be displayed
     * @param nDuration - 1 for Toast LONG length or 0 for Short length
     */
    private void ToastMessage(String m, int nDuration) {

        MNDLog.v("MNDLOG_JAVA_SERVICE", "Toast Message is " + m);

        //All toast calls are handled in the toast runnable thread.
        m_ToastRunnable.Toast(m);
    }

    /**
     * Builds the access point alert notification and the intent that opens the system Wi-Fi
     * network picker.
     */
    private void createApAlertNotification() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotiBuilder = new Notification.Builder(getApplicationContext());

        int icon = ResourceMap.GetID("R.drawable.smsi_mnd_stat_wifi_available");
        mNotiBuilder = mNotiBuilder.setAutoCancel(true).setSmallIcon(icon).setTicker(mApAlertTickerText).setNumber(0).
                setDefaults(Notification.DEFAULT_LIGHTS);

        // Notification.Builder.build() exists only from API 16, so older releases use
        // getNotification().
        if (android.os.Build.VERSION.SDK_INT < 16) 
            mNotification = mNotiBuilder.getNotification(); 
        else 
            mNotification = mNotiBuilder.build();  

        mContentIntent = PendingIntent.getActivity(this, 0, new Intent(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK), 0);
    }
}
