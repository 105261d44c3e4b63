/*
 * Each test fakes a Wi-Fi connection with a fixed SSID and BSSID, starts a fresh CaptivePortal
 * stub, points the stored probe URL at it and clears stored logins. The first test runs
 * EulaStamper three times: the web view opens, then opens again while the page is hashed, then is
 * skipped once a login is stored. The second replays a stored login through SmartAutomaticApLogin
 * and reads the encrypted automaticLogin file after each success or failure. The third checks
 * which offload bits each source sets. Helpers run EulaStamper to completion, store a login as the
 * web view would, decrypt the stored file and find a sent broadcast.
 */
package com.dallenia.eulastamper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import com.dallenia.mnd.CaptivePortalData;
import com.dallenia.mnd.MNDService;
import com.dallenia.mnd.PolicySettingsEngine;
import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.stubs.portal.CaptivePortal;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The captive-portal runs against the loopback portal: the handling run, automatic login, offload bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class CaptivePortalLoginTest {

    private static final String SSID = "Loopback";
    private static final String BSSID = "00:11:22:33:44:55";

    private Application app;
    private CaptivePortal portal;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID(BSSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        SmartUtils.mCtx = null;   // SmartUtils keeps the first Context in a static
        // Called after the reset above so SmartUtils takes this test's application, not one from
        // an earlier test.
        SmartUtils.Initialize(app);
        portal = new CaptivePortal(0, false, "guest", "secret");
        // The policy's captive-portal probe URL, stored as PolicySettingsEngine stores it.
        app.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("DefaultRedirectURL", portal.baseUrl() + "/generate_204").commit();
        // The last checker instance is static and outlives a test; clearing it keeps an earlier
        // test's checker out of this run.
        SmartWisprConnectionChecker.SetLastInstance(null);
        // Starts every test with no stored automatic logins, so the first attempts below have
        // nothing to replay.
        SmartAutomaticApLogin.getNewInstance(app).clearAllLogins();
    }

    @After
    public void tearDown() {
        // Stops this test's portal server; each setUp starts a new one.
        portal.stop();
    }

    @Test
    public void portalRunOpensTheWebViewOrLogsInByItself() throws Exception {
        MNDService service = Robolectric.buildService(MNDService.class).get();
        PolicySettingsEngine policy = new PolicySettingsEngine(null, service);

        // Bypass off: the run must start SmartWebviewActivity with the probe URL as target, the
        // SSID and the user-choice flag set.
        Intent web = run(service, policy, false);
        assertEquals(SmartWebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(portal.baseUrl() + "/generate_204", web.getStringExtra(SmartWebviewActivity.WEBVIEWTARGET));
        assertEquals(SSID, web.getStringExtra("ssid"));
        assertTrue(web.getBooleanExtra("enableCaptivePortalUserChoice", false));

        // Bypass on, nothing stored yet: the page is hashed and the web view opens; the user's
        // login there is stored as the web view stores it.
        assertNotNull(run(service, policy, true));
        saveLogin(SmartAutomaticApLogin.getNewInstance(app), "secret");

        // Now a login is stored for the page's hash, so the run logs in by itself and starts no
        // activity, which getNextStartedActivity reports as null.
        assertNull(run(service, policy, true));
        assertTrue(portal.isLoggedIn());
    }

    @Test
    public void autoLoginReplaysTheStoredLoginAndCountsFailures() throws Exception {
        SmartAutomaticApLogin login = SmartAutomaticApLogin.getNewInstance(app);
        String url = portal.baseUrl() + "/login";
        // The login page is fetched once and the same page text and URL are passed to every
        // attempt below.
        String page = SmartWisprConnectionChecker.getHTML(app, url, true);
        HttpClient client = new SmartWisprHttpClient(app).getClient(true);
        // No login is stored yet, so the attempt must fail.
        assertFalse(login.attemptAutoLogin(client, page, url, SSID, BSSID, false, false));

        saveLogin(login, "secret");
        assertTrue(login.attemptAutoLogin(client, page, url, SSID, BSSID, false, false));
        assertTrue(portal.isLoggedIn());
        assertEquals("yes", stored().getString("httpConnection"));
        Intent offload = broadcast("UPDATE_OFFLOAD_FEATURES_FOR_CAPTIVEPORTAL_SUCCESS");
        assertTrue(offload.getBooleanExtra("AUTO_LOGIN", false));
        assertEquals(SSID, offload.getStringExtra("SSID"));
        assertEquals(BSSID, offload.getStringExtra("BSSID"));
        Intent analytics = broadcast("com.dallenia.netwise.ACTION_KPI_CAPTIVE_PORTAL_ANALYTICS");
        assertEquals(5, analytics.getIntExtra("event_id", -1));
        assertEquals(3, analytics.getIntExtra("auth_result", -1));   // bypass succeeded with bypass info

        // The portal refuses a wrong password: each failure counts, the third declines the login.
        new URL(portal.baseUrl() + "/logout").openStream().close();
        saveLogin(login, "wrong");
        for (int i = 1; i <= 3; i++) {
            assertFalse(login.attemptAutoLogin(client, page, url, SSID, BSSID, false, false));
            // After each failed attempt the file still says accepted=yes for the first two, and
            // the third failure turns it to no.
            assertEquals(i < 3 ? "yes" : "no", stored().getString("accepted"));
        }
        // failcount reads 2, not 3, once the third failure has set accepted to no.
        assertEquals(2, stored().getInt("failcount"));
        assertEquals("no", stored().getString("httpConnection"));
        assertFalse(portal.isLoggedIn());
    }

    @Test
    public void offloadBitmaskFollowsTheSources() {
        SmartOffloadFeatures features = SmartOffloadFeatures.getInstance(app);
        // An update with false clears the tracked bits, as the last assertion of this test shows.
        features.updateOffloadedStates(false);
        // The managed network is added with quotes and removed below without them, yet its 2 bit
        // still clears.
        features.addManagedNetwork("\"" + SSID + "\"");
        features.addWiFiDialogNetwork(SSID);
        // Managed and Wi-Fi dialog networks never count as a new offload.
        assertFalse(features.updateOffloadedStates(true));
        // The mask 30 is 2|4|8|16, so every check here leaves out the value-1 bit.
        assertEquals(2 | 4, features.getOffloaded() & 30);   // bit 1 is the radio policy's

        features.updateOffloadedStates(false);
        features.addAPEULANetworkBSSID(BSSID);
        features.addAutoLoginNetwork(SSID);
        // Adding the EULA BSSID and the auto-login SSID makes the update return true, and bits 8
        // and 16 join 2 and 4.
        assertTrue(features.updateOffloadedStates(true));
        assertEquals(2 | 4 | 8 | 16, features.getOffloaded() & 30);

        features.removeManagedNetwork(SSID);
        features.updateOffloadedStates(true);
        // Only the managed network's 2 bit drops; the Wi-Fi dialog, EULA and auto-login bits stay.
        assertEquals(4 | 8 | 16, features.getOffloaded() & 30);
        features.updateOffloadedStates(false);
        assertEquals(0, features.getOffloaded() & 30);
    }

    /** One EulaStamper run on the portal's redirect; returns the activity it started, if any. */
    private Intent run(MNDService service, PolicySettingsEngine policy, boolean bypass) throws Exception {
        // Only the second argument, the bypass flag, changes between runs; the other values are
        // the same for every run.
        policy.captivePortalData = new CaptivePortalData(true, bypass, true, null, null, null, false, 30, null, false);
        EulaStamper stamper = new EulaStamper();
        // start must accept the redirect URL; the runner thread it creates does the handling.
        assertTrue(stamper.start(service, policy, new Handler(Looper.getMainLooper()), portal.baseUrl() + "/login", null, SSID, BSSID));
        shadowOf(Looper.getMainLooper()).idle();   // the runner thread is started on the main thread
        // Polls every 20 ms for up to 30 s; the assertion after it fails the test if the thread
        // has not ended by then.
        long deadline = System.currentTimeMillis() + 30000;
        while (stamper.getRunnerThreadState() != Thread.State.TERMINATED && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Thread.State.TERMINATED, stamper.getRunnerThreadState());
        // Returns null when the run started no activity, which the first test uses to tell an
        // automatic login from the web view.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Stores the login the web view records after the user signs in on the portal page. */
    private void saveLogin(SmartAutomaticApLogin login, String password) {
        ArrayList<SmartInputData> inputs = new ArrayList<>(Arrays.asList(new SmartInputData("UserName", "guest", "text"),
                new SmartInputData("Password", password, "password"), new SmartInputData("FNAME", "0", "hidden")));
        // The SSID is stored in quotes, and getLastHashCode ties the login to the page hash taken
        // during the last handling.
        login.setAutomaticLogin(true, "\"" + SSID + "\"", BSSID, login.getLastHashCode(), inputs,
                portal.baseUrl() + "/generate_204", portal.baseUrl() + "/login", "post", false, "", false);
    }

    private JSONObject stored() throws Exception {
        byte[] file = Files.readAllBytes(new File(app.getFilesDir(), "automaticLogin").toPath());
        // The automaticLogin file holds an AES-encrypted JSON array; entry 0 is the single login
        // these tests store.
        return new JSONArray(AESEncryptDecrypt.decryptString(file)).getJSONObject(0);
    }

    private Intent broadcast(String action) {
        // Returns the first matching broadcast in the order sent and throws if the action was
        // never broadcast.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return i;
        }
        throw new AssertionError("no broadcast " + action);
    }
}
