package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The type Data usage for emcs.
 */
public class DataUsageForEMCS {
    /**
     * The constant DM_CLIENT_PACKAGE_NAME.
     */
    public static String DM_CLIENT_PACKAGE_NAME = "com.dallenia.netwise.director.claro";

    /**
     * The constant DM_CLIENT_PACKAGE_NAME_GENERIC.
     */
    public static final String DM_CLIENT_PACKAGE_NAME_GENERIC = "com.dallenia.DM.global";
    /**
     * The constant TARGET_PACKAGE_NAMESPACE.
     */
    public static final String TARGET_PACKAGE_NAMESPACE = ".NWDReceiver";
    /**
     * The constant ROOT_NODE.
     */
    public static String ROOT_NODE = "content://" + DM_CLIENT_PACKAGE_NAME + ".tree";
    /**
     * The constant POPULATED_BASE_URI.
     */
    public static String POPULATED_BASE_URI = "";
    /**
     * The constant BASE_URI.
     */
    public static final String BASE_URI = ROOT_NODE + "/Conn/NAP/AutoAuthNAP/BearerParams/WLAN/Ext/DalleNia";
    /**
     * The constant BASE_URI2.
     */
    public static final String BASE_URI2 = ROOT_NODE + "/Conn/NAP/AutoAuthNAP/BearerParams/WLAN/Ext/DalleNia/claro.com.ar";
    /**
     * The constant RETRIEVE_WISPR_CREDENTIAL_CALL_SUCCESS.
     */
    public static int RETRIEVE_WISPR_CREDENTIAL_CALL_SUCCESS = 0;
    /**
     * The constant RETRIEVE_WISPR_CREDENTIAL_CALL_FAILED.
     */
    public static int RETRIEVE_WISPR_CREDENTIAL_CALL_FAILED = 1;

    /**
     * The constant CONNMO_NODE_NAP_PATH.
     */
    public static final String CONNMO_NODE_NAP_PATH = "/Conn/NAP/";
    /**
     * The constant CONNMO_NODE_Ext_PATH.
     */
    public static final String CONNMO_NODE_Ext_PATH = "/BearerParams/WLAN/Ext/DalleNia/";
    /**
     * The constant CONNMO_NODE_UID.
     */
    public static final String CONNMO_NODE_UID = "UserIdentity";
    /**
     * The constant CONNMO_NODE_PID.
     */
    public static final String CONNMO_NODE_PID = "Password";
    /**
     * The constant CONNMO_NODE_PATH.
     */
    public static final String CONNMO_NODE_PATH = "/Conn/NAP/AutoAuthNAP/BearerParams/WLAN/Ext/DalleNia";
    /**
     * The constant CONNMO_NODE_PATH2.
     */
    public static final String CONNMO_NODE_PATH2 = "/Conn/NAP/AutoAuthNAP/BearerParams/WLAN/Ext/DalleNia/claro.com.ar";

    /**
     * The constant EXTRA_WISPR_NODE_URI.
     */
    public static final String EXTRA_WISPR_NODE_URI = "EXTRA_WISPR_NODE_URI";
    /**
     * The constant EXTRA_WISPR_ERROR_CODE.
     */
    public static final String EXTRA_WISPR_ERROR_CODE = "EXTRA_WISPR_ERROR_CODE";
    /**
     * The constant EXTRA_WISPR_DETAILED_ERROR.
     */
    public static final String EXTRA_WISPR_DETAILED_ERROR = "EXTRA_WISPR_DETAILED_ERROR";
    /**
     * The constant WISPR_ERROR_ACTION.
     */
    public static final String WISPR_ERROR_ACTION = "WISPR_ERROR_ACTION";

    /**
     * The constant TREE_SELF.
     */
    public static final String TREE_SELF = "self";
    /**
     * The constant TREE_RECURSIVE.
     */
    public static final String TREE_RECURSIVE = "recursive";
    /**
     * The constant TREE_SELFCHILD.
     */
    public static final String TREE_SELFCHILD = "self+children";

    /**
     * The constant WWAN_ENFORCE_SHUTDOWN.
     */
    public static final String WWAN_ENFORCE_SHUTDOWN = "WWANEnforceDataShutdown";
    /**
     * The constant WWAN_DATA_USAGE_SUSPENDED_STATE.
     */
    public static final String WWAN_DATA_USAGE_SUSPENDED_STATE = "WWANDataUsageSuspendedState";
    /**
     * The constant WWAN_DATA_USAGE_SUSPENDED_DURATION.
     */
    public static final String WWAN_DATA_USAGE_SUSPENDED_DURATION = "WWANDataUsageSuspendedDuration";
    /**
     * The constant MAXIMUM_ALLOWED_3GDATA_USAGE.
     */
    public static final String MAXIMUM_ALLOWED_3GDATA_USAGE = "maximum_data_usage_allowed_monthly";
    /**
     * The constant MONTHLY_3GDATA_USAGE.
     */
    public static final String MONTHLY_3GDATA_USAGE = "monthly_data_usage";
    /**
     * The constant DAYS_TO_MEET_MINIMUM_3GDATA_USAGE.
     */
    public static final String DAYS_TO_MEET_MINIMUM_3GDATA_USAGE = "minimum_days_required_monthly ";
    /**
     * The constant MINIMUM_REQUIRED_3GDATA_USAGE.
     */
    public static final String MINIMUM_REQUIRED_3GDATA_USAGE = "minimum_data_usage_required_monthly";
    /**
     * The constant START_BILLING_DATE.
     */
    public static final String START_BILLING_DATE = "start_day_of_billing";
    /**
     * The constant START_BILLING_DATE_FORCURRENTMONTH.
     */
    public static final String START_BILLING_DATE_FORCURRENTMONTH = "start_billing_date_forcurrentmonth";
    /**
     * The constant NEXT_BILLING_DATE_FROMCURRENTMONTH.
     */
    public static final String NEXT_BILLING_DATE_FROMCURRENTMONTH = "next_billing_date_fromcurrentmonth";
    /**
     * The constant ANCHOR_DATE.
     */
    public static final String ANCHOR_DATE = "anchor_date";
    /**
     * The constant CLEAR_CACHED_LOCALDATA.
     */
    public static final String CLEAR_CACHED_LOCALDATA = "clear_cached_data";
    /**
     * The constant DATA_USAGE_POLICY_EVENT.
     */
    public static final String DATA_USAGE_POLICY_EVENT = "DataUsagePolicyEvent";

    /**
     * The constant PLUGIN_ACTION_BROADCAST.
     */
    public static final String PLUGIN_ACTION_BROADCAST = "com.dallenia.DM.intent.action.GENERIC_PLUGIN_ACTION";
    /**
     * The constant REGISTER_FOR_DATA_USAGE_NOTIFICATIONS.
     */
    public static final String REGISTER_FOR_DATA_USAGE_NOTIFICATIONS = "REGISTER_FOR_DATA_USAGE_NOTIFICATIONS";
    /**
     * The constant UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS.
     */
    public static final String UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS = "UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS";
    /**
     * The constant SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS.
     */
    public static final String SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS = "SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS";
    /**
     * The constant SIMULATION_UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS.
     */
    public static final String SIMULATION_UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS = "SIMULATION_UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS";
    /**
     * The constant PLUGIN_ACTION.
     */
    public static final String PLUGIN_ACTION = "PluginAction";
    /**
     * The constant WWAN_DATA_STATUS_NOTIFICATION.
     */
    public static final String WWAN_DATA_STATUS_NOTIFICATION = "wwan_data_status_notification";
    /**
     * The constant WLAN_DATA_STATUS_NOTIFICATION.
     */
    public static final String WLAN_DATA_STATUS_NOTIFICATION = "wlan_data_status_notification";
    /**
     * The constant REPLY_INTENT.
     */
    public static final String REPLY_INTENT = "reply_to";
    /**
     * The constant REPLY_INTENT_EMCS.
     */
    public static final String REPLY_INTENT_EMCS = "reply_to_emcs";
    /**
     * The constant SUBSCRIBER_EMCS.
     */
    public static final String SUBSCRIBER_EMCS = "subscriber_emcs";
    /**
     * The constant DATA_INTERFACE_AVAILABLE.
     */
    public static final String DATA_INTERFACE_AVAILABLE = "interface_status";
    /**
     * The constant DATA_USAGE.
     */
    public static final String DATA_USAGE = "data_usage";
    /**
     * The constant SUBSCRIBER_ID.
     */
    public static final String SUBSCRIBER_ID = "subscriber_id";
    /**
     * The constant NWD_TARGET_PACKAGE.
     */
    public static final String NWD_TARGET_PACKAGE = "com.dallenia.mnd";
    /**
     * The constant NWD_TARGET_PACKAGE_CLASS.
     */
    public static final String NWD_TARGET_PACKAGE_CLASS = "com.dallenia.mnd.ServiceManager";
    /**
     * The constant SIMULATION_PACKAGE.
     */
    public static final String SIMULATION_PACKAGE = "com.dallenia.mnddmclientapitest";
    /**
     * The constant EMC_PACKAGE.
     */
    public static final String EMC_PACKAGE = "com.dallenia.DM.global";
    /**
     * The constant EMC_GENERIC_RECEIVER.
     */
    public static final String EMC_GENERIC_RECEIVER = "com.dallenia.DM.Plugin.GenericReceiver";

    private boolean m_EnableDataUsage = false;
    private boolean m_bEMCSRegistered = false;
    private boolean m_EnableWLANShutdown = false;
    private boolean m_EnableWWANShutdown = false;
    private int m_DataUsageRecordsLifeSpan = 0;
    private double m_MaximumAllowedDataUsageLimit = 0;
    private double m_MinimumRequiredDataUsageLimit = 0;
    private int m_nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit = 0;
    /**
     * Defaults to 1, unlike the other settings, so the date helpers return dates before any
     * registration.
     */
    private int m_nStartBillingDateOftheMonth = 1;
    private boolean m_bHasValidDataFromEMCS = false;
    private Date m_StartBillingDate = null;
    private Date m_NextBillingDate = null;

    /**
     * Static, so every instance shares one map keyed by subscriber id.
     */
    private static Map<String, Intent> m_listDataUsagesubscriber = new HashMap<String/* SubscriberId*/, Intent>();
    /**
     * The User override duration.
     */
    public int m_UserOverrideDuration = 0;  // in Sec


    /**
     * Instantiates a new Data usage for emcs.
     *
     * @param command the command
     */
    public DataUsageForEMCS(ISEvent command) {
        m_EnableDataUsage = command.GetBool("enableDataUsage");
        m_EnableWLANShutdown = command.GetBool("enableWLANShutdown");
        m_EnableWWANShutdown = command.GetBool("enableWWANShutdown");
        m_DataUsageRecordsLifeSpan = command.GetInt("DataUsageRecordsLifeSpan");
        m_UserOverrideDuration = command.GetInt("userRadioDelay");
    }

    /**
     * Instantiates a new Data usage for emcs.
     *
     * @param usagePolicyFeatureEnabled the usage policy feature enabled
     * @param shutdown3G                the shutdown 3 g
     * @param shutdownWifi              the shutdown wifi
     * @param recordDuration            the record duration
     * @param userRadioDelay            the user radio delay
     */
    public DataUsageForEMCS(boolean usagePolicyFeatureEnabled, boolean shutdown3G, boolean shutdownWifi, int recordDuration, int userRadioDelay) {
        m_EnableDataUsage = usagePolicyFeatureEnabled;
        m_EnableWLANShutdown = shutdownWifi;
        m_EnableWWANShutdown = shutdown3G;
        m_DataUsageRecordsLifeSpan = recordDuration;
        m_UserOverrideDuration = userRadioDelay;
    }

    /**
     * Prepare content provider node path string.
     *
     * @param NapID    the nap id
     * @param VendorID the vendor id
     * @param Node     the node
     * @return the string
     */
    public static String PrepareContentProviderNodePath(String NapID, String VendorID, String Node)
    {
        String Root = PrepareContentProviderPathForDalleNia(NapID, VendorID);

        return Root + "/" + Node;
    }

    /**
     * Prepare content provider path for smith micro string.
     *
     * @param NapID    the nap id
     * @param VendorID the vendor id
     * @return the string
     */
    public static String PrepareContentProviderPathForDalleNia(String NapID, String VendorID)
    {
        // Null ids yield this message text rather than null. PrepareContentProviderNodePath still
        // appends the node to it.
        String Path = "Invalid Nap and Vendor Provided";
        if ((NapID != null) && (VendorID != null))
            Path = (ROOT_NODE + CONNMO_NODE_NAP_PATH + NapID + CONNMO_NODE_Ext_PATH + VendorID);

        return Path;
    }

    /**
     * Gets user override duration in seconds.
     *
     * @return the user override duration in seconds
     */
    public int GetUserOverrideDurationInSeconds() {
        // Zero means unset and falls back to 3600 seconds, one hour.
        return m_UserOverrideDuration != 0 ? m_UserOverrideDuration : 3600;
    }

    /**
     * Is next billing cycle started boolean.
     *
     * @param context the context
     * @return the boolean
     */
    public Boolean IsNextBillingCycleStarted(Context context) {
        Boolean bStatus = false;
        Date currDate = GetCurrentDate();
        Date nextBillDate = GetNextBillingDate();
        Date startBillDate = GetStartBillingDate();

        if (nextBillDate != null) {
            // A next billing date on or before today means the cycle has ended. The comparison is
            // day-granular because both sides are local midnights.
            if (nextBillDate.compareTo(currDate) == 0)
                bStatus = true;
            else if (nextBillDate.before(currDate))
                bStatus = true;
            else if ((startBillDate != null) && (startBillDate.after(currDate)))
                bStatus = true;
        }

        if (bStatus) {   // adjust start billing date and next billing date for next cycle
            // Both dates are rebuilt from today rather than advanced from the old ones. Several
            // missed cycles therefore collapse into the current one.
            m_StartBillingDate = GetStartBillingDateForCurrentMonth(m_nStartBillingDateOftheMonth);
            m_NextBillingDate = GetNextBillingDateFromCurrentMonth(m_nStartBillingDateOftheMonth);
            MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::IsNextBillingCycleStarted Executing PersistBillingDatesToSharedPreference " + m_StartBillingDate.toString() + "And" + m_NextBillingDate.toString());
            // Stored as Date.toString() text. ConvertStringToDate parses that same form back when
            // the settings are reloaded.
            PersistBillingDatesToSharedPreference(context, m_StartBillingDate.toString(), m_NextBillingDate.toString());
        }

        return bStatus;
    }

    /**
     * Gets subscriber map.
     *
     * @return the subscriber map
     */
    public Map<String, Intent> GetSubscriberMap() {
        return m_listDataUsagesubscriber;
    }

    /**
     * Gets start billing date.
     *
     * @return the start billing date
     */
    public Date GetStartBillingDate() {
        return m_StartBillingDate;
    }

    /**
     * Gets next billing date.
     *
     * @return the next billing date
     */
    public Date GetNextBillingDate() {
        return m_NextBillingDate;
    }

    /**
     * Gets start billing date for current month.
     *
     * @param nStartBillingDateOftheMonth the n start billing dateof the month
     * @return the start billing date for current month
     */
    public static Date GetStartBillingDateForCurrentMonth(int nStartBillingDateOftheMonth) {
        int nNoOfDaysInMonth = 0;
        Date startBillingdate = null;

        // A billing day outside 1..31, including the 0 read from empty preferences, returns null.
        if ((nStartBillingDateOftheMonth > 0) && (nStartBillingDateOftheMonth <= 31)) {
            Calendar cal = Calendar.getInstance();
            int nCurrentDateOfTheMonth = cal.get(Calendar.DAY_OF_MONTH);

            // Picks the cycle start. If today is on or after the billing day, the cycle starts in
            // this month; otherwise it started in the previous month. With billing day 15, April
            // 20 gives April 15 and April 10 gives March 15.
            if (nCurrentDateOfTheMonth >= nStartBillingDateOftheMonth)
                nNoOfDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            else {
                // Moves to day 1 before stepping the month. Otherwise a lenient Calendar on the
                // 31st would roll a 30-day target month over into the following one.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                int mm = cal.get(Calendar.MONTH);
                if (mm == 1) {
                    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
                    cal.set(Calendar.MONTH, 12);
                } else
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
                nNoOfDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            }

            // Clamps to the month's last day. With billing day 31, on May 10 the previous month is
            // April with 30 days, so the start is April 30.
            if (nStartBillingDateOftheMonth > nNoOfDaysInMonth)  // for February 28/29 and other short months
                startBillingdate = new Date((cal.get(Calendar.YEAR) - 1900), cal.get(Calendar.MONTH), nNoOfDaysInMonth);
            else
                startBillingdate = new Date((cal.get(Calendar.YEAR) - 1900), cal.get(Calendar.MONTH), nStartBillingDateOftheMonth);
        }

        return startBillingdate;
    }

    /**
     * Gets next billing date from current month.
     *
     * @param nStartBillingDateOftheMonth the n start billing dateof the month
     * @return the next billing date from current month
     */
    public static Date GetNextBillingDateFromCurrentMonth(int nStartBillingDateOftheMonth) {
        int nNoOfDaysInMonth = 0;
        Date nextBillingdate = null;

        if ((nStartBillingDateOftheMonth > 0) && (nStartBillingDateOftheMonth <= 31)) {
            Calendar cal = Calendar.getInstance();
            int nCurrentDateOfTheMonth = cal.get(Calendar.DAY_OF_MONTH);

            // Picks the cycle end. If today is before the billing day, the next billing date is
            // this month's; otherwise it is next month's. With billing day 15, March 20 gives
            // April 15, and with billing day 31, June 5 gives June 30.
            if (nCurrentDateOfTheMonth < nStartBillingDateOftheMonth)
                nNoOfDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            else {
                // Day 1 first, for the same rollover reason as when stepping back a month.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                int mm = cal.get(Calendar.MONTH);
                if (mm == 12) {
                    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                    cal.set(Calendar.MONTH, 1);
                } else
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                nNoOfDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            }

            // The same clamp as the start date. A billing day past the target month's length falls
            // on that month's last day.
            if (nStartBillingDateOftheMonth > nNoOfDaysInMonth)  // for February 28/29 and other short months
                nextBillingdate = new Date((cal.get(Calendar.YEAR) - 1900), cal.get(Calendar.MONTH), nNoOfDaysInMonth);
            else
                nextBillingdate = new Date((cal.get(Calendar.YEAR) - 1900), cal.get(Calendar.MONTH), nStartBillingDateOftheMonth);
        }

        return nextBillingdate;
    }

    /**
     * Gets current date.
     *
     * @return the current date
     */
    public static Date GetCurrentDate() {
        // Built from today's year, month and day only, so the time is local midnight and compares
        // evenly with the billing dates.
        Date currentDate = new Date((GetCurrentYear() - 1900), GetCurrentMonthOfTheYear(), GetCurrentDayOfTheMonth());

        return currentDate;
    }

    /**
     * Gets current day of the month.
     *
     * @return the current day of the month
     */
    public static int GetCurrentDayOfTheMonth() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);

        return day;
    }

    /**
     * Gets current year.
     *
     * @return the current year
     */
    public static int GetCurrentYear() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        return year;
    }

    /**
     * Gets current month of the year.
     *
     * @return the current month of the year
     */
    public static int GetCurrentMonthOfTheYear() {
        Calendar cal = Calendar.getInstance();
        int currentMonth = cal.get(Calendar.MONTH);

        return currentMonth;
    }

    /**
     * Start emcs simulation.
     */
    public void StartEMCSSimulation() {
        m_bEMCSRegistered = true;
        m_bHasValidDataFromEMCS = true;
        // 1024 × 1024 = 1048576 and 256 × 1024 = 262144. Billing dates are not computed here, so
        // HasValidEMCSProvidedData still needs a start date from elsewhere.
        m_MaximumAllowedDataUsageLimit = (1024 * 1024);
        m_MinimumRequiredDataUsageLimit = (256 * 1024);
        m_nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit = 15;
        m_nStartBillingDateOftheMonth = 1;
    }

    /**
     * Has valid emcs provided data boolean.
     *
     * @return the boolean
     */
    public boolean HasValidEMCSProvidedData() {
        // The valid-data flag alone is not enough; a start billing date must also be set.
        return ((m_bHasValidDataFromEMCS) && (GetStartBillingDate() != null));
    }

    /**
     * Gets start billing day oftheMonth.
     *
     * @return the start billing day oftheMonth
     */
    public int GetStartBillingDayOftheMonth() {
        return m_nStartBillingDateOftheMonth;
    }

    /**
     * Gets maximum allowed days to hit the minimum required data usage limit.
     *
     * @return the int
     */
    public int GetMaximumAllowedDaystohitMinimumRequiredDataUsageLimit() {
        return m_nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit;
    }

    /**
     * Gets minimum required cap.
     *
     * @return the minimum required cap
     */
    public double GetMinimumRequiredDataUsageLimit() {
        return m_MinimumRequiredDataUsageLimit;
    }

    /**
     * Gets maximum allowed cap.
     *
     * @return the maximum allowed cap
     */
    public double GetMaximumAllowedDataUsageLimit() {
        return m_MaximumAllowedDataUsageLimit;
    }

    /**
     * Get data usage records life span int.
     *
     * @return the int
     */
    public int GetDataUsageRecordsLifeSpan() {
        return m_DataUsageRecordsLifeSpan;
    }

    /**
     * Is wLAN shutdown enabled boolean.
     *
     * @return the boolean
     */
    public boolean IsWLANShutdownEnabled() {
        return m_EnableWLANShutdown;
    }

    /**
     * Is wWAN shutdown enabled boolean.
     *
     * @return the boolean
     */
    public boolean IsWWANShutdownEnabled() {
        return m_EnableWWANShutdown;
    }

    /**
     * Is data usage feature enabled boolean.
     *
     * @return the boolean
     */
    public boolean IsDataUsageFeatureEnabled() {
        return m_EnableDataUsage;
    }

    /**
     * Can send notification to emcs boolean.
     *
     * @return the boolean
     */
    public boolean CanSendNotificationToEMCS() {
        return m_bEMCSRegistered;
    }

    /**
     * Remove policy server settings from cache.
     *
     * @param context       the context
     * @param sSubscriberId the subscriber id
     */
    public static void RemovePolicyServerSettingsFromCache(Context context, String sSubscriberId) {
        MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS:RemovePolicyServerSettingsFromcache Enter");

        // MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed
        // it. Every accessor in this class uses the same file name.
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(MAXIMUM_ALLOWED_3GDATA_USAGE);
        editor.remove(MINIMUM_REQUIRED_3GDATA_USAGE);
        editor.remove(DAYS_TO_MEET_MINIMUM_3GDATA_USAGE);
        editor.remove(START_BILLING_DATE);
        // The anchor date, policy event, suspended state and suspended duration are not cleared
        // here and survive unregistration.
        editor.remove(PLUGIN_ACTION);
        editor.remove(START_BILLING_DATE_FORCURRENTMONTH);
        editor.remove(NEXT_BILLING_DATE_FROMCURRENTMONTH);
        editor.commit();

        // The subscriber's stored reply intent is removed only when the map holds an entry for
        // that id. Otherwise the stored intent stays in preferences.
        if (m_listDataUsagesubscriber.get(sSubscriberId) != null) {
            m_listDataUsagesubscriber.remove(sSubscriberId);
            editor.remove(sSubscriberId);
            editor.commit();
        }
    }

    /**
     * Persist policy server settings for registration.
     *
     * @param MaximumAllowedDataUsageLimit        the maximum allowed data usage limit
     * @param MinimumRequiredDataUsageLimit       the minimum required data usage limit
     * @param nMaximumAllowedDays                 the maximum allowed days to hit minimum required data usage limit
     * @param nStartBillingDateOftheMonth         the start billing dateof the month
     * @param context                             the context
     * @param replyTo                             the reply to
     * @param sSubscriberId                       the subscriber id
     */
    public static void PersistPolicyServerSettingsForRegistration(
            double MaximumAllowedDataUsageLimit,
            double MinimumRequiredDataUsageLimit,
            int nMaximumAllowedDays,
            int nStartBillingDateOftheMonth,
            Context context, Intent replyTo, String sSubscriberId) {
        MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS:PersistPolicyServerSettingsForRegistration MaximumAllowedDataUsageLimit = " + MaximumAllowedDataUsageLimit + ",MinimumRequiredDataUsageLimit = " + MinimumRequiredDataUsageLimit
                + ",nMaximumAllowedDays = " + nMaximumAllowedDays + ",nStartBillingDateOftheMonth = " + nStartBillingDateOftheMonth + " sSubscriberId = " + sSubscriberId);
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();

        // The cast truncates any fractional part of the limits.
        editor.putLong(MAXIMUM_ALLOWED_3GDATA_USAGE, (long) (MaximumAllowedDataUsageLimit));
        editor.putLong(MINIMUM_REQUIRED_3GDATA_USAGE, (long) (MinimumRequiredDataUsageLimit));
        editor.putInt(DAYS_TO_MEET_MINIMUM_3GDATA_USAGE, nMaximumAllowedDays);
        editor.putInt(START_BILLING_DATE, nStartBillingDateOftheMonth);
        editor.commit();

        // The reply intent is written in its own commit after the settings. It is stored only for
        // the subscriber_emcs id.
        PersistIntentToSharedPreference(replyTo, context, sSubscriberId);
    }

    /**
     * Persist billing dates to shared preference.
     *
     * @param context           the context
     * @param sStartBillingDate the s start billing date
     * @param sNextBillingDate  the s next billing date
     */
    public static void PersistBillingDatesToSharedPreference(Context context, String sStartBillingDate, String sNextBillingDate) {
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(START_BILLING_DATE_FORCURRENTMONTH, sStartBillingDate);
        editor.putString(NEXT_BILLING_DATE_FROMCURRENTMONTH, sNextBillingDate);
        editor.commit();
    }

    /**
     * Persist anchor date reference.
     *
     * @param context     the context
     * @param sAnchorDate the s anchor date
     */
    public static void PersistAnchorDateReference(Context context, String sAnchorDate) {
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(ANCHOR_DATE, sAnchorDate);
        editor.commit();
    }

    private static Date ConvertStringToDate(String datestring) {
        // The pattern mirrors Date.toString(), which is the form the billing and anchor dates are
        // persisted in. Any parse failure yields null.
        String sDateFormat = "EEE MMM dd HH:mm:ss zzz yyyy";
        Date StartBillingDate = null;

        if (datestring != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(sDateFormat, Locale.US);
            try {
                StartBillingDate = formatter.parse(datestring);
            } catch (ParseException e) {
                StartBillingDate = null;
                MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS:ConvertStringToDate Exception " + e.toString());
            }
        }

        return StartBillingDate;
    }

    private static Date GetStartBillingDatesFromSharedPreference(Context context) {
        Date StartBillingDate = null;
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        String sStartBillingDate = prefs.getString(START_BILLING_DATE_FORCURRENTMONTH, null);

        if (sStartBillingDate != null)
            StartBillingDate = ConvertStringToDate(sStartBillingDate);

        return StartBillingDate;
    }

    private static Date GetNextBillingDatesFromSharedPreference(Context context) {
        Date NextBillingDate = null;
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        String sNextBillingDate = prefs.getString(NEXT_BILLING_DATE_FROMCURRENTMONTH, null);

        if (sNextBillingDate != null)
            NextBillingDate = ConvertStringToDate(sNextBillingDate);

        return NextBillingDate;
    }

    /**
     * Gets anchor date from shared preference.
     *
     * @param context the context
     * @return the anchor date from shared preference
     */
    public static Date GetAnchorDateFromSharedPreference(Context context) {
        Date AnchorDate = null;
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        String sAnchorDate = prefs.getString(ANCHOR_DATE, null);

        if (sAnchorDate != null)
            AnchorDate = ConvertStringToDate(sAnchorDate);

        return AnchorDate;
    }


    /**
     * Gets policy server settings for registration.
     *
     * @param context the context
     * @return the policy server settings for registration
     */
    public boolean GetPolicyServerSettingsForRegistration(Context context) {
        boolean bVal = false;
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        // Limits are stored as longs and widened back to double here, so any fraction given at
        // registration is already gone.
        m_MaximumAllowedDataUsageLimit = prefs.getLong(MAXIMUM_ALLOWED_3GDATA_USAGE, 0);
        m_MinimumRequiredDataUsageLimit = prefs.getLong(MINIMUM_REQUIRED_3GDATA_USAGE, 0);
        m_nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit = prefs.getInt(DAYS_TO_MEET_MINIMUM_3GDATA_USAGE, 0);
        m_nStartBillingDateOftheMonth = prefs.getInt(START_BILLING_DATE, 0);
        m_NextBillingDate = GetNextBillingDatesFromSharedPreference(context);
        m_StartBillingDate = GetStartBillingDatesFromSharedPreference(context);


        // Both persisted billing dates must parse. Either one missing or unparsable makes the
        // result false.
        if ((m_NextBillingDate != null) && (m_StartBillingDate != null)) {
            bVal = true;
            MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS:GetPolicyServerSettingsForRegistration m_NextBillingDate " + m_NextBillingDate.toString() + " m_StartBillingDate = " + m_StartBillingDate.toString());
        } else
            MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS:GetPolicyServerSettingsForRegistration m_NextBillingDate  null " + " m_StartBillingDate =  null");

        // All four values at their empty-preference defaults means nothing was ever registered.
        // This overrides a true result from the date check.
        if ((m_MaximumAllowedDataUsageLimit == 0) && (m_MinimumRequiredDataUsageLimit == 0) && (m_nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit == 0) && (m_nStartBillingDateOftheMonth == 0))
            bVal = false;

        return bVal;
    }

    /**
     * Update policy server settings for un registration.
     *
     * @param bClearData    the clear data
     * @param context       the context
     * @param sSubscriberId the s subscriber id
     */
    public void UpdatePolicyServerSettingsForUnRegistration(Boolean bClearData, Context context, String sSubscriberId) {
        // Unregistering always stops notifications. When data is kept, m_bHasValidDataFromEMCS
        // stays true, so the cached limits continue to apply.
        m_bEMCSRegistered = false;

        if (bClearData) {
            RemovePolicyServerSettingsFromCache(context, sSubscriberId);
            m_bHasValidDataFromEMCS = false;
        } else
            m_bHasValidDataFromEMCS = true;

        MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:- m_bEMCSRegistered = " + m_bEMCSRegistered + " m_bHasValidDataFromEMCS = " + m_bHasValidDataFromEMCS);
    }

    /**
     * Update policy server settings for registration boolean.
     *
     * @param MaximumAllowedDataUsageLimit  the maximum allowed data usage limit
     * @param MinimumRequiredDataUsageLimit the minimum required data usage limit
     * @param nMaximumAllowedDays           the maximum allowed days to hit minimum required data usage limit
     * @param nStartBillingDateOftheMonth   the n start billing dateof the month
     * @param context                       the context
     * @param replyTo                       the reply to
     * @param sSubscriberId                 the subscriber id
     * @return the boolean
     */
    public boolean UpdatePolicyServerSettingsForRegistration(double MaximumAllowedDataUsageLimit,
                                                             double MinimumRequiredDataUsageLimit,
                                                             int nMaximumAllowedDays, int nStartBillingDateOftheMonth, Context context, Intent replyTo, String sSubscriberId) {
        final String sDefualtString = "None";

        int nMaximumAllowedDaystohitMinimumRequiredDataUsageLimitfromCache = 0;
        int nStartBillingDateOftheMonthfromCache = 0;
        double MaximumAllowedDataUsageLimitfromCache = 0;
        double MinimumRequiredDataUsageLimitfromCache = 0;

        boolean bUpdateSettings = true;

        // A null id becomes "None", the same value used as the missing-key default at 856.
        if (sSubscriberId == null)
            sSubscriberId = sDefualtString;
        // Default to day 1 when no start billing day is given.
        if(nStartBillingDateOftheMonth == 0)
        {
            MNDLog.w("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::UpdatePolicyServerSettingsForRegistration nStartBillingDateOftheMonth = " + nStartBillingDateOftheMonth + " Using default value  1 for nStartBillingDateOftheMonth");
            nStartBillingDateOftheMonth = 1;
        }

        MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::UpdatePolicyServerSettingsForRegistration MaximumAllowedDataUsageLimit = " + MaximumAllowedDataUsageLimit + ",MinimumRequiredDataUsageLimit = " + MinimumRequiredDataUsageLimit
                + ",nMaximumAllowedDays = " + nMaximumAllowedDays + ",nStartBillingDateOftheMonth = " + nStartBillingDateOftheMonth + " sSubscriberId = " + sSubscriberId);

        // Set before the cache comparison, so even a registration identical to the cached one
        // marks the instance as registered with valid data.
        m_bEMCSRegistered = true;
        m_bHasValidDataFromEMCS = true;

        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        MaximumAllowedDataUsageLimitfromCache = prefs.getLong(MAXIMUM_ALLOWED_3GDATA_USAGE, 0);
        MinimumRequiredDataUsageLimitfromCache = prefs.getLong(MINIMUM_REQUIRED_3GDATA_USAGE, 0);
        nMaximumAllowedDaystohitMinimumRequiredDataUsageLimitfromCache = prefs.getInt(DAYS_TO_MEET_MINIMUM_3GDATA_USAGE, 0);
        // The default is 1 here but 0 in GetPolicyServerSettingsForRegistration. That lets an
        // empty cache match the start day of 1 that a zero input is coerced to above.
        nStartBillingDateOftheMonthfromCache = prefs.getInt(START_BILLING_DATE, 1);

        String sSubscriberIdfromCache = prefs.getString(sSubscriberId, sDefualtString);

        MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::UpdatePolicyServerSettingsForRegistration MaximumAllowedDataUsageLimitfromCache = " + MaximumAllowedDataUsageLimitfromCache + ",MinimumRequiredDataUsageLimitfromCache = " + MinimumRequiredDataUsageLimitfromCache
                + ",nMaximumAllowedDaysfromCache = " + nMaximumAllowedDaystohitMinimumRequiredDataUsageLimitfromCache + ",nStartBillingDateOftheMonthfromCache = " + nStartBillingDateOftheMonthfromCache + " sSubscriberIdfromCache = " + sSubscriberIdfromCache);

        // This is first-time detection. It relies on the read defaults: 0 for the three limits, 1
        // for the start day (see the default passed at 854), and "None" when no entry exists under
        // the subscriber key. matches() takes a regex, but "None" has no metacharacters, so this
        // is a whole-string equality test.
        if ((MaximumAllowedDataUsageLimitfromCache == 0) && (MinimumRequiredDataUsageLimitfromCache == 0) && (nMaximumAllowedDaystohitMinimumRequiredDataUsageLimitfromCache == 0) && (nStartBillingDateOftheMonthfromCache == 1) && sSubscriberIdfromCache.matches(sDefualtString)) {
            MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::UpdatePolicyServerSettingsForRegistration ,Executing(DMClientAPI)  registration settings first time  for  " + sSubscriberId);
            PersistPolicyServerSettingsForRegistration(MaximumAllowedDataUsageLimit, MinimumRequiredDataUsageLimit, nMaximumAllowedDays, nStartBillingDateOftheMonth, context, replyTo, sSubscriberId);
        } else if ((MaximumAllowedDataUsageLimitfromCache == MaximumAllowedDataUsageLimit) && (MinimumRequiredDataUsageLimitfromCache == MinimumRequiredDataUsageLimit)
                && (nMaximumAllowedDaystohitMinimumRequiredDataUsageLimitfromCache == nMaximumAllowedDays) && (nStartBillingDateOftheMonthfromCache == nStartBillingDateOftheMonth)) {
            // Identical settings leave the in-memory limits, the billing dates and the subscriber
            // map untouched, and the method returns false. The registered and valid flags were
            // already set at 846.
            bUpdateSettings = false;
            MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::UpdatePolicyServerSettingsForRegistration , Skipping(DMClientAPI) registration settings for " + sSubscriberId + " as incoming registration settings are same as previously cached data");
        } else {
            MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::UpdatePolicyServerSettingsForRegistration ,overwritting(DMClientAPI) existing registration settings for  " + sSubscriberId);
            PersistPolicyServerSettingsForRegistration(MaximumAllowedDataUsageLimit, MinimumRequiredDataUsageLimit, nMaximumAllowedDays, nStartBillingDateOftheMonth, context, replyTo, sSubscriberId);
        }

        if (bUpdateSettings) {
            m_MaximumAllowedDataUsageLimit = MaximumAllowedDataUsageLimit;
            m_MinimumRequiredDataUsageLimit = MinimumRequiredDataUsageLimit;
            m_nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit = nMaximumAllowedDays;
            m_nStartBillingDateOftheMonth = nStartBillingDateOftheMonth;
            m_StartBillingDate = GetStartBillingDateForCurrentMonth(m_nStartBillingDateOftheMonth);
            m_NextBillingDate = GetNextBillingDateFromCurrentMonth(m_nStartBillingDateOftheMonth);
            MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::IsNextBillingCycleStarted Executing PersistBillingDatesToSharedPreference " + m_StartBillingDate.toString() + "And" + m_NextBillingDate.toString());
            PersistBillingDatesToSharedPreference(context, m_StartBillingDate.toString(), m_NextBillingDate.toString());

            // Repopulation reads the settings and reply intent back from preferences just written.
            // It only acts when the subscriber id is subscriber_emcs.
            if (replyTo != null)
                PopulateSubscriber(sSubscriberId, context);
            else
                MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::UpdatePolicyServerSettingsForRegistration Input intent is null");
        }

        return bUpdateSettings;
    }

    /**
     * Populate subscriber boolean.
     *
     * @param sSubscriberId the s subscriber id
     * @param context       the context
     * @return the boolean
     */
    public boolean PopulateSubscriber(String sSubscriberId, Context context) {
        boolean bVal = true;

        // matches() is a regex test, but the constant has no metacharacters, so this is
        // whole-string equality. Ids other than subscriber_emcs return true without doing
        // anything.
        if (sSubscriberId.matches(SUBSCRIBER_EMCS)) {
            // This call overwrites every in-memory limit and both billing dates with the persisted
            // values.
            if (GetPolicyServerSettingsForRegistration(context)) {
                MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::PopulateSubscriber ,MaximumAllowedDataUsageLimit = "
                        + m_MaximumAllowedDataUsageLimit + ",MinimumRequiredDataUsageLimit = " + m_MinimumRequiredDataUsageLimit + ",nMaximumAllowedDays = " + m_nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit + ",nStartBillingDateOftheMonth = " + m_nStartBillingDateOftheMonth);

                // An id already present in the map is not replaced, and the method then returns
                // false.
                if (m_listDataUsagesubscriber.get(sSubscriberId) == null) {
                    Intent intent = GetIntentFromSharedPreference(sSubscriberId, context);
                    if (intent != null) {
                        // A successfully restored reply intent also restores the registered and
                        // valid-data flags.
                        m_bHasValidDataFromEMCS = true;
                        m_bEMCSRegistered = true;
                        m_listDataUsagesubscriber.put(sSubscriberId, intent);

                        MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::PopulateSubscriber Adding reply_to intent m_listDataUsagesubscriber . intent == " + intent.getAction() + " m_bHasValidDataFromEMCS = " + m_bHasValidDataFromEMCS);
                    } else {
                        bVal = false;
                        MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::PopulateSubscriber Skipping adding  reply_to intent to m_listDataUsagesubscriber as GetIntentFromSharedPreference returns null");
                    }
                } else {
                    bVal = false;
                    MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::PopulateSubscriber Skipping adding  reply_to intent to as m_listDataUsagesubscriber.get(sSubscriberId)==null");
                }
            } else {
                bVal = false;
                MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::PopulateSubscriber Skipping GetIntentFromSharedPreference to as GetPolicyServerSettingsForRegistration() == false");
            }
        }

        return bVal;
    }

    /**
     * Gets intent from uri.
     *
     * @param uriString the uri string
     * @param context   the context
     * @return the intent from uri
     */
    public static Intent GetIntentFromUri(String uriString, Context context) {
        Intent replyTo = null;

        try {
            // A malformed URI yields null rather than propagating the exception.
            replyTo = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            replyTo = null;
            MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::GetIntentFromUri Exception " + MNDLog.GetExceptionMessage(e));
        }

        return replyTo;
    }

    /**
     * Gets intent from shared preference.
     *
     * @param sIntentDecription the s intent decription
     * @param context           the context
     * @return the intent from shared preference
     */
    public static Intent GetIntentFromSharedPreference(String sIntentDecription, Context context) {
        Intent intentfromprefrences = null;
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // The preference key is the subscriber id itself, and the value is the intent URI written
        // by PersistIntentToSharedPreference.
        String uriString = prefs.getString(sIntentDecription, null);

        try {
            if (uriString != null)
                intentfromprefrences = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);
            else
                MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::GetIntentFromSharedPreference Failed as Intent.parseUri return null.... " + " ");
        } catch (URISyntaxException e) {
            intentfromprefrences = null;
            MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::GetIntentFromSharedPreference Exception " + MNDLog.GetExceptionMessage(e));
        }

        return intentfromprefrences;
    }

    /**
     * Persist intent to shared preference.
     *
     * @param replyTo       the reply to
     * @param context       the context
     * @param sSubscriberId the s subscriber id
     * @return the string
     */
    public static String PersistIntentToSharedPreference(Intent replyTo, Context context, String sSubscriberId) {
        String UriString = null;

        if (replyTo != null) {
            SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            // URI_INTENT_SCHEME is the same flag GetIntentFromSharedPreference parses with, so the
            // stored string round-trips.
            UriString = replyTo.toUri(Intent.URI_INTENT_SCHEME);
            if (UriString != null) {
                MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::PersistIntentToSharedPreference . UriString = " + UriString);
                // Only the subscriber_emcs id is stored. Other ids still get the URI string
                // returned but nothing is written.
                if (sSubscriberId.matches(SUBSCRIBER_EMCS)){
                editor.putString(sSubscriberId, UriString);
                editor.commit();
                }
                else
                    MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::PersistIntentToSharedPreference . Skipping as  sSubscriberId != subscriber_emcs" );
            } else {
                MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::PersistIntentToSharedPreference Failed as replyTo.toUri return null.... " + " ");
            }
        } else {
             MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::PersistIntentToSharedPreference Failed as replyTo intent is null.... " + " ");
        }

        return UriString;
    }

    /**
     * Persist data usage policy event.
     *
     * @param context the context
     * @param estate  the estate
     */
    public static void PersistDataUsagePolicyEvent(Context context, DataUsagePolicyEngine.ResultHandler.DataUsagePolicyEvent estate) {
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored by ordinal, so reordering the enum constants changes the meaning of values
        // already persisted.
        int nVal = estate.ordinal();

        editor.putInt(DATA_USAGE_POLICY_EVENT, nVal);
        editor.commit();
    }

    /**
     * Gets data usage policy event.
     *
     * @param context the context
     * @return the data usage policy event
     */
    public static DataUsagePolicyEngine.ResultHandler.DataUsagePolicyEvent GetDataUsagePolicyEvent(Context context) {
        DataUsagePolicyEngine.ResultHandler.DataUsagePolicyEvent eState = DataUsagePolicyEngine.ResultHandler.DataUsagePolicyEvent.None;

        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // -1 marks a missing entry and maps to None.
        int nState = prefs.getInt(DATA_USAGE_POLICY_EVENT, -1);
        if (nState != -1)
            eState = DataUsagePolicyEngine.ResultHandler.DataUsagePolicyEvent.fromOrdinal(nState);

        if (nState == -1)
            MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::GetDataUsagePolicyEvent has nothing aviable in shared preference. Returning state as None");

        return eState;
    }

    /**
     * Persist wWAN data usage suspended state.
     *
     * @param context the context
     * @param estate  the estate
     */
    public static void PersistWWANDataUsageSuspendedState(Context context, DataUsagePolicyEngine.ResultHandler.DataUsageSuspendedState estate) {
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored by ordinal, as with the policy event.
        int nVal = estate.ordinal();

        editor.putInt(WWAN_DATA_USAGE_SUSPENDED_STATE, nVal);
        editor.commit();
    }

    /**
     * Gets wWAN data usage suspended state from shared preference.
     *
     * @param context the context
     * @return the wWAN data usage suspended state from shared preference
     */
    public static DataUsagePolicyEngine.ResultHandler.DataUsageSuspendedState GetWWANDataUsageSuspendedStateFromSharedPreference(Context context) {
        DataUsagePolicyEngine.ResultHandler.DataUsageSuspendedState eState = DataUsagePolicyEngine.ResultHandler.DataUsageSuspendedState.None;

        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // -1 marks a missing entry and maps to None.
        int nState = prefs.getInt(WWAN_DATA_USAGE_SUSPENDED_STATE, -1);
        if (nState != -1)
            eState = DataUsagePolicyEngine.ResultHandler.DataUsageSuspendedState.fromOrdinal(nState);

        if (nState == -1)
            MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:DataUsageForEMCS::GetWWANDataUsageSuspendedStateFromSharedPreference has nothing aviable in shared preference. Returning state as None");

        return eState;
    }

    /**
     * Persist suspended duration.
     *
     * @param context  the context
     * @param duration the duration
     */
    public static void PersistSuspendedDuration(Context context, long duration) {
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(WWAN_DATA_USAGE_SUSPENDED_DURATION, duration);
        editor.commit();
    }

    /**
     * Gets suspended duration from shared preference.
     *
     * @param context the context
     * @return the suspended duration from shared preference
     */
    public static long GetSuspendedDurationFromSharedPreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // A missing entry reads as 0.
        long duration = prefs.getLong(WWAN_DATA_USAGE_SUSPENDED_DURATION, 0);

        return duration;
    }

    /**
     * Days to next billing cycle int.
     *
     * @return the int
     */
    public int DaysToNextBillingCycle() {

        int nReturn = -1;

        // Recomputed from today and the billing day, not taken from m_NextBillingDate. Returns -1
        // when the billing day is outside 1..31.
        Date nextDate = GetNextBillingDateFromCurrentMonth(m_nStartBillingDateOftheMonth);

        if ((nextDate != null)) {
            // Unlike GetCurrentDate, this keeps the time of day.
            Date today = Calendar.getInstance().getTime();

            long elapsed_ms = nextDate.getTime() - today.getTime();
            long day_ms = 86400000l;

            nReturn = (int) (elapsed_ms / day_ms);
            // Rounds up, so a partial day counts as a whole one. nextDate is local midnight and
            // today carries the time of day. For example, 1.5 days ahead is 129600000 ms; the
            // division gives 1, 1 × 86400000 is below that, so the result is 2. nReturn is widened
            // to long before the multiply, so the product cannot overflow int.
            if ((nReturn * day_ms) < elapsed_ms) {
                ++nReturn;
            }
        }

        return nReturn;
    }

    /**
     * Number of days elapsed in billing cycle int.
     *
     * @return the int
     */
    public int NumberOfDaysElapsedInBillingCycle() {

        int nReturn = -1;

        // Recomputed from today, not taken from m_StartBillingDate. Returns -1 when the billing
        // day is outside 1..31.
        Date startDate = GetStartBillingDateForCurrentMonth(m_nStartBillingDateOftheMonth);

        if ((startDate != null)) {
            Date today = Calendar.getInstance().getTime();

            long elapsed_ms = today.getTime() - startDate.getTime();
            long day_ms = 86400000l;


            // Plain division truncates, so only completed days count. startDate is local midnight.
            // From the 15th at 00:00 to the 17th at 18:00 is 2.75 days, which gives 2. On the
            // start day itself the result is 0.
            nReturn = (int) (elapsed_ms / day_ms);
        }

        return nReturn;
    }
}
