/*
 * Reads setup configuration values through static getters. Each getter fetches one
 * SetupConfigurations constant and returns it through the matching typed accessor:
 * getBooleanValue, getIntValue, getStringValue or getLongValue. The getters hold no state and do
 * no caching, range checks or null handling, so each call returns whatever the constant reports at
 * that moment. StartupListener and UserAcceptance call them for the EULA reminder text, the
 * reminder timer and the setup-wizard EULA text. All getters are package-private except
 * GetPermissionMissingNotificationInterval, which is public and is the only one that returns a
 * long.
 */
package com.dallenia.mnd;

/**
 * SetupConfiguration helper class to access values
 */
public class SetupConfigurationsHelper {

    private static final String LOGTAG = "MNDLOG_SETUPCONFIGHELPER";

    static boolean IsTitanVerboseLoggingEnabled () {
        boolean isEnabled = SetupConfigurations.ENABLE_TITAN_VERBOSE_LOGGING.getBooleanValue();
        return isEnabled;
    }

    static int GetTraceLevel() {
        int traceLevel = SetupConfigurations.TRACE_LEVEL.getIntValue();
        return traceLevel;
    }

    static int GetMaxLogFiles() {
        int maxLogFiles = SetupConfigurations.MAX_LOG_FILES.getIntValue();
        return maxLogFiles;
    }

    static String GetInstallCustomerID() {
        String installCustomerID = SetupConfigurations.INSTALL_CUSTOMER_ID.getStringValue();
        return installCustomerID;
    }

    static int GetInstallPriority() {
        int installPriority = SetupConfigurations.INSTALL_PRIORITY.getIntValue();
        return installPriority;
    }

    /**
     * Returns the raw minute count from the constant; nothing here converts it to milliseconds or
     * checks that it is positive.
     */
    static int GetCellInfoPollingInterval() {
        int cellInfoPollingInterval = SetupConfigurations.CELL_INFO_POLLING_INTERVAL_MINUTES.getIntValue();
        return cellInfoPollingInterval;
    }

    static int GetNetworkSwitchBlacklistInterval(){
        int blacklistInterval = SetupConfigurations.SMART_NETWORK_SWITCH_BLACKLIST_IN_MINUTES.getIntValue();
        return blacklistInterval;
    }

    /**
     * UserAcceptance.onPause reads this in setup-wizard mode. A value of 0 or less means no
     * reminder alarm is scheduled, while a value of 30 schedules the alarm 30 minutes ahead and
     * stores that due time.
     */
    static int GetEULAReminderTimer(){
        int eulaReminderTimer = SetupConfigurations.EULA_REMINDER_TIMER_MINUTES.getIntValue();
        return eulaReminderTimer;
    }

    static boolean IsRSSIIntentEnabled(){
    	boolean rssiIntentEnabled = SetupConfigurations.ENABLE_RSSI_INTENTS.getBooleanValue();
    	return rssiIntentEnabled;
    }

    static String GetOOBEOpenNetwork() {
        String OOBEOpenNetwork = SetupConfigurations.OOBE_OPEN_NETWORK.getStringValue();
        return OOBEOpenNetwork;
    }

    /**
     * The count comes back unchecked, so a zero or negative setting reaches callers unchanged.
     */
    static int GetAllowedServiceRestartForUncaughtExceptions() {
        int allowedServiceRestarts = SetupConfigurations.ALLOWED_SERVICE_RESTARTS_FOR_UNCAUGHT_EXCEPTION.getIntValue();
        return allowedServiceRestarts;
    }

    /**
     * UserAcceptance shows this text in place of the stored EULAText preference when it runs as a
     * setup wizard. It reads the text only after calling MNDService.CheckFile for Setup.xml.
     */
    static String GetOEMSetupWizardText() {
        String oemSetupWizardText = SetupConfigurations.OEM_SETUP_WIZARD_EULA_TEXT.getStringValue();
        return oemSetupWizardText;
    }

    /**
     * StartupListener passes this string as the messageText extra of the reminder alert it
     * launches while the EULA is still unaccepted.
     */
    static String GetEULAReminderText() {
        String EULAReminderText = SetupConfigurations.EULA_REMINDER_TEXT.getStringValue();
        return EULAReminderText;
    }

    static String GetWISPrSSID() {
        String wispr_ssid = SetupConfigurations.WISPR_SSID.getStringValue();
        return wispr_ssid;
    }

    static int GetToastLevel(){
        int toastLevel = SetupConfigurations.TOAST_LEVEL.getIntValue();
        return toastLevel;
    }
    static String GetAnalyticsServerUrl(){
        String analyticsServerUrl = SetupConfigurations.ANALYTICS_SERVER_URL.getStringValue();
        return analyticsServerUrl;
    }

    static String GetTrafficStatsRootPath(){
        String trafficStatsRootPath = SetupConfigurations.TRAFFIC_STATS_ROOT_PATH.getStringValue();
        return trafficStatsRootPath;
    }
    static String GetDefaultManagedNetworkList(){

        String defaultManagedNetworkList = SetupConfigurations.DEFAULT_MANAGED_NETWORKLIST.getStringValue();
        return defaultManagedNetworkList;

    }

    static String GetP2MServerUrl() {
        String P2MServerUrl = SetupConfigurations.P2M_SERVER_URL.getStringValue();
        return P2MServerUrl;
    }

    static String GetMeshSSID(){
        String meshSSID = SetupConfigurations.MESH_SSID.getStringValue();
        return meshSSID;
    }

    /**
     * Returns the MESH_BSSID value as one string; this getter does no splitting or parsing,
     * whatever the method name says.
     */
    static String GetMeshBSSIDList(){
        String meshBSSID = SetupConfigurations.MESH_BSSID.getStringValue();
        return meshBSSID;
    }

    static boolean IsDebugAnalyticsEnabled(){
        boolean isDebugAnalyticsEnabled = SetupConfigurations.ENABLE_DEBUG_ANALYTICS.getBooleanValue();
        return isDebugAnalyticsEnabled;
    }

    /**
     * Returns the activity names as one unparsed string exactly as the configuration holds them.
     */
    static String GetWiFiSettingsActivityNames(){
        String sWiFiActivityNames = SetupConfigurations.WIFI_SETTINGS_ACTIVITY_NAMES.getStringValue();
        return sWiFiActivityNames;
    }

    static boolean IsAlwaysExecuteBSSIDModeConnectEnabled(){
        boolean isAlwaysExecuteBSSIDModeConnectEnabled = SetupConfigurations.ALWAYS_EXECUTE_BSSID_MODE_CONNECT.getBooleanValue();
        return isAlwaysExecuteBSSIDModeConnectEnabled;
    }

    static int GetExternallyConnectedTime() {
        int iExternallyConnectedTime = SetupConfigurations.EXTERNALLY_CONNECTED_TIME.getIntValue();
        return iExternallyConnectedTime;
    }

    static int GetMaxConnectDisconnectCount() {
        int iConnectDisconnectMaxCount = SetupConfigurations.CONNECT_DISCONNECT_MAX_COUNT.getIntValue();
        return iConnectDisconnectMaxCount;
    }

    static int GetConnectDisconnectThreshold() {
        int iConnectTimeThreshold = SetupConfigurations.CONNECT_DISCONNECT_THRESHOLD_IN_MINUTES.getIntValue();
        return iConnectTimeThreshold;
    }

    /**
     * Unlike the int getters, this reads the setting through getLongValue and is public, so code
     * outside the package can call it.
     */
    public static long GetPermissionMissingNotificationInterval() {
        long notificationInterval = SetupConfigurations.PERMISSION_MISSING_NOTIFICATION_INTERVAL_MINUTES.getLongValue();
        return notificationInterval;
    }
}
