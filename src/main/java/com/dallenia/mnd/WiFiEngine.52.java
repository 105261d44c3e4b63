package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler  {
	private static NetworkInfo m_lastReportedNetworkInfo = null;
	private final String sModel = Build.MODEL.toLowerCase();
	private Boolean m_dualBandSupported = null;
	private Boolean m_bPendingDisconnectDueToBandChange = false;
	private Boolean m_bBandSteeringSuspendedDueToExternalConnection = false;
	private Boolean m_bSetFreequencyMethodVerified = null;

	private String m_sLastConnectCommandSSID;
    private boolean m_bExternalConnectedOverrideError73;
    private String m_sExternallyAddedCurrentSSID;

    Map<String, Boolean> m_ExternallyConnectedProfile_map;

    private boolean m_AreRSSIThresholdsEnabledForUserProfiles;

	public boolean dualBandSupported() {
		// The cache is set to false before probing, so any failure below leaves a cached false and
		// the probe is never repeated.
		if (m_dualBandSupported == null) {
			m_dualBandSupported = false; // initialize to false
			WifiManager wifimanager = (WifiManager)m_service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifimanager != null) {
				Class<WifiManager> WifiManagerClass = WifiManager.class;
				Method checkDualBandSupport = null;
				try {
					checkDualBandSupport = WifiManagerClass.getMethod("isDualBandSupported");
					checkDualBandSupport.setAccessible(true);
					try {
						m_dualBandSupported = (Boolean)checkDualBandSupport.invoke(wifimanager);
						MNDLog.i("MNDLOG_JAVA_WIFI", "[3808][dualBandSupported]: Successfully switched frequency bands.");
					} catch (InvocationTargetException e) {
						MNDLog.i("MNDLOG_JAVA_WIFI", "[3808][dualBandSupported]: InvocationTargetException");
					} catch (IllegalAccessException e) {
						MNDLog.i("MNDLOG_JAVA_WIFI", "[3808][dualBandSupported]: IllegalAccessException");
					}
				} catch (SecurityException se) {
					MNDLog.e("MNDLOG_JAVA_WIFI", "[3808][dualBandSupported]: Security Exception Message = " + se.getMessage());
				} catch (NoSuchMethodException me) {
					MNDLog.e("MNDLOG_JAVA_WIFI", "[3808][dualBandSupported]: NoSuchMethodException Message = " + me.getMessage());
				} // end try - setting up access for the method

			} else {
				MNDLog.e("MNDLOG_JAVA_WIFI", "[3808][dualBandSupported]: failed due to null valued 'WifiManager'");
			}
		}
		return m_dualBandSupported;
	}

	private int getFrequencyBand() {
		// -1 is returned whenever the method cannot be found or invoked, or WifiManager is null.
		int nRet = -1;
		WifiManager wifimanager = (WifiManager)m_service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifimanager != null) {
			try {
				Class<WifiManager> WifiManagerClass = WifiManager.class;
				Method getFrequencyMethod = WifiManagerClass.getMethod("getFrequencyBand");
				getFrequencyMethod.setAccessible(true);
				try {
					nRet = (Integer) getFrequencyMethod.invoke(wifimanager);
					MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]getFrequencyBand: returned: " + nRet);
				} catch (InvocationTargetException e) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]getFrequencyBand: InvocationTargetException");
				} catch (IllegalAccessException e) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]getFrequencyBand: IllegalAccessException");
				}
			} catch (SecurityException se) {
				MNDLog.e("MNDLOG_JAVA_WIFI", "[3808]getFrequencyBand: Security Exception Message = " + se.getMessage());
			} catch (NoSuchMethodException me) {
				MNDLog.e("MNDLOG_JAVA_WIFI", "[3808]getFrequencyBand: NoSuchMethodException Message = " + me.getMessage());
			} // end try - setting up access for the method
		} else {
			MNDLog.e("MNDLOG_JAVA_WIFI", "[3808]getFrequencyBand: failed due to null valued 'WifiManager'");
		}

		return nRet;
	}

	private Boolean setFrequencyBand(int mode) {
		// This model string is always refused, and no verification state is recorded for it.
		if (sModel.equalsIgnoreCase("SM-G950U")) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: Do not use this API on GS8");
			return false;
		}

		// If this method has previously been verified to not work, then do not use!
		if (m_bSetFreequencyMethodVerified != null && m_bSetFreequencyMethodVerified == false) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: Do not use this API if previous attempt failed");
			return false;
		}

		WifiManager wifimanager = (WifiManager)m_service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifimanager != null) {
			Class<WifiManager> WifiManagerClass = WifiManager.class;
			try {
				Class<?> params[] = new Class[2];
				params[0] = Integer.TYPE;
				params[1] = Boolean.TYPE;
				Method setFrequencyMethod = WifiManagerClass.getMethod("setFrequencyBand", params);
				setFrequencyMethod.setAccessible(true);
				try {
					setFrequencyMethod.invoke(wifimanager, mode, false);
					// Only the first successful call is verified, so this two-second sleep blocks
					// the calling thread once; the result then fixes
					// m_bSetFreequencyMethodVerified for the life of this object.
					if (m_bSetFreequencyMethodVerified == null) {
						// Verify that this setFrequencyBand() actually worked
						try {
							Thread.sleep(2000); // give it two seconds to take affect
						} catch (Exception e) {
						} // end try .. catch - sleep

						int nFrequencyBand = getFrequencyBand();
						if (nFrequencyBand != mode) {
							MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: Returned true, but failed to set frequency.  Verification failed.");
							m_bSetFreequencyMethodVerified = new Boolean(false);
							return false;
						} else {
							MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: Successfully verified setFrequencyBand()");
							m_bSetFreequencyMethodVerified = new Boolean(true);
						}
					} // end if - first attempt, verify that it actually works

					MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: Successfully switched frequency band.  Mode = " + mode);
					return true;
				} catch (InvocationTargetException e) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: InvocationTargetException");
				} catch (IllegalAccessException e) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: IllegalAccessException");
				}
			} catch (SecurityException se) {
				MNDLog.e("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: Security Exception Message = " + se.getMessage());
			} catch (NoSuchMethodException me) {
				MNDLog.e("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: NoSuchMethodException Message = " + me.getMessage());
			} // end try - setting up access for the method

		} else {
			MNDLog.e("MNDLOG_JAVA_WIFI", "[3808]setFrequencyBand: failed due to null valued 'WifiManager'");
		}
		return false;
	}

	private void CheckActivate5gMode(String connectedWifiSSID, String callerName) {
		MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: called from: " + callerName);
		MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode( " + connectedWifiSSID + " )");

		// Check to see if in Active mode
		if (m_OperationMode.compareToIgnoreCase("Active") != 0) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: Not in active mode");
			return;
		}

		// While message 133 is still queued, no new check starts. Both steering paths below queue
		// it, with 30 s after a band change and 10 s after enableNetwork.
		if (m_handler.hasMessages(133)) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: Band steering check delayed");
			return;
		}

		// Check to see if 5G mode should be activated based on the SSID of currently connected AP -- is the 5g mode enabled by user?
		if (!isPrefer5gEnabledForSSID(connectedWifiSSID)) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: 5G preference not enabled for this SSID");
			return;
		}
		// Check if Dual band supported
		if (!dualBandSupported()) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: Dualband not supported");
			return;
		}
		// Check if the device is already steered to 5G
		if (getFrequencyBand() != 0) { // 0 == AUTO
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: Current frequency band mode is not AUTO");
			return;
		}

		if (m_bBandSteeringSuspendedDueToExternalConnection == true) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: Band steering suspended due to external connection detected");
			return;
		}

		int connectedFreq = -1;

		boolean boolWifiEnabled = false;

		WifiManager wifimanager = (WifiManager) m_service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = null;
		if (wifimanager != null) {
			wi = wifimanager.getConnectionInfo();
			if (wi != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					connectedFreq = wi.getFrequency();
				}
			}
			boolWifiEnabled = wifimanager.isWifiEnabled();
		}

		// Check to see if there is work to be done
		if (!boolWifiEnabled) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: Wifi not enabled");
			return;
		}
		MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: connectedFreq = " + connectedFreq);
		// WifiInfo frequency is in MHz, so 2437 stays below this limit and 5180 passes it. Below
		// Lollipop connectedFreq stays -1, so this never returns early, and the pending-disconnect
		// flag below is never set.
		if (connectedFreq >= 5000) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: Already connected to 5G AP");
			return;
		}

		// Check to see if there are any saved network configurations that are matching the user activated 5G mode region
		StringBuilder target5gSsid = new StringBuilder();
		if (suitable5gApAvailable(connectedWifiSSID, target5gSsid)) {
			if (setFrequencyBand(1)) {

				// Only a known positive frequency means a live link, and only a live link is
				// expected to drop when the band changes.
				if (connectedFreq > 0) {
					// Already connected, so the band change is expected to cause a disconnect
					m_bPendingDisconnectDueToBandChange = true;
				}

				MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: setFrequencyBand(1) Succeeded");
				SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor ed = prefs.edit();

				// This records that this code, not the user, changed the band, so
				// CheckDeactivate5gMode only reverts a change it made.
				ed.putBoolean("NWDBandSteeringEnabled", true);
				ed.commit();
				// Schedule the follow-up band steering checks
				m_handler.sendEmptyMessageDelayed(133, 30000L);
				m_handler.sendEmptyMessageDelayed(134, 1000*10);
			} else {
				// Band change failed, so steer the connection to the target AP directly
				String currentSSID = wi.getSSID();
				if (!TextUtils.isEmpty(currentSSID)) {
					// Stored SSIDs may carry surrounding quotes, which are stripped before
					// comparing with the target name.
					if (UtilityFuncs.removeEnclosingQuotes(currentSSID).contentEquals(target5gSsid)) {
						// This is the AP that we are looking for
						MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: setFrequencyBand(1) failed, so calling reassociate()");
						wifimanager.reassociate();
					} else {  // Connected to a different AP, so connect to the target one
						int iNetworkID = -1;
						// Only the returned configuration's networkId is checked. -1 there or a
						// null result means there is no network to enable.
						WifiConfiguration wifiConfig = getConfiguredWiFiConfiguration(target5gSsid.toString(), iNetworkID);
						if ((wifiConfig == null) || (wifiConfig.networkId == -1)) { // null or invalid network id
							MNDLog.w("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: setFrequencyBand(1) failed and could not retrive network configuration for SSID: " + target5gSsid);
						} else {
							MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: setFrequencyBand(1) failed, so calling enableNetwork() for SSID: " + wifiConfig.SSID);
							// enableNetwork with true drops the current link, so the disconnect is
							// flagged as expected and the follow-up checks are queued before the
							// call.
							m_bPendingDisconnectDueToBandChange = true;
							m_handler.sendEmptyMessageDelayed(133, 1000*10);
							m_handler.sendEmptyMessageDelayed(134, 1000*10);
							wifimanager.enableNetwork(wifiConfig.networkId, true);
						}
					}
				} else {
					MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: setFrequencyBand(1) failed, Failed to get connected SSID");
				}
			}
		} else {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckActivate5gMode: No suitable 5G APs found");
		}
	} // end method - CheckActivate5gMode()

	private void CheckDeactivate5gMode(String callerName) {
		MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckDeactivate5gMode: called from: " + callerName);
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		boolean bBandSteeringEnabledByNwd = prefs.getBoolean("NWDBandSteeringEnabled", false);
		// If setFrequencyBand(0) fails, the preference stays true, so the next call tries again.
		if (bBandSteeringEnabledByNwd) {
			// If switched frequency bands, attempt to switch back
			if (setFrequencyBand(0)) { // AUTOMATIC
				MNDLog.i("MNDLOG_JAVA_WIFI", "[3808]CheckDeactivate5gMode: setFrequencyBand(0) succeeded");
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("NWDBandSteeringEnabled", false);
				ed.commit();
			} else {
				MNDLog.w("MNDLOG_JAVA_WIFI", "[3808]CheckDeactivate5gMode: setFrequencyBand(0) failed");
			}
		} // end if - NWD applied dual band setting and it needed to be removed
	}


    private boolean ShouldUserProfilesBePermanentlyDisabled() {
        boolean shouldBeDisabled = false;

        // Note that, m_AreRSSIThresholdsEnabledForUserProfiles should be read only when m_OperationMode is  "Active".
        if (m_OperationMode.equalsIgnoreCase("Active")) {
            if (m_AreRSSIThresholdsEnabledForUserProfiles) {
                shouldBeDisabled = true;
            }
        } // end if - Active mode


        return shouldBeDisabled;
    } // end method ShouldUserProfilesBePermanentlyDisabled()

	private void SuppressAndroidConnectivity(long delayDurationMillis) {
		// When CM is suspended, nothing is touched, including any message 27 already queued.
		if (PolicyOverrides.GetInstance().getCMSuspended()) {
			MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][SuppressAndroidConnectivity]Skipping Executing SuppressAndroidConnectivity as CM is suspended by API");
			return;
		}
		// Removing first keeps at most one message 27 queued, and a connected or connecting state
		// below leaves none queued.
		m_handler.removeMessages(27);
		// Check to see if Android wifi is currently connected or currently connecting
		if(IsConnectedOrConnecting(m_service)==1) {
			MNDLog.v("MNDLOG_JAVA_WIFI","SuppressAndroidConnectivity(), skipping suppress due to connected or connecting.");
			return; // Nothing to here, just return
		}

		m_handler.sendEmptyMessageDelayed(27, delayDurationMillis);
	} // end method SuppressAndroidConnectivity()

	private void EndSuppressAndroidConnectivity(String callerNam) {
		MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_4261]EndSuppressAndroidConnectivity() Enter.  Called from " + callerNam);

		m_handler.removeMessages(27);
	}

    private void EvaluateIfConnectionIsExternal(NetworkInfo.DetailedState detailedState) {
        if (!isConnected(detailedState)) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "EvaluateIfConnectionIsExternal(): Connection has not yet been established");
            return;
        }
        WifiConfiguration currentConfiguration = GetCurrentWifiConfiguration();
        if (null == currentConfiguration) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "EvaluateIfConnectionIsExternal(): 'currentConfiguration' is null!");
            return;
        }
        // Note that the currentConfiguration.SSID may have ["] symbols around it,
        // so strip them before comparing
        String ssidNoQuotes = UtilityFuncs.removeEnclosingQuotes(currentConfiguration.SSID);
        // The SSID last commanded by this engine counts as internal. Every other SSID is checked
        // below to see whether it was added or connected externally.
        if (TextUtils.equals(ssidNoQuotes, m_sLastConnectCommandSSID)) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "EvaluateIfConnectionIsExternal(): Connection to " + ssidNoQuotes + " was issued by NWD. Hence, it is not an external connection");
        } else {
            if (IsUserProfile(currentConfiguration.SSID)) {
                // P2M user profiles are never marked as external connections.
                if (GetUserProfileType(currentConfiguration) != NetWiseConstants.ProfileType.P2M_USER_PROFILE.ordinal()) {
                    m_sExternallyAddedCurrentSSID = ssidNoQuotes;
                    m_ExternallyConnectedProfile_map.put(ssidNoQuotes,true);
                    MNDLog.v("MNDLOG_JAVA_WIFI", "EvaluateIfConnectionIsExternal(): " + ssidNoQuotes + " IS a user profile");
                    MNDLog.v("MNDLOG_JAVA_WIFI", "EvaluateIfConnectionIsExternal(): m_ExternallyConnectedProfile_map.get("+ ssidNoQuotes+") is "+m_ExternallyConnectedProfile_map.get(ssidNoQuotes));

                }
                // The error-73 override is set only when no profiles have been created and saved,
                // whatever the profile type.
                if (GetNumberProfilesCreatedAndSaved() ==0) {
                    m_bExternalConnectedOverrideError73 = true;
                    MNDLog.v("MNDLOG_JAVA_WIFI", "EvaluateIfConnectionIsExternal(): Setting m_bExternalConnectedOverrideError73 = true. First connection made with no previous user profiles saved.");
                }

            } else {
                // NOT a user profile
                if (!m_handler.hasMessages(116)) {
                    m_sExternallyAddedCurrentSSID = ssidNoQuotes;
                    m_ExternallyConnectedProfile_map.put(ssidNoQuotes,true);
                    MNDLog.v("MNDLOG_JAVA_WIFI", "EvaluateIfConnectionIsExternal(): " + ssidNoQuotes + " is NOT a user profile");
                    MNDLog.v("MNDLOG_JAVA_WIFI", "EvaluateIfConnectionIsExternal(): m_ExternallyConnectedProfile_map.get("+ ssidNoQuotes+") is "+m_ExternallyConnectedProfile_map.get(ssidNoQuotes));
                    // Residual filtering starts only when message 130 is not already queued and
                    // the feature is enabled.
                    if (!m_handler.hasMessages(130) && IsResidualProfileMgmtEnabled()) {
                        MNDLog.i("MNDLOG_JAVA_WIFI", "EvaluateIfConnectionIsExternal(): Start filtering residual profile " +  ssidNoQuotes);
						FilterAllResidualCarrierProfiles(ssidNoQuotes);
                    }
                }
            }
        }
    } // end method - EvaluateIfConnectionIsExternal()

	/**
	 * m_lastReportedNetworkInfo is static and outlives any instance, so it must be cleared
	 * explicitly.
	 */
	private static void restoreDefaultStateForStatics() {
		m_lastReportedNetworkInfo = null;
	}

	private boolean isDisconnectedIntentFromOSRogue(NetworkInfo networkInfo) {
		boolean result =false;

		if((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.DISCONNECTED)) {
			WifiInfo wifiInfo = getConnectionInfo(getWifiManager(m_context));
			MNDLog.v("MNDLOG_JAVA_WIFI", "WiFiInfo: " + wifiInfo.toString());
			MNDLog.v("MNDLOG_JAVA_WIFI", "NetworkInfo: " + networkInfo.toString());
			// A DISCONNECTED report is treated as rogue when either source still shows a usable
			// SSID and the last report was absent or CONNECTING.
			if ((!isSSIDInvalid(wifiInfo.getSSID()) ||
					!isSSIDInvalid(networkInfo.getExtraInfo())) &&
					(m_lastReportedNetworkInfo == null ||
					m_lastReportedNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING)) {
				result = true;
			}
		}

		return result;
	}

	private boolean isSSIDInvalid(String ssid) {
		return TextUtils.isEmpty(ssid)
			   || ssid.contentEquals("0x")
			   || ssid.contentEquals("<unknown ssid>");
	}

	public static class ConnectionAnalytics {
		//@formatter:off
		
        private static String lastConnectionState;
        /**
         * -1 marks an event that was never recorded. Readers must treat it as invalid rather than
         * as a duration.
         */
        private int associationTime = -1; // start with -1 so it is easy for readson that a corresponding event is invalid
        private int authenticationTime = -1;
        private int obtainingIpAddressTime = -1;
		private int networkConnectTime = -1;
        private int internetDetectionTime = -1;
        private int captivePortalDurationTime = -1;
        private int wisprAuthenticationTime = -1;
        
        private String bssLastConnectionState = STATE.INVALID.toString();
        private int bssAssociationTime = -1; // start with -1 so it is easy for readson that a corresponding event is invalid
        private int bssLoginTimeForCaptivePortal = -1;
        private int bssLoginTimeForInternetDetection = -1;
        
        // the time duratioin for each state, start from 0
		private long[] time = new long[STATE.values().length];
		{
			for (int i = 0; i < STATE.values().length; i++) 
				time[i] = 0; 
		}
		
		private long[] timeCopy = new long[STATE.values().length];
		
		{
			for (int i = 0; i < STATE.values().length; i++) {
				timeCopy[i] = 0;
			}
		}
        private boolean isAuthenticationError = false;
        private boolean isAuthenticationErrorCopy = false;
        
        private int offloaded = 0;
        //@formatter:off

		ConnectionAnalytics() {
			// the shared last state is reset for each new instance
			lastConnectionState = STATE.INVALID.toString();
		}
		
		/**
		 * used to store which state had failure in previous connection attempt
		 */
        public String getLastConnectionState() {
			return lastConnectionState;
		}
        /**
         * 
         * @param lastConnectionState last Connection State
         */
		public void setLastConnectionState(String lastConnectionState) {
			ConnectionAnalytics.lastConnectionState = lastConnectionState;
			MNDLog.v("MNDLOG_JAVA_WIFI", "[EXAMPLECO_KPI] ConnectionAnalytics::setLastConnectionState(" + lastConnectionState + ")");
		}
		/**
		 * 
		 * @param s STATE , contains an assigned id
		 * @return time in Mili seconds stored for this state
		 */
		public long getTimeForState(STATE s) { return this.time[s.getId()]; }
		/**
		 * @param s STATE , contains an assigned id
		 * @param t time to set in Mili Sec
		 */
		public void setTimeForState(STATE s, long t) { 
			this.time[s.getId()] = t;
			MNDLog.v("MNDLOG_JAVA_WIFI", "[EXAMPLECO_KPI] ConnectionAnalytics::setTimeForState(" + s.name() + ", " + t + ")");
		}
		/**
		 * 
		 * @param s STATE , contains an assigned id
		 * @return  Time Copy in Mili Sec stored for this state
		 */
		public long getTimeCopyForState(STATE s) { return this.timeCopy[s.getId()]; }
		/**
		 *  @param s STATE , contains an assigned id
		 *  @param t time to set in Mili Sec
		 */
		public void setTimeForStateFromTimeCopy(STATE s, long t) { 
			// This writes the copy array, not the live time array read by getTimeForState.
			this.timeCopy[s.getId()] = t;
			MNDLog.v("MNDLOG_JAVA_WIFI", "[EXAMPLECO_KPI] ConnectionAnalytics::getTimeForStateFromTimeCopy(" + s.name() + ", " + t + ")");
		}
		/**
		 * 
		 * @return association Time
		 */
		public int getAssociationTime() { return associationTime; }
		/**
		 * 
		 * @param associationTime time to set
		 */
		public void setAssociationTime(int associationTime) { 
			this.associationTime = associationTime; 
			MNDLog.v("MNDLOG_JAVA_WIFI", "[EXAMPLECO_KPI] ConnectionAnalytics::setAssociationTime(" + associationTime + ")");
		}
		/**
		 * 
		 * @return obtainingIpAddressTime
		 */
        public int getObtainingIpAddressTime() { return obtainingIpAddressTime; }
    }  
}
