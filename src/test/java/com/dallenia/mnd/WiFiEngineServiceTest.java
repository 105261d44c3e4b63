package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;
import com.dallenia.start.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Wi-Fi engine "smwifi" of the running service as the core drives it with its commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class WiFiEngineServiceTest {
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Device device;
    private WiFiEngine wifi;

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

    /** A command to "smwifi" as the core sends it, handled as the engine's worker does. */
    private CSEvent core(String command, String... params) {
        CSEvent cmd = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, "smwifi");
        cmd.SetCommand(command);
        for (int i = 0; i < params.length; i += 2) cmd.SetString(params[i], params[i + 1]);
        CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        response.Copy(cmd, true);
        return (CSEvent) wifi.ProcessCommand(cmd, response);
    }

    @Test
    public void eapSimConnectWritesTheSupplicantFilesAndAddsTheNetwork() throws Exception {
        WifiManager wm = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("CarrierSIM", "02:00:00:00:00:0a", "[WPA2-EAP-CCMP]", -50, 2412)));
        CSEvent response = core("connect", "ssid", "CarrierSIM", "bssid", "02:00:00:00:00:0a", "profiletype", "1", "security", "wpa2eap",
                "eaptype", "SIM", "identity", "1310260123456789", "realm", "wlan.mnc260.mcc310.3gppnetwork.org",
                "enable_fast_reauth", "yes", "enable_pseudonym", "no", "enable_result_indication", "yes",
                "graceful_downgrade", "no", "enable_checkcodes", "no", "append_domain_all_ids", "no", "fullimsi", "yes");
        assertEquals(0, response.GetError());

        File[] conf = device.app.getFilesDir().listFiles((d, n) -> n.endsWith(".conf"));
        assertEquals(1, conf.length);
        String name = conf[0].getName().replace(".conf", "");
        assertEquals("[sim]\nfast_reauth=1\nmax_reauth_count=0\npseudonym=0\nresult_indication=1\n",
                new String(Files.readAllBytes(conf[0].toPath()), "UTF-8"));
        File user = new File(device.app.getFilesDir(), name + ".user");
        assertEquals("[sim]\nrealm=wlan.mnc260.mcc310.3gppnetwork.org\nchv=\n",
                new String(Files.readAllBytes(user.toPath()), "UTF-8"));

        WifiConfiguration added = null;
        for (WifiConfiguration c : wm.getConfiguredNetworks()) if ("\"CarrierSIM\"".equals(c.SSID)) added = c;
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        assertEquals("1310260123456789@wlan.mnc260.mcc310.3gppnetwork.org", added.enterpriseConfig.getIdentity());
    }

    /** Listens as the core: keeps what the engine and its WAG receiver send through the hub. */
    private List<CSEvent> coreSide() throws Exception {
        List<CSEvent> sent = new CopyOnWriteArrayList<>();
        ISMEventEngineWrapper hub = wifi.EngineUtils();
        ISMEventEngineWrapper core = new ISMEventEngineWrapper() {
            public void SendMessage(ISEvent event) {
                CSEvent copy = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                copy.Copy((CSEvent) event, true);   // the hub's listener clears the event once sent
                sent.add(copy);
                hub.SendMessage(event);
            }
            public long GetThreadID() { return hub.GetThreadID(); }
        };
        wifi.SetCoreEngineWrapper(core);
        Field receiver = WiFiEngine.class.getDeclaredField("wagReciever");
        receiver.setAccessible(true);
        ((WAGSDKReciever) receiver.get(wifi)).m_Wrapper = core;
        return sent;
    }

    private static CSEvent find(List<CSEvent> events, String command, int nth) {
        for (CSEvent e : events) if (command.equals(e.GetCommand()) && nth-- == 0) return e;
        return null;
    }

    @Test
    public void wagLoginReportsTheSdkResult() throws Exception {
        List<Integer> attempts = new CopyOnWriteArrayList<>();
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                attempts.add(intent.getIntExtra("errorcode", Integer.MIN_VALUE));
            }
        }, new IntentFilter("com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGIN_ATTEMPT"));
        List<CSEvent> toCore = coreSide();
        wifi.m_policySettingsEngine.IsBoingoFeatureEnabled = true;   // the policy enables the hotspot feature

        core("waginit", "wagaggregatortype", "0");
        assertTrue(device.runUntil(() -> find(toCore, "waginitnotify", 0) != null, 10_000));
        assertEquals(0, find(toCore, "waginit", 0).GetError());
        assertEquals(0, find(toCore, "waginitnotify", 0).GetError());
        assertTrue(wifi.GetWagWrapper().BoingoInitialised());

        // the device is on the hotspot the core asks to log in to
        WifiInfo info = new WifiInfo.Builder().setSsid("Airport Free".getBytes("UTF-8")).setBssid("02:00:00:00:00:01").build();
        shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        core("waglogin", "wagssid", "Airport Free", "wagbssid", "02:00:00:00:00:01", "wagaggregatortype", "0",
                "wagusername", "alice", "wagpassword", "s3cret");
        assertTrue(device.runUntil(() -> find(toCore, "wagloginnotify", 0) != null, 10_000));
        assertEquals(0, find(toCore, "waglogin", 0).GetError());
        assertEquals(0, find(toCore, "wagloginnotify", 0).GetError());
        assertEquals("Airport Free", find(toCore, "wagloginnotify", 0).GetString("wagssid"));
        assertTrue(device.runUntil(() -> attempts.size() == 1, 10_000));
        assertEquals(0, (int) attempts.get(0));

        // a network the hotspot SDK does not know: the partner broadcast tells the failure
        core("waglogin", "wagssid", "Cafe Net", "wagbssid", "02:00:00:00:00:02", "wagaggregatortype", "0",
                "wagusername", "alice", "wagpassword", "s3cret");
        assertTrue(device.runUntil(() -> attempts.size() == 2, 10_000));
        assertEquals(WAGSDKWrapper.WAG_ERROR.WAG_ERROR_LOGIN_OTHER.getNumericType(), (int) attempts.get(1));
    }
}
