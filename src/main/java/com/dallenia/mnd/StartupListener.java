/*
 * Handles broadcasts that should bring up MNDService, and for two alarm actions does extra work
 * first. Each recognized action either adds extras to one shared service intent or writes state to
 * the netwise_preferences file. Control then falls through to a common block that targets
 * MNDService explicitly and starts it. The only path that skips the start is a SIM state change
 * whose state is not ready. Every other action, including unrecognized ones and the two alarm
 * actions, reaches MNDService.StartService.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

public class StartupListener extends BroadcastReceiver {
	public static final String LOGTAG = "MNDLOG_JAVA_STRT_LISTNR";

	@Override
	public void onReceive(Context context, Intent paramIntent) {
        Intent mServiceIntent=new Intent();

		// Defaulting to "EMPTY" keeps the equals calls below from throwing when the intent has no
		// action.
		String action = "EMPTY";
		String sAction = paramIntent.getAction();
        if (sAction != null) {
            action = sAction;
            Log.v(LOGTAG, "onReceive(), action: " + UtilityFuncs.sanitizeInput(action));
        }

		// The service-start alarm re-arms itself. Its delay comes from the extra and falls back to
		// 60 minutes when the extra is absent. The log line is written only when
		// setServiceStartAlarm reports success.
		if (action.equals("com.dallenia.netwise.action.START_SERVICE_BY_ALARM")) {
			int serviceStartAlarmMinutes = paramIntent.getIntExtra("com.dallenia.netwise.extra.SERVICE_START_ALARM_MINUTES", 60);
			if (NwdAppUtility.setServiceStartAlarm(context, serviceStartAlarmMinutes)) {
				MNDLog.v(LOGTAG, "NwdAppUtility.setServiceStartAlarm() serviceStartAlarmMinutes = " + serviceStartAlarmMinutes);
			}
		}

        if (action.equals("com.dallenia.netwise.action.EULA_REMINDER_BY_ALARM")) {

            Log.v(LOGTAG, "[NWD-675] Handling ACTION_EULA_REMINDER_BY_ALARM...");
            SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            // The reminder fires only while the EULA is unaccepted. The close_nwd_eula broadcast
            // makes any open UserAcceptance screen finish before the alert is shown.
            if(!prefs.getBoolean("EULA_Accepted", false)) {
                UtilityFuncs.SendBroadcast(context, new Intent("close_nwd_eula"));
                String app_name = context.getString(context.getApplicationInfo().labelRes);

                Intent eulaIntent = new Intent(context, MNDGenericAlert.class);
                eulaIntent.setComponent(new ComponentName(context.getPackageName(),
                        "com.dallenia.mnd.MNDGenericAlert"));
                eulaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                eulaIntent.putExtra("EulaReminder",  true);
                eulaIntent.putExtra("title", app_name);
                eulaIntent.putExtra("messageText", SetupConfigurationsHelper.GetEULAReminderText());
                eulaIntent.putExtra("dismissText", "Settings");

                UtilityFuncs.StartActivity(context, eulaIntent);

                // UserAcceptance.onPause schedules a reminder alarm only while EulaReminderCount
                // is 0, so raising it (0 becomes 1) stops further alarms from there. Removing
                // EulaReminderTime clears the due time stored when the alarm was set.
                int eulaReminderCount = prefs.getInt("EulaReminderCount", 0);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putInt("EulaReminderCount", eulaReminderCount+1);
                prefEditor.remove("EulaReminderTime");
                prefEditor.commit();

            } else
                Log.v(LOGTAG, "[NWD-675] EULA has been accepted!");
        }

        // Receive carrier setup completed broadcast.
        if(action.equals("com.sprint.android.ACTION_SETUP_COMPLETED")){
            MNDLog.v(LOGTAG, "Received ACTION_SETUP_COMPLETED");
            mServiceIntent.putExtra("VIA_ACTION_SETUP_COMPLETED", true);
        }

		// Receive BOOT_COMPLETED to start MND Service
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			mServiceIntent.putExtra("VIA_BOOT_COMPLETED", true);
			// Save last device boot time in millis to preferences
			SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				String sKey = "lastdeviceboottimeinmillis";
				// Stores the time this broadcast was handled, not the exact boot instant. The same
				// commit resets CurrentUncaughtExceptionRestartCount to 0, so each boot starts
				// with a fresh count.
				long LastBootTimeinMillis = System.currentTimeMillis();
				prefEditor.putLong(sKey, LastBootTimeinMillis);
				MNDLog.v(LOGTAG, "ApplicationAnalytics: Detected a DeviceBoot Completed event. lastdeviceboottimeinmillis is " + LastBootTimeinMillis);

				prefEditor.putInt("CurrentUncaughtExceptionRestartCount", 0);
				prefEditor.commit();
				MNDLog.v(LOGTAG, "MNDLOG_JAVA_NWDEXCEPTION_HANDLER:- Reset CurrentServiceRestartCountForUncaughtException to 0");
			}
			else
				MNDLog.e(LOGTAG, "MNDLOG_JAVA_NWDEXCEPTION_HANDLER:- Executing prefs.edit() returns null");
		}
		else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
			Log.v(LOGTAG, "[NWD-1995] Rcvd SIM_STATE_CHANGED");
			int simState = UtilityFuncs.GetPhoneState(context, "getSimState");
			Log.d(LOGTAG, "[NWD-1995] SIM state = " + simState);
			// Returning here skips the service start entirely; any state other than
			// SIM_STATE_READY, such as absent or locked, aborts.
			if (simState != TelephonyManager.SIM_STATE_READY) {
				Log.v(LOGTAG, "[NWD-1995] SIM not ready - aborting service start");
				return;
			}
			Log.v(LOGTAG, "[NWD-1995] SIM state = SIM_STATE_READY");
		}

        // The component and action are set only after every branch has run, so the one intent
        // carries whichever extras were added, such as VIA_BOOT_COMPLETED or
        // VIA_ACTION_SETUP_COMPLETED.
        mServiceIntent.setComponent(new ComponentName(context.getPackageName(), "com.dallenia.mnd.MNDService"));
        mServiceIntent.setAction("com.dallenia.mnd.MNDService");

        MNDLog.v(LOGTAG,"Executing context.startService(serviceIntent)");
        MNDService.StartService(context,mServiceIntent);
	}
}
