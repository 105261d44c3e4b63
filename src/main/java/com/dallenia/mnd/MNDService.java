/*
 * Runs the long-lived Android service behind the network engine. onCreate starts a toast thread
 * and a looper-based service thread. onStartCommand checks API level, owner account, the enable
 * flag, EULA and setup-wizard state before starting. onDestroy tears everything down and can
 * schedule a restart alarm to StartupListener. The service thread's Handler is the hub: clients
 * reach it through the Messenger from onBind, and the start sequence runs as chained delayed
 * messages (wait for the logging service to stop, optionally restart it, then MSG_MND_START) that
 * end in CreateService, which builds MNDProxy. State shared across these steps lives in mStarted,
 * mStartPending, mnd_proxy and the netwise_preferences file, which also carries flags such as
 * mnd_enabled, RunForegroundService and REPORT_OPT_OUT between calls; static helpers copy bundled
 * files, extract policy entries and pick startService or startForegroundService.
 */
package com.dallenia.mnd;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;
import com.dallenia.eulastamper.SmartUtils;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.log.MNDLog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import com.dallenia.nwd.common.UtilityFuncs;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.content.res.Resources;
import android.os.PowerManager;
import com.dallenia.nwd.common.NWDFlavors;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import com.dallenia.nwd.common.UserCredentials;
import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.Vibrator;
import android.widget.Toast;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.permissions.PermissionsHelper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import android.net.NetworkInfo;
import com.crashlytics.android.Crashlytics;
import com.dallenia.analytics.Data.RxTxData;
import io.fabric.sdk.android.Fabric;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import com.dallenia.titan.android.Titan;
import com.dallenia.titan.android.titan_error;
import org.json.JSONException;

/**
 * One instance exists per started service, and its state is touched from several threads: the main
 * thread runs the lifecycle callbacks and the broadcast handlers, MNDServiceRunnable owns the
 * service thread, ToastRunnable owns the toast thread, and DestroyAsycTask runs the blocking half
 * of shutdown on a background thread.
 */
public class MNDService extends Service
{

	/**
	 * Message codes understood by the service thread's Handler. Clients send 1 to 4 through the
	 * Messenger that onBind returns, and the service posts the rest to itself. Replies to clients
	 * are built with the literals 3 and 5, so renumbering these constants changes what clients
	 * receive.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SET_VALUE = 3;
	static final int MSG_NEW_VALUE = 4;
	static final int MSG_MND_RESTARTED = 5;
	static final int MSG_MND_START = 6;

	/**
	 * Steps of the logging handshake: 7 polls until the logging service reports it has started, 8
	 * polls until it has stopped, and both paths end by posting MSG_MND_START.
	 */
	static final int MSG_MND_WAIT_START_LOGGING = 7;
	static final int MSG_MND_WAIT_STOP_LOGGING = 8;
	/**
	 * Posted by MNDServiceRunnable.OKAlertDialog with title and alert strings in the message's
	 * data Bundle.
	 */
	static final int MSG_OK_ALERT	= 9;
	/**
	 * Posted from the handler's case 0 when the permission activity reports that it was dismissed;
	 * it resumes the start if CreateService has not yet run.
	 */
	static final int MSG_NWD_PERMISSION_ACTIVITY_DISMISSED	= 10;
	/**
	 * Posted, usually with a delay, to stop this service from the service thread; see
	 * SetDelayedServiceStop and the opt-out handler.
	 */
	static final int MSG_MND_STOP_SERVICE	= 11;
	/**
	 * Polls every 10 s until the temporary open OOBE Wi-Fi profile can be removed.
	 */
	static final int MSG_NWD_CLEAR_OOBE_CONFIG = 12;
	/**
	 * Drives delivery of the opt-out analytics event and reposts itself every 60 s until delivery
	 * succeeds.
	 */
	static final int MSG_NWD_PROCESS_OPT_OUT = 13;

	/**
	 * The run() setup copy passes the same name as a literal to CheckFile.
	 */
	public static final String SETUP_FILE_NAME = "Setup.xml";
	private static final String LOGTAG = "MNDLOG_JAVA_SERVICE";

	/**
	 * Read through getSdkVersionNumber and getPolicyVersion; both keep the placeholder text until
	 * CreateService stores the values after mnd_proxy.go().
	 */
	static String versionNumber = "Not Available";
	static String policyVersion = "Not Available";

	/**
	 * Created by CreateService through NetworkStatisticsFactory, so both are null before the first
	 * start.
	 */
	public NetworkStatistics 			m_NetworkStatistics = null;
	public NetworkStatisticsFactory 	m_NetworkStatisticsFactory = null;
	/**
	 * Set and cleared only by the ENABLE_CDMA_AUTH_BROADCAST and DISABLE_CDMA_AUTH_BROADCAST
	 * automation intents in this class.
	 */
	public Boolean						m_bCDMAAutomationBroadcastEnabled = false;

	/**
	 * Read and changed only inside the service thread's handleMessage, so every access happens on
	 * one thread.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
	/**
	 * Created on the service thread in MNDServiceRunnable.run(); until then onBind returns null.
	 */
	Messenger mMessenger = null;

	// Handles MND's multiple threads that each may throw.
	NWDUncaughtExceptionHandler m_UncaughtExceptionHandler = null;

	// App version name
	String versionName = "";

	// location permission flags
	private boolean coarseLocationPermissionGranted = false;
	/**
	 * Cached permission results; both start false and are updated by
	 * isCoarseLocationPermissionGranted and isFineLocationPermissionGranted, which broadcast when
	 * they change a value.
	 */
	private boolean fineLocationPermissionGranted = false;

	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * ATTRIBUTES
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	//Install related tracking
	private String mInstallCustomerId = "";
	/**
	 * Reloaded from the setup configuration on every onStartCommand. The customer ID is appended
	 * to the MULTI_INSTALLATION broadcast action, and the priority decides which installation
	 * sharing that ID keeps running.
	 */
	private int mInstallPriority = 0;

	//Logging related receiver
	private LoggingBroadcastReceiver mLoggingReceiver = null;

	//multi-installation broadcast receiver
	private NWDMultiInstallationReceiver mMultiInstallationReceiver = null;

	//
	//	Set to true to indicate that a start has been requested but is currently pending.
	//
	private Boolean mStartPending = false;

	/**
	 * Set by CreateService at the start of its work. onStartCommand starts nothing while it or
	 * mStartPending is true, and the permission-dismissed message only resumes a start while it is
	 * false.
	 */
	private Boolean mStarted = false;

	//WISPr related tracking
	private String mWisprSSID = "";

	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * m_MainRunnable
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	private MNDServiceRunnable m_MainRunnable = null;
	/**
	 * Both threads are created and started in onCreate and stopped, by polling and then joining,
	 * in onDestroyHelper.
	 */
	private Thread m_MainRunnableThread = null;
	private ToastRunnable m_ToastRunnable = null;
	private Thread m_ToastRunnableThread = null;

	/**
	 * Pieces of the Wi-Fi available notification, built on the service thread by
	 * createApAlertNotification; showApAlertNotification needs them set first, while
	 * hideApAlertNotification creates mNM on its own if needed.
	 */
	private Notification.Builder mNotiBuilder;
	private NotificationManager mNM;
	private PendingIntent mContentIntent;
	private Notification mNotification;
	/**
	 * Created by CreateService and cleared by onDestroyHelper; most methods check it for null
	 * because broadcast handlers can run before the start completes or after shutdown.
	 */
	MNDProxy mnd_proxy;
	/**
	 * Once set, onStartCommand rejects every further start on this instance, and both onDestroy
	 * and onDestroyHelper schedule an alarm that brings the service back through StartupListener.
	 * No code in this class clears it.
	 */
	private Boolean m_bPendingServiceRestart = false;
    private boolean m_isHeartbeatTicking = false;
	/**
	 * Counts polls in MSG_MND_WAIT_START_LOGGING; startNWDPerGrantedPermissions resets it to zero
	 * before a new handshake.
	 */
	private int m_nLoggingStartAttempts = 0;
	private static final int notification_id = 493608564;

    /**
     * Highest toast level that is shown; refreshed from setup by UpdateToastLevel, which
     * CreateService calls.
     */
    private int nSetToastLevel = 1;                // default to "ERROR" level

	/**
	 * Registered only on API 26 and above in onCreate, so onDestroy unregisters it only when it is
	 * non-null.
	 */
	private PowerReceiver m_powerReceiver = null;

	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * LoggingBroadcastReceiver
	 * 
	 * This is a broadcast receiver that receives LOGGING_STARTED and LOGGING_STOPPED intents.
	 * The intent is to help keep track of the MNDLogging components state i.e. if it is running or not
	 * 
	 * API's
	 * IsLoggingStarted - this function will indicate if the logging component is started or not.
	 * 
	 * Events
	 * (received override of broadcast receiver).
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	private class LoggingBroadcastReceiver extends BroadcastReceiver {
		// Flag for keeping start/stop of logging
		private boolean bLoggingStarted = false;
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();

				// Both checks run for each intent, but only one action can match; any other action
				// leaves the flag unchanged.
				if (action.equals("dallenia.mnd.action.LOGGING_STARTED")) {
					MNDLog.v(LOGTAG, "LOGGING_TRACKER: Received LOGGING_STARTED INTENT");
					bLoggingStarted = true;
				}
				if (action.equals("dallenia.mnd.action.LOGGING_STOPPED"))
				{
					MNDLog.v(LOGTAG, "LOGGING_TRACKER: Received LOGGING_STOPPED INTENT");
					bLoggingStarted = false;
				}
		}

		/**
		 * Reports the last LOGGING_STARTED or LOGGING_STOPPED seen since this receiver was
		 * registered. The flag starts false, so a logging service that was already running before
		 * registration reads as not started until it broadcasts again.
		 */
		public boolean IsLoggingStarted()
		{

			return bLoggingStarted;
		}
	};

	/**
	 * Runs onDestroyHelper off the main thread, because the helper polls for up to about 20 s on
	 * the service thread and about 10 s on the toast thread, then joins them without a timeout,
	 * which would block onDestroy.
	 */
	private class DestroyAsycTask extends AsyncTask<Void, Void, Void> {

		/* runs on background thread */
		@Override
		protected Void doInBackground(Void... params) {
			MNDLog.v("MNDLOG_JAVA_SERVICE",
					"MNDService.DestroyAsycTask(): calling onDestroyHelper");
			onDestroyHelper();
			return null;
		}


		/* runs on UI thread */
		@Override
		protected void onPostExecute(Void param) {
			MNDLog.v(LOGTAG, "MNDService.DestroyAsycTask(): onPostExecute");

		}

	}

    /**
     * Texts for the Wi-Fi available notification that showApAlertNotification posts.
     */
    private static final CharSequence mApAlertContent = "Select to view";
    private static final CharSequence mApAlertTickerText = "Wi-Fi networks available";
    private static final CharSequence mApAlertTitle = "Wi-Fi networks available";
    /**
     * Each allowed extras key maps to the class name of the value type it is expected to carry.
     */
    // Map of extra key string => key type string
    private static final Map<String, String> m_mapValidExtrasKeys = new HashMap<String, String>();

    static {
        // Keys accepted by WriteExtrasToPreference; an extra under any other key, or whose value
        // has a different class, is logged and not stored.
        m_mapValidExtrasKeys.put("OPT_OUT_EVENT_ADDED", Boolean.class.getName());
        m_mapValidExtrasKeys.put("OPT_OUT_SOURCE", String.class.getName());
        m_mapValidExtrasKeys.put("REPORT_OPT_OUT", Boolean.class.getName());
        m_mapValidExtrasKeys.put("SettingsDisplayed", Boolean.class.getName());
        m_mapValidExtrasKeys.put("AppLastRestartReason", String.class.getName());
        m_mapValidExtrasKeys.put("AppLastRestartSource", String.class.getName());
        m_mapValidExtrasKeys.put("EULA_Accepted", Boolean.class.getName());
        m_mapValidExtrasKeys.put("mnd_enabled", Boolean.class.getName());
        m_mapValidExtrasKeys.put("ShownEulaVersion", String.class.getName());
    }

	@Override
	public IBinder onBind(Intent arg0) {
		MNDLog.v(LOGTAG, "Android Executing onBind()");

		// mMessenger is created on the service thread, so a bind that arrives before that thread
		// has reached that point returns null and the client gets no binder.
		if (null != mMessenger && null != mMessenger.getBinder())
			return mMessenger.getBinder();

		else
			return null;
	}

	/**
	 * When the Service is created:
	 * - Start the toast and main runnable threads
	 * - Wait for the main runnable to be ready
	 * - On Android 8 and above, register the power receiver
	 */
	@Override
	public void onCreate()
	{
		// Overwrites any STOPPING state left by a previous instance; STOPPING is the state
		// StartService checks before delaying a new start by 15 s.
		SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
		appState.setServiceState(NetWiseConstants.ServiceState.STARTING);

		Log.v(LOGTAG, "Android Executing onCreate()");
		super.onCreate();
		// Runs near the top because a service started with startForegroundService must call
		// startForeground within a short time; it does nothing unless StartService recorded
		// RunForegroundService as true.
		CheckRunForegroundService(this);
		// Seeds the cached location permission flags; the returned values are not used here.
		isCoarseLocationPermissionGranted();
		isFineLocationPermissionGranted();

		SmartUtils.Initialize(getApplicationContext());
		SmartUtils.StartupScript();
		SmartUtils.WaitForDebugger();

		// First, start the Toast runnable
		m_ToastRunnable = new ToastRunnable();
		// The toast thread starts first so that ToastMessage calls made during the rest of startup
		// have a thread to post to; Toast() drops a message while that thread's handler is still
		// null.
		m_ToastRunnableThread = new Thread(m_ToastRunnable);
		m_ToastRunnable.ClearFinished();
		m_ToastRunnableThread.start();

		m_ToastRunnableThread.setPriority(Thread.MAX_PRIORITY);
		Log.i(LOGTAG, "ThreadPriority: calling setThreadPriority (THREAD_PRIORITY_BACKGROUND)");
		int threadPriotiry = m_ToastRunnableThread.getPriority();
		Log.i(LOGTAG, "ToastThreadPriority: getThreadPriority=" + threadPriotiry);
		Log.i(LOGTAG, "Started  m_ToastRunnableThread ");

		// Gets the listener singleton for this service and starts it; onDestroy stops it and
		// onDestroyHelper releases it.
		SystemActionListener systemActionListener = SystemActionListener.getInstance(this);
		systemActionListener.startListening(getApplicationContext());
		// The service thread creates its looper, handler and Messenger, copies bundled files and
		// then sets isReadyForStart.
		m_MainRunnable = new MNDServiceRunnable(this);
		m_MainRunnableThread = new Thread(m_MainRunnable);
		m_MainRunnable.ClearFinished();
		m_MainRunnableThread.start();

		// ++nRetry < 50 allows at most 49 sleeps of 100 ms, about 4.9 s. On timeout onCreate
		// carries on, and onStartCommand later sees isReadyForStart false and retries through a 5
		// s alarm.
		int nRetry = 0;
		while(!m_MainRunnable.isReadyForStart && ++nRetry < 50) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.d(LOGTAG, "Thread.sleep() interrupted");
			}
		}

		if (m_MainRunnable.isReadyForStart) {
			Log.i(LOGTAG, "m_MainRunnableThread started and ready.  nRetry = " + nRetry);
		} else {
			Log.w(LOGTAG, "Timeout waiting for m_MainRunnableThread to be ready");
		}

		// The heartbeat flag starts cleared for each new instance.
		setHeartbeatTicking(false);

		//android 8 and above: power broadcasts are registered at runtime
		if (Build.VERSION.SDK_INT >= 26)
		{
			//we need to register both power connect and disconnect actions here
			IntentFilter filter = new IntentFilter();
			// From API 26, implicit broadcasts such as power connected and disconnected are not
			// delivered to receivers declared in the manifest, so the receiver is registered on
			// this context at runtime and unregistered in onDestroy.
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			m_powerReceiver = new PowerReceiver();

			if (m_powerReceiver != null)
			{
				MNDLog.v(LOGTAG, "MNDService.onCreate(): calling registerReceiver(m_powerReceiver");
				registerReceiver(m_powerReceiver, filter);
			}
		}
	}

	/**
	 * Promotes the service to the foreground when StartService had to use startForegroundService,
	 * which it signals through the RunForegroundService preference.
	 */
	private void CheckRunForegroundService (Context context )
	{
        final String NWD_MND_SERVICE_NOTIFICATION_CHANNEL_ID = "NWD_SERVICE_NOTIFICATION_CHANNEL_ID";
		MNDLog.v(LOGTAG, "MNDService.CheckRunForegroundService(): ENTER");
        // Reads the flag StartService wrote just before starting this service.
        android.content.SharedPreferences preferences = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        boolean bRunForegroundService = preferences.getBoolean("RunForegroundService", false);

        Log.i(LOGTAG, "[CheckRunForegroundService()] runForeground = " + bRunForegroundService);

        // StartService writes true only on API 26 and above, the levels where NotificationChannel
        // and startForegroundService exist.
        if (bRunForegroundService) {
            Notification.Builder foregroundNotiBuilder;

            // The PendingIntent to open the Wi-Fi settings if the user selects this notification
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);

            String strContentTitle = getString(ResourceMap.GetID("R.string.smsi_mnd_service_notification_title"));
            String strContentText = getString(ResourceMap.GetID("R.string.smsi_mnd_service_notification_text"));
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            //set up android 8 notification channel here;
            CharSequence channelName =
                    getString(ResourceMap.GetID("R.string.smsi_mnd_service_notification_channel_name"));
            // Low importance with lights and vibration off keeps the ongoing notification quiet;
            // calling createNotificationChannel with an existing ID does not reset settings the
            // user has changed on that channel.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel =
                    new NotificationChannel(NWD_MND_SERVICE_NOTIFICATION_CHANNEL_ID, channelName, importance);

            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            nm.createNotificationChannel(mChannel);

            foregroundNotiBuilder = new Notification.Builder(context, NWD_MND_SERVICE_NOTIFICATION_CHANNEL_ID);


            foregroundNotiBuilder.setOngoing(true);
            foregroundNotiBuilder.setContentTitle(strContentTitle)
                    .setContentText(strContentText)
                    .setSmallIcon(ResourceMap.GetID("R.drawable.smsi_mnd_ic_stat_notification"))
                    .setContentIntent(contentIntent);
            // A fixed ID of 1, separate from the number used by the Wi-Fi alert notification.
            int nForegroundID = 1;

            startForeground(nForegroundID, foregroundNotiBuilder.build());
        }
    }

	/**
	 * Shutdown runs in two halves: quick unregistering and state updates here on the main thread,
	 * then the blocking thread stops in onDestroyHelper through DestroyAsycTask.
	 */
	@Override
	public void onDestroy()
	{
		// if its an android version 8 or greater we need to unregister the power broadcast receiver
		if (m_powerReceiver != null ){
			MNDLog.v(LOGTAG, "MNDService.onDestroy(): calling unregisterReceiver(m_powerReceiver");
			unregisterReceiver(m_powerReceiver);
		}


		// The no-argument getInstance() is used here; the null check covers the case where no
		// listener instance exists.
		SystemActionListener systemActionListener = SystemActionListener.getInstance();
		if (systemActionListener != null){
			systemActionListener.stopListening();
			MNDLog.v(LOGTAG, "MNDService.onDestroy(): completed SystemActionListener.stopListening()");
		}else{
			MNDLog.v(LOGTAG, "MNDService.onDestroy(): SystemActionListener is null, skip calling SystemActionListener.stopListening()");
		}

		if (mnd_proxy != null) {
			mnd_proxy.stopApplicationMonitor();
			MNDLog.v(LOGTAG, "MNDService.onDestroy(): completed mnd_proxy.stopApplicationMonitor()");
		}else{
			MNDLog.v(LOGTAG,"MNDService.onDestroy(): mnd_proxy is null, skip calling  mnd_proxy.stopApplicationMonitor()");
		}

		// STOPPING makes StartService delay new starts by 15 s until onDestroyHelper sets STOPPED.
		SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
		appState.setServiceState(NetWiseConstants.ServiceState.STOPPING);

		Log.v(LOGTAG, "[onDestroy()] Android Executing onDestroy()");
		super.onDestroy();

		// mLoggingReceiver exists only when DoLogging() was true in run(). unregisterReceiver
		// throws IllegalArgumentException for a receiver that is not registered, which is logged
		// and ignored.
		if (mLoggingReceiver != null) {
			try {
				unregisterReceiver(mLoggingReceiver);
				MNDLog.d(LOGTAG, "[onDestroy()] Unregister LoggingBroadcastReceiver()");
			}
			catch (IllegalArgumentException x) {
				MNDLog.v(LOGTAG, "[onDestroy()]  Exception: " + x.toString() +
						" occurred when trying to unregister the LoggingBroadcastReceiver.");
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			mLoggingReceiver = null;
		}


		// This receiver exists only when a customer ID was configured and onStartCommand
		// registered it.
		if (mMultiInstallationReceiver != null)
		{
			try {
				unregisterReceiver(mMultiInstallationReceiver);
				MNDLog.d(LOGTAG, "Unregister NWDMultiInstallationReceiver()");
			}
			catch (IllegalArgumentException x) {
				MNDLog.v(LOGTAG, "Exception: " + x.toString() +
						" occurred when trying to unregister the NWDMultiInstallationReceiver.");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			mMultiInstallationReceiver = null;
		}

		// Clear static ServiceManager's reference to MND service
		ServiceManager.ClearMNDService();
		// Together with the call above and the three below, clears the static service references
		// that run() set through the matching SetMNDService calls, so those entry points stop
		// calling into this destroyed instance.
		ServiceManagerSecure.ClearMNDService();
		SDKAPIReceiver.ClearMNDService();
		NWDAPIProvider.ClearMNDService();
		PowerReceiver.ClearMNDService();
		// Cancels every notification this app posted through the NotificationManager.
		hideApAlertNotification();
		Log.v(LOGTAG, "[onDestroy()] Android Calling onDestroy()");
		SharedPreferences preferences = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		// Reports the enable flag to the SDK wrapper as 1 for enabled and 2 for disabled, the same
		// encoding CreateService uses.
		boolean bEnabled = preferences.getBoolean("mnd_enabled", GetDefaultNWDEnabledValue());
		Log.i(LOGTAG, "[onDestroy()] MNDSettings_mnd_enabled_Tracking: -MNDService::onDestroy(): mnd_enabled=" + bEnabled);
		P2MSDK_wrapper.getInstance().updateEnabledState(bEnabled ? 1 : 2);
		appState.setServiceRunning(false);

		// Alarm at now plus 30 s. The PendingIntent targets StartupListener with request code 0
		// and no flags, the same identity onDestroyHelper and StartService use, so a later set
		// call with that PendingIntent replaces this alarm.
		if(this.m_bPendingServiceRestart) {

			MNDLog.v(LOGTAG, "[onDestroy()] Scheduling restart of MND Service in 30 seconds.");
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, 30);
			AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent i1 = new Intent(this, StartupListener.class);
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i1, 0);

			mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		}
		// From API 21 the process-wide network binding is reset before shutdown continues.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Log.d(LOGTAG, "[NWD-1293] Calling UtilityFuncs.bindProcessToNetwork(null)");
			SmartUtils.BindProcessToNetwork(-1);

		}
		// calling onDestroyHelper as a background task
		DestroyAsycTask destroyTask = new DestroyAsycTask();
		// The task runs asynchronously, so resetManagedSingletons below runs without waiting for
		// onDestroyHelper to finish joining threads.
		destroyTask.execute();

		ManagedSingleton.resetManagedSingletons();
	}
@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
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
            // stopSelfResult stops the service only if startId is the most recent start, so a
            // newer start request keeps it alive. Each early exit below follows the same pattern.
            MNDService.this.stopSelfResult(startId);
            return (START_STICKY_COMPATIBILITY);
        }

        Log.v("MNDLOG_JAVA_SERVICE","Android Executing onStartCommand()");
        Log.v("MNDLOG_JAVA_SERVICE","getPackageName() returned: " + getPackageName());

        // Check for pending service stop/restart request before initializing onStart()

        if (m_bPendingServiceRestart==true) {
            // A pending restart means this instance is on its way out; it refuses further starts
            // and relies on the alarm scheduled at destruction to start a fresh instance.
            Log.v("MNDLOG_JAVA_SERVICE","Pending service stop detected");
            MNDService.this.stopSelfResult(startId);
            return (START_STICKY_COMPATIBILITY);
        } 

        // Owner account only
        if (isRunningAsOwner(this) == false) {
            // isRunningAsOwner is false for secondary users, whose starts are refused.
            Log.v("MNDLOG_JAVA_SERVICE", "NWD not running with Owner account");
            MNDService.this.stopSelfResult(startId);
            return (START_STICKY_COMPATIBILITY);
        }

        // Query the enabled state of our setup wizard component, if it exists.
        int SetupWizState = -1;
        // SetupWizState stays -1 when MNDSettingsWiz cannot be resolved; otherwise it holds the
        // PackageManager enabled state that the flavor checks further down compare against.
        PackageManager pm = getPackageManager();
        ComponentName name = new ComponentName(MNDService.this, MNDSettingsWiz.class);

        Intent settingsWizIntent = new Intent();
        settingsWizIntent.setComponent(name);

        if ((pm.resolveActivity(settingsWizIntent,PackageManager.MATCH_DEFAULT_ONLY)) != null)
          {
            SetupWizState = pm.getComponentEnabledSetting(name);
          }
        Log.d("MNDLOG_JAVA_SERVICE", "getComponentEnabledSetting = " + SetupWizState);

        // For system installs a never-written mnd_enabled reads as true; see the getBoolean
        // default below.
        boolean bSystemInstall = UtilityFuncs.IsSystemInstall(getApplicationContext());


        SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        // Extras are stored before any flag is read, so a start intent can set mnd_enabled,
        // EULA_Accepted or REPORT_OPT_OUT and this same call acts on the new value.
        WriteExtrasToPreference(intent);
        
        // EulaReminderTime is an absolute wall-clock time in milliseconds; -1 means no reminder is
        // pending.
        long reminderTime = prefs.getLong("EulaReminderTime", -1);
        if(reminderTime != -1){
          // Set the reminder alarm if the time is still ahead, otherwise show the reminder alert now
          Calendar cal = Calendar.getInstance();
          if(reminderTime>cal.getTimeInMillis())
          {
      	    // Integer division rounds down: a reminder 90 s ahead gives 90000 / 60000 = 1 minute,
      	    // one 30 s ahead gives 0 minutes.
      	    int reminderAlarmMinutes = (int)((reminderTime - cal.getTimeInMillis())/(60*1000));
	        Log.i("MNDLOG_JAVA_SERVICE", "[NWD-675] onStartCommand() - calling setEULAReminderAlarm()..reminderAlarmMinutes = "+reminderAlarmMinutes);
          NwdAppUtility.setEULAReminderAlarm(getApplicationContext(),reminderAlarmMinutes);
          }
          else
          {
            // Close the EULA and show the reminder alert
        	UtilityFuncs.SendBroadcast(this, new Intent("close_nwd_eula"));

    	    // The app's label becomes the alert title; the alert closes the EULA first and offers
    	    // a Settings button.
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
            // Counts reminders shown and removes the time so the reminder is shown once; commit
            // writes synchronously before the start continues.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("EulaReminderCount", count+1);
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
        // Reloaded on each start so the disabled branch and the multi-installation logic below use
        // current setup values.
        mInstallPriority = SetupConfigurationsHelper.GetInstallPriority();
        // Default for a missing mnd_enabled: true for system installs, otherwise
        // GetDefaultNWDEnabledValue(), which is false for some flavors.
        if (prefs.getBoolean("mnd_enabled", bSystemInstall|| GetDefaultNWDEnabledValue()) == false) {
            // Announce the disabled state and stop
            Log.v("MNDLOG_JAVA_SERVICE", "MNDSettings_mnd_enabled_Tracking -MNDSettings::SETTINGS_CHANGED: -MND disabled ,<from executing prefs.getBoolean('mnd_enabled', true)>");
            Log.v("MNDLOG_JAVA_SERVICE", "MNDSettings_mnd_enabled_Tracking -Sending SETTINGS_CHANGED intent: MND disabled");
            Log.v("MNDLOG_JAVA_SERVICE", "MNDSettings_mnd_enabled_Tracking -MNDService::onStartCommand :- Sending dallenia.mnd.action.SETTINGS_CHANGED intent.MNDSuspended value is" + " true");
        // Sent sticky so receivers registered later still see the suspended state.
        Intent settingsIntent = new Intent();
            settingsIntent.setAction("dallenia.mnd.action.SETTINGS_CHANGED");
            settingsIntent.putExtra("MNDSuspended", true);
            UtilityFuncs.SendStickyBroadcast(MNDService.this, settingsIntent);

        // Announces this installation as disabled under the customer's MULTI_INSTALLATION action;
        // receivers of other installations only stop for an enabled announcer, so they answer by
        // re-announcing themselves.
        Intent stickyIntent = new Intent("dallenia.mnd.action.MULTI_INSTALLATION_" + mInstallCustomerId);
        stickyIntent.putExtra("packagename", this.getPackageName());
        stickyIntent.putExtra("priority", mInstallPriority);
        stickyIntent.putExtra("mnd_enabled", false);
        UtilityFuncs.SendStickyBroadcast(this, stickyIntent);
        Log.d("MNDLOG_JAVA_SERVICE", "[NWD-4208] onStartCommand(): stickyIntent = " + this.getPackageName() + ", " + mInstallPriority + ", " + "false");

            
            // Notify the SDK.
            if ((UtilityFuncs.getInstance(this)).isPermissionGranted(android.Manifest.permission.READ_PHONE_STATE)
		    && !P2MSDK_wrapper.isStub()) {
			// The SDK wrapper is initialised and told state 2, disabled, only when
			// READ_PHONE_STATE is granted and the wrapper is not a stub.
			if (P2MSDK_wrapper.getInstance().init(MNDService.this)) {
				P2MSDK_wrapper.getInstance().updateEnabledState(2);
			}
		}

        	// A pending opt-out report keeps the service running in the disabled state just to
        	// deliver it; hasMessages stops repeated start requests from queueing duplicate
        	// MSG_NWD_PROCESS_OPT_OUT handlers.
        	if(prefs.getBoolean("REPORT_OPT_OUT", false)){
                Log.d("MNDLOG_JAVA_SERVICE","[NWD-2876]Launching NWD Service just for reporting user action to opt out.");
                if(!m_MainRunnable.m_handler.hasMessages(MSG_NWD_PROCESS_OPT_OUT))
                	m_MainRunnable.m_handler.sendEmptyMessage(MSG_NWD_PROCESS_OPT_OUT);
                // Nothing but the opt-out report runs in this mode, so the system action listener
                // is stopped.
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
            // For this flavor family on system installs the setup wizard component's state gates
            // the start; the logs below read DEFAULT as not yet run, ENABLED as active, DISABLED
            // as shown and closed, and -1 as no wizard.
            Log.d("MNDLOG_JAVA_SERVICE","OEM: check launcher and wizard activity running");
            if ( (bSystemInstall == true) && (SetupWizState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) )
            {
                Log.d("MNDLOG_JAVA_SERVICE","Our setup wizard activity has not been run.  Exit");
                MNDService.this.stopSelfResult(startId);
                return (START_STICKY_COMPATIBILITY);
            }
            else if ( (bSystemInstall == true) && (SetupWizState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) )
            {
                Log.d("MNDLOG_JAVA_SERVICE","Our setup wizard activity is active.  Exit");
                
                // Sends the user to the home screen while the wizard is active and drops this
                // start.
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
                    // When the wizard was closed without the EULA being accepted, the acceptance
                    // activity is launched flagged to run as the setup wizard.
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

        // For one flavor only: before any EULA version is recorded but after settings have been
        // shown, the sticky SETTINGS_CHANGED is re-sent with MNDSuspended false, replacing a
        // sticky true value sent by the disabled branch.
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
            // The handler may not exist yet when onCreate timed out waiting, so instead of posting
            // to it a 5 s alarm to StartupListener retries the whole start.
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
                // Without a customer ID there is no competition between installations, so the
                // start sequence begins at once.
                StartNWD();
            } else {
                Log.v("MNDLOG_JAVA_SERVICE", "[NWD-289] '" + this.getPackageName() + "' has customer id = " + mInstallCustomerId + " and priority = " + mInstallPriority);
            
            // A receiver left from an earlier start is replaced so only one listens for this
            // customer ID.
            if (mMultiInstallationReceiver != null)
                MNDService.this.unregisterReceiver(mMultiInstallationReceiver);
            mMultiInstallationReceiver = new NWDMultiInstallationReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("dallenia.mnd.action.MULTI_INSTALLATION_" + mInstallCustomerId);
            // registerReceiver returns the current sticky intent for the action, if any, and that
            // intent is also delivered to the receiver, whose onReceive decides whether to start
            // or stop.
            Intent stickyIntent = MNDService.this.registerReceiver(mMultiInstallationReceiver, filter);
            // With no sticky intent yet, this installation announces itself; the broadcast then
            // reaches its own receiver, which sees its own package name and calls StartNWD.
            if (stickyIntent == null)
            {
                Intent multipleInstallationIntent = new Intent("dallenia.mnd.action.MULTI_INSTALLATION_" + mInstallCustomerId);
                multipleInstallationIntent.putExtra("packagename", this.getPackageName());
                multipleInstallationIntent.putExtra("priority", mInstallPriority);
                // Here a missing mnd_enabled is announced as true, independent of the flavor
                // default used above.
                multipleInstallationIntent.putExtra("mnd_enabled", prefs.getBoolean("mnd_enabled", true));
                UtilityFuncs.SendStickyBroadcast(MNDService.this, multipleInstallationIntent);
                Log.d("MNDLOG_JAVA_SERVICE", "[NWD-4208] onStartCommand(): stickyIntent = " + this.getPackageName() + ", " + mInstallPriority + ", " + "true");
            }
            }
        }
        // START_STICKY asks the system to recreate the service after its process is killed; the
        // recreated start arrives with a null intent.
        return (START_STICKY);
    }
    /**
     * Blocking half of shutdown, run on a background thread: it stops the service thread, releases
     * the proxy, stops a running native daemon through su when its setup package is installed,
     * resets preferences, stops the toast thread, marks the service STOPPED and schedules any
     * pending restart.
     */
    private void onDestroyHelper()
    {
        String toastMessage = "";

    // Wait for main runnable thread
    if (m_MainRunnableThread != null) {
        if (m_MainRunnableThread.isAlive()) {
            // SetFinished quits the looper, so run() leaves Looper.loop() and performs its own
            // stop of the proxy and the file observers.
            m_MainRunnable.SetFinished();
            int nRetry = 0;
            // Polls once a second; after 20 polls, about 20 s, polling stops, but the join below
            // has no timeout and still blocks until run() returns.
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
        // The proxy is released only after the service thread has left its loop, because run()
        // calls mnd_proxy.stop() on its way out.
        mnd_proxy = null;


		// Releases the listener singleton that onDestroy only stopped.
		SystemActionListener.releaseInstance();

        // If mnddsetup is installed, stop a running mndd process
        Log.i ("MNDLOG_JAVA_SERVICE", "Checking if mnddsetup is installed");
        // A root shell runs ps for the mndd process, its output is parsed for the PID, and a
        // second root shell kills that PID.
        if (isAppInstalled(getApplicationContext(), "com.dallenia.mnd.mnddsetup") == true) {
           String line = null;
           String mndd_pid = "";
           DataOutputStream os = null;
           DataInputStream is = null;

           try {
              ProcessBuilder pb = new ProcessBuilder()
                   .command("su")
                   .redirectErrorStream(true);
              Process pro = pb.start();
              os = new DataOutputStream(pro.getOutputStream());
              is = new DataInputStream(pro.getInputStream());

              /* Capture the current running mndd pid */
              os.writeBytes("ps -C mndd\n");
              // exit closes the su shell so waitFor below returns once ps has written its output.
              os.writeBytes("exit\n");
              os.flush();
              
              try {
                 /* Parse the output if we get something */
                 pro.waitFor();
              
                 // An exit value of 255 is treated as su failing, and the output is not parsed.
                 if (pro.exitValue() != 0xff) {
                    Boolean bMNDDProcessRunning = false;
                    do {
                       line = is.readLine();
                       if (null != line) {
                          if (line.contains("/system/bin/mndd")) { 
                             bMNDDProcessRunning = true;
                             // The PID is the second whitespace-separated column: a line such as
                             // root 1234 1 followed by /system/bin/mndd yields 1234. If several
                             // lines match, the last one wins.
                             Pattern psCommandPattern = Pattern.compile("^[^ ]+[ ]+([0-9]+).*");
                             Matcher commandMatch = psCommandPattern.matcher(line);
                             if (commandMatch.find()) {
                                mndd_pid = commandMatch.group(1);
                             }
                          }
                       }
                    } while (null != line);
      
                    ProcessBuilder processBuilder = new ProcessBuilder()
                           .command("su")
                           .redirectErrorStream(true);
                           Process process = processBuilder.start();
                           DataOutputStream killOs = new DataOutputStream(process.getOutputStream());
                    // The second shell always receives exit, so it ends even when no mndd process
                    // was found.
                    if (bMNDDProcessRunning) {
                       toastMessage = "Stopping Existing MNDD Process: ";
                       toastMessage += mndd_pid;
                       ToastMessage(toastMessage, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                       MNDLog.v("MNDLOG_JAVA_SERVICE","Stopping Existing MNDD Process:");
                       killOs.writeBytes("kill " + mndd_pid + "\n");
                    }
                    killOs.writeBytes("exit\n");
                    killOs.flush();
                    killOs.close();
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
        // mnd_running was set true by run() when the service thread became ready.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("mnd_running", false);
        ed.commit();

        // Log
        SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
        MNDLog.v("MNDLOG_JAVA_SERVICE", "SMSI MND Service Stopped");

        // Clear application data if requested
        Log.i("MNDLOG_JAVA_SERVICE", "Checking if we need to clear application data");
        // clearAppData is set to true by the CLEAR_DATA_AND_STOP automation intent before that
        // intent stops the service.
        String clearAppData = appState.getString("clearAppData");
        if(clearAppData != null && clearAppData.contentEquals("true")){
           Log.i("MNDLOG_JAVA_SERVICE", "Calling clearApplicationData");
           appState.clearApplicationData();
        }

        // Wait for Toast runnable thread to finish
        if (m_ToastRunnableThread != null) {
            // Same pattern as for the service thread, with 20 polls of 500 ms, about 10 s, before
            // a join without timeout.
            if (m_ToastRunnableThread.isAlive()) {
                Log.i("MNDLOG_JAVA_SERVICE", "Stopping toast runnable thread");
                m_ToastRunnable.SetFinished();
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
        // With STOPPED set, StartService starts again without the 15 s delay it applies during
        // STOPPING; the broadcast announces the stop under an action prefixed with this package
        // name.
        Intent srvStoppedIntent = new Intent();
        srvStoppedIntent.setAction( getPackageName() + ".NWD_SDK_API_SERVICE_STOPPED" );
        UtilityFuncs.SendBroadcast(this, srvStoppedIntent);

        // Record STOP time
        RecordServiceStopTime("onDestroy()");

        // Second restart alarm, 5 s out and exact from API 19. It shares the StartupListener
        // PendingIntent of the 30 s alarm set in onDestroy, and being set later it replaces that
        // alarm.
        if (m_bPendingServiceRestart==true) {
            MNDLog.v("MNDLOG_JAVA_SERVICE","Rescheduling restart of MND Service in 5 seconds.");

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 5);

            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(MNDService.this, StartupListener.class);
        PendingIntent pi = PendingIntent.getBroadcast(MNDService.this, 0, i, 0);
        // setExact avoids the alarm batching that plain set is subject to from API 19.
        if (Build.VERSION.SDK_INT >= 19) {        
                 mgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),pi);
        } else {
                 mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } 
        }// end if restart pending
    }

    /**
     * Returns null, with an error log, before CreateService has run or after shutdown.
     */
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

    /**
     * Static so components without a service reference can read it; the value is meaningful after
     * CreateService.
     */
    public static String getPolicyVersion() {
        return MNDService.policyVersion;
    }

    public static String getSdkVersionNumber() {
        return MNDService.versionNumber;
    }

    /**
     * Copies only allow-listed extras whose runtime class matches exactly. For example mnd_enabled
     * sent as the String true is logged as a type mismatch and not written, and a key with a null
     * value is skipped.
     */
    public static void WriteExtrasToPreference(Intent i) {
        SharedPreferences prefs = SMSIMNDApplication.getContext().getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        boolean isDirty = false;
        // A null intent, as delivered when a START_STICKY service is recreated, writes nothing.
        if (i != null && i.getExtras() != null)
        {
            for (String k : i.getExtras().keySet()) {
                if (m_mapValidExtrasKeys.containsKey(k)) {
                    Object val = i.getExtras().get(k);
                    if (val == null) {
                        Log.e("MNDLOG_JAVA_SERVICE", "WriteExtrasToPreference(): key '"+k+"' has null value");
                        continue;
                    }
                    Log.i("MNDLOG_JAVA_SERVICE", "[NWD-4614] WriteExtrasToPreference(): Writing "+k+" to prefs: "+val);
                    // Extras hold boxed values, so a boolean extra reports java.lang.Boolean here.
                    String ser = val.getClass().getName();
                    // Validate the type as well
                    if (ser.equals(m_mapValidExtrasKeys.get(k))) {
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
            // apply updates the in-memory preferences at once and writes to disk asynchronously;
            // nothing is written when no extra passed the checks.
            if (isDirty) {
                ed.apply();
            }
        } // true case of if (i != null && i.getExtras() != null)
    }

    /**
     * True only on API 23 and above when the app is exempt from battery optimizations; lower
     * levels report false.
     */
    private static boolean isWhitelisted(Context context) {

        boolean bIsWhitelisted = false;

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

    /**
     * Starts the service in the way the OS allows and records the choice in RunForegroundService,
     * which CheckRunForegroundService and StartLoggingService read.
     */
    public static ComponentName StartService(Context c, Intent inIntent) {
        ComponentName startResult = null;
        Log.i("MNDLOG_JAVA_SERVICE", "[StartService] Enter: service = "+inIntent.getComponent());

        NetWiseConstants.ServiceState svcState = NetWiseConstants.ServiceState.UNKNOWN;
        SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
        svcState = appState.getServiceState();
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
            // Uses the same StartupListener PendingIntent as the service's restart alarms, so this
            // alarm replaces any pending one.
            PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, 0);
            mgr.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pi);
        } else {
            boolean bRunForeground = false;
            SharedPreferences prefs = c.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // always remove before attempting the start so in case of failure, it's not left set from the previous
            // attempt
            ed.remove("RunForegroundService");
            ed.apply();

            // From API 26 a plain startService may throw IllegalStateException while the app is in
            // the background; exempt apps try it first, and the exception switches them to the
            // foreground route.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                //if whitelisted, try to start with startService
                if (isWhitelisted(c)) {
                    try {
                        Log.i("MNDLOG_JAVA_SERVICE", "StartService(): Calling startService "+inIntent.toString());
                        startResult = c.startService(inIntent);
                        ed.putBoolean("RunForegroundService", false);
                        ed.apply();
                        Log.i("MNDLOG_JAVA_SERVICE", "StartService(): bRunForeground = false");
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
            // Example: API 26 and not exempt stores true and calls startForegroundService; below
            // API 26 the flag is always false and startService is used.
            ed.putBoolean("RunForegroundService", bRunForeground);
            ed.apply();
            Log.i("MNDLOG_JAVA_SERVICE", "StartService(): bRunForeground = "+bRunForeground);

            if(bRunForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
                Log.i("MNDLOG_JAVA_SERVICE", "[StartService] Calling startForegroundService "+inIntent.toString());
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

    /**
     * Requires mnd_proxy; the package comparison ignores case, and a null foreground package gives
     * false.
     */
    public boolean isAppInForeground() {
        boolean ret = false;
        String sAppPackageName = getPackageName();
        String sCurrentForegroundPackageName = mnd_proxy.getForegroundApp();
        if(sAppPackageName.equalsIgnoreCase(sCurrentForegroundPackageName)) {
            ret = true;
        }
        Log.i("MNDLOG_JAVA_SERVICE", "[isAppInForeground="+ret+"] AppName: "+sAppPackageName+", Current Foreground App: "+sCurrentForegroundPackageName );
        return ret;
    }
    /**
     * Compares the live coarse permission with the cached combined state, fine or coarse; only
     * when they differ is the coarse flag updated and the new coarse value broadcast. onCreate
     * calls it once to seed the flags.
     */
    public boolean isCoarseLocationPermissionGranted() {
        boolean bCurrentCoarseLocPermissionState = UtilityFuncs.getInstance(getApplicationContext())
                .isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION");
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
    /**
     * Counterpart of the coarse check for ACCESS_FINE_LOCATION; it updates only
     * fineLocationPermissionGranted.
     */
    public boolean isFineLocationPermissionGranted() {
        boolean bCurrentFineLocPermissionState = UtilityFuncs.getInstance(getApplicationContext())
                .isPermissionGranted("android.permission.ACCESS_FINE_LOCATION");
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
    /**
     * Re-queries the permissions on each call, so each call can broadcast a change; when the
     * coarse check returns true the fine check is skipped.
     */
    public boolean isLocationPermissionGranted() {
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
    /**
     * Seeds the app's databases folder with a bundled copy the first time; an existing database
     * file is never replaced.
     */
    public static void CheckDatabase(Context context, String inDBName) {
        String dbFolderPath = context.getApplicationInfo().dataDir + "/databases";
        File folder = new File(dbFolderPath);
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                MNDLog.v("MNDLOG_JAVA_SERVICE", "CheckDatabase(): Failed to create directory!");
                return;
            }
        }
        String dbFilePath = dbFolderPath + "/" + inDBName;
        File outFile = new File(dbFilePath);
        if (!outFile.exists()) {
            InputStream myInput = null;
            try {
                // first check in assets/.. then in res/raw/..
                myInput = context.getApplicationContext().getAssets().open(inDBName);
            } catch (IOException e) {
                // The fallback resource name is the part before the first dot, lowercased:
                // networks.db maps to raw resource networks. getIdentifier returns 0 for a missing
                // name, and openRawResource(0) throws NotFoundException, which ends the copy.
                try {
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
                // read returns -1 at end of stream, and the loop also stops on a zero-byte read.
                while ((length = myInput.read(buffer, 0, buffer.length)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
            } catch (IOException e) {
                MNDLog.e("MNDLOG_JAVA_SERVICE", "IOException: " + e.getMessage());
                e.printStackTrace();
            }
            try { myOutput.flush(); } catch (IOException e) {}
            try { myOutput.close(); } catch (IOException e) {}
            try { myInput.close(); } catch (IOException e) {}
        }
    }
    /**
     * Convenience form: no forced overwrite, and the output keeps the input name.
     */
    public static void CheckFile(Context context, String inFilename, Boolean bTagAsAsset) {
        CheckFile(context, inFilename, bTagAsAsset, false, "");
    }
    /**
     * Copies one of five known files from assets, or else from a raw resource named after the
     * file's base name, into the data directory; other names are only logged.
     */
    public static void CheckFile(Context context, String inFilename, Boolean bTagAsAsset, Boolean bOverwrite, String targetName) {

        // Matched case-insensitively, but paths keep the caller's spelling, so Setup.xml is
        // written as Setup.xml.
        switch (inFilename.toLowerCase()) {
            case "setup.xml":
            case "policy.mnd":
            case "dallenia_ks.bks":
            case "cacert.pem":
            case "dallenia_ks_creds.prop":
                File policyFile = new File(context.getApplicationInfo().dataDir + "/" + inFilename);
                // An existing untagged file is kept unless overwrite is requested; tagged copies
                // are always rewritten.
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
                if(targetName.length() > 0) {
                    outFileName += targetName;
                }
                else {
                    outFileName += inFilename;
                }
                // A tagged copy goes to the name plus .asset, and with overwrite the untagged file
                // is deleted first. Example: policy.mnd with both flags deletes policy.mnd and
                // rewrites policy.mnd.asset, so extractFileFromPolicyZipArchive reads the bundled
                // archive until a new policy.mnd is pushed.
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
                    // The cap is checked after each write, so a file can exceed 10485760 bytes by
                    // up to one 1024-byte buffer before the loop stops.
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

    /**
     * Sets the global MNDLog level from setup, replaced by a policy override only when that
     * override is in 0..5; an override such as -1 leaves the setup level. Logging is on when the
     * resulting level is above 0.
     */
    public static Boolean DoLogging() {
        boolean dologging = false;
        MNDLog.mLogLevel = SetupConfigurationsHelper.GetTraceLevel();
        int nOverrideLevel = PolicyOverrides.GetInstance().getLogTraceLevel();
        if(nOverrideLevel >= 0 && nOverrideLevel <= 5) {
            Log.v("MNDLOG_JAVA_SERVICE", "Using tracelevel override");
            MNDLog.mLogLevel = nOverrideLevel;
        }
        Log.i("MNDLOG_JAVA_SERVICE", "tracelevel = " + MNDLog.mLogLevel);
        // Writes one entry at each Android log priority, so the system log shows which priorities
        // get through.
        Log.e("MNDLOG_JAVA_SERVICE", "Test 'ERROR' Log Entry");
        Log.w("MNDLOG_JAVA_SERVICE", "Test 'WARN' Log Entry");
        Log.i("MNDLOG_JAVA_SERVICE", "Test 'INFO' Log Entry");
        Log.d("MNDLOG_JAVA_SERVICE", "Test 'DEBUG' Log Entry");
        Log.v("MNDLOG_JAVA_SERVICE", "Test 'VERBOSE' Log Entry");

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
        // False for these two flavor groups, true for every other flavor.
        if(nwdFlavor.isFlavorOfCricketFamily() || nwdFlavor.isFlavorCharterSDK() ) {
            bDefValue = false;
        }

        // bDefValue defaults to true in case of other product flavors
        Log.i("MNDLOG_JAVA_SERVICE", "GetDefaultNWDEnabledValue() returns " + " " + bDefValue + " for customer " + c.getString(ResourceMap.GetID("R.string.smsi_mnd_customer")));
        return bDefValue;
    }

    /**
     * A package name the package manager cannot find gives false.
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

    /**
     * Copies one entry of the policy archive into the data directory, or a subdirectory of it;
     * returns true only if the entry exists, is fully written and the output closes without error.
     */
    public static boolean extractFileFromPolicyZipArchive(String FileName, String OutputDir) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        ZipFile policyZipArchive = null;
        boolean retValue = false;

        Context context = SMSIMNDApplication.getContext();
        ApplicationInfo applicationspec = context.getApplicationInfo();
        String szDataDir = applicationspec.dataDir;
        // OutputDir must already exist, since FileOutputStream does not create directories; that
        // failure is caught and reported as false.
        if (OutputDir != null && OutputDir.length() > 0) {
            szDataDir += "/" + OutputDir;
        }

        try {
            // The archive is always read from the data directory itself; OutputDir only changes
            // where the entry is written. As in MNDProxy.go(), the bundled policy
            // (policy.mnd.asset) is read while no policy.mnd has been pushed.
            File policyArchive = new File(applicationspec.dataDir + "/policy.mnd");
            policyZipArchive = new ZipFile(policyArchive.exists() ? policyArchive : new File(applicationspec.dataDir + "/policy.mnd.asset"));
            ZipEntry fileEntry = policyZipArchive.getEntry(FileName);
            if (fileEntry == null) {
                MNDLog.e("MNDLOG_JAVA_SERVICE", "extractFileFromPolicyZipArchive(): policy.mnd does not contain " + FileName);
            } else {
                inputStream = policyZipArchive.getInputStream(fileEntry);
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

    /**
     * Scans running services for a class-name match regardless of package and returns the first
     * matching component, or null. From API 26 getRunningServices lists only the caller's own
     * services.
     */
    public static ComponentName isServiceRunning(Context context, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);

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

    /**
     * Requires mnd_proxy; returns false until policy settings are ready, then the Wi-Fi engine
     * decides for the given SSID.
     */
    public boolean CanExecuteActiveThroughputCheck(String szSSID) {
        if (mnd_proxy.m_policysettingseng.ArePolicySettingsReady()) {
            WiFiEngine wifiEngine = ((WiFiEngine) mnd_proxy.m_wifieng);

            return wifiEngine.CanExecuteActiveThroughputCheck(szSSID).bExecuteActiveThroughputCheck;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the proxy is absent or policy settings are not ready.
     */
    public boolean EnableAllDisabledUserProfiles(boolean bCheckRegistrationStatus) {
        Log.v("MNDLOG_JAVA_SERVICE", "[NWD_3558]Executing EnableAllDisabledUserProfiles(" + bCheckRegistrationStatus + ")");
        if (mnd_proxy != null) {
            if (mnd_proxy.m_policysettingseng.ArePolicySettingsReady()) {
                WiFiEngine wifiEngine = ((WiFiEngine) mnd_proxy.m_wifieng);
                return wifiEngine.EnableAllDisabledUserProfiles(bCheckRegistrationStatus, false);
            }
        }
        return false;
    }

    /**
     * While the setup process runs, adds an open Wi-Fi profile for the configured OOBE network,
     * once per OOBEOpenProfileCreated flag, and schedules MSG_NWD_CLEAR_OOBE_CONFIG 10 s later to
     * remove it again.
     */
    public void CheckCreateOOBEOpenConfig() {
        SharedPreferences sp = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        final boolean bOOBEOpenProfileCreated = sp.getBoolean("OOBEOpenProfileCreated", false);
        if ((ApplicationMonitor.isSetupProcessRunning(this)) && (!bOOBEOpenProfileCreated)) {
        	MNDLog.d("MNDLOG_JAVA_SERVICE", "OOBE Setup Wizard Detected");
            String sOOBEOpenNetwork = SetupConfigurationsHelper.GetOOBEOpenNetwork();
            if (!TextUtils.isEmpty(sOOBEOpenNetwork)) {
                P2MWifiManager p2mWifiManager = new P2MWifiManager(this);
                // The clear handler later makes the same call for the same network with the final
                // argument true.
                p2mWifiManager.updateOrCreateWifiConfiguration(-1, sOOBEOpenNetwork, P2MSDK_wrapper.SECURITY.OPEN, null, null, false);

                if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("OOBEOpenProfileCreated", true);
                    editor.commit();
                }

                // Uses the service thread's handler, so this is only valid after the service
                // thread is ready.
                m_MainRunnable.m_handler.sendEmptyMessageDelayed(MSG_NWD_CLEAR_OOBE_CONFIG, 10000L);
            }
        }
    }

    /**
     * SDK builds report the NWD_SDK_VERSION meta-data when present and non-empty, otherwise the
     * package versionName. The result is cached in versionName, and on a lookup failure the
     * previous cached value, initially empty, is returned.
     */
    public String GetVersionName() {
        try {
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
            MNDLog.w("MNDLOG_JAVA_SERVICE", "Could not get versionName from Manifest: " + e.getMessage());
        }

        return versionName;
    }

    /**
     * Used only for SDK builds in CreateService; a failed lookup yields an empty string.
     */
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
     * Integer.toString never returns an empty string, so once the meta-data bundle exists this
     * branch returns, and a missing NWD_SDK_VERSIONCODE reads as 0 because Bundle.getInt defaults
     * to 0. run() compares the result with mnd_versioncode to decide whether bundled files are
     * recopied.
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

    /**
     * Returns true only when the SIM operator's MCC and MNC equal the policy's carrier values. On
     * a mismatch or a missing SIM it also schedules a service stop 5 s later once policy settings
     * are ready.
     */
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

                    // The first three digits are the MCC and the rest the MNC: 00101 gives MCC 001
                    // and MNC 01. A value of three or fewer characters leaves both empty.
                    if ((szSimOperator != null) && (szSimOperator.length() > 3)) {
                        szMCC = szSimOperator.substring(0, 3);
                        szMNC = szSimOperator.substring(3);

                        MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Device MCC: " + szMCC + ", Device MNC: " + szMNC);
                    }

                    String szCarrierMCC = mnd_proxy.m_policysettingseng.m_CarrierMCC;
                    String szCarrierMNC = mnd_proxy.m_policysettingseng.m_CarrierMNC;
                    MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Carrier MCC: " + szCarrierMCC + ", Carrier MNC: " + szCarrierMNC);

                    // Empty policy values skip the check without scheduling a stop and without
                    // writing the carrierMCC and carrierMNC preferences.
                    if (szCarrierMCC.isEmpty() && szCarrierMNC.isEmpty()) {
                        MNDLog.i("MNDLOG_JAVA_SERVICE", "[DetectCarrierSIM] Skipping Carrier SIM Detected check because the policy defined MCC/MNC values are empty!");
                        return bRetValue;
                    }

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

    /**
     * From API 19 reads LOCATION_MODE; if the setting is missing, locationMode stays 0, which is
     * LOCATION_MODE_OFF, so the result is false. Older releases treat any non-empty
     * allowed-providers list as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        boolean isLocationEnabled = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isLocationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isLocationEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return isLocationEnabled;
    }

    /**
     * Formats the current time in the default time zone to the millisecond; a new SimpleDateFormat
     * per call avoids sharing that class, which is not thread-safe.
     */
    public String GetTimeStamp() {
        long unixtimestamp = System.currentTimeMillis();
        Date unix_date = new Date(unixtimestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(unix_date);
    }

    /**
     * Handles API broadcasts passed in with the receiving ServiceManager; unknown actions are
     * ignored, and no result code is set here.
     */
    public void HandleAPIBroadcastIntent(ServiceManager serviceManager, Context context, Intent intent) {
        String intentaction = intent.getAction();
        MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- ENTER MNDService::HandleAPIBroadcastIntent intent = " + intentaction);
        // The action must be non-null, since a switch on a null String throws
        // NullPointerException.
        switch (intentaction) {
        case "DISABLE_WIFI_NETWORK":
            if ((mnd_proxy != null) && (mnd_proxy.m_wifieng != null)) {
                try {
                    // The network is disabled only when the captive-portal policy asks for
                    // disabling on failure; any exception is logged and the broadcast carries on.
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


	// Handles automation API broadcasts; result code 0 means success, 4 means not ready
	public void HandleAutomationAPIBroadcastIntent(final ServiceManagerSecure ThisServiceManagerSecure, Context context, Intent ThisIntent)
	{

		String strActionString = ThisIntent.getAction();

		if (strActionString == null) {
			MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- ENTER HandleAutomationAPIBroadcastIntent onReceive . Intent = null ");
			return;
		}
		MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- ENTER ServiceManager HandleAutomationAPIBroadcastIntent . Intent = " + strActionString);
		// Cases that call abortBroadcast end the ordered broadcast here, so no later receiver sees
		// it; the result code and extras go back to the sender's result receiver.
		switch (strActionString) {
			case "SIMULATION_UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
				ToastMessage("Rcvd (Sim)UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- NWD service running, Handling SIMULATION_UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS");
				if ((mnd_proxy != null) && mnd_proxy.m_datausagePolicyEngine != null) {
					String sSubscriberId = ThisIntent.getStringExtra("subscriber_id");
				    boolean bClearData = ThisIntent.getBooleanExtra("clear_cached_data", false);

					mnd_proxy.m_datausagePolicyEngine.UpdatePolicyServerSettingsForUnRegistration(bClearData, this, sSubscriberId);

					ThisServiceManagerSecure.setResultCode(0);
				}
				else {
					ThisServiceManagerSecure.setResultCode(4);
				}
				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
				ToastMessage("Rcvd (Sim)REGISTER_FOR_DATA_USAGE_NOTIFICATIONS", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- NWD service running, Handling SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS");

				if ((mnd_proxy != null) && mnd_proxy.m_datausagePolicyEngine != null) {
					// The limits arrive as long extras and are widened to double; missing extras
					// give 0.
					double MaximumAllowedDataUsageLimit = ThisIntent.getLongExtra("maximum_data_usage_allowed_monthly", 0);
					double MinimumRequiredDataUsageLimit = ThisIntent.getLongExtra("minimum_data_usage_required_monthly", 0);
					int nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit = ThisIntent.getIntExtra("minimum_days_required_monthly ", 0);
					int nStartBillingDateOftheMonth = ThisIntent.getIntExtra("start_day_of_billing", 0);
					String sSubscriberId = ThisIntent.getStringExtra("subscriber_id");
					Intent replyTo = (Intent) ThisIntent.getParcelableExtra("reply_to");

					MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:- Executing (AutomationAPI)  DataUsagePolicyEngine::UpdatePolicyServerSettingsForRegistration");

					mnd_proxy.m_datausagePolicyEngine.UpdatePolicyServerSettingsForRegistration(MaximumAllowedDataUsageLimit, MinimumRequiredDataUsageLimit, nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit, nStartBillingDateOftheMonth, this, replyTo, sSubscriberId);

					ThisServiceManagerSecure.setResultCode(0);
				}
				else {
					ThisServiceManagerSecure.setResultCode(4);
				}
				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "RESET_CAPTIVE_PORTAL_CREDENTIALS":
				if ((mnd_proxy == null) || (mnd_proxy.m_wifieng == null))
					MNDLog.v("MNDLOG_JAVA_SERVICE", "Unable to call ClearHotspotDatabase since mnd_proxy or m_wifieng are null");
				else
					((WiFiEngine) mnd_proxy.m_wifieng).ClearHotspotDatabase();
				break;
			case "RESTART_SERVICE":
				// Clients are told of the restart first: the message goes to this service's own
				// Messenger, and the service thread relays what 5 to each registered client.
				Message msg = Message.obtain(null, MSG_MND_RESTARTED, 0, 0);
				try {
					mMessenger.send(msg);
				} catch (RemoteException e) {
					MNDLog.e("MNDLOG_JAVA_SERVICE", "RemoteException: " + e.getMessage());
				}

				// The pending restart is set before the service is stopped
				SetPendingServiceRestart();

				Intent serviceIntent = new Intent();
				serviceIntent.setComponent(new ComponentName(getPackageName(), MNDService.class.getName()));
				serviceIntent.setAction(MNDService.class.getName());
				MNDLog.v("MNDLOG_JAVA_SERVICE", "HandleAutomationAPIBroadcastIntent(): Executing context.stopService(serviceIntent), for automation RESTART_SERVICE action");
				// stopService leads to onDestroy, which sees the pending flag and schedules the
				// restart alarm.
				stopService(serviceIntent);
				break;
			case "CLEAR_DATA_AND_STOP":
				msg = Message.obtain(null, MSG_MND_RESTARTED, 0, 0);
				try {
					mMessenger.send(msg);
				} catch (RemoteException e) {
					MNDLog.e("MNDLOG_JAVA_SERVICE", "RemoteException: " + e.getMessage());
				}

				if (mnd_proxy != null) {
					// onDestroyHelper reads this flag and calls clearApplicationData once the
					// service thread has stopped.
					SMSIMNDApplication.getInstance().setString("clearAppData", "true");

					serviceIntent = new Intent();

					serviceIntent.setComponent(new ComponentName(getPackageName(), MNDService.class.getName()));
					serviceIntent.setAction(MNDService.class.getName());
					MNDLog.v("MNDLOG_JAVA_SERVICE", "HandleAutomationAPIBroadcastIntent(): Executing context.stopService(serviceIntent) due to CLEAR_DATA_AND_STOP intent");
					stopService(serviceIntent);
				} else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "DECRYPT_EVENTS_LOG_FILE":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "decryptFile");
				if (mnd_proxy != null)
					mnd_proxy.sendDecryptRequest();
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "COPY_BOINGO_DB_FILE":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "copyBoingoDB");
				if (mnd_proxy != null)
					mnd_proxy.sendBoingoDBCopyRequest();
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "COPY_NETWORKS_DB_FILE":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "copyNetworksDB");
				if (mnd_proxy != null)
					mnd_proxy.sendNetworksCopyRequest();
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "BATTERY_CHANGE":
				if (mnd_proxy != null)
					SystemActionListener.getInstance().SimulatedBatteryStatus(ThisIntent);
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;
			case "com.dallenia.netwise.REQUEST_POLICY_SETTINGS_FOR_WIFI":
				if (mnd_proxy != null)
					mnd_proxy.handleActionRequestPolicySettingsForWiFi();
				break;
			case "THROW_NULL_POINTER_EXCEPTION":
				// Deliberately raises a NullPointerException for automation testing
				MNDLog.v("MNDLOG_JAVA_SERVICE", "Unable to call ClearHotspotDatabase since mnd_proxy or m_wifieng are null");
				mnd_proxy = null;
				boolean bPolicyPushed = mnd_proxy.bPolicyPushed;
				break;

			// Returns the radio policy list in the result extras when policy settings are ready;
			// each failure branch reports 4.
			case "GET_BSID_LIST":
				Bundle b = new Bundle();
				if (mnd_proxy != null) {
					if (mnd_proxy.m_policysettingseng.ArePolicySettingsReady()) {
						RadioPolicyListManager lm = RadioPolicyListManager.GetInstance();
						if (lm.GetPolicySettings(b)) {
							ThisServiceManagerSecure.setResultExtras(b);
							ThisServiceManagerSecure.setResultCode(0);
						} else
							ThisServiceManagerSecure.setResultCode(4);
					} else
						ThisServiceManagerSecure.setResultCode(4);
				} else
					ThisServiceManagerSecure.setResultCode(4);
				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "NEW_BSID":
				if (mnd_proxy != null) {
					MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[CELL_LOCATION_CHANGED][SimulatedBSID] -executing mnd_proxy.m_radioPolicyEngine.SimulatedBSID");
					// The same BSID, SID and NID triple, each -1 when missing, is fed to the radio
					// policy engine, the Wi-Fi proximity manager and the WWAN engine.
					mnd_proxy.m_radioPolicyEngine.SimulatedBSID(ThisIntent.getIntExtra("BSID", -1), ThisIntent.getIntExtra("SID", -1), ThisIntent.getIntExtra("NID", -1));
					mnd_proxy.m_wifiProximityManager.SimulatedBSID(ThisIntent.getIntExtra("BSID", -1), ThisIntent.getIntExtra("SID", -1), ThisIntent.getIntExtra("NID", -1));
					((WWANEngine) mnd_proxy.m_wwaneng).SimulatedBSID(ThisIntent.getIntExtra("BSID", -1), ThisIntent.getIntExtra("SID", -1), ThisIntent.getIntExtra("NID", -1));
				} else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "MOBILITY_CHANGE":
				if (mnd_proxy != null)
					mnd_proxy.SimulatedMobility(ThisIntent.getIntExtra("mode", -1));
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "ROAMING_CHANGE":
				if (mnd_proxy != null)
					mnd_proxy.SimulatedRoaming(ThisIntent.getIntExtra("mode", -1));
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_MOBILITY_STATE":
				Bundle b2 = new Bundle();
				if (mnd_proxy != null) {
					b2.putString("mobility_state", mnd_proxy.getMobilityState().toString());
					ThisServiceManagerSecure.setResultExtras(b2);
					ThisServiceManagerSecure.setResultCode(0);
				} else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_MCCMNC_LIST":
				if (mnd_proxy != null) {
					Bundle b3 = new Bundle();
					if (mnd_proxy.m_policysettingseng.ArePolicySettingsReady()) {
						// Fills the bundle with the home network MCC/MNC list from the policy.
						mnd_proxy.m_policysettingseng.ifrpolicylistmanager.GetHomeNetworkMCCMNC(b3);
						ThisServiceManagerSecure.setResultExtras(b3);
						ThisServiceManagerSecure.setResultCode(0);
					} else {
						ThisServiceManagerSecure.setResultCode(4);
					}
				} else

					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "NEW_MCCMNC":
				if (mnd_proxy != null)
					mnd_proxy.m_ifrPolicyEngine.SimulatedMCCMNC(ThisIntent.getStringExtra("MCCMNC"));
				else
					ThisServiceManagerSecure.setResultCode(4);

				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_CREDENTIALS":
				if (mnd_proxy != null) {
					NetWiseCredentialProvider thisCredProvider = mnd_proxy.getCredentialProvider();
					if (thisCredProvider != null) {

						// Modes 0 and 1 select the two credential types; any other mode returns an
						// empty bundle with result 0.
						int mode = ThisIntent.getIntExtra("mode", 0);
						UserCredentials uc = null;
						if (mode == 0) {
							uc = thisCredProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO);
						} else if (mode == 1) {
							uc = thisCredProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2);
						}

						Bundle b4 = new Bundle();
						if (uc != null) {
							b4.putString("username", uc.getUserID());
							b4.putString("password", uc.getPassword());

							// clearPassword runs after the password string has been copied into
							// the bundle, so the reply still carries it.
							uc.clearPassword();
						}
						ThisServiceManagerSecure.setResultExtras(b4);
						ThisServiceManagerSecure.setResultCode(0);
					} else
						ThisServiceManagerSecure.setResultCode(4);
				} else
					ThisServiceManagerSecure.setResultCode(4);
				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "SET_CREDENTIALS":
				if (mnd_proxy != null) {
					NetWiseCredentialProvider thisCredProvider = mnd_proxy.getCredentialProvider();
					if (thisCredProvider != null) {

						NetWiseConstants.CredentialType nCredentialType;
						int mode = ThisIntent.getIntExtra("mode", 0);
						// Any mode other than 0 selects the second credential type, unlike
						// GET_CREDENTIALS, which returns nothing for other modes.
						if (mode == 0) {
							nCredentialType = NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO;
						} else {
							nCredentialType = NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2;
						}

						UserCredentials uc = new UserCredentials(ThisIntent.getStringExtra("username"), UtilityFuncs.getBytes(ThisIntent.getStringExtra("password")), null, nCredentialType);

						thisCredProvider.persistUserCredentials(uc);

						uc.clearPassword();

						ThisServiceManagerSecure.setResultCode(0);
					} else
						ThisServiceManagerSecure.setResultCode(4);
				} else
					ThisServiceManagerSecure.setResultCode(4);
				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_BLACKLIST_AP_LIST":
				if (mnd_proxy != null) {
					mnd_proxy.SendBlacklistAPListIntent();
				}
				ThisServiceManagerSecure.setResultCode(4);
				ThisServiceManagerSecure.abortBroadcast();
				break;

			case "GET_BUILD_INFO":
				try {
					PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, PackageManager.GET_META_DATA);

					Bundle b4 = new Bundle();
					// isDebugBuild reflects FLAG_DEBUGGABLE of this application; result 0 is set
					// even when the lookup fails and no extras were added, and this case does not
					// abort the broadcast.
					b4.putBoolean("isDebugBuild", ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
					ThisServiceManagerSecure.setResultExtras(b4);
				} catch (PackageManager.NameNotFoundException e) {
					MNDLog.e("MNDLOG_JAVA_SERVICE", "NameNotFoundException: " + e.getMessage());
				}
				ThisServiceManagerSecure.setResultCode(0);
				break;


			case "com.dallenia.mnd.action.SERVICE_STATUS":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "NWD service status queried");
				Bundle b5 = new Bundle();
				NetWiseConstants.ServiceState sState = NetWiseConstants.ServiceState.UNKNOWN;

				// The state is sent as its enum ordinal, so the order of the ServiceState
				// constants is part of this reply.
				b5.putInt("com.dallenia.mnd.NWD_SDK_API_SERVICE_STATUS", SMSIMNDApplication.getInstance().getServiceState().ordinal());
				ThisServiceManagerSecure.setResultExtras(b5);
				ThisServiceManagerSecure.setResultCode(0);
				break;

			case "ENABLE_CDMA_AUTH_BROADCAST":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "NWD service running, Handling ENABLE_CDMA_AUTH_BROADCAST");
				m_bCDMAAutomationBroadcastEnabled = true;
				break;
			case "DISABLE_CDMA_AUTH_BROADCAST":
				MNDLog.v("MNDLOG_JAVA_SERVICE", "NWD service running, Handling DISABLE_CDMA_AUTH_BROADCAST");
				m_bCDMAAutomationBroadcastEnabled = false;
				break;
			default:
				break;
		}

	}


    /**
     * Entry of the start sequence, called directly or from the multi-installation receiver. With
     * permissions missing, SDK builds carry on with what is granted, while other builds register
     * the service handler with SystemActionListener and open the permissions activity; the
     * handler's case 0 turns the dismissal intent into MSG_NWD_PERMISSION_ACTIVITY_DISMISSED,
     * which resumes the start.
     */
    public void StartNWD()
    {
        List<String> missingPermissionsList = PermissionsHelper.getInstance().getPermissionsToRequest();
        if(!missingPermissionsList.isEmpty())
        {
            PermissionsHelper.getInstance().SendMissingPermissionsNotification(missingPermissionsList);
            if (SMSIMNDApplication.getFlavor().isFlavorSDK())
            {
                startNWDPerGrantedPermissions();
            }
            else
            {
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

    /**
     * Requires a proxy whose policy is applied, otherwise every action gets result 4 and an abort.
     * Inside, only GET_POLICY_VERSION sets a result and aborts; the other actions leave the
     * ordered broadcast to continue.
     */
    public void HandleDMClientAPIBroadcastIntent(ServiceManager sm, Context context, Intent intent)
    {
        String action = intent.getAction();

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
                    // register defaults to false and timestamp to 0 when absent.
                    Boolean data_download_register = intent.getBooleanExtra("register", false);
                    Long time_stamp = intent.getLongExtra("timestamp", 0);

                    if ((mnd_proxy != null) && (mnd_proxy.m_dataDownloadPolicyEngine != null)){
                        mnd_proxy.m_dataDownloadPolicyEngine.ProcessRegisterIntent(data_download_register, time_stamp, context);
                    }
                    break;

                case "FORCE_DOWNLOAD_RESULT_NOTIFICATIONS":
                    MNDLog.v("MNDLOG_JAVA_SERVICE", "NWD service: Handling FORCE_DOWNLOAD_RESULT_NOTIFICATIONS");
                    int result_code = intent.getIntExtra("result", 0);

                    Intent SINotifIntent = new Intent();
                    SINotifIntent.setAction("com.dallenia.mnd.NWD_SDK_API_POLICY_UPDATE_NOTIFICATION");
                    // Relays the result extra unchanged, 0 when missing, as a policy update
                    // notification.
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
                    sm.abortBroadcast();
                    break;

               case "REGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
               case "SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS":
                    MNDLog.v("MNDLOG_JAVA_SERVICE", "Datausage_Tracking:- NWD service running, Handling REGISTER_FOR_DATA_USAGE_NOTIFICATIONS");

                   if ((mnd_proxy != null) && (mnd_proxy.m_datausagePolicyEngine != null))
                   {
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

   /**
    * The dialog is built inside the service thread's handler, so this only logs and hands the
    * request over.
    */
   public void OKAlertDialog(String sTitle, String sMessage)
   {
       MNDLog.v("MNDLOG_JAVA_SERVICE", "AlertDialog title is \"" + sTitle + "\" and message is \"" + sMessage + "\"");

       m_MainRunnable.OKAlertDialog(sTitle, sMessage);
   }

    public void StartLoggingService()
    {
        m_MainRunnable.StartLoggingService();
    }

    /**
     * elapsedRealtime counts milliseconds since boot, including deep sleep, so the stored
     * ServiceStopTime compares only with readings from the same boot; commit writes synchronously.
     */
    public void RecordServiceStopTime(String sReason)
    {
        long nCurrentTime = SystemClock.elapsedRealtime();

        SharedPreferences oSharedPrefs = getSharedPreferences("netwise_preferences", MODE_MULTI_PROCESS);
        SharedPreferences.Editor oEdit = oSharedPrefs.edit();
        oEdit.putLong("ServiceStopTime", nCurrentTime);
        oEdit.commit();

        MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-1639] ServiceStopTime(" + sReason + ") = " + nCurrentTime);
    }

    /**
     * Has no effect before CreateService has created the exception handler.
     */
    public void ResetAllowedRestartCount()
    {
        if(m_UncaughtExceptionHandler != null)
        {
            m_UncaughtExceptionHandler.ResetAppRestartCount();
        }
    }

    /**
     * For one flavor family only: records whether the carrier check is enabled, whether the SIM
     * matched and whether the carrier EULA should be shown; DetectCarrierSIM may also schedule a
     * service stop as a side effect.
     */
    public void SetCarrierSIMDetectedSharedPrefs()
    {
        if(SMSIMNDApplication.getFlavor().isFlavorOfCricketFamily())
        {
            SharedPreferences oSharedPref = getSharedPreferences("netwise_preferences", MODE_MULTI_PROCESS);
            if(oSharedPref != null)
            {
                boolean bEnableCarrierMccMnc = mnd_proxy.m_policysettingseng.m_bEnableCarrierMCCMNC;
                boolean bDetectCarrierSIM = DetectCarrierSIM();
                boolean bDisplayCarrierEula = false;

                SharedPreferences.Editor oEdit = oSharedPref.edit();
                // the EULA is shown with a carrier SIM, or when the carrier check is disabled
                if(bDetectCarrierSIM || !bEnableCarrierMccMnc)
                {
                    // Example: check enabled and SIM not matching gives false; check disabled
                    // gives true whatever the SIM.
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

    /**
     * Shows the toast only when the message level is at or below the configured level; with the
     * default of 1, a level-1 message shows and a level-2 message is dropped.
     */
    public void ToastMessage(String sMessage, MNDProxy.ToastMessageLevel level)
    {
        MNDLog.v("MNDLOG_JAVA_SERVICE", "Toast Message level =  " + level + " and the setup.xml value = " + nSetToastLevel);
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

    /**
     * Vibrates for VibrateMS milliseconds before queueing the toast, only when the level passes
     * and VibrateMS is positive.
     */
    public void ToastMessage(String sMessage, int nDuration, MNDProxy.ToastMessageLevel level, int VibrateMS)
    {
        MNDLog.v("MNDLOG_JAVA_SERVICE", "Toast Message w/duration level =  " + level + " and the setup.xml value = " + nSetToastLevel);
        if(level.getLevel() <= nSetToastLevel)
     {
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

    /**
     * CreateService calls this first, so toasts during the start already use the setup value.
     */
    public void UpdateToastLevel()
    {
        nSetToastLevel = SetupConfigurationsHelper.GetToastLevel();
        Log.i("MNDLOG_JAVA_SERVICE", "UpdateToastLevel(): level = " + nSetToastLevel);
    }

    /**
     * Acted on in onStartCommand, onDestroy and onDestroyHelper; callers set it before stopping
     * the service so the stop turns into a restart.
     */
    public void SetPendingServiceRestart()
    {
        m_bPendingServiceRestart = true;
    }

    /**
     * Stops the service after nMilliSeconds through MSG_MND_STOP_SERVICE on the service thread;
     * before the handler exists, or after SetFinished cleared it, the request is only logged.
     */
    public void SetDelayedServiceStop(int nMilliSeconds)
    {
        if((m_MainRunnable != null) && (m_MainRunnable.m_handler != null))
        {
            m_MainRunnable.m_handler.sendEmptyMessageDelayed(MSG_MND_STOP_SERVICE, nMilliSeconds);
        }
        else
        {
            MNDLog.v("MNDLOG_JAVA_SERVICE", "SetDelayedServiceStop: m_MainRunnable or m_handler is null");
        }
    }

    /**
     * The mode is sent as its enum ordinal, so reordering NWDQoSProviderOperationMode changes what
     * receivers read.
     */
    public void SendQoSTestResultIntent(String ssid, String bssid, int nTestType, int nMeasurement, int nThreshold, boolean bPeriodic, NWDQoSMetricInfo.NWDQoSProviderOperationMode mode, int nResult,int sourceTechType) {
        MNDLog.i("MNDLOG_JAVA_SERVICE", "[COMCAST_KPI] SendQoSTestResultIntent...ssid=" + ssid + ", bssid=" + bssid + ", type=" + nTestType + ", measurement=" + nMeasurement + ", threshold=" + nThreshold + ", isPeriodic=" + bPeriodic+",mode="+mode.name()+", result="+nResult+" ,sourcetechtype="+sourceTechType);

        Intent oQoSIntent = new Intent();

        oQoSIntent.setAction("com.dallenia.netwise.QOS_TEST_RESULT");
        oQoSIntent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_TYPE", nTestType);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.SSID", ssid);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.BSSID", bssid);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_THRESHOLD", nThreshold);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_MEASUREMENT", nMeasurement);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_RESULT", nResult);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_PERIODIC", bPeriodic);
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_OPERATION_MODE", mode.ordinal());
        oQoSIntent.putExtra("com.dallenia.netwise.extra.TEST_SOURCE_TECH_TYPE", sourceTechType);
        UtilityFuncs.SendBroadcast(this, oQoSIntent);
    }

    /**
     * m_NetworkStatistics must hold that concrete class, otherwise the cast throws
     * ClassCastException.
     */
    public void UpdateNetworkStatisticsDataSourceBasePath()
    {
        ((NetworkStatisticsHTCEVO4G) m_NetworkStatistics).UpdateBasePath();
    }

    /**
     * Passes power connected and disconnected to the proxy; the literals equal
     * Intent.ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED, and other actions are logged
     * after sanitizing.
     */
    public void handlePowerAction(String action)
    {
        if(action != null)
        {
            if(mnd_proxy != null)
            {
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

    /**
     * Broadcasts WISPR_SSID_UPDATE only when the setup value differs from the cached one;
     * TextUtils.equals treats two nulls as equal, so nothing is sent while both are unset.
     */
    public void setWisprSSID()
    {
        String setup_wisprSSID = SetupConfigurationsHelper.GetWISPrSSID();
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

    /**
     * Both data usage helpers below only forward to the proxy and log an error when it is absent.
     */
    void PollDataUsageForApps()
    {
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

    /**
     * Depends on createApAlertNotification having run on the service thread to set mNotiBuilder,
     * mNotification and mContentIntent. Hiding first cancels every notification of the app; the
     * rebuilt one is then posted under the same number as notification_id.
     */
    public void showApAlertNotification()
    {
        hideApAlertNotification();

        // Set the info for the views that show in the notification panel.
        mNotification.when = 0;
        mNotiBuilder = mNotiBuilder.setContentTitle(mApAlertTitle).setContentText(mApAlertContent).setContentIntent(mContentIntent);
        // Builder.build() exists from API 16; older releases use the deprecated getNotification().
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            mNotification = mNotiBuilder.getNotification();
        else
            mNotification = mNotiBuilder.build();
        // Send the notification.
        mNM.notify(493608564, mNotification);
    }

    /**
     * Creates mNM on demand because onDestroy calls this even when the service thread never built
     * the notification pieces.
     */
    public void hideApAlertNotification()
    {
        if(mNM == null)
        {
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

        // Starts true, so releases before API 17 always count as the owner.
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

    /**
     * Returns false with an error log when the proxy is absent.
     */
    boolean shouldAndroidKeyStoreBeUsed()
    {
        boolean bUseKeyStore = false;
        if (mnd_proxy != null)
            bUseKeyStore = mnd_proxy.shouldAndroidKeyStoreBeUsed();
        else
            MNDLog.e("MNDLOG_JAVA_SERVICE", "shouldAndroidKeyStoreBeUsed(), mnd_proxy is null!");

        return bUseKeyStore;
    }

    /**
     * Returns the text of the first descendant element named sTag, or with none, the node value of
     * eElement's own first child. Example: for a containing b with text x, tag b gives x, while
     * tag c gives null because the first child b is an element and elements have a null node
     * value; an element with no children returns the initial empty string.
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
                    nValue = nlList.item(0);
                    if(nValue != null)
                    {
                        sReturn = nValue.getNodeValue();
                    }
                }
            }
        }

        return sReturn;
    }
    
    
    /**
     * Runs on the service thread from MSG_MND_START and completes the start: it restarts the
     * native daemon when its setup package is installed, stores baseline traffic counters,
     * installs the uncaught exception handler, creates MNDProxy, initialises the SDK wrapper and
     * starts the policy file observers.
     */
    private void CreateService()
    {
        if (mStarted) {
            MNDLog.v("MNDLOG_JAVA_SERVICE", "MND Service already created");
            return;
        }
        MNDLog.v("MNDLOG_JAVA_SERVICE", "Creating MND Service");
        // mStarted is set before any work, so a second MSG_MND_START or a later onStartCommand
        // does nothing even if this run fails partway.
        mStarted = true;
        mStartPending = false;
        UpdateToastLevel();
        setWisprSSID();

        // Check and (re)start the mndd daemon through su when mnddsetup is installed
        if (isAppInstalled(getApplicationContext(), "com.dallenia.mnd.mnddsetup")) {
            // Same su and ps parsing as in onDestroyHelper, except that a running mndd is killed,
            // followed by a 2 s pause, and a new one is always launched with the -d argument in
            // the second shell.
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
                    if (suProcess.exitValue() != 255) // su passed 
                    {
                        // Parse the data
                        String mndd_pid = "";
                        Boolean bFound = false;             // mndd is running 
                        String line = "";

                        // We are looking for mndd process 
                        do
                        {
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

                        final Process mnddProcess = new ProcessBuilder().command("su").redirectErrorStream(true).start();
                        mnddCmdIn = new DataOutputStream(mnddProcess.getOutputStream()); 

                        if (bFound) {
                            // mndd is running, use su to stop it 
                            ToastMessage("Stopping Existing MNDD Process: " + mndd_pid, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                            MNDLog.v("MNDLOG_JAVA_SERVICE", "Stopping Existing MNDD Process:");
                            mnddCmdIn.writeBytes("kill " + mndd_pid + "\n");
                            Thread.sleep(2000L);
                            ToastMessage("Starting New MNDD Process", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                            MNDLog.v("MNDLOG_JAVA_SERVICE", "Starting New MNDD Process");
                        }
                        mnddCmdIn.writeBytes("/system/bin/mndd -d\n");
                        mnddCmdIn.writeBytes("exit\n");

                        mnddProcess.waitFor();
                        // An exit value of 255 from the second shell is taken as su failing to
                        // launch mndd.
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
        
        // The factory is asked for the named statistics implementation, then the current total and
        // mobile byte counters are saved to shared preferences as a baseline; Wi-Fi traffic is
        // later derived as total minus mobile.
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
            
            // The fallback copies the saved totals as the mobile baseline only when both Rx and Tx
            // are positive, with nType set to 0 on the copy.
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
        // The proxy exists from here on; the SDK wrapper gets the same reference, and
        // onDestroyHelper clears both.
        mnd_proxy = new MNDProxy(this, null);
        
        // Pass reference to use in P2MSDK
        P2MSDK_wrapper.getInstance().setMNDProxy(mnd_proxy);

        // Once the OOBE open profile exists, post message 12 to the main handler after 15 seconds
        SharedPreferences prefs = this.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // Also covers a profile left from an earlier run of the service, so it is still removed
        // later.
        if(prefs != null && prefs.getBoolean("OOBEOpenProfileCreated", false)) {
            m_MainRunnable.m_handler.sendEmptyMessageDelayed(MSG_NWD_CLEAR_OOBE_CONFIG, 15000L);
        }

        Log.v("MNDLOG_JAVA_SERVICE", "Calling P2MSDK_wrapper.init()");
        // A failed init ends this start; the restart flag makes onDestroy and onDestroyHelper
        // schedule StartupListener, which retries with a fresh service instance.
        boolean initResult = P2MSDK_wrapper.getInstance().init(this);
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
            // While the setup process runs, waits for an active connected network before
            // bootstrapping: one check per second, giving up after 46 sleeps, about 46 s. The wait
            // blocks the service thread, so other messages queue meanwhile.
            Log.d("MNDLOG_JAVA_SERVICE", "Setup wizard activity detected");

            // Our setup process is running, but we might not have connectivity

            int g_nComparisonInterval = 1;

            boolean fConnected = false;
            NetworkInfo wwan = UtilityFuncs.GetActiveNetworkInfo(this);
            if((wwan != null) && wwan.isConnected()) {
                fConnected = true;
            }

            int nRetry = 0;

            for(; fConnected == false; ) {
                try {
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
            P2MSDK_wrapper.getInstance().bootstrap(this);
        }

        // Check the enable status from the preferences (1 = enabled, 2 = disabled)
        boolean is_nwd_enabled = prefs.getBoolean("mnd_enabled", GetDefaultNWDEnabledValue());
        P2MSDK_wrapper.getInstance().updateEnabledState(is_nwd_enabled ? 1 : 2);
        
        m_UncaughtExceptionHandler.SetDebugBuildFlag(mnd_proxy.isDebugBuild());

		MNDLog.v("MNDLOG_JAVA_SERVICE", "Executing  mnd_proxy.go()");

        // Stays empty outside SDK builds.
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

        // go() receives both versions; the static version fields are filled afterwards for
        // getSdkVersionNumber and getPolicyVersion.
        mnd_proxy.go(mnd_version_name, host_app_version);
        setSdkVersionNumber(mnd_version_name);
        setPolicyVersion(com.dallenia.mnd.MNDProxy.getPolicyVersion());

        // Each of the four observers is started only if go() created it, and run() stops them when
        // the loop ends.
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
            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Skipping Executing  mnd_proxy.m_mnd_file_observer_download.startWatching()");
        }

        MNDLog.v("MNDLOG_JAVA_SERVICE", "SMSI MND Service Started");

    }
    
    /**
     * Detects the logging service by class name through isServiceRunning; the LOGGING_STARTED flag
     * in LoggingBroadcastReceiver is a separate signal.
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
    
    
    /**
     * Every toast is handed to the toast thread's handler, and ToastRunnable drops it when that
     * handler no longer exists.
     */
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
     * Builds the reusable Wi-Fi alert builder and a PendingIntent to the Wi-Fi network picker;
     * run() calls it once on the service thread.
     */
    private void createApAlertNotification() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotiBuilder = new Notification.Builder(getApplicationContext());

        int icon = ResourceMap.GetID("R.drawable.smsi_mnd_stat_wifi_available");
        mNotiBuilder = mNotiBuilder.setAutoCancel(true).setSmallIcon(icon).setTicker(mApAlertTickerText).setNumber(0).
                setDefaults(Notification.DEFAULT_LIGHTS);

        if (android.os.Build.VERSION.SDK_INT < 16) 
            mNotification = mNotiBuilder.getNotification(); 
        else 
            mNotification = mNotiBuilder.build();  

        mContentIntent = PendingIntent.getActivity(this, 0, new Intent(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK), 0);
    }

	
	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * CLASS - MNDServiceRunnable
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	public class MNDServiceRunnable implements Runnable {
		/**
		 * The runnable owns the looper thread that serves as the service's message hub;
		 * SetFinished writes m_finished and m_handler from another thread, and this thread reads
		 * them.
		 */
		private MNDService m_MNDService = null;
		private boolean m_finished = false;
		private Handler m_handler = null;
		/**
		 * Polled by onCreate and onStartCommand; run() sets it true after the handler, Messenger
		 * and setup files are in place, just before the loop starts.
		 */
		boolean isReadyForStart = false;
		AlertDialog m_CurrentAlert = null;

		MNDServiceRunnable(MNDService mndService) {
			m_MNDService = mndService;
		}

    	
		@Override
		public void run() {
			// Order matters in run(): the handler and Messenger must exist before isReadyForStart
			// becomes true, because onCreate and onStartCommand treat that flag as the signal that
			// m_handler and mMessenger can be used.
			Thread.currentThread().setName("Service Thread");
	        Looper.prepare();
			m_handler = new Handler () {

				@Override
				public void handleMessage(Message msg) {
	            	// After SetFinished, messages still in the queue are ignored.
	            	if (m_finished == true)
	            		return;

					switch (msg.what)
		            {
		                case 0:
		                {
		                	// Case 0 carries an Intent in msg.obj; only the
		                	// permission-activity-dismissed action is acted on.
		                	Intent msgIntent = (Intent) msg.obj;
		                	if( msgIntent != null )
		                	{
		                		String intentAction = msgIntent.getAction();
		                		MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER] HandleMessage(), action: " + intentAction);
		                		if( intentAction.equals(getPackageName() + ".NOTIFY_NWD_PERMISSION_ACTIVITY_DISMISSED") )
		                		{
		                			// Forward as MSG_NWD_PERMISSION_ACTIVITY_DISMISSED
		                			m_MainRunnable.m_handler.sendEmptyMessage(MSG_NWD_PERMISSION_ACTIVITY_DISMISSED);
		                		}
		                	}
		                	break;
		                }

		                case MSG_REGISTER_CLIENT:
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_REGISTER_CLIENT");
		                    // The first registered client marks the UI as started in the proxy,
		                    // and the last one unregistered marks it stopped; registering the same
		                    // Messenger twice adds a second entry.
		                    mClients.add(msg.replyTo);
		                    if (mClients.size() == 1)
		                    {
		                    	if( mnd_proxy != null )
		                    	{
		                    		mnd_proxy.UIStarted();
		                    	}
		                    	else
		                    	{
		                    		ToastMessage("SMSI MND Service stopped (1)",MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
		        					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER] SMSI MND Service stopped(1)");
		                    	}
		                    }
		                    break;
		
		                case MSG_UNREGISTER_CLIENT:
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_UNREGISTER_CLIENT");
		                    mClients.remove(msg.replyTo);
		                    if (mClients.size() <= 0)
		                    {
		                    	if( mnd_proxy != null )
		                    	{
		                    		mnd_proxy.UIStopped();	
		                    	}
		                    	else
		                    	{
		                    		ToastMessage("SMSI MND Service stopped (2)",MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
		        					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER] SMSI MND Service stopped(2)");
		                    	}                	
		                    }
		                    break;
		                    
		                case MSG_SET_VALUE:
		                {
		                	Bundle data = msg.getData();
		                	int value = msg.arg1;
		                	int value2 = msg.arg2;
		                	String strEvent = "";
		                	String strEID = "";
		                	String strTID = "";
		                	String strCS = "";
		                	// Defaults used when the message has no data Bundle; a Bundle missing
		                	// a key yields null strings and 0 ints instead.
		                	int nRSSI = -120;
		                	int nIPSEC_TID = -1;
		                	String strSSID = "";
		                	
		                	if( data != null )
		                	{
		                		strEvent = data.getString("event");
		                		strEID = data.getString("EID_DESC");
			                	strTID = data.getString("TID_DESC");
		                		strCS = data.getString("CONN_STATE_DESC");
		                		nRSSI = data.getInt("RSSI");
		                		nIPSEC_TID = data.getInt("IPSEC_TID");
		                		strSSID = data.getString("com.dallenia.netwise.extra.SSID");
		                	}
		                	
		                    for (int i=mClients.size()-1; i>=0; i--) {
		                        try {
		                        	// The reply reuses what 3 and copies arg1 and arg2; the SSID
		                        	// is read under the extra key and sent under the plain key
		                        	// SSID.
		                        	Message newmsg = Message.obtain(null,
		                                    3, value, value2);
		                        	Bundle outData = new Bundle();
		                        	outData.putString("event", strEvent);
		                        	outData.putString("TID_DESC", strTID);
		                        	outData.putString("EID_DESC", strEID);
		                        	outData.putString("CONN_STATE_DESC", strCS);
		                        	outData.putInt("RSSI", nRSSI);
		                        	outData.putInt("IPSEC_TID", nIPSEC_TID);
		                        	outData.putString("SSID", strSSID);
		                        	newmsg.setData(outData);
		                        	mClients.get(i).send(newmsg);

		                        } catch (RemoteException e) {
		                            // The client is dead.  Remove it from the list;
		                            // we are going through the list from back to front
		                            // so this is safe to do inside the loop.
		                            mClients.remove(i);
		                        }
		                    }
		                    break;
		                }
		
		                case MSG_NEW_VALUE:
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_NEW_VALUE");
		                	if( mnd_proxy != null )
		                	{
		                		mnd_proxy.ReceiveUICommand( msg );
		                	}
		                	break;
		                	
		                case MSG_MND_RESTARTED:
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_MND_RESTARTED");
		                	// Unlike MSG_SET_VALUE, clients that fail here are logged and kept in
		                	// the list.
		                	for (int i=mClients.size()-1; i>=0; i--) {
		                        try {
		                        	Message newmsg = Message.obtain(null,
		                                    5, 0, 0);
		                        	mClients.get(i).send(newmsg);

		                        } catch( RemoteException e ) {
		                        	MNDLog.e("MNDLOG_JAVA_SERVICE", "RemoteException: " + e.getMessage());
		                        }
		                    }

		                	break;
		                	
		                case MSG_MND_START:
		                {
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]:LOGGING_TRACKER: Received MSG_MND_START");
		                    CreateService();
		                	break;
		                }
		                case MSG_MND_WAIT_START_LOGGING:
		                {
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]:LOGGING_TRACKER: Received MSG_MND_WAIT_START_LOGGING");
		            		// Reached after MSG_MND_WAIT_STOP_LOGGING found DoLogging() true, the
		            		// same condition under which run() registered mLoggingReceiver.
		            		if (mLoggingReceiver.IsLoggingStarted() == true ){
		    					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_START");
		        				this.sendEmptyMessageDelayed(MSG_MND_START, 3000); 
		            		}
		            		else
		            		{
		            			// Every third failed poll checks the logging service: attempts 3,
		            			// 6 and 9 restart a missing service or stop a running one to start
		            			// it fresh, and attempt 12 gives up and starts anyway. With 3 s
		            			// between polls that is about 36 s; the counter is not reset along
		            			// the way, so a stop and restart cycle continues the count.
		            			if( ++m_nLoggingStartAttempts % 3 == 0 )
		            			{
		            				if( m_nLoggingStartAttempts < 12)
		            				{
		            					if( IsLoggingServiceRunning() == false)
		            					{
		            						MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Logging service not started.  Retry logging service start.");
		            						StartLoggingService();
		        	    					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_WAIT_START_LOGGING");
		            						this.sendEmptyMessageDelayed(MSG_MND_WAIT_START_LOGGING, 3000); 
		            					}
		            					else
		            					{
		            						//Stop/start logging
		            						MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Logging service is started, but may be stuck.  Try stopping/restarting logging service");
		            						StopLoggingService();
		            						this.sendEmptyMessageDelayed(MSG_MND_WAIT_STOP_LOGGING, 3000);		            						
		            					}
		            					
		            				}
		            				else
		            				{
		            					//Give up trying to start the logging service
		        						MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Logging service failed to start.  Sending MSG_MND_START");
		            					this.sendEmptyMessageDelayed(MSG_MND_START, 3000);		            						
		            				}
		            			}
		            			else
		            			{
		    	    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_WAIT_START_LOGGING");
		                    		this.sendEmptyMessageDelayed(MSG_MND_WAIT_START_LOGGING, 3000);
		            			}            			
		            		}
		            		break;
		                }
	                case MSG_MND_WAIT_STOP_LOGGING:
		                {
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]:LOGGING_TRACKER: Received MSG_MND_WAIT_STOP_LOGGING");
		            		// Polls every 3 s until the logging service is gone, then starts it
		            		// again when logging is configured or goes straight to MSG_MND_START.
		            		if( IsLoggingServiceRunning() == true )
		            		{
		    					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_WAIT_STOP_LOGGING");
		                		this.sendEmptyMessageDelayed(MSG_MND_WAIT_STOP_LOGGING, 3000);		            		
		            		}	
		            		else
		           			{
		           				if( DoLogging() == true )
		           				{
		           					//Start the logging service and wait for it to start
		           					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Calling StartLoggingService()");
		           					StartLoggingService();
		    	    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_WAIT_START_LOGGING");
		                    		this.sendEmptyMessageDelayed(MSG_MND_WAIT_START_LOGGING, 3000);
		           				}
		           				else
		           				{
		           					//Call MND START
		           					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_START");
		            				this.sendEmptyMessageDelayed(MSG_MND_START, 3000);
		           				}
		           				
		            		}
		             		break;
		                }	 
		                
		                case MSG_OK_ALERT:
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_OK_ALERT");
		                	Bundle data = msg.getData();
		                	String title = data.getString("title");
		                	String alert = data.getString("alert");
		                	// Alerts without text are ignored; the dialog is built with the
		                	// application context on this looper thread.
		                	if( alert != null && alert.length() > 0)
		                	{
		                		//only allow one alert a time!
		                		if( m_CurrentAlert == null )
		                		{
		                    		new AlertDialog.Builder(getApplicationContext())
		                				.setIcon(android.R.drawable.ic_dialog_alert)
		                				.setTitle(title)
		                				.setMessage(alert)
		                				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                					public void onClick(DialogInterface dialog, int which) {
		                					}
		                				})
		                			.show();		                			
		
		                		}
		                	}
		                	break;
		                	
		               case MSG_NWD_PERMISSION_ACTIVITY_DISMISSED:
		    				Log.v("MNDLOG_JAVA_SERVICE", "handleMessage(MSG_NWD_PERMISSION_ACTIVITY_DISMISSED): Received MSG_NWD_PERMISSION_ACTIVITY_DISMISSED");
								// Resumes the start only when CreateService has not already run.
								if( mStarted == false )
									startNWDPerGrantedPermissions();
		            		break;
			                case MSG_MND_STOP_SERVICE:
			    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_MND_STOP_SERVICE");
			    				
			    				// stopService with an explicit component stops this service
			    				// however many start requests it received.
			    				Intent serviceIntent2  = new Intent();  
			    				serviceIntent2.setComponent(new ComponentName( getPackageName(),  
			    				            com.dallenia.mnd.MNDService.class.getName()));  
			    				serviceIntent2.setAction(com.dallenia.mnd.MNDService.class.getName());  
			    				stopService(serviceIntent2);
			    				break;
			                    
			                case MSG_NWD_CLEAR_OOBE_CONFIG:
			                {
			    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_NWD_CLEAR_OOBE_CONFIG");
			    				// Retries every 10 s while Wi-Fi is off, the device is still on
			    				// the OOBE network or the setup process still runs; otherwise it
			    				// drops the profile and clears OOBEOpenProfileCreated. An empty
			    				// OOBE network setting ends the polling.
			    				String sOOBENetwork = SetupConfigurationsHelper.GetOOBEOpenNetwork();
			    				if(!TextUtils.isEmpty(sOOBENetwork))
			    				{
				    				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					            
				    				if( wifiManager.isWifiEnabled() == false)
				    				{
				    					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: MSG_NWD_CLEAR_OOBE_CONFIG, Wifi Disabled" );
		    							m_MainRunnable.m_handler.sendEmptyMessageDelayed(MSG_NWD_CLEAR_OOBE_CONFIG, 10000); 		
				    					
				    				}
				    				else
				    				{
				    					String sSSID = "";
					            		WifiInfo wi = wifiManager.getConnectionInfo();

				                		if( wi != null && wi.getSSID() != null)
				                		{
				                			// getSSID returns the name in quotes, which are
				                			// removed before the comparison.
				                			sSSID = UtilityFuncs.removeEnclosingQuotes( wi.getSSID());
				                		}
				                		
				    					if( sSSID.compareTo(sOOBENetwork) == 0)
				    					{
				    						// Still connected to the OOBE config, defer the check
						    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: MSG_NWD_CLEAR_OOBE_CONFIG, Wifi connected to OOBE config" );
			    							m_MainRunnable.m_handler.sendEmptyMessageDelayed(MSG_NWD_CLEAR_OOBE_CONFIG, 10000); 			    						
				    					}
				    					else if(ApplicationMonitor.isSetupProcessRunning(getApplicationContext()) == true)
				    					{
				    						// The OOBE is still running, defer the check
						    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: MSG_NWD_CLEAR_OOBE_CONFIG, OOBE still running" );
			    							m_MainRunnable.m_handler.sendEmptyMessageDelayed(MSG_NWD_CLEAR_OOBE_CONFIG, 10000); 			    						
				    					}
				    					else
				    					{
				    						MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: MSG_NWD_CLEAR_OOBE_CONFIG, Removing OOBE config" );
						    				P2MWifiManager p2mwm = new P2MWifiManager(getApplicationContext());
						    				p2mwm.updateOrCreateWifiConfiguration( -1, sOOBENetwork, P2MSDK_wrapper.SECURITY.OPEN, null, null, true);
					    					SharedPreferences prefs = getSharedPreferences("netwise_preferences", MODE_MULTI_PROCESS);
					    					if( prefs != null )
					    					{
					    						SharedPreferences.Editor editor = prefs.edit();
					    						editor.remove("OOBEOpenProfileCreated");
					    						editor.commit();
					    					}
				    					}
				    				}
			    				}
			                	break;
			                }
			                
			                case MSG_NWD_PROCESS_OPT_OUT:
			                {
			                	SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", MODE_PRIVATE);
			                	SharedPreferences.Editor ed = prefs.edit();
			                	// This check runs on every attempt, so once REPORT_OPT_OUT is
			                	// false, whether cleared by a successful send or by a later start
			                	// intent, the next retry stops the service.
			                	if( prefs.getBoolean("REPORT_OPT_OUT", false) == false)
			                	{
			                		//Opt-Out processing is complete, stop the service
		            				MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876] MSG_NWD_PROCESS_OPT_OUT: " + "Pref REPORT_OPT_OUT is false - stopping service");
		            				
		            				// If the user has re-enabled NWD, have the service restarted after it stops
		            				if( prefs.getBoolean("mnd_enabled", false) == true)
		            				{
		    	                    	MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-5088] User re-enabled NWD, restarting service");
		    	                    	SetPendingServiceRestart();
		            				}
		        					m_handler.sendEmptyMessage(MSG_MND_STOP_SERVICE);
		        	            	break;
			                	}
			                	
			                	Boolean bOptOutDelivered = false;
			                	Boolean bUnrecoverableFailure = false;
			                	
				                String opt_out_source = prefs.getString("OPT_OUT_SOURCE", "UNKNOWN");
    	                    	// The URL last used to initialise the analytics client is
    	                    	// preferred, with the setup file's URL as the fallback.
    	                    	String titanURL = prefs.getString("LastTitanInitURL", "");
    	                    	NetworkInfo activeNetwork = UtilityFuncs.GetActiveNetworkInfo(getApplicationContext());
				                // Without an active connection nothing is attempted, and the 60 s
				                // retry below is scheduled.
				                if( activeNetwork != null && activeNetwork.isConnected() == true)
				                {
				    				try
				    				{
				    					String dataPath = SMSIMNDApplication.getContext().getApplicationInfo().dataDir;
		    						
										if( titanURL.length() == 0 )
										{
	    									titanURL = SetupConfigurationsHelper.GetAnalyticsServerUrl();
	    			    					Log.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Using Titan URL from Setup.xml");
	    								}
	    								
			        					if(titanURL.length() > 0)
			        					{
			        						MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Titan URL: " + titanURL);
			        						Titan titan = new Titan(getApplicationContext(), null, false);
			    							titan.enableLogVerbose(true);
			    							// On an attempt before the event was recorded,
			    							// events.log.db in the data directory is deleted
			    							// before the client is initialised.
			    							if(prefs.getBoolean("OPT_OUT_EVENT_ADDED", false) == false)
			    							{
			    								//Remove the old DB file
			    								File deleteDBFile = new File(dataPath + "/events.log.db");
			    								if( deleteDBFile.exists() == true )
			    								{
			    									if( deleteDBFile.delete() == false )
			    									{
			    										MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Failed to delete db file!");
			    										
			    									}
			    									else
			    									{
			    										MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Successfully deleted db file");
			    									}
			    								}
			    								
			    							}
			    							
			    							// The application ID sent to the analytics server
			    							// depends on the flavor, with SMSINWD for all others.
			    							String applicationID = "SMSINWD";
			    							if( SMSIMNDApplication.getFlavor().isFlavorComcastOEM() == true)
			    							{
			    								applicationID = "MODESTO";
			    							}
			    							else if( SMSIMNDApplication.getFlavor().isFlavorCricketSDK() == true)
			    							{
			    								applicationID = "NWDSDK";
			    							}
			    							
			    	    					MNDLog.i("MNDLOG_JAVA_SERVICE", "[NWD-3992] APPLICATION ID = " + applicationID);
			    							
			        						// Initialise takes the server URL, event and PID file
			        						// paths in the data directory, the application ID, the
			        						// version name and the key store and credentials files
			        						// copied by CheckFile in run(); the remaining
			        						// arguments are passed as literals.
			        						if(titan.initialize(titanURL,
			        								dataPath + "/events.log",
			        								dataPath + "/pid.dat",
			        								applicationID,
			        								GetVersionName(),
			        								dataPath + "/dallenia_ks.bks",
			        								dataPath + "/dallenia_ks_creds.prop",
			        								"",
			        								1,
			        								3) == true)
			        						{
			        							// OPT_OUT_EVENT_ADDED makes adding the event happen
			        							// once across retries; later attempts only resend
			        							// it.
			        							if( prefs.getBoolean("OPT_OUT_EVENT_ADDED", false) == false)
			        							{
			        								if(titan.titan_event_begin("SystemInfo") == titan_error.titan_error_success)
			        								{
			        									//Obtain imei
			        									String imei = UtilityFuncs.ReadPhoneState(getApplicationContext(), "getDeviceId");
			        									if( imei == null)
			        									{
			        		    							MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "imei == null");			        										
			        										imei = "";
			        									}
			        									// All three named fields must be added before the
			        									// event is closed; a failure in any of them leaves
			        									// the flag unset, so the next attempt rebuilds the
			        									// event.
			        									if(titan.titan_name_string_add("152", imei) == titan_error.titan_error_success
			        											&& titan.titan_name_string_add("253", "user.opt.out") == titan_error.titan_error_success
			        											&& titan.titan_name_string_add("254", opt_out_source) == titan_error.titan_error_success)
			        									{
			        										if(titan.titan_event_end() == titan_error.titan_error_success)
			        										{
			        											//Update the prefs
			        											ed.putBoolean("OPT_OUT_EVENT_ADDED", true);
			        											ed.commit();
			        											MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Out-Out event successfully added");
			        											
			        										}
			        										else
			        										{
			        											MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "titan_event_end failed");
			        										}
			        									}
			        									else
			        									{
			        										MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "titan_int32_add failed");				        											
			        									}
			        								}
			        								else
			        								{
			        									MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "titan_event_begin failed");				        											
			        								}
			        								
			        							} 
			        							else
			        							{
			        								MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Opt-Out event already added");
			        							}
			        							
			        							// Reads the flag back after the commit above, so a
			        							// newly added event and one added on an earlier
			        							// attempt both go on to be sent.
			        							if(prefs.getBoolean("OPT_OUT_EVENT_ADDED", false) == true)
			        							{
			        								MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876] MSG_NWD_PROCESS_OUT_OUT: " + "titan_send() starting");
		                        					// On success REPORT_OPT_OUT is cleared and
		                        					// MSG_MND_STOP_SERVICE is posted, so the next start
		                        					// no longer takes the opt-out path.
		                        					if(titan.titan_send(true) == titan_error.titan_error_success)
		                        					{
		                    							MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Successfully reported user.opt.out event");
		                    							ed.putBoolean("REPORT_OPT_OUT", false);
		                    							ed.commit();
		                    							bOptOutDelivered = true;
		                    							
					        							//Stop the service
					        							m_handler.sendEmptyMessage(MSG_MND_STOP_SERVICE);
		                        					}
		                        					else
		                        					{
		                        						//Retried in 60 seconds below
					        									MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: titan.titan_send failed. " + titan.titan_get_last_error_desc());
			        								}
			        							}
			        							
			        							titan.titan_shutdown();
			        						}
			        						else
			        						{
			        							MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Titan initialize failed");
			        						}
			        					}
			        					else
			        					{
			        						//Unrecoverable Error
			        						MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Failed to retrieve Titan URL");
			        						bUnrecoverableFailure = true;
			        					}
				    					
				    				} catch (JSONException e) {
				    					MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "exception processing titan event: " + e.getMessage());
				    				}
				                }
				                else
				                {
									//No internet connection...try again
				    				MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "No internet connection");
				                }
				                
								//Retry opt out in 60 seconds if needed
								if( bOptOutDelivered == false && bUnrecoverableFailure == false)
								{
									// Missing connectivity, initialise or send failures and a
									// JSONException all retry in 60 s; only a missing URL stops
									// the retries.
									MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: Scheduleing retry in 60 seconds");
									m_handler.sendEmptyMessageDelayed(MSG_NWD_PROCESS_OPT_OUT, 60000); 	
								}
			                    }
			                	break;		                    
		                
		                default:
		    				MNDLog.w("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received unknown message: " + msg.toString());
		            }				
				}
			};
			
			// The Messenger wraps this thread's handler, so client messages are processed one at a
			// time on the service thread.
			mMessenger = new Messenger(m_handler);
			
			SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
	    	appState.setServiceRunning(true);
	    	appState.setMNDService(m_MNDService);
	    	
			// Built here, before any message can reach showApAlertNotification.
			createApAlertNotification();
			
			// Registers this service with the static entry points that forward broadcasts and API
			// calls to it; onDestroy clears the same set.
			ServiceManager.SetMNDService(m_MNDService);
			ServiceManagerSecure.SetMNDService(m_MNDService);
	        SDKAPIReceiver.SetMNDService(m_MNDService);
	        NWDAPIProvider.SetMNDService(m_MNDService);
	        PowerReceiver.SetMNDService(m_MNDService);

	        // Retrieve saved version code from shared preference
	        SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
			// mnd_versioncode is empty on first run; a match with the current version code means
			// this version already copied the bundled files.
			String saved_versioncode = prefs.getString("mnd_versioncode", "");
			String versioncode = GetVersionCode();
			Log.i("MNDLOG_JAVA_SERVICE", "saved_versioncode = " + saved_versioncode + " versioncode = " + versioncode);

	        Context context = getApplicationContext();
	        // Databases are copied only when missing, independent of the version check.
	        CheckDatabase(context, "networks.db");
	        CheckDatabase(context, "settings.db");
	        if( !saved_versioncode.isEmpty() && versioncode.equals(saved_versioncode) == true)
	        	// Skip copy only if same version code exists
	        {
		        // Same version: Setup.xml is copied only when missing, and policy.mnd.asset is
		        // rewritten while any pushed policy.mnd is kept.
		        CheckFile(context, "Setup.xml", false);
		        CheckFile(context, "policy.mnd", true);
	        }
	        else
	        {
	        	Log.i("MNDLOG_JAVA_SERVICE", "Copy setup.xml from asset.");
		        // New install or changed version: Setup.xml is overwritten and any pushed
		        // policy.mnd is deleted, so the bundled policy.mnd.asset is used until a new
		        // policy arrives.
		        CheckFile(context, "Setup.xml", false, true, "");
	        	Log.i("MNDLOG_JAVA_SERVICE", "Copy policy.mnd from asset.");
		        CheckFile(context, "policy.mnd", true, true, "");	// always overwrite
	        }
	        // Certificate and key store files are copied only when missing.
	        CheckFile(context, "cacert.pem", false);
	        CheckFile(context, "dallenia_ks.bks", false);
	        CheckFile(context, "dallenia_ks_creds.prop", false);

	        Log.i("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()]@trc MNDService..run certificate ready");

        	// Register LOGGING BRoadcast receiver to receive start/stop event
        	if( DoLogging() == true)
    		{
        		mLoggingReceiver = new LoggingBroadcastReceiver();
    			IntentFilter filter = new IntentFilter();
    			filter.addAction("dallenia.mnd.action.LOGGING_STARTED");
    			filter.addAction("dallenia.mnd.action.LOGGING_STOPPED");
    			registerReceiver(mLoggingReceiver, filter);
    			MNDLog.d("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] Register LoggingBroadcastReceiver()");
    		}
        	
    		Log.i("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] MNDSettings_mnd_enabled_Tracking: -MNDServiceRunnable().run():(0) mnd_enabled=" + prefs.getBoolean("mnd_enabled", GetDefaultNWDEnabledValue()));

	        // Mark isReadyForStart true just prior to Looper.loop();
	        isReadyForStart = true;
	        
	        // Save mnd version code.
	        SharedPreferences.Editor ed = prefs.edit();
	        // onDestroyHelper clears mnd_running again; the version code stored here is what the
	        // next start compares with.
	        ed.putBoolean("mnd_running", true);
	        ed.putInt("mnd_loglevel", MNDLog.mLogLevel);
	        ed.putString("mnd_versioncode", versioncode);
	        ed.commit();
    		
        	// If SetFinished already ran, the loop is skipped and run() goes straight to cleanup.
        	if (m_finished == false)
        		Looper.loop();
        	
        	// Runs on this thread after the loop ends: the Wi-Fi engine is prepared, the proxy
        	// stopped and the four file observers stopped, before onDestroyHelper releases the
        	// proxy.
        	if (mnd_proxy != null) {
        		Log.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] Calling mnd_proxy.stop()");
        		
        		if( mnd_proxy != null && mnd_proxy.m_wifieng != null )
        		{	
        			WiFiEngine wEng = ((WiFiEngine) mnd_proxy.m_wifieng);
        			wEng.PrepareForNWDServiceStopByAPI();
        		}
        		else
        		{
        			MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] Unable to call PrepareForNWDServiceStopByAPI() since mnd_proxy or m_wifieng are null");
        		}
        		
        		mnd_proxy.stop();
        		
				if (mnd_proxy.m_policy_file_observer != null)
					mnd_proxy.m_policy_file_observer.stopWatching();
				else
					MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-1038] handling as mnd_proxy.m_policy_file_observer is null...");

				if (mnd_proxy.m_policy_file_observer_policy != null)
					mnd_proxy.m_policy_file_observer_policy.stopWatching();
				else
					MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-1038] handling as mnd_proxy.m_policy_file_observer_policy is null...");

				if (mnd_proxy.m_mnd_file_observer_download != null)
					mnd_proxy.m_mnd_file_observer_download.stopWatching();
				else
					MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-1038] handling as mnd_proxy.m_mnd_file_observer_download is null...");

				if (mnd_proxy.m_policy_file_observer_download != null)
					mnd_proxy.m_policy_file_observer_download.stopWatching();
				else
					MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-1038] handling as mnd_proxy.m_policy_file_observer_download is null...");
        	
        	}
      
        	// A logging service still running is stopped as the last step.
        	if (IsLoggingServiceRunning() == true)
        	{
        		Log.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] LOGGING_TRACKER: run() - Detected Logging Service Running.  Calling StopLoggingService()");
        		m_MainRunnable.StopLoggingService();
        	}

        	Log.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] MNDService Main Thread: EXIT");
		}

		public void ClearFinished() {
			m_finished = false;
			Log.v("MNDLOG_JAVA_SERVICE", "[NWD_342] m_finished = false");
		}

		/**
		 * synchronized so concurrent callers post one at a time; m_handler must exist, which holds
		 * from isReadyForStart until SetFinished.
		 */
		public synchronized void OKAlertDialog(String title, String alert) {
			Bundle b = new Bundle();
			b.putString("title", title);
			b.putString("alert", alert);

			Message msg = new Message();
			// Message id of an OK alert dialog request
			msg.what = MSG_OK_ALERT;
			msg.setData(b);

			m_handler.sendMessage(msg);
		}

		/**
		 * Called from onDestroyHelper's thread; quitting the looper lets run() continue to its
		 * cleanup, and m_handler becomes null, so callers that post through it must check for
		 * null, as SetDelayedServiceStop does.
		 */
		public void SetFinished() {
			m_finished = true;
			if (m_handler != null) {
				Log.v("MNDLOG_JAVA_SERVICE",
						"[NWD_342] m_finished = true and Executing m_handler.getLooper().quit()");
				m_handler.getLooper().quit();
				m_handler = null;
			} else {
				Log.v("MNDLOG_JAVA_SERVICE", "[NWD_342] m_finished = true and Skipping Executing " +
						"m_handler.getLooper().quit() as m_handler == null");
			}
		}

		/**
		 * Uses startForegroundService when this service itself was started that way by
		 * StartService, otherwise plain startService.
		 */
		public void StartLoggingService() {
			Log.v("MNDLOG_JAVA_SERVICE", "LOGGING_TRACKER: Launching Logging Service");
			Intent loggingServiceIntent = new Intent();
			loggingServiceIntent.setAction("com.dallenia.mnd.LoggingService");
			loggingServiceIntent.setComponent(new ComponentName(m_MNDService.getPackageName(),
					"com.dallenia.mnd.LoggingService")
			);

			boolean runForeground = getSharedPreferences(
					"netwise_preferences", Context.MODE_PRIVATE)
					.getBoolean("RunForegroundService", false);
			Log.i("MNDLOG_JAVA_SERVICE", "[StartLoggingService()] runForeground = " + runForeground);
			if (runForeground){
				startForegroundService(loggingServiceIntent);
			} else {
				startService(loggingServiceIntent);
			}
		}

		public void StopLoggingService() {
			Log.v("MNDLOG_JAVA_SERVICE", "LOGGING_TRACKER: Stopping Logging Service");
			Intent loggingServiceIntent = new Intent();
			loggingServiceIntent.setAction("com.dallenia.mnd.LoggingService");
			loggingServiceIntent.setComponent(new ComponentName(m_MNDService.getPackageName(),
					"com.dallenia.mnd.LoggingService")
			);
			stopService(loggingServiceIntent);
		}
	}

	
	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * CLASS - NWDMultiInstallationReceiver
	 * 
	 * Used to check for other dallenia applications that are running.
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	private class NWDMultiInstallationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Example: this installation at priority 2 and an installed, enabled one announcing 5
			// gives 2 <= 5, so this one stops, and equal priorities stop too. If the announcer is
			// not installed, is disabled or has a lower value, this installation replaces the
			// sticky broadcast with its own details, and receiving that broadcast itself leads to
			// StartNWD.
			if (action.equals("dallenia.mnd.action.MULTI_INSTALLATION_" + mInstallCustomerId)) {
				String sPackageName = intent.getStringExtra("packagename");
				// Missing extras read as priority -1 and enabled true.
				int iPriority = intent.getIntExtra("priority", -1);				
				boolean bIsEnabled = intent.getBooleanExtra("mnd_enabled", true);
				
				if (getPackageName().equals(sPackageName)) {
					Log.v("MNDLOG_JAVA_SERVICE", "[NWD-289] '" + getPackageName() + "' continues running with priority = " + mInstallPriority);
					StartNWD();
				} else {
					if (MNDService.isAppInstalled(context, sPackageName) && (mInstallPriority <= iPriority) && bIsEnabled) {
						Log.v(	"MNDLOG_JAVA_SERVICE", "[NWD-289] '" + getPackageName() + "' [" + mInstallPriority + "] <= '"
								+ UtilityFuncs.sanitizeInput(sPackageName) + "' [" + iPriority + "]. Stopping " + getPackageName());

						Intent serviceIntent = new Intent();
						serviceIntent.setComponent(new ComponentName(getPackageName(), MNDService.class.getName()));
						serviceIntent.setAction(MNDService.class.getName());
						stopService(serviceIntent);
					} else {
						Intent stickyIntent = new Intent("dallenia.mnd.action.MULTI_INSTALLATION_" + mInstallCustomerId);
						// The old sticky intent is removed before this installation's own details
						// are sent as the new one.
						removeStickyBroadcast(stickyIntent);
						SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
					    //
						// if another of our applications of a higher priority is not installed, we'll transmit
						// our application's details (PackageName and priority) so that other applications
						// can make use of this.
						//
						stickyIntent.putExtra("packagename", getPackageName());
						stickyIntent.putExtra("priority", mInstallPriority);
						stickyIntent.putExtra("mnd_enabled", prefs.getBoolean("mnd_enabled", true));
						UtilityFuncs.SendStickyBroadcast(context, stickyIntent);
					}
				}
			}
		}
	}
    /*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * ToastRunnable
	 * 
	 * This class is used to display a Toast and is run as a separate thread.
	 * 
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	public class ToastRunnable implements Runnable {

		/**
		 * Message codes private to the toast thread's handler.
		 */
		private final int MSG_EXTRA_DISPLAY_TIME = 2;
		private final int MSG_TOAST = 1;
		private Toast m_CurrentToast = null;
		private boolean m_finished = false;
		private Handler m_handler = null;
		/**
		 * Text currently displayed, used to stack a new toast above it.
		 */
		private String m_lastToast = "";
		public ToastRunnable() {
			super();
		}

		@Override
		public void run() {
			Thread.currentThread().setName("Toast Thread");

			Looper.prepare();

			m_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String new_toast;
					String toast;
					if (!m_finished) {
						switch (msg.what) {
							case MSG_TOAST: {
								toast = msg.getData().getString("toast");
								if (toast != null && toast.length() > 0) {
									// The Toast is created on first use and reused afterwards; its
									// text is replaced for each message.
									if (m_CurrentToast == null) {
										m_lastToast = "";
										new_toast = toast;
										m_CurrentToast = Toast.makeText(getApplicationContext(), new_toast, Toast.LENGTH_LONG);
										m_CurrentToast.setDuration(Toast.LENGTH_LONG);

										m_CurrentToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
									} else {
										// While the previous toast is still on screen the new text
										// is stacked above it: with A showing, B gives B, a dashed
										// separator line and A, and C next gives C above B above
										// A.
										if (m_CurrentToast.getView().isShown()) {
											new_toast = toast + "\n----\n" + m_lastToast;
										} else {
											m_lastToast = "";
											new_toast = toast;
										}
									}
									m_CurrentToast.setText(new_toast);
									m_CurrentToast.show();
									m_lastToast = new_toast;
								}
								break;
							}
							case MSG_EXTRA_DISPLAY_TIME:
								m_CurrentToast.show();
								break;
							default:
								break;
						}
					}
				}
			};

			Looper.loop();

			MNDLog.v("MNDLOG_JAVA_SERVICE", "Toast Thread: EXIT");

		}

		public void ClearFinished() {
			m_finished = false;
		}

		/**
		 * Quits the looper, ending run(); later Toast calls find m_handler null and their messages
		 * are dropped.
		 */
		public void SetFinished() {
			m_finished = true;

			if (m_handler != null) {
				m_handler.getLooper().quit();
				m_handler = null;
			}
		}

		/**
		 * Can be called from any thread; the Toast object itself is only touched on the toast
		 * thread.
		 */
		public synchronized void Toast(String toast) {
			try {
				Bundle data = new Bundle();
				data.putString("toast", toast);
				Message msg = new Message();
				msg.what = MSG_TOAST;
				msg.setData(data);
				if (m_handler != null) {
					m_handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * startNWDPerGrantedPermissions
	 * 
	 * Based on the granted permission, set up MNDService to be either killed (because it can never be started 
	 * again), waiting for permissions or started.
	 * 
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	private void startNWDPerGrantedPermissions() {
		// Check to see if phone permission is granted. If not, just kill the
		// MNDService because this should stop all the receivers that might
		// start the MNDService (boot, pkg replaces, upgrade...)
		if(!PermissionsHelper.getInstance().isPhonePermissionGranted()){
			// The stop runs through onDestroy, and without a pending restart no alarm is
			// scheduled.
			Intent serviceIntent = new Intent();
			serviceIntent.setComponent(new ComponentName(this.getPackageName(), MNDService.class.getName()));
			serviceIntent.setAction(MNDService.class.getName());
			Log.v("MNDLOG_JAVA_SERVICE", "StartNWD(): Executing context.stopService(serviceIntent)");
			this.stopService(serviceIntent);
		}else{
			//
			// Try to kick off the logging service. Until the storage permission is granted,
			// a delayed storage check (message 6) is posted instead.
			//
			mStartPending = true;
										
			// mStartPending, set just above, keeps onStartCommand from starting again while these
			// messages are queued, and CreateService clears it. MSG_MND_START goes straight to
			// CreateService and skips the logging handshake.
			if(!PermissionsHelper.getInstance().isStoragePermissionGranted()){
				m_MainRunnable.m_handler.sendEmptyMessageDelayed(MSG_MND_START, 3000L);
			}else{
				// The counter restarts so MSG_MND_WAIT_START_LOGGING gets all twelve attempts.
				m_nLoggingStartAttempts = 0;
				//
				// Before starting the service, we need to make sure
				// that a previous MNDService is not still running
				// cleanly, if quickly, finishing a previous
				// shutdown-sequence.  When Start/Stop switch
				// is pressed too quickly, this can occur.
				//
				if (IsLoggingServiceRunning()) {
					//
					// If the logging service is already running,
					// we need to stop it, and trigger a delayed
					// message (8, kick off service) to continue processing.
					//
					Log.v("MNDLOG_JAVA_SERVICE", "StartNWD(): Detected Logging Service running. Calling StopLoggingService()");
					m_MainRunnable.StopLoggingService();
					m_MainRunnable.m_handler.sendEmptyMessageDelayed(MSG_MND_WAIT_STOP_LOGGING, 3000L);
				} else {
					// With no logging service running, the stop-wait step runs at once and moves
					// on to starting logging or the service.
					m_MainRunnable.m_handler.sendEmptyMessage(MSG_MND_WAIT_STOP_LOGGING);
				}
			}
		}
	}
}
