/*
 * Boots a simulated Device with permissions granted, acts as other apps would through the content
 * provider and ordered broadcasts, and waits with device.runUntil for the service state, a field
 * or a recorded broadcast, since the work runs on the main looper and service threads. The helpers
 * ask and send deliver a broadcast to one of the app's receivers and read back its result code and
 * extras, and query reads the provider from another thread. The tests expect 0 for accepted
 * requests and other codes where the code refuses, such as 3 without the magic word. After each
 * test the device shuts down, the test waits for STOPPED, and the default uncaught exception
 * handler saved at construction is restored.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.SMEventJNIManager;
import com.dallenia.start.Device;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The running service's APIs: the content provider and the receivers other apps call. Each test
 * boots the device (Robolectric gives each test a new application, so one boot cannot serve all).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class ApiServiceTest {
    // The word ask adds to requests for ServiceManagerSecure and SDKAPIReceiver; a GET_CREDENTIALS
    // sent without it gets code 3.
    private static final String MAGIC = "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}";
    // The word for the WiFiManager receiver, which ask does not add by itself; an ADD_NETWORK
    // without it gets code 3.
    private static final String WIFI_MAGIC = "{353B61EC-4B51-4b46-A32D-1DE51C3ACB84}";
    // Saved when the test instance is built so shutDown can put back whatever default handler the
    // run left in place.
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().grantPermissions();
    }

    @After
    public void shutDown() throws Exception {
        device.shutdown();
        // Waits up to 20 s for STOPPED; the result is not asserted, so a slow stop does not fail
        // the test that just ran.
        device.runUntil(() -> state() == ServiceState.STOPPED, 20_000);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void boot() throws Exception {
        // The service is expected to start from the boot broadcast alone, within 30 s.
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.runUntil(() -> state() == ServiceState.STARTED, 30_000));
    }

    @Test
    public void providerListsNetworksStartsTheServiceAndShutsDownCM() throws Exception {
        String base = "content://" + device.app.getPackageName() + ".apiprovider/";
        // In this device setup the managed_networks table holds exactly one row, LoopbackWiFi.
        Cursor networks = device.app.getContentResolver().query(Uri.parse(base + "managed_networks"), null, null, null, null);
        assertTrue(networks.moveToFirst());
        assertEquals("LoopbackWiFi", networks.getString(networks.getColumnIndex("network")));
        assertEquals(1, networks.getCount());
        networks.close();
        try {
            // A path the provider does not know must throw IllegalArgumentException, and an insert
            // must be refused with SQLException.
            device.app.getContentResolver().query(Uri.parse(base + "other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            device.app.getContentResolver().insert(Uri.parse(base + "managed_networks"), null);
            fail();
        } catch (SQLException expected) {
        }
        // a client app asks from its own thread; the provider starts the service on the main thread
        assertEquals(1, query(base + "start_service", "service_start_state"));
        assertTrue(device.runUntil(() -> state() == ServiceState.STARTED, 30_000));
        // The first shutdown_cm request answers 0 and suspends CM, which makes the service leave
        // STARTED and come back.
        assertEquals(0, query(base + "shutdown_cm", "result"));
        // CM is suspended and the service restarts to apply it
        assertTrue(device.runUntil(() -> state() != ServiceState.STARTED, 10_000));
        assertTrue(PolicyOverrides.GetInstance().getCMSuspended());
        assertTrue(device.runUntil(() -> state() == ServiceState.STARTED, 40_000));
        // A repeat request once CM is already suspended answers 5.
        assertEquals(5, query(base + "shutdown_cm", "result"));
    }

    @Test
    public void secureApiReadsWritesAndSimulatesOnlyWithTheMagicWord() throws Exception {
        boot();
        // getBoolean's default here is true, so the check passes only if the receiver put
        // isDebugBuild in the extras as false.
        Result r = ask("ServiceManagerSecure", new Intent("GET_BUILD_INFO"));
        assertEquals(0, r.code);
        assertFalse(r.extras.getBoolean("isDebugBuild", true));
        r = ask("ServiceManagerSecure", new Intent("GET_MOBILITY_STATE"));
        assertEquals(0, r.code);
        // No movement has been reported since boot, so the mobility state reads UNKNOWN.
        assertEquals("UNKNOWN", r.extras.getString("mobility_state"));
        // Mode 1 is the credential set read from the PEAP-MSCHAPv2 keys in the next test; GET uses
        // the same mode to read it back.
        Intent set = new Intent("SET_CREDENTIALS").putExtra("mode", 1).putExtra("username", "alice").putExtra("password", "s3cret");
        assertEquals(0, ask("ServiceManagerSecure", set).code);
        r = ask("ServiceManagerSecure", new Intent("GET_CREDENTIALS").putExtra("mode", 1));
        assertEquals(0, r.code);
        assertEquals("alice", r.extras.getString("username"));
        assertEquals("s3cret", r.extras.getString("password"));
        // a simulated move is told to the apps that listen
        List<Intent> states = Broadcasts.received(device.app, "com.dallenia.mnd.MOBILITY_STATE_CHANGED");
        ask("ServiceManagerSecure", new Intent("MOBILITY_CHANGE").putExtra("mode", 1));
        // A simulated move with mode 1 is told as MOBILE.
        assertTrue(device.runUntil(() -> states.stream().anyMatch(i -> "MOBILE".equals(i.getStringExtra("mobility_state"))), 5_000));
        // the policy's base stations (radiopolicy.db) and its IFR home networks (a list)
        assertTrue(device.runUntil(() -> device.service(MNDService.class).mnd_proxy.m_policysettingseng.ArePolicySettingsReady(), 10_000));
        r = ask("ServiceManagerSecure", new Intent("GET_BSID_LIST"));
        assertEquals(0, r.code);
        Set<String> stations = new HashSet<>();
        for (int i = 0; i < r.extras.getInt("list_size"); i++) {
            // Worked example: SID 4, NID 12, BSID 300 and the strings "08:00:00, ", "17:00:00, ",
            // "1, " give "4-12-300 08:00:00, 17:00:00, 1, ".
            stations.add(r.extras.getInt("SID" + i) + "-" + r.extras.getInt("NID" + i) + "-" + r.extras.getInt("BSID" + i) + " "
                    + r.extras.getString("START_TIMES" + i) + r.extras.getString("END_TIMES" + i) + r.extras.getString("OFFLOADTYPE_VALUES" + i));
        }
        // Comparing as a set makes the check independent of the order the receiver lists the
        // stations in.
        assertEquals(Set.of("4-12-300 08:00:00, 17:00:00, 1, ", "4-12-301 22:00:00, 06:00:00, 1, "), stations);
        r = ask("ServiceManagerSecure", new Intent("GET_MCCMNC_LIST"));
        assertEquals(2, r.extras.getInt("list_size"));
        // The two MCC/MNC pairs come back in index order: 310-260 at index 0 and 311-480 at index
        // 1.
        assertEquals(List.of(310, 260, 311, 480), List.of(r.extras.getInt("MCC0"), r.extras.getInt("MNC0"), r.extras.getInt("MCC1"), r.extras.getInt("MNC1")));
        // Sent with send, not ask, so no magic word is added, and the receiver answers 3.
        Intent noWord = new Intent("GET_CREDENTIALS").setComponent(component("ServiceManagerSecure"));
        assertEquals(3, send(noWord).code);
    }

    @Test
    public void credentialsSetWithoutPhoneStatePermissionAreStoredEncrypted() throws Exception {
        boot();
        // the user has taken the phone-state permission back
        shadowOf(device.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SharedPreferences prefs = device.app.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // a password stored in clear before still reads
        prefs.edit().putString("CR_SPRINT_PEAP_MSCHAPV2_id", "bob").putString("CR_SPRINT_PEAP_MSCHAPV2_pid", "0ldpass").commit();
        Result r = ask("ServiceManagerSecure", new Intent("GET_CREDENTIALS").putExtra("mode", 1));
        assertEquals("0ldpass", r.extras.getString("password"));
        Intent set = new Intent("SET_CREDENTIALS").putExtra("mode", 1).putExtra("username", "alice").putExtra("password", "s3cret");
        assertEquals(0, ask("ServiceManagerSecure", set).code);
        // After SET without the permission, the stored value no longer holds the password in
        // clear, yet the GET below returns it.
        assertFalse(prefs.getString("CR_SPRINT_PEAP_MSCHAPV2_pid", "").contains("s3cret"));
        r = ask("ServiceManagerSecure", new Intent("GET_CREDENTIALS").putExtra("mode", 1));
        assertEquals("alice", r.extras.getString("username"));
        assertEquals("s3cret", r.extras.getString("password"));
    }

    @Test
    public void credentialsSetWhereThePhoneGivesNoDeviceIdAreStoredAndRead() throws Exception {
        boot();
        // Android 10 and later give an app no device id, even with the phone-state permission
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        // SET and GET must still round-trip the password when the device id is null.
        Intent set = new Intent("SET_CREDENTIALS").putExtra("mode", 1).putExtra("username", "alice").putExtra("password", "s3cret");
        assertEquals(0, ask("ServiceManagerSecure", set).code);
        Result r = ask("ServiceManagerSecure", new Intent("GET_CREDENTIALS").putExtra("mode", 1));
        assertEquals("s3cret", r.extras.getString("password"));
    }

    @Test
    public void credentialRetrievalAfterAnErrorWaitsTheRetryInterval() throws Exception {
        // 10 failed authentications would be needed before a new fetch, so only the direct start
        // below triggers one here.
        NetWiseCredentialProvider provider = credentialServerOnMobile(10);
        assertTrue(provider.CanExecuteCredentialCheck());
        // the retrieval ends in an error
        provider.start();
        // The error counter is static; the helper reset it to 0, so 1 means exactly this one
        // failed retrieval.
        assertEquals(1, NetWiseCredentialProvider.m_numberLastCredentialRetrievalError);
        // an event within the retry interval fetches nothing
        assertFalse(provider.CanExecuteCredentialCheck());
    }

    @Test
    public void credentialRetrievalAfterTooManyAuthenticationFailuresIsToldEndedWhenItFails() throws Exception {
        // the credential server is fetched again after 3 failed authentications
        credentialServerOnMobile(3);
        // Recording starts before the failures so the begin broadcast cannot be missed.
        List<Intent> told = Broadcasts.received(device.app, "com.dallenia.netwise.NOTIFY_CREDENTIAL_RETRIEVAL_IN_PROGRESS");
        // the Wi-Fi engine tells of three failed authentications on a carrier network
        for (int i = 0; i < 3; i++) {
            device.app.sendBroadcast(new Intent("com.dallenia.netwise.NOTIFY_AUTHENTICATION_ATTEMPT_RESULT").putExtra("boingo", false)
                    .putExtra("authattemptfailed", true).putExtra("com.dallenia.netwise.extra.SSID", "CarrierWiFi")
                    .putExtra("com.dallenia.netwise.extra.BSSID", "02:00:00:00:00:02"));
        }
        // the retrieval starts 5 s later and ends in an error
        assertTrue(device.runUntil(() -> NetWiseCredentialProvider.m_numberLastCredentialRetrievalError == 1, 15_000));
        // One more step runs work queued after the counter changed, so the ended broadcast is
        // recorded before the check.
        device.step();
        // the Wi-Fi engine is told the retrieval began and then that it ended
        assertEquals(List.of(true, false), told.stream().map(i -> i.getBooleanExtra("credentialretrievalinprogress", false)).collect(Collectors.toList()));
    }

    /**
     * The running service's credential provider under a policy with the credential server (poll hourly, retry 10 min
     * after an error, 3 tries before the long delay, a new fetch after the given number of failed authentications), on
     * the mobile network, not roaming, with no error counted yet.
     */
    private NetWiseCredentialProvider credentialServerOnMobile(int maxAuthenticationFailures) throws Exception {
        boot();
        MNDService service = device.service(MNDService.class);
        assertTrue(device.runUntil(() -> service.mnd_proxy.m_policysettingseng.ArePolicySettingsReady(), 10_000));
        NetWiseCredentialProvider provider = service.getCredentialProvider();
        provider.setAuthenticationData(new CDMAPartnerWIFIAuthenticationData(true, 3600, 43200, "http://127.0.0.1:1/credentials?wispr=0&eap=1",
                false, "", "", "", "", 600, 3, 60, 600, maxAuthenticationFailures));
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The provider is then checked on an active, connected mobile network, the conditions the
        // javadoc names.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        // Static, so a value left by an earlier test would carry over without this reset.
        NetWiseCredentialProvider.m_numberLastCredentialRetrievalError = 0;
        return provider;
    }

    @Test
    public void credentialsReceivedFromTheServerAreReadBackByTheirTypes() throws Exception {
        boot();
        NetWiseCredentialProvider provider = device.service(MNDService.class).getCredentialProvider();
        // the server answers with both sets
        Hashtable<String, UsernamePasswordCredentials> credentials = new Hashtable<>();
        // The "eap" entry must come back as the PEAP-MSCHAPv2 type and the "wispr" entry as the
        // partner type, as the reads below show.
        credentials.put("eap", new UsernamePasswordCredentials("alice", "s3cret"));
        credentials.put("wispr", new UsernamePasswordCredentials("bob", "b0ingo"));
        provider.onCredentialReceive(credentials);
        UserCredentials peap = provider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2);
        assertEquals("alice", peap.getUserID());
        assertEquals("s3cret", peap.getPassword());
        UserCredentials boingo = provider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO);
        assertEquals("bob", boingo.getUserID());
        assertEquals("b0ingo", boingo.getPassword());
    }

    @Test
    public void sdkForwardedActionsAnswerByState() throws Exception {
        // logging switched on before the start: the service starts once the app's log lines go to a
        // log file in storage
        Intent logging = new Intent("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL").putExtra("log_trace_level", 5);
        // Level 5 is accepted with code 0 even before boot, and the service then starts with
        // logging on.
        assertEquals(0, ask("SDKAPIReceiver", logging).code);
        boot();
        // the Wi-Fi engine's report of it is for the core: it ends at the hub and the service stays up
        assertEquals(0, sdk("RESIDUAL_CARRIER_NETWORKS_VIEWED_BY_USER").code);
        assertEquals(0, sdk("com.dallenia.mnd.action.STOP_ANALYTICS").code);
        // STOP_ANALYTICS clears the analytics override; asked again once it is off, the receiver
        // answers 5.
        assertTrue(device.runUntil(() -> !PolicyOverrides.GetInstance().getAnalytics(), 5_000));
        assertEquals(5, sdk("com.dallenia.mnd.action.STOP_ANALYTICS").code);
        // a pending CM shutdown is kept for the next start; a contrary toggle then conflicts
        Intent pending = new Intent("com.dallenia.mnd.action.SHUTDOWN_CM").putExtra("set_pending", true);
        // With set_pending the CM shutdown is only stored, so the service stays STARTED while
        // getCMSuspended turns true.
        assertEquals(0, ask("SDKAPIReceiver", pending).code);
        assertTrue(device.runUntil(() -> PolicyOverrides.GetInstance().getCMSuspended(), 5_000));
        assertEquals(ServiceState.STARTED, state());
        // A repeat SHUTDOWN_CM answers 5 and the contrary RESUME_CM answers 7 while the pending
        // one stands.
        assertEquals(5, sdk("com.dallenia.mnd.action.SHUTDOWN_CM").code);
        assertEquals(7, sdk("com.dallenia.mnd.action.RESUME_CM").code);
        // logging stops with the service and writes its file out
        device.shutdown();
        // Searches the app's log files under external storage MND/<package> for a line from the
        // start, which appears only once logging stops and writes its file.
        assertTrue(device.runUntil(() -> logged("LOGGING_TRACKER: Received MSG_MND_START"), 10_000));
    }

    @Test
    public void mountedStorageStartsNoLoggingOnceLoggingIsSwitchedOff() throws Exception {
        Intent on = new Intent("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL").putExtra("log_trace_level", 5);
        assertEquals(0, ask("SDKAPIReceiver", on).code);
        boot();
        Intent off = new Intent("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL").putExtra("log_trace_level", 0);
        // Level 0 switches logging off; the wait ends when LoggingService no longer runs and the
        // service is STARTED again, within 40 s.
        assertEquals(0, ask("SDKAPIReceiver", off).code);
        assertTrue(device.runUntil(() -> device.service(LoggingService.class) == null && state() == ServiceState.STARTED, 40_000));
        // Recording starts before the mount broadcast so any LOGGING_STARTED it causes would be
        // caught.
        List<Intent> started = Broadcasts.received(device.app, "dallenia.mnd.action.LOGGING_STARTED");
        device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // The whole 3 s must pass with nothing recorded, which the assertFalse on runUntil
        // expects.
        assertFalse(device.runUntil(() -> !started.isEmpty(), 3_000));
    }

    @Test
    public void policyIsExportedWhereLoggingNeverRan() throws Exception {
        // a policy the device was given, and no MND folder in shared storage yet
        byte[] policy = "pushed policy".getBytes();
        // The policy file is put in the app's data directory under the name the export reads.
        Files.write(new File(device.app.getApplicationInfo().dataDir, "policy.mnd").toPath(), policy);
        // The result code is not checked; only the copied file is.
        ask("ServiceManagerSecure", new Intent("EXPORT_POLICY_FILE"));
        File exported = new File(Environment.getExternalStorageDirectory(), "MND/" + device.app.getPackageName() + "/policy.mnd");
        // The copy must be byte-for-byte the same as the pushed policy.
        assertArrayEquals(policy, Files.readAllBytes(exported.toPath()));
    }

    /** Whether a log file of the app in external storage holds that text. */
    private boolean logged(String text) {
        // listFiles returns null when the directory does not exist, which counts as no log files.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "MND/" + device.app.getPackageName()).listFiles();
        for (File log : logs == null ? new File[0] : logs) {
            try {
                // A read error fails the test instead of counting as not logged.
                if (Files.readString(log.toPath()).contains(text)) return true;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    @Test
    public void startWithAnInitStringGivingNoUrlIsRefusedAndTheNextOneIsSaved() throws Exception {
        SharedPreferences prefs = device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
        // The service is switched off, so only a START from a client brings it up.
        prefs.edit().putBoolean("mnd_enabled", false).commit();
        // An empty config gives no URL: the START is refused with 12 and initstringflag stays
        // false.
        assertEquals(12, ask("SDKAPIReceiver", start("{\"config\":{}}")).code);
        assertFalse(prefs.getBoolean("initstringflag", false));
        // a client that gives only the server's URL
        ask("SDKAPIReceiver", start("{\"config\":{\"bootstrapUrl\":\"http://127.0.0.1:18080/bootstrap\"}}"));
        assertEquals("http://127.0.0.1:18080/bootstrap", prefs.getString("policy_url", null));
        assertTrue(device.runUntil(() -> state() == ServiceState.STARTED, 30_000));
    }

    /** A START as a client app sends it, its init string sealed as the app opens it. */
    private Intent start(String json) {
        SMSIMNDApplication.getInstance();
        // The init string is the JSON encrypted with AESEncryptDecrypt, then Base64-encoded on one
        // line (NO_WRAP).
        return new Intent("com.dallenia.mnd.action.START")
                .putExtra("init_string", Base64.encodeToString(AESEncryptDecrypt.encryptString(json), Base64.NO_WRAP));
    }

    @Test
    public void wifiManagerReceiverGivesScanResultsAndAddsNetworks() throws Exception {
        boot();
        WifiManager wifi = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scan = new ArrayList<>();
        // A single scan result, so ap_count must be 1 and the result sits under AP_0.
        scan.add(ShadowScanResult.newInstance("LoopbackWiFi", "02:00:00:00:00:01", "[ESS]", -50, 2437));
        shadowOf(wifi).setScanResults(scan);
        Result r = ask("WiFiManager", new Intent("GET_SCAN_RESULTS").putExtra("magicword", WIFI_MAGIC));
        assertEquals(0, r.code);
        assertEquals(1, r.extras.getInt("ap_count"));
        assertEquals("LoopbackWiFi", ((ScanResult) r.extras.getParcelable("AP_0")).SSID);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"LoopbackWiFi\"";
        // ADD_NETWORK returns the new netId, which must match a configured network with the quoted
        // SSID.
        r = ask("WiFiManager", new Intent("ADD_NETWORK").putExtra("magicword", WIFI_MAGIC).putExtra("wificonfig", config));
        assertEquals(0, r.code);
        int netId = r.extras.getInt("netId");
        assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(c -> c.networkId == netId && c.SSID.equals("\"LoopbackWiFi\"")));
        // ask adds no word for WiFiManager and none is given, so the receiver answers 3.
        assertEquals(3, ask("WiFiManager", new Intent("ADD_NETWORK").putExtra("wificonfig", config)).code);
    }

    @Test
    public void powerBroadcastsReachTheRadioPolicy() throws Exception {
        // on battery at 15 %
        device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The battery state is a sticky broadcast sent before boot, so the engine can read it when
        // it starts.
        boot();
        MNDProxy proxy = device.service(MNDService.class).mnd_proxy;
        RadioPolicyEngine radio = proxy.m_radioPolicyEngine;
        // a policy that manages the radios: the engine starts from the battery as it stands
        assertTrue(device.runUntil(proxy.m_policysettingseng::ArePolicySettingsReady, 10_000));
        // The policy flag is set by hand and the engine started again so it takes up radio
        // management with the current battery state.
        proxy.m_policysettingseng.IsRadioManagementEnabled = true;
        radio.Start();
        // -1 means the power state has not been read yet; the wait ends once the engine has read
        // it.
        assertTrue(device.runUntil(() -> !field(radio, "m_iLastPowerConnectedState").equals(-1), 10_000));
        // 0 matches the EXTRA_PLUGGED of 0 in the sticky broadcast, that is, on battery.
        assertEquals(0, field(radio, "m_iLastPowerConnectedState"));
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Plugging in must turn the engine's charging flag on, and unplugging must turn it off
        // again.
        assertTrue(device.runUntil(() -> charging(radio), 5_000));
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(device.runUntil(() -> !charging(radio), 5_000));
    }

    private static boolean charging(RadioPolicyEngine radio) {
        return (Boolean) field(radio, "m_bIsCharging");
    }

    // Reads a private field by name; renaming the field in RadioPolicyEngine makes this throw and
    // fail the test.
    private static Object field(RadioPolicyEngine radio, String name) {
        try {
            Field f = RadioPolicyEngine.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(radio);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void gsmCellChangeIsToldWithTheOperator() throws Exception {
        boot();
        List<Intent> told = Broadcasts.received(device.app, "com.dallenia.netwise.CDMA_CELL_LOC_CHANGED");
        // The broadcast must carry the third argument as CellId and the operator string as NID.
        device.entersCell("310260", 1234, 5678);
        assertTrue(device.runUntil(() -> !told.isEmpty(), 10_000));
        assertEquals("5678", told.get(0).getStringExtra("CellId"));
        assertEquals("310260", told.get(0).getStringExtra("NID"));
    }

    @Test
    public void cellChangeIsStillToldAfterTheCellInfoTimerFires() throws Exception {
        boot();
        WWANEngine wwan = (WWANEngine) device.service(MNDService.class).mnd_proxy.m_wwaneng;
        // the cell info polling timer fires (CELL_INFO_TIMER) and asks for cell info again
        CompletableFuture<Void> fired = new CompletableFuture<>();
        // Message 106 is the polling timer named above; the runnable posted after it completes the
        // future once that message has been handled.
        wwan.m_handler.sendEmptyMessage(106);
        wwan.m_handler.post(() -> fired.complete(null));
        assertTrue(device.runUntil(fired::isDone, 10_000));
        List<Intent> told = Broadcasts.received(device.app, "com.dallenia.netwise.CDMA_CELL_LOC_CHANGED");
        // A cell change after the timer must still be broadcast with the new cell id.
        device.entersCell("310260", 1234, 5678);
        assertTrue(device.runUntil(() -> !told.isEmpty(), 10_000));
        assertEquals("5678", told.get(0).getStringExtra("CellId"));
    }

    @Test
    public void boundClientIsToldTheCoresWiFiStateWithItsSsid() throws Exception {
        boot();
        List<Bundle> told = new CopyOnWriteArrayList<>();
        Message register = Message.obtain(null, 1);   // MSG_REGISTER_CLIENT
        // Replies arrive on the main looper and are kept in a copy-on-write list, since runUntil
        // reads it from the test thread.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> told.add(m.getData())));
        // The client registers through the service's own binder before the event below is sent.
        new Messenger(device.service(MNDService.class).onBind(new Intent())).send(register);
        // An updateui event for MNDUIMonitor, sent into the Java side as if from the core.
        CSEvent update = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, "MNDUIMonitor");
        update.SetCommand("updateui");
        update.SetInt("TID", 3);
        update.SetString("EID_DESC", "CONNECTED");
        update.SetString("SSID", "LoopbackWiFi");
        SMEventJNIManager.getInstance("MNDProxy").SendEventToJava(update);
        assertTrue(device.runUntil(() -> !told.isEmpty(), 10_000));
        assertEquals("LoopbackWiFi", told.get(0).getString("SSID"));
        // The reply's event field holds text containing the updateui command.
        assertTrue(told.get(0).getString("event").contains("updateui"));
    }

    private static ServiceState state() {
        return SMSIMNDApplication.getInstance().getServiceState();
    }

    /** Queries the provider from a thread of its own, as another app would, while the device runs. */
    private int query(String uri, String column) throws Exception {
        // Runs the query on the common pool so the test thread stays free to drive the device in
        // runUntil; get() is only called once the future is done.
        CompletableFuture<Integer> answer = CompletableFuture.supplyAsync(() -> {
            try (Cursor c = device.app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
                c.moveToFirst();
                return c.getInt(c.getColumnIndex(column));
            }
        });
        assertTrue(device.runUntil(answer::isDone, 20_000));
        return answer.get();
    }

    private static final class Result {
        /**
         * Integer.MIN_VALUE marks that no answer has come yet; send waits for it to change.
         */
        int code = Integer.MIN_VALUE;
        Bundle extras;
    }

    private ComponentName component(String receiver) {
        return new ComponentName(device.app.getPackageName(), "com.dallenia.mnd." + receiver);
    }

    private Result sdk(String action) throws Exception {
        return ask("SDKAPIReceiver", new Intent(action));
    }

    /** An ordered broadcast to the app's receiver with the magic word (the receivers that take none ignore it). */
    private Result ask(String receiver, Intent intent) throws Exception {
        // A word already set in the intent is kept, so tests can send other words.
        if (!intent.hasExtra("magicword") && !receiver.equals("WiFiManager")) intent.putExtra("magicword", MAGIC);
        return send(intent.setComponent(component(receiver)));
    }

    private Result send(Intent intent) throws Exception {
        Result r = new Result();
        // The final receiver runs after the app's receiver and copies the code and extras it left;
        // the initial code passed is -1, so -1 comes back if nothing set a code.
        device.app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                r.extras = getResultExtras(true);
                r.code = getResultCode();
            }
        }, null, -1, null, null);
        // The runUntil result is ignored: after 10 s with no answer the code stays
        // Integer.MIN_VALUE and the caller's assertion fails.
        device.runUntil(() -> r.code != Integer.MIN_VALUE, 10_000);
        return r;
    }
}
