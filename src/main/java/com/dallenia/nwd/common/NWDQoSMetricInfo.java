/*
 * Holds the settings for one QoS metric run: metric type, engine, a threshold with its unit,
 * network identifiers, a test URL, repeat settings, a ttl and a throughput read timeout. The
 * nested enums supply the types for those fields and for the result codes. The string constants
 * are key names, each annotated with the type of value stored under it. getThresholdMilliseconds
 * turns the stored threshold and unit into a single millisecond figure. The fields are public and
 * mutable, so callers change them directly after either constructor runs.
 */
package com.dallenia.nwd.common;

public class NWDQoSMetricInfo {

    /**
     * Integer codes 100 to 103 name operations, and -205 is an error code for a performance test
     * that did not complete.
     */
    public static final int CHECK_LATENCY_PERIODIC = 100;
    public static final int REPORT_LATENCY_PERIODIC = 101;
    public static final int INITIALIZE_PROVIDER = 102;
    public static final int CHECK_CELLULAR_THROUGHPUT = 103;
    public static final int ERROR_PERFORMANCE_TEST_NOT_COMPLETED = -205;

    public enum NWDQoSMetricType {
        UNKNOWN,
        PRE_CONNECT_DHCP_RESPONSE,
        POST_CONNECT_DHCP_RESPONSE,
        PRE_CONNECT_GATEWAY_RESPONSE,
        POST_CONNECT_GATEWAY_RESPONSE,
        PRE_CONNECT_DNS_RESPONSE,
        POST_CONNECT_DNS_RESPONSE,
        POST_CONNECT_HTTP_RESPONSE,
        POST_CONNECT_INTERNET_RESPONSE,
        POST_CONNECT_CP_INTERNET_RESPONSE,
        POST_CONNECT_LATENCY_RESPONSE,
        POST_CONNECT_THROUGHPUT_RESPONSE,
        POST_CONNECT_PERIODIC_RESPONSE,
        NWDQoSMetricType_USER_REMOVED_CARRIER_PROFILE,
        NWDQoSMetricType_MOBILITY_STATE_CHANGED,
        NWDQoSMetricType_WIFI_RADIO_OFF,
        NWDQoSMetricType_RSSI_BELOW_DISCONNECT_THRESHOLD,
        NWDQoSMetricType_RSSI_ABOVE_DISCONNECT_THRESHOLD,
        NWDQoSMetricType_BOINGO_SESSION_MAXED_OUT,
        NWDQoSMetricType_PROFILE_RE_BLACKLISTED,
        NWDQoSMetricType_BOINGO_STOP_CONNECTION_RETRIES,
        NWDQoSMetricType_SERVER_DROPPED_QOS_SCORE,
        NWDQoSMetricType_SBM_WISPR_AUTH,
        PRE_CONNECT_THROUGHPUT_RESPONSE,
        POST_CONNECT_CP_SCREENOFF_INTERNET_RESPONSE,
        NWDQoSMetricType_SMART_NETWORK_SWITCH
    }

    public enum NWDQoSMetricValueKind {
        UNKNOWN,
        TIME,
        COUNT,
        THROUGHPUT
    }

    public enum NWDQoSProviderOperationMode {
        STANDALONE, // does NOT "share data" with scanner
        SHARED      // shares "data" with the scanner
    }

    /**
     * Only MILLISECONDS, SECONDS, MINUTES, HOUR and DAY convert in getThresholdMilliseconds.
     * METERS, COUNT, KBPS, DEFAULT and UNKNOWN all yield -1 there.
     */
    public enum NWDQoSMetricUnit {
        UNKNOWN,
        MILLISECONDS,
        SECONDS,
        MINUTES,
        HOUR,
        DAY,
        METERS,
        COUNT,
        KBPS,
        DEFAULT
    }

    public enum NWDQoSMetricEngineType {
        UNKNOWN,
        ENGINE_JAVA,
        ENGINE_NATIVE
    }

    /**
     * RESPONSECODE_SUCCESS is the first constant, and RESPONSECODE_DEFAULT marks a generic
     * failure.
     */
    public enum NWDQoSMetricResponseCode {
        RESPONSECODE_SUCCESS, // Success
        RESPONSECODE_DHCP_TIMED_OUT, // Timeout
        RESPONSECODE_DHCP_REQUEST_GREATER_THAN_SET_THRESHOLD,
        RESPONSECODE_DHCP_REQUEST_LESS_THAN_SET_THRESHOLD,
        RESPONSECODE_DHCP_IP_INVALID,
        RESPONSECODE_DHCP_GATEWAYIP_INVALID,
        RESPONSECODE_DHCP_DNS_INVALID,
        RESPONSECODE_DHCP_LEASE_DURATION_INVALID,
        RESPONSECODE_DHCP_INFO_INVALID,
        RESPONSECODE_DEFAULT, // Failed
        RESPONSECODE_USER_REMOVED_CARRIER_PROFILE,
        RESPONSECODE_MOBILITY_STATE_CHANGED,
        RESPONSECODE_WIFI_RADIO_OFF,
        RESPONSECODE_RSSI_BELOW_DISCONNECT_THRESHOLD,
        RESPONSECODE_RSSI_ABOVE_DISCONNECT_THRESHOLD,
        RESPONSECODE_BOINGO_SESSION_MAXED_OUT,
        RESPONSECODE_PROFILE_RE_BLACKLISTED,
        RESPONSECODE_USER_DISABLED_QOS_FOR_CURRENT_PROFILE,
        RESPONSECODE_BOINGO_STOP_CONNECTION_RETRIES,
        RESPONSECODE_SERVER_DROPPED_QOS_SCORE_FOR_ROFILE,
        RESPONSECODE_SBM_WISPR_TIMEOUT,
        RESPONSECODE_PRE_CONNECT_THROUGHPUT_RESPONSE,
        RESPONSECODE_SMART_NETWORK_SWITCH
    }

    // QoS Metric Category Strings
    public static String QOS_TAG = "QOS";
    public static String QOS_METRIC_INFO_NOTIFY = "qosnotify"; // Boolean
    public static String QOS_METRIC_INFO_AUTO_IP_NOTIFY = "autoipnotify"; // String representation of boolean "true" or "false
    public static String QOS_METRIC_INFO_AUTO_IP_VAL_TRUE = "true"; // String representation of boolean "true" or "false
    public static String QOS_METRIC_INFO_AUTO_IP_VAL_FALSE = "false";
    public static String QOS_METRIC_EXECUTED_NOTIFICATION = "executedqosmetricnotification"; // NWDQoSMetricInfo
    public static String QOS_METRIC_ENGINE_INITIALIZE = "executeinitialize"; // Boolean
    public static String QOS_METRIC_NOTIFY_COLLECTION_STARTED = "metricollectionstarted";
    public static String QOS_METRIC_NOTIFY_COLLECTION_STOPPED = "metricollectionstopped";
    public static String QOS_METRIC_ERROR = "qosmetricerror";
    public static String QOS_METRIC_ERROR_DECS = "qosmetricerrordescription";
    public static String QOS_METRIC_PROVIDER_COUNT = "countofproviders"; // Int
    public static String QOS_METRIC_ENGINE_TYPE = "qosenginetype"; // Int
    public static String QOS_METRIC_ENABLED = "qosmetricenabled"; // Boolean
    public static String QOS_METRIC_TYPE = "qosmetrictype"; // Int
    public static String QOS_METRIC_SSID_BSSID_MISMATCH = "qosmetricssidbssidmismatch"; // Boolean
    public static String QOS_METRIC_VALUE = "qosmetricvalue"; // Int
    public static String QOS_METRIC_UNIT = "qosmetricunit"; // Int
    public static String QOS_METRIC_THRESHOLD = "qosthreshold"; // Int
    public static String QOS_METRIC_NETWORK_ID = "networkid"; // String
    public static String QOS_METRIC_INFO_SSID = "ssid"; // String
    public static String QOS_METRIC_INFO_BSSID = "bssid"; // String
    public static String QOS_METRIC_INFO_CHANNEL = "channel"; // String
    public static String QOS_METRIC_INFO_RATES = "rates"; // String
    public static String QOS_METRIC_INFO_IPADDRESS = "ipaddress"; // Integer
    public static String QOS_METRIC_INFO_GATEWAY = "gateway"; // Integer
    public static String QOS_METRIC_INFO_DNS1 = "dns1"; // Integer
    public static String QOS_METRIC_INFO_DNS2 = "dns2"; // Integer
    public static String QOS_METRIC_INFO_SERVER_ADDRESS = "serveraddress"; // Integer
    public static String QOS_METRIC_INFO_LEASE_DURATION = "leaseduration"; // Integer
    public static String QOS_METRIC_INFO_RSSI = "rssi"; // Integer
    /**
     * This key has the same text as QOS_METRIC_NETWORK_ID, so a value stored under one is read
     * back under the other.
     */
    public static String QOS_METRIC_INFO_NETWORK_ID = "networkid"; // String
    public static String QOS_METRIC_INFO_SUP_NETWORK_ID = "supnetworkid"; // String
    public static String QOS_METRIC_EXECUTION_STATUS = "status"; // Integer
    public static String QOS_METRIC_TEST_URL = "testurl"; // String
    public static String QOS_METRIC_TEST_URL_PORT = "testurlport"; // String
    public static String QOS_METRIC_PERIODIC = "periodic"; // Boolean
    public static String QOS_METRIC_REPEAT_COUNT = "repeatcount"; // Integer
    public static String QOS_METRIC_REPEAT_TIMER = "repeattimer"; // Integer
    public static String QOS_METRIC_INFO_IPADDRESS_AS_STRING = "ipaddressinstringformat"; // String represent an IP address
    public static String QOS_METRIC_INFO_GATEWAY_AS_STRING = "gatewayinstringformat"; // String
    public static String QOS_METRIC_INFO_DNS1_AS_STRING = "dns1instringformat"; // String
    public static String QOS_METRIC_INFO_DNS2_AS_STRING = "dns2instringformat"; // String
    public static String QOS_METRIC_INFO_SERVER_ADDRESS_AS_STRING = "serveraddressinstringformat"; // String
    public static String QOS_METRIC_INFO_LEASE_DURATION_AS_STRING = "leasedurationinstringformat"; // String represent time in seconds
    public static String QOS_METRIC_RESPONSE_CODE = "responsecode"; // Integer
    public static String QOS_METRIC_RESPONSE_DESC = "responsedescription"; // String
    public static String QOS_METRIC_RESPONSE_TTL = "ttl"; // Integer
    public static String QOS_METRIC_TEST_READ_TIME_OUT = "activethroughputreadtimeout"; // Integer
    public static String QOS_METRIC_PERIODIC_LATENCY = "latency"; // Integer
    public static String QOS_METRIC_PERIODIC_THROUGHPUT = "throughput"; // Integer
    public static String QOS_METRIC_LIST_SIZE = "listcount"; // Integer
    public static String QOS_METRIC_PRIODIC_TYPE = "periodicqos"; // Integer
    public static String QOS_METRIC_INCLUDE_CAPTIVE_PORTAL = "includecaptiveportal"; // Boolean

    public boolean m_bEnabled;
    public NWDQoSMetricType m_MetricType;
    public NWDQoSMetricEngineType m_enEngineType;
    public int m_QoSThreshold;
    public int m_lTTL = 0;
    public NWDQoSMetricUnit m_QoSUnit;
    public String m_NetworkID;
    public String m_SupNetWorkID; // This is from supplicant.
    public String m_TestURL;
    public String m_TestURLPort;

    /**
     * These are boxed Booleans. The no-arg constructor never sets m_IsPeriodic, so it stays null
     * there, and unboxing a null throws.
     */
    public Boolean m_IsPeriodic;
    public int m_RepeatCount;
    public int m_RepeatTimer;
    public Boolean m_bExecuteOnlyLatencyForCDNReason;
    public Boolean m_bExecuteOnlyThroughputForCDNReason;
    public Boolean m_bSendPerformanceResultIntent;
    public int m_nReasonThroughputNotExecuted;
    public int m_nThroughputReadTimeout;
    public int m_nSourceTechType;
    /**
     * Multiplies the threshold in int arithmetic. For example, SECONDS with 5 gives 5000 and
     * MINUTES with 2 gives 120000. Large values wrap: DAY allows at most 24 and HOUR at most 596
     * before the result exceeds Integer.MAX_VALUE. A null m_QoSUnit makes the switch throw a
     * NullPointerException.
     */
    public int getThresholdMilliseconds(){

        int nTime = -1;

        switch (m_QoSUnit) {
            case MILLISECONDS:
                nTime = m_QoSThreshold;
                break;
            case SECONDS:
                nTime = m_QoSThreshold * 1000;
                break;
            case MINUTES:
                nTime = m_QoSThreshold * 1000 * 60;
                break;
            case HOUR:
                nTime = m_QoSThreshold * 1000 * 60 * 60;
                break;
            case DAY:
                nTime = m_QoSThreshold * 1000 * 60 * 60 * 24;
                break;
            // Units that are not time units fall through with nTime still -1.
            default:
                break;
        }

        return nTime;
    }

    /**
     * Every field comes from an argument except the three CDN and intent flags, which are forced
     * to false, and the skipped-throughput reason, which is forced to 0.
     */
    public NWDQoSMetricInfo(boolean bEnabled, NWDQoSMetricType metrictype, NWDQoSMetricEngineType engtype, int qosthreshold, NWDQoSMetricUnit qounit, String networkid, String supnetworkid, String testurl, String testurlport, Boolean isperiodic, int repeatcount, int repeattimer, int nTTL, int activethroughputreadtimeout, int nSourceTechType) {
        this.m_bEnabled = bEnabled;
        this.m_MetricType = metrictype;
        this.m_enEngineType =  engtype;
        this.m_QoSThreshold = qosthreshold;
        this.m_QoSUnit = qounit;
        this.m_NetworkID = networkid;
        this.m_SupNetWorkID = supnetworkid;
        this.m_TestURL = testurl;
        this.m_TestURLPort = testurlport;
        this.m_IsPeriodic = isperiodic;
        this.m_RepeatCount = repeatcount;
        this.m_RepeatTimer = repeattimer;
        this.m_lTTL = nTTL;
        this.m_bExecuteOnlyLatencyForCDNReason = false;
        this.m_bExecuteOnlyThroughputForCDNReason = false;
        this.m_bSendPerformanceResultIntent = false;
        this.m_nReasonThroughputNotExecuted = 0;
        this.m_nThroughputReadTimeout = activethroughputreadtimeout;
        this.m_nSourceTechType = nSourceTechType;
    }

    /**
     * Gives defaults: an UNKNOWN type, the Java engine, and threshold and ttl of 0. The unit is
     * DEFAULT, so getThresholdMilliseconds returns -1 until a caller sets a time unit. m_bEnabled
     * is false and the repeat counters are 0. The network and URL strings are left null.
     */
    public NWDQoSMetricInfo(){
        this.m_MetricType = NWDQoSMetricType.UNKNOWN;
        this.m_enEngineType =  NWDQoSMetricEngineType.ENGINE_JAVA;
        this.m_QoSThreshold = 0;
        this.m_lTTL = 0;
        this.m_QoSUnit = NWDQoSMetricUnit.DEFAULT;
        this.m_bExecuteOnlyLatencyForCDNReason = false;
        this.m_bExecuteOnlyThroughputForCDNReason = false;
        this.m_bSendPerformanceResultIntent = false;
        this.m_nReasonThroughputNotExecuted = 0;
        // The read timeout defaults to 15000, and the source tech type defaults to -1.
        this.m_nThroughputReadTimeout = 15000;
        this.m_nSourceTechType = -1;
    }
}
