package com.dallenia.eulastamper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngineWrapper;

public class SmartOffloadFeatures {

	public static final String LOG_TAG = "MNDLOG_JAVA_SMARTOFFLOADFEATURES";
	
	/**
	 * These public keys hold the four flags for the current connection; updateOffloadedStates
	 * writes them and getOffloaded reads them back as the bits 2, 4, 8 and 16.
	 */
	public static final String SP_WLAN_FROMMANAGEDPROFILE = "WlanFromManagedProfile";
	public static final String SP_WLAN_FROMWIFIDIALOG = "WlanFromWiFiDialog";
	public static final String SP_WLAN_FROMAPEULA = "WlanFromAPEULA";
	public static final String SP_WLAN_FROMAUTOLOGIN = "WlanFromAutoLogin";
	/**
	 * Stores the time of the last Wi-Fi dialog prompt in epoch milliseconds; a missing value reads
	 * as 0, which recentWiFiDialogPrompt treats as no prompt recorded.
	 */
	public static final String SP_WLAN_LASTWIFIDIALOGPROMPTTIME = "SP_LASTWIFIDIALOGPROMPTTIME";
	
	/**
	 * These type names are only passed to isOffloadFeatureEnabled, which logs them and ignores
	 * them otherwise.
	 */
	public static String OFFLOAD_TYPE_MANAGEDPROFILE = "OFFLOAD_TYPE_MANAGEDPROFILE";
	public static String OFFLOAD_TYPE_WIFIDIALOG = "OFFLOAD_TYPE_WIFIDIALOG";
	public static String OFFLOAD_TYPE_APEULA = "OFFLOAD_TYPE_APEULA";
	public static String OFFLOAD_TYPE_AUTOLOGIN = "OFFLOAD_TYPE_AUTOLOGIN";
	private static SmartOffloadFeatures instance = null;
	private final String SP_FEATURE_WIFIDIALOG_SSID = "SP_FEATURE_WIFIDIALOG_SSID";
	private final String SP_FEATURE_MANANGED_SSID = "SP_FEATURE_MANANGED_SSID";
	private final String SP_FEATURE_APEULA_SSID = "SP_FEATURE_APEULA_SSID";
	private final String SP_FEATURE_APEULA_BSSID = "SP_FEATURE_APEULA_BSSID";
	private final String SP_FEATURE_AUTOLOGIN_SSID = "SP_FEATURE_AUTOLOGIN_SSID";
	private final String SP_FEATURE_AUTOLOGIN_BSSID = "SP_FEATURE_AUTOLOGIN_BSSID";
	private Context mContext = null;
	private SharedPreferences mSharedPreferences = null;
	private ISMEventEngineWrapper mWrapper = null;
	private String mLastOffloadStates = "";
	private SmartOffloadFeatures (Context ctx) {
		mContext = ctx;
		mSharedPreferences = ctx.getSharedPreferences("netwise_preferences",
				Context.MODE_MULTI_PROCESS);
	}
	
	/**
	 * Returns one shared instance; only the context passed on the first call is kept, and the
	 * argument of any later call is ignored.
	 */
	public static SmartOffloadFeatures getInstance(Context context) {
		if (instance == null) {
			synchronized (SmartOffloadFeatures.class) {
				if (instance == null) {
					instance = new SmartOffloadFeatures(context);
				}
			}
		}
		return instance;	
	}
	
	public void setEventEngineWrapper (ISMEventEngineWrapper wrapper) {
		mWrapper = wrapper;
	}
	
	public void reloadConfig() {
	}
	/**
	 * Returns true for any type, so every enabled-check block in updateOffloadedStates runs.
	 */
	public boolean isOffloadFeatureEnabled (String offloadType) {
		// every offload feature is currently treated as enabled
		boolean retVal = true;
		MNDLog.i(LOG_TAG,"SmartOffloadFeatures isOffloadFeatureEnabled " + offloadType + " = " + retVal);
		return retVal;
	}

	public void addWiFiDialogNetwork(String ssid) {
		addSPNetwork(SP_FEATURE_WIFIDIALOG_SSID, ssid);
	}
	
	public boolean isWiFiDialogNetwork(String ssid) {
		return isSPNetwork(SP_FEATURE_WIFIDIALOG_SSID, ssid);
	}
	
	public void updatedConfiguredNetworks(String configuredNetworks) {
		String currentProfileNetworks = mSharedPreferences.getString(SP_FEATURE_WIFIDIALOG_SSID, "");
		String wifiDialogsNetworks = currentProfileNetworks;
		String[] configuredNetworksArray = configuredNetworks.split("\u00A3");
		if (wifiDialogsNetworks.length() > 0) {
			String[] wifiDialogNetworksArray = wifiDialogsNetworks.split("\u00A3");
			wifiDialogsNetworks = "";
			for (String wifiDialogNetwork : wifiDialogNetworksArray) {
				boolean found = false;
				for (String configuredNetwork : configuredNetworksArray) {
					// An empty configured entry never matches, so an empty configuredNetworks,
					// which split turns into a single empty entry, clears the whole list.
					if (configuredNetwork.length() != 0 && wifiDialogNetwork.contentEquals(configuredNetwork)) {
						found = true;
						break;
					}
				}
				if (found) {
					if (wifiDialogsNetworks.length() > 0) {
						wifiDialogsNetworks += "\u00A3";
					}
					wifiDialogsNetworks += wifiDialogNetwork;
				}
			}
		}
		if (!currentProfileNetworks.contentEquals(wifiDialogsNetworks)) {
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(SP_FEATURE_WIFIDIALOG_SSID, wifiDialogsNetworks);
			MNDLog.i(LOG_TAG, "SmartOffloadFeatures updatedConfiguredNetworks Updated Wi-Fi Dialog Networks: " + wifiDialogsNetworks);
			e.commit();
		}
	}
	
	public void addManagedNetwork(String ssid) {
		addSPNetwork(SP_FEATURE_MANANGED_SSID, ssid);
	}
	
	public void removeManagedNetwork(String ssid) {
		removeSPNetwork(SP_FEATURE_MANANGED_SSID, ssid);
	}
	
	public boolean isManagedNetwork(String ssid) {
		return isSPNetwork(SP_FEATURE_MANANGED_SSID, ssid);
	}
	
	public void addAPEULANetwork(String ssid) {
		addSPNetwork(SP_FEATURE_APEULA_SSID, ssid);
	}
	
	public void removeAPEULANetwork(String ssid) {
		removeSPNetwork(SP_FEATURE_APEULA_SSID, ssid);
	}
	
	public boolean isAPEULANetwork(String ssid) {
		return isSPNetwork(SP_FEATURE_APEULA_SSID, ssid);
	}
	
	public void addAPEULANetworkBSSID(String bssid) {
		addSPNetwork(SP_FEATURE_APEULA_BSSID, bssid);
	}
	
	public void removeAPEULANetworkBSSID(String bssid) {
		removeSPNetwork(SP_FEATURE_APEULA_BSSID, bssid);
	}
	
	public boolean isAPEULANetworkBSSID(String bssid) {
		return isSPNetwork(SP_FEATURE_APEULA_BSSID, bssid);
	}
	
	public void addAutoLoginNetwork(String ssid) {
		addSPNetwork(SP_FEATURE_AUTOLOGIN_SSID, ssid);
	}
	
	public void removeAutoLoginNetwork(String ssid) {
		removeSPNetwork(SP_FEATURE_AUTOLOGIN_SSID, ssid);
	}
	
	public boolean isAutoLoginNetwork(String ssid) {
		return isSPNetwork(SP_FEATURE_AUTOLOGIN_SSID, ssid);
	}
	
	public void addAutoLoginNetworkBSSID(String bssid) {
		addSPNetwork(SP_FEATURE_AUTOLOGIN_BSSID, bssid);
	}
	
	public void removeAutoLoginNetworkBSSID(String bssid) {
		removeSPNetwork(SP_FEATURE_AUTOLOGIN_BSSID, bssid);
	}
	
	public boolean isAutoLoginNetworkBSSID(String bssid) {
		return isSPNetwork(SP_FEATURE_AUTOLOGIN_BSSID, bssid);
	}
	
	/**
	 * Cleans the given value with SmartUtils.cleanConfiguredSsidString and looks for an exact
	 * match among the stored entries. BSSID lists go through the same cleaning. An absent or empty
	 * preference returns false.
	 */
	private boolean isSPNetwork(String sharedPref, String ssid){
		
		boolean isSPNetwork = false;
		// Setup the SSID to look for
		String strippedSSID = SmartUtils.cleanConfiguredSsidString(ssid);
		// Get the list of networks stored under this preference and see if this 
		// one is in the list
		String apSPNetworks = mSharedPreferences.getString(sharedPref, "");
		if (apSPNetworks.length() > 0 ) {
			String[] spNetworksArray = apSPNetworks.split("\u00A3");
			for (String spNetwork : spNetworksArray) {
				if (spNetwork.contentEquals(strippedSSID)) {
					isSPNetwork = true;
					break;
				}
			}
		}

		MNDLog.i(LOG_TAG, "SmartOffloadFeatures isSPNetwork: " + sharedPref + " returning " + isSPNetwork + " for " + ssid);
		return isSPNetwork;
	}
	
	private void addSPNetwork(String sharedPref, String ssid) {
		if (!isSPNetwork(sharedPref, ssid)) {
			// get the existing list
			String spNetworks = mSharedPreferences.getString(sharedPref, "");
			
			// add the new one
			if (spNetworks.length() > 0) {
				spNetworks += "\u00A3";
			}
			spNetworks += SmartUtils.cleanConfiguredSsidString(ssid);
			
			// write out the new list
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(sharedPref, spNetworks);
			e.commit();
			MNDLog.i(LOG_TAG, "SmartOffloadFeatures addSPNetwork " + sharedPref + "=" + spNetworks);
		}	
	}

	private void removeSPNetwork(String sharedPref, String ssid) {
		if (isSPNetwork(sharedPref, ssid)) {
			// get the existing list
			String newSPNetworks = "";
			String strippedSSID = SmartUtils.cleanConfiguredSsidString(ssid);
			String spNetworks = mSharedPreferences.getString(sharedPref, "");
			
			if (spNetworks.length() > 0) {
				String[] spNetworksArray = spNetworks.split("\u00A3");
				for (String spNetwork : spNetworksArray) {
					if (!spNetwork.contentEquals(strippedSSID)) {
						if (newSPNetworks.length() > 0) {
							newSPNetworks += "\u00A3";
						}
						newSPNetworks += spNetwork;
					}
				}
			}
			
			// store it
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(sharedPref, newSPNetworks);
			e.commit();
			MNDLog.i(LOG_TAG, "SmartOffloadFeatures removeSPNetwork " + sharedPref + "=" + newSPNetworks);
		}
	}
	

	
	/**
	 * Overwrites the single timestamp that recentWiFiDialogPrompt compares against the current
	 * time.
	 */
	public void setLastWiFiDialogPromptTime() {
		// store it
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.putLong(SP_WLAN_LASTWIFIDIALOGPROMPTTIME, System.currentTimeMillis());
		MNDLog.i(LOG_TAG, "SmartOffloadFeatures setLastWiFiDialogPromptTime");
		e.commit();

	}
	
	public boolean recentWiFiDialogPrompt() {
		boolean retVal = false;
		long lastDialogPrompt = mSharedPreferences.getLong(SP_WLAN_LASTWIFIDIALOGPROMPTTIME, 0);
		if (lastDialogPrompt > 0) {
			// The elapsed time is cut to whole seconds: a prompt 90 000 ms ago gives 90, under
			// 120, so the result is true, while 120 000 ms gives 120 and false. A negative
			// difference, as after the clock is set back, also counts as recent.
			long diff = (System.currentTimeMillis() - lastDialogPrompt)/1000;
		    // see if the last prompt was within the last 2 minutes
			MNDLog.d(LOG_TAG, "SmartOffloadFeatures recentWiFiDialogPrompt: " + diff);
		    if (diff < (2 * 60)) {
		    	retVal = true;
		    }
		}
		MNDLog.i(LOG_TAG, "SmartOffloadFeatures recentWiFiDialogPrompt returning " + retVal);
		return retVal;
	}
	
	/**
	 * Recomputes the four offload flags for the connected network. It returns true only when none
	 * of the flags was set before and the network now matches an AP EULA or auto-login list by
	 * SSID or BSSID; a managed-profile or Wi-Fi dialog match alone never returns true. When not
	 * connected, it clears all four flags and returns false.
	 */
	public boolean updateOffloadedStates(boolean connected) {
		boolean retVal = false;
		if (connected) {
			// if we're connected, get the ssid and bssid
			String ssid = SmartUtils.GetConnectedSSID();
			String bssid = SmartUtils.GetConnectedBSSID();
			// validate that we have valid connected data, before we update
			if (ssid != null && ssid.length() > 0 && bssid != null && bssid.length() > 0) {
				// see if we were offloading before as well
				boolean offloading = mSharedPreferences.getBoolean(SP_WLAN_FROMMANAGEDPROFILE, false) |
						mSharedPreferences.getBoolean(SP_WLAN_FROMWIFIDIALOG, false) |
						mSharedPreferences.getBoolean(SP_WLAN_FROMAPEULA, false) | 
						mSharedPreferences.getBoolean(SP_WLAN_FROMAUTOLOGIN, false);
				// update the offloading states
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				// The offloading value above is read from the flags as they stood before this
				// call, since the editor's changes only reach the store at commit. The locals
				// start false so the log and the return check stay defined if a feature block were
				// skipped.
				boolean fromManaged = false;
				boolean fromWiFiDialog = false;
				boolean fromAPEULA = false;
				boolean fromAPEULABSSID = false;
				boolean fromAutoLogin = false;
				boolean fromAutoLoginBSSID = false;
				// Managed Profile
				if (isOffloadFeatureEnabled(SmartOffloadFeatures.OFFLOAD_TYPE_MANAGEDPROFILE)) {
					fromManaged = isManagedNetwork(ssid);
					editor.putBoolean(SP_WLAN_FROMMANAGEDPROFILE, fromManaged);
				}
				// Wi-Fi Dialog
				if (isOffloadFeatureEnabled(SmartOffloadFeatures.OFFLOAD_TYPE_WIFIDIALOG)) {
					fromWiFiDialog = isWiFiDialogNetwork(ssid);
					editor.putBoolean(SP_WLAN_FROMWIFIDIALOG, fromWiFiDialog);
				}
				// Legacy EULA
				if (isOffloadFeatureEnabled(SmartOffloadFeatures.OFFLOAD_TYPE_APEULA)) {
					fromAPEULA = isAPEULANetwork(ssid);
					fromAPEULABSSID = isAPEULANetworkBSSID(bssid);
					// The SSID and BSSID matches are combined with OR, so either one sets the AP
					// EULA flag; the auto-login flag below works the same way.
					editor.putBoolean(SP_WLAN_FROMAPEULA, fromAPEULA | fromAPEULABSSID);
				}
				// Auto Login
				if (isOffloadFeatureEnabled(SmartOffloadFeatures.OFFLOAD_TYPE_AUTOLOGIN)) {
					fromAutoLogin = isAutoLoginNetwork(ssid);
					fromAutoLoginBSSID = isAutoLoginNetworkBSSID(bssid);
					editor.putBoolean(SP_WLAN_FROMAUTOLOGIN, fromAutoLogin | fromAutoLoginBSSID);
				}
				// write the new states
				editor.commit();
				MNDLog.i(LOG_TAG, "[NWD-2012] SmartOffloadFeatures updateOffloadedStates SSID: " + ssid 
						+ " BSSID: " + bssid
						+ " MANAGEDPROFILE: " + fromManaged
						+ " fromWiFiDialog: " + fromWiFiDialog	
						+ " fromAPEULA: " + fromAPEULA
						+ " fromAPEULABSSID: " + fromAPEULABSSID	
						+ " fromAutoLogin: " + fromAutoLogin
						+ " fromAutoLoginBSSID: " + fromAutoLoginBSSID);
				// report true if we were not already offloading, but now are via AP EULA or auto login
				if (!offloading && (fromAPEULA | fromAPEULABSSID | fromAutoLogin | fromAutoLoginBSSID)) {
					retVal = true;
				}
			} else {
				MNDLog.i(LOG_TAG, "[NWD-2012] SmartOffloadFeatures updateOffloadedStates invalid! SSID: " + ssid 
						+ " BSSID: " + bssid);
			}
			MNDLog.i(LOG_TAG, "SmartOffloadFeatures updateOffloadedStates returning " + retVal);
		} else {
			// clear the flags when not connected
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putBoolean(SP_WLAN_FROMMANAGEDPROFILE, false);
			editor.putBoolean(SP_WLAN_FROMWIFIDIALOG, false);
			editor.putBoolean(SP_WLAN_FROMAPEULA, false);
			editor.putBoolean(SP_WLAN_FROMAUTOLOGIN, false);
			editor.commit();
		}
		return retVal;
	}
	
	/**
	 * With WifiEnforcedRadio and the AP EULA flag set, the result is 1 | 8 = 9. WifiEnforcedRadio
	 * is only read here; this class never writes it.
	 */
	public int getOffloaded() {
		// bit mask: 1 enforced radio, 2 managed profile, 4 Wi-Fi dialog, 8 AP EULA, 16 auto login
		int retVal = 0;
		retVal = retVal | (mSharedPreferences.getBoolean("WifiEnforcedRadio", false) ?
				1 : 0);
		retVal = retVal | (mSharedPreferences.getBoolean(SP_WLAN_FROMMANAGEDPROFILE, false) ?
				2 : 0);
		retVal = retVal | (mSharedPreferences.getBoolean(SP_WLAN_FROMWIFIDIALOG, false) ? 
				4 : 0);
		retVal = retVal | (mSharedPreferences.getBoolean(SP_WLAN_FROMAPEULA, false) ?
				8 : 0);
		retVal = retVal | (mSharedPreferences.getBoolean(SP_WLAN_FROMAUTOLOGIN, false) ?
				16 : 0);
		MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-2012] SmartOffloadFeatures: getOffloaded returning " + retVal);
		return retVal;
	}

}
