/*
 * Runs SmartWisprConnectionChecker three times against the stub portal's probe URL. First the
 * portal only redirects to its login page, then it also presents WISPr data, and after the test
 * posts the right credentials to the login form directly, the probe goes through. Each check
 * builds a new checker, and the static last connected state tells which case was seen.
 */
package com.dallenia.eulastamper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.dallenia.stubs.portal.CaptivePortal;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SmartWisprConnectionCheckerTest {

    @Test
    public void tellsPortalWisprAndConnectedApart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wm).setConnectionInfo(info);
        // The checker reads Wi-Fi through SmartUtils' static manager, so it is set here to the
        // shadowed one that reports the BSSID above.
        SmartUtils.mWifiManager = wm;
        CaptivePortal portal = new CaptivePortal(0, false, "guest", "secret");
        try {
            String probe = portal.baseUrl() + "/generate_204";

            // Not logged in and no WISPr: not connected, and the redirect URL is the portal's
            // login page.
            SmartWisprConnectionChecker c = check(ctx, probe);
            assertFalse(SmartWisprConnectionChecker.getLastConnectedState());
            assertFalse(c.isWisprDetected());
            assertEquals(portal.baseUrl() + "/login", c.getRedirectURL());

            // With WISPr on, the WISPr login URL must be the same login page the plain redirect
            // gave.
            portal.setWispr(true);
            c = check(ctx, probe);
            assertFalse(SmartWisprConnectionChecker.getLastConnectedState());
            assertTrue(c.isWisprDetected());
            assertEquals(portal.baseUrl() + "/login", c.getWISPrURL());

            // Logs in outside the checker by posting the form fields the stub portal was created
            // with; a 200 answer means the login took.
            HttpURLConnection login = (HttpURLConnection) new URL(portal.baseUrl() + "/login").openConnection();
            login.setDoOutput(true);
            try (OutputStream os = login.getOutputStream()) {
                os.write("UserName=guest&Password=secret".getBytes("UTF-8"));
            }
            assertEquals(200, login.getResponseCode());
            c = check(ctx, probe);
            assertTrue(SmartWisprConnectionChecker.getLastConnectedState());
            assertTrue(c.isHttpConnectionAvailable());
        } finally {
            // Stops the stub server even when an assertion failed, so it does not outlive the
            // test.
            portal.stop();
        }
    }

    private static SmartWisprConnectionChecker check(Context ctx, String url) {
        // Each call builds a new HTTP client and checker, so only static state carries over
        // between checks.
        return SmartWisprConnectionChecker.CreateInstance(ctx, new SmartWisprHttpClient(ctx).getClient(false), url);
    }
}
