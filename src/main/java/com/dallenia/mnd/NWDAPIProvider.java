/*
 * Serves a small query-only API through a content provider whose authority is the app package name
 * plus ".apiprovider". A query on managed_networks lists network names, start_service starts the
 * MND service on the main thread and reports 1 or 0, and shutdown_cm either forwards a shutdown
 * action to the started service or records it as pending, returning a result code. Insert throws,
 * while delete and update change nothing and return 0. The static service reference is shared by
 * all instances and must be set through SetMNDService before a shutdown request can be forwarded
 * to a started service.
 */
package com.dallenia.mnd;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NWDAPIProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		// No-op
		return true;
	}
	
	private static final String LOGCAT_TAG = "MND_NWDAPIProvider";
	
	private Context mContext = null;

	/**
	 * Static so the service can register itself without a provider instance; only shutdownCM's
	 * STARTED branch reads it, and null there yields SERVICE_NOT_READY.
	 */
	private static MNDService m_MNDService = null;
	/**
	 * Bound to the main looper, so startMNDService runs the start call on the main thread whatever
	 * thread the query arrives on.
	 */
	private Handler m_UIHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Returns true only if the start call returned a component name within one minute; the calling
	 * thread blocks on the latch until the posted Runnable finishes or the wait times out.
	 */
	private boolean startMNDService() {
		boolean res = false;

		mContext = getContext();
		if (mContext == null) {
			Log.e(LOGCAT_TAG, "startMNDService(): failed due to 'null' returned by getContext()");
		} else {
			final CountDownLatch cdl = new CountDownLatch(1);
			// A one-element array lets the anonymous Runnable store a result that the waiting
			// thread reads after the latch opens.
			final boolean result[] = {false};

			// Start the service on the main thread and wait up to a minute for the attempt to finish
			m_UIHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent serviceIntent = new Intent();
					serviceIntent.setComponent(new ComponentName(mContext.getPackageName(), MNDService.class.getName()));
					serviceIntent.setAction(MNDService.class.getName());
	
					Log.v(LOGCAT_TAG, "startMNDService(): calling context.startService(serviceIntent)");
	
					ComponentName mndServiceComponentName = MNDService.StartService(mContext, serviceIntent);
					if (mndServiceComponentName == null) {
						Log.e(LOGCAT_TAG, "startMNDService(): failed");
					} else {
						result[0] = true;
						
						Log.v(LOGCAT_TAG, "startMNDService(): succeeded");
					}
					// Counted down on both success and failure, so the waiting thread is released
					// as soon as the attempt ends rather than after the full minute.
					cdl.countDown();
				}
			});

			try {
				if (!cdl.await(1, TimeUnit.MINUTES)) {
					// A timeout is reported as failure even if the posted start succeeds later.
					result[0] = false;
				}
			} catch (InterruptedException ie) {
				Log.e(LOGCAT_TAG, "startMNDService(): " + ie.getMessage());
			}

			Log.v(LOGCAT_TAG, "startMNDService(): Returns " + result[0]);
			res = result[0];
		}
		return res;
	}
	
	/**
	 * Returns the ordinal of an NWD_SDK_API_RESULT value, OK unless a check rejects the request.
	 * Before the service reaches STARTED it checks the enabled preference and the CM suspended
	 * flag, then records a pending flag; once started it forwards the shutdown action instead.
	 */
	private int shutdownCM() {
		int res = NetWiseConstants.NWD_SDK_API_RESULT.OK.ordinal();
		Context context = getContext();
		SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
		NetWiseConstants.ServiceState serviceState = appState.getServiceState();
		
		switch(serviceState) {
			case UNKNOWN:
			case STOPPED:
			case STOPPING:
			case STARTING: {
		        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

				// The service's default applies when the preference has never been written.
				boolean isNWDEnabled = prefs.getBoolean("mnd_enabled", MNDService.GetDefaultNWDEnabledValue());
				if(isNWDEnabled == false) {
					Log.w(LOGCAT_TAG, "Ignored shutdownCM as NWD is disabled"); 
					res = NetWiseConstants.NWD_SDK_API_RESULT.SERVICE_DISABLED.ordinal();
					break;
				}
				PolicyOverrides policyOverride = PolicyOverrides.GetInstance();
				if(policyOverride.getCMSuspended()) {
					Log.w(LOGCAT_TAG, "Ignored shutdownCM as CM is allready disabled"); 
					res = NetWiseConstants.NWD_SDK_API_RESULT.NO_EFFECT.ordinal();
					break;
				}

				// Service is not running yet, so store the request as pending
				SharedPreferences.Editor editor = prefs.edit();
				// The request is only recorded here, so the result stays OK; commit writes
				// synchronously before returning.
				editor.putBoolean("PENDING_SHUTDOWN_CM", true);
				editor.commit();
	
				break;
			}
			case STARTED: {
				if(m_MNDService != null) {
					PolicyOverrides policyOverride = PolicyOverrides.GetInstance();
					if(policyOverride.getCMSuspended()) {
						Log.w(LOGCAT_TAG, "Ignored shutdownCM as CM is allready disabled"); 
						res = NetWiseConstants.NWD_SDK_API_RESULT.NO_EFFECT.ordinal();
						break;
					}

					Log.v(LOGCAT_TAG, "[shutdownCM] Executing WiFiEngine.SetNWDAPIOperationInProgress(true)");
					// The in-progress flag is set before the intent is forwarded, so it is already
					// set when the shutdown action is handled.
					WiFiEngine.SetNWDAPIOperationInProgress(context, true);
					Log.w(LOGCAT_TAG, "[shutdownCM] forwarding to SystemActionListner");
					Intent intent = new Intent();
					intent.setAction("com.dallenia.mnd.action.SHUTDOWN_CM");
					SystemActionListener.getInstance().ForwardIntent(intent, true);
				} else {
					Log.w(LOGCAT_TAG, "Ignored shutdownCM as m_MNDService is null"); 
					res = NetWiseConstants.NWD_SDK_API_RESULT.SERVICE_NOT_READY.ordinal();
				}
				break;
			}
		}
		return res;
	}
 
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new SQLException("Failed to add a record into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Column used by managed_networks; the other two cases replace this cursor with their own
		// single-column one.
		MatrixCursor cursor = new MatrixCursor(new String[] { "network" });
		String packageName = this.getContext().getPackageName();
		String AUTHORITY = packageName + ".apiprovider";
		final int MANAGED_NETWORKS = 1;
		final int START_MND_SERVICE = 2;
		final int ShutDownCM = 3;
		// The matcher is built on each call from the package name of the current context.
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "managed_networks", MANAGED_NETWORKS);
		uriMatcher.addURI(AUTHORITY, "start_service",START_MND_SERVICE);
		uriMatcher.addURI(AUTHORITY, "shutdown_cm",ShutDownCM);

		Log.v(LOGCAT_TAG, "query uri" + UtilityFuncs.sanitizeInput(uri.toString()));
		switch(uriMatcher.match(uri)) {
			case MANAGED_NETWORKS:
		        SharedPreferences prefs = getContext().getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		        // Carrier profiles stored in preferences take precedence; a stored but empty set
		        // yields a cursor with no rows rather than the Setup.xml fallback.
		        if (prefs.contains("policy_carrier_profiles")) {
		        	Set<String> network_list = new HashSet<String>();
		        	network_list = prefs.getStringSet("policy_carrier_profiles", network_list);
					for (String network: network_list)  {
						Log.v(LOGCAT_TAG, "Adding managed network " + network);
						cursor.addRow(new Object[] {  network });
					}
		        } else {
		        	// Fall back to the managed networks listed in Setup.xml
		        	MNDService.CheckFile(getContext(), "Setup.xml", Boolean.valueOf(false), 
		        			Boolean.valueOf(true), "");
		        	// The list is pipe separated, so "A|B" gives two rows, A and B; a null or
		        	// empty string adds no rows.
		        	String setup_network_list = SetupConfigurationsHelper.GetDefaultManagedNetworkList();
	 				if (!TextUtils.isEmpty(setup_network_list)) {
						// The pipe is escaped because split takes a regular expression.
						for (String network: setup_network_list.split("\\|"))  {
							Log.v(LOGCAT_TAG, "Adding Setup.xml managed network: " + network);
							cursor.addRow(new Object[] {  network });
						}
					}
		        }
				break;
			case START_MND_SERVICE:
				cursor = new MatrixCursor(new String[] { "service_start_state" });
				boolean isSuccessful = startMNDService();
				// 1 means the start call returned a component in time; 0 covers failure and
				// timeout.
				cursor.addRow(new Object[] { isSuccessful ? 1 : 0});
				break;
			case ShutDownCM:
				cursor = new MatrixCursor(new String[] {"result"});
				int res = shutdownCM();
				cursor.addRow(new Object[] {res});
				break;
			default:
				// Any URI outside the three paths under this authority is rejected.
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return cursor;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public String getType(Uri uri) {
		// Only managed_networks has a MIME type; start_service and shutdown_cm make getType throw.
		final int MANAGED_NETWORKS = 1;
		String packageName = this.getContext().getPackageName();
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(packageName + ".apiprovider", "managed_networks", MANAGED_NETWORKS);
		
		switch (uriMatcher.match(uri)) {
			case MANAGED_NETWORKS:
				return "vnd.android.cursor.dir/vnd.dallenia.nwdapi.networks";
			default:
				throw new IllegalArgumentException(
					"Unsupported URI: " + uri);
		}
	}

	/**
	 * Gives shutdownCM the running service to check before forwarding; ClearMNDService resets it
	 * to null.
	 */
	public static void SetMNDService(MNDService mndService) {
		m_MNDService = mndService;
	}

	public static void ClearMNDService() {
		m_MNDService = null;
	}
}
