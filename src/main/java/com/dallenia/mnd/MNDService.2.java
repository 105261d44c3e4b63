package com.dallenia.mnd;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts NWD only after a chain of checks passes: API level, no pending restart, owner account,
 * EULA reminder, enabled preference, setup wizard state and readiness. Each failed check stops
 * this startId.
 */
public class MNDService extends Service {
MNDProxy mnd_proxy;
private String mInstallCustomerId = "";
private int mInstallPriority = 0;
private NWDMultiInstallationReceiver mMultiInstallationReceiver = null;
private Boolean mStartPending = false;
private Boolean mStarted = false;
private MNDServiceRunnable m_MainRunnable = null;
private Thread m_MainRunnableThread = null;
private ToastRunnable m_ToastRunnable = null;
private Thread m_ToastRunnableThread = null;
private Boolean m_bPendingServiceRestart = false;
@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent is null when the system restarts this sticky service, so extras are logged
        // only when present.
        if(intent!=null && intent.getExtras()!=null)
        {
            Log.i("MNDLOG_JAVA_SERVICE", "Received start id " + startId + ": " + intent.getExtras());
        }

/*
 * Verify some criteria are met.
*/
        // API Level Check
        if (Build.VERSION.SDK_INT < 18) {
            Log.v("MNDLOG_JAVA_SERVICE","onStartCommand(): API Level " + Build.VERSION.SDK_INT + " is below 18.  OS is not supported.  Abort.");
            MNDService.this.stopSelfResult(startId);
            return (START_STICKY_COMPATIBILITY);
        }

        Log.v("MNDLOG_JAVA_SERVICE","Android Executing onStartCommand()");
        Log.v("MNDLOG_JAVA_SERVICE","getPackageName() returned: " + getPackageName());

        // Check for pending service stop/restart request before initializing onStart()

        if (m_bPendingServiceRestart==true) {
            Log.v("MNDLOG_JAVA_SERVICE","Pending service stop detected");
            MNDService.this.stopSelfResult(startId);
            return (START_STICKY_COMPATIBILITY);
        } 

        // Owner account only
        if (isRunningAsOwner(this) == false) {
            Log.v("MNDLOG_JAVA_SERVICE", "NWD not running with Owner account");
            MNDService.this.stopSelfResult(startId);
            return (START_STICKY_COMPATIBILITY);
        }

        // Query the enabled state of our setup wizard component, if it exists.
        int SetupWizState = -1;
        PackageManager pm = getPackageManager();
        ComponentName name = new ComponentName(MNDService.this, MNDSettingsWiz.class);

        Intent settingsWizIntent = new Intent();
        settingsWizIntent.setComponent(name);

        if ((pm.resolveActivity(settingsWizIntent,Intent.MATCH_DEFAULT_ONLY)) != null)
          {
            SetupWizState = pm.getComponentEnabledSetting(name);
          }
        Log.d("MNDLOG_JAVA_SERVICE", "getComponentEnabledSetting = " + SetupWizState);

        boolean bSystemInstall = UtilityFuncs.IsSystemInstall(getApplicationContext());


        SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        WriteExtrasToPreference(intent);
        
        long reminderTime = prefs.getLong("EulaReminderTime", -1);
        if(reminderTime != -1){
          // Set the reminder alarm if the time is still ahead, otherwise show the reminder alert now
          Calendar cal = Calendar.getInstance();
          if(reminderTime>cal.getTimeInMillis())
          {
      	    // Whole minutes, truncated: a reminder 150000 ms ahead gives 2, and anything under
      	    // 60000 ms gives 0.
      	    int reminderAlarmMinutes = (int)((reminderTime - cal.getTimeInMillis())/(60*1000));
	        Log.i("MNDLOG_JAVA_SERVICE", "[NWD-675] onStartCommand() - calling setEULAReminderAlarm()..reminderAlarmMinutes = "+reminderAlarmMinutes);
          NwdAppUtility.setEULAReminderAlarm(getApplicationContext(),reminderAlarmMinutes);
          }
          else
          {
            // Close the EULA and show the reminder alert
        	UtilityFuncs.SendBroadcast(this, new Intent("close_nwd_eula"));

    	    String app_name = getString(this.getApplicationInfo().labelRes);
    	    Intent dialogIntent = new Intent(MNDService.this, MNDGenericAlert.class);
  			dialogIntent.setComponent(new ComponentName(getPackageName(), "com.dallenia.mnd.MNDGenericAlert"));
  			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  			dialogIntent.putExtra("EulaReminder", true);
  			dialogIntent.putExtra("title",app_name);
  			dialogIntent.putExtra("messageText",SetupConfigurationsHelper.GetEULAReminderText());
  			dialogIntent.putExtra("dismissText","Settings");
    	    UtilityFuncs.StartActivity(this, dialogIntent);  
    	    
    	    //incrementReminderCount
            int count = prefs.getInt("EulaReminderCount", 0);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("EulaReminderCount", count+1);
            // The reminder time is removed in the same commit as the count increment, so the alert
            // is not shown again on the next start.
            ed.remove("EulaReminderTime"); //removing EULAReminderTime after using it
            ed.commit();
            
          }
        }

/*
 * Kick off NWD.
 */
        Log.i("MNDLOG_JAVA_SERVICE", "MNDService::onStartCommand(): mnd_enabled=" +
                prefs.getBoolean("mnd_enabled", GetDefaultNWDEnabledValue()));
/*
 * Start NWD if not disabled by user.
 */
        mInstallCustomerId = SetupConfigurationsHelper.GetInstallCustomerID();
        mInstallPriority = SetupConfigurationsHelper.GetInstallPriority();
        // When mnd_enabled is unset, it counts as enabled for a system install or when
        // GetDefaultNWDEnabledValue returns true.
        if (prefs.getBoolean("mnd_enabled", bSystemInstall|| GetDefaultNWDEnabledValue()) == false) {
            // Announce the disabled state and stop
            Log.v("MNDLOG_JAVA_SERVICE", "MNDSettings_mnd_enabled_Tracking -MNDSettings::SETTINGS_CHANGED: -MND disabled ,<from executing prefs.getBoolean('mnd_enabled', true)>");
            Log.v("MNDLOG_JAVA_SERVICE", "MNDSettings_mnd_enabled_Tracking -Sending SETTINGS_CHANGED intent: MND disabled");
            Log.v("MNDLOG_JAVA_SERVICE", "MNDSettings_mnd_enabled_Tracking -MNDService::onStartCommand :- Sending dallenia.mnd.action.SETTINGS_CHANGED intent.MNDSuspended value is" + " true");
        Intent settingsIntent = new Intent();
            settingsIntent.setAction("dallenia.mnd.action.SETTINGS_CHANGED");
            settingsIntent.putExtra("MNDSuspended", true);
            UtilityFuncs.SendStickyBroadcast(MNDService.this, settingsIntent);

        // Publishes this install as disabled under its customer id, so other installs sharing that
        // id see it as off. An empty id gives the bare action prefix.
        Intent stickyIntent = new Intent("dallenia.mnd.action.MULTI_INSTALLATION_" + mInstallCustomerId);
        stickyIntent.putExtra("packagename", this.getPackageName());
        stickyIntent.putExtra("priority", mInstallPriority);
        stickyIntent.putExtra("mnd_enabled", false);
        UtilityFuncs.SendStickyBroadcast(this, stickyIntent);
        Log.d("MNDLOG_JAVA_SERVICE", "[NWD-4208] onStartCommand(): stickyIntent = " + this.getPackageName() + ", " + mInstallPriority + ", " + "false");

            
            // Notify the SDK.
            if ((UtilityFuncs.getInstance(this)).isPermissionGranted(android.Manifest.permission.READ_PHONE_STATE)
		    && !P2MSDK_wrapper.isStub()) {
			if (P2MSDK_wrapper.getInstance().init(MNDService.this)) {
				P2MSDK_wrapper.getInstance().updateEnabledState(2);
			}
		}

        	// When an opt-out still has to be reported, the service stays alive (START_STICKY) to
        	// post message 13 to the main handler. The hasMessages check keeps a repeated start
        	// from queuing it twice.
        	if(prefs.getBoolean("REPORT_OPT_OUT", false)){
                Log.d("MNDLOG_JAVA_SERVICE","[NWD-2876]Launching NWD Service just for reporting user action to opt out.");
                if(!m_MainRunnable.m_handler.hasMessages(13))
                	m_MainRunnable.m_handler.sendEmptyMessage(13);
                SystemActionListener.getInstance().stopListening();
                return (START_STICKY);	
        	}
            else{
            	MNDService.this.stopSelfResult(startId);
            	return (START_STICKY_COMPATIBILITY);
            }
            
        }

        Log.v("MNDLOG_JAVA_SERVICE","MNDSettings::SETTINGS_CHANGED: -MND enabled ,<from executing prefs.getBoolean('mnd_enabled', true)>");

        // Cricket family only: wait for the setup wizard flow to complete
        if (SMSIMNDApplication.getFlavor().isFlavorOfCricketFamily() == true) {
            Log.d("MNDLOG_JAVA_SERVICE","OEM: check launcher and wizard activity running");
            // Only system installs are gated on the wizard state. DEFAULT means not yet run, so
            // exit. ENABLED means still showing, so go home and exit. DISABLED without an accepted
            // EULA relaunches UserAcceptance in setup-wizard mode. -1 (no wizard) without an
            // accepted EULA waits for the OEM to launch it.
            if ( (bSystemInstall == true) && (SetupWizState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) )
            {
                Log.d("MNDLOG_JAVA_SERVICE","Our setup wizard activity has not been run.  Exit");
                MNDService.this.stopSelfResult(startId);
                return (START_STICKY_COMPATIBILITY);
            }
            else if ( (bSystemInstall == true) && (SetupWizState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) )
            {
                Log.d("MNDLOG_JAVA_SERVICE","Our setup wizard activity is active.  Exit");
                
                UtilityFuncs.StartActivity(this, new Intent(Intent.ACTION_MAIN, null)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                MNDService.this.stopSelfResult(startId);
                return (START_STICKY_COMPATIBILITY);
            }
            else if (  (bSystemInstall == true) && (SetupWizState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) )
            {
                if (prefs.getBoolean("EULA_Accepted",false) == false)
                {
                    // Our setup wizard has been run, but is not active.  We have not been accepted (flow was dismissed?)
                    Log.d("MNDLOG_JAVA_SERVICE","Our setup wizard activity was shown, but dismissed.  Launching normal EULA activity");
                    Intent dialogIntent = new Intent("com.dallenia.mnd.UserAcceptance");
                    dialogIntent.setComponent(new ComponentName(getPackageName(), "com.dallenia.mnd.UserAcceptance"));
    		        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		        dialogIntent.addFlags(8388608);
    			    dialogIntent.putExtra("run-as-setupwiz", true);
                    UtilityFuncs.StartActivity(this, dialogIntent);
                    MNDService.this.stopSelfResult(startId);
                    return (START_STICKY_COMPATIBILITY);
                }
            }
            else if ( (bSystemInstall == true) && (SetupWizState == -1) )
            {
                if (prefs.getBoolean("EULA_Accepted",false) == false)
                {
                    Log.d("MNDLOG_JAVA_SERVICE","Our EULA has not yet been launched by OEM");
                    MNDService.this.stopSelfResult(startId);
                    return (START_STICKY_COMPATIBILITY);
                }
            }
        }

        // Sprint only, on the first start after settings were shown but before any EULA version is
        // recorded: announce the service as not suspended.
        if (( prefs.getString("ShownEulaVersion", "").compareTo("") == 0) && prefs.getBoolean("SettingsDisplayed", false) &&
            (mStarted == false) && SMSIMNDApplication.getFlavor().isFlavorSprint())
        {
            Log.v("MNDLOG_JAVA_EULA", "MNDService::onStartCommand :- Sending dallenia.mnd.action.SETTINGS_CHANGED intent. MNDSuspended value is" + " false");
            Log.v("MNDLOG_JAVA_SERVICE", "Sending SETTINGS_CHANGED intent: MND enabled");
            Intent settingsIntent = new Intent();
            settingsIntent.setAction("dallenia.mnd.action.SETTINGS_CHANGED");
            settingsIntent.putExtra("MNDSuspended", false);
            UtilityFuncs.SendStickyBroadcast(MNDService.this, settingsIntent);
        }

        // If it's ok to call StartNWD, do so.
        if ((mStarted == false) && (mStartPending == false)) {
            // Not ready yet, so retry through StartupListener in 5 seconds. The same intent,
            // request code and flags give back the same PendingIntent, so a repeat call replaces
            // the pending alarm rather than adding one.
            if (m_MainRunnable.isReadyForStart == false) {
                Log.v("MNDLOG_JAVA_SERVICE", "MNDService::onStartCommand :- Not ready to start");

                // Try again in five seconds.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, 5);

                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(MNDService.this, StartupListener.class);
                PendingIntent pi = PendingIntent.getBroadcast(MNDService.this, 0, i, 0);
                mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                return (START_STICKY);
            }

/*
 * If this install requires a customerID and priority to work, do that now.        
        */
            if(mInstallCustomerId.isEmpty()){
            Log.v("MNDLOG_JAVA_SERVICE", "[NWD-289] Skipping the logic for multiple NWD installation since customer ID is <blank> or missing in setup.xml.");
                StartNWD();
            } else {
                Log.v("MNDLOG_JAVA_SERVICE", "[NWD-289] '" + this.getPackageName() + "' has customer id = " + mInstallCustomerId + " and priority = " + mInstallPriority);
            
            mMultiInstallationReceiver = new NWDMultiInstallationReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("dallenia.mnd.action.MULTI_INSTALLATION_" + mInstallCustomerId);
            // registerReceiver returns the last sticky MULTI_INSTALLATION broadcast for this
            // customer id, and the receiver is handed it too. Only when no install has published
            // one yet does this install publish its own package, priority and enabled state.
            Intent stickyIntent = MNDService.this.registerReceiver(mMultiInstallationReceiver, filter);
            if (stickyIntent == null)
            {
                Intent multipleInstallationIntent = new Intent("dallenia.mnd.action.MULTI_INSTALLATION_" + mInstallCustomerId);
                multipleInstallationIntent.putExtra("packagename", this.getPackageName());
                multipleInstallationIntent.putExtra("priority", mInstallPriority);
                multipleInstallationIntent.putExtra("mnd_enabled", prefs.getBoolean("mnd_enabled", true));
                UtilityFuncs.SendStickyBroadcast(MNDService.this, multipleInstallationIntent);
                Log.d("MNDLOG_JAVA_SERVICE", "[NWD-4208] onStartCommand(): stickyIntent = " + this.getPackageName() + ", " + mInstallPriority + ", " + "true");
            }
            }
        }
        return (START_STICKY);
    }
    /**
     * Teardown order: wait for the main thread, release the proxy and listener, stop mndd, clear
     * mnd_running, optionally clear app data, wait for the toast thread, then mark the state
     * STOPPED and maybe schedule a restart.
     */
    private void onDestroyHelper()
    {
        String toastMessage = "";

    // Wait for main runnable thread
    if (m_MainRunnableThread != null) {
        if (m_MainRunnableThread.isAlive()) {
            m_MainRunnable.SetFinished();
            // Waits up to about 20 seconds (20 sleeps of 1000 ms). An interrupt is logged and the
            // loop keeps going.
            int nRetry = 0;
            while (m_MainRunnableThread.isAlive()) {
                try {
                    nRetry++;
                    if (nRetry > 20) {
                        Log.e("MNDLOG_JAVA_SERVICE", "[onDestroyHelper()] TIMEOUT waiting for m_MainRunnableThread to finish");
                        break;
                    }
                    Log.i("MNDLOG_JAVA_SERVICE", "[onDestroyHelper()] ...waiting for m_MainRunnableThread to finish");
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Log.w("MNDLOG_JAVA_SERVICE", "[onDestroyHelper()] Caught InterruptedException!");
                } catch (Exception ex) {
                    Log.w("MNDLOG_JAVA_SERVICE", "[onDestroyHelper()] Caught Exception!");
                    ex.printStackTrace();
                }
            }

            try {
                Log.i("MNDLOG_JAVA_SERVICE", "[onDestroyHelper()] Calling m_MainRunnableThread.join()");
                // join() has no timeout, so if the loop above gave up, this blocks until the
                // thread ends.
                if(m_MainRunnableThread.isAlive()) 
                  m_MainRunnableThread.join();
                else
                  Log.w("MNDLOG_JAVA_SERVICE", "[onDestroyHelper()][0][NWD_342] m_MainRunnableThread.isAlive() returns false" );
            } catch (InterruptedException ex) {
                Log.w("MNDLOG_JAVA_SERVICE", "[onDestroyHelper()] Caught InterruptedException!");
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.w("MNDLOG_JAVA_SERVICE", "[onDestroyHelper()] Caught Exception!");
                ex.printStackTrace();
            }
        } else {
           Log.w("MNDLOG_JAVA_SERVICE", "[onDestroyHelper()][1][NWD_342] m_MainRunnableThread.isAlive() returns false" );
        }
        m_MainRunnableThread = null;
    }

    // MNDProxy object - release
        P2MSDK_wrapper.getInstance().setMNDProxy(null);
        mnd_proxy = null;


		SystemActionListener.releaseInstance();

        // If mnddsetup is installed, stop a running mndd process
        Log.i ("MNDLOG_JAVA_SERVICE", "Checking if mnddsetup is installed");
        if (isAppInstalled(getApplicationContext(), "com.dallenia.mnd.mnddsetup") == true) {
           String line = null;
           String mndd_pid = "";
           DataOutputStream os = null;
           DataInputStream is = null;

           try {
              // Runs ps through su with stderr merged into stdout, so the read loop sees both.
              // Output is read only after the shell exits.
              ProcessBuilder pb = new ProcessBuilder()
                   .command("su")
                   .redirectErrorStream(true);
              Process pro = pb.start();
              os = new DataOutputStream(pro.getOutputStream());
              is = new DataInputStream(pro.getInputStream());

              /* Capture the current running mndd pid */
              os.writeBytes("ps -C mndd\n");
              os.writeBytes("exit\n");
              os.flush();
              
              try {
                 /* Parse the output if we get something */
                 pro.waitFor();
              
                 if (pro.exitValue() != 0xff) {
                    Boolean bMNDDProcessRunning = false;
                    do {
                       line = is.readLine();
                       if (null != line) {
                          if (line.contains("/system/bin/mndd")) { 
                             bMNDDProcessRunning = true;
                             // Takes the second whitespace-separated column as the pid, so "root
                             // 1234  1 ... /system/bin/mndd" yields "1234". If several lines
                             // mention mndd, the last match wins.
                             Pattern psCommandPattern = Pattern.compile("^[^ ]+[ ]+([0-9]+).*");
                             Matcher commandMatch = psCommandPattern.matcher(line);
                             if (commandMatch.find()) {
                                mndd_pid = commandMatch.group(1);
                             }
                          }
                       }
                    } while (null != line);
      
                    // The kill goes through a separate su shell and is written only when a mndd
                    // line was found.
                    ProcessBuilder processBuilder = new ProcessBuilder()
                           .command("su")
                           .redirectErrorStream(true);
                           Process process = processBuilder.start();
                           DataOutputStream killOs = new DataOutputStream(process.getOutputStream());
                    if (bMNDDProcessRunning) {
                       toastMessage = "Stopping Existing MNDD Process: ";
                       toastMessage += mndd_pid;
                       ToastMessage(toastMessage, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                       MNDLog.v("MNDLOG_JAVA_SERVICE","Stopping Existing MNDD Process:");
                       killOs.writeBytes("kill " + mndd_pid + "\n");
                    }
                 }
              } catch(InterruptedException ex) {
              } finally {
                 if (os != null)
                    os.close();
                 if (is != null)
                    is.close();
              } 
           } catch (IOException e) {
              /* su could not be run */
           } finally {
              if (os != null) {
                 try {
                    os.close();
                 } catch (IOException e2) {
                    /* Ignore failure since we have no solution for it */
                 }
              }
              if (is != null) {
                 try {
                    is.close();
                } catch (IOException e2) {
                    /* Ignore failure since we have no solution for it */
                 }
              }
           }
        }

        // Reset any saved preference.
        SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor ed = prefs.edit();
        // commit writes synchronously, so other processes using this multi-process file see
        // mnd_running false once this returns.
        ed.putBoolean("mnd_running", false);
        ed.commit();

        // Log
        SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
        MNDLog.v("MNDLOG_JAVA_SERVICE", "SMSI MND Service Stopped");

        // Clear application data if requested
        Log.i("MNDLOG_JAVA_SERVICE", "Checking if we need to clear application data");
        String clearAppData = appState.getString("clearAppData");
        // Only the exact string "true" clears application data.
        if(clearAppData != null && clearAppData.contentEquals("true")){
           Log.i("MNDLOG_JAVA_SERVICE", "Calling clearApplicationData");
           appState.clearApplicationData();
        }

        // Wait for Toast runnable thread to finish
        if (m_ToastRunnableThread != null) {
            if (m_ToastRunnableThread.isAlive()) {
                Log.i("MNDLOG_JAVA_SERVICE", "Stopping toast runnable thread");
                m_ToastRunnable.SetFinished();
                // Waits up to about 10 seconds (20 sleeps of 500 ms) for the toast thread.
                int nRetry = 0;
                while (m_ToastRunnableThread.isAlive()) {
                    try {
                        nRetry++;
                        if (nRetry > 20) {
                            Log.e("MNDLOG_JAVA_SERVICE", "Giving up waiting for toast runnable thread");
                            break;
                        }
                        Log.i("MNDLOG_JAVA_SERVICE", "...waiting for toast runnable thread");
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Log.w("MNDLOG_JAVA_SERVICE", "Caught InterruptedException waiting for toast runnable thread!");
                    } catch (Exception ex) {
                        Log.w("MNDLOG_JAVA_SERVICE", "Caught Exception waiting for toast runnable thread!");
                        ex.printStackTrace();
                    }
                }

                try {
                    Log.i("MNDLOG_JAVA_SERVICE", "Calling m_ToastRunnableThread.join()");
                    if (m_ToastRunnableThread.isAlive()) {
                       m_ToastRunnableThread.join();
                       }
                } catch (InterruptedException ex) {
                    Log.w("MNDLOG_JAVA_SERVICE", "Caught InterruptedException after calling m_ToastRunnableThread.join()!");
                } catch (Exception ex) {
                    Log.w("MNDLOG_JAVA_SERVICE", "Caught Exception after calling m_ToastRunnableThread.join()!");
                    ex.printStackTrace();
                }
            }
            m_ToastRunnableThread = null;
        }

        // Log
        MNDLog.v("MNDLOG_JAVA_SERVICE", "SMSI MND Service Stopped");

        // FINISH!  Set state to stopped
        appState.setServiceState(NetWiseConstants.ServiceState.STOPPED);
        // The action is prefixed with the package name, so each install's stop broadcast is
        // distinct.
        Intent srvStoppedIntent = new Intent();
        srvStoppedIntent.setAction( getPackageName() + ".NWD_SDK_API_SERVICE_STOPPED" );
        UtilityFuncs.SendBroadcast(this, srvStoppedIntent);

        // Record STOP time
        RecordServiceStopTime("onDestroy()");

        if (m_bPendingServiceRestart==true) {
            MNDLog.v("MNDLOG_JAVA_SERVICE","Rescheduling restart of MND Service in 5 seconds.");

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 5);

            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(MNDService.this, StartupListener.class);
        PendingIntent pi = PendingIntent.getBroadcast(MNDService.this, 0, i, 0);
        // From API 19, set() may be deferred or batched, so setExact keeps the 5 second restart on
        // time.
        if (Build.VERSION.SDK_INT >= 19) {        
                 mgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),pi);
        } else {
                 mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } 
        }// end if restart pending
    }
}
