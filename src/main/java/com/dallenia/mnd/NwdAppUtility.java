package com.dallenia.mnd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

/**
 * The delegate class which manages installation status and all other
 * application level utilities required for managing Netwise Data as a standalone application.
 * 
 */
public class NwdAppUtility
{
	private static final String SYSTEM_PACKAGE_NAME = "android";

	private static NwdAppUtility nwdAppUtilityInstance = null;

	private PackageManager mPackageManager = null;
	private Settings mSettings = null;

	/**
	 * Protected so instances come from getInstance.
	 */
	protected NwdAppUtility()
	{
	}

	/**
	 * The static method to redirect to getInstance
	 * 
	 * @param context
	 *            : Application context
	 */
	public static boolean setServiceStartAlarm(Context context, int serviceStartAlarmMinutes)
	{
		// Returns true only when the alarm was actually scheduled.
		boolean res = false;
		Context appContext = context.getApplicationContext();

		// MODE_MULTI_PROCESS rereads values written by other processes. A missing key counts as
		// enabled.
		SharedPreferences prefs = appContext.getSharedPreferences(
				"netwise_preferences", Context.MODE_MULTI_PROCESS);
		boolean enabled = prefs.getBoolean("mnd_enabled", true);
		if (!enabled) {
			Log.v("MNDLOG_JAVA_NwdAppUtility",
					"NwdAppUtility.setServiceStartAlarm() Aborted as NWD is not enabled");
		} else {
			Settings utilitySettings = new Settings(appContext);
			NwdAppUtility nwdAppUtility = NwdAppUtility
					.getInstance(utilitySettings);

			// A preloaded system app gets no start alarm.
			if (nwdAppUtility.isThisPreloadedSystemApp())
				Log.v("MNDLOG_JAVA_NwdAppUtility",
						"NwdAppUtility.setServiceStartAlarm() Aborted as NWD is an OS preloaded App");
			else
			{
				nwdAppUtility.setServiceStartAlarm(serviceStartAlarmMinutes);
				res = true;
			}
		}
		return res;
	}

	/**
	 * The static method to redirect to getInstance
	 * 
	 * @param context
	 *            : Application context
	 */
	public static boolean setEULAReminderAlarm(Context context, int eulaReminderAlarmMinutes)
	{
		// Always returns true.
		boolean res = true;
		Settings utilitySettings = new Settings(context.getApplicationContext());
		NwdAppUtility nwdAppUtility = NwdAppUtility
				.getInstance(utilitySettings);
		nwdAppUtility.setEULAReminderAlarm(eulaReminderAlarmMinutes);

		return res;
	}

	/**
	 * The static method to redirect to getInstance
	 * 
	 * @param context
	 *            : Application context
	 */
	public static void cancelEULAReminderAlarm(Context context)
	{
		Settings utilitySettings = new Settings(context.getApplicationContext());
		NwdAppUtility nwdAppUtility = NwdAppUtility
				.getInstance(utilitySettings);
		nwdAppUtility.cancelEULAReminderAlarm();
	}

	/**
	 * The classes with variables to configure package utility.
	 */
	public static class Settings
	{

		private Context mContext;

		/**
		 * 
		 * @param context
		 *            : Application context to access data from service
		 */
		public Settings(Context context)
		{
			mContext = context;
		}

		/**
		 * Getter Method
		 * 
		 * @return Application context
		 */
		public final Context getContext()
		{
			return mContext;
		}

	}

	/**
	 * This method gives a static instance to the class. And all the other
	 * members are initialized with objects obtained from given Context
	 * 
	 * @param settings
	 *            Instance of Settings which has required parameters
	 * @return NwdAppUtility instance
	 */
	public static NwdAppUtility getInstance(Settings settings)
	{
		// Make the handle available globally
		if (nwdAppUtilityInstance == null)
		{
			// The first Settings passed is kept for good. Later calls with another context replace
			// neither mSettings nor mPackageManager.
			nwdAppUtilityInstance = new NwdAppUtility();
		}

		if (nwdAppUtilityInstance.mPackageManager == null)
		{
			nwdAppUtilityInstance.mPackageManager = settings.mContext
					.getPackageManager();
		}
		if (nwdAppUtilityInstance.mSettings == null)
		{
			nwdAppUtilityInstance.mSettings = settings;
		}

		return nwdAppUtilityInstance;
	}

	/**
	 * Whether this NWD installed as OS pre-loaded Application
	 * 
	 * @return True if application is a pre-loaded OS application otherwise
	 *         False
	 */
	public boolean isThisPreloadedSystemApp()
	{
		// Passes false, so only the system flags decide; the signature is not compared.
		return isAppPreLoaded(mSettings.mContext.getPackageName(), false);
	}

	/**
	 * Check if application is signed with the OS system signature
	 * 
	 * @param packageName
	 *            : String type Package name of NWD
	 * @return True if application is signed as OS application otherwise False
	 */
	public boolean isSignedAsSystemApp(String packageName)
	{
		boolean res = false;
		try
		{
			PackageInfo targetPkgInfo = mPackageManager.getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);
			PackageInfo sys = mPackageManager.getPackageInfo(
					SYSTEM_PACKAGE_NAME, PackageManager.GET_SIGNATURES);

			// Only the first signature of each package is compared. Missing target signatures give
			// false.
			if ((targetPkgInfo != null) && (targetPkgInfo.signatures != null)
					&& sys.signatures[0].equals(targetPkgInfo.signatures[0]))
				res = true;
		} catch (PackageManager.NameNotFoundException e)
		{
			res = false;
		}
		return res;
	}

	/**
	 * Check if application has been pre-loaded and check if it is signed as OS system
	 * application
	 * 
	 * @param packageName
	 *            : String type Package name of NWD
	 * @param verifySystemSignature
	 *            : True, verify the signature to determine it is system app
	 * @return True if application is pre-loaded as OS application otherwise
	 *         False
	 */
	public boolean isAppPreLoaded(String packageName,
			boolean verifySystemSignature)
	{
		boolean res = false;
		if (packageName == null)
		{
			// Throws rather than returning false, so callers must supply a name.
			throw new IllegalArgumentException("Package name can not be null");
		}
		ApplicationInfo ai;

		try
		{
			ai = mPackageManager.getApplicationInfo(packageName, 0);

			// Check if the application is a system app
			res = (ai != null && (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);

			if (res && (verifySystemSignature))
			{
				res = isSignedAsSystemApp(packageName);
			}

		} catch (PackageManager.NameNotFoundException e)
		{
			// An unknown package yields false.
			e.printStackTrace();
		}

		return res;
	}


	public void setServiceStartAlarm(int serviceStartAlarmMinutes)
	{
		AlarmManager mgr = (AlarmManager) mSettings.mContext
				.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pi = createStartServicePendingIntent(serviceStartAlarmMinutes);
		// Cancels the matching pending alarm first, so at most one start alarm is outstanding.
		// Matching ignores extras, so an old alarm set with different minutes is still cancelled.
		mgr.cancel(pi);
		Calendar cal = Calendar.getInstance();
		// Wall-clock offset: 30 at 10:00 schedules 10:30. RTC does not wake the device, and zero
		// or negative minutes give a time already past, which fires at once.
		cal.add(Calendar.MINUTE, serviceStartAlarmMinutes);
		mgr.set(AlarmManager.RTC, cal.getTimeInMillis(), pi);
		Log.v("MNDLOG_JAVA_NwdAppUtility",
				"NwdAppUtility.setServiceStartAlarm() serviceStartAlarmMinutes = "
						+ serviceStartAlarmMinutes);
	}

	private PendingIntent createStartServicePendingIntent(int serviceStartAlarmMinutes)
	{
		Intent intent = new Intent(mSettings.mContext, StartupListener.class)
				.setAction("com.dallenia.netwise.action.START_SERVICE_BY_ALARM")
				.putExtra(
						"com.dallenia.netwise.extra.SERVICE_START_ALARM_MINUTES",
						serviceStartAlarmMinutes);
		// Request code 0 is shared with the EULA reminder; the differing actions keep the two
		// pending intents distinct. FLAG_UPDATE_CURRENT swaps in the new minutes extra.
		PendingIntent pi = PendingIntent.getBroadcast(mSettings.mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}

	public void setEULAReminderAlarm(int eulaReminderAlarmMinutes)
	{
		AlarmManager mgr = (AlarmManager) mSettings.mContext
				.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pi = createEULAReminderPendingIntent();
		// Replaces any earlier reminder, so repeated calls leave a single reminder pending.
		mgr.cancel(pi);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, eulaReminderAlarmMinutes);
		mgr.set(AlarmManager.RTC, cal.getTimeInMillis(), pi);
		Log.v("MNDLOG_JAVA_NwdAppUtility",
				"NwdAppUtility.setEULAReminderAlarm() eulaReminderAlarmMinutes = "
						+ eulaReminderAlarmMinutes);
	}

	private PendingIntent createEULAReminderPendingIntent()
	{
		Intent intent = new Intent(mSettings.mContext, StartupListener.class)
				.setAction("com.dallenia.netwise.action.EULA_REMINDER_BY_ALARM");
		PendingIntent pi = PendingIntent.getBroadcast(mSettings.mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}

	public void cancelServiceStartAlarm(int serviceStartAlarmMinutes)
	{
		AlarmManager mgr = (AlarmManager) mSettings.mContext
				.getSystemService(Context.ALARM_SERVICE);
		// The argument only fills the extra. Matching ignores extras, so any value cancels the
		// pending start alarm.
		PendingIntent pi = createStartServicePendingIntent(serviceStartAlarmMinutes);
		mgr.cancel(pi);
		Log.v("MNDLOG_JAVA_NwdAppUtility",
				"NwdAppUtility.cancelServiceStartAlarm()");
	}

	public void cancelEULAReminderAlarm()
	{
		AlarmManager mgr = (AlarmManager) mSettings.mContext
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = createEULAReminderPendingIntent();
		mgr.cancel(pi);
		Log.v("MNDLOG_JAVA_NwdAppUtility",
				"NwdAppUtility.cancelEULAReminderAlarm()");
	}
}
