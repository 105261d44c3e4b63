/*
 * Wraps the P2M SDK in a process-wide singleton that starts the SDK with its plugins, tracks
 * registration state in shared preferences and copies Wi-Fi profiles pushed by the SDK into the
 * device's Wi-Fi setup. init() must run first: it fixes the application context, picks the
 * bootstrap URL, starts the SDK, fetches the plugin APIs and attaches a listener. That listener
 * hands USER profiles to a P2MWifiManager and saves OPERATOR credentials, which the handler then
 * stores through the MNDProxy. One Handler serializes SDK retries, credential storage, delayed
 * pending-operation sweeps and IMSI-triggered rebootstraps, and m_syncObject makes the listener,
 * the registration receiver and the sweep exclude each other. The lookup methods map platform
 * Wi-Fi configurations and scan results back to SDK instance indices so that credential status can
 * be reported back to the plugin.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.p2m.plugin.DevInfo.DevInfoPlugin;
import com.dallenia.p2m.plugin.P2MApInfo.AppInfoPlugin;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.gcmpush.GcmPushPlugin;
import com.dallenia.p2m.plugin.nwdconfiguration.NWDConfigurationPlugin;
import com.dallenia.p2m.plugin.nwdconfiguration.api.NWDConfigurationPluginAPI;
import com.dallenia.p2m.plugin.selfupgrade.SelfUpgradePlugin;
import com.dallenia.p2m.plugin.selfupgrade.api.SelfUpgradePluginAPI;
import com.dallenia.p2m.plugin.wificonfiguration.WifiConfigurationPlugin;
import com.dallenia.p2m.plugin.wificonfiguration.api.OnWifiConfigurationListener;
import com.dallenia.p2m.plugin.wificonfiguration.api.WifiConfigurationData;
import com.dallenia.p2m.plugin.wificonfiguration.api.WifiConfigurationPluginAPI;
import com.dallenia.p2m.sdk.P2MSDK;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Kept as a single lazily created instance; the private constructor builds the lock and the
 * Handler that the other members post to.
 */
public final class P2MSDK_wrapper
{
    private static String LOG_TAG = "P2MSDK_Wrapper";
    private static P2MSDK_wrapper m_instance = null;
    private Context m_context = null;
    private MNDProxy m_MNDProxy = null;
    /**
     * Tri-state cache for isRegistered(): null means the stored URL has not been read yet, and the
     * rebootstrap message resets it to null so the next check rereads the cleared preference.
     */
    private Boolean cachedIsRegistered = null;
    private RegResultReceiver m_regReceiver;
    /**
     * Created in init() only when the Wi-Fi plugin API was obtained; doProcessPendingOperations,
     * the lookup methods and checkConfigRemoved reach the P2MWifiManager through it, so they rely
     * on init() having succeeded.
     */
    private OnWifiConfigurationListenerImp m_listener = null;
    /**
     * Plugin API handles fetched at the end of init(); any of them can be null if the SDK does not
     * supply it, and only the NWD and self-upgrade handles are null-checked before use.
     */
    private WifiConfigurationPluginAPI wifiConfigurationPluginApi = null;
    private NWDConfigurationPluginAPI nwdConfigurationPluginApi = null;
    private SelfUpgradePluginAPI selfUpgradePluginApi = null;
    /**
     * Set once P2MSDK.init() has been called, so repeated init() calls do not start the SDK again;
     * retry() and doProcessPendingOperations() also check it.
     */
    private boolean m_bInitialized = false;
    /**
     * Lock shared by the registration receiver, the Wi-Fi listener callbacks and the
     * pending-operation sweep so that they never interleave.
     */
    private Object m_syncObject = null;
    private Handler m_handler = null;
    /**
     * Last URL returned by getServerUrl(); setDeviceRegistered() saves it as the bootstrapped URL,
     * which isRegistered() then tests for emptiness.
     */
    private String m_sServerUrl = "";

    /**
     * Latest operator credentials taken from the listener and read later by the
     * MSG_PROCESS_OPERATOR_CREDENTIALS handler; null before any arrive and set to empty strings
     * when the operator profile is removed.
     */
    private String operator_uid = null, operator_pid = null;
    /**
     * Instance index of the operator profile, -1 until one arrives; it is passed to
     * updateCredentialStatus() once storing the credentials succeeds.
     */
    private long operator_index = -1;

    /**
     * Conversions to and from the plugin's security enum go by ordinal
     * (SECURITY.values()[x.ordinal()]), so the order of these constants must match the plugin's
     * enum exactly.
     */
    public enum SECURITY
    {
        OPEN,          // no authentication method
        WEP_64,        // 64-bit WEP
        WEP_128,       // 128-bit WEP
        WPA2_PSK,      // WPA2/PSK
        WPAWPA2_PSK, // WPA and WPA2 with static key
        EAP_TTLS_PAP, // WPA-TTLS, PAP Authentication
        EAP_PEAP_MSCHAPV2, // WPA-PEAP, MSCHAPv2 Authentication
        UNKNOWN,
    }


    /**
     * Mapped to WifiConfigurationData.CREDENTIAL_STATUS by ordinal in both directions, so the
     * order of these constants must stay aligned with the plugin's enum.
     */
    public enum CREDENTIAL_STATUS
    {
        UNKNOWN,
        STORED,
        PASSED,
        FAILED,
        CLEARED,
        REMOVED,
    }


    /**
     * What codes for m_handler; most posting sites first remove any queued copy of the same code,
     * so at most one of each is pending.
     */
    private static final int MSG_P2M_RETRY = 1;
    private static final int MSG_PROCESS_OPERATOR_CREDENTIALS = 2;
    private static final int MSG_PROCESS_PENDING_OPERATIONS = 3;
    private static final int MSG_REBOOTSTRAP = 4;

    /**
     * Registered in init() with a permission equal to the package name plus ".NWD_SDK", so only
     * senders holding that permission can deliver the registration result.
     */
    private final class RegResultReceiver extends BroadcastReceiver {
        public static final  String ACTION_REGISTRATION_SUCCESS_CALLBACK = "ACTION_REGISTRATION_SUCCESS_CALLBACK";
        public static final String EXTRA_REGISTERED_SUCCESSFULLY = "EXTRA_REGISTERED_SUCCESSFULLY";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                if (intent.getAction().equals(ACTION_REGISTRATION_SUCCESS_CALLBACK) ) {

                    MNDLog.v(LOG_TAG, "[NWD-3729] onReceive() called in RegResultReceiver.");

                    // Taken so that registration state changes do not interleave with listener
                    // callbacks working on the same handler queue and fields.
                    synchronized (m_syncObject) {
                        boolean  isSuccess = intent.getBooleanExtra(EXTRA_REGISTERED_SUCCESSFULLY, false);
                        if (isSuccess == true) {
                            Log.d(LOG_TAG, "Registration succeeded");
                            // A successful registration makes a rebootstrap scheduled by init()
                            // after an IMSI change unnecessary, so the queued message is dropped.
                            if (m_handler.hasMessages(MSG_REBOOTSTRAP)) {
                                Log.d(LOG_TAG, "[NWD-3915]Canceling pending re-bootstrap operation");
                                m_handler.removeMessages(MSG_REBOOTSTRAP);
                            }
                            // Only the first success writes preferences; setDeviceRegistered()
                            // records the URL and the current IMSI, which the next init() compares
                            // against the live IMSI.
                            if (isRegistered() == false) {
                                setDeviceRegistered();

                                // While the setup process is running, P2MSDK.retry() is queued 1 s
                                // later through MSG_P2M_RETRY.
                                if (ApplicationMonitor.isSetupProcessRunning(context))
                                    m_handler.sendEmptyMessageDelayed(MSG_P2M_RETRY, 1000);
                            }
                        } else {
                            Log.w(LOG_TAG,"Registration failed");
                        }
                    }
                }
            }
        }
    };

    /**
     * Turns SDK add, remove and update notifications into device Wi-Fi changes for USER profiles
     * and into queued credential storage for OPERATOR profiles; all work runs under m_syncObject.
     */
    private final class OnWifiConfigurationListenerImp implements OnWifiConfigurationListener
    {
        private final Context context;

        private P2MWifiManager m_P2MWifiManager = null;

        public OnWifiConfigurationListenerImp(Context context)
        {
            this.context = context;

            m_P2MWifiManager = new P2MWifiManager(this.context);
        }

        @Override
        public void onWifiConfiguration(WifiConfigurationPluginAPI.OPERATION operation, long index, WifiConfigurationData newData, WifiConfigurationData oldData) {

            // Same lock as the receiver and the sweep; Java monitors are reentrant, so the sweep
            // can call this method while already holding it.
            synchronized (m_syncObject) {
                MNDLog.d(LOG_TAG, "onWifiConfiguration(" + operation + " index: " + index);

                if (newData != null) {
                    MNDLog.d(LOG_TAG, "onWifiConfiguration() newData: " + newData.toString());
                }

                if (oldData != null) {
                    MNDLog.d(LOG_TAG, "onWifiConfiguration() oldData: " + oldData.toString());
                }
                if (m_MNDProxy==null) {
                    MNDLog.d(LOG_TAG, "onWifiConfiguration() m_MNDProxy is null");
                }

                // A queued sweep is pushed back to 30 s after this callback, so it runs once a
                // burst of notifications has settled; if none is queued, none is scheduled here.
                if (m_handler.hasMessages(MSG_PROCESS_PENDING_OPERATIONS)) {
                    m_handler.removeMessages(MSG_PROCESS_PENDING_OPERATIONS);
                    m_handler.sendEmptyMessageDelayed(MSG_PROCESS_PENDING_OPERATIONS, 30 * 1000);
                }

                if (operation == WifiConfigurationPluginAPI.OPERATION.ADDED) {
                    if (newData != null) {
                        if (newData.getType() == WifiConfigurationData.TYPE.OPERATOR) {
                            // Operator credentials with an empty or null username or password are
                            // ignored; otherwise they replace the saved pair and storage is queued
                            // at once, any earlier queued request being dropped so only the newest
                            // pair is handled.
                            if (newData.getUsername() != null && newData.getUsername().length() != 0
                                    && newData.getPassword() != null && newData.getPassword().length() != 0){
                                operator_uid = newData.getUsername();
                                operator_pid = newData.getPassword();
                                operator_index = index;
                                if (m_handler.hasMessages(MSG_PROCESS_OPERATOR_CREDENTIALS))
                                {
                                    m_handler.removeMessages(MSG_PROCESS_OPERATOR_CREDENTIALS);
                                }
                                m_handler.sendEmptyMessage(MSG_PROCESS_OPERATOR_CREDENTIALS);
                            }
                            else
                                MNDLog.w(LOG_TAG, "onWifiConfiguration() OPERATOR configuration has empty credentials");
                        } else if (newData.getType() == WifiConfigurationData.TYPE.USER) {
                            // The plugin's security value is converted to SECURITY by ordinal
                            // before the profile is written to the device.
                            m_P2MWifiManager.updateOrCreateWifiConfiguration(newData.getInstanceIndex(), newData.getSSID(), SECURITY.values()[newData.getSecurity().ordinal()], newData.getUsername(), newData.getPassword(), false);
                        } else
                            MNDLog.e(LOG_TAG, "onWifiConfiguration() Unknwonw Type");
                    } else
                        MNDLog.e(LOG_TAG, "onWifiConfiguration() newData == null");
                }

                if (operation == WifiConfigurationPluginAPI.OPERATION.REMOVED) {
                    if (oldData != null) {
                        if (oldData.getType() == WifiConfigurationData.TYPE.OPERATOR) {
                            // Removal blanks the credentials but keeps operator_index, and after 1
                            // s the handler passes the empty strings to
                            // StoreOperatorCredentials(); it also makes
                            // OperatorCredentialsReceived() return false.
                            operator_uid = "";
                            operator_pid = "";

                            if (m_handler.hasMessages(MSG_PROCESS_OPERATOR_CREDENTIALS))
                            {
                                m_handler.removeMessages(MSG_PROCESS_OPERATOR_CREDENTIALS);
                            }
                            m_handler.sendEmptyMessageDelayed(MSG_PROCESS_OPERATOR_CREDENTIALS, 1000);
                        } else if (oldData.getType() == WifiConfigurationData.TYPE.USER) {
                            // A removed USER profile is taken off the device by SSID and converted
                            // security type.
                            m_P2MWifiManager.removeWifiConfiguration(oldData.getSSID(), SECURITY.values()[oldData.getSecurity().ordinal()]);
                        } else
                            MNDLog.e(LOG_TAG, "onWifiConfiguration() Unknwonw Type");
                    } else
                        MNDLog.e(LOG_TAG, "onWifiConfiguration() oldData == null");
                }

                if (operation == WifiConfigurationPluginAPI.OPERATION.UPDATED) {
                    if (newData != null && oldData != null) {
                        if (newData.getType() == WifiConfigurationData.TYPE.OPERATOR) {
                            // Unlike ADDED, the updated pair is saved without an emptiness check,
                            // and storage runs after a 1 s delay that restarts on each update.
                            operator_uid = newData.getUsername();
                            operator_pid = newData.getPassword();
                            operator_index = index;

                            if (m_handler.hasMessages(MSG_PROCESS_OPERATOR_CREDENTIALS))
                            {
                                m_handler.removeMessages(MSG_PROCESS_OPERATOR_CREDENTIALS);
                            }
                            m_handler.sendEmptyMessageDelayed(MSG_PROCESS_OPERATOR_CREDENTIALS, 1*1000);
                        } else if (newData.getType() == WifiConfigurationData.TYPE.USER) {
                            // The old profile is removed from the device only if its status shows
                            // it had been applied (STORED or PASSED).
                            if (oldData.getCredentialStatus().ordinal() == CREDENTIAL_STATUS.STORED.ordinal() ||
                                    oldData.getCredentialStatus().ordinal() == CREDENTIAL_STATUS.PASSED.ordinal())
                                m_P2MWifiManager.removeWifiConfiguration(oldData.getSSID(), SECURITY.values()[oldData.getSecurity().ordinal()]);

                            // A new profile already marked FAILED is not written; otherwise its
                            // status is reset to UNKNOWN before it is written, and UNKNOWN entries
                            // are the ones doProcessPendingOperations() replays as ADDED.
                            if (newData.getCredentialStatus().ordinal() != CREDENTIAL_STATUS.FAILED.ordinal()) {
                                updateCredentialStatus(index, CREDENTIAL_STATUS.UNKNOWN);
                                m_P2MWifiManager.updateOrCreateWifiConfiguration(newData.getInstanceIndex(), newData.getSSID(), SECURITY.values()[newData.getSecurity().ordinal()], newData.getUsername(), newData.getPassword(), false);
                            }
                        } else
                            MNDLog.e(LOG_TAG, "onWifiConfiguration() Unknwonw Type");
                    } else
                        MNDLog.e(LOG_TAG, "onWifiConfiguration() newData == null or oldData == null");
                }
            }
        }

        @Override
        public boolean isNull() {
            return false;
        }
    }

    /**
     * The Handler is built without an explicit Looper, so it binds to the Looper of the thread
     * that first calls getInstance(), and that thread must have one.
     */
    private P2MSDK_wrapper()
    {
        m_syncObject = new Object();
        m_handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_P2M_RETRY:
                        Log.v(LOG_TAG, "Calling P2MSDK.retry()");
                        P2MSDK.retry(m_context);
                        break;
                    // Retries every second until the proxy is set and StoreOperatorCredentials()
                    // returns true; only then is the operator profile reported as STORED.
                    case MSG_PROCESS_OPERATOR_CREDENTIALS:
                        Log.v(LOG_TAG, "Handling process operator credentials");
                        if (m_MNDProxy != null) {
                            if (m_MNDProxy.StoreOperatorCredentials(operator_uid, operator_pid))
                                updateCredentialStatus(operator_index, CREDENTIAL_STATUS.STORED);
                            else {
                                Log.v(LOG_TAG, "Handling process operator credentials - StoreOperatorCredentials() failed");
                                m_handler.sendEmptyMessageDelayed(MSG_PROCESS_OPERATOR_CREDENTIALS, 1 * 1000);
                            }
                        } else {
                            Log.v(LOG_TAG, "Handling process operator credentials - m_MNDProxy is null");
                            m_handler.sendEmptyMessageDelayed(MSG_PROCESS_OPERATOR_CREDENTIALS, 1 * 1000);
                        }
                        break;
                    // The sweep runs only while the service is starting or started; in any other
                    // state the message is dropped and not rescheduled.
                    case MSG_PROCESS_PENDING_OPERATIONS: {
                        NetWiseConstants.ServiceState state = SMSIMNDApplication.getInstance().getServiceState();
                        if (state == NetWiseConstants.ServiceState.STARTED || state == NetWiseConstants.ServiceState.STARTING) {
                            Log.v(LOG_TAG, "MSG_PROCESS_PENDING_OPERATIONS: Calling doProcessPendingOperations");
                            doProcessPendingOperations();
                        } else {
                            Log.v(LOG_TAG, "MSG_PROCESS_PENDING_OPERATIONS: Skipping calling doProcessPendingOperations as service is not in a starting or started state.  state = " + state);
                        }
                    }
                    break;
                    // Clearing both stored values makes isRegistered() false and forces the next
                    // init() to rebootstrap, and a later registration success writes fresh values.
                    case MSG_REBOOTSTRAP:
                        Log.v(LOG_TAG, "[NWD_3570] Rebootstrap due to IMSI change");
                        cachedIsRegistered = null;
                        saveStringToSharedPrefs("P2M_BOOTSTRAPPED_URL","");
                        saveStringToSharedPrefs("P2M_BOOTSTRAPPED_IMSI","");
                        bootstrap(m_context);
                        break;
                }
            }
        };
    }

    /**
     * Lazily creates the single instance on first call; later calls return the same object.
     */
    public static final P2MSDK_wrapper getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new P2MSDK_wrapper();
            MNDLog.d(LOG_TAG, "getInstance() set m_instance to: " + m_instance);
        }

        return m_instance;
    }

    /**
     * Returns false below API 18, when SDK setup throws, or when the Wi-Fi plugin API is missing;
     * the NWD and self-upgrade APIs may still be null when it returns true.
     */
    public boolean init(Context context)
    {
        boolean bRet = true;
        Boolean reBootstrap = false;
        String m_sSerial = "";
        int reBootstrapDelay_ms = 10000;
        Log.v(LOG_TAG, "init()");

        // Below API 18 nothing is set up, so m_context stays null and the other methods cannot
        // work.
        if(Build.VERSION.SDK_INT < 18) {
            Log.v(LOG_TAG, "init(): API Level " + Build.VERSION.SDK_INT + " is below 18.  OS is not supported.  Abort.");
            bRet = false;
        } else {
            m_context = context.getApplicationContext();
            m_sServerUrl = getServerUrl();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+, Build.getSerial() requires READ_PHONE_STATE and throws
                // SecurityException without it. In that case the platform's unknown value is used.
                try {
                    m_sSerial = Build.getSerial();
                } catch (SecurityException e) {
                    m_sSerial = Build.UNKNOWN;
                }
            } else {
                m_sSerial = Build.SERIAL;
            }

            Log.v(LOG_TAG, "init() calling P2MSDK.setClientId");
            // The client id is the serial followed by the decimal hash of the package name; for
            // example, serial "ABC" and hash -123 give "ABC-123".
            P2MSDK.setClientId(m_context, m_sSerial + String.valueOf(m_context.getPackageName().hashCode()));
            try {
                registerRegReceiver();

                if (MNDService.DoLogging()) {
                    Log.v(LOG_TAG, "init() calling P2MSDK.configureLog(true)");
                    getInstance().configureLog(true);
                }

                String initURL = m_sServerUrl;
                // During the setup process the SDK is started with a null URL and the IMSI check
                // is skipped entirely.
                if (ApplicationMonitor.isSetupProcessRunning(m_context)) {
                    initURL = null;
                } else
                {
                    // No readable IMSI means no rebootstrap; a stored IMSI that differs triggers
                    // one after 10 s; an empty stored IMSI (the default when the key is missing)
                    // triggers one after 30 s.
                    String imsi = UtilityFuncs.ReadPhoneState(m_context, "getSubscriberId");
                    if (imsi != null) {
                        String bootstraped_imsi = getStringFromSharedPrefs("P2M_BOOTSTRAPPED_IMSI");
                        if (bootstraped_imsi!=null) {
                            if (bootstraped_imsi.length() > 0) {
                                if (bootstraped_imsi.compareTo(imsi) != 0) {
                                    MNDLog.v(LOG_TAG, "[NWD_1186][NWD_2439][NWD_3570] IMSI changed from " + bootstraped_imsi + " to " + imsi);
                                    reBootstrap = true;
                                } else {
                                    MNDLog.v(LOG_TAG, "[NWD_1186][NWD_2439][NWD_3570] bootstraped_imsi matches current imsi");
                                }
                            } else {
                                MNDLog.v(LOG_TAG, "[NWD_1186][NWD_2439][NWD_3570] bootstraped_imsi is empty");
                                reBootstrap = true;
                                reBootstrapDelay_ms = 30000;
                            }
                        } else {
                            MNDLog.v(LOG_TAG, "[NWD_1186][NWD_2439][NWD_3570] bootstraped_imsi is null");
                            reBootstrap = true;
                        }
                    }
                }

                // The SDK is started only once per process with this fixed plugin list; the value
                // 14 is passed through unchanged.
                if (m_bInitialized == false) {
                    Log.v(LOG_TAG, "init() calling P2MSDK.init() initURL = " + initURL);
                    P2MSDK.init(m_context, Arrays.asList((AbstractPlugin) new DevInfoPlugin(), (AbstractPlugin) new WifiConfigurationPlugin(), (AbstractPlugin) new SelfUpgradePlugin(),
                            (AbstractPlugin) new NWDConfigurationPlugin(), (AbstractPlugin) new AppInfoPlugin(), (AbstractPlugin) new GcmPushPlugin()), 14, initURL);

                    m_bInitialized = true;
                }

                // Delayed so that a registration success arriving meanwhile can cancel it in
                // RegResultReceiver.
                if (reBootstrap) {
                    m_handler.sendEmptyMessageDelayed(MSG_REBOOTSTRAP, reBootstrapDelay_ms);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.v(LOG_TAG, "init() caught exception");
                return false;
            }

            // do initializations in order and avoid NULL
            Log.v(LOG_TAG, "init() calling P2MSDK.getUniquePluginAPI()");
            // Plugin APIs are fetched only after P2MSDK.init(); only the Wi-Fi one decides the
            // return value and enables the listener.
            wifiConfigurationPluginApi = P2MSDK.getUniquePluginAPI(m_context, WifiConfigurationPluginAPI.class);
            nwdConfigurationPluginApi = P2MSDK.getUniquePluginAPI(m_context, NWDConfigurationPluginAPI.class);
            selfUpgradePluginApi = P2MSDK.getUniquePluginAPI(m_context, SelfUpgradePluginAPI.class);
            if (wifiConfigurationPluginApi == null) {
                Log.e(LOG_TAG, "Failed to retrieve plugin API");

                bRet = false;
            } else {
                m_listener = new OnWifiConfigurationListenerImp(m_context);
                wifiConfigurationPluginApi.registerWifiConfigurationListener(m_listener);

            }
        }

        return bRet;
    }

    public void deInit()
    {
    }

    /**
     * Debounces sweeps: each call replaces any queued one, so the sweep runs 30 s after the last
     * call.
     */
    public void processPendingOperations()
    {
        Log.v(LOG_TAG, "processPendingOperations()");
        if (m_handler.hasMessages(MSG_PROCESS_PENDING_OPERATIONS))
        {
            m_handler.removeMessages(MSG_PROCESS_PENDING_OPERATIONS);
        }
        m_handler.sendEmptyMessageDelayed(MSG_PROCESS_PENDING_OPERATIONS, 30 * 1000);
    }

    /**
     * When the SDK is not started it only reschedules itself for 30 s later; otherwise it runs the
     * manager's pending removals and then replays every UNKNOWN-status profile through the
     * listener as ADDED with no old data.
     */
    public void doProcessPendingOperations() {
        Log.v(LOG_TAG, "doProcessPendingOperations() m_bInitialized = " + m_bInitialized);
        if (m_bInitialized == false)
        {
            processPendingOperations();
        } else
        {
            synchronized (m_syncObject) {
                m_listener.m_P2MWifiManager.ProcessPendingRemovals();

                List<WifiConfigurationData> list = wifiConfigurationPluginApi.getWifiConfigurationList();
                for (WifiConfigurationData wcd:list)
                {
                    if (wcd.getCredentialStatus() == WifiConfigurationData.CREDENTIAL_STATUS.UNKNOWN)
                    {
                        // The listener reenters m_syncObject on this same thread, and because
                        // oldData is null only the ADDED branch can act.
                        m_listener.onWifiConfiguration(WifiConfigurationPluginAPI.OPERATION.ADDED, wcd.getInstanceIndex(), wcd, null);
                    }
                }
            }
        }
    }

    /**
     * The status is converted to the plugin's enum by ordinal and sent for the given instance
     * index.
     */
    public void updateCredentialStatus(long index, CREDENTIAL_STATUS status)
    {
        MNDLog.d(LOG_TAG, "updateCredentialStatus: index=" + index + ", status=" + status);
        wifiConfigurationPluginApi.updateCredentialStatus(index, WifiConfigurationData.CREDENTIAL_STATUS.values()[status.ordinal()]);
    }

    /**
     * Does nothing when the configuration matches no stored profile, that is when
     * WifiConfigToInstanceID() returns -1.
     */
    public void updateCredentialStatus(WifiConfiguration wc, CREDENTIAL_STATUS status)
    {
        int instance = WifiConfigToInstanceID(wc);
        if (instance >= 0)
            updateCredentialStatus(instance, status);
    }

    /**
     * Returns false when the NWD configuration plugin is unavailable; otherwise returns the
     * plugin's own result.
     */
    public boolean updatePolicyVersion(String policyVersion)
    {
        boolean bret = false;

        if (nwdConfigurationPluginApi != null)
            bret = nwdConfigurationPluginApi.updatePolicyVersion(policyVersion);

        return bret;
    }

    /**
     * Same pattern as updatePolicyVersion(): false without the plugin, otherwise the plugin's
     * result.
     */
    public boolean updateEnabledState(int nState)
    {
        boolean bret = false;

        if (nwdConfigurationPluginApi != null)
            bret = nwdConfigurationPluginApi.updateEnabledStatus(nState);

        return bret;
    }

    /**
     * Both plugins must exist and accept the flag; because && short-circuits, a false result from
     * the NWD plugin means the self-upgrade plugin is never updated.
     */
    public boolean updateDownloadAllowed(boolean bDownLoadAllowed)
    {
        return (nwdConfigurationPluginApi != null && nwdConfigurationPluginApi.updateCanDownload(bDownLoadAllowed)
        && selfUpgradePluginApi !=null  && selfUpgradePluginApi.updateCanDownload(bDownLoadAllowed));
    }

    /**
     * Returns the instance index of the first profile whose SSID equals the argument exactly,
     * skipping REMOVED entries, or -1 for a null SSID or no match.
     */
    public int SSIDToInstanceID(String ssid)
    {
        int nRet = -1;

        MNDLog.d(LOG_TAG, "SSIDToInstanceID: ssid =" + ssid);
        if (ssid != null) {
            List<WifiConfigurationData> wifiConfigs = wifiConfigurationPluginApi.getWifiConfigurationList();

            if (wifiConfigs != null) {
                for (WifiConfigurationData config : wifiConfigs) {
                    if (config != null && config.getSSID() != null && config.getCredentialStatus() != WifiConfigurationData.CREDENTIAL_STATUS.REMOVED) {
                        if (config.getSSID().contentEquals(ssid)) {
                            nRet = (int) config.getInstanceIndex();
                            break;
                        }
                    }
                }
            }
        }

        return nRet;
    }

    /**
     * A profile matches when its SSID equals the scan result's and its security belongs to the
     * family named in the scan's security string; for example, a string containing "PSK" matches
     * WPA2_PSK or WPAWPA2_PSK. Returns -1 when nothing matches.
     */
    public int ScanResultToInstanceID(ScanResult sr)
    {
        int nRet = -1;

        if (sr != null) {
            List<WifiConfigurationData> wifiConfigs = wifiConfigurationPluginApi.getWifiConfigurationList();
            String security;

            if (wifiConfigs != null) {

                security = WiFiEngine.GetSecurityTypeString(sr.capabilities);

                Boolean matched = false;

                for (WifiConfigurationData config : wifiConfigs) {
                    if (config != null && config.getSSID() != null && config.getCredentialStatus() != WifiConfigurationData.CREDENTIAL_STATUS.REMOVED) {
                        if (config.getSSID().contentEquals(sr.SSID)) {
                            int configSecurity = config.getSecurity().ordinal();

                            if (security.contains("OPEN") && configSecurity == SECURITY.OPEN.ordinal())
                                matched = true;
                            else if (security.contains("WEP") && (configSecurity == SECURITY.WEP_128.ordinal() || configSecurity == SECURITY.WEP_64.ordinal()))
                                matched = true;
                            else if (security.contains("PSK") && (configSecurity == SECURITY.WPA2_PSK.ordinal() || configSecurity == SECURITY.WPAWPA2_PSK.ordinal()))
                                matched = true;
                            else if (security.contains("EAP") && (configSecurity == SECURITY.EAP_PEAP_MSCHAPV2.ordinal() || configSecurity == SECURITY.EAP_TTLS_PAP.ordinal()))
                                matched = true;

                            if (matched) {
                                nRet = (int) config.getInstanceIndex();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return nRet;
    }

    /**
     * Returns CARRIER_PROFILE or P2M_USER_PROFILE for the first stored profile that matches wc,
     * and UNKNOWN_PROFILE_TYPE for a null wc, a failed or null list, or no match.
     */
    private NetWiseConstants.ProfileType GetNWDProfileType(WifiConfiguration wc)
    {
        NetWiseConstants.ProfileType profileType = NetWiseConstants.ProfileType.UNKNOWN_PROFILE_TYPE;

        if (wc == null)
        {
            MNDLog.e(LOG_TAG, "GetNWDProfileType(), wc is NULL!");
        } else
            {
                List<WifiConfigurationData> configuredP2MProfiles = null;
                try {
                    configuredP2MProfiles = wifiConfigurationPluginApi.getWifiConfigurationList();
                } catch (Exception e) {
                    MNDLog.e(LOG_TAG, "GetNWDProfileType(), WifiConfigurationPluginAPI.getWifiConfigurationList() throws exception " + e.getMessage());
                    return profileType;
                }
                if (configuredP2MProfiles != null) {
                    for (WifiConfigurationData p2mConfigData : configuredP2MProfiles) {
                        if (p2mConfigData != null && p2mConfigData.getSSID() != null) {
                            WifiConfiguration p2mWifiConfiguration = new WifiConfiguration();
                            // Platform WifiConfiguration holds plain SSIDs in double quotes, so
                            // SSID home is stored as "home" to compare like for like.
                            p2mWifiConfiguration.SSID = "\"" + p2mConfigData.getSSID() + "\"";
                            m_listener.m_P2MWifiManager.SetConfigSecurity(p2mWifiConfiguration, SECURITY.values()[p2mConfigData.getSecurity().ordinal()]);
                            if (m_listener.m_P2MWifiManager.wifiConfigsMatch(p2mWifiConfiguration, wc)) {
                                if (p2mConfigData.getType() == WifiConfigurationData.TYPE.OPERATOR) {
                                    profileType = NetWiseConstants.ProfileType.CARRIER_PROFILE;
                                    break;
                                }
                                else if (p2mConfigData.getType() == WifiConfigurationData.TYPE.USER)
                                {
                                    profileType = NetWiseConstants.ProfileType.P2M_USER_PROFILE;
                                    break;
                                }
                            }
                        }
                    }
                } else
                    MNDLog.e(LOG_TAG, "GetNWDProfileType(), WifiConfigurationPluginAPI.getWifiConfigurationList() returned null");
            }
        return profileType;
    }

    /**
     * True only when the matching stored profile is of USER type.
     */
    public boolean IsConfigurationOfP2MUserProfile(WifiConfiguration wc)
    {
        if (GetNWDProfileType(wc) == NetWiseConstants.ProfileType.P2M_USER_PROFILE)
            return true;
        else
            return false;
    }

    /**
     * Needs wc with SSID, auth algorithms and key management set; REMOVED profiles are skipped,
     * and a failed list read, a null list or no match all yield -1.
     */
    public int WifiConfigToInstanceID(WifiConfiguration wc)
    {
        int nVal = -1;

        if (wc != null && wc.SSID != null && wc.allowedAuthAlgorithms != null && wc.allowedKeyManagement != null) {
            List<WifiConfigurationData> wifiConfigs = null;

            try {
                wifiConfigs = wifiConfigurationPluginApi.getWifiConfigurationList();
            } catch (Exception e) {
                MNDLog.w(LOG_TAG, "exception calling wifiConfigurationPluginApi.getWifiCOnfigurationList()");
            }

            if (wifiConfigs != null) {
                for (WifiConfigurationData config : wifiConfigs) {
                    if (config != null  && config.getSSID() != null) {
                        if (config.getCredentialStatus() == WifiConfigurationData.CREDENTIAL_STATUS.REMOVED) {
                            MNDLog.d(LOG_TAG, "WifiConfigToInstanceID: continue as config status == REMOVED");
                            continue;
                        }

                        WifiConfiguration newWifiConfig = new WifiConfiguration();
                        // Quoted as the platform stores it, with security filled in by the
                        // manager, so wifiConfigsMatch() compares two configurations of the same
                        // form.
                        newWifiConfig.SSID = "\"" + config.getSSID() + "\"";

                        m_listener.m_P2MWifiManager.SetConfigSecurity(newWifiConfig, SECURITY.values()[config.getSecurity().ordinal()]);

                        if (m_listener.m_P2MWifiManager.wifiConfigsMatch(newWifiConfig, wc)) {
                            nVal = (int) config.getInstanceIndex();
                            MNDLog.d(LOG_TAG, "WifiConfigToInstanceID: m_listener.m_P2MWifiManager.wifiConfigsMatch(newWifiConfig, wc) is returning " + nVal + " for SSID " + config.getSSID());
                            break;
                        }
                    }
                    else
                    {
                        MNDLog.d(LOG_TAG, "WifiConfigToInstanceID: continue as config == null or config.SSID == null");
                    }
                }
            }
            else
            {
                MNDLog.d(LOG_TAG, "WifiConfigToInstanceID: getWifiConfigurationList returned null");
            }
        }
        else
        {
            MNDLog.d(LOG_TAG, "WifiConfigToInstanceID: failed null checks");
        }
        return nVal;
    }

    public void reBootstrap(Context context)
    {
        // Always hands the SDK the application context, whatever context is passed in.
        P2MSDK.reBootstrap(context.getApplicationContext());
    }

    public void setMNDProxy(MNDProxy mndProxy)
    {
        // Until this is set, the credential-storage message keeps rescheduling itself every
        // second.
        m_MNDProxy = mndProxy;
    }

    /**
     * Initializes first if needed, then rereads the URL so that a policy override is picked up; an
     * empty URL skips bootstrapping.
     */
    public void bootstrap(Context context)
    {
        if (m_bInitialized == false)
            init(context);

        m_sServerUrl = getServerUrl();

        if (m_sServerUrl.length() > 0)
        {
            MNDLog.d(LOG_TAG, "Calling P2MSDK.bootstrap(): " + m_sServerUrl);
            P2MSDK.bootstrap(m_context, m_sServerUrl.toString());
        }
    }

    /**
     * Does nothing before init() or while no bootstrapped URL is stored.
     */
    public void retry(Context ctx)
    {
        MNDLog.d(LOG_TAG, "retry()");
        if (m_bInitialized == false)
            return;

        if (isRegistered() == true) {
            MNDLog.d(LOG_TAG, "Calling P2MSDK.retry()");
            P2MSDK.retry(ctx.getApplicationContext());
        }
    }

    /**
     * Reuses the existing receiver object if one exists; the permission string restricts which
     * senders can reach it.
     */
    private void registerRegReceiver()
    {
        if (m_regReceiver == null)
        {
            m_regReceiver = new RegResultReceiver();
        }

        IntentFilter filter = new IntentFilter(RegResultReceiver.ACTION_REGISTRATION_SUCCESS_CALLBACK);

        m_context.registerReceiver(m_regReceiver, filter, m_context.getPackageName() + ".NWD_SDK", null);
    }

    private void unregisterRegReceiver()
    {
        // Nulling the field makes the next registerRegReceiver() create a fresh receiver.
        if (m_regReceiver != null) {

            m_context.unregisterReceiver(m_regReceiver);

            m_regReceiver = null;
        }
    }

    /**
     * Looks up the raw resource by name at run time; if it is absent, getIdentifier() returns 0
     * and openRawResource() throws Resources.NotFoundException.
     */
    private static CertificateResource getCertificateResource(Context context) {
        InputStream certificateInputStream = context.getResources().openRawResource(context.getResources().getIdentifier("p2m_server_trust", "raw", context.getPackageName()));
        return CertificateResource.readFromStream(certificateInputStream);
    }

    /**
     * Returns "0.0" when the package cannot be found.
     */
    public static String getAppVersion(Context context) {
        String version = "0.0";

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return version;

    }

    /**
     * Registered means a non-empty bootstrapped URL is stored; the answer is cached until the
     * rebootstrap message clears it.
     */
    private boolean isRegistered() {
        MNDLog.d(LOG_TAG, "isRegistered() cachedIsRegisterd = " + cachedIsRegistered);

        if (cachedIsRegistered == null)
        {
            String bootstraped_url = getStringFromSharedPrefs("P2M_BOOTSTRAPPED_URL");
            MNDLog.d(LOG_TAG, "isRegistered() Prefs P2M_BOOTSTRAPPED_URL = " + bootstraped_url);
            if (bootstraped_url.length() > 0)
                cachedIsRegistered = true;
            else
                cachedIsRegistered = false;
        }

        MNDLog.d(LOG_TAG, "isRegisterd() returns " + cachedIsRegistered);
        return cachedIsRegistered;
    }

    private void setDeviceRegistered() {
        saveStringToSharedPrefs("P2M_BOOTSTRAPPED_URL", m_sServerUrl);
        // The IMSI is stored only when readable, otherwise the previous value stays and the next
        // init() compares against it.
        String imsi = UtilityFuncs.ReadPhoneState(m_context, "getSubscriberId");
        if (imsi != null)
            saveStringToSharedPrefs("P2M_BOOTSTRAPPED_IMSI", imsi);
        cachedIsRegistered = true;
    }

    private String getStringFromSharedPrefs(String key) {
        // MODE_MULTI_PROCESS reloads the file so that writes from other processes are seen; a
        // missing key returns an empty string, never null.
        SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        String targetkey = key;
        return prefs.getString(targetkey, "");
    }

    private void saveStringToSharedPrefs(String key, String value) {
        SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is on disk before the caller continues.
        editor.commit();
    }

    /**
     * Marks as REMOVED each USER profile whose status shows it was applied (not UNKNOWN or FAILED)
     * but which the manager can no longer find on the device.
     */
    public void checkConfigRemoved() {
        List<WifiConfigurationData> wifiConfigs = wifiConfigurationPluginApi.getWifiConfigurationList();
        for (WifiConfigurationData config : wifiConfigs) {
            if (config.getType() == WifiConfigurationData.TYPE.USER &&
                    config.getCredentialStatus().ordinal() != CREDENTIAL_STATUS.UNKNOWN.ordinal() &&
                    config.getCredentialStatus().ordinal() != CREDENTIAL_STATUS.FAILED.ordinal()) {

                if (m_listener.m_P2MWifiManager.findConfig(config.getSSID(), SECURITY.values()[config.getSecurity().ordinal()]) == -1) {
                    updateCredentialStatus(config.getInstanceIndex(), CREDENTIAL_STATUS.REMOVED);
                }
            }
        }
    }

    public void configureLog(boolean bset) {
        Log.v(LOG_TAG, "configureLog() calling P2MSDK.configureLog(" + bset + ")");
        // Passes the flag straight to the SDK; init() calls this with true when service logging is
        // on.
        P2MSDK.configureLog(bset);
    }

    static public boolean isStub() {
        return false;
    }


    /**
     * Starts from the setup value; when "initstringflag" is set, a non-empty "policy_url"
     * preference overrides it, and an empty one is seeded with the setup value. For example, with
     * the flag set, an empty preference and a setup value of A, A is both returned and saved.
     */
    private String getServerUrl() {
        String sServerUrl = "";
        if (m_context != null) {
            // GET P2M SERVER URL FROM THE SETUP
            sServerUrl = SetupConfigurationsHelper.GetP2MServerUrl();
            MNDLog.i("LOG_TAG", "[NWD_2269] P2M SDK Server URL in setup.xml=["+sServerUrl+"]");
            // GET CURRENT PREFERENCES WITH THE UPDATED VALUE
            SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            // GET P2M SERVER URL FROM PREFERENCES IF POLICY UPDATE RECEIVED FROM SERVER
            boolean bIsInitStringFlag = prefs.getBoolean("initstringflag", false);
            if (bIsInitStringFlag) {
                // GET POLICY URL VALUE FROM PREFERENCES
                String sUrl = "";
                String sPrefKey = "policy_url";
                if (prefs.contains(sPrefKey)) {
                    sUrl = prefs.getString(sPrefKey,"");
                }
                if (!sUrl.isEmpty()) {
                    // USE THE POLICY DEFINED VALUE
                    sServerUrl = sUrl;
                    MNDLog.i("LOG_TAG", "[NWD_2269] P2M SDK Server URL is overridden with=["+sServerUrl+"] from SharedPreferences");
                } else {
                    // IF NO DEFAULT VALUE IN PREFERENCES THEN USE THE DEFAULT VALUE FROM setup.xml
                    if (!sServerUrl.isEmpty()) {
                        prefs.edit().putString("policy_url", sServerUrl).commit();
                        MNDLog.i("LOG_TAG", "[NWD_2269] Update P2M SDK Server URL SharedPrefs with the default value from the setup.xml ["+sServerUrl+"]");
                    } else {
                        MNDLog.i("LOG_TAG", "[NWD_2269] Update P2M SDK Server URL in the setup.xml is empty!");
                    }
                }
            } else {
                // GET POLICY URL VALUE FROM DEFINED VALUE
                Log.w("LOG_TAG", "[NWD_2269] Using the policy defined P2M SDK Server URL ["+sServerUrl+"]");
            }
        }
        return sServerUrl;
    }

  /**
   * @return True if operator credentials has been received.
   */
  public boolean OperatorCredentialsReceived() {
    // True once a non-empty operator username has been received; removing the operator profile
    // blanks it, which turns this false again.
    return operator_uid != null && operator_uid.length() > 0;
  }
}
