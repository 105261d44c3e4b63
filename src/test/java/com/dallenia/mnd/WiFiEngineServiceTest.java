/*
 * Tests of the Wi-Fi engine "smwifi", and of the engines it works with, inside the running service
 * on a simulated device, with the test acting as the native core. core sends a command through the
 * hub with a fresh transaction id and waits for the engine's answer; toCore, which core calls
 * first, swaps the engine's output queue for one that copies every event into a list, so only
 * events sent after that swap are seen. wifiState and the Robolectric shadows fake the framework's
 * Wi-Fi and connectivity state, and find picks the nth captured event with a given command.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.widget.EditText;

import com.dallenia.analytics.Events;
import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.nwd.db.MNDTableBlacklist;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.EngineContext;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.SMEventEngineWrapper;
import com.dallenia.smevent.SMEventJNIManager;
import com.dallenia.start.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/** The Wi-Fi engine "smwifi" of the running service as the core drives it with its commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class WiFiEngineServiceTest {
    // Default exception handler, taken before boot and put back in shutDown.
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Device device;
    private WiFiEngine wifi;
    // Captured output per engine name, so each engine's queue is swapped only once and later calls
    // return the same list.
    private final Map<String, List<CSEvent>> sent = new HashMap<>();

    @Before
    public void boot() throws Exception {
        device = new Device().grantPermissions();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STARTED
                && device.service(MNDService.class).mnd_proxy.m_policysettingseng.ArePolicySettingsReady(), 30_000));
        wifi = (WiFiEngine) device.service(MNDService.class).mnd_proxy.m_wifieng;
    }

    @After
    public void shutDown() throws Exception {
        device.shutdown();
        device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STOPPED, 20_000);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** What the engine registered as name sends to the hub, its answers and reports, as the core's adaptor gets them. */
    @SuppressWarnings("unchecked")
    private List<CSEvent> toCore(String name) throws Exception {
        if (sent.containsKey(name)) return sent.get(name);
        // The hub's engine table and each wrapper's output queue are private, so they are reached
        // by reflection.
        Field engines = SMEventJNIManager.class.getDeclaredField("m_engines");
        engines.setAccessible(true);
        SMEventEngineWrapper wrapper = ((Map<String, EngineContext>) engines.get(SMEventJNIManager.getInstance("MNDProxy"))).get(name).m_wrapper;
        Field out = SMEventEngineWrapper.class.getDeclaredField("m_mainEngineOutputQueue");
        out.setAccessible(true);
        // The original queue is kept: each event is copied and then still forwarded, so the hub
        // keeps receiving everything.
        BlockingQueue<ISEvent> queue = (BlockingQueue<ISEvent>) out.get(wrapper);
        List<CSEvent> events = new CopyOnWriteArrayList<>();
        // Only put is overridden, so only events added through put are recorded.
        out.set(wrapper, new LinkedBlockingQueue<ISEvent>() {
            @Override
            public void put(ISEvent event) throws InterruptedException {
                // A copy with the same type is kept, because the original is cleared after it is
                // sent, as the comment below notes.
                CSEvent copy = new CSEvent(((CSEvent) event).GetType());
                copy.Copy((CSEvent) event, true);   // the hub's listener clears the event once sent
                events.add(copy);
                queue.put(event);
            }
        });
        sent.put(name, events);
        return events;
    }

    /**
     * A command of the core for module, sent through the hub; answers the engine's answer to it, or null.
     * Its params are names and values; a name "item" begins the next item of its list.
     */
    private CSEvent core(String module, String command, String... params) throws Exception {
        List<CSEvent> answers = toCore(module);
        CSEvent cmd = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, module);
        cmd.SetCommand(command);
        // A fresh transaction id lets the answer be told apart from other events carrying the same
        // command.
        int txn = CSEvent.GetNextTransactionID();
        cmd.SetTransactionID(txn);
        // Names and values are read in pairs. The first "item" calls SetListBegin and every later
        // one calls NextItem; the value after "item" is ignored. In setcarrierprofiles,
        // carrier_profile_count is set before the list, and each profile's two fields go into
        // their own item.
        for (int i = 0, items = 0; i < params.length; i += 2) {
            if (!"item".equals(params[i])) cmd.SetString(params[i], params[i + 1]);
            else if (items++ == 0) cmd.SetListBegin();
            else cmd.NextItem();
        }
        // SendEventToNative hands the command to the engines as if it came from the core.
        SMEventJNIManager.getInstance("MNDProxy").SendEventToNative(cmd);
        CSEvent[] answer = new CSEvent[1];
        // Waits up to 10 s and returns null if no answer came in that time.
        device.runUntil(() -> {
            // An answer must match both the transaction id and the command name; the last such
            // event found wins.
            for (CSEvent e : answers) if (e.GetTransactionID() == txn && command.equals(e.GetCommand())) answer[0] = e;
            return answer[0] != null;
        }, 10_000);
        return answer[0];
    }

    /** The core brings its Wi-Fi adaptor up with its carrier networks; the latency probe after a connection goes to latency. */
    private void adaptorUp(ServerSocket latency) throws Exception {
        // The latency endpoint is the loopback port of the given socket, so the latency probe
        // after a connection reaches a listening socket.
        assertEquals(0, core("smwifi", "initwlansdk", "RxTxReportingTimer", "60", "RxTxPollingTimer", "60", "latencySamplingFrequency", "60",
                "endpointUrlAnalytics", "127.0.0.1", "endpointUrlAnalyticsPort", "" + latency.getLocalPort()).GetError());
        // The three set-up commands are sent in this order, each expected to answer with error 0.
        for (String command : new String[] {"getdevices", "setactivedevice", "getpowerstatus"}) {
            assertEquals(command, 0, core("smwifi", command).GetError());
        }
        // The two profile names match the SSIDs of the scan results that the first test puts in
        // place.
        assertEquals(0, core("smwifi", "setcarrierprofiles", "carrier_profile_count", "2",
                "item", "", "carrier_profile", "Cafe Open", "minrssitoconnect", "-80",
                "item", "", "carrier_profile", "Home WPA", "minrssitoconnect", "-80").GetError());
    }

    /** The device's Wi-Fi comes to state on the network of config (connected) or leaves it. */
    private void wifiState(WifiConfiguration config, String bssid, NetworkInfo.State state) {
        // When not connected, config and bssid are never read, so wifiState(null, null,
        // DISCONNECTED) is allowed.
        boolean connected = state == NetworkInfo.State.CONNECTED;
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiConfiguration keeps the SSID in quotes, while WifiInfo takes it bare.
        shadowOf(info).setSSID(connected ? config.SSID.replace("\"", "") : "<unknown ssid>");
        shadowOf(info).setBSSID(connected ? bssid : null);
        // A network id of -1 stands for no network.
        shadowOf(info).setNetworkId(connected ? config.networkId : -1);
        shadowOf(info).setSupplicantState(connected ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network while disconnected, but the Wi-Fi network info is still set,
        // to the disconnected state.
        shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        // Both the Wi-Fi state broadcast and the connectivity broadcast are sent, so receivers of
        // either hear of the change.
        device.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
    }

    private static WifiConfiguration configured(WifiManager wm, String ssid) {
        // Configured SSIDs are stored in quotes: "Cafe Open" matches "\"Cafe Open\"". Returns null
        // when no network matches.
        for (WifiConfiguration c : wm.getConfiguredNetworks()) if (("\"" + ssid + "\"").equals(c.SSID)) return c;
        return null;
    }

    @Test
    public void commandsAreAnsweredAndAConnectionKeepsTheServiceStarted() throws Exception {
        // two apps whose usage the app stored before; usage access is off (this host has no netstats service to poll)
        SharedPreferences.Editor prefs = device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE).edit();
        for (String app : new String[] {"com.example.video", "com.example.news"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            // The uid is 10,000 plus the name length: "com.example.video" (17) gives 10017 and
            // "com.example.news" (16) gives 10016, so the two differ.
            info.applicationInfo.uid = 10_000 + app.length();
            shadowOf(device.app.getPackageManager()).installPackage(info);
            prefs.putString("datausage_" + app, "5000_2000_300_100");
        }
        prefs.commit();
        // Usage access is set to MODE_IGNORED for this app, as the comment above notes.
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // the policy tracks their usage and reports it with the analytics' app info; the core applies it
        PolicySettingsEngine settings = device.service(MNDService.class).mnd_proxy.m_policysettingseng;
        settings.m_bEnableDataUsageReportingForTrackedApps = true;
        settings.m_AndroidPackageList = "com.example.video;com.example.news";
        Events.AppInfo.Enable(true);
        // adaptorsready has the policy engine apply the tracking settings set just above.
        assertEquals(0, core("smpolicysettingseng", "adaptorsready").GetError());
        WifiManager wm = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe Open", "02:00:00:00:00:0b", "[ESS]", -45, 2437),
                ShadowScanResult.newInstance("Home WPA", "02:00:00:00:00:0c", "[WPA2-PSK-CCMP][ESS]", -55, 5180)));
        List<CSEvent> toCore = toCore("smwifi");
        // Port 0 picks a free loopback port; the socket is closed when the block ends.
        try (ServerSocket latency = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            adaptorUp(latency);
            assertEquals(0, core("smwifi", "scan").GetError());
            // The scan-results broadcast is what makes the engine send scannotify to the core.
            device.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            assertTrue(device.runUntil(() -> find(toCore, "scannotify", 0) != null, 10_000));
            // Both scan results are counted.
            assertEquals(2, find(toCore, "scannotify", 0).GetInt("accesspointfound"));

            assertEquals(0, core("smwifi", "connect", "ssid", "Cafe Open", "bssid", "02:00:00:00:00:0b", "profiletype", "1", "security", "nosecurity").GetError());
            WifiConfiguration open = configured(wm, "Cafe Open");
            assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
            wifiState(open, "02:00:00:00:00:0b", NetworkInfo.State.CONNECTED);
            // Once the connection is faked, the engine reports its KPIs to the core.
            assertTrue(device.runUntil(() -> find(toCore, "kpinotify", 0) != null, 10_000));
        }
        // the analytics' usage event asks for the apps' usage: reported once per app
        String data = device.app.getApplicationInfo().dataDir;
        // The engine is initialised with an upload URL that nothing serves, so events are only
        // stored and uploads fail.
        core("titanengine", "initializetitan", "param1", "titan_url=https://127.0.0.1:1/upload", "param2", "event_log_path=" + data + "/events.log",
                "param3", "unique_id_file_path=" + data + "/pid.dat", "param4", "application_id=MODESTO", "param5", "application_version=1.0",
                "param6", "certificate_file=" + data + "/dallenia_ks.bks", "param7", "certificate_creds_file=" + data + "/dallenia_ks_creds.prop");
        core("titanengine", "addtitanevent", "param1", "STRcode=SystemInfo");
        core("titanengine", "addtitanevent", "param1", "STRcode=RxTxData", "param2", "INT159=2");
        // The second usage event makes the engine report app info; waiting for the second report
        // means both apps were reported.
        assertTrue(device.runUntil(() -> find(toCore, "appinfonotify", 1) != null, 10_000));
        // these reports and the latency report end at the hub: the service stays up and answers
        device.runUntil(() -> false, 3_000);
        assertEquals(ServiceState.STARTED, SMSIMNDApplication.getInstance().getServiceState());
        assertEquals("com.example.video", find(toCore, "appinfonotify", 0).GetString("packageName"));
        assertEquals("com.example.news", find(toCore, "appinfonotify", 1).GetString("packageName"));
        // Exactly two app-info reports: there is no third.
        assertEquals(null, find(toCore, "appinfonotify", 2));
        assertEquals("connected", find(toCore, "connectionnotify", 0).GetString("state"));
        assertEquals(0, core("smwifi", "disconnect").GetError());
        // disconnect removes the configured network, which is awaited before the framework state
        // is faked.
        assertTrue(device.runUntil(() -> configured(wm, "Cafe Open") == null, 10_000));
        wifiState(null, null, NetworkInfo.State.DISCONNECTED);
        assertTrue(device.runUntil(() -> find(toCore, "connectionnotify", 1) != null, 10_000));
        assertEquals("disconnected", find(toCore, "connectionnotify", 1).GetString("state"));

        assertEquals(0, core("smwifi", "connect", "ssid", "Home WPA", "bssid", "02:00:00:00:00:0c", "profiletype", "1", "security", "wpa2aespsk", "s.psk", "letmein99").GetError());
        // The PSK is stored in quotes, as WifiConfiguration requires for a passphrase.
        assertEquals("\"letmein99\"", configured(wm, "Home WPA").preSharedKey);
        assertEquals(0, core("blacklistengine", "blacklistoperation", "type", "addnetwork", "ssid", "Home WPA", "bssid", "02:00:00:00:00:0c",
                "ttl", "600", "metric", "1", "reason", "2").GetError());
        // The blacklist command writes one row for the SSID to the table.
        assertEquals(1, new MNDTableBlacklist(device.app).getBlacklistListBySSID("Home WPA").size());
    }

    @Test
    public void eapSimConnectWritesTheSupplicantFilesAndAddsTheNetwork() throws Exception {
        WifiManager wm = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("CarrierSIM", "02:00:00:00:00:0a", "[WPA2-EAP-CCMP]", -50, 2412)));
        CSEvent response = core("smwifi", "connect", "ssid", "CarrierSIM", "bssid", "02:00:00:00:00:0a", "profiletype", "1", "security", "wpa2eap",
                "eaptype", "SIM", "identity", "1310260123456789", "realm", "wlan.mnc260.mcc310.3gppnetwork.org",
                "enable_fast_reauth", "yes", "enable_pseudonym", "no", "enable_result_indication", "yes",
                "graceful_downgrade", "no", "enable_checkcodes", "no", "append_domain_all_ids", "no", "fullimsi", "yes");
        assertEquals(0, response.GetError());

        // Exactly one .conf file is written to the files directory; the .user file shares its base
        // name.
        File[] conf = device.app.getFilesDir().listFiles((d, n) -> n.endsWith(".conf"));
        assertEquals(1, conf.length);
        String name = conf[0].getName().replace(".conf", "");
        // The flags map to 1 or 0: enable_fast_reauth "yes" gives fast_reauth=1, enable_pseudonym
        // "no" gives pseudonym=0, and enable_result_indication "yes" gives result_indication=1.
        assertEquals("[sim]\nfast_reauth=1\nmax_reauth_count=0\npseudonym=0\nresult_indication=1\n",
                new String(Files.readAllBytes(conf[0].toPath()), "UTF-8"));
        File user = new File(device.app.getFilesDir(), name + ".user");
        assertEquals("[sim]\nrealm=wlan.mnc260.mcc310.3gppnetwork.org\nchv=\n",
                new String(Files.readAllBytes(user.toPath()), "UTF-8"));

        WifiConfiguration added = null;
        for (WifiConfiguration c : wm.getConfiguredNetworks()) if ("\"CarrierSIM\"".equals(c.SSID)) added = c;
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        // The enterprise identity is the identity joined to the realm with "@".
        assertEquals("1310260123456789@wlan.mnc260.mcc310.3gppnetwork.org", added.enterpriseConfig.getIdentity());
    }

    @Test
    public void cancelledPeapCredentialPromptReportsTheConnectDisconnected() throws Exception {
        shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Corp PEAP", "02:00:00:00:00:0d", "[WPA2-EAP-CCMP]", -50, 2412)));
        List<CSEvent> toCore = toCore("smwifi");
        // a PEAP network whose inner credentials the user gives: the engine asks the UI for them
        core("smwifi", "connect", "ssid", "Corp PEAP", "bssid", "02:00:00:00:00:0d", "profiletype", "1", "security", "wpa2eap",
                "eaptype", "PEAP", "phase2authenticationtype", "MSCHAPV2", "innercredentialmode", "1");
        // A one-element array lets the lambda hand the started intent back out.
        Intent[] prompt = new Intent[1];
        // The next activity started is taken as the credential prompt.
        assertTrue(device.runUntil(() -> (prompt[0] = shadowOf(device.app).getNextStartedActivity()) != null, 10_000));
        // setup() drives the prompt through its lifecycle, so its dialog is shown.
        Robolectric.buildActivity(MNDCredentialPrompt.class, prompt[0]).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the engine reports the connect disconnected 15 s later; that report ends at the hub
        assertTrue(device.runUntil(() -> find(toCore, "connectionnotify", 0) != null, 20_000));
        assertEquals("disconnected", find(toCore, "connectionnotify", 0).GetString("state"));
        device.runUntil(() -> false, 3_000);
        // The service is still STARTED 3 s after the report.
        assertEquals(ServiceState.STARTED, SMSIMNDApplication.getInstance().getServiceState());
    }

    @Test
    public void signedInPeapCredentialPromptHandsThePasswordOverEncrypted() throws Exception {
        shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Corp PEAP", "02:00:00:00:00:0d", "[WPA2-EAP-CCMP]", -50, 2412)));
        core("smwifi", "connect", "ssid", "Corp PEAP", "bssid", "02:00:00:00:00:0d", "profiletype", "1", "security", "wpa2eap",
                "eaptype", "PEAP", "phase2authenticationtype", "MSCHAPV2", "innercredentialmode", "1");
        Intent[] prompt = new Intent[1];
        assertTrue(device.runUntil(() -> (prompt[0] = shadowOf(device.app).getNextStartedActivity()) != null, 10_000));
        // The same prompt as in the cancel test, here kept so its entry view can be filled in.
        MNDCredentialPrompt screen = Robolectric.buildActivity(MNDCredentialPrompt.class, prompt[0]).setup().get();
        ((EditText) screen.m_textEntryView.findViewById(ResourceMap.GetID("R.id.smsi_mnd_txt_username"))).setText("alice");
        ((EditText) screen.m_textEntryView.findViewById(ResourceMap.GetID("R.id.smsi_mnd_txt_password"))).setText("s3cret");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the preferences that hand the typed credentials to the service hold the password only
        // encrypted, in the form the service decrypts
        SharedPreferences prefs = device.app.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // Waits until the typed user name is stored, which means the password has been written
        // too.
        assertTrue(device.runUntil(() -> "alice".equals(prefs.getString("peap_username", null)), 5_000));
        String stored = prefs.getString("peap_password", "");
        assertFalse(stored.contains("s3cret"));
        // The stored value decrypts back to the typed password with the key passed here.
        assertEquals("s3cret", AESEncryptDecrypt.decryptV2(stored, "3f8a2c61d04b97e5"));
    }

    private static CSEvent find(List<CSEvent> events, String command, int nth) {
        // nth counts down only on matching events, so nth = 1 returns the second match.
        for (CSEvent e : events) if (command.equals(e.GetCommand()) && nth-- == 0) return e;
        return null;
    }

    @Test
    public void wagLoginReportsTheSdkResult() throws Exception {
        List<Integer> attempts = new CopyOnWriteArrayList<>();
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Integer.MIN_VALUE records an attempt whose broadcast carried no error code.
                attempts.add(intent.getIntExtra("errorcode", Integer.MIN_VALUE));
            }
        }, new IntentFilter("com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGIN_ATTEMPT"));
        List<CSEvent> toCore = toCore("smwifi");
        wifi.m_policySettingsEngine.IsBoingoFeatureEnabled = true;   // the policy enables the hotspot feature

        core("smwifi", "waginit", "wagaggregatortype", "0");
        assertTrue(device.runUntil(() -> find(toCore, "waginitnotify", 0) != null, 10_000));
        // Both the direct answer and the later notification carry error 0.
        assertEquals(0, find(toCore, "waginit", 0).GetError());
        assertEquals(0, find(toCore, "waginitnotify", 0).GetError());
        // The wrapper reports that the hotspot SDK is initialised.
        assertTrue(wifi.GetWagWrapper().BoingoInitialised());

        // the device is on the hotspot the core asks to log in to
        WifiInfo info = new WifiInfo.Builder().setSsid("Airport Free".getBytes("UTF-8")).setBssid("02:00:00:00:00:01").build();
        // The device is connected to the hotspot named in the login command.
        shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        core("smwifi", "waglogin", "wagssid", "Airport Free", "wagbssid", "02:00:00:00:00:01", "wagaggregatortype", "0",
                "wagusername", "alice", "wagpassword", "s3cret");
        assertTrue(device.runUntil(() -> find(toCore, "wagloginnotify", 0) != null, 10_000));
        assertEquals(0, find(toCore, "waglogin", 0).GetError());
        assertEquals(0, find(toCore, "wagloginnotify", 0).GetError());
        assertEquals("Airport Free", find(toCore, "wagloginnotify", 0).GetString("wagssid"));
        assertTrue(device.runUntil(() -> attempts.size() == 1, 10_000));
        // The first attempt reports error code 0.
        assertEquals(0, (int) attempts.get(0));

        // a network the hotspot SDK does not know: the partner broadcast tells the failure
        core("smwifi", "waglogin", "wagssid", "Cafe Net", "wagbssid", "02:00:00:00:00:02", "wagaggregatortype", "0",
                "wagusername", "alice", "wagpassword", "s3cret");
        assertTrue(device.runUntil(() -> attempts.size() == 2, 10_000));
        // The second attempt reports the SDK's "other" login error as its numeric code.
        assertEquals(WAGSDKWrapper.WAG_ERROR.WAG_ERROR_LOGIN_OTHER.getNumericType(), (int) attempts.get(1));
    }
}
