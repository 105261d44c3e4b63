package com.dallenia.mnd;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.permissions.PermissionsHelper;

public class MNDService extends Service {

	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * ATTRIBUTES
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	private String mInstallCustomerId = "";
	private int mInstallPriority = 0;
	
	//
	//	Set to true to indicate that a start has been requested but is currently pending.
	//
	private Boolean mStartPending = false;

	private int m_nLoggingStartAttempts = 0;

	
	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * CLASS - MNDServiceRunnable
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	public class MNDServiceRunnable implements Runnable {
		private MNDService m_MNDService = null;
		private boolean m_finished = false;
		private Handler m_handler = null;
		boolean isReadyForStart = false;
		AlertDialog m_CurrentAlert = null;

		MNDServiceRunnable(MNDService mndService) {
			m_MNDService = mndService;
		}

	}

	
	/*
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 * m_MainRunnable
	 * ----------------------------------------------------------------------------------------------------------------------------------
	 */
	private MNDServiceRunnable m_MainRunnable = null;

	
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

			if (action.equals("dallenia.mnd.action.MULTI_INSTALLATION_" + mInstallCustomerId)) {
				String sPackageName = intent.getStringExtra("packagename");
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
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("dallenia.mnd.action.LOGGING_STARTED")) {
				MNDLog.v("MNDLOG_JAVA_SERVICE", "LOGGING_TRACKER: Received LOGGING_STARTED INTENT");
				bLoggingStarted = true;
			}
			if (action.equals("dallenia.mnd.action.LOGGING_STOPPED")) {
				MNDLog.v("MNDLOG_JAVA_SERVICE", "LOGGING_TRACKER: Received LOGGING_STOPPED INTENT");
				bLoggingStarted = false;
			}
		}
		public boolean IsLoggingStarted() { return bLoggingStarted;}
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

		private final int MSG_EXTRA_DISPLAY_TIME = 2;
		private final int MSG_TOAST = 1;
		private Toast m_CurrentToast = null;
		private boolean m_finished = false;
		private Handler m_handler = null;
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
									if (m_CurrentToast == null) {
										m_lastToast = "";
										new_toast = toast;
										m_CurrentToast = Toast.makeText(getApplicationContext(), new_toast, Toast.LENGTH_LONG);
										m_CurrentToast.setDuration(Toast.LENGTH_LONG);

										m_CurrentToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
									} else {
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

		public void SetFinished() {
			m_finished = true;

			if (m_handler != null) {
				m_handler.getLooper().quit();
				m_handler = null;
			}
		}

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
										
			if(!PermissionsHelper.getInstance().isStoragePermissionGranted()){
				m_MainRunnable.m_handler.sendEmptyMessageDelayed(6, 3000L);
			}else{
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
					m_MainRunnable.m_handler.sendEmptyMessageDelayed(8, 3000L);
				} else {
					m_MainRunnable.m_handler.sendEmptyMessage(8);
				}
			}
		}
	}
}
