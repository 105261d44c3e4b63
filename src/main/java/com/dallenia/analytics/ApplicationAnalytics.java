/*
 * Tracks how many bytes each configured application sends and receives, stores the running figures
 * in shared preferences, and reports them as "appinfonotify" events. Initialize reads the
 * semicolon-separated package list from the policy settings, maps installed packages to UIDs, and
 * restores each one's saved 2G/3G/4G summary into m_RxTxNetworkFamilyMap. PollAppInfoData reads
 * per-UID counters and stores the growth since the last poll as an accumulated delta; on mobile it
 * also adds that growth to the current network-family bucket. CacheAppInfoData snapshots these
 * figures per technology, and a queued report message sends the snapshots, subtracts what was
 * sent, and clears the buckets and cache. Poll, cache and report all hold m_RxTxLock, and most
 * public entry points do nothing until Initialize has run.
 */
package com.dallenia.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dallenia.analytics.Data.ApplicationDataUsageRecord;
import com.dallenia.analytics.Data.RxTxData;
import com.dallenia.analytics.Data.WWANRxTxBytesSummary;
import com.dallenia.mnd.ApplicationMonitor;
import com.dallenia.mnd.NetworkStatistics;
import com.dallenia.mnd.PolicySettingsEngine;
import com.dallenia.mnd.WWANEngine;
import com.dallenia.mnd.WiFiEngine;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * m_context, m_wrapper, m_handler, m_RxTxLock, m_bStopped and QueueUpdates are used without being
 * declared in this class, so they come from the AnalyticsDataEngine hierarchy; the Update*
 * callbacks only queue messages, and the work happens later in HandleMessage.
 */
public class ApplicationAnalytics extends AnalyticsDataEngine {

    private static final String TAG = "MNDLOG_JAVA_APP_ANLYTCS";

    /**
     * Package names from the policy list in the order Initialize builds them, including packages
     * that are not installed; polling, caching and reporting all walk this list but act only on
     * names that also appear in m_PackageAndUIDmap.
     */
    private ArrayList<String> m_PackageListForDataUsageTracking = new ArrayList<String>();
    // Installed tracked packages and their UIDs.
    private Map<String, Integer> m_PackageAndUIDmap = new HashMap<String, Integer>();
    // Cached usage records per package, keyed by technology type.
    private Map<String, SparseArray<ApplicationDataUsageRecord>> m_AppDataUsageCache
            = new HashMap<String, SparseArray<ApplicationDataUsageRecord>>();
    
    /**
     * Initialize reads its fields without a null check, so a non-null engine must be passed there.
     */
    private PolicySettingsEngine m_PolicySettingsEngine = null;
    
    /**
     * Current and previous foreground package; Initialize sets both to the same value, and each
     * FOREGROUND_APP_STATE_EVENT shifts current into previous before storing the new name.
     */
    private String m_ForegroundApp;
    private String m_LastForegroundApp;

    /**
     * 0, 1 and 2 select the 2G, 3G and 4G buckets (see NetworkFamilyTypeToString); -1, or any
     * other value, means unknown and sends usage to the default branch of
     * AddToDataUsageSummaryByNetworkType.
     */
    private int m_nNetworkTypeFamily = -1;
    /**
     * A ConnectivityManager type, or -1; only UpdateConnectedTechnology writes a non-negative
     * value here, and it never sets it back to -1 on its own.
     */
    private int m_nConnectedTechnology = -1;
    /**
     * Set from each analytics event (Wi-Fi or mobile) and cleared to -1 after every report; while
     * -1, caching and reporting fall back to m_nConnectedTechnology.
     */
    private int m_nLastConnectedTechnology = -1;

    /**
     * Both IDs come from the arg1/arg2 of the last analytics event, are copied into each report
     * event, and go back to -1 once the report pass ends.
     */
    private int m_nSessionId = -1;
    private int m_nLocationSessionId = -1;

    /**
     * Gates PollAppInfoData, CacheAppInfoData, UpdateSALEvents and reportCaptivePortalAnalytics;
     * only the end of Initialize sets it, and Stop clears it.
     */
    private boolean m_bInitialized = false;

    /**
     * Reflects the last UpdateConnectedTechnology call: true only when Wi-Fi and mobile were both
     * up at that time.
     */
    public boolean IsMoreThanOneTechnologyConnected() {
        return m_bMoreThanOneTechnologyConnected;
    }

    private boolean m_bMoreThanOneTechnologyConnected = false;
    
    // SharedPreference Keys
    private static final String DATAUSAGE = "datausage";
    /**
     * Key prefix for the per-package 2G/3G/4G summary, stored as "datausagesummary_<package>" with
     * eight numeric fields.
     */
    private static final String DATAUSAGE_SUMMARY = "datausagesummary";
    /**
     * Used both to build keys and to separate values; only values are ever split, so package names
     * may contain it without harm.
     */
    private static final String DATAUSAGE_DELIMITER = "_";

    /**
     * Message codes handled by HandleMessage on this object's own queue; the report code is posted
     * to m_handler from the analytics path.
     */
    private static final int REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS = 100;
    /**
     * Posted again every 1000 ms by its own handler case while the network family is known.
     */
    private static final int TOGGLE_SERVICE_STATE_BETWEEN_3G_LTE = 999;
    /**
     * Stored in msg.what by UpdateSALEvents callers and carried in arg1 of the SAL_DATA_EVENT that
     * HandleMessage receives.
     */
    private static final int SAL_EVENT_RXTX_ANALYTICS_EVENT = 103;
    public static final int SAL_EVENT_LOCATION_ANALYTICS_EVENT = 104;
    public static final int SAL_EVENT_WWAN_SERVICE_STATE_CHANGE_NOTIFY = 105;
    public static final int SAL_EVENT_CONNECTIVITY_CHANGE_NOTIFY = 106;
    
    /**
     * Only lets HandleMessage process messages again; m_bInitialized stays false after Stop until
     * Initialize runs, so polling and caching remain disabled.
     */
    public void Start() {
        MNDLog.d(TAG, "ENTER Start");
        m_bStopped = false;
    }
    
    /**
     * Clears the connection and foreground state but keeps the tracking list, UID map, saved
     * summaries and cache, so a later Initialize and Start resume from the stored figures.
     */
    public void Stop() {
        MNDLog.d(TAG, "ENTER Stop");
        m_bInitialized = false;
        m_ForegroundApp = "";
        m_LastForegroundApp = "";
        m_nNetworkTypeFamily = -1;
        
        m_nLastConnectedTechnology = -1;
        m_nConnectedTechnology = -1;
        // Note: do not clear m_PackageListForDataUsageTracking
        MNDLog.d(TAG, "[NWD_2889][Stop] m_nLastConnectedTechnology is " + m_nConnectedTechnology);
        
        // From here on HandleMessage drops every message, including a report that is already
        // queued.
        m_bStopped = true;
    }

    public String GetForegroundApp() {
        return m_ForegroundApp;
    }
    
    /**
     * Any integer is accepted; values outside 0 to 2 are treated as unknown when usage is
     * bucketed, and a repeated value is ignored without logging.
     */
    public void SetNetworkTypeFamily(int nNetworkTypeFamily) {
        if (nNetworkTypeFamily != m_nNetworkTypeFamily) {
            m_nNetworkTypeFamily = nNetworkTypeFamily;
            MNDLog.d(TAG, "[NWD_655] ENTER SetNetworkTypeFamily m_nNetworkTypeFamily set to " + nNetworkTypeFamily);
        }
    }
    
    /**
     * Must run before polling, caching or event handling, because those paths return early until
     * m_bInitialized is set at the end. m_context is stored before the foreground lookup and
     * UpdateConnectedTechnology, which both need it.
     */
    public void Initialize(ISMEventEngineWrapper wrapper, Context context, PolicySettingsEngine settingsengine) {
        MNDLog.d(TAG, "ENTER Initialize- [NWD-655] Executing UpdateConnectedTechnology()");
        // The family is reset to unknown first, so if both Wi-Fi and mobile are up, the
        // UpdateConnectedTechnology call below cannot choose mobile and leaves the connected
        // technology at -1.
        m_nNetworkTypeFamily = -1;
        m_nLastConnectedTechnology = -1;
        m_nConnectedTechnology = -1;
        // Only this list is cleared; the UID map and summary map keep entries from earlier runs,
        // and put() below overwrites them for packages that are still listed.
        m_PackageListForDataUsageTracking.clear();
        m_wrapper = wrapper;
        m_context = context;
        m_PolicySettingsEngine = settingsengine;

        m_ForegroundApp = "";
        m_LastForegroundApp = "";

        m_ForegroundApp = ApplicationMonitor.getCurrentForegroundTaskPackageNameWithINTERNETPermission(m_context);
        m_LastForegroundApp = m_ForegroundApp;
        UpdateConnectedTechnology();
        // Starts the last connected technology equal to the current one, so a report issued before
        // any analytics event still has a technology to use.
        m_nLastConnectedTechnology = m_nConnectedTechnology;
        
        // With reporting disabled the list stays empty, and
        // AccumulateDataUsageForTrackedApplications then does nothing because it checks the list
        // size.
        if (m_PolicySettingsEngine.m_bEnableDataUsageReportingForTrackedApps
                == true) {
            // fill in m_PackageListForDataUsageTracking with data from
            // PolicySettingsEngine
            String sVal = m_PolicySettingsEngine.m_AndroidPackageList;
            if (sVal != null && sVal.length() > 0) {
                // String.split drops trailing empty strings, so "a.b;;c.d;" gives ["a.b", "",
                // "c.d"]; the empty middle entry is skipped by the length check below.
                String[] packagestotrackdata = sVal.split(";");
                // Only installed packages advance nIndex, so each new name is inserted at the end
                // of the installed block. For "x;a;y;b" with x and y missing, the list becomes [a,
                // b, y, x]: installed names in policy order, then the missing ones in reverse
                // order.
                int nIndex = 0;
                for (int i = 0; i < packagestotrackdata.length; i++) {
                    if (null != packagestotrackdata[i]) {
                        MNDLog.d(TAG, "Initialize- packagestotrackdata[i] is "
                                + packagestotrackdata[i]);
                        if (packagestotrackdata[i].length() > 0) {
                            String packagename = packagestotrackdata[i];
                            m_PackageListForDataUsageTracking.add(nIndex,
                                    packagename);
                            // GetApplicationUIDFromPackageName returns -1 for a package that is
                            // not installed, which fails the positive check.
                            int nUID = GetApplicationUIDFromPackageName(packagename);
                            if (nUID > 0) {
                                // Package is installed: remember its UID.
                                MNDLog.d(TAG, "Initialize- packagename is "
                                        + packagename + " UID is " + nUID
                                        + " nIndex is " + nIndex);
                                m_PackageAndUIDmap.put(packagename, nUID);
                                MNDLog.d(TAG,
                                        "Initialize- m_PackageAndUIDmap.get() UID is "
                                                + m_PackageAndUIDmap
                                                        .get(packagename));
                                nIndex++;

                                // Check for already stored data for Network Type.
                                MNDLog.d(TAG, "[NWD_655][0][bucket] Initialize- Executing GetAccumulatedWWANDataUsageSummaryFromSharedPreference");
                                // Returns null when no summary string has been saved for this
                                // package yet; a fresh zeroed summary is used in that case.
                                WWANRxTxBytesSummary summary = this
                                        .GetAccumulatedWWANDataUsageSummaryFromSharedPreference(packagename);
                                if (summary == null) {
                                    MNDLog.d(TAG, "[NWD_655][0][bucket] Initialize- GetAccumulatedWWANDataUsageSummaryFromSharedPreference is null , starting with zero");
                                    summary = new WWANRxTxBytesSummary();
                                    summary.Reset();
                                }
                                
                                String sStartVal = this.GetAccumulatedWWANDataUsageSummaryAsString(summary);
                                MNDLog.d(TAG,
                                        "[NWD_655][3:"
                                        + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                                        + "][bucket][Init][WWANDataUsageSummary] "
                                                + sStartVal);
                                
                                // The map holds the live summary that
                                // AddToDataUsageSummaryByNetworkType later updates and saves for
                                // this package.
                                m_RxTxNetworkFamilyMap.put(packagename, summary);
                                
                                MNDLog.d(TAG,
                                        "[NWD_655][0] Initialize- m_RxTxNetworkFamilyMap updated for "
                                                + packagename);
                                
                            } else {
                                // Package is no longer on the handset: do not
                                // add it to m_PackageAndUIDmap and remove its
                                // persisted data.
                                String sKey = DATAUSAGE
                                        + DATAUSAGE_DELIMITER + packagename;
                                // A package that is missing now but already has a
                                // "datausage_<package>" key was tracked before, so its usage entry
                                // is removed and it starts from zero if it is installed again. A
                                // package that never had a key is left alone.
                                Boolean bNewApplicationAfterNWDInstall = IsAppNewOnHandSet(sKey);
                                if (bNewApplicationAfterNWDInstall == false) {
                                    MNDLog.d(TAG,
                                            "Initialize- packagename is no longer intalled. sKey is "
                                                    + sKey);
                                    RemoveFromSharedPreference(sKey);
                                }
                            }
                        }
                    } else {
                        MNDLog.e(TAG,
                                "Initialize- packagestotrackdata[i] is null, i = "
                                        + i);
                    }
                }
            }
        }

        // The boot-time key is written only while it is absent (read as 0), so the first
        // Initialize sets the reference that AccumulateDataUsageForApplication compares with the
        // last collection time, and later calls keep it.
        long lastdeviceboottime = GetLastDeviceBootTimeFromSharedPreference();
        if (lastdeviceboottime == 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            MNDLog.d(TAG,
                    "Initialize- Executing SetLastDeviceBootTimeToSharedPreference() As no boot Time is originally saved");
            SetLastDeviceBootTimeToSharedPreference(System.currentTimeMillis());
        }

        m_bInitialized = true;
        MNDLog.d(TAG, "Initialize- EXIT m_bInitialized is " + m_bInitialized);
    }

    /**
     * Returns true when the shared preference file has no entry for sKey at all; an entry holding
     * an empty string still counts as present.
     */
    private Boolean IsAppNewOnHandSet(String sKey) {
        Boolean bNewApplicationAfterNWDInstall = false;
        Boolean bHasKeySet = false;
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        bHasKeySet = prefs.contains(sKey);
        MNDLog.d(TAG, "ENTER IsAppNewOnHandSet. Key:" + sKey + ",bHasKeySet:"
                + bHasKeySet);

        if (bHasKeySet == false) {
            bNewApplicationAfterNWDInstall = true;
            MNDLog.d(TAG, "ENTER IsAppNewOnHandSet. Key:" + sKey
                    + ",New App After NWD Install:"
                    + bNewApplicationAfterNWDInstall);
        }

        return bNewApplicationAfterNWDInstall;

    }

    /**
     * apply() writes to disk asynchronously but updates the in-memory preferences at once, so
     * reads later in this process already see the key as gone.
     */
    private void RemoveFromSharedPreference(String sKey) {
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        MNDLog.d(TAG, "ENTER RemoveFromSharedPreference. Key:" + sKey);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(sKey);
        editor.apply();
    }

    private void SetLastDeviceBootTimeToSharedPreference(long lVal) {
        String sKey = "lastdeviceboottimeinmillis";
        MNDLog.d(TAG, "ENTER SetLastDeviceBootTimeToSharedPreference. Key:"
                + sKey + ",Val:" + lVal);
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(sKey, lVal);
        editor.apply();
    }

    /**
     * Returns 0 when the key has never been written, which Initialize treats as "no boot time
     * saved".
     */
    private long GetLastDeviceBootTimeFromSharedPreference() {
        MNDLog.d(TAG, "ENTER GetLastDeviceBootTimeFromSharedPreference");
        long lVal = 0;

        String sKey = "lastdeviceboottimeinmillis";
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        lVal = prefs.getLong(sKey, lVal);
        MNDLog.d(TAG, "GetLastDeviceBootTimeFromSharedPreference is " + lVal);
        return lVal;
    }

    private void SetLastTimeDataCollectedToSharedPreference(long lVal) {
        String sKey = DATAUSAGE + DATAUSAGE_DELIMITER
                + "lastdatacollectedtimeinmillis";
        MNDLog.d(TAG,
                "ENTER SetLasttimeDataCollectedToSharedPreference. Key:"
                        + sKey + ",Val:" + lVal);
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(sKey, lVal);
        editor.apply();
    }

    /**
     * Returns 0 before the first completed poll. AccumulateDataUsageForApplication treats any
     * value not later than the stored boot time as a first run.
     */
    private long GetLastTimeDataCollectedFromSharedPreference() {
        MNDLog.d(TAG, "ENTER GetLastTimeDataCollectedFromSharedPreference");
        long lVal = 0;

        String sKey = DATAUSAGE + DATAUSAGE_DELIMITER
                + "lastdatacollectedtimeinmillis";
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        lVal = prefs.getLong(sKey, lVal);

        MNDLog.d(TAG, "GetLastTimeDataCollectedFromSharedPreference is "
                + lVal);
        return lVal;
    }

    /**
     * HandleMessage writes 0 here each time a report runs.
     */
    private void SetNextReportingTimeInMillisToSharedPreference(long lVal) {
        String sKey = DATAUSAGE + DATAUSAGE_DELIMITER
                + "nextreportingtimeinmillis";
        MNDLog.d(TAG,
                "ENTER SetNextReportingTimeInMillisToSharedPreference. Key:"
                        + sKey + ",Val:" + lVal);
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(sKey, lVal);
        editor.apply();
    }

    // note: keeps the data in this format
    // RxBytes_TxBytes_RxDelta_TxDelta
    private void SetDataUsageForTrackedApplicationToSharedPreference(
            String packagename, String sVal) {
        // Example value "1500_800_300_120": counters 1500/800 from the latest poll, followed by an
        // accumulated delta of 300/120 that has not been reported yet.
        String sKey = DATAUSAGE + DATAUSAGE_DELIMITER + packagename;
        MNDLog.d(TAG,
                "ENTER SetDataUsageForTrackedApplicationToSharedPreference. Key:"
                        + sKey + ",Val:" + sVal);
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(sKey, sVal);
        editor.apply();
    }

    // get data usage details for particular package name.. this is delta that
    // we had computed
    private RxTxData GetDataUsageDeltaForTrackedApplicationFromSharedPreference(
            String packagename) {
        String sKey = DATAUSAGE + DATAUSAGE_DELIMITER + packagename;
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        String sVal = prefs.getString(sKey, "");

        RxTxData deltaFromLAstCollection = new RxTxData();
        deltaFromLAstCollection.Reset();
        deltaFromLAstCollection.nType = 3;
        
        MNDLog.d(TAG,
                "ENTER GetDataUsageDeltaForTrackedApplicationFromSharedPreference for "
                        + packagename + " is " + sVal);
        // TextUtils.isEmpty treats both a missing key (the "" default) and a stored empty string
        // as no data.
        if (!TextUtils.isEmpty(sVal)) {
            // means some data we saved last time when data was collected.
            String[] packagestotrackdata = sVal.split(DATAUSAGE_DELIMITER);
            deltaFromLAstCollection.RxBytes = Long
                    .parseLong(packagestotrackdata[2]);
            deltaFromLAstCollection.TxBytes = Long
                    .parseLong(packagestotrackdata[3]);
            MNDLog.d(TAG,
                    ":GetDataUsageDeltaForTrackedApplicationFromSharedPreference for "
                            + packagename + " is "
                            + deltaFromLAstCollection.ValueString());
        } else {
            // means no data we saved last time when data was collected.
            deltaFromLAstCollection = null;
            MNDLog.e(TAG,
                    ":GetDataUsageDeltaForTrackedApplicationFromSharedPreference for "
                            + packagename + " is null");
        }
        return deltaFromLAstCollection;
    }

    // get data usage details for particular package name.. this is the polled
    // TrafficStats data that we had stored
    private RxTxData GetDataUsageForTrackedApplicationFromSharedPreference(
            String packagename) {
        String sKey = DATAUSAGE + DATAUSAGE_DELIMITER + packagename;
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        String sVal = prefs.getString(sKey, "");
        RxTxData latestrxtxfromTrafficStats = new RxTxData();

        MNDLog.d(TAG,
                "ENTER GetDataUsageForTrackedApplicationFromSharedPreference for "
                        + packagename + " is " + sVal);
        if (!TextUtils.isEmpty(sVal)) {
            // means some data we saved last time when data was collected.
            String[] packagestotrackdata = sVal.split(DATAUSAGE_DELIMITER);
            latestrxtxfromTrafficStats.RxBytes = Long
                    .parseLong(packagestotrackdata[0]);
            latestrxtxfromTrafficStats.TxBytes = Long
                    .parseLong(packagestotrackdata[1]);
            MNDLog.d(TAG,
                    "GetDataUsageForTrackedApplicationFromSharedPreference for "
                            + packagename + " is "
                            + latestrxtxfromTrafficStats.ValueString());
        } else {
            // means no data we saved last time when data was collected.
            latestrxtxfromTrafficStats = null;
            MNDLog.d(TAG,
                    "GetDataUsageForTrackedApplicationFromSharedPreference for "
                            + packagename + " is null");
        }
        return latestrxtxfromTrafficStats;
    }
    
    /**
     * Clears the network-family buckets for every tracked package that has a UID mapping; unmapped
     * names in the list are skipped.
     */
    private void ResetAccumulatedDataUsageSummaryForNetworkType() {
        for (String packageName : m_PackageListForDataUsageTracking) {
            if (m_PackageAndUIDmap.containsKey(packageName)) {
                ResetAccumulatedDataUsageSummaryForNetworkType(packageName);
            }
        }
    }

    /**
     * Zeroes all three buckets of the live summary, saves the result, and drops every cached
     * record for the package. The next report therefore finds nothing for it until
     * CacheAppInfoData runs again.
     */
    private void ResetAccumulatedDataUsageSummaryForNetworkType(String packagename) {
        WWANRxTxBytesSummary summary =
            GetAccumulatedDataUsageSummaryForNetworkType(packagename);
        if (summary != null) {
            summary.RxTxBytes_2G.Reset();
            summary.RxTxBytes_3G.Reset();
            summary.RxTxBytes_4G.Reset();
                
            MNDLog.d(TAG, "[NWD_655][3:"
                    + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                    + "] WWANRxTxBytesSummary reset for " + packagename);
        } else {
            MNDLog.e(TAG, "[NWD_655][3:"
                    + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                    + "] WWANRxTxBytesSummary is null for " + packagename);
        }
        // Save new (cleared) stats.
        SetAccumulatedWWANDataUsageSummaryToSharedPreference(packagename, summary);
        // Clear App Cache.
        SparseArray<ApplicationDataUsageRecord> appRecords = m_AppDataUsageCache.get(packagename);
        if (appRecords != null) {
            appRecords.clear(); // clear data usage for all technology.
        }

    }

    /**
     * Returns the live object from m_RxTxNetworkFamilyMap, not a copy, and returns null for
     * unmapped packages or packages without a summary.
     */
    private WWANRxTxBytesSummary GetAccumulatedDataUsageSummaryForNetworkType(String packagename) {
        WWANRxTxBytesSummary summary = null;
        
        if (m_PackageAndUIDmap.containsKey(packagename)) {
            summary = m_RxTxNetworkFamilyMap.get(packagename);
            if (summary == null) {
                MNDLog.d(TAG, "GetAccumulatedDataUsageSummaryForNetworkType() - m_RxTxNetworkFamilyMap does not " +
                    "have packagename: " + packagename);
            }
        } else {
            MNDLog.d(TAG, "GetAccumulatedDataUsageSummaryForNetworkType() - m_PackageAndUIDmap does not " +
                    "have packagename: " + packagename);
        }
        
        return summary;
    }
    /**
     * Stores the eight-field string from GetAccumulatedWWANDataUsageSummaryAsString under
     * "datausagesummary_<package>".
     */
    private void SetAccumulatedWWANDataUsageSummaryToSharedPreference(String packagename,
            WWANRxTxBytesSummary summary) {
        String sVal = GetAccumulatedWWANDataUsageSummaryAsString(summary);
        String sKey = DATAUSAGE_SUMMARY + DATAUSAGE_DELIMITER + packagename;
        MNDLog.d(TAG,
                "[NWD_655][3:"
                        + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                        + "][bucket][Current][WWANDataUsageSummary]" + sVal);
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(sKey, sVal);
        editor.apply();
    }

    /**
     * Field order is 2G Rx, 2G Tx, 3G Rx, 3G Tx, 4G Rx, 4G Tx, total Rx, total Tx. For
     * "10_5_20_8_300_40_330_53_" the buckets become 10/5, 20/8 and 300/40. The two total fields
     * are parsed but never applied to the summary. Returns null when nothing is stored.
     */
    private WWANRxTxBytesSummary GetAccumulatedWWANDataUsageSummaryFromSharedPreference(
            String packagename) {
        WWANRxTxBytesSummary summary = new WWANRxTxBytesSummary();
        String sKey = DATAUSAGE_SUMMARY + DATAUSAGE_DELIMITER + packagename;
        SharedPreferences prefs = this.m_context.getSharedPreferences(
                "netwise_preferences", Context.MODE_PRIVATE);
        String sVal = prefs.getString(sKey, "");
        RxTxData rxtxdataaccumulated2G = new RxTxData();
        rxtxdataaccumulated2G.Reset();
        rxtxdataaccumulated2G.nType = 3;
        RxTxData rxtxdataaccumulated3G = new RxTxData();
        rxtxdataaccumulated3G.Reset();
        rxtxdataaccumulated3G.nType = 3;
        RxTxData rxtxdataaccumulated4G = new RxTxData();
        rxtxdataaccumulated4G.Reset();
        rxtxdataaccumulated4G.nType = 3;
        RxTxData summarytotal = new RxTxData();
        summarytotal.Reset();
        summarytotal.nType = 3;
        
        if (sVal != null && sVal.length() > 0) {
            // means some data we saved last time when data was collected.
            String[] packagestotrackdata = sVal.split(DATAUSAGE_DELIMITER);
            rxtxdataaccumulated2G.RxBytes = Long
                    .parseLong(packagestotrackdata[0]);
            rxtxdataaccumulated2G.TxBytes = Long
                    .parseLong(packagestotrackdata[1]);
            rxtxdataaccumulated3G.RxBytes = Long
                    .parseLong(packagestotrackdata[2]);
            rxtxdataaccumulated3G.TxBytes = Long
                    .parseLong(packagestotrackdata[3]);
            rxtxdataaccumulated4G.RxBytes = Long
                    .parseLong(packagestotrackdata[4]);
            rxtxdataaccumulated4G.TxBytes = Long
                    .parseLong(packagestotrackdata[5]);
            summarytotal.RxBytes = Long.parseLong(packagestotrackdata[6]);
            summarytotal.TxBytes = Long.parseLong(packagestotrackdata[7]);
            // Each bucket is restored with the same SetAccumulatedBytes, Accumulate,
            // SetPreviousBytes order used by AddToDataUsageSummaryByNetworkType, after the summary
            // has been reset.
            summary.Reset();
            summary.RxTxBytes_2G.SetAccumulatedBytes(rxtxdataaccumulated2G);
            summary.RxTxBytes_2G.Accumulate();
            summary.RxTxBytes_2G.SetPreviousBytes(rxtxdataaccumulated2G);
            summary.RxTxBytes_3G.SetAccumulatedBytes(rxtxdataaccumulated3G);
            summary.RxTxBytes_3G.Accumulate();
            summary.RxTxBytes_3G.SetPreviousBytes(rxtxdataaccumulated3G);
            summary.RxTxBytes_4G.SetAccumulatedBytes(rxtxdataaccumulated4G);
            summary.RxTxBytes_4G.Accumulate();
            summary.RxTxBytes_4G.SetPreviousBytes(rxtxdataaccumulated4G);
        } else {
            // means no data we saved last time when data was collected.
            summary = null;
            MNDLog.d(TAG,
                    "ENTER GetAccumulatedWWANDataUsageSummaryFromSharedPreference for "
                            + packagename + " is null");
        }
        return summary;
    }

    /**
     * Returns null when the summary or any bucket's accumulated value is null. Otherwise every
     * field ends with a delimiter, and the trailing empty field disappears again when the string
     * is split on load.
     */
    private String GetAccumulatedWWANDataUsageSummaryAsString(
            WWANRxTxBytesSummary summary) {
        
        String sVal = null;
        if (summary != null) {
            RxTxData summary2G = summary.RxTxBytes_2G.GetAccumulatedBytes();
            RxTxData summary3G = summary.RxTxBytes_3G.GetAccumulatedBytes();
            RxTxData summary4G = summary.RxTxBytes_4G.GetAccumulatedBytes();
            RxTxData summarytotal = summary.TotalBytes();
            if (summary2G != null && summary3G != null && summary4G != null && summarytotal != null) {
                sVal = summary2G.RxBytes + DATAUSAGE_DELIMITER
                        + summary2G.TxBytes + DATAUSAGE_DELIMITER
                        + summary3G.RxBytes + DATAUSAGE_DELIMITER
                        + summary3G.TxBytes + DATAUSAGE_DELIMITER
                        + summary4G.RxBytes + DATAUSAGE_DELIMITER
                        + summary4G.TxBytes + DATAUSAGE_DELIMITER
                        + summarytotal.RxBytes + DATAUSAGE_DELIMITER
                        + summarytotal.TxBytes + DATAUSAGE_DELIMITER;
            }
        }
        return sVal;
    }

    /**
     * Adds one poll's delta to the bucket chosen by m_nNetworkTypeFamily and saves the summary.
     * Nothing changes when the package has no summary or the delta is not valid.
     */
    private void AddToDataUsageSummaryByNetworkType(String packagename,
            RxTxData AccumulatedDeltaBytes) {
        
        WWANRxTxBytesSummary summary =
                GetAccumulatedDataUsageSummaryForNetworkType(packagename);
            // Ensure you have valid data to compute over.
        if (summary != null && AccumulatedDeltaBytes.IsValid()) {
            String sVal = GetAccumulatedWWANDataUsageSummaryAsString(summary);
            MNDLog.d(TAG,
                    "[NWD_655][3:"
                            + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                            + "][bucket][Last][WWANDataUsageSummary]" + sVal);

            // First, add to the current accumulated bytes accumulator.
            long Rx = -1;
            long Tx = -1;
            
            switch (m_nNetworkTypeFamily) {
            case 0: // 2G
                summary.RxTxBytes_2G
                        .SetAccumulatedBytes(AccumulatedDeltaBytes);
                summary.RxTxBytes_2G.Accumulate();
                // next, permanently adjust the previous stats.
                summary.RxTxBytes_2G
                        .SetPreviousBytes(AccumulatedDeltaBytes);

                Rx = summary.RxTxBytes_2G.GetAccumulatedBytes().RxBytes;
                Tx = summary.RxTxBytes_2G.GetAccumulatedBytes().TxBytes;
                break;
                
            case 1: // 3G
                summary.RxTxBytes_3G.SetAccumulatedBytes(AccumulatedDeltaBytes);
                summary.RxTxBytes_3G.Accumulate();
                summary.RxTxBytes_3G.SetPreviousBytes(AccumulatedDeltaBytes);

                Rx = summary.RxTxBytes_3G.GetAccumulatedBytes().RxBytes;
                Tx = summary.RxTxBytes_3G.GetAccumulatedBytes().TxBytes;
                break;
                
            case 2: // 4G
                summary.RxTxBytes_4G.SetAccumulatedBytes(AccumulatedDeltaBytes);
                summary.RxTxBytes_4G.Accumulate();
                summary.RxTxBytes_4G.SetPreviousBytes(AccumulatedDeltaBytes);
                Rx = summary.RxTxBytes_4G.GetAccumulatedBytes().RxBytes;
                Tx = summary.RxTxBytes_4G.GetAccumulatedBytes().TxBytes;
                break;
                
            // With an unknown family the delta goes to the 4G bucket while mobile is connected;
            // otherwise no bucket changes, though the summary is still saved below.
            default: // Unknown family
                MNDLog.d(TAG, "[NWD_655][3:Unknown][bucket] Rx:" + Rx + ",Tx:" + Tx
                        + ",Package:" + packagename);
                // Count it as 4G while the mobile network is connected.
                if (WWANEngine.IsNetworkConnected(m_context)) {
                    summary.RxTxBytes_4G
                            .SetAccumulatedBytes(AccumulatedDeltaBytes);
                    summary.RxTxBytes_4G.Accumulate();
                    summary.RxTxBytes_4G
                            .SetPreviousBytes(AccumulatedDeltaBytes);
                    Rx = summary.RxTxBytes_4G.GetAccumulatedBytes().RxBytes;
                    Tx = summary.RxTxBytes_4G.GetAccumulatedBytes().TxBytes;
                }
                break;
            }

            RxTxData total = summary.TotalBytes();
            MNDLog.d(TAG, "[NWD_655][3:"
                    + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                    + "][bucket] Rx:" + Rx + ",Tx:" + Tx + ",Package:"
                    + packagename);                   
            MNDLog.d(TAG, "[NWD_655][3:" + "WWAN"
                    + "][bucket] Rx:" + total.RxBytes + ",Tx:" + total.TxBytes
                            + ",Package:" + packagename);

            // Save the accumulations.
            SetAccumulatedWWANDataUsageSummaryToSharedPreference(
                    packagename, summary);
        }
        else {
            MNDLog.e(TAG, "[NWD_655][3:" + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                    + "[bucket][Skip][WWANDataUsageSummary] WWANRxTxBytesSummary is null for " + packagename);
        }
    }

    /**
     * Polls one package's UID counters and rewrites its "Rx_Tx_RxDelta_TxDelta" entry. Rx/Tx
     * become the new baseline, and the delta grows by the difference since the last poll. A first
     * run, a reboot or a new package starts a new baseline rather than adding a difference.
     */
    private void AccumulateDataUsageForApplication(String packagename, int nUID) {
        // Only packages with a UID mapping are handled; this method does not check m_bInitialized
        // itself.
        if (packagename.length() > 0 && m_PackageAndUIDmap.size() > 0
                && m_PackageAndUIDmap.containsKey(packagename)) {

            MNDLog.d(TAG,
                    "ENTER :AccumulateDataUsageForApplication- packagename is "
                            + packagename);
            MNDLog.d(TAG,
                    "ENTER :AccumulateDataUsageForApplication- UID for "
                            + packagename + " is " + nUID);

            if (nUID != -1) {
                RxTxData collecteddata = new RxTxData();
                
                // Negative results are -2 when per-UID counters are unsupported, -1 when usage
                // permission is missing, and any other negative value for an exception. All of
                // them return before anything is written, so the stored baseline and delta stay
                // unchanged.
                int retVal = NetworkStatistics.getInstance().getUidRxTxBytes(
                        m_context, nUID, collecteddata);
                
                if (retVal < 0) {
                    if (retVal == -2) {
                        MNDLog.e(TAG,
                                "EXIT. :AccumulateDataUsageForApplication- getUidTxBytes & getUidRxBytes are Not Supported on the device");
                    } else if (retVal == -1) {
                        MNDLog.e(TAG,
                                "EXIT. :AccumulateDataUsageForApplication- Missing Usage Permission");
                    } else {
                        MNDLog.e(TAG,
                                "EXIT. :AccumulateDataUsageForApplication- Exception caught in getUidRxTxBytes method");
                    }
                    return;
                }

                long lastdeviceboottime = GetLastDeviceBootTimeFromSharedPreference();
                long nLasttimeDataCollected = GetLastTimeDataCollectedFromSharedPreference();

                boolean bFirstTime = false;

                RxTxData lastcollecteddata = GetDataUsageForTrackedApplicationFromSharedPreference(packagename);
                RxTxData lastcollecteddeltadata = GetDataUsageDeltaForTrackedApplicationFromSharedPreference(packagename);
              
                boolean bNWDInstalledFirstTime = false;
                Boolean bNewApplicationAfterNWDInstall = false;
                // A missing counter or delta entry, or a last collection time not later than the
                // stored boot time, selects first-run handling. For example, with boot time 1000
                // and no collection time yet (0), 0 <= 1000 is first run; after the list loop
                // stores the current time, later polls take the normal path.
                if (lastcollecteddata == null // empty string when key not found
                        || lastcollecteddeltadata == null
                        || (nLasttimeDataCollected <= lastdeviceboottime)) {
                    // Handle the first execution of this function, or the
                    // first one after a reboot: a device boot resets the
                    // traffic stats, so the data collected before the reboot
                    // has to be kept manually.
                    bFirstTime = true;

                    String sReason = ",";
                    // The non-zero check separates a real earlier collection that is older than
                    // the boot time (the reboot case) from a collection time that was never
                    // stored.
                    if (nLasttimeDataCollected != 0
                            && (nLasttimeDataCollected <= lastdeviceboottime)) {
                        sReason = sReason
                                + "(nLasttimeDataCollected <= lastdeviceboottime)";
                    }

                    if (lastcollecteddata == null || lastcollecteddeltadata == null) {
                        bNWDInstalledFirstTime = true;
                        sReason = sReason + ", data null for the first time";
                    }
                    MNDLog.d(
                            TAG,
                            ":AccumulateDataUsageForApplication- FirstTime Behavior Initiated. Reason is "
                                    + sReason);
                }

                String RxDelta = "0";
                String TxDelta = "0";
                // Freshly polled data is always saved; whether the delta is
                // saved depends on the checks below.
                boolean bSaveDataToSharedPreference = true;

                String Rx;
                String Tx;
                
                if (bFirstTime) {
                    MNDLog.d(TAG,
                            ":AccumulateDataUsageForApplication-collecteddata.RxBytes=="
                                    + collecteddata.RxBytes);
                    MNDLog.d(TAG,
                            ":AccumulateDataUsageForApplication-collecteddata.TxBytes=="
                                    + collecteddata.TxBytes);

                    // Reboot path: the current counters become the new baseline. The stored delta
                    // is carried over when both stored values are valid; otherwise the delta
                    // restarts at 0.
                    if (nLasttimeDataCollected != 0
                            && (nLasttimeDataCollected <= lastdeviceboottime)) {
                        MNDLog.d(TAG,
                                ":AccumulateDataUsageForApplication- Detected a DeviceBoot Completed event");

                        Rx = Long.toString(collecteddata.RxBytes);
                        Tx = Long.toString(collecteddata.TxBytes);
                        MNDLog.d(
                                TAG,
                                ":AccumulateDataUsageForApplication-<after_deviceboot>current.RxBytes=="
                                        + collecteddata.RxBytes + "<keep>");
                        MNDLog.d(
                                TAG,
                                ":AccumulateDataUsageForApplication-<after_deviceboot>current.TxBytes=="
                                        + collecteddata.TxBytes + "<keep>");

                        // delta starts at 0 after a reboot
                        RxDelta = Long.toString(0);
                        TxDelta = Long.toString(0);

                        // we should just pick up the delta value of the
                        // last collected data after Reboot and save it.
                        if (lastcollecteddata != null && lastcollecteddata.IsValid()) {
                            MNDLog.d(
                                    TAG,
                                    ":AccumulateDataUsageForApplication-<after_deviceboot>lastcollecteddata.RxBytes=="
                                            + lastcollecteddata.RxBytes);
                            MNDLog.d(
                                    TAG,
                                    ":AccumulateDataUsageForApplication-<after_deviceboot>lastcollecteddata.TxBytes=="
                                            + lastcollecteddata.TxBytes);

                            if (lastcollecteddeltadata != null && lastcollecteddeltadata.IsValid()) {
                                MNDLog.d(
                                        TAG,
                                        ":AccumulateDataUsageForApplication-<after_deviceboot>lastcollecteddeltadata.RxBytes=="
                                                + lastcollecteddeltadata.RxBytes
                                                + "<keep>");
                                MNDLog.d(
                                        TAG,
                                        ":AccumulateDataUsageForApplication-<after_deviceboot>lastcollecteddeltadata.TxBytes=="
                                                + lastcollecteddeltadata.TxBytes
                                                + "<keep>");

                                RxDelta = Long.toString(lastcollecteddeltadata.RxBytes);
                                TxDelta = Long.toString(lastcollecteddeltadata.TxBytes);
                            }
                        }
                    } else {

                        // Reached when nothing was collected before. If either stored entry is
                        // missing, the install flag is set and the delta chosen here is replaced
                        // by 0 further down; only when both entries exist is the stored delta kept
                        // as it is.
                        if (bNWDInstalledFirstTime) {
                            MNDLog.d(TAG,
                                    "[NWD_647] :AccumulateDataUsageForApplication- Detected a NWD Install and Service Start ");
                        } else
                            MNDLog.d(TAG,
                                    ":AccumulateDataUsageForApplication- Detected a NWD Service Start Completed event");

                        Rx = Long.toString(collecteddata.RxBytes);
                        Tx = Long.toString(collecteddata.TxBytes);

                        // we need to save the delta value of the last
                        // collected data, as is.
                        if (lastcollecteddeltadata != null) {
                            RxDelta = Long
                                    .toString(lastcollecteddeltadata.RxBytes);
                            TxDelta = Long
                                    .toString(lastcollecteddeltadata.TxBytes);
                        } else {
                            RxDelta = Long
                                    .toString(collecteddata.RxBytes);
                            TxDelta = Long
                                    .toString(collecteddata.TxBytes);
                        }
                    }
                } else {
                    MNDLog.d(TAG,
                            ":AccumulateDataUsageForApplication-currentdata.RxBytes=="
                                    + collecteddata.RxBytes);
                    MNDLog.d(TAG,
                            ":AccumulateDataUsageForApplication-currentdata.TxBytes=="
                                    + collecteddata.TxBytes);

                    MNDLog.d(TAG,
                            ":AccumulateDataUsageForApplication-lastcollecteddata.RxBytes=="
                                    + lastcollecteddata.RxBytes);
                    MNDLog.d(TAG,
                            ":AccumulateDataUsageForApplication-lastcollecteddata.TxBytes=="
                                    + lastcollecteddata.TxBytes);

                    MNDLog.d(
                            TAG,
                            ":AccumulateDataUsageForApplication-lastcollecteddeltadata.RxBytes=="
                                    + lastcollecteddeltadata.RxBytes);
                    MNDLog.d(
                            TAG,
                            ":AccumulateDataUsageForApplication-lastcollecteddeltadata.TxBytes=="
                                    + lastcollecteddeltadata.TxBytes);

                    // calculate delta and add it to previous delta information
                    Rx = Long.toString(collecteddata.RxBytes);
                    Tx = Long.toString(collecteddata.TxBytes);

                    // Normal path: lastcollecteddata and lastcollecteddeltadata are both non-null
                    // here, since a null value would have selected first-run handling.
                    RxTxData delta = lastcollecteddata.Delta(collecteddata);
                    
                    MNDLog.d(
                            TAG,
                            ":AccumulateDataUsageForApplication-currentdeltadata.RxBytes=="
                                    + delta.RxBytes);
                    MNDLog.d(
                            TAG,
                            ":AccumulateDataUsageForApplication-currentdeltadata.TxBytes=="
                                    + delta.TxBytes);

                    // An invalid difference is treated as a counter roll-over, so neither the
                    // delta nor the network-family bucket grows on this poll.
                    if (delta.IsValid() == true) {
                        // addup the delta to get new delta
                        RxTxData newdelta = new RxTxData();
                        newdelta.Reset();
                        newdelta.nType = 3;

                        if (lastcollecteddeltadata != null) {
                            // The accumulated delta grows on Wi-Fi and on mobile, and only mobile
                            // also feeds the 2G/3G/4G buckets. Example: stored delta 300/120 plus
                            // difference 200/100 gives 500/220. With any other technology,
                            // newdelta keeps its reset values and the IsValid check below decides
                            // whether they are used.
                            if (GetConnectedTechnology() == ConnectivityManager.TYPE_WIFI) {
                                newdelta.RxBytes = lastcollecteddeltadata.RxBytes
                                        + delta.RxBytes;
                                newdelta.TxBytes = lastcollecteddeltadata.TxBytes
                                        + delta.TxBytes;
                            } else if (GetConnectedTechnology() == ConnectivityManager.TYPE_MOBILE) {
                                MNDLog.d(TAG, ":AccumulateDataUsageForApplication-[bucket] Executing AddToDataUsageSummaryByNetworkType for "
                                        + packagename + " and NetworkTypeFamily:" + m_nNetworkTypeFamily);
                                newdelta.RxBytes = lastcollecteddeltadata.RxBytes
                                        + delta.RxBytes;
                                newdelta.TxBytes = lastcollecteddeltadata.TxBytes
                                        + delta.TxBytes;
                                // Called after the sum above: it adds the bucket's total into delta.
                                AddToDataUsageSummaryByNetworkType(packagename, delta);
                            } else {
                                MNDLog.e(TAG, ":AccumulateDataUsageForApplication- Invalid Connection Type !!!!");
                            }
                            MNDLog.d(
                                    TAG,
                                    ":AccumulateDataUsageForApplication-<current+last>newdeltadata.RxBytes=="
                                            + delta.RxBytes);
                            MNDLog.d(
                                    TAG,
                                    ":AccumulateDataUsageForApplication-<current+last>newdeltadata.TxBytes=="
                                            + delta.TxBytes);
                        }

                        if (newdelta.IsValid()) {
                            // this value will be populated and sent for
                            // tracked applications
                            RxDelta = Long.toString(newdelta.RxBytes);
                            TxDelta = Long.toString(newdelta.TxBytes);
                        } else {
                            MNDLog.e(TAG, ":AccumulateDataUsageForApplication- Invalid delta calculated when adding to the previous delta");
                        }
                    } else {
                        // delta is invalid, e.g. after a counter roll over
                        MNDLog.d(
                                TAG,
                                ":AccumulateDataUsageForApplication-Skipping Executing AddToDataUsageSummaryByNetworkType for "
                                        + packagename);
                        // The stored counters were non-empty, so this key already exists and the
                        // stored delta is kept; only the counters are re-saved below as the new
                        // baseline.
                        String sKey = DATAUSAGE + DATAUSAGE_DELIMITER
                                + packagename;
                        bNewApplicationAfterNWDInstall = IsAppNewOnHandSet(sKey);
                        if (bNewApplicationAfterNWDInstall == true) {
                            bSaveDataToSharedPreference = true;
                            MNDLog.e(TAG,
                                    ":AccumulateDataUsageForApplication- There is a new App Detected . Save the current Data to start tracking . bSaveDataToSharedPreference is "
                                            + bSaveDataToSharedPreference);
                        } else {
                            // Keep the stored delta; only the polled counters
                            // are re-saved below.
                            bSaveDataToSharedPreference = false;
                            MNDLog.e(TAG,
                                    ":AccumulateDataUsageForApplication- NoChange In delta calculated. bSaveDataToSharedPreference is "
                                            + bSaveDataToSharedPreference);
                        }
                    }
                }

                // After an install or for a new package the delta always starts at 0, overriding
                // any value chosen above, and the re-save path below also keeps it at 0.
                boolean bStartWithZeroDelta = false;
                if (bNewApplicationAfterNWDInstall || bNWDInstalledFirstTime) {
                    MNDLog.d(TAG,
                            "[NWD_647] :AccumulateDataUsageForApplication Set Delta to Zero for PAckage:"
                                    + packagename);
                    bStartWithZeroDelta = true;
                    RxDelta = "0";
                    TxDelta = "0";
                }
                
                /*
                 * Save either the latest polled values with the new deltas, or
                 * the latest polled values with the existing deltas.
                 */
                if (bSaveDataToSharedPreference) {
                    // Counters must be valid or all zero before they are stored; otherwise the
                    // entry keeps its previous baseline and delta.
                    if ((collecteddata.IsValid()) || (collecteddata.IsZero())) { // allow zeros
                        MNDLog.d(TAG, ":AccumulateDataUsageForApplication- [NWD_345] Saving Rx,Tx and new Delta for "
                                + packagename);
                    
                        String sVal = Rx + DATAUSAGE_DELIMITER + Tx
                                + DATAUSAGE_DELIMITER + RxDelta
                                + DATAUSAGE_DELIMITER + TxDelta;
                        SetDataUsageForTrackedApplicationToSharedPreference(packagename, sVal);
                    } else {
                        MNDLog.e(TAG, "[0]:AccumulateDataUsageForApplication- Data Roll over detected."
                                + "Not saving the data to shared preference");
                    }
                } else {
                    // Re-save path: the new counters replace the baseline while the old delta
                    // stays. For example, stored "1500_800_300_120" and a roll-over poll of 100/50
                    // store "100_50_300_120", so the next poll measures from 100/50.
                    if ((collecteddata.IsValid()) || (collecteddata.IsZero())) { // allow zeros
                        MNDLog.d(TAG, ":AccumulateDataUsageForApplication-"
                                + "[NWD_345] Re-Saving Rx,Tx and existing Delta for "
                                + packagename);

                        Rx = Long.toString(collecteddata.RxBytes);
                        Tx = Long.toString(collecteddata.TxBytes);
                        RxDelta = "0";
                        TxDelta = "0";
                        // keep the old deltas
                        if (lastcollecteddeltadata != null) {
                            if (!bStartWithZeroDelta) {
                                RxDelta = Long
                                        .toString(lastcollecteddeltadata.RxBytes);
                                TxDelta = Long
                                        .toString(lastcollecteddeltadata.TxBytes);
                            }
                        } else {
                            if (!bStartWithZeroDelta) {
                                RxDelta = Long.toString(collecteddata.RxBytes);
                                TxDelta = Long.toString(collecteddata.TxBytes);
                            }
                        }

                        String sVal = Rx + DATAUSAGE_DELIMITER + Tx
                                + DATAUSAGE_DELIMITER + RxDelta
                                + DATAUSAGE_DELIMITER + TxDelta;
                        SetDataUsageForTrackedApplicationToSharedPreference(packagename, sVal);
                    } else {
                        MNDLog.e(TAG, "[1]:AccumulateDataUsageForApplication- Data Roll over detected."
                                + "Not saving the data to shared preference");
                    }
                }
            }
        } else {
            MNDLog.e(
                    TAG,
                    ":AccumulateDataUsageForApplication- Skipping as UID maps and package name are invalid");
        }

        MNDLog.d(TAG, "EXIT :AccumulateDataUsageForApplication");
    }

    /**
     * Walks the installed applications, not the tracking list. It maps tracked packages installed
     * since Initialize on the fly, polls each tracked package once, and records the collection
     * time after the loop.
     */
    private void AccumulateDataUsageForTrackedApplications() {
        MNDLog.d(
                TAG,
                "ENTER AccumulateDataUsageForTrackedApplications. m_PackageListForDataUsageTracking.size() is "
                        + m_PackageListForDataUsageTracking.size());

        if (m_PackageListForDataUsageTracking.size() > 0) {
            // Prevents processing a package more than once.
            Map<String, Boolean> alreadyProcessed = new HashMap<String, Boolean>();
            // Flag 0 asks the package manager for basic ApplicationInfo only; uid and packageName
            // are all this loop reads.
            List<ApplicationInfo> appsInfo = m_context.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo ai : appsInfo) {
                if (null != ai) {
                    int uid = ai.uid;
                    String packagename = ai.packageName;
                    if (null != packagename) {
                        // An unmapped package gets a UID and a summary (restored, or zeroed) only
                        // if it is in the tracking list; all other installed packages are skipped
                        // here.
                        if (!m_PackageAndUIDmap.containsKey(packagename)) {
                            if (!m_PackageListForDataUsageTracking.contains(packagename)) {
                                continue;
                            }
                            // Package needs to be mapped and added to m_RxTxNetworkFamilyMap. 
                            m_PackageAndUIDmap.put(packagename, uid);
                            WWANRxTxBytesSummary summary = this
                                    .GetAccumulatedWWANDataUsageSummaryFromSharedPreference(packagename);
                            if (summary == null) {
                                summary = new WWANRxTxBytesSummary();
                                summary.Reset();
                            }
                            // Set summary data for this package.
                            m_RxTxNetworkFamilyMap.put(packagename, summary);
                            MNDLog.d(TAG, "[NWD-2503] m_PackageAndUIDmap and m_RxTxNetworkFamilyMap updated for "
                                    + packagename);
                        }
                    
                        // Guards against the same package name appearing more than once in the
                        // installed list within a single pass.
                        if (!alreadyProcessed.containsKey(packagename)) {
                            alreadyProcessed.put(packagename, true);
                            // Update our mapping.  Allow for UIDs to change.
                            int olduid = m_PackageAndUIDmap.put(packagename, uid);
                            if (olduid != uid) {
                                MNDLog.i(TAG, "UID for package '" + packagename + "' has changed!  Old = " + olduid + ", New = " + uid);
                            }

                            AccumulateDataUsageForApplication(packagename, uid);
                        }
                        else {
                            MNDLog.d(TAG, "Skipping already processed package '" + packagename + "'");
                        }
                    }
                }
            }
            // Written only when the tracking list is non-empty, even if no installed package
            // matched. Because this time is later than the stored boot time, later polls leave
            // first-run handling.
            SetLastTimeDataCollectedToSharedPreference(System.currentTimeMillis());
        }
        
        MNDLog.d(TAG, "EXIT AccumulateDataUsageForTrackedApplications");
    }

    /**
     * Sends the cached record for one technology and then subtracts the sent delta from the stored
     * accumulated delta. Bytes polled after the record was cached therefore remain for the next
     * report.
     */
    private void ReportDataUsageForApplication(String packagename) {
        int nTechnologyReportingFor = GetLastConnectedTechnology();
        // Use the currently connected technology if the last connected
        // technology has already been cleared.
        if (nTechnologyReportingFor == -1) {
            nTechnologyReportingFor = GetConnectedTechnology();
            MNDLog.d(TAG, "[NWD_2889] ENTER ReportDataUsageForApplication for Periodic AppInfo Reporting for connected Technology " + TechTypeToString(nTechnologyReportingFor));
        }
        else
        {
            MNDLog.d(TAG, "[NWD_2889] ENTER ReportDataUsageForApplication for AppInfo Reporting for Technology Disconnected " + TechTypeToString(nTechnologyReportingFor));
        }
        
        String sTechnologyReportingFor = TechTypeToString(nTechnologyReportingFor);
        MNDLog.d(TAG,
                "[NWD_2889] ENTER ReportDataUsageForApplication. packagename is "
                        + packagename + " TechnologyReportingFor is " + sTechnologyReportingFor);

        // No cached records for the package, or none for this technology, means no event is sent
        // and the stored entry is left unchanged.
        SparseArray<ApplicationDataUsageRecord> appRecords = m_AppDataUsageCache.get(packagename);
        if (appRecords == null) {
            MNDLog.e(TAG, "ReportDataUsageForApplication(), app data usage cache not found for package " + packagename);
            return;
        }
        ApplicationDataUsageRecord appRecord = appRecords.get(nTechnologyReportingFor);
        if (appRecord == null) {
            MNDLog.e(TAG, "ReportDataUsageForApplication(), app data usage cache not found for tech type "
                    + sTechnologyReportingFor + " for package\t" + packagename);
            return;
        }
        CSEvent event = new CSEvent(
                ISEvent.SMEvtMessageType.RESPONSE_MSG);
        event.SetCommand("appinfonotify");
        event.SetString("packageName", packagename);
        // Mobile events carry the summary totals plus each 2G/3G/4G bucket, and repeat the totals
        // as checksum fields. If the summary is null, only module and tech_type are set.
        if (nTechnologyReportingFor == ConnectivityManager.TYPE_MOBILE) {
            WWANRxTxBytesSummary summary = appRecord.getWwanRxTxBytesSummary();
            if (summary != null) 
            {
                event.SetInt64("rxbytes", summary
                        .TotalBytes().RxBytes);
                event.SetInt64("txbytes", summary
                        .TotalBytes().TxBytes);
                event.SetModule("smwwan");
                event.SetInt("tech_type",
                        ConnectivityManager.TYPE_MOBILE);
                event.SetInt64("rxbytes_2g", summary.RxTxBytes_2G.GetAccumulatedBytes().RxBytes);
                event.SetInt64("txbytes_2g", summary.RxTxBytes_2G.GetAccumulatedBytes().TxBytes);
                event.SetInt64("rxbytes_3g", summary.RxTxBytes_3G.GetAccumulatedBytes().RxBytes);
                event.SetInt64("txbytes_3g", summary.RxTxBytes_3G.GetAccumulatedBytes().TxBytes);
                event.SetInt64("rxbytes_4g", summary.RxTxBytes_4G.GetAccumulatedBytes().RxBytes);
                event.SetInt64("txbytes_4g", summary.RxTxBytes_4G.GetAccumulatedBytes().TxBytes);

                event.SetInt64("rxbytes_checksum", 
                        summary.TotalBytes().RxBytes);
                event.SetInt64("txbytes_checksum", 
                        summary.TotalBytes().TxBytes);
                
                RxTxData sumdata =
                        summary.TotalBytes();
                // The mismatch checks only log a warning; the event is built and sent either way.
                if (sumdata.RxBytes != appRecord.getDelta().RxBytes) {
                    MNDLog.w(
                            TAG,
                            "[NWD_655][3:"
                                    + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                                    + "][RX_MISMATCH][bucket] sumdata.RxBytes:"
                                    + sumdata.RxBytes
                                    + ",lastcollecteddeltadata.RxBytes:"
                                    + appRecord.getDelta().RxBytes);
                }
                    
                if (summary.TotalBytes().TxBytes != appRecord.getDelta().TxBytes) {
                    MNDLog.w(
                            TAG,
                            "[NWD_655][3:"
                                    + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                                    + "][TX_MISMATCH][bucket] sumdata.TxBytes:"
                                    + sumdata.TxBytes
                                    + ",lastcollecteddeltadata.TxBytes:"
                                    + appRecord.getDelta().TxBytes);
                }
            } else { // summary null: still set module and tech_type.
                event.SetModule("smwwan");
                event.SetInt("tech_type",
                        ConnectivityManager.TYPE_MOBILE);
                MNDLog.w(TAG, "[NWD-2503] GetAccumulatedDataUsageSummaryForNetworkType() returned null " +
                        "(WWANRxTxBytesSummary)!");
            }
        } else if (nTechnologyReportingFor == ConnectivityManager.TYPE_WIFI) {
            event.SetInt64("rxbytes", appRecord.getDelta().RxBytes);
            event.SetInt64("txbytes", appRecord.getDelta().TxBytes);
            event.SetModule("smwifi");
            event.SetInt("tech_type", ConnectivityManager.TYPE_WIFI);
        } else {
            event.SetInt("tech_type", ConnectivityManager.TYPE_DUMMY);
        }
        
        event.SetInt("sessionid", m_nSessionId);
        event.SetInt("locationsessionid", m_nLocationSessionId);
        
        MNDLog.i(TAG, "[NWD_2899][REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS] sending 'appinfonotify' as "
                + "delta change detected between reporting duration for " + sTechnologyReportingFor);
        m_wrapper.SendMessage(event);

        // For saving the stats.
        RxTxData lastPolledData = GetDataUsageForTrackedApplicationFromSharedPreference(packagename);
        RxTxData lastDeltaData = GetDataUsageDeltaForTrackedApplicationFromSharedPreference(
                packagename);
        // Subtract the reported delta from the accumulated one.
        long rxBytes = lastDeltaData.RxBytes - appRecord.getDelta().RxBytes;
        if (rxBytes < 0) {
            rxBytes = 0;
        }
        long txBytes = lastDeltaData.TxBytes - appRecord.getDelta().TxBytes;
        if (txBytes < 0) {
            txBytes = 0;
        }

        // Save current polled data (before updates) and accumulated deltas.
        String sVal = Long.toString(lastPolledData.RxBytes)
                + DATAUSAGE_DELIMITER + Long.toString(lastPolledData.TxBytes)
                + DATAUSAGE_DELIMITER + rxBytes + DATAUSAGE_DELIMITER
                + txBytes;
        SetDataUsageForTrackedApplicationToSharedPreference(packagename, sVal);
        MNDLog.d(TAG, "EXIT ReportDataUsageForApplication");
    }

    /**
     * Sends an event for each mapped package in the tracking list, in list order, then clears the
     * session IDs and the last connected technology even when nothing was sent. The next report
     * then falls back to the currently connected technology.
     */
    private void ReportAccumulateDataUsageForTrackedApplications() {
        MNDLog.d(TAG, "ENTER ReportAccumulateDataUsageForTrackedApplications. "
                + "m_PackageListForDataUsageTracking.size() is " +
                m_PackageListForDataUsageTracking.size());
        
        if (m_PackageAndUIDmap.isEmpty() == false) {
            // Only packages with a mapped UID are reported.
            for (String packagename : m_PackageListForDataUsageTracking) {
                if (m_PackageAndUIDmap.containsKey(packagename)) {

                    ReportDataUsageForApplication(packagename);
                }
                else {
                    MNDLog.d(TAG, "Skipping Reporting for " + packagename + " as not tracked by Admin Tool");
                }
            }
        }
        // Session IDs are reset regardless of what was sent.
        m_nSessionId = -1;
        m_nLocationSessionId = -1;
        m_nLastConnectedTechnology = -1;
        MNDLog.d(TAG, "[NWD_2889] Resetting m_nSessionId and m_nLocationSessionId to -1 and m_nLastConnectedTechnology to -1");
        
        MNDLog.d(TAG, "EXIT AccumulateDataUsageForTrackedApplications");
    }
    
    /**
     * Stores a snapshot of the package's baseline, accumulated delta and, on mobile, its
     * network-family summary, keyed by technology. Caching again for the same technology replaces
     * the earlier record.
     */
    private void CacheDataUsageForApplication(String packagename) {
        int nTechnologyReportingFor = GetLastConnectedTechnology();
        // Use the currently connected technology if the last connected
        // technology has already been cleared.
        if (nTechnologyReportingFor == -1) {
            nTechnologyReportingFor = GetConnectedTechnology();
        }
        
        String sTechnologyReportingFor = TechTypeToString(nTechnologyReportingFor);
        MNDLog.d(TAG, "CacheDataUsageForApplication(), packagename=" + packagename 
                + ", TechnologyReportingFor=" + sTechnologyReportingFor);

        RxTxData lastcollecteddata = GetDataUsageForTrackedApplicationFromSharedPreference(packagename);
        RxTxData lastcollecteddeltadata = GetDataUsageDeltaForTrackedApplicationFromSharedPreference(packagename);
        // Nothing is cached when either stored entry is missing or the delta is invalid, and any
        // earlier record for this technology stays in place.
        if (null != lastcollecteddata && null != lastcollecteddeltadata) {
            // No record is cached when the stored delta is invalid.
            if (lastcollecteddeltadata.IsValid()) {
                WWANRxTxBytesSummary wwanRxTxBytesSummary = null;
                if (nTechnologyReportingFor == ConnectivityManager.TYPE_MOBILE) {
                    wwanRxTxBytesSummary = GetAccumulatedDataUsageSummaryForNetworkType(packagename);
                    if (wwanRxTxBytesSummary != null) {
                        // copy cached values at this stage
                        wwanRxTxBytesSummary = new WWANRxTxBytesSummary(wwanRxTxBytesSummary);  
                    }
                }
               
                // get or create the app record array then insert the record at the given index.
                SparseArray<ApplicationDataUsageRecord> appRecords = m_AppDataUsageCache.get(packagename);
                // The per-package array is created on first use and stays in the map;
                // ResetAccumulatedDataUsageSummaryForNetworkType empties it but does not remove
                // it.
                if (appRecords == null) {
                    appRecords = new SparseArray<ApplicationDataUsageRecord>();
                    m_AppDataUsageCache.put(packagename, appRecords);
                }
                
                appRecords.put(nTechnologyReportingFor,
                        new ApplicationDataUsageRecord(nTechnologyReportingFor, 
                                lastcollecteddata, lastcollecteddeltadata, wwanRxTxBytesSummary));
            } else {
                MNDLog.e(TAG, "CacheDataUsageForApplication(), skipping as lastcollecteddeltadata is invalid.");
            }
        } else {
            MNDLog.d(TAG, "CacheDataUsageForApplication(), skipping as lastcollecteddata/lastcollecteddeltadata is null.");
        }
    }
    
    private void CacheAccumulateDataUsageForTrackedApplications() {
        MNDLog.d(TAG, "CacheAccumulateDataUsageForTrackedApplications(), m_PackageListForDataUsageTracking.size() is " 
                + m_PackageListForDataUsageTracking.size());
        
        if (!m_PackageAndUIDmap.isEmpty()) {
            for (String packagename : m_PackageListForDataUsageTracking) {
                if (m_PackageAndUIDmap.containsKey(packagename)) {
                    CacheDataUsageForApplication(packagename);
                }
            }
        }
    }
    
    /**
     * Linear scan of all installed applications; returns -1 when no application has this package
     * name.
     */
    private int GetApplicationUIDFromPackageName(String packagename) {
        int nUID = -1;

        PackageManager pManager = m_context.getPackageManager();
        List<ApplicationInfo> packages = pManager
                .getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packagename)) {
                nUID = packageInfo.uid;
                break;
            }
        }

        return nUID;
    }
    
    /**
     * Live per-package summaries; Initialize and the polling loop fill it, and
     * AddToDataUsageSummaryByNetworkType and the reset path change its entries in place.
     */
    Map<String, WWANRxTxBytesSummary> m_RxTxNetworkFamilyMap = new HashMap<String, WWANRxTxBytesSummary>();
    
    /**
     * Matches only when the name appears with a semicolon on each side in the raw list string. For
     * "a;b;c", b matches but a and c do not.
     */
    private Boolean IsNWDQualifiedPackageForDataUsageTracking(String packagename) {
        Boolean bRetVal = false;
        String sPackageNameToTrack = ";" + packagename + ";";
        if (m_PolicySettingsEngine != null
                && m_PolicySettingsEngine.m_AndroidPackageList != null
                && m_PolicySettingsEngine.m_AndroidPackageList
                        .contains(sPackageNameToTrack)) {
            bRetVal = true;
        }
        return bRetVal;
    }

    /**
     * Runs every queued message; while stopped, it returns before any case, so queued reports and
     * toggles are dropped.
     */
    @Override
    public void HandleMessage(Message msg) {
        if (m_bStopped == true)
        {
            MNDLog.d(TAG, "HandleMessage Skipping Action for = " + msg.what + " as m_bStopped is true");
            return;
        }
        switch (msg.what) {
        case SAL_DATA_EVENT:
        {
            MNDLog.d(TAG, "[NWD_655] Handling SAL_DATA_EVENT . Executing UpdateConnectedTechnology");
            // The connected technology is refreshed for every data event before the arg1 code is
            // examined.
            UpdateConnectedTechnology();
                        
            Intent intent = (Intent)msg.obj;
            String sSALType = "Unknown";
            if (intent != null) {
                String sIntent = intent.getAction();
                MNDLog.i(TAG, "[NWD-655][NWD-566] intent Action is " + sIntent);
                
                if (msg.arg1 == SAL_EVENT_WWAN_SERVICE_STATE_CHANGE_NOTIFY) {
                    sSALType = "SAL_EVENT_WWAN_SERVICE_STATE_CHANGE_NOTIFY";
                }
                if (msg.arg1 == SAL_EVENT_CONNECTIVITY_CHANGE_NOTIFY) {
                    sSALType = "SAL_EVENT_CONNECTIVITY_CHANGE_NOTIFY";
                }
            } else {
                MNDLog.i(TAG, "[NWD_2889][NWD-655][NWD-566] intent Action is null for the events like SAL_EVENT_RXTX_ANALYTICS_EVENT,SAL_EVENT_LOCATION_ANALYTICS_EVENT");
                
                if (msg.arg1 == SAL_EVENT_RXTX_ANALYTICS_EVENT) {
                    sSALType = "SAL_EVENT_RXTX_ANALYTICS_EVENT";
                }
                if (msg.arg1 == SAL_EVENT_LOCATION_ANALYTICS_EVENT) {
                    sSALType = "SAL_EVENT_LOCATION_ANALYTICS_EVENT";
                }
            }
            
            // Any pending report message is removed before one is posted, so a burst of analytics
            // events leads to a single report. The report then runs as a separate
            // REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS message.
            if (msg.arg1 == SAL_EVENT_RXTX_ANALYTICS_EVENT || msg.arg1 == SAL_EVENT_LOCATION_ANALYTICS_EVENT) 
            {
                MNDLog.d(TAG, "[NWD_655] Handling " + sSALType);
                if (m_handler.hasMessages(REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS)) {
                    MNDLog.i(TAG, "[NWD-566] removing REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS");
                    m_handler.removeMessages(REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS);
                }
                MNDLog.i(TAG, "[NWD-566] sending REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS for " + sSALType);
                m_handler.sendEmptyMessage(REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS);
            }
            
            // Get the network family type for data tracking per network family (2G/3G/4G)
            else if (msg.arg1 == SAL_EVENT_WWAN_SERVICE_STATE_CHANGE_NOTIFY) {
                // A missing extra yields -1, which makes the network family unknown.
                int nNetworkTypeFamily = intent.getIntExtra(
                        "com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY", -1);
                MNDLog.d(TAG,
                        "[NWD_655] Handling " + sSALType
                                + " NetworkTypeFamily is " + nNetworkTypeFamily);
                
                SetNetworkTypeFamily(nNetworkTypeFamily);
            }
            else if (msg.arg1 == SAL_EVENT_CONNECTIVITY_CHANGE_NOTIFY) {
                MNDLog.d(TAG, "[NWD_655] Handling " + sSALType +
                        "  GetConnectedTechnology() is " +
                        GetConnectedTechnology());
            }
        }
        break;

        case CAPTIVE_PORTAL_EVENT:
        {
        	MNDLog.d(TAG, "[NWD-1651] Handling CAPTIVE_PORTAL_EVENT");
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                String ssid = intent.getStringExtra("ssid");
                intent.getStringExtra("report");
                String url = intent.getStringExtra("url");
                int authResult = intent.getIntExtra("auth_result", -1);
                
                // Send Captive Portal Status Notification
                CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                response.SetModule("smwifi");                
                response.SetCommand("captiveportalnotify");                 
                response.SetString("ssid", ssid);
                response.SetString("redirectedURL", url);
                response.SetInt("authResult", authResult);
                response.SetError(0); // No error.
                
                MNDLog.i(TAG, "CaptivePortal_Tracking :- [MNDPM][SMEVENT][SendCaptivePortalNotification] Executing " +
                        "SendEvent for command = " + response.GetCommand() + ", " +
                        "SSID = " + ssid + ", RedirectedURL = " + url + ", authResult = " + authResult);
                         
                m_wrapper.SendMessage(response);
            }
        }
        break;
        
        case REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS: 
        {
            // Runs under m_RxTxLock so polling and caching cannot change the stored entries
            // mid-report. The reset follows the report; in the other order the cache would be
            // empty and no events would be sent.
            synchronized (m_RxTxLock) {
                MNDLog.d(TAG, "ENTER HandleMessage REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS");
                UpdateConnectedTechnology();
                
                // Reset the Next reporting time
                MNDLog.d(TAG,
                        "HandleMessage REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS. Reset NextReportingTimeInMillisToSharedPreference");
                SetNextReportingTimeInMillisToSharedPreference(0);
    
                MNDLog.d(TAG,
                        "HandleMessage REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS. Executing ReportAccumulateDataUsageForTrackedApplications()");
                ReportAccumulateDataUsageForTrackedApplications();
                MNDLog.d(TAG,
                        "HandleMessage REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS. [bucket] Executing ResetAccumulatedDataUsageSummaryForNetworkType()");
                ResetAccumulatedDataUsageSummaryForNetworkType();
                MNDLog.d(TAG, "EXIT HandleMessage REPORT_DATA_USAGE_FOR_TRACKED_APPLICATIONS");
            } 
        }
        break;
        
        // Flips the family between 3G (1) and 4G (2) every second. A 2G value (0) stays the same
        // but keeps re-posting, and an unknown family stops the cycle.
        case TOGGLE_SERVICE_STATE_BETWEEN_3G_LTE: {
            
            // Nothing to toggle while the network family is unknown.
            if (m_nNetworkTypeFamily != -1) {

                MNDLog.d(TAG, "HandleMessage TOGGLE_SERVICE_STATE_BETWEEN_3G_LTE Current NetworkType is " +
                    m_nNetworkTypeFamily);   
                if (m_nNetworkTypeFamily == 2) {
                    m_nNetworkTypeFamily = 1;
                } else if (m_nNetworkTypeFamily == 1) {
                    m_nNetworkTypeFamily = 2;
                }

                MNDLog.d(TAG, "HandleMessage TOGGLE_SERVICE_STATE_BETWEEN_3G_LTE Current NetworkType set to " + 
                    m_nNetworkTypeFamily);
                
                m_handler.sendEmptyMessageDelayed(
                        TOGGLE_SERVICE_STATE_BETWEEN_3G_LTE, 1000);
            }
        }
        break;
        
        // msg.obj must be the package-name String queued by UpdateForegroundApp; anything else
        // fails the cast.
        case FOREGROUND_APP_STATE_EVENT: {
            String sfgappname = (String) msg.obj;
            m_LastForegroundApp = m_ForegroundApp;
            m_ForegroundApp = sfgappname;
            MNDLog.d(TAG, "HandleMessage FOREGROUND_APP_STATE_EVENT. m_ForegroundApp is "
                    + m_ForegroundApp + ",m_LastForegroundApp is "
                    + m_LastForegroundApp);
        }
        break;
        
        default:
            break;
        }
    }

    @Override
    public void UpdateServiceState(ServiceState serviceState) {
    }

    @Override
    public void UpdateNetworkState(NetworkInfo.State eState, int nType) {
        GetConnectedTechnology();
    }

    @Override
    public void UpdateRoamingState(int roaming) {
    	// not required to update any variables
    }

    /**
     * Polls counters for every tracked package under the shared lock, so a poll never overlaps
     * caching or reporting.
     */
    public void PollAppInfoData() {
        if (m_bInitialized == false) {
            MNDLog.e(TAG, "PollAppInfoData(), Skipping as m_bInitialized is false");
            return;
        }

        synchronized (m_RxTxLock) {
            MNDLog.v(TAG, "PollAppInfoData(), polling AppInfo data");
            
            AccumulateDataUsageForTrackedApplications();
        }
    }
    
    /**
     * Snapshots the current figures under the same lock; a later report sends only what was cached
     * here.
     */
    public void CacheAppInfoData() {
        if (m_bInitialized == false) {
            MNDLog.e(TAG, "CacheAppInfoData(), Skipping as m_bInitialized is false");
            return;
        }

        // call synchronized cache method
        synchronized (m_RxTxLock) {
            MNDLog.v(TAG, "CacheAppInfoData(), caching AppInfo data");
            
            CacheAccumulateDataUsageForTrackedApplications();
        }
    }

    @Override
    public void UpdateRxTxPolledData(long RxBytes, long TxBytes) {
    	//  not required to update any variables
    }

    /**
     * Analytics events set the last connected technology and the session IDs right away and then
     * queue a SAL_DATA_EVENT whose arg1 is the original code. Every other message is queued
     * unchanged.
     */
    @Override
    public void UpdateSALEvents(Message msg) {
        if (m_bInitialized == false) {
            MNDLog.e(TAG ,"UpdateSALEvents Skipping as m_bInitialized is " + m_bInitialized);
            return;
        }
        switch (msg.what) {
        case SAL_EVENT_RXTX_ANALYTICS_EVENT:
        case SAL_EVENT_LOCATION_ANALYTICS_EVENT: {
            // Forwarded as SAL_DATA_EVENT with the original event in arg1.
            Message msgforanalytics = Message.obtain(null, SAL_DATA_EVENT);
            msgforanalytics.arg1 = msg.what;
            MNDLog.d(TAG,
                    "[NWD_2889][SAL_EVENT_LOCATION_ANALYTICS_EVENT] m_nConnectedTechnology is "
                            + TechTypeToString(m_nConnectedTechnology));
            // msg.obj must be non-null: its text "1" means Wi-Fi, and any other text means mobile.
            if (msg.obj.toString().contentEquals("1")) {
                m_nLastConnectedTechnology = ConnectivityManager.TYPE_WIFI;
                MNDLog.d(TAG, "[NWD_2889][SAL_EVENT_LOCATION_ANALYTICS_EVENT] m_nLastConnectedTechnology is " + TechTypeToString(m_nLastConnectedTechnology));

            }
            else {
                m_nLastConnectedTechnology = ConnectivityManager.TYPE_MOBILE;
                MNDLog.d(TAG, "[NWD_2889][SAL_EVENT_LOCATION_ANALYTICS_EVENT] m_nLastConnectedTechnology is " + TechTypeToString(m_nLastConnectedTechnology));
            }
            
            if (m_bMoreThanOneTechnologyConnected == true) {
                MNDLog.d(TAG, "[NWD_2889][SAL_EVENT_LOCATION_ANALYTICS_EVENT] m_bMoreThanOneTechnologyConnected is " +
                        m_bMoreThanOneTechnologyConnected + ",m_nLastConnectedTechnology is" +
                        TechTypeToString(m_nLastConnectedTechnology));
            }
            // arg1 and arg2 of the incoming event become the session and location session IDs
            // attached to the next report.
            m_nSessionId = msg.arg1;
            m_nLocationSessionId = msg.arg2;
            MNDLog.e(TAG, "[NWD_2889][SAL_EVENT_LOCATION_ANALYTICS_EVENT]"
                    + " m_nSessionId=" + m_nSessionId
                    + ", m_nLocationSessionId=" + m_nLocationSessionId
                    + ", m_nLastConnectedTechnology = " + TechTypeToString(m_nLastConnectedTechnology));
                    
            
            QueueUpdates(msgforanalytics);
        }
        break;
        default:
            // Defer everything else to main queue.
            QueueUpdates(msg);
            break;
        }
    }

    @Override
    public void UpdateThroughputState(int State) {
        // not required to update any variables
    }

    @Override
    public void UpdateForegroundApp(String Appname) {
        MNDLog.d(TAG, "UpdateForegroundApp App = " + Appname);
        Message msg = Message.obtain(null, FOREGROUND_APP_STATE_EVENT);
        msg.obj = Appname;
        QueueUpdates(msg);
    }

    @Override
    public void UpdateInterfaceState(int State, int internal_action) {
        // not required to update any variables
    }

    /**
     * Does nothing before Initialize; otherwise queues the caller's Intent, whose ssid, url and
     * auth_result extras the CAPTIVE_PORTAL_EVENT case reads.
     */
    public void reportCaptivePortalAnalytics(Intent reportIntent) {

        if (m_bInitialized == false) {
            MNDLog.e(TAG, "reportCaptivePortalAnalytics Skipping as m_bInitialized is " + m_bInitialized);
            return;
        }
        
        Intent intent = new Intent();
        
        String sAction = "CAPTIVE_PORTAL_EVENT";
        intent.setAction(sAction);
        
        // This is handled on the queue as CAPTIVE_PORTAL_EVENT, and that case reads the caller's
        // Intent, not the one built above.
        Message msgforanalytics = Message.obtain(null, CAPTIVE_PORTAL_EVENT);
        msgforanalytics.obj = reportIntent;
        QueueUpdates(msgforanalytics);
    }
    
    /**
     * Returns the last connected technology, or -1 once it has been cleared.
     * @return the last technology to be connected to.
     */
    private int GetLastConnectedTechnology() {
           return m_nLastConnectedTechnology;
    }

    /**
     * Returns the currently connected technology.
     * @return connected technology, if one is connected.
     */
    private int GetConnectedTechnology() {
           return m_nConnectedTechnology;
    }

    /**
     * Reads Wi-Fi and mobile state and returns the chosen technology, storing it only when it is
     * not -1 and differs from the current value. With both connected, mobile is chosen only for
     * family 2. For example, both up with family 1 returns -1, leaves m_nConnectedTechnology
     * unchanged and sets the multi-technology flag.
     */
    private int UpdateConnectedTechnology() {
        int nTechType = -1;
        
        if (m_context != null) {
            int nWIFIType = WiFiEngine.IsConnected(false, m_context);
            boolean bWWANType = WWANEngine.IsNetworkConnected(m_context);
            
            if (nWIFIType == ConnectivityManager.TYPE_WIFI && bWWANType) {
                 MNDLog.d(TAG, "[NWD_655][3:"
                         + NetworkFamilyTypeToString(m_nNetworkTypeFamily)
                         + "][NWD_2889][UpdateConnectedTechnology]-Connected To Both Technology. Giving priority to MOBILE");
                 // With both connected, mobile is only chosen on a 4G network.
                 if (m_nNetworkTypeFamily == 2) {
                     nTechType = ConnectivityManager.TYPE_MOBILE;
                 }
                 m_bMoreThanOneTechnologyConnected = true;
            } else {
                if (nWIFIType == ConnectivityManager.TYPE_WIFI) {
                    m_bMoreThanOneTechnologyConnected = false;
                    nTechType = ConnectivityManager.TYPE_WIFI;
                } else if (bWWANType) {
                    m_bMoreThanOneTechnologyConnected = false;
                    nTechType = ConnectivityManager.TYPE_MOBILE;
                } else {
                    m_bMoreThanOneTechnologyConnected = false;
                }
            }
        }
        
        if (nTechType != -1 && nTechType != m_nConnectedTechnology) {
                 MNDLog.d(TAG, "[NWD_655][3:" + NetworkFamilyTypeToString(m_nNetworkTypeFamily) + "]"
                                           + "[NWD_2889][UpdateConnectedTechnology]-Connected Technology "
                                           + "Changing From " + TechTypeToString(m_nConnectedTechnology)
                                           + " to " + TechTypeToString(nTechType) 
                                           + ",m_bMoreThanOneTechnologyConnected is " 
                                           + m_bMoreThanOneTechnologyConnected);
                 m_nConnectedTechnology = nTechType;
        }
        
        return nTechType;
    }
    
    /**
     * Names only the four ConnectivityManager types shown; -1 and every other value read
     * "Unknown".
     */
    private String TechTypeToString(int nType) {
        String SType = "Unknown";
        
        switch (nType) {
        case ConnectivityManager.TYPE_MOBILE:
            SType = "TYPE_MOBILE";
            break;
        case ConnectivityManager.TYPE_WIFI:
            SType = "TYPE_WIFI";
            break;

        case ConnectivityManager.TYPE_WIMAX:
            SType = "TYPE_WIMAX";
            break;
        case ConnectivityManager.TYPE_DUMMY:
            SType = "TYPE_DUMMY";
            break;
        default:
            break;
        }
        
        return SType;
    }
    
    /**
     * 0, 1 and 2 map to 2G, 3G and 4G, matching the bucket choice in
     * AddToDataUsageSummaryByNetworkType; anything else reads "Unknown".
     */
    private String NetworkFamilyTypeToString(int nType) {
        String SType;

        switch (nType) {
        case 0:
            SType = "2G";
            break;
        case 1:
            SType = "3G";
            break;
        case 2:
            SType = "4G";
            break;
        default:
            SType = "Unknown";
            break;
        }

        return SType;
    }
}
