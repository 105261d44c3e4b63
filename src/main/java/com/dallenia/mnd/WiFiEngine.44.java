package com.dallenia.mnd;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.text.format.Time;
import com.dallenia.analytics.Data.RSSIHistogram;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
    private String m_sLastConnectedSSID;
    private String m_sLastConnectedBSSID;
    private long m_nScanIterationCount;
    private long m_nScanResultCount;
    private Boolean m_bWaitingForAutoScan = false;
	private int m_nScansNeededForAPAdd;
	private int m_nSecondsNeededForCarrierAPAdd;
	private boolean m_bEnforceSecondsNeededForCarrierAPAdd;
    private int m_nScansNeededForAPRemove;
    private RSSIHistogram m_RssiHistogram = new RSSIHistogram();
    /**
     * Tracked APs keyed by BSSID. Each holds the scan index used to debounce added and removed
     * events.
     */
    Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();
    /**
     * BSSIDs seen for each SSID. New BSSIDs are appended when first tracked.
     */
    Map <String, Collection<String>> m_SSIDBSSIDMap = new HashMap<String, Collection<String>>();
    Map<String, WagType> m_WAGssidLookUp = new HashMap<String, WagType> ();
    /**
     * Guards m_WAGssidLookUp, which is cleared under this lock.
     */
    private Object m_WAGssidLookUpLock;
    private int m_WagScanIterationCount;
    private Boolean m_bDeviceSelected;
    private Time m_lastScanResultsReceivedTime;

    /**
     * Turns one scan list into tracked BSSID state and accesspointnotify or networknotify events.
     * nTop is the ceiling for each entry's scan index. The add and remove thresholds set how many
     * scans an AP must appear in, or be missing from, before an event is sent.
     */
    private void ProcessNWDScanResultListAndCreateNetworkEvents( NWDScanResult[] networklist, int nTop )
    {
        // A null or empty list changes nothing. No entry ages, so absent APs are not counted as
        // missed.
        if( networklist == null )
        {
            MNDLog.e( "MNDLOG_JAVA_WIFI", "[NWD-453] ProcessNWDScanResultListAndCreateNetworkEvents(), networklist is null" );
            return;
        }

        if( networklist.length == 0 )
        {
            MNDLog.e( "MNDLOG_JAVA_WIFI", "[NWD-453] ProcessNWDScanResultListAndCreateNetworkEvents(), networklist.length = 0" );
            return;
        }


        // Scan lists are processed only while a device is selected. Otherwise the list is at most
        // logged.
        if(m_bDeviceSelected) {
            // Only a scan result that answers an awaited auto scan is counted, and the wait flag
            // is cleared.
            if (m_bWaitingForAutoScan) {
                m_nScanResultCount++;
                m_bWaitingForAutoScan = false;
            }

            m_lastScanResultsReceivedTime.setToNow();

            // The post-increment clears the WAG lookup on the call that finds the counter at 9, so
            // it is cleared once every tenth processed scan and then the counter restarts at 0.
            if (m_WagScanIterationCount++ > 8) {
                MNDLog.v("MNDLOG_JAVA_WAG_SDK", "Reseting m_WagScanIterationCount and clearing m_WAGssidLookUp");
                synchronized (m_WAGssidLookUpLock) {
                    m_WAGssidLookUp.clear();
                }
                m_WagScanIterationCount = 0;
            }
            MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Handling ScanResult Notification m_nScanResultCount = " + m_nScanResultCount + " m_nScanIterationCount = " + m_nScanIterationCount + " m_bWaitingForAutoScan set to " + m_bWaitingForAutoScan);
            int n;
            String sKey;
            // This snapshot is taken before any entry is updated with this scan. The update branch
            // below uses it as the previous RSSI and security.
            Map<String, ScanResult> SSIDListNetworkInfoMapOrig = new HashMap<String, ScanResult>();
            for (Enumeration<String> strEnum3 = Collections.enumeration(m_BSSIDListMap.keySet()); strEnum3.hasMoreElements(); ) {
                sKey = strEnum3.nextElement();
                ScanResult sr = m_BSSIDListMap.get(sKey).ScanResult();
                MNDLog.i("MNDLOG_JAVA_WIFI", "BSSID_Tracking Copying to SSIDListNetworkInfoMapOrig key = " + sKey);
                SSIDListNetworkInfoMapOrig.put(sKey, sr);
            }
            // Every tracked BSSID loses one point per scan, floored at 0. Entries seen again in
            // this list win it back below. Entries that are missing keep sinking toward the
            // removal or drop thresholds checked in the event loop.
            for (Enumeration<String> strEnum = Collections.enumeration(m_BSSIDListMap.keySet()); strEnum.hasMoreElements(); ) {
                sKey = strEnum.nextElement();
                int n2 = m_BSSIDListMap.get(sKey).ScanIndex();
                m_BSSIDListMap.get(sKey).setScanIndex(n2 - 1 > 0 ? n2 - 1 : 0);
            }
            for (n = 0; n < networklist.length; n++) {
                ScanResult thisScanResult = networklist[n].ScanResult();
                if (thisScanResult != null) {
                    String ssid = thisScanResult.SSID;
                    if (ssid != null) {
                        if (ssid.isEmpty()) {
                            MNDLog.v("MNDLOG_JAVA_WIFI", "SSID for index " + n + " is invalid!");
                        } else {
                            sKey = thisScanResult.BSSID;
                            if (sKey == null) {
                                MNDLog.v("MNDLOG_JAVA_WIFI", "BSSID corresponding to SSID(" + ssid + ") is invalid!");
                            } else if (sKey.isEmpty()) {
                                MNDLog.v("MNDLOG_JAVA_WIFI", "BSSID corresponding to SSID(" + ssid + ") is invalid!");
                            } else {
                                NWDScanResult thisNWDScanResultWithNoPriority = networklist[n];
                                NWDScanResult thisNWDScanResultWithPriority = UpdateScanListWithProfilePriorityandType(thisNWDScanResultWithNoPriority);
                                NWDScanResult thisNWDScanResult = m_BSSIDListMap.get(sKey);
                                if (thisNWDScanResult != null) {
                                    thisNWDScanResult.updateScanResult(thisScanResult);
                                    int nScans = thisNWDScanResult.ScanIndex(); // Maintain scan count from previous iteration
                                    thisNWDScanResult.updateNWDScanResult(thisNWDScanResultWithPriority);
                                    // Existing entries were already lowered by one above, so
                                    // adding 2 gives a net gain of one per scan in which the BSSID
                                    // is seen, capped at nTop. With nTop = 10, remove = 3 and add
                                    // = 2: a new AP enters at 1, drops to 0 next scan and is seen
                                    // again, so 0 + 2 = 2 and it is added. When add is 1, an entry
                                    // at 0 gets 1 instead of 2, so it lands exactly on the add
                                    // index rather than skipping past it.
                                    thisNWDScanResult.setScanIndex((nScans == 0) && m_nScansNeededForAPAdd == 1 ? 1 : (nScans + 2) > nTop ? nTop : (nScans + 2));
                                    Collection<String> bssids = m_SSIDBSSIDMap.get(ssid);
                                    if (bssids == null)
                                        MNDLog.w("MNDLOG_JAVA_WIFI", "BSSID_Tracking m_SSIDBSSIDMap is null for SSID  = " + ssid);
                                    if (networklist[n].IsBlackListed()) {
                                        if (thisNWDScanResult.IsBlackListed()) {
                                            MNDLog.i("MNDLOG_JAVA_WIFI", "BSSID_Tracking m_BSSIDListMap.get(" + sKey + ") is Blacklisted[" + thisNWDScanResult.ScanResult().SSID + "::" + thisNWDScanResult.ScanResult().BSSID + "]");
                                        } else {
                                            MNDLog.i("MNDLOG_JAVA_WIFI", "BSSID_Tracking [NWD_42_Failed] m_BSSIDListMap.get(" + sKey + ") is NOT Blacklisted[" + thisNWDScanResult.ScanResult().SSID + "::" + thisNWDScanResult.ScanResult().BSSID + "]");
                                        }
                                    }

                                } else {
                                    // A newly seen BSSID starts at scan index 1. Its entry time is
                                    // what the carrier add delay is measured from.
                                    networklist[n].setScanIndex(1);
                                    networklist[n].setTimeEntered(System.currentTimeMillis());
                                    m_BSSIDListMap.put(sKey, networklist[n]);

                                    Collection<String> bssids = m_SSIDBSSIDMap.get(ssid);
                                    if (bssids == null) {
                                        bssids = (Collection<String>) new ArrayList<String>();
                                        m_SSIDBSSIDMap.put(ssid, bssids); // Start a new BSSID list for this SSID
                                        MNDLog.i("MNDLOG_JAVA_WIFI", "BSSID_Tracking m_SSIDBSSIDMap ArrayList created for SSID  = " + ssid);
                                    }
                                    bssids.add(sKey);

                                    MNDLog.i("MNDLOG_JAVA_WIFI", "BSSID_Tracking New key ADDED = " + sKey);
                                    MNDLog.i("MNDLOG_JAVA_WIFI", "BSSID_Tracking SSID Parsed = " + ssid);
                                    // This is the entry just stored, networklist[n], and it
                                    // receives the profile priority and type looked up above.
                                    NWDScanResult newNWDScanResult = m_BSSIDListMap.get(sKey);
                                    if (newNWDScanResult != null) {
                                        newNWDScanResult.updateNWDScanResult(thisNWDScanResultWithPriority);
                                    }
                                }

                                if (IsCarrierNetwork(ssid)) {
                                    MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_8404] AP: " + ssid + ":" + sKey + " Count set to " + m_BSSIDListMap.get(sKey).ScanIndex() + " is a carrier profile ");
                                }
                                else if (DoesPreferencesContainResidualProfile(UtilityFuncs.removeEnclosingQuotes(ssid))) {
                                    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD-1295] AP: " + ssid + ":" + sKey + " Count set to " + m_BSSIDListMap.get(sKey).ScanIndex() + " is a residual carrier profile ");
                                }
                            }
                        }
                    } else {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "SSID for index " + n + " is invalid!");
                    }
                }
            }

            String sDebug = "";
            // The key set must not change structurally while this enumeration runs. Removals are
            // therefore only collected in removeArr and applied after all events are sent.
            Enumeration<String> strEnum2 = Collections.enumeration(m_BSSIDListMap.keySet());
            ArrayList<String> removeArr = new ArrayList<String>();
            String sSSIDConnected = "";
            String sBSSIDConnected = "";
            // The connected SSID and BSSID shield that AP from removal and route its changes to
            // networknotify. An empty value falls back to the last connected one.
            if (1 == IsConnected(m_service)) {
                sSSIDConnected = getCurrentSSID(m_service.getApplicationContext());
                sBSSIDConnected = getCurrentBSSID(m_service.getApplicationContext());

                if (sSSIDConnected.length() == 0) {
                    sSSIDConnected = m_sLastConnectedSSID;
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[STATE_MISMATCH] 'accesspointnotify:updated' Reporting null SSID when Connectivity State is CONNECTED. Using " + m_sLastConnectedSSID);
                }
                if (sBSSIDConnected.length() == 0) {
                    sBSSIDConnected = m_sLastConnectedBSSID;
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[STATE_MISMATCH] 'accesspointnotify:updated' Reporting null BSSID when Connectivity State is CONNECTED. Using " + m_sLastConnectedBSSID);
                }
            }

            ArrayList<CSEvent> netowrkeventlist = new ArrayList<CSEvent>();

            while (strEnum2.hasMoreElements()) {
                sKey = strEnum2.nextElement();
                NWDScanResult nwdScanResultForKey = m_BSSIDListMap.get(sKey);
                if (nwdScanResultForKey != null) {
                    ScanResult scanResultForKey = nwdScanResultForKey.ScanResult();
                    if (scanResultForKey != null) {
                        if (!sKey.contentEquals(scanResultForKey.BSSID)) {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "Warning: Process Scan Results: skey != m_BSSIDListMap.get(sKey).AndroidScanResult.BSSID.  sKey = " + sKey + " AndroidScanResult.BSSID = " + scanResultForKey.BSSID);
                        }
                        int scanIndexForKey = nwdScanResultForKey.ScanIndex();
                        // The removal index is tested before the add index, so removal wins if
                        // nTop - remove equals add. With nTop = 10 and remove = 3, an added AP
                        // sits at 10 and is removed when it reaches 7, after three consecutive
                        // scans without it.
                        if (scanIndexForKey == (nTop - m_nScansNeededForAPRemove)) {
                            if ((TextUtils.equals(scanResultForKey.SSID, sSSIDConnected)) && (TextUtils.equals(scanResultForKey.BSSID, sBSSIDConnected))) {
                                MNDLog.w("MNDLOG_JAVA_WIFI", "ProcessNWDScanResultListAndCreateNetworkEvents(), skipping accesspointnotify:removed for connected network (SSID=" + sSSIDConnected + ", BSSID=" + sBSSIDConnected + "), setting nwdScanResultForKey.ScanIndex to nTop");
                                // The connected AP is never reported as removed here. Resetting it
                                // to nTop means it must be missed for the full removal count again
                                // before it is checked next.
                                nwdScanResultForKey.setScanIndex(nTop);
                            } else {
                                MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- _MND_2543_ Removed " + sKey + " and sending NETWORK_REMOVED notification" + " (" + "0" + ") ");
                                sDebug += "\n";
                                if (IsCarrierNetwork(scanResultForKey.SSID)) sDebug += "[MND_8404]";
                                sDebug += "AP Removed : " + sKey + "   SSID = " + scanResultForKey.SSID + "\n";

                                removeArr.add(sKey);

                                CSEvent apnotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                                apnotify.SetFromJava();
                                apnotify.SetModule("smwifi");
                                apnotify.SetSourcingModule("smwifi");
                                apnotify.SetOriginalModule("smwifi");
                                apnotify.SetCommand("accesspointnotify");
                                apnotify.SetString("notifytype", "removed");
                                apnotify.SetString("ssid", scanResultForKey.SSID);
                                apnotify.SetInt("wagaggregatortype",nwdScanResultForKey.getWagType().ordinal());
                                apnotify.SetBool("blacklisted", nwdScanResultForKey.IsBlackListed());
                                apnotify.SetString("bssid", sKey);
                                apnotify.SetString("rssi", Integer.toString(scanResultForKey.level));
                                apnotify.SetString("security", scanResultForKey.capabilities);
                                apnotify.SetInt("priority", nwdScanResultForKey.MappedWiFiProfileInfo().Priority());
                                String sprofiletype = NetWiseConstants.ProfileType.GetDescription(nwdScanResultForKey.MappedWiFiProfileInfo().Type());
                                apnotify.SetString("profiletype", sprofiletype);
                                apnotify.SetError(0);
                                Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("removed", nwdScanResultForKey);
                                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][accesspointnotify:removed] Executing SendEvent for command = " + apnotify.GetCommand() + " notifytype = removed SSID = " + scanResultForKey.SSID + " BSSID = " + sKey);
                                // Removed events go out at once, in map order, before the sorted
                                // list of added and updated events is sent.
                                SendEvent(apnotify);
                            }
                        } else if (scanIndexForKey == m_nScansNeededForAPAdd) {
                            boolean bDelay = false;
                            if (m_bEnforceSecondsNeededForCarrierAPAdd && IsCarrierNetwork(scanResultForKey.SSID)) {
                                final long TimeDiff = (System.currentTimeMillis() - nwdScanResultForKey.TimeEntered());
                                // The seconds setting is turned into milliseconds, e.g. 30 becomes
                                // 30000, and compared against the time since the BSSID was first
                                // entered.
                                if (TimeDiff < (m_nSecondsNeededForCarrierAPAdd * 1000)) {
                                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8404] Skipping adding Carrier AP: " + scanResultForKey.SSID + ":" + scanResultForKey.BSSID + " TimeDiff = " + TimeDiff);
                                    bDelay = true;
                                    // One below the add index, so a carrier AP seen again next
                                    // scan returns to the add index and the time check repeats. If
                                    // it is missed instead, it keeps sinking and may be dropped
                                    // without ever being reported.
                                    nwdScanResultForKey.setScanIndex(scanIndexForKey - 1);
                                }
                            } else if (DoesPreferencesContainResidualProfile(UtilityFuncs.removeEnclosingQuotes(scanResultForKey.SSID))) {
                                MNDLog.i("MNDLOG_JAVA_WIFI", "[BSSID_Tracking_NWD-1295] adding residual Carrier AP: " + scanResultForKey.SSID + ":" + scanResultForKey.BSSID);
                            }

                            if (!bDelay) {
                                sDebug += "\n";
                                if (IsCarrierNetwork(scanResultForKey.SSID)) sDebug += "[MND_8404]";
                                sDebug += "AP Added : " + sKey + "   SSID = " + scanResultForKey.SSID + "\n";

                                // Jumping to nTop right after the add stops the AP from matching
                                // the add index again on later scans. It also starts the removal
                                // countdown from the top.
                                nwdScanResultForKey.setScanIndex(nTop);
                                CSEvent apnotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                                apnotify.SetFromJava();
                                apnotify.SetModule("smwifi");
                                apnotify.SetSourcingModule("smwifi");
                                apnotify.SetOriginalModule("smwifi");
                                apnotify.SetCommand("accesspointnotify");
                                apnotify.SetString("notifytype", "added");
                                apnotify.SetString("ssid", scanResultForKey.SSID);
                                apnotify.SetInt("wagaggregatortype",nwdScanResultForKey.getWagType().ordinal());
                                apnotify.SetBool("blacklisted", nwdScanResultForKey.IsBlackListed());
                                apnotify.SetString("bssid", sKey);
                                apnotify.SetString("rssi", Integer.toString(scanResultForKey.level));
                                apnotify.SetString("security", scanResultForKey.capabilities);
                                apnotify.SetInt("priority", nwdScanResultForKey.MappedWiFiProfileInfo().Priority());
                                String sprofiletype = NetWiseConstants.ProfileType.GetDescription(nwdScanResultForKey.MappedWiFiProfileInfo().Type());
                                apnotify.SetString("profiletype", sprofiletype);
                                apnotify.SetError(0);
                                Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("added", nwdScanResultForKey);
                                // Queued here; sent after sorting by priority and RSSI
                                netowrkeventlist.add(apnotify);
                                MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI_BEFORE_SORT][accesspointnotify:added]" + " for command = " + apnotify.GetCommand() + " ,notifytype = added " + ",SSID = " + scanResultForKey.SSID  + ",BSSID = " + sKey +",blacklisted =" +apnotify.GetBool("blacklisted"));
                            }
                        } else if (scanIndexForKey <= 0) {
                            // Entries that reached 0 without ever hitting the add index, such as
                            // an AP seen only once, are dropped quietly with no removed event.
                            removeArr.add(sKey);
                        } else if (scanIndexForKey > (m_nScansNeededForAPAdd + 1)) {
                            ScanResult sr_old = SSIDListNetworkInfoMapOrig.get(sKey);
                            if (sr_old != null && (!sr_old.equals(scanResultForKey))) {
                                String sOldSecurity = SSIDListNetworkInfoMapOrig.get(sKey).capabilities;
                                int nRSSIold = SSIDListNetworkInfoMapOrig.get(sKey).level;
                                int nRSSInew = scanResultForKey.level;
                                // An invalid RSSI is replaced by the known error value
                                if(RSSIItem.isInvalidWLANRSSIValue(nRSSInew)){
                                    nRSSInew = RSSIItem.DEFAULT_ERROR.RSSI_FROM_SCANRESULT.value();
                                }
                                Boolean bSkip = false;
                                // The update is suppressed only when the security string and the
                                // RSSI are both unchanged. Any RSSI difference of 1 or more counts
                                // as a change. An invalid new RSSI is compared after being
                                // replaced by the error value.
                                if (sOldSecurity.contentEquals(scanResultForKey.capabilities) && (Math.abs(nRSSIold - nRSSInew) < 1))
                                    bSkip = true;

                                if (!bSkip) {
                                    // For the connected AP, an RSSI or security change is queued
                                    // as a networknotify rather than an accesspointnotify update.
                                    if ((scanResultForKey.SSID.contentEquals(sSSIDConnected)) && (scanResultForKey.BSSID.contentEquals(sBSSIDConnected))) //if changed AP is connected AP then queue networknotify
                                    {
                                        CSEvent rssinotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                                        rssinotify.SetFromJava();
                                        rssinotify.SetModule("smwifi");

                                        if (IsSendEventAllowedForSSID(sSSIDConnected, NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API, true))
                                            rssinotify.SetCommand("networknotify");
                                        else
                                            rssinotify.SetCommand("networknotify_unknown");
                                        rssinotify.SetInt("wagaggregatortype",nwdScanResultForKey.getWagType().ordinal());
										rssinotify.SetBool("blacklisted", nwdScanResultForKey.IsBlackListed());
                                        rssinotify.SetInt("rssi", nRSSInew);
                                        rssinotify.SetString("ssid", sSSIDConnected);
                                        rssinotify.SetString("bssid", sBSSIDConnected);
                                        rssinotify.SetInt("priority", nwdScanResultForKey.MappedWiFiProfileInfo().Priority());
                                        String sprofiletype = NetWiseConstants.ProfileType.GetDescription(nwdScanResultForKey.MappedWiFiProfileInfo().Type());
                                        rssinotify.SetString("profiletype", sprofiletype);
                                        rssinotify.SetError(0);
                                        Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("networknotify", nwdScanResultForKey);
                                        // Only events that pass the validity check feed the RSSI
                                        // histogram and are queued.
                                        if (IsNetworkInfoValid(rssinotify)) {
                                            MNDLog.d("MNDLOG_JAVA_WIFI", "[networknotify][NWD_2166] RSSI = " + nRSSInew);
                                            m_RssiHistogram.AddRssi(nRSSInew);
                                            netowrkeventlist.add(rssinotify);
                                            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI_BEFORE_SORT][accesspointnotify:rssinotify]" + " for command = " + rssinotify.GetCommand() + " ,sSSIDConnected = " + sSSIDConnected + " ,BSSIDConnected = " + sBSSIDConnected + " ,RSSI = " + nRSSInew  +",blacklisted = "+ rssinotify.GetBool("blacklisted"));
                                        } else {
                                            MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][accesspointnotify:networknotify] Skipping SendEvent() - IsNetworkInfoValid() returns false.");
                                        }
                                    } else {
                                        sDebug += "\n";
                                        if (IsCarrierNetwork(scanResultForKey.SSID)) sDebug += "[MND_8404]";
                                        sDebug += "AP Updated : " + sKey + "   SSID = " + scanResultForKey.SSID + "\n";

                                        CSEvent apnotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                                        apnotify.SetFromJava();
                                        apnotify.SetModule("smwifi");
                                        apnotify.SetSourcingModule("smwifi");
                                        apnotify.SetOriginalModule("smwifi");
                                        apnotify.SetCommand("accesspointnotify");
                                        apnotify.SetString("notifytype", "updated");
                                        apnotify.SetString("ssid", scanResultForKey.SSID);
                                        apnotify.SetString("bssid", scanResultForKey.BSSID);
                                        apnotify.SetInt("wagaggregatortype", nwdScanResultForKey.getWagType().ordinal());
                                        apnotify.SetBool("blacklisted", nwdScanResultForKey.IsBlackListed());
                                        apnotify.SetInt("priority", nwdScanResultForKey.MappedWiFiProfileInfo().Priority());
                                        String sprofiletype = NetWiseConstants.ProfileType.GetDescription(nwdScanResultForKey.MappedWiFiProfileInfo().Type());
                                        apnotify.SetString("profiletype", sprofiletype);
                                        sDebug += "RSSI: " + nRSSIold + " --> " + nRSSInew;
                                        // Updated events always carry the RSSI. Security is
                                        // included only when it changed.
                                        apnotify.SetString("rssi", Integer.toString(nRSSInew));

                                        String newNWDScanResultSecurity = scanResultForKey.capabilities;
                                        if (!sOldSecurity.contentEquals(newNWDScanResultSecurity)) {
                                            sDebug += "Security: " + sOldSecurity + " --> " + newNWDScanResultSecurity;
                                            apnotify.SetString("security", newNWDScanResultSecurity);
                                        }
                                        sDebug += "\n";
                                        apnotify.SetError(0);
                                        Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("updated", nwdScanResultForKey);
                                        MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI_BEFORE_SORT][accesspointnotify:updated] Adding To List To Sort for command = " + apnotify.GetCommand() + " notifytype = updated SSID = " + scanResultForKey.SSID + " BSSID = " + scanResultForKey.BSSID  +",blacklisted = "+ apnotify.GetBool("blacklisted"));
                                        netowrkeventlist.add(apnotify);
                                    }
                                }//if not same rssi
                                else
                                {
                                    MNDLog.i("MNDLOG_JAVA_WIFI", "Skipping 'Update' <not meeting minimal RSSI Change >for BSSID_Tracking m_BSSIDListMap key = " + sKey + ", value = " + m_BSSIDListMap.get(sKey) + ", scanIndexForKey = " + scanIndexForKey + ", m_nScansNeededForAPAdd = " + m_nScansNeededForAPAdd + ", nTop = " + nTop);

                                }
                            } else {
                                MNDLog.i("MNDLOG_JAVA_WIFI", "Skipping 'Update' for BSSID_Tracking m_BSSIDListMap key = " + sKey + ", value = " + m_BSSIDListMap.get(sKey) + ", scanIndexForKey = " + scanIndexForKey + ", m_nScansNeededForAPAdd = " + m_nScansNeededForAPAdd + ", nTop = " + nTop);
                            }
                        }

                        MNDLog.i("MNDLOG_JAVA_WIFI", "BSSID_Tracking m_BSSIDListMap key = " + sKey + ", value = " + m_BSSIDListMap.get(sKey) + ", scanIndexForKey = " + scanIndexForKey + ", m_nScansNeededForAPAdd = " + m_nScansNeededForAPAdd + ", nTop = " + nTop);
                    }
                }
            }
            // Send the queued events ordered by priority and RSSI
            ordernetworkeventsbypriorityandrssi(netowrkeventlist);
            for (n = 0; n < netowrkeventlist.size(); n++) {
                CSEvent networkevent = netowrkeventlist.get(n);
                final String command = networkevent.GetCommand();
                String notifytype = networkevent.GetString("notifytype");
                final String ssid = networkevent.GetString("ssid");
                final String bssid = networkevent.GetString("bssid");
                final int priority = networkevent.GetInt("priority");
                final String profiletype = networkevent.GetString("profiletype");
                final boolean bBlacklisted = networkevent.GetBool("blacklisted");
                // An RSSI of 0, or an event without one, is logged as the default error RSSI.
                int nRSSI = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
                if (networkevent.GetCommand().contentEquals("networknotify")) {
                    notifytype = "rssinotify"; //No notifytype for RSSI updates
                    nRSSI = networkevent.GetInt("rssi");
                    if (nRSSI == 0)
                        nRSSI = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();

                } else {
                    String sRssi = networkevent.GetString("rssi");
                    if (sRssi.length() > 0) {
                        nRSSI = Integer.parseInt(sRssi);
                        if (nRSSI == 0)
                            nRSSI = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
                    }
                }
                MNDLog.i("MNDLOG_JAVA_WIFI", "[SMEVENT][NWD_SORT_PRIORITY_RSSI_SORTED][" + command + ":" + notifytype + "] Executing SendEvent SSID = " + ssid + " BSSID = " + bssid + ",blacklisted = " + bBlacklisted + ",rssi = " + nRSSI + ",Priority = " + priority + ", ProfileType = " + profiletype);

                SendEvent(networkevent);
            }

            if (sDebug.length() > 0) {
                sDebug = "Auto Scan Changes:\n" + sDebug;
                MNDLog.v("MNDLOG_JAVA_WIFI", sDebug);
            }

            // Entries leave the map only after their removed events have been built from them.
            while (removeArr.size() > 0) {
                m_BSSIDListMap.remove(removeArr.get(0));
                removeArr.remove(0);
            }
        }else if( IsActiveModeEnabled() )
		{
			MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_ Skipping ScanResult Notification as m_bWaitingForAutoScan = " + m_bWaitingForAutoScan + " m_bDeviceSelected = " + m_bDeviceSelected);
		}
    }

}
