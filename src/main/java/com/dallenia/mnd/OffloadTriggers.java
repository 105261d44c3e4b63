/*
 * Decides, on each background-scan trigger, whether the radio policy engine should keep background
 * scanning enabled, and keeps a delimited list of configured SSIDs in shared preferences. With
 * Wi-Fi off, it compares scan results against that stored list and the carrier SSID string, at
 * most once per OptimizeBackgroundScanPeriod seconds. With Wi-Fi on, it clears the scan policy,
 * rebuilds the stored list from the configured networks and reports any change to
 * SmartOffloadFeatures. Only the Wi-Fi-on branch writes the list that the Wi-Fi-off branch reads,
 * so stored matches depend on an earlier call made with Wi-Fi on.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.eulastamper.SmartUtils;
import com.dallenia.nwd.log.MNDLog;

import java.util.List;

public class OffloadTriggers {

	// Data members/objects
	private long m_LastScanResultsProcessedOffloadMS_RadioEnabled = 0;
	/**
	 * Each radio state has its own throttle timestamp; because both start at 0, the first call in
	 * each state passes the period check.
	 */
	private long m_LastScanResultsProcessedOffloadMS_RadioDisabled = 0;
	/**
	 * Joins the stored SSIDs, so networks A and B are saved as A, this character, then B.
	 */
	public static final String SSID_DELIMITER = "\u00a3"; //used to delimit multiple networks
	private static final String SP_CONFIGURED_NETWORKS = "SP_CONFIGURED_NETWORKS";
	private Context mContext = null;
	private RadioPolicyEngine mRadioPolicyEngine = null;
	private PolicySettingsEngine mPolicySettingsEngine = null;
	private SmartOffloadFeatures mSmartOffloadFeatures = null;
	private static final String LOGTAG = "MNDLOG_JAVA_OFFLOAD_TRIGGERS";
	
	// Constructor
	public OffloadTriggers(Context ctx, RadioPolicyEngine RPE, PolicySettingsEngine PSE) {
		mContext 				= ctx;
		mRadioPolicyEngine 		= RPE;
		mPolicySettingsEngine 	= PSE;
		mSmartOffloadFeatures 	= SmartOffloadFeatures.getInstance(ctx);
	}

	// Offload Trigger background Scan
	public void handleBackgroundScanTrigger(String carrierSSIDs, boolean overrideOptimization) {
		try {
			MNDLog.d(LOGTAG,"HandleBackgroundScanTrigger overrideOptimization: " + overrideOptimization + 
					" carrierSSIDs: " + carrierSSIDs);
	        SharedPreferences preferences = mContext.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

			WifiManager wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
   
			if (!wifimanager.isWifiEnabled()) {
				// The period is in seconds, hence the factor of 1000; with a 60-second period, a
				// call 30000 ms after the last processed one is skipped.
				if ((System.currentTimeMillis() - m_LastScanResultsProcessedOffloadMS_RadioDisabled) >=  
						mPolicySettingsEngine.OptimizeBackgroundScanPeriod * 1000L) {
					
					// The timestamp is set before the scan is processed, so a call that throws
					// still counts toward the throttle.
					m_LastScanResultsProcessedOffloadMS_RadioDisabled = System.currentTimeMillis();
					
					boolean matchFound = false;
					List<ScanResult> scanNetworks = wifimanager.getScanResults();
					
			        String prevConfNetworks = preferences.getString(SP_CONFIGURED_NETWORKS, "");
					// Splitting an empty string yields one empty element, but the length check
					// below keeps that element from being compared.
					String[] prevCNetworks = prevConfNetworks.split(SSID_DELIMITER);
					for (ScanResult result : scanNetworks) {
						if (matchFound) {
							break;
						}
						// An empty SSID cannot match a stored or carrier entry.
						if (result.SSID.isEmpty()) {
							continue;
						}
						if (prevConfNetworks.length() > 0) {
							for (String prevCN : prevCNetworks) {
								if (SmartUtils.SSIDEquals(result.SSID, prevCN) == true) {
									MNDLog.i(LOGTAG, "HandleBackgroundScanTrigger found network: "+result.SSID);
									matchFound = true;
									break;
								}
							}
							if (matchFound) {
								break;
							}
						}							
						// Each carrier SSID must be wrapped in the marker on both sides, so
						// "mndprofileGuestmndprofile" matches Guest but not Guest2.
						if (carrierSSIDs.contains("mndprofile"+result.SSID+"mndprofile")) {
							MNDLog.i(LOGTAG, "HandleBackgroundScanTrigger found carrier network: "+result.SSID);
							matchFound = true;
							break;
						}
					}
					
					if (matchFound) {
						mRadioPolicyEngine.setBackgroundScanModeEnabled();
						mRadioPolicyEngine.setBackgroundScanPolicy(true);
					}
					else {
						// With no match but known networks, scan mode stays enabled and the policy
						// is off; with no stored networks, scan mode is left as it was.
						if (prevConfNetworks.length() > 0) {
							mRadioPolicyEngine.setBackgroundScanModeEnabled();
						}
						mRadioPolicyEngine.setBackgroundScanPolicy(false);
						MNDLog.i(LOGTAG, "HandleBackgroundScanTrigger no networks found");
					}
				}
				else {
					MNDLog.d(LOGTAG, "HandleBackgroundScanTrigger optimization while radio disabled");
				}
			}
			else {  // if wifi is enabled
				boolean WiFiDialogConfirmed = mSmartOffloadFeatures.recentWiFiDialogPrompt();
				// Processing is skipped only when all three hold: no override, still inside the
				// period, and no recent Wi-Fi dialog prompt.
				if (overrideOptimization == false && 
					(System.currentTimeMillis() - m_LastScanResultsProcessedOffloadMS_RadioEnabled) < mPolicySettingsEngine.OptimizeBackgroundScanPeriod * 1000L &&
					WiFiDialogConfirmed == false) {
					
					MNDLog.d(LOGTAG, "HandleBackgroundScanTrigger optimization while radio enabled");
				}
				else {
					m_LastScanResultsProcessedOffloadMS_RadioEnabled = System.currentTimeMillis();

					mRadioPolicyEngine.setBackgroundScanPolicy(false); //removes policy
				
					List<WifiConfiguration> CurrentConfiguredNetworks = wifimanager.getConfiguredNetworks();
					// If this is null, the stored list and its listeners are left unchanged.
					if (CurrentConfiguredNetworks != null) {
				        String prevConfNetworks = preferences.getString(SP_CONFIGURED_NETWORKS, "");
				        
						String configuredNetworksSSID = "";
						for (WifiConfiguration cn : CurrentConfiguredNetworks) {
							String adjustedSsid = SmartUtils.cleanConfiguredSsidString(cn.SSID);
							// Skipping empty SSIDs keeps the list free of doubled delimiters.
							if (adjustedSsid.length() == 0) {
								continue;
							}
							if (configuredNetworksSSID.length() > 0) {
								configuredNetworksSSID +=SSID_DELIMITER;
							}
							configuredNetworksSSID +=adjustedSsid; //append the SSID to the delimited list
							   		
							// The joined list and the SSID are wrapped in delimiters, so only a
							// whole stored SSID counts as already known.
							if (WiFiDialogConfirmed && !(SSID_DELIMITER + prevConfNetworks + SSID_DELIMITER).contains(SSID_DELIMITER + adjustedSsid + SSID_DELIMITER))	{
								MNDLog.i(LOGTAG, "HandleBackgroundScanTrigger calling addWiFiDialogNetwork");
								mSmartOffloadFeatures.addWiFiDialogNetwork(adjustedSsid);
				            }
						}
						// The whole string is compared, so a change in order alone also causes a
						// write and a notification.
						if (!configuredNetworksSSID.contentEquals(prevConfNetworks)) { //there was a change to the configured networks
						    SharedPreferences.Editor editor = preferences.edit();
						    editor.putString(SP_CONFIGURED_NETWORKS, configuredNetworksSSID);
						    // commit writes synchronously, so the new list is stored before
						    // updatedConfiguredNetworks runs.
						    editor.commit();
						    
						    mSmartOffloadFeatures.updatedConfiguredNetworks(configuredNetworksSSID);
							MNDLog.i(LOGTAG, "HandleBackgroundScanTrigger updated configured networks: "+configuredNetworksSSID);
						}
					}
				}
			}
		} catch (Exception mndScanexception) {
			// The exception is logged and not rethrown, and any timestamp already updated stays
			// set.
			MNDLog.e(LOGTAG, "HandleBackgroundScanTrigger TRIGGER_TYPE_BACKGROUND_SCAN exception: "+mndScanexception.getMessage());
		}
	}	
}
