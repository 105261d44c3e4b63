package com.dallenia.nwd.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import com.dallenia.nwd.log.MNDLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public final class UtilityFuncs
{
	private static final String LOGTAG = UtilityFuncs.class.getSimpleName();
	private static final String WRITE_SETTINGS_PERMISSION 	= "android.permission.WRITE_SETTINGS";
	
	// This implements the SINGLETON pattern
	private static UtilityFuncs s_Instance = null;
	private Context m_Context = null;
	
	public static UtilityFuncs getInstance( Context context ) {
		// Only the first call stores a context; contexts passed on later calls are ignored, so the
		// first caller's context is used for the life of the process.
		if(s_Instance == null) {
			s_Instance = new UtilityFuncs();
			s_Instance.m_Context = context;
		}
		return s_Instance;
	}
	
	// Private Telephony Manager
	private static TelephonyManager mTM = null;
	public static ConnectivityManager mCM = null;

	public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String ACTION_BACKGROUND_DATA_SETTING_CHANGED = "android.net.conn.BACKGROUND_DATA_SETTING_CHANGED";
	public static final String EXTRA_NETWORK_INFO = "networkInfo";
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE_HIPRI = 5;
    public static final int TYPE_WIMAX = 6;
    public static final int TYPE_DUMMY=8;
	
	/**
	 * Telephony manager state codes
	 */
	public static final int SIM_STATE_UNKNOWN = TelephonyManager.SIM_STATE_UNKNOWN;// Unknown
	public static final int SIM_STATE_ABSENT = TelephonyManager.SIM_STATE_ABSENT; // No SIM card
	public static final int SIM_STATE_PIN_REQUIRED = TelephonyManager.SIM_STATE_PIN_REQUIRED; // PIN required to access SIM card
	public static final int SIM_STATE_PUK_REQUIRED = TelephonyManager.SIM_STATE_PUK_REQUIRED; // PUK required to access SIM card
	public static final int SIM_STATE_NETWORK_LOCKED = TelephonyManager.SIM_STATE_NETWORK_LOCKED; // SIM card network locked
	public static final int SIM_STATE_READY = TelephonyManager.SIM_STATE_READY; // SIM card ready
	
	public static final int DATA_DISCONNECTED = TelephonyManager.DATA_DISCONNECTED; // No active connection exists
	public static final int DATA_CONNECTING = TelephonyManager.DATA_CONNECTING; // Active connection is being established
	public static final int DATA_CONNECTED = TelephonyManager.DATA_CONNECTED; // There is an active connection
	public static final int DATA_SUSPENDED = TelephonyManager.DATA_SUSPENDED; // There is an active connection, but it is currently suspended
	
	public static final int PHONE_TYPE_NONE = TelephonyManager.PHONE_TYPE_NONE; // No phone radio/unknown
	public static final int PHONE_TYPE_GSM = TelephonyManager.PHONE_TYPE_GSM; // Phone is GSM based
	public static final int PHONE_TYPE_CDMA = TelephonyManager.PHONE_TYPE_CDMA; // Phone is CDMA based
	
	public static final int NETWORK_TYPE_UNKNOWN = 0;
	public static final int NETWORK_TYPE_GPRS = 1;
	public static final int NETWORK_TYPE_EDGE = 2;
	public static final int NETWORK_TYPE_UMTS = 3;
	public static final int NETWORK_TYPE_CDMA = 4;
	public static final int NETWORK_TYPE_EVDO_0 = 5;
	public static final int NETWORK_TYPE_EVDO_A = 6;
	public static final int NETWORK_TYPE_1xRTT = 7;
	public static final int NETWORK_TYPE_LTE = 13;
	
	public static final int CALL_STATE_IDLE = TelephonyManager.CALL_STATE_IDLE; // Device call state: No activity
	public static final int CALL_STATE_RINGING = TelephonyManager.CALL_STATE_RINGING; // Device call state: Ringing
	public static final int CALL_STATE_OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK; // Device call state: Off-hook. At least one call exists that is dialing, active, or on hold, and no calls are ringing or waiting
	
	// Reads a Settings.System value; airplane mode is forwarded to Settings.Global
	public int getSystemSettingValue(String pSettingsName, int defaultValue) {
		if (m_Context != null) {
			// This test must stay ahead of the permission check so that on API 23+ airplane mode
			// is read even when WRITE_SETTINGS is not granted; on API 17 to 22 the same forwarding
			// happens only after the permission passes.
			if (Build.VERSION.SDK_INT >= 23 && pSettingsName.contentEquals("airplane_mode_on")) {
				MNDLog.d(LOGTAG, "[NWD-1015] getSystemSettingValue() forwarding request to Settings.Global: API " + Build.VERSION.SDK_INT + "... Request = " + pSettingsName);
				defaultValue = getSystemGlobalSettingValue("airplane_mode_on", defaultValue);
			}
			else if (!isPermissionGranted(WRITE_SETTINGS_PERMISSION)) {
				MNDLog.d(LOGTAG, "getSystemSettingValue(), permission WRITE_SETTINGS is NOT granted");
			}
			else if (Build.VERSION.SDK_INT >= 17 && pSettingsName.contentEquals("airplane_mode_on")) {
				MNDLog.d(LOGTAG, "[NWD-1015] getSystemSettingValue() forwarding request to Settings.Global: API " + Build.VERSION.SDK_INT + "... Request = " + pSettingsName);
				defaultValue = getSystemGlobalSettingValue("airplane_mode_on", defaultValue);
			}
			else {
				// A setting that does not exist yields -1 here, not the caller's defaultValue;
				// defaultValue comes back only when there is no context or the permission is
				// missing.
				defaultValue = Settings.System.getInt(m_Context.getContentResolver(), pSettingsName, -1);
			}
		}
		return defaultValue;
	}
	
	// Reads a Settings.Global value; on API 23+ airplane mode is read without the permission check
	public int getSystemGlobalSettingValue(String pSettingsName, int defaultValue) {
		if (m_Context != null) {
			// On API 23+ airplane mode skips the permission gate; the permission result is logged
			// but ignored.
			if (Build.VERSION.SDK_INT >= 23 && "airplane_mode_on".equals(pSettingsName)) {
				int value = defaultValue;
				MNDLog.d(LOGTAG, "[NWD-1015] WRITE_SETTINGS_PERMISSION CHECK = " + isPermissionGranted(WRITE_SETTINGS_PERMISSION));
				MNDLog.d(LOGTAG, "[NWD-1015] Ignoring permission check above... API " + Build.VERSION.SDK_INT + "... Request = " + pSettingsName + "... Sending request regardless.");
				try {
					value = Settings.Global.getInt(m_Context.getContentResolver(), pSettingsName, -1);
				}
				catch (Exception ex) {
					MNDLog.d(LOGTAG, "[NWD-1015] Error trying to call: " + pSettingsName);
					ex.printStackTrace();
				}
				MNDLog.d(LOGTAG, "[NWD-1015] Result for pSettingsName == " + value);
				defaultValue = value;
			}
			else if (!isPermissionGranted(WRITE_SETTINGS_PERMISSION)) {
				MNDLog.d(LOGTAG, "getSystemGlobalSettingValue(), permission WRITE_SETTINGS is NOT granted");
			}
			else {
				// As in getSystemSettingValue, a missing setting gives -1 rather than
				// defaultValue.
				defaultValue = Settings.Global.getInt(m_Context.getContentResolver(), pSettingsName, -1);
			}
		}
		return defaultValue;
	}
	
	// check whether the given permission is granted to this app
	public boolean isPermissionGranted(String sPermission) {
		int permissionState;
		if (Build.VERSION.SDK_INT >= 23) {
			// This is a reference comparison, so the canWrite branch is taken only when the caller
			// passes the WRITE_SETTINGS_PERMISSION constant itself; an equal string built
			// elsewhere goes to the plain checkSelfPermission branch.
			if (sPermission == WRITE_SETTINGS_PERMISSION) {
				// The returned answer comes from canWrite; the checkSelfPermission result is
				// only logged.
				boolean canWrite = Settings.System.canWrite(m_Context);
				if (canWrite) {
					MNDLog.d(LOGTAG, "[NWD-1015] Settings.System.canWrite == true");
				}
				else {
					MNDLog.d(LOGTAG, "[NWD-1015] Settings.System.canWrite == false");
				}
				MNDLog.d(LOGTAG, "[NWD-1015] checkSelfPermision == " + m_Context.checkSelfPermission(sPermission));
				permissionState = canWrite ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			else {
				permissionState = m_Context.checkSelfPermission(sPermission);
			}
		}
		else {
			permissionState = m_Context.getPackageManager().checkPermission(sPermission, m_Context.getPackageName());
		}
		MNDLog.d(LOGTAG, "isPermissionGranted(" + sPermission + ")= " + permissionState);
		return permissionState == PackageManager.PERMISSION_GRANTED;
	}
	
	public FileOutputStream openFileOutput(String name, int mode)
		 throws FileNotFoundException {
		
		return m_Context.openFileOutput(name, mode);
	}
	
	/**
	 * Removes enclosing quotes.
	 * 
	 * @param strIn the string to remove quotes from
	 * @return the input string, without quotes
	 */
	public static String removeEnclosingQuotes(String strIn) {
		String result = strIn;
		
		// The length check keeps a lone quote character unchanged instead of reducing it to an
		// empty string; two quotes alone do become "".
		if (strIn != null && strIn.length() > 1
				&& strIn.startsWith("\"") && strIn.endsWith("\"")) {
			result = strIn.substring(1, strIn.length() - 1);
		}
		
		return result;
	}
	
	// send a broadcast message
	public static void SendBroadcast(Context context, Intent intent) {
		context.sendBroadcast(intent);
	}

	// start an activity
	public static void StartActivity(Context context, Intent intent) {
		context.startActivity(intent);
	}
	
	// Send a Sticky broadcast message
	public static void SendStickyBroadcast(Context context, Intent intent) {
		context.sendStickyBroadcast(intent);
	}
	
	// check if the app is running as a system app
	public static boolean IsSystemInstall(Context context) {
		return IsSystemInstall(context, context.getPackageName());
	}

	// check if the app is running as a system app
	public static boolean IsSystemInstall(Context context, String packageName) {
		boolean retval = false;
		PackageManager packageManager = context.getPackageManager();

		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(packageName,
					0);
			// A system app that has been updated still counts as a system install.
			if (ai != null && ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)) {
				retval = true;
			}
			else {
				retval = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOGTAG, "IsSystemInstall() generated NameNotFoundException: " + e.getMessage());
		}

		Log.d(LOGTAG, "IsSystemInstall(" + packageName + ") = " + retval);
		return retval;
	}

	// Open a connection
	public static HttpURLConnection OpenConnection(URL url, Proxy proxy) {
		HttpURLConnection retval = null;
		
		try {
			if (proxy == null) {
				retval = (HttpURLConnection) url.openConnection();
			}
			else {
				retval = (HttpURLConnection) url.openConnection(proxy);
			}
		} catch (Exception e) {
			MNDLog.e(LOGTAG,
					"OpenConnection with URL exception: " + e.getMessage());
		}
		
		return retval;
	}
	
	public static HttpResponse HttpClientExecute(HttpClient Client, HttpGet Get, HttpPost Post) throws ClientProtocolException, IOException {
		HttpResponse retval = null;
		
		// Get takes precedence if both requests are given; with both null the client is not called
		// and null is returned.
		if (Get != null) {
			retval = Client.execute(Get);
		}
		else if (Post != null) {
			retval = Client.execute(Post);
		}
		
		return retval;
	}

	// Convert an integer IP to string value
	public static String IntToIP(int ipAddress) {
	   return ( ipAddress & 0xff)+ "." +
	           ((ipAddress >> 8 ) & 0xff) + "." +
	           ((ipAddress >> 16 ) & 0xff) + "." +
	           ( ipAddress >> 24 & 0xff) ;
	}
	
	/**
	 * The first TelephonyManager obtained is cached for the process. If lookup fails mTM stays
	 * null, and the callers' own catch blocks turn the resulting exception into their default
	 * return.
	 */
	private static void InitializeTM(Context ctx) {
		try {
			if (mTM == null) {
				mTM = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			}
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs InitializeTM exception: " + ex.getMessage());
		}
	}		
		
	// Return what we can from the cell location
	public static CellLocation GetCellLocation(Context ctx) {
		
		CellLocation retVal = null;
		try {
			// Initialize the Telephony Manager
			InitializeTM(ctx);
			retVal = mTM.getCellLocation();
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs getCellLocation Exception: " + ex.getMessage());
		}
		
		return retVal;
	}

	// Return what we can from the cell location
	// NOTE: Only supported on API levels >= 17... If called when api level < 17 then null is returned
	@SuppressLint("NewApi")
	public static List<CellInfo> GetAllCellInfo(Context ctx) {
		
		List<CellInfo> retVal = null;
		try {
			// Initialize the Telephony Manager
			InitializeTM(ctx);
			if (Build.VERSION.SDK_INT >= 17)
			{
				retVal = mTM.getAllCellInfo();
			}
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs getAllCellInfo Exception: " + ex.getMessage());
		}
		
		return retVal;
	}

	// Return what we can from the neighboring cell location
	// NOTE: Only supported on API levels >= 17... If called when api level < 17 then null is returned
	@SuppressLint("NewApi")
	public static List<NeighboringCellInfo> GetNeighboringCellInfo(Context ctx) {
		
		List<NeighboringCellInfo> retVal = null;
		try {
			// Initialize the Telephony Manager
			InitializeTM(ctx);
			if (Build.VERSION.SDK_INT >= 17)
			{
				retVal = mTM.getNeighboringCellInfo();
			}
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs GetNeighboringCellInfo Exception: " + ex.getMessage());
		}
		
		return retVal;
	}

	
	// Provides access to information about the telephony services on the device
	public static String ReadPhoneState(Context ctx, String method) {
		
		String retVal = null;
		try {
			// Initialize the Telephony Manager
			InitializeTM(ctx);

			// Names must match exactly, and an unknown name returns null. A null method throws
			// inside the try and also yields null.
			if (method.contentEquals("getDeviceId")) retVal = mTM.getDeviceId();
			else if (method.contentEquals("getSubscriberId")) retVal = mTM.getSubscriberId();
			else if (method.contentEquals("getLine1Number")) retVal = mTM.getLine1Number(); // phone number
			else if (method.contentEquals("getSimOperatorName")) retVal = mTM.getSimOperatorName();
			else if (method.contentEquals("getSimOperator")) retVal = mTM.getSimOperator();
			else if (method.contentEquals("getSimSerialNumber")) retVal = mTM.getSimSerialNumber();
			else if (method.contentEquals("getNetworkOperatorName")) retVal = mTM.getNetworkOperatorName();
			else if (method.contentEquals("getNetworkOperator")) retVal = mTM.getNetworkOperator();
			else if (method.contentEquals("getImei")) {
				// Reflection keeps this call independent of whether the build SDK declares
				// getImei; if the method is absent at runtime the exception is caught below and
				// null is returned.
				Method m = mTM.getClass().getMethod("getImei");
				retVal = (String) m.invoke(mTM);
			}
			else {
				MNDLog.e(LOGTAG, "UtilityFuncs ReadPhoneState method not supported! " + method);
			}
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs ReadPhoneState Exception: " + ex.getMessage());
		}
		
		return retVal;
	}
	
	// Provides access to information about the telephony services on the device
	public static int GetPhoneState(Context ctx, String method) {
		
		int retVal = -1;
		try {
			// Initialize the Telephony Manager
			InitializeTM(ctx);

			// An unknown name, a null name or any failure returns -1, which is outside every state
			// constant defined above.
			if (method.contentEquals("getSimState")) retVal = mTM.getSimState();
			else if (method.contentEquals("getPhoneType")) retVal = mTM.getPhoneType();
			else if (method.contentEquals("getNetworkType")) retVal = mTM.getNetworkType();
			else if (method.contentEquals("getCallState")) retVal = mTM.getCallState();
			else if (method.contentEquals("getDataState")) retVal = mTM.getDataState();
			else {
				MNDLog.e(LOGTAG, "UtilityFuncs GetPhoneState method not supported! " + method);
			}
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs GetSimState Exception: " + ex.getMessage());
		}
		
		return retVal;
	}
	
	// Register a listener for phone state changes
	public static void TMListen(Context ctx, PhoneStateListener listener, int events) {
		try {
			// Initialize the Telephony Manager
			InitializeTM(ctx);
			mTM.listen(listener, events);
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs TMListen exception: " + ex.getLocalizedMessage());
		}
	}

	// Open a connection
	public static HttpURLConnection OpenConnection(String url) {
		HttpURLConnection retval = null;
		
		try {
			retval = UtilityFuncs.OpenConnection(new URL(url), null);
		} catch (Exception e) {
			MNDLog.e( LOGTAG, "OpenConnection exception: " + e.getMessage());
		}
		
		return retval;
	}
	
	// Initialize the Connectivity Manager
	public static void InitializeCM(Context ctx) {
		try {
			if (mCM == null) {
				mCM = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs InitializeCM exception: " + ex.getMessage());
		}   	
	}
	
	// Retrieves all networks (wifi and mobile) currently tracked by ConnectivityManager
	@SuppressLint("NewApi")
	public static Network[] GetAllNetworks(Context ctx) {
	
		Network[] retVal = null;
		try {
		// Initialize the Connectivity Manager
		InitializeCM(ctx);
		retVal = mCM.getAllNetworks();
		}
		catch(Exception ex) {
		MNDLog.e(LOGTAG, "UtilityFuncs GetAllNetworks exception: " + ex.getLocalizedMessage());
		}
	
		return retVal;
	}
	
	// Returns details about the method specified (wifi or mobile)
	@SuppressLint("NewApi")
	public static NetworkInfo GetNetworkInfo(Context ctx, Network nwId) {
		
		NetworkInfo retVal = null;
		try {
			// Initialize the Connectivity Manager
			InitializeCM(ctx);
			retVal = mCM.getNetworkInfo(nwId);
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs GetNetworkInfo exception: " + ex.getLocalizedMessage());
		}
		
		return retVal;
	}

	// Returns details about the type specified
	@SuppressLint("NewApi")
	public static NetworkInfo GetNetworkInfo(Context ctx, int type) {
		
		NetworkInfo retVal = null;
		try {
			// Initialize the Connectivity Manager
			InitializeCM(ctx);
			retVal = mCM.getNetworkInfo(type);
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs GetNetworkInfo exception: " + ex.getLocalizedMessage());
		}
		
		return retVal;
	}
	
    // Returns connection details for all networks
	@SuppressLint("NewApi")
	public static NetworkInfo[] GetAllNetworkInfo(Context ctx) {
		
		NetworkInfo[] retVal = null;
		try {
			// Initialize the Connectivity Manager
			InitializeCM(ctx);
			retVal = mCM.getAllNetworkInfo();
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs GetAllNetworkInfo exception: " + ex.getLocalizedMessage());
		}
		
		return retVal;
	}
	
	// Binds the current process to nwId
	@SuppressLint("NewApi")
	public static boolean BindProcessToNetwork(Context ctx, Network nwId) {
		
		// Stays false when the manager is unavailable or the call throws.
		boolean retVal = false;
		try {
			// Initialize the Connectivity Manager
			InitializeCM(ctx);
			retVal = mCM.bindProcessToNetwork(nwId);
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs bindProcessToNetwork exception: " + ex.getLocalizedMessage());
		}
		
		return retVal;
	}
	
	// Forces all unbound host name resolutions performed by this process to be performed
	// on nwId and not the current default network
	@SuppressLint("NewApi")
	public static boolean SetProcessDefaultNetwork(Network nwId) {
		
		boolean retVal = false;
		try {
			retVal = ConnectivityManager.setProcessDefaultNetwork(nwId);
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs SetProcessDefaultNetwork exception: " + ex.getLocalizedMessage());
		}
		
		return retVal;
	}	

	// Reports to the framework whether network has actual connectivity
	@SuppressLint("NewApi")
	public static void ReportNetworkConnectivity(Context ctx, Network nwId, boolean hasConnectivity) {
		
		try {
			// Initialize the Connectivity Manager
			InitializeCM(ctx);
			mCM.reportNetworkConnectivity(nwId, hasConnectivity);
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs ReportNetworkConnectivity exception: " + ex.getLocalizedMessage());
		}
	}
	
	// Get the capabilities on a specific network
	// this is called to see if certain types of networks are available 
	@SuppressLint("NewApi")
	public static NetworkCapabilities GetNetworkCapabilities(Context ctx, Network nwId) {
		
		NetworkCapabilities retVal = null;
		try {
			// Initialize the Connectivity Manager
			InitializeCM(ctx);
			retVal = mCM.getNetworkCapabilities(nwId);
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs GetNetworkCapabilities exception: " + ex.getLocalizedMessage());
		}
		
		return retVal;
	}
	
	
	// Returns a Network object corresponding to the currently active default data network
	@SuppressLint("NewApi")
	public static Network GetActiveNetwork(Context ctx) {
		
		Network retVal = null;
		try {
			// Initialize the Connectivity Manager
			InitializeCM(ctx);
			retVal = mCM.getActiveNetwork();
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs GetActiveNetwork exception: " + ex.getLocalizedMessage());
		}
		
		return retVal;
	}

	// Returns details about the currently active default data network.
	@SuppressLint("NewApi")
	public static NetworkInfo GetActiveNetworkInfo(Context ctx) {
		
		NetworkInfo retVal = null;
		try {
			// Initialize the Connectivity Manager
			InitializeCM(ctx);
			retVal = mCM.getActiveNetworkInfo();
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs GetActiveNetworkInfo exception: " + ex.getLocalizedMessage());
		}
		
		return retVal;
	}
	
	// Passively report a bad network
	// notifies ConnectivityManager when been unable to connect to a specific SSID, DNS, or gateway
	@SuppressLint("NewApi")
	public static void ReportBadNetwork(Context ctx, Network nwId) {
		
		try {
			// Initialize the Connectivity Manager
			InitializeCM(ctx);
			mCM.reportBadNetwork(nwId);
		}
		catch(Exception ex) {
			MNDLog.e(LOGTAG, "UtilityFuncs ReportBadNetwork exception: " + ex.getLocalizedMessage());
		}
	}

	// Escapes HTML characters in the input
	public static String sanitizeInput(String input)
	{
		// Html.escapeHtml exists only from API 16, so older devices go through toHtml, whose
		// output is not the same escaping.
		if(android.os.Build.VERSION.SDK_INT<16){
		          return android.text.Html.toHtml(new SpannableString(input));
		}
		else {
		    return  android.text.Html.escapeHtml(input);
		}
	}

	/** Converts string to a byte array using US-ASCII character set.
	 */
	public static byte[] getBytes(String inputString)
	{
		byte[] result = null;
		try {
			if (inputString != null) {
				if (Build.VERSION.SDK_INT >= 19) {
					// Characters outside US-ASCII are replaced rather than rejected. Null input
					// returns null.
					result = inputString.getBytes(StandardCharsets.US_ASCII);
				} else {
					result = inputString.getBytes("US-ASCII");
				}
			}
		}
		catch (UnsupportedEncodingException ueex)
		{
			// Falls back to the platform default charset, so the bytes may differ from the
			// US-ASCII path.
			result = inputString.getBytes();
		}

		return result;
	}

	/** Converts a byte array to a string with US-ASCII character set.
	 */
	public static String getString(byte[] inputBytes)
	{
		// Null input gives an empty string, not null, which is unlike getBytes.
		String result = "";

		try {
			if (inputBytes != null) {
				if (Build.VERSION.SDK_INT >= 19) {
					result = new String(inputBytes, StandardCharsets.US_ASCII);
				} else {
					result = new String(inputBytes, "US-ASCII");
				}
			}
		}
		catch (UnsupportedEncodingException ueex)
		{
			result = new String(inputBytes);
		}

		return result;
	}

	/** Adds quotes around a string except in the case where the
	 * string is empty.
	 */
	public static String encloseInQuotes(String input)
	{
		String result = input;

		if(!TextUtils.isEmpty(input))
		{
			// A string that already starts and ends with a quote is left as is; a lone quote
			// counts as both, so it is returned unchanged. Null and empty input come back
			// unchanged.
			if(!input.startsWith("\"") || !input.endsWith("\""))
			{
				result = "\"" + input + "\"";
			}
		}

		return result;
	}

	/** Extracts the policy file from the parent zip into a directory.
	 */
	public static boolean extractPolicy(File file, File destinationDir)
	{
		boolean result = false;

		ZipInputStream zipInputStream = null;

		try {
			final int BUFFER_SIZE = 2048;
			// The archive is opened at destinationDir plus file's name, so file's own directory is
			// never used and the zip must already sit in destinationDir.
			zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(destinationDir.getPath() + File.separator + file.getName())));
			ZipEntry zipEntry = null;

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// A new buffer is allocated for each entry, but the loop breaks after the first
				// match.
				byte[] buffer = new byte[BUFFER_SIZE];
				FileOutputStream fileOutputStream = null;

				// Only the first entry named exactly policy.mndx is written, overwriting any
				// existing file of that name; every other entry is skipped.
				if (TextUtils.equals(zipEntry.getName(), "policy.mndx")) {
					MNDLog.v(LOGTAG, "extractPolicy() found " + zipEntry.getName());
					fileOutputStream = new FileOutputStream(new File(destinationDir, zipEntry.getName()));
                    int count = 0;

                    try {
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
					// True is set only after the entry is fully copied and its stream closed; any
					// IOException leaves the result false.
					result = true;

					break;
				}
			}
		}
        catch(IOException ioe)
        {
            MNDLog.e(LOGTAG, "ioe was thrown: " + ioe.getMessage());
        }
        finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ioe) {
                    MNDLog.e(LOGTAG, "ZipInputStream.close() -> Failed: " + ioe.getMessage());
                }
            }
        }
		return result;
	}

	/** Attempts to copy a file from one location to another.
	 */
	public static void copyFile(File source, File destination)
	{
		InputStream input = null;
		OutputStream output = null;

		// Check source and destination
		if(!source.exists())
		{
			MNDLog.e(LOGTAG, "copyFile() -> File does not exist" + source.getName());

			return;
		}
		else if(destination.isDirectory())
		{
			MNDLog.e(LOGTAG, "copyFile() -> Failed to copy " + source + " Destinationis a directory.");

			return;
		}

		// If the delete fails, FileOutputStream still truncates the existing file, so the copy
		// goes ahead either way.
		if((destination.exists()) && (destination.delete()))
		{
			MNDLog.e(LOGTAG, "copyFile() -> Deleted original destination file" + destination.getName());
		}

		try
		{
			input = new FileInputStream(source);
			output = new FileOutputStream(destination);
			byte[] buff = new byte[2048];
			int len;
			try {
				// Stops on a read of zero as well as end of stream.
				while((len = input.read(buff)) > 0)
				{
					output.write(buff, 0, len);
				}
			} finally {
				output.close();
			}
		} catch(IOException ioe) {
			MNDLog.e(LOGTAG, "copyFile() -> Failed to copy because IOException was thrown: " + ioe.getMessage());
		} finally {
			if(input !=  null) {
				try {
					input.close();
				}
				catch(IOException ioe)
				{
					MNDLog.e(LOGTAG, "Failed to close InputStream: " + ioe.getMessage());
				}
			}
		}
	}
}
