/*
 * Android service that owns the background logcat-capturing thread. onCreate() may promote the
 * service to the foreground, depending on a stored preference. It then registers a receiver for
 * media-mounted broadcasts and starts a LogcatProcessor thread if external storage is mounted. A
 * non-null thread reference marks logging as started; tryStartLogging() and stopLogging() are
 * synchronized on the service, and only stopLogging() clears the reference. stopLogging(), also
 * run from onDestroy(), signals the processor and waits for its thread to finish. It then
 * broadcasts LOGGING_STOPPED.
 */
package com.dallenia.mnd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.dallenia.nwd.log.MNDLog;

public class LoggingService extends Service{

	private static final String LOGTAG="MNDLOG_JAVA_LOGGING_SVC";
	private volatile LogcatProcessor m_LogcatProcessor = null;
	/**
	 * Non-null means a start was done; only stopLogging() resets it.
	 */
	private volatile Thread m_LogcatProcessorThread = null;
	
	private MediaListener mMediaListener = null;
	
	/**
	 * Passed to the processor and placed in each log file name; stays empty if both lookups fail.
	 */
	String versionName = "";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients start the service instead.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
			    
	    CheckRunForegroundService(this);
	    
	    mMediaListener = new MediaListener(this);
	    IntentFilter iFilter = new IntentFilter();
	    iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    // Media-mount intents carry file: data URIs, and a filter with no data scheme would not
	    // match them.
	    iFilter.addDataScheme("file");
	    
	    // Registered on the application context, and onDestroy() unregisters it from that same
	    // context.
	    this.getApplicationContext().registerReceiver(mMediaListener, iFilter);

		tryStartLogging();
	}
	
	private void CheckRunForegroundService(Context context)
	{
		SharedPreferences sharedPref = getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
	
		// Defaults to false, so the service stays a background service unless the preference is
		// set.
		boolean runForeground = sharedPref.getBoolean("RunForegroundService", false);
		Log.i(LOGTAG, "[CheckRunForegroundService()] runForeground = " + runForeground);
		
		if (runForeground == true)
		{
			// FOREGROUND SERVICE:
			// This command makes the service a foreground process so it won't be killed when there is low memory
			Intent notificationIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			// Tapping the notification opens the system Wi-Fi settings screen.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				
			NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			String CHANNEL_ID = "NWD_LOGGING_SERVICE_NOTIFICATION_CHANNEL_ID";
			CharSequence name = getString(ResourceMap.GetID("R.string.smsi_mnd_logging_service_notification_channel_name"));
			// Low importance, with lights and vibration off, keeps the ongoing notification quiet.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			// Configure the notification channel.
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mNM.createNotificationChannel(mChannel);
		
			Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
			builder.setOngoing(true);
			builder.setContentTitle(this.getString(ResourceMap.GetID("R.string.smsi_mnd_logging_service_notification_title"))).
			setContentText(this.getString(ResourceMap.GetID("R.string.smsi_mnd_logging_service_notification_text"))).
			setSmallIcon(ResourceMap.GetID("R.drawable.smsi_mnd_ic_stat_notification")).setContentIntent(pendingIntent);
			Notification mCommunicationPlatformNotification = builder.build();
								
			// Uses a fixed notification id of 2; startForeground needs a nonzero id.
			startForeground(2, mCommunicationPlatformNotification);
		}
	}

    /** This method initializes the background Mobile Network Diagnoser logging
	 * thread if not already running.
	 */
    public synchronized void tryStartLogging()
    {
    	if (m_LogcatProcessorThread != null)
    	{
    		MNDLog.w(LOGTAG, "Logging thread allready started");
    	}
    	else
    	{
    		if (IsSDCardAvailable())
    		{
    			try
        		{
        			// The SDK flavor takes the version from NWD_SDK_VERSION manifest metadata; an
        			// empty or missing value falls back to the package versionName below.
        			if (SMSIMNDApplication.getFlavor().isFlavorSDK())
        			{
        				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        				if (appInfo.metaData != null)
        					versionName = appInfo.metaData.getString("NWD_SDK_VERSION");
        			}
        			if (versionName == null || versionName.length() == 0)
        				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        		}
        		catch (PackageManager.NameNotFoundException e)
        		{
        			MNDLog.w(LOGTAG, "Could not get versionName from Manifest: " + e.getMessage());
        		}
        		catch (NullPointerException e)
        		{
        			MNDLog.w(LOGTAG, "Could not get versionName from Manifest: " + e.getMessage());
        		}
        		
        		// The processor uses the context to build its package-named directory and to send
        		// LOGGING_STARTED itself.
        		m_LogcatProcessor = new LogcatProcessor(versionName, getApplicationContext());
    			m_LogcatProcessorThread = new Thread(m_LogcatProcessor);
    			
    			if (m_LogcatProcessor != null)
    			{
    				MNDLog.v(LOGTAG, "Starting m_LogcatProcessor");
        			m_LogcatProcessorThread.start();
    			}
    		}
    		else
    		{
    			MNDLog.e(LOGTAG, "SDCARD not detected!  MND logs will not be collected");
    			Intent intent = new Intent();
    			intent.setAction("dallenia.mnd.action.LOGGING_STARTED");
    			// LOGGING_STARTED is still broadcast with no logging running, so listeners get the
    			// same signal in both cases.
    			sendBroadcast(intent);

    		}
    	}
    }
    
    /** This method stops the background Mobile Network Diagnoser logging
	 * thread if running.
	 */
	public synchronized void stopLogging()
	{
		if (m_LogcatProcessorThread != null)
		{
			Log.v(LOGTAG, "LOGGING_TRACKER: Stopping m_LogcatProcessor");
			
			if (m_LogcatProcessorThread.isAlive())
			{
				Log.v(LOGTAG, "LOGGING_TRACKER: Calling m_LogcatProcessor.stopCatter()");
				// Only clears the flag; the run loop stops after its current read or its 10 ms
				// sleep.
				m_LogcatProcessor.stopCatter();
			
				int nRetry = 0;
			
				Log.v(LOGTAG, "LOGGING_TRACKER: Starting isAlive() while loop");
				// Polls up to 30 times at 100 ms, about 3 s in all; the join() that follows then
				// waits without a limit.
				while (m_LogcatProcessorThread.isAlive() == true && ++nRetry <= 30)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			
				try
				{
					Log.v(LOGTAG, "LOGGING_TRACKER: Calling m_LogcatProcessorThread.join()");
					m_LogcatProcessorThread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		
			// Cleared even when the thread had already died, so tryStartLogging() can start a new
			// one.
			m_LogcatProcessorThread = null;
		}

		Log.v(LOGTAG, "LOGGING_TRACKER: Sending Logging Stopped Intent");
		
		Intent intent = new Intent();
		intent.setAction("dallenia.mnd.action.LOGGING_STOPPED");
		// Broadcast even when no thread existed.
		sendBroadcast(intent);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(LOGTAG, "LOGGING_TRACKER: onStartCommand()");
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate()
		// then starts logging again.
		return START_STICKY;
	}
	
	public void onDestroy() {
		Log.v(LOGTAG, "LOGGING_TRACKER: onDestroy(): calling super.onDestroy");
		super.onDestroy();
		this.getApplicationContext().unregisterReceiver(mMediaListener);
		
		Log.v(LOGTAG, "LOGGING_TRACKER: onDestroy(): call stop Logging");
		stopLogging();
	}
	
	private Boolean IsSDCardAvailable()
	{
    	String ext_storage_state = Environment.getExternalStorageState();
    	MNDLog.v("MNDLOG_JAVA_LOGGING_SERVICE_TEMP", "External State " + ext_storage_state);
    	
    	// Only MEDIA_MOUNTED counts; a read-only or unmounted state returns false.
    	if(ext_storage_state.equals(Environment.MEDIA_MOUNTED))
    		return true;
    	else
    		return false;
	}
}
