package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import com.dallenia.analytics.Events;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Wi-Fi connectivity engine. It decides whether the performance and active throughput tests may
 * run for a network, matches SSIDs against configured lists, and checks whether stored credentials
 * of a given type are present.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

    private WiFiProximityManager m_wifiProximityManager;
    private MNDService m_mndService;
    private NetWiseCredentialProvider m_CredentialProvider;
    /**
     * The SSID lists below are compared case-insensitively by the Is...Network helpers.
     */
    private ArrayList<String> m_listSprintmschapv2SSIDs;
    private ArrayList<String> m_listSprinteapakaSSIDs;
    private ArrayList<String> m_listEAPConnMoSSIDs;

    /**
     * Returns ErrorSuccess's value when performance events are disabled for Wi-Fi or every enabled
     * gate passes. Otherwise it returns the code of the first failing gate, checked in the order
     * RSSI, mobility, foreground, battery. Later gates are not evaluated once one fails.
     */
    public int CanExecutePerformanceLatencyThroughputTests() {
        if (Events.Performance.IsEnabledForWIFI()) {
            if (m_policySettingsEngine.m_bPerformanceTestsRSSIDelayEnabled == true) {
                // --Test 1--: Get the Current RSSI
                int currentRSSI = GetRSSIFromConnectionInfo();
                int perfStartRSSI = m_PerformanceItem.getRssiStart();
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests][Test 1] RSSI Test is enabled... GetRSSIFromConnectionInfo: " + currentRSSI
                        + "... getRSSIStart: " + perfStartRSSI + " ... RSSI Threshold: " + m_policySettingsEngine.m_iPerformanceTestsRSSIThreshold);
                // The start RSSI from m_PerformanceItem is compared against the policy threshold.
                // A value equal to the threshold passes.
                if (perfStartRSSI < m_policySettingsEngine.m_iPerformanceTestsRSSIThreshold) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests][Test 1] The current RSSI is less than the defined Performance Test RSSI Threshold! NWD will NOT run the Performance Test. ");
                    return LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.RssiThresholdError.getNumVal();
                } else {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests][Test 1] The current RSSI meets the required Performance RSSI Threshold.");
                }
            } else {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests] Performance RSSI Delay not enabled in policy");
            }

            if (m_policySettingsEngine.m_bPerformanceTestsMobileDelayEnabled == true) {
                // --Test 2--: Get the Mobile State
                int lastMobilityState = m_PerformanceItem.getMobilityState();
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests][Test 2] Mobility Test is enabled... Mobility State = " + lastMobilityState);

                // The mobility state is held as an int and compared with the ordinal of MOBILE.
                // Reordering the MobilityState enum changes which stored values count as mobile.
                if (lastMobilityState == NetWiseConstants.MobilityState.MOBILE.ordinal()) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests][Test 2] Devices MobilityState is MOBILE. NWD will NOT run the Performance Test. ");
                    return LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.DeviceIsMobileError.getNumVal();
                }
            }

            if (m_policySettingsEngine.m_bPerformanceTestsForegroundDelayEnabled) {
                // --Test 3--: Get the Foreground State
                int isInForeground = m_PerformanceItem.getForegroundState();
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests][Test 3] Foreground Test is enabled... isAppInForeground() = " + isInForeground);

                // Only the value 1 counts as foreground; any other value passes this gate.
                if (isInForeground == 1) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests][Test 3] APK is in Foreground.  NWD will NOT run the performance test. ");
                    return LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.AppInForegroundError.getNumVal();
                }
            }

            if (m_policySettingsEngine.m_bPerformanceTestsBatteryDelayEnabled) {

                // --Test 4--: Get the Battery Level and Charging State
                boolean batteryIsCharging = m_PerformanceItem.getBatteryCharging();
                int batteryLevel = m_PerformanceItem.getBatteryLevel();
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests][Test 4] Battery Test is enabled... Battery Level = " + batteryLevel
                        + " ... isCharging() = " + batteryIsCharging + " ... Policy Set Battery Threshold = " + m_policySettingsEngine.m_iPerformanceTestsBatteryThreshold + "%.");
                // Fails only when the level is at or below the threshold and the device is not
                // charging. With threshold 20: level 20 unplugged fails, level 20 charging passes,
                // and level 21 passes.
                if (batteryLevel <= m_policySettingsEngine.m_iPerformanceTestsBatteryThreshold && !batteryIsCharging) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][CanExecutePerformanceLatencyThroughputTests][Test 4] Battery is NOT greater than threshold and device is NOT charging. NWD will NOT run the Performance Test. ");
                    return LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.BatteryLevelError.getNumVal();
                }
            }
        }
        // If we've made it here without returning an error condition then return error code as success
        return LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal();
    }

    /**
     * Returns a value in [min, max] with both ends included, because the nextInt bound is max -
     * min + 1. For example, (1, 100) yields 1..100. max must be at least min, since a bound of
     * zero or less makes nextInt throw. A range wider than Integer.MAX_VALUE wraps the bound
     * negative.
     */
    private int generateRandomInteger(int min, int max) {
        SecureRandom rand = new SecureRandom();
        return rand.nextInt(max - min + 1) + min;
    }

    /**
     * Decides whether the active throughput test runs for ssid. The result carries the reason:
     * bIsSkippingThroughputBecauseOfPolicy for policy refusals, bIsSkippingThroughputBecauseOfSsid
     * when the SSID limit list excludes the network, and nRunLatencyThroughputTestErrorCode for
     * performance gate failures.
     */
    @Override
    public ConnectivityEngine.CanExecuteThroughputResults CanExecuteActiveThroughputCheck(String ssid) {
        // Wraps ssid in exactly one pair of double quotes whether or not it arrived quoted. This
        // is the form passed to IsUserProfile; the other checks take ssid as given.
        String ssidtofind = "\"" + UtilityFuncs.removeEnclosingQuotes(ssid) + "\"";
        String sReasonText = "";

        ConnectivityEngine.CanExecuteThroughputResults throughputResultObj = new ConnectivityEngine.CanExecuteThroughputResults();
        // The performance gates are evaluated up front, and their outcome is applied after the
        // analytics checks below.
        int nPerformanceLatencyThroughputErrorCode = CanExecutePerformanceLatencyThroughputTests();

       //First just Check if Analytics evaluation is Enabled? if Yes, then further Check if Active Throughput Check (only this) is enabled?
       //So, for example,If Analytics eval is enabled, but Active throughput itself is disabled, then skip the Active Throughput check
       if (!IsActiveAnalyticsEnabled()) {
           sReasonText =  "Analytics is not Enabled by Policy";
           throughputResultObj.bExecuteActiveThroughputCheck = false;
           throughputResultObj.bIsSkippingThroughputBecauseOfPolicy = true;
       }
       else{
           if (!IsActiveThroughputEnabled())
           {
            sReasonText =  "Active throughput is not Enabled by Policy";
              throughputResultObj.bExecuteActiveThroughputCheck = false;
              throughputResultObj.bIsSkippingThroughputBecauseOfPolicy = true;
           }
           else{
               throughputResultObj.bExecuteActiveThroughputCheck = true;
           }
       }
        // A failed performance gate forces execution off and stores its error code.
        // bIsSkippingThroughputBecauseOfPolicy keeps whatever the analytics checks above set. Only
        // the four known codes replace sReasonText; any other code keeps the earlier text.
        if (nPerformanceLatencyThroughputErrorCode != LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal()) {
            throughputResultObj.bExecuteActiveThroughputCheck = false;
            throughputResultObj.nRunLatencyThroughputTestErrorCode = nPerformanceLatencyThroughputErrorCode;
            if (throughputResultObj.nRunLatencyThroughputTestErrorCode == LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.RssiThresholdError.getNumVal()){
               sReasonText = "Current RSSI does not meet the Performance RSSI Threshold set by Policy";
           }
           if (throughputResultObj.nRunLatencyThroughputTestErrorCode == LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.BatteryLevelError.getNumVal()){
               sReasonText = "Battery Level does not meet the Performance Threshold set by Policy";
           }

           if (throughputResultObj.nRunLatencyThroughputTestErrorCode == LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.DeviceIsMobileError.getNumVal()){
               sReasonText = "Device is Mobile does not meet the Performance Threshold set by Policy";
           }

           if (throughputResultObj.nRunLatencyThroughputTestErrorCode == LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.AppInForegroundError.getNumVal()){
               sReasonText = "APK is in foreground does not meet the Performance Threshold set by Policy";
           }
        }
        else
        {
            // Branch order sets precedence: the count limit first, then the IsBoingoNetwork,
            // IsCarrierNetwork and IsUserProfile branches. An SSID matching more than one type
            // takes the first match. The cap applies only when enforcement is on and
            // MaxAllowedLimitForSpeedTests > 0, so a limit of 0 means no cap. With a limit of 5,
            // the test is blocked once m_nActiveThroughputCheckCount reaches 5.
            if ((m_policySettingsEngine != null) &&
                    m_policySettingsEngine.IsEnforceMaxNumOfTestsForActiveThroughput &&
                    (m_policySettingsEngine.MaxAllowedLimitForSpeedTests > 0) &&
                    (m_nActiveThroughputCheckCount >= m_policySettingsEngine.MaxAllowedLimitForSpeedTests)) {
                sReasonText = "Active throughput test limit reached as per Policy settings";
                throughputResultObj.bExecuteActiveThroughputCheck = false;
                throughputResultObj.bIsSkippingThroughputBecauseOfPolicy = true;
            }
            else if(IsBoingoNetwork(ssid))
            {
                throughputResultObj.bExecuteActiveThroughputCheck = IsActiveThroughputEnabledForBoingo(ssid);
                if(!throughputResultObj.bExecuteActiveThroughputCheck)
                {
                    throughputResultObj.bIsSkippingThroughputBecauseOfPolicy = true;
                }
               sReasonText =  "Active throughput Limited by Policy and BoingoEnabled is " + throughputResultObj.bExecuteActiveThroughputCheck;
                    //check if the Boingo ShouldExecute boolean itself is 'true' then further check if Active Throughput is only limited to certain ssids to make a determination
                    //If not,i.e, we get 'false' from checking if certain ssids are only limited, then do NOT run active throughput  by settings since conditions not met
                    if(throughputResultObj.bExecuteActiveThroughputCheck && IsActiveThroughputLimitedBySsidEnabled()) {
                        throughputResultObj.bExecuteActiveThroughputCheck = IsConnectedSsidInLimitActiveThroughputList(ssid);
                        if (throughputResultObj.bExecuteActiveThroughputCheck)
                            sReasonText = "Active throughput Limited by Policy, BoingoEnabled is true and IsConnectedSsidInLimitActiveThroughputList: " + throughputResultObj.bExecuteActiveThroughputCheck;
                        else {
                            throughputResultObj.bIsSkippingThroughputBecauseOfSsid = true;
                            sReasonText = "Active throughput Limited by Policy, BoingoEnabled is true and IsConnectedSsidInLimitActiveThroughputList: " + throughputResultObj.bExecuteActiveThroughputCheck;
                        }
                    }

                //Can Randomly execute active throughput checks for boingo as per policy percentage
                int nRandVal = generateRandomInteger(1, 100);
                int nLimit = m_policySettingsEngine.PercentageLimitForSpeedTest;
                MNDLog.v("MNDLOG_JAVA_WIFI", "[PARTNER_KPI][ACTIVE_ANALYTICS_CHECK][MND_8067] PercentageLimitForSpeedTest is " + nLimit + ",generateRandomInteger() is " + nRandVal);

                String sToast;
                if (throughputResultObj.bExecuteActiveThroughputCheck
                        && (nLimit > 0)
                        && (nRandVal > nLimit)) {
                    sToast = "Skipping Boingo throughput checks as RandVal:(" + nRandVal + ") > Limit:(" + nLimit + ")";
                    throughputResultObj.bExecuteActiveThroughputCheck = false;
                    sReasonText =  "Active throughput Limited by Policy Defined percentage and BoingoEnabled is " + throughputResultObj.bExecuteActiveThroughputCheck;
                } else if (!throughputResultObj.bExecuteActiveThroughputCheck) {
                    sToast  = "Skipping Boingo throughput checks as IsActiveThroughputEnabledForBoingo is false";
                } else {
                    sToast = "Executing Boingo throughput checks as RandVal:(" + nRandVal + ") > Limit:(" + nLimit + ")";
                }
                // A debug toast is posted for every decision on this branch, including skips.
                m_service.ToastMessage(sToast, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
            }
            else if(IsCarrierNetwork(ssid))
            {
                throughputResultObj.bExecuteActiveThroughputCheck = IsActiveThroughputEnabledForCarrier(ssid);
                if(!throughputResultObj.bExecuteActiveThroughputCheck)
                {
                    throughputResultObj.bIsSkippingThroughputBecauseOfPolicy = true;
                }

                sReasonText =  "Active throughput Limited by Policy and CarrierEnabled is " + throughputResultObj.bExecuteActiveThroughputCheck;
                //check if CarrierNetwork + IsActiveThroughputEnabledForCarrier itself is 'true' then further check if Active Throughput is only limited to certain ssids to make a determination
                //If not,i.e, we get 'false' from checking if certain ssids are only limited, then do NOT run active throughput  by settings since conditions not met
                if(throughputResultObj.bExecuteActiveThroughputCheck && IsActiveThroughputLimitedBySsidEnabled()) {
                    // Same narrowing as the other branches: a true result survives only if ssid is
                    // in the limit list.
                    throughputResultObj.bExecuteActiveThroughputCheck = IsConnectedSsidInLimitActiveThroughputList(ssid);
                    if (throughputResultObj.bExecuteActiveThroughputCheck)
                        sReasonText = "Active throughput Limited by Policy, CarrierEnabled is true and IsConnectedSsidInLimitActiveThroughputList: " + throughputResultObj.bExecuteActiveThroughputCheck;

                    else {
                        throughputResultObj.bIsSkippingThroughputBecauseOfSsid = true;
                        sReasonText = "Active throughput Limited by Policy, CarrierEnabled is true and IsConnectedSsidInLimitActiveThroughputList: " + throughputResultObj.bExecuteActiveThroughputCheck;
                    }
                }

            }
            else if (IsUserProfile(ssidtofind))
            {
                throughputResultObj.bExecuteActiveThroughputCheck = IsActiveThroughputEnabledForUser(ssid);
                if(!throughputResultObj.bExecuteActiveThroughputCheck)
                {
                    throughputResultObj.bIsSkippingThroughputBecauseOfPolicy = true;
                }

                sReasonText =  "Active throughput Limited by Policy and UserEnabled is " + throughputResultObj.bExecuteActiveThroughputCheck;
                //check if UserNetwork + IsActiveThroughputEnabledForUser itself is 'true' then further check if Active Throughput is only limited to certain ssids to make a determination
                //If not,i.e, we get 'false' from checking if certain ssids are only limited, then do NOT run active throughput  by settings since conditions not met
               if(throughputResultObj.bExecuteActiveThroughputCheck && IsActiveThroughputLimitedBySsidEnabled()){
                   throughputResultObj.bExecuteActiveThroughputCheck = IsConnectedSsidInLimitActiveThroughputList(ssid);
                   if (throughputResultObj.bExecuteActiveThroughputCheck)
                       sReasonText = "Active throughput Limited by Policy, UserEnabled is true and IsConnectedSsidInLimitActiveThroughputList: " +  throughputResultObj.bExecuteActiveThroughputCheck;
                   else
                   {
                       throughputResultObj.bIsSkippingThroughputBecauseOfSsid = true;
                       sReasonText = "Active throughput Limited by Policy, UserEnabled is true and IsConnectedSsidInLimitActiveThroughputList: " +  throughputResultObj.bExecuteActiveThroughputCheck;
                   }
                }

            }
            else
            {
                // Unrecognised profile type: do not run active throughput
                sReasonText =   "Unknown Profile Type is " + throughputResultObj.bExecuteActiveThroughputCheck;
                throughputResultObj.bExecuteActiveThroughputCheck = false;
                throughputResultObj.bIsSkippingThroughputBecauseOfPolicy = true;
            }
        }

        MNDLog.v("MNDLOG_JAVA_WIFI", "[PARTNER_KPI][ACTIVE_ANALYTICS_CHECK] " +" CanExecuteActiveThroughputCheck is " + throughputResultObj.bExecuteActiveThroughputCheck + " And Detailed Reason is " + sReasonText);
        return throughputResultObj;
    }

    /// <summary>
    /// Checks to see if rules exists for speed tests for carrier
    /// </summary>
    public boolean IsActiveThroughputEnabledForCarrier(String ssid) {
       boolean  bRetVal = false;

        if (m_policySettingsEngine != null && m_policySettingsEngine.IsActiveThroughputEnabledForCarrier)
            bRetVal = true;

        if (SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily()) {
            Boolean bIsBoingo = IsBoingoNetwork(ssid);
            if (bIsBoingo && !m_policySettingsEngine.IsActiveThroughputEnabledForBoingo) {
                // no change to bRetVal value here since this is a carrier call
            } else if (bIsBoingo && m_policySettingsEngine.IsActiveThroughputEnabledForBoingo && !m_policySettingsEngine.IsBoingoFeatureEnabled) {
                // no change to bRetVal value here since this is a carrier call
            } else if (bIsBoingo && m_policySettingsEngine.IsActiveThroughputEnabledForBoingo && m_policySettingsEngine.IsBoingoFeatureEnabled) {
                // no change to bRetVal value here since this is a carrier call
            } else {
                // no change to bRetVal value here since this is a carrier call
            }
        }

        return bRetVal;
    }

    /// <summary>
    /// Returns if active throughput is enabled for User
    /// </summary>
    public boolean IsActiveThroughputEnabledForUser(String ssid )
    {
        boolean bRetVal = false;

        if (m_policySettingsEngine == null)
            return bRetVal;

        if (m_policySettingsEngine.IsActiveThroughputEnabledForUser) {
            bRetVal = true;

            if (SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily()) {
                Boolean bIsBoingo = IsBoingoNetwork(ssid);
                if (bIsBoingo && !m_policySettingsEngine.IsActiveThroughputEnabledForBoingo) {
                    // no change to bRetVal value here since this is a user call
                } else if (bIsBoingo && m_policySettingsEngine.IsActiveThroughputEnabledForBoingo && !m_policySettingsEngine.IsBoingoFeatureEnabled) {
                    // no change to bRetVal value here since this is a user call
                } else if (bIsBoingo && m_policySettingsEngine.IsActiveThroughputEnabledForBoingo && m_policySettingsEngine.IsBoingoFeatureEnabled) {
                    // no change to bRetVal value here since this is a user call
                } else {
                    // no change to bRetVal value here since this is a user call
                }
            }
         }
        return bRetVal;
    }

    /// <summary>
    /// Returns if active throughput is enabled for BOINGO
    /// </summary>
    public boolean IsActiveThroughputEnabledForBoingo(String ssid) {
        boolean bRetVal = false;

        if (m_policySettingsEngine == null)
            return bRetVal;

        if (m_policySettingsEngine.IsActiveThroughputEnabledForBoingo)
            bRetVal = true;

        return bRetVal;
    }

    private Boolean IsNetworkQoSScoreZero(String bssid) {

        // Always reports a non-zero score
        Boolean bResult = false;

        return bResult;
    }

    /**
     * Case-insensitive exact match against m_listSprintmschapv2SSIDs. The list must be set and
     * ssid non-null, because compareToIgnoreCase on a null argument throws. Returns true on the
     * first match, so duplicates in the list are harmless.
     */
    private Boolean IsSprintMSCHAPV2Network(String ssid) {

        int nCount = m_listSprintmschapv2SSIDs.size();
        for (int i = 0; i < nCount; i++) {
            String sprintSSID = m_listSprintmschapv2SSIDs.get(i);

            if (sprintSSID.compareToIgnoreCase(ssid) == 0) {
                return true;
            }
        }
        return false;

    }

    /**
     * Same matching rules as IsSprintMSCHAPV2Network, applied to m_listSprinteapakaSSIDs.
     */
    private Boolean IsSprintEAPAKANetwork(String ssid) {

        int nCount = m_listSprinteapakaSSIDs.size();
        for (int i = 0; i < nCount; i++) {
            String sprintSSID = m_listSprinteapakaSSIDs.get(i);

            if (sprintSSID.compareToIgnoreCase(ssid) == 0) {
                return true;
            }
        }
        return false;
    }

    /// <summary>
    /// Checks if its is a prefered WAG type
    /// </summary>
    private boolean IsSprintPreferedWAGType(String ssid) {
        boolean bTest = false;
        if (bTest) {
            // TESTING ONLY
            if (ssid.compareToIgnoreCase("Boingo Hotspot") == 0) {
                MNDLog.i("MNDLOG_JAVA_WAG_SDK", "[CDMA_Auth] Boingo Hotspot is set as(0) WAG_TYPE_BOINGO_SPRINT type");
                return true;
            }
        } else {
            // cdmaPartnerAuthenticationData is read only after ArePolicySettingsReady, so a
            // not-yet-loaded policy yields false rather than a read of unset values.
            if ((m_policySettingsEngine == null)  ||
                    !m_policySettingsEngine.ArePolicySettingsReady()) {
                // Ensure we do not proceed if m_policySettingsEngine vars are not yet set
                return false;
            }

            if (m_policySettingsEngine.cdmaPartnerAuthenticationData.m_bEnableCDMAPartnerWIFIAuthentication) {
                boolean bRetVal =  m_wifiProximityManager.IsInHotspotProximity();
                if(bRetVal)
                    MNDLog.i("MNDLOG_JAVA_WAG_SDK", "[CDMA_Auth] IsSprintPreferedWAGType IsInHotspotProximity is " + bRetVal);

                // The value returned comes from a fresh IsInHotspotProximity call, not from
                // bRetVal logged above.
                return m_wifiProximityManager.IsInHotspotProximity();
            } else {
                MNDLog.i("MNDLOG_JAVA_WAG_SDK", "[CDMA_Auth] IsSprintPreferedWAGType Skipping as not enabled ");
            }
        }
        return false;
    }

    /**
     * Null or empty ssid, or a null list, yields false. Matching is case-insensitive and exact,
     * and list entries must be non-null.
     */
    private Boolean IsEAPConnMoNetwork(String ssid) {
        if(ssid != null && !ssid.isEmpty() && m_listEAPConnMoSSIDs != null) {
            int nCount = m_listEAPConnMoSSIDs.size();
            for (int i = 0; i < nCount; i++) {
                String sSSID = m_listEAPConnMoSSIDs.get(i);
                if (sSSID.compareToIgnoreCase(ssid) == 0) {
                     return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns false when premium_wifi_preference is off (an unset preference counts as on), when
     * there is no credential provider, or for any type other than the three handled. Each
     * retrieved credential is used only to test emptiness, and its password is cleared before
     * returning.
     */
    private Boolean IsCredentialsPopulated(NetWiseConstants.CredentialType type) {
        SharedPreferences settings = m_mndService.getSharedPreferences("netwise_preferences",
                Context.MODE_MULTI_PROCESS);
        Boolean bPremiumWifiFlag = settings.getBoolean("premium_wifi_preference", true);
        MNDLog.i("MNDLOG_JAVA_WIFI", "bPremiumWifiFlag is: " + bPremiumWifiFlag);
        Boolean bCredentialsPopulated = false;

        if(bPremiumWifiFlag == false) {
            bCredentialsPopulated = false;
        }
        else if (m_CredentialProvider == null) {
            bCredentialsPopulated = false;
            MNDLog.i("MNDLOG_JAVA_WIFI", "IsCredentialsPopulated(), m_CredentialProvider is null!");
        } else {

            if (type == NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO) {

                UserCredentials ucboingo = m_CredentialProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO);

                if (ucboingo.isCredentialEmpty() == false) {
                    bCredentialsPopulated = true;
                } else {
                    bCredentialsPopulated = false;
                    MNDLog.i("MNDLOG_JAVA_WIFI", "IsCredentialsPopulated(), credentials are invalid for CredentialType.CR_SPRINT_PARTNER_BOINGO");
                }
                if (ucboingo != null)
                    ucboingo.clearPassword();

            } else if (type == NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2) {

                UserCredentials ucsprintmschapv2 = m_CredentialProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2);
                if (ucsprintmschapv2.isCredentialEmpty() == false) {
                    bCredentialsPopulated = true;
                } else {
                    bCredentialsPopulated = false;
                    MNDLog.i("MNDLOG_JAVA_WIFI", "IsCredentialsPopulated - [CDMA_Auth] CR_SPRINT_PEAP_MSCHAPV2 credential are empty");
                }
                if (ucsprintmschapv2 != null)
                    ucsprintmschapv2.clearPassword();
            }
            else if (type == NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API) {

                String sReason = "";
                int    nFailedCount = m_service. getSharedPreferences("netwise_preferences",
                        Context.MODE_MULTI_PROCESS).getInt("ApiProvidedCredentialFailures", 0);

                // The failure count is read from preferences and defaults to 0 when unset.
                // Credentials are considered while the count is at or below the allowed number.
                // With 2 allowed, counts 0, 1 and 2 proceed and 3 returns false without querying
                // the provider.
                if (nFailedCount <= m_policySettingsEngine.SdkApi_NumberOfAllowedApiProvidedCredentialFailures) {
                    UserCredentials uc = null;
                    if (m_CredentialProvider != null) {
                        uc = m_CredentialProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API);
                    }

                    // The provider can return null here; that is logged as no credentials and
                    // gives false.
                    if (uc == null) {
                        bCredentialsPopulated = false;
                        sReason = "no credentails from API";
                    } else if (uc.isCredentialEmpty() == false) {
                        bCredentialsPopulated = true;
                    } else {
                        sReason = "empty credentails from API";
                        bCredentialsPopulated = false;
                    }
                    if (uc != null) {
                        uc.clearPassword();
                    }
                } else {
                    bCredentialsPopulated = false;
                    sReason = "Already a credential failure encountered and deployed filtering";
                }

                MNDLog.i("MNDLOG_JAVA_WIFI", "[IsValidCredentialsSuppliedByAPI][POST_WIFI_CREDENTIALS] ApiProvidedCredentialFailures pref = " + nFailedCount + " Desc:" + sReason);

            }

            MNDLog.i("MNDLOG_JAVA_WIFI", "IsCredentialsPopulated - for credential type " + type.name() + " returning " + bCredentialsPopulated);
        }

        return bCredentialsPopulated;
    }
}
