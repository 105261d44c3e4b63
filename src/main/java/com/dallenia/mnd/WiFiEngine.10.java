package com.dallenia.mnd;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
    /**
     * Static, so the last reported NetworkInfo is shared by every instance; the poor-link check
     * compares the incoming state against it.
     */
    private static NetworkInfo m_lastReportedNetworkInfo = null;

    private String              m_sLastConnectedSSID;
    private String              m_sLastConnectedBSSID;

    private BlacklistEngine                 m_blacklistEngine;

    private boolean             m_bFirstReturnFromCaptivePortalChecker;
    private boolean             m_bDidWeGotOutOfCaptivePortal;

    private ConnectionAnalytics m_ConnectionAnalytics;
    private ConnectionAnalytics m_BssAnalytics;

    private String              m_lastAssociatedSSID;
    private String              m_lastAssociatedBSSID;


    /**
     * Records the login start only while m_loginStartTime is negative, so later calls keep the
     * first start time. handleAssociatingState overwrites it without this check.
     */
    private void SetLoginStartTime( String msg ) {
        if( m_loginStartTime < 0 ) {
            m_loginStartTime = SystemClock.uptimeMillis();
            final long startTime = m_loginStartTime;

            MNDLog.i("MNDLOG_JAVA_WIFI",
                    "[COMCAST_KPI][SetLoginStartTime]:- " + msg + "  : Starting Calculation - startTime(" + startTime + ")");
        } else {
            MNDLog.i( "MNDLOG_JAVA_WIFI", "[COMCAST_KPI][SetLoginStartTime]:- LoginStartTime has already been set (" + m_loginStartTime + ")");
        }
    }

    /**
     * Uses the service's WifiManager when a service is set, otherwise the context's. Updates the
     * saved-profile count even when it is zero.
     */
    private void PrintConfiguredNetworks(String msg) {
        WifiManager wifimanager = null;
        if( m_service != null ) {
            wifimanager = getWifiManager( m_service );
        } else {
            wifimanager = getWifiManager( m_context );
        }
        if (wifimanager == null) {
            MNDLog.w("MNDLOG_JAVA_WIFI", " [PrintConfiguredNetworks] fail, WifiManager ==> null, " + msg);
    } else {

            List<WifiConfiguration> networklist = getConfiguredNetworks( wifimanager );
            if (networklist == null) {
                MNDLog.w("MNDLOG_JAVA_WIFI", " [PrintConfiguredNetworks] fail, WifiManager.getConfiguredNetworks() => null, " + msg);
            } else {
                int count = networklist.size();
                SetNumberProfilesCreatedAndSaved(count);
                MNDLog.v("MNDLOG_JAVA_WIFI", " [PrintConfiguredNetworks] Profile Count = " + count + ", " + msg );

                if (count != 0) {
                    for (int n = 0; n < count; ++n) {
                        WifiConfiguration wifiConfig = networklist.get(n);
                        String ssid = wifiConfig.SSID;
                        String bssid= wifiConfig.BSSID;
                        if( ssid == null) ssid = "null";
                        if( bssid== null) bssid= "null";
                        MNDLog.v("MNDLOG_JAVA_WIFI", " [PrintConfiguredNetworks] NID = " + wifiConfig.networkId + ", status = " + ProfileStatusValueToString(wifiConfig.status) + ", ssid = " + ssid + ", bssid = " + bssid + ", priority = " + wifiConfig.priority );

                        boolean bEnableDetailLogging = false;
                        // Always false, so the reflective detail logging below never runs unless
                        // this value is changed.
                        if( bEnableDetailLogging ) {

                            GetWifiConfigurationObjectHiddenIntegerField ( wifiConfig, "disableReason" );
                            GetWifiConfigurationObjectHiddenIntegerField ( wifiConfig, "lastConnectUid" );
                            GetWifiConfigurationObjectHiddenIntegerField ( wifiConfig, "lastUpdateUid" );
                            GetWifiConfigurationObjectHiddenIntegerField ( wifiConfig, "userApproved" );
                            GetWifiConfigurationObjectHiddenIntegerField ( wifiConfig, "AUTO_JOIN_ENABLED" );
                            GetWifiConfigurationObjectHiddenBooleanField ( wifiConfig, "dirty" );
                            GetWifiConfigurationObjectHiddenBooleanField ( wifiConfig, "validatedInternetAccess" );

                            // Adding for diagnostic support
                            GetWifiConfigurationObjectHiddenIntegerField( wifiConfig, "autoJoinStatus" );
                            GetWifiConfigurationObjectHiddenStringField  ( wifiConfig, "lastFailure" );
                            GetWifiConfigurationObjectHiddenBooleanField ( wifiConfig, "selfAdded" );
                            GetWifiConfigurationObjectHiddenBooleanField ( wifiConfig, "didSelfAdd" );
                            GetWifiConfigurationObjectHiddenIntegerField ( wifiConfig, "numUserTriggeredJoinAttempts" );
                            String sNewLine = " ";

                            Integer mNetworkSelectionDisableReason = GetWifiConfigurationObjectHiddenIntegerField( wifiConfig, "mNetworkSelectionDisableReason" );
                            MNDLog.v( "MNDLOG_JAVA_WIFI", " [PrintConfiguredNetworks] _DetailedLogs_" + sNewLine + "NID = " + wifiConfig.networkId + sNewLine +
                                    ", mNetworkSelectionDisableReason = " + mNetworkSelectionDisableReason + sNewLine + ", priority = " + wifiConfig.priority );

                            String sString = wifiConfig.toString();
                            MNDLog.v( "MNDLOG_JAVA_WIFI", " [PrintConfiguredNetworks] ___" + sString );
                        }
                    }


                    MNDLog.v( "MNDLOG_JAVA_WIFI", "[MNDPM]: Exitted PrintConfiguredNetworks" );
                }

            }
        }
    }

    /**
     * Returns false when the field is missing, inaccessible or not a Boolean; the
     * ClassCastException is caught by the general Exception branch.
     */
    private Boolean GetWifiConfigurationObjectHiddenBooleanField(WifiConfiguration wifiConfig, String name  ) {
        Boolean retrievedValue = false;
        try {
            retrievedValue = (Boolean) getField( wifiConfig, name );

        } catch (NoSuchFieldException e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "Reflection to get WifiConfiguration field " + name + " caused NoSuchFieldException!");
        } catch (IllegalAccessException e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "Reflection to get WifiConfiguration field " + name + "  caused IllegalAccessException!");
        } catch (Exception e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "Reflection to get WifiConfiguration field " + name + "  caused Exception!");
        }
        return retrievedValue;
    }


    /**
     * Returns "NA" when the field is missing, inaccessible or not a String.
     */
    private String GetWifiConfigurationObjectHiddenStringField(WifiConfiguration wifiConfig, String name  ) {
        String retrievedValue = "NA";
        try {
            retrievedValue = (String) getField( wifiConfig, name );


     } catch (NoSuchFieldException e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "Reflection to get WifiConfiguration field " + name + " caused NoSuchFieldException!");
        } catch (IllegalAccessException e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "Reflection to get WifiConfiguration field " + name + "  caused IllegalAccessException!");
        } catch (Exception e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "Reflection to get WifiConfiguration field " + name + "  caused Exception!");
        }
        return retrievedValue;
    }

    /**
     * Returns -1 when the field is missing, inaccessible or not an Integer.
     */
    private Integer GetWifiConfigurationObjectHiddenIntegerField(WifiConfiguration wifiConfig, String name  ) {
        Integer retrievedValue = -1;
        try {
            retrievedValue = (Integer) getField( wifiConfig, name );


        } catch (NoSuchFieldException e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "Reflection to get WifiConfiguration field " + name + " caused NoSuchFieldException!");
        } catch (IllegalAccessException e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "Reflection to get WifiConfiguration field " + name + "  caused IllegalAccessException!");
        } catch (Exception e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "Reflection to get WifiConfiguration field " + name + "  caused Exception!");
        }
        return retrievedValue;
    }

    /**
     * Returns false below ICE_CREAM_SANDWICH_MR1. From JELLY_BEAN_MR1 the setting is read from
     * Settings.Global, before that from Settings.Secure. A value of 1 means enabled, and -1 means
     * the setting is absent.
     */
    public static boolean isSmartNetworkSwitchEnabled(Context ctx)
    {
        boolean bEnabledSNS = false;
        int result;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            result = Settings.Global.getInt(ctx.getContentResolver(),
                                                  "wifi_watchdog_poor_network_test_enabled", -1);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)   {
            result = Settings.Secure.getInt(ctx.getContentResolver(),
                                                 "wifi_watchdog_poor_network_test_enabled", -1);
        } else {
            return false;
        }
        if( result != -1 ) {
            bEnabledSNS = (result == 1);
        } else {
            // Setting not present: fall back to the platform default
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                try {
                    // With the setting absent, the platform's static default is read by
                    // reflection; any of the caught failures yields false.
                    Class cls = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
                    Field field = cls.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                    }
                    bEnabledSNS = field.getBoolean(null);
                } catch (IllegalAccessException e) {
                    bEnabledSNS = false;
                } catch (NoSuchFieldException e) {
                    bEnabledSNS = false;
                } catch (ClassNotFoundException e) {
                    bEnabledSNS = false;
                } catch (IllegalArgumentException e) {
                    bEnabledSNS = false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)   {
                // Before JELLY_BEAN_MR1 an absent setting counts as enabled.
                bEnabledSNS = true;
            }
        }
        return bEnabledSNS;
    }

    /**
     * Reacts to configured-network changes and network state changes while Smart Network Switch is
     * on. It returns early when the switch is off or no WifiManager or network list is available.
     */
    public void EvaluateSmartNetworkSwitch(Intent intent) {
        boolean bIsSmartNetworkSwitchEnabled = isSmartNetworkSwitchEnabled(m_service);
        if( !bIsSmartNetworkSwitchEnabled )
        {
            MNDLog.i("MNDLOG_JAVA_WIFI","[MND-8380] Smart Network Switch is disabled OR not supported by this device!");
            return;
        }

        WifiManager wifimanager = getWifiManager( m_service );
        if (wifimanager == null) {
            MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND-8380] UpdateDisabledNetworkListBySmartNetworkSwitch() wifimanager==null. EXITING!" );
            return;
        }
        List<WifiConfiguration> networklist = getConfiguredNetworks( wifimanager );
        if (networklist == null) {
            MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND-8380] UpdateDisabledNetworkListBySmartNetworkSwitch() networklist==null. EXITING!" );
            return;
        }
        String actionStr = intent.getAction();
        if (actionStr.equals("android.net.wifi.CONFIGURED_NETWORKS_CHANGE")) {
            for( WifiConfiguration wc : networklist )
            {
                // WifiConfiguration.SSID holds the name in double quotes while
                // m_sLastConnectedSSID is bare, so it is wrapped before comparing; a last SSID of
                // Home matches the stored "\"Home\"".
                if( m_sLastConnectedSSID != null
                        && wc.SSID.contentEquals("\""+m_sLastConnectedSSID+"\"")
                        && IsProfileDisabledByNWD(wc.networkId)) {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {

                        Integer disableReason = -1;
                        try {
                              // If the hidden field cannot be read, disableReason stays -1, which
                              // is not 5, so the profile is treated as disabled by the OS.
                              disableReason = (Integer) getField(wc, "disableReason");
                        } catch (NoSuchFieldException e) {
                            MNDLog.e("MNDLOG_JAVA_WIFI", "[MND-8380] NoSuchFieldException!");
                        } catch (IllegalAccessException e) {
                            MNDLog.e("MNDLOG_JAVA_WIFI", "[MND-8380] IllegalAccessException!");
                        }
                        // Prevent extra actions when the profile was marked DISABLED for other reasons than smartswitchmonitor
                        // - not setting any network at autoconnect or user triggered connection attempts
                        // - reached max number of connection attempts
                        // - supplicant error
                        // - device is blocking networks that user can't connect to
                        //   (based on visibility, mobility, defaultGwMacAddress, checks )
                        if( disableReason.intValue() != 5 ) {
                            if (IsUserProfile( wc.SSID )) {
                                MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND-8380] (Profile DISABLED with disableReason other than 5 - by OS) FILTER SSID: " + wc.SSID );
                                // The last argument tells the NETWORK_REMOVED events from this
                                // path apart: 19 here, 2 for the pre-Lollipop path and 3 for the
                                // poor-link path.
                                filterUserProfileSSID( wifimanager, wc.SSID, 19 );
                            } else {
                                if (!m_blacklistEngine.IsAccessPointBlacklisted( wc.SSID )) {
                                    MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND-8380] (Profile DISABLED with disableReason other than 5 - by OS) BLACKILIST SSID: " + wc.SSID );
                                    // The blacklist entry is keyed on the bare last connected
                                    // SSID, with an empty string in place of a missing BSSID.
                                    BlackListProfile( m_sLastConnectedSSID, (m_sLastConnectedBSSID != null) ? m_sLastConnectedBSSID : "", NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_SMART_NETWORK_SWITCH.ordinal());
                                }
                            }
                        }
                    }
                    else {
                        boolean bDisabledByNWD = false;
                        // Below Lollipop the disable reason is not read; profiles listed under
                        // "disabled_profiles" count as disabled by NWD and are left alone.
                        // MODE_MULTI_PROCESS lets writes from other processes show up here.
                        SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS );
                        Set<String> setDisabledProfilesList = new HashSet<String>();
                        // The default is an empty set, so with no stored list every disabled
                        // profile matching the last SSID is acted on. Stored entries must be in
                        // the quoted form, since they are compared with wc.SSID as is.
                        Set<String> setDisabledProfilesListOutput = prefs.getStringSet( "disabled_profiles", setDisabledProfilesList );
                        for (String ProfileSSID : setDisabledProfilesListOutput) {
                            if (ProfileSSID != null && TextUtils.equals( ProfileSSID, wc.SSID)) {
                                bDisabledByNWD = true;
                                break;
                            }
                        }
                        // Prevent extra actions when the profile was marked DISABLED for other reasons than smartswitchmonitor
                        // - not setting any network at autoconnect or user triggered connection attempts
                        // - reached max number of connection attempts
                        // - supplicant error
                        // - device is blocking networks that user can't connect to
                        //   (based on visibility, mobility, defaultGwMacAddress, checks )
                        if( !bDisabledByNWD ) {
                            if (IsUserProfile( wc.SSID )) {
                                MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND-8380] (Profile DISABLED by OS) FILTER SSID: " + wc.SSID );
                                filterUserProfileSSID( wifimanager, wc.SSID, 2 );

                            } else {
                                if (!m_blacklistEngine.IsAccessPointBlacklisted( wc.SSID )) {
                                    MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND-8380] (Profile DISABLED by OS) BLACKILIST SSID: " + wc.SSID);
                                    BlackListProfile( m_sLastConnectedSSID, (m_sLastConnectedBSSID != null) ? m_sLastConnectedBSSID : "", NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_SMART_NETWORK_SWITCH.ordinal());
                                }
                            }
                        }
                    }
                    // Only the first profile matching the last connected SSID is handled per
                    // broadcast; the loop ends here whether or not any action was taken.
                    return;
                }
                if( wc.status == WifiConfiguration.Status.ENABLED ) {
                }
            }
            return;
        } else if (actionStr.equals(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo nwInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if( nwInfo != null ) {
                NetworkInfo.DetailedState currentState = nwInfo.getDetailedState();
                // Acts only on a DISCONNECTED to VERIFYING_POOR_LINK transition against the stored
                // static NetworkInfo; while that is null, nothing happens.
                if( m_lastReportedNetworkInfo != null ) {
                    if( (m_lastReportedNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)
                            && (currentState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK)
                            && (m_sLastConnectedSSID != null)
                            && (m_sLastConnectedSSID.length() > 0)
                            && !m_blacklistEngine.IsAccessPointBlacklisted("\""+ m_sLastConnectedSSID + "\"")
                            )
                    {
                        for( WifiConfiguration wc : networklist ) {
                            if( wc.SSID.contentEquals("\""+ m_sLastConnectedSSID +"\"") ) {
                                if (IsUserProfile( wc.SSID )) {
                                    MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND-8380] (NETWORK_STATE_CHANGED_ACTION - DISCONNECTED->VERIFYING_POOR_LINK) FILTER and DISABLE SSID: " + m_sLastConnectedSSID + " BSSID: " + m_sLastConnectedBSSID );
                                    // A user profile is filtered from scans first and then
                                    // disabled, so it is not chosen again.
                                    filterUserProfileSSID( wifimanager, wc.SSID, 3 );
                                    disableNetwork( wifimanager, wc.networkId );
                                } else {
                                    if (!m_blacklistEngine.IsAccessPointBlacklisted( wc.SSID )) {
                                        MNDLog.i( "MNDLOG_JAVA_WIFI", "[MND-8380] (NETWORK_STATE_CHANGED_ACTION - DISCONNECTED->VERIFYING_POOR_LINK) BLACKILIST SSID: " + m_sLastConnectedSSID + " BSSID: " + m_sLastConnectedBSSID );
                                        BlackListProfile( m_sLastConnectedSSID, (m_sLastConnectedBSSID != null) ? m_sLastConnectedBSSID : "" , NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_SMART_NETWORK_SWITCH.ordinal());
                                    }
                                }
                                // Stops after the first profile with the matching SSID.
                                return;
                            }
                        }
                    }
                }
            }
        }
        else if (actionStr.equals("com.dallenia.netwise.NOTIFY_PROFILE_WHITELISTED")) {
        }
    }

    /**
     * Removes a user profile's SSID from scan results and sends one NETWORK_REMOVED event per
     * matching scan entry. One SSID seen from three BSSIDs sends three events.
     */
    private void filterUserProfileSSID(WifiManager wiFiManager, String strConfiguredSSID, int IntentSourceID) {
        // Filter User Profile
        String strUnquotedSSID = UtilityFuncs.removeEnclosingQuotes( strConfiguredSSID );

        m_service.ToastMessage("Filter SSID:" + strConfiguredSSID, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
        FilterSSIDFromScan( strUnquotedSSID, true, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE );
        List<ScanResult> scanres = getScanResults( wiFiManager );
        for (ScanResult sr : scanres) {
            if( strUnquotedSSID.compareToIgnoreCase( sr.SSID ) == 0L ) {
                MNDLog.i("MNDLOG_JAVA_WIFI","[MND-8380] Sending NETWORK_REMOVED, ssid=" + sr.SSID + " bssid=" + sr.BSSID );
                SendEvent_Network_Removed( sr.SSID, sr.BSSID, IntentSourceID );
            }
        }
    }

    /**
     * Starts a new connection attempt: it clears captive-portal and forced-throughput flags,
     * records the associated SSID and BSSID, and restarts connection and BSS analytics at
     * ASSOCIATING.
     */
    private void handleAssociatingState(SupplicantState state, String ssid, String bssid) {

        MNDLog.d("MNDLOG_JAVA_WIFI", "handleAssociatingState(" + state.name() + ")");

        String sReason = "SupplicantState." + state.name();

        CheckEnforceBSSIDWifiConfig(sReason);

        long now = SystemClock.uptimeMillis();
        // Set unconditionally, so each new association restarts the login timing even if
        // SetLoginStartTime already ran.
        m_loginStartTime = now; //record when we started ASSOCIATING state log
        m_bDidWeGotOutOfCaptivePortal = false;
        m_bFirstReturnFromCaptivePortalChecker = true;
        m_bForceKPIThroughputCheck = false;
        UpdateLastAssociatedValues(ssid, bssid);
        MNDLog.v("MNDLOG_JAVA_WIFI", "handleAssociatingState(): m_lastAssociatedSSID="  +
        m_lastAssociatedSSID + ", m_lastAssociatedBSSID=" + m_lastAssociatedBSSID);

        m_ConnectionAnalytics.ResetParams();
        m_ConnectionAnalytics.setLastConnectionState("ASSOCIATING");
        // Both analytics objects are reset and stamped with the same now as m_loginStartTime, so
        // all three timings share one starting point.
        m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.ASSOCIATING,now);
        MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-7618][HandleSupplicantState][KPITIME] Recorded Time at ASSOCIATING supplicant state: "+now);

        m_BssAnalytics.ResetParams();
        m_BssAnalytics.setBssLastConnectionState("ASSOCIATING");
        m_BssAnalytics.setTimeForState(ConnectionAnalytics.STATE.ASSOCIATING,now);
    }

}
