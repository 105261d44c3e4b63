/*
 * Holds the download and analytics-upload delay policy, filled either by reading string keys from
 * an ISEvent command or straight from the second constructor's arguments. Both constructors assign
 * all eight fields, so the initial values on the field lines are replaced whenever an object is
 * built.
 */
package com.dallenia.mnd;

import com.dallenia.smevent.ISEvent;

public class DownloadPolicyData {
    /**
     * Each key is passed unchanged to the command's getters, so its spelling and casing must match
     * the name the event carries, e.g. "DelayOnWWan" here but "AnalyticsDelayOnWWAN" below.
     */
    private static final String STR_DOWNLOAD_POLICY_FEATURE_ENABLED = "EnableDownloadPolicyFeature";
    private static final String STR_WIFI_ONLY_IF_ROAMING = "WiFiOnlyIfRoaming";
    private static final String STR_DELAY_DOWNLOAD_ENABLED = "DelayDownload";
    private static final String STR_DELAY_ON_WIFI = "DelayOnWifi";
    private static final String STR_DELAY_ON_WWAN = "DelayOnWWan";
    private static final String STR_ANALYTICS_DELAY_UPLOAD_ENABLED = "AnalyticsDelayUpload";
    private static final String STR_ANALYTICS_DELAY_ON_WIFI = "AnalyticsDelayOnWifi";
    private static final String STR_ANALYTICS_DELAY_ON_WWAN = "AnalyticsDelayOnWWAN";

    public boolean m_DownloadPolicyFeatureEnabled = false;
    public boolean m_WiFiOnlyIfRoaming = false;
    public boolean m_DelayDownloadEnabled = true;
    public int m_DelayOnWifi = 0;
    /**
     * 14*86400 evaluates to 1209600, which is fourteen days if the value counts seconds.
     */
    public int m_DelayOnWWWAN = 14*86400;
    public boolean m_AnalyticsDelayUploadEnabled = true;
    public int m_AnalyticsDelayOnWifi = 0;
    public int m_AnalyticsDelayOnWWAN = 14*86400;

    /**
     * Reads every setting by key from the command; no default is kept, since each field is
     * assigned from a getter.
     */
    public DownloadPolicyData(ISEvent command) {
        m_DownloadPolicyFeatureEnabled = command.GetBool(STR_DOWNLOAD_POLICY_FEATURE_ENABLED);
        m_WiFiOnlyIfRoaming = command.GetBool(STR_WIFI_ONLY_IF_ROAMING);
        m_DelayDownloadEnabled = command.GetBool(STR_DELAY_DOWNLOAD_ENABLED);
        m_DelayOnWifi = command.GetInt(STR_DELAY_ON_WIFI);
        m_DelayOnWWWAN = command.GetInt(STR_DELAY_ON_WWAN);
        m_AnalyticsDelayUploadEnabled = command.GetBool(STR_ANALYTICS_DELAY_UPLOAD_ENABLED);
        m_AnalyticsDelayOnWifi = command.GetInt(STR_ANALYTICS_DELAY_ON_WIFI);
        m_AnalyticsDelayOnWWAN = command.GetInt(STR_ANALYTICS_DELAY_ON_WWAN);
    }

    public DownloadPolicyData(boolean downloadPolicyFeatureEnabled, boolean wiFiOnlyIfRoaming, boolean delayDownloadEnabled, int delayOnWifi, int delayOnWWWAN, boolean analyticsDelayUploadEnabled, int analyticsDelayOnWifi, int analyticsDelayOnWWAN) {
        m_DownloadPolicyFeatureEnabled = downloadPolicyFeatureEnabled;
        m_WiFiOnlyIfRoaming = wiFiOnlyIfRoaming;
        m_DelayDownloadEnabled = delayDownloadEnabled;
        m_DelayOnWifi = delayOnWifi;
        m_DelayOnWWWAN = delayOnWWWAN;
        m_AnalyticsDelayUploadEnabled = analyticsDelayUploadEnabled;
        m_AnalyticsDelayOnWifi = analyticsDelayOnWifi;
        m_AnalyticsDelayOnWWAN = analyticsDelayOnWWAN;        
    }
}
