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

public class MNDService extends Service
{

	/**
	 * Numeric message codes for the Messenger. Messages are matched by value, so each one must
	 * stay unique.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SET_VALUE = 3;
	static final int MSG_NEW_VALUE = 4;
	static final int MSG_MND_RESTARTED = 5;
	static final int MSG_MND_START = 6;

	static final int MSG_MND_WAIT_START_LOGGING = 7;
	static final int MSG_MND_WAIT_STOP_LOGGING = 8;
	static final int MSG_OK_ALERT	= 9;
	static final int MSG_NWD_PERMISSION_ACTIVITY_DISMISSED	= 10;
	static final int MSG_MND_STOP_SERVICE	= 11;
	static final int MSG_NWD_CLEAR_OOBE_CONFIG = 12;
	static final int MSG_NWD_PROCESS_OPT_OUT = 13;

	public static final String SETUP_FILE_NAME = "Setup.xml";
	private static final String LOGTAG = "MNDLOG_JAVA_SERVICE";

	static String versionNumber = "Not Available";
	static String policyVersion = "Not Available";

	public NetworkStatistics 			m_NetworkStatistics = null;
	public NetworkStatisticsFactory 	m_NetworkStatisticsFactory = null;
	public Boolean						m_bCDMAAutomationBroadcastEnabled = false;

	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
	Messenger mMessenger = null;

	// Handles MND's multiple threads that each may throw.
	NWDUncaughtExceptionHandler m_UncaughtExceptionHandler = null;

	// App version name
	String versionName = "";

	// location permission flags
	private boolean coarseLocationPermissionGranted = false;
	private boolean fineLocationPermissionGranted = false;

	//Install related tracking
	private String mInstallCustomerId = "";
	private int mInstallPriority = 0;

	//Logging related receiver
	private LoggingBroadcastReceiver mLoggingReceiver = null;

	//multi-installation broadcast receiver
	private NWDMultiInstallationReceiver mMultiInstallationReceiver = null;

	private Boolean mStartPending = false;

	private Boolean mStarted = false;

	//WISPr related tracking
	private String mWisprSSID = "";

	private MNDServiceRunnable m_MainRunnable = null;
	private Thread m_MainRunnableThread = null;
	private ToastRunnable m_ToastRunnable = null;
	private Thread m_ToastRunnableThread = null;

	private Notification.Builder mNotiBuilder;
	private NotificationManager mNM;
	private PendingIntent mContentIntent;
	private Notification mNotification;
	MNDProxy mnd_proxy;
	private Boolean m_bPendingServiceRestart = false;
	private boolean m_isHeartbeatTicking = false;
	private int m_nLoggingStartAttempts = 0;
	private static final int notification_id = 493608564;

	private int nSetToastLevel = 1;

	private PowerReceiver m_powerReceiver = null;

	/**
	 * Tracks the last logging broadcast seen. It starts false until LOGGING_STARTED arrives, and
	 * any other action leaves the flag unchanged.
	 */
	private class LoggingBroadcastReceiver extends BroadcastReceiver {
		private boolean bLoggingStarted = false;
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();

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

		public boolean IsLoggingStarted()
		{

			return bLoggingStarted;
		}
	};

	private class DestroyAsycTask extends AsyncTask<Void, Void, Void> {

		/* runs on background thread */
		@Override
		protected Void doInBackground(Void... args0) {

			  MNDLog.v(LOGTAG, "MNDService.DestroyAsycTask(): calling onDestroyHelper");

			  onDestroyHelper();
			return null;
		}


		/* runs on UI thread */
		@Override
		protected void onPostExecute(Void param) {
			MNDLog.v(LOGTAG, "MNDService.DestroyAsycTask(): onPostExecute");

		}

	}

    private static final CharSequence mApAlertContent = "Select to view";
    private static final CharSequence mApAlertTickerText = "Wi-Fi networks available";
    private static final CharSequence mApAlertTitle = "Wi-Fi networks available";
    /**
     * Each allowed extras key maps to the class name of the value type it is expected to carry.
     */
    private static final Map<String, String> m_mapValidExtrasKeys = new HashMap<String, String>();

    static {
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

		// If the messenger or its binder isn't set yet, binding clients get null and cannot send
		// messages.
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
		SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
		// The state is marked STARTING before anything else in onCreate runs.
		appState.setServiceState(NetWiseConstants.ServiceState.STARTING);

		Log.v(LOGTAG, "Android Executing onCreate()");
		super.onCreate();
		// Runs before the threads start and before the wait loop, so the foreground notification
		// is posted without that delay.
		CheckRunForegroundService(this);
		isCoarseLocationPermissionGranted();
		isFineLocationPermissionGranted();

		SmartUtils.Initialize(getApplicationContext());
		SmartUtils.StartupScript();
		SmartUtils.WaitForDebugger();

		// First, start the Toast runnable
		m_ToastRunnable = new ToastRunnable();
		m_ToastRunnableThread = new Thread(m_ToastRunnable);
		// Same order as the main runnable: clear the finished flag before the thread starts.
		m_ToastRunnable.ClearFinished();
		m_ToastRunnableThread.start();

		m_ToastRunnableThread.setPriority(Thread.MAX_PRIORITY);
		Log.i(LOGTAG, "ThreadPriority: calling setThreadPriority (THREAD_PRIORITY_BACKGROUND)");
		int threadPriotiry = m_ToastRunnableThread.getPriority();
		Log.i(LOGTAG, "ToastThreadPriority: getThreadPriority=" + threadPriotiry);
		Log.i(LOGTAG, "Started  m_ToastRunnableThread ");

		SystemActionListener systemActionListener = SystemActionListener.getInstance(this);
		systemActionListener.startListening(getApplicationContext());
		m_MainRunnable = new MNDServiceRunnable(this);
		m_MainRunnableThread = new Thread(m_MainRunnable);
		// Reset the finished flag before start() so the new thread never sees a stale value from
		// an earlier run.
		m_MainRunnable.ClearFinished();
		m_MainRunnableThread.start();

		int nRetry = 0;
		// Polls every 100 ms while the main runnable is not ready. Because of the pre-increment,
		// at most 49 sleeps run, about 4.9 s, and then onCreate continues whether or not it became
		// ready. An interrupt is only logged and the loop keeps polling.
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

		setHeartbeatTicking(false);

		//android 8 and above: power broadcasts are registered at runtime
		if (Build.VERSION.SDK_INT >= 26)
		{
			//we need to register both power connect and disconnect actions here
			IntentFilter filter = new IntentFilter();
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

	private void CheckRunForegroundService (Context context )
	{
        final String NWD_MND_SERVICE_NOTIFICATION_CHANNEL_ID = "NWD_SERVICE_NOTIFICATION_CHANNEL_ID";
		MNDLog.v(LOGTAG, "MNDService.CheckRunForegroundService(): ENTER");
        // MODE_MULTI_PROCESS: the same "netwise_preferences" file is also read in onDestroy.
        android.content.SharedPreferences preferences = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        // A missing key means no foreground service and no notification channel.
        boolean bRunForegroundService = preferences.getBoolean("RunForegroundService", false);

        Log.i(LOGTAG, "[CheckRunForegroundService()] runForeground = " + bRunForegroundService);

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
            // This foreground notification ID is separate from notification_id.
            int nForegroundID = 1;

            startForeground(nForegroundID, foregroundNotiBuilder.build());
        }
    }

	@Override
	public void onDestroy()
	{
		// if its an android version 8 or greater we need to unregister the power broadcast receiver
		if (m_powerReceiver != null ){
			MNDLog.v(LOGTAG, "MNDService.onDestroy(): calling unregisterReceiver(m_powerReceiver");
			unregisterReceiver(m_powerReceiver);
		}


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

		SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
		// STOPPING is set only after the listeners and app monitor are stopped.
		appState.setServiceState(NetWiseConstants.ServiceState.STOPPING);

		Log.v(LOGTAG, "[onDestroy()] Android Executing onDestroy()");
		super.onDestroy();

		// IllegalArgumentException is what unregisterReceiver throws for a receiver that is not
		// registered. It is logged and the field is still nulled, so a later pass won't try again.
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
		ServiceManagerSecure.ClearMNDService();
		SDKAPIReceiver.ClearMNDService();
		NWDAPIProvider.ClearMNDService();
		PowerReceiver.ClearMNDService();
		hideApAlertNotification();
		Log.v(LOGTAG, "[onDestroy()] Android Calling onDestroy()");
		SharedPreferences preferences = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		boolean bEnabled = preferences.getBoolean("mnd_enabled", GetDefaultNWDEnabledValue());
		Log.i(LOGTAG, "[onDestroy()] MNDSettings_mnd_enabled_Tracking: -MNDService::onDestroy(): mnd_enabled=" + bEnabled);
		// Enabled state is passed as 1 for enabled and 2 for disabled. A missing preference falls
		// back to GetDefaultNWDEnabledValue().
		P2MSDK_wrapper.getInstance().updateEnabledState(bEnabled ? 1 : 2);
		appState.setServiceRunning(false);

		// The restart is scheduled only when this flag was set; a plain destroy does not bring the
		// service back.
		if(this.m_bPendingServiceRestart) {

			MNDLog.v(LOGTAG, "[onDestroy()] Scheduling restart of MND Service in 30 seconds.");
			// Fire time is the current wall clock plus 30 s. RTC_WAKEUP wakes the device, and the
			// alarm broadcasts to StartupListener.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, 30);
			AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent i1 = new Intent(this, StartupListener.class);
			// Request code 0 and flags 0, so a matching PendingIntent that already exists is
			// reused rather than duplicated.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i1, 0);

			mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		}
		// Process network binding is handled only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Log.d(LOGTAG, "[NWD-1293] Calling UtilityFuncs.bindProcessToNetwork(null)");
			SmartUtils.BindProcessToNetwork(-1);

		}
		// calling onDestroyHelper as a background task
		DestroyAsycTask destroyTask = new DestroyAsycTask();
		destroyTask.execute();

		ManagedSingleton.resetManagedSingletons();
	}
}
