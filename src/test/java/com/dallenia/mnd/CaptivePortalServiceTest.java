package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.dallenia.eulastamper.SmartAutomaticApLogin;
import com.dallenia.eulastamper.SmartConfigXmlParser;
import com.dallenia.eulastamper.SmartInputData;
import com.dallenia.eulastamper.SmartWebviewActivity;
import com.dallenia.eulastamper.SmartWebviewActivityTransparent;
import com.dallenia.eulastamper.SmartWisprConnectionChecker;
import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.start.Device;
import com.dallenia.stubs.portal.CaptivePortal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The Wi-Fi engine's captive-portal check on a network whose probe the loopback portal redirects. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class CaptivePortalServiceTest {
    private static final String SSID = "Loopback", BSSID = "02:00:00:00:00:0c";
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Device device;
    private CaptivePortal portal;

    @Before
    public void boot() throws Exception {
        device = new Device().grantPermissions();
        portal = new CaptivePortal(0, false, "guest", "secret");
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STARTED
                && device.service(MNDService.class).mnd_proxy.m_policysettingseng.ArePolicySettingsReady(), 30_000));
    }

    @After
    public void shutDown() throws Exception {
        device.shutdown();
        device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STOPPED, 20_000);
        portal.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void redirectedProbeOpensThePortalPageOrLogsIn() throws Exception {
        MNDProxy proxy = join();
        // the core asks the engine to check: no login stored, the portal page opens in the web view
        assertEquals(SmartWebviewActivity.class.getName(), check(proxy).getComponent().getClassName());
        // the user's login there is stored as the web view stores it; the next check logs in by itself
        storeLogin("secret");
        core(proxy, "checkcaptiveportal", "ssid", SSID, "bssid", BSSID);
        assertTrue(device.runUntil(portal::isLoggedIn, 30_000));
    }

    @Test
    public void portalPageStaysOpenUntilTheUserActs() throws Exception {
        SmartWebviewActivity web = Robolectric.buildActivity(SmartWebviewActivity.class, check(join())).setup().get();
        assertFalse(device.runUntil(web::isFinishing, 5_000));
        // its timeout (without the user's touch) is config.xml's ap_eula_timeout, in seconds
        assertEquals(120, SmartConfigXmlParser.getConfigXmlParser(device.app).itemInt("ap_eula_timeout"));
        // the user goes back from it
        web.onKey(web.findViewById(ResourceMap.GetID("R.id.eulaWebview")), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void wisprPortalIsLoggedInFromTheEngineCheck() throws Exception {
        portal.setWispr(true);
        MNDProxy proxy = join();
        // the check finds the WISPr XML on the page the redirect leads to; the user signs in on the page
        check(proxy);
        assertTrue(SmartWisprConnectionChecker.GetLastInstance().isWisprDetected());
        storeLogin("secret");
        // the next check logs in to the portal by itself
        core(proxy, "checkcaptiveportal", "ssid", SSID, "bssid", BSSID);
        assertTrue(device.runUntil(portal::isLoggedIn, 30_000));
    }

    @Test
    public void wrongStoredPasswordIsRefusedAndThePageOpens() throws Exception {
        portal.setWispr(true);
        MNDProxy proxy = join();
        check(proxy);
        // the user's login is stored with a password that is not the portal's account's
        storeLogin("wrong");
        // the portal refuses the stored login; the app tries it once more in a hidden web view, then opens the page
        Intent hidden = check(proxy);
        assertEquals(SmartWebviewActivityTransparent.class.getName(), hidden.getComponent().getClassName());
        Robolectric.buildActivity(SmartWebviewActivityTransparent.class, hidden).setup();
        Intent[] page = new Intent[1];
        assertTrue(device.runUntil(() -> (page[0] = shadowOf(device.app).getNextStartedActivity()) != null, 60_000));
        assertEquals(SmartWebviewActivity.class.getName(), page[0].getComponent().getClassName());
        assertFalse(portal.isLoggedIn());
    }

    /**
     * The device joins the portal's network, with the policy's captive-portal settings (alert and
     * bypass on, the probe is the portal's) and the traffic timers of the core's initwlansdk.
     */
    private MNDProxy join() throws Exception {
        MNDProxy proxy = device.service(MNDService.class).mnd_proxy;
        String probe = portal.baseUrl() + "/generate_204";
        proxy.m_policysettingseng.captivePortalData = new CaptivePortalData(true, true, true, null, null, null, false, 30, new String[] {probe}, false);
        proxy.m_policysettingseng.captivePortalData.m_sRedirectURL = probe;
        device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE).edit().putString("DefaultRedirectURL", probe).commit();
        core(proxy, "initwlansdk", "RxTxReportingTimer", "60", "RxTxPollingTimer", "60");
        WifiInfo info = new WifiInfo.Builder().setSsid(SSID.getBytes("UTF-8")).setBssid(BSSID).setNetworkId(1).build();
        WifiManager wm = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(SSID, BSSID, "[ESS]", -50, 2412)));
        shadowOf(wm).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        device.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        device.step();
        return proxy;
    }

    /** The core's captive-portal check; answers the activity it opened. */
    private Intent check(MNDProxy proxy) throws Exception {
        core(proxy, "checkcaptiveportal", "ssid", SSID, "bssid", BSSID);
        Intent[] started = new Intent[1];
        assertTrue(device.runUntil(() -> (started[0] = shadowOf(device.app).getNextStartedActivity()) != null, 30_000));
        return started[0];
    }

    /** The user's login on the portal page, stored as the web view stores it. */
    private void storeLogin(String password) {
        SmartAutomaticApLogin login = SmartAutomaticApLogin.getNewInstance(device.app);
        login.setAutomaticLogin(true, "\"" + SSID + "\"", BSSID, login.getLastHashCode(), new ArrayList<>(Arrays.asList(
                new SmartInputData("UserName", "guest", "text"), new SmartInputData("Password", password, "password"))),
                portal.baseUrl() + "/generate_204", portal.baseUrl() + "/login", "post", false, "", false);
    }

    /** A command of the core to "smwifi", through the event hub. */
    private static void core(MNDProxy proxy, String command, String... params) {
        CSEvent cmd = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, "smwifi");
        cmd.SetCommand(command);
        for (int i = 0; i < params.length; i += 2) cmd.SetString(params[i], params[i + 1]);
        proxy.m_wifieng.EngineUtils().SendMessage(cmd);
    }
}
