/*
 * Drives WAGSDK under Robolectric by sending it request intents and collecting the init and login
 * result intents broadcast back. Requests carry the aggregator and SDK type as extras, and login
 * requests add the network and account. Results are gathered by a receiver registered before each
 * test and awaited by polling while the main looper is idled. Each test starts with an init, and
 * the assertions index results by the order they arrived.
 */
package com.dallenia.wagsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dallenia.wagsdk.aggregators.BoingoWiFiAggregatorFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class WAGSDKTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Written by the receiver's onReceive and read by awaitResults and the assertions; each
     * result's index follows its order of arrival.
     */
    private final List<Intent> results = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        // Only init and login results are collected, so shutdown and network-query requests add
        // nothing to results.
        IntentFilter filter = new IntentFilter("com.dallenia.wagsdk.ACTION_INIT");
        filter.addAction("com.dallenia.wagsdk.ACTION_LOGIN");
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /**
     * Every request carries the same aggregator type and the SDK type the test chooses; the action
     * name is appended to the shared action prefix.
     */
    private static Intent request(String action, int sdkType) {
        return new Intent("com.dallenia.wagsdk." + action)
                .putExtra("com.dallenia.key.AGGREGATOR_TYPE", "com.dallenia.aggregator.BOINGO")
                .putExtra("com.dallenia.key.SDK_TYPE", sdkType);
    }

    private static Intent login(String ssid, int sdkType) {
        // Login adds the network's SSID, a fixed BSSID that matches the access point
        // sprintLoginResultComesFromConnect puts in the scan, and the account extras.
        return request("ACTION_LOGIN", sdkType).putExtra("com.dallenia.key.SSID", ssid)
                .putExtra("com.dallenia.key.BSSID", "02:00:00:00:00:01")
                .putExtra("com.dallenia.key.UID", "alice").putExtra("com.dallenia.key.PID", "s3cret");
    }

    private void awaitResults(int count) throws InterruptedException {
        // Polls at most 500 times 10 ms, about 5 seconds; idling the main looper on each pass
        // delivers broadcasts posted meanwhile.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserts the exact count, so one result too many fails as well as one missing.
        assertEquals(count, results.size());
    }

    @Test
    public void loginResultForKnownAndUnknownNetwork() throws Exception {
        WAGSDK sdk = WAGSDK.getInstance(ctx);
        sdk.sendMessage(request("ACTION_INIT", BoingoWiFiAggregatorFactory.BOINGO_SDK));
        sdk.sendMessage(login("Airport Free", BoingoWiFiAggregatorFactory.BOINGO_SDK));
        sdk.sendMessage(login("Cafe Net", BoingoWiFiAggregatorFactory.BOINGO_SDK));
        // Three results are expected in send order: the init's, then one for each login.
        awaitResults(3);
        sdk.sendMessage(request("ACTION_SHUTDOWN", BoingoWiFiAggregatorFactory.BOINGO_SDK));

        // Each default is the opposite of the expected value, so a result without the extra fails.
        assertTrue(results.get(0).getBooleanExtra("com.dallenia.key.RESPONSE", false));
        assertTrue(results.get(1).getBooleanExtra("com.dallenia.key.RESPONSE", false));
        // Only the second login fails, and its error extra must be 10003.
        assertFalse(results.get(2).getBooleanExtra("com.dallenia.key.RESPONSE", true));
        assertEquals(10003, results.get(2).getIntExtra("com.dallenia.key.ERROR", 0));
    }

    @Test
    public void networkQueryAfterShutdownReturns() throws Exception {
        WAGSDK sdk = WAGSDK.getInstance(ctx);
        sdk.sendMessage(request("ACTION_INIT", BoingoWiFiAggregatorFactory.BOINGO_SDK));
        awaitResults(1);
        sdk.sendMessage(request("ACTION_SHUTDOWN", BoingoWiFiAggregatorFactory.BOINGO_SDK));

        // asked as WAGSDKWrapper.HasAggregratorNetwork asks; no SDK runs any more to answer
        final Intent query = request("ACTION_HAS_NETWORK", BoingoWiFiAggregatorFactory.BOINGO_SDK)
                .putExtra("com.dallenia.key.SSID", "Airport Free");
        // doAction runs on its own daemon thread so that, if it blocked, the join below gives up
        // after 5 seconds instead of hanging the test, and the stuck thread does not keep the JVM
        // alive.
        Thread caller = new Thread(() -> WAGSDK.getInstance(ctx).doAction(query));
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        // Passes only if doAction returned within the join's 5 seconds.
        assertFalse(caller.isAlive());
    }

    @Test
    public void sprintLoginResultComesFromConnect() throws Exception {
        WAGSDK sdk = WAGSDK.getInstance(ctx);
        sdk.sendMessage(request("ACTION_INIT", BoingoWiFiAggregatorFactory.BOINGO_SPRINT_SDK));
        awaitResults(1);
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // Puts one access point with the login's SSID and BSSID into the shadow scan results.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Airport Free", "02:00:00:00:00:01", "", -50, 2412)));
        // Broadcasting that scan results are ready, then idling the main looper, lets receivers
        // registered for scan results, such as the app layer's in this document, read that list
        // before the login is sent.
        ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        sdk.sendMessage(login("Airport Free", BoingoWiFiAggregatorFactory.BOINGO_SPRINT_SDK));
        awaitResults(2);
        sdk.sendMessage(request("ACTION_SHUTDOWN", BoingoWiFiAggregatorFactory.BOINGO_SPRINT_SDK));

        // Index 1 is the login result, after the init's at index 0.
        assertTrue(results.get(1).getBooleanExtra("com.dallenia.key.RESPONSE", false));
    }
}
