package com.dallenia.mnd;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.dallenia.nwd.log.MNDLog;

public class MNDService extends Service {
	public class MNDServiceRunnable implements Runnable {
		private MNDService m_MNDService = null;
		private boolean m_finished = false;
		private Handler m_handler = null;

		/**
		 * Only resets the flag; the handler is not recreated here.
		 */
		public void ClearFinished() {
			m_finished = false;
			Log.v("MNDLOG_JAVA_SERVICE", "[NWD_342] m_finished = false");
		}

		public synchronized void OKAlertDialog(String title, String alert) {
			Bundle b = new Bundle();
			b.putString("title", title);
			b.putString("alert", alert);

			Message msg = new Message();
			// Message id of an OK alert dialog request
			msg.what = 9;
			msg.setData(b);

			m_handler.sendMessage(msg);
		}

		public void SetFinished() {
			m_finished = true;
			if (m_handler != null) {
				Log.v("MNDLOG_JAVA_SERVICE",
						"[NWD_342] m_finished = true and Executing m_handler.getLooper().quit()");
				// Quitting the looper ends this runnable's message loop; clearing the handler
				// afterwards makes a repeat call take the skip branch instead of quitting again.
				m_handler.getLooper().quit();
				m_handler = null;
			} else {
				Log.v("MNDLOG_JAVA_SERVICE", "[NWD_342] m_finished = true and Skipping Executing " +
						"m_handler.getLooper().quit() as m_handler == null");
			}
		}

		public void StartLoggingService() {
			Log.v("MNDLOG_JAVA_SERVICE", "LOGGING_TRACKER: Launching Logging Service");
			Intent loggingServiceIntent = new Intent();
			loggingServiceIntent.setAction("com.dallenia.mnd.LoggingService");
			// The explicit component binds the intent to LoggingService in this same package.
			loggingServiceIntent.setComponent(new ComponentName(m_MNDService.getPackageName(),
					"com.dallenia.mnd.LoggingService")
			);

			// A missing preference reads as false, so the logging service then starts as an
			// ordinary background service.
			boolean runForeground = getSharedPreferences(
					"netwise_preferences", Context.MODE_PRIVATE)
					.getBoolean("RunForegroundService", false);
			Log.i("MNDLOG_JAVA_SERVICE", "[StartLoggingService()] runForeground = " + runForeground);
			if (runForeground){
				// The started service must call startForeground soon after, or Android treats the
				// start as failed.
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

	private class DestroyAsycTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			MNDLog.v("MNDLOG_JAVA_SERVICE",
					"MNDService.DestroyAsycTask(): calling onDestroyHelper");
			// Runs on a background thread, keeping onDestroyHelper work off the main thread.
			onDestroyHelper();
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			MNDLog.v("MNDLOG_JAVA_SERVICE", "MNDService.DestroyAsycTask(): onPostExecute");
		}
	}
}
