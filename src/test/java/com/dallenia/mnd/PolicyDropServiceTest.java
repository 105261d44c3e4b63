/*
 * Boots the service in setUp and waits for STARTED. The tests push a policy by writing policy.mnd
 * into the app's files dir and calling device.closeWrite, which signals the watched folder. The
 * first test checks that a file which is not an archive is left alone. A real archive is moved
 * into the data dir, sets policypushflag and leads to a new service instance. The third test
 * reuses that restart and checks the MessageQueue log after a cell change, while the middle test
 * opens the Wi-Fi alert directly and checks the remind-me choice is broadcast and counted.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.start.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A policy pushed by dropping policy.mnd into a watched folder, and the "Wi-Fi available" alert. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class PolicyDropServiceTest {
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Device device;

    @Before
    public void boot() throws Exception {
        device = new Device().grantPermissions();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.runUntil(() -> state() == ServiceState.STARTED, 30_000));
    }

    @After
    public void shutDown() throws Exception {
        device.shutdown();
        device.runUntil(() -> state() == ServiceState.STOPPED, 20_000);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void droppedPolicyIsTakenAndTheServiceRestartsWithIt() throws Exception {
        MNDService first = device.service(MNDService.class);
        File drop = new File(device.app.getFilesDir(), "policy.mnd");
        // a drop that is not a policy archive is left where it is
        Files.write(drop.toPath(), "not a policy".getBytes("UTF-8"));
        device.closeWrite(drop);
        assertTrue(drop.exists());
        // The same service instance afterwards shows the bad drop caused no restart.
        assertSame(first, device.service(MNDService.class));

        byte[] policy;
        // The real archive is read from the app's assets so the pushed bytes can be compared
        // afterwards.
        try (InputStream in = device.app.getAssets().open("policy.mnd")) {
            policy = in.readAllBytes();
        }
        Files.write(drop.toPath(), policy);
        device.closeWrite(drop);
        // A taken archive is removed from the drop folder and copied byte for byte into the data
        // dir.
        assertFalse(drop.exists());
        assertArrayEquals(policy, Files.readAllBytes(new File(device.app.getApplicationInfo().dataDir, "policy.mnd").toPath()));
        SharedPreferences prefs = device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("policypushflag", false));
        // A different MNDService instance in STARTED state means the service restarted with the
        // pushed policy; the restart gets up to 40 s.
        assertTrue(device.runUntil(() -> device.service(MNDService.class) != first && state() == ServiceState.STARTED, 40_000));
        assertTrue(device.service(MNDService.class).mnd_proxy.IsPolicyApplied());
        // the policy's own version, not its format version
        assertEquals("LOOPBACK-1", device.service(MNDService.class).mnd_proxy.sCustomerPolicyVersion);
        // go() handed the pushed flag to the core and cleared it
        assertFalse(prefs.getBoolean("PolicyPushed", true));
    }

    @Test
    public void wifiAlertRemindMeCountsTheReminder() throws Exception {
        // A thread-safe list, so the receiver's additions and the polled condition's reads need no
        // lock.
        List<Integer> dismissed = new CopyOnWriteArrayList<>();
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Integer.MIN_VALUE marks a broadcast that lacked the selection extra.
                dismissed.add(intent.getIntExtra("wifi_alert_selection", Integer.MIN_VALUE));
            }
        }, new IntentFilter("dallenia.mnd.action.WIFIALERT_DISMISSED"));
        // Seeds the shadow Wi-Fi manager with one scan result before the alert is built.
        shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("CafeNet", "02:00:00:00:00:0b", "", -55, 2437)));
        // opened with the intent WiFiEngine raises it with (nothing in the tree sets the flag
        // WiFiEngine waits on, m_bWaitingForWifiAlertScan, so its scan handling never raises it)
        Intent raise = new Intent().setComponent(new ComponentName(device.app, MNDWiFiAlert.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<MNDWiFiAlert> alert = Robolectric.buildActivity(MNDWiFiAlert.class, raise).setup();
        // The alert reports itself active as soon as setup has run.
        assertTrue(MNDWiFiAlert.IsActive());

        alert.get().m_alert.findViewById(ResourceMap.GetID("R.id.smsi_mnd_button_remind_me")).performClick();
        assertTrue(device.runUntil(() -> !dismissed.isEmpty(), 5_000));
        // Exactly one dismissal, with selection 1.
        assertEquals(Collections.singletonList(1), dismissed);
        // The stored reminder count goes from its default of 0 to 1 after a single remind-me
        // click.
        assertEquals(1, device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE).getInt(MNDWiFiAlert.ReminderCountKey, 0));
        // The alert finishes itself after the choice.
        assertTrue(alert.get().isFinishing());
    }

    @Test
    public void wwanAnalyticsTakeUpdatesAfterTheServiceRestarts() throws Exception {
        MNDService first = device.service(MNDService.class);
        File drop = new File(device.app.getFilesDir(), "policy.mnd");
        try (InputStream in = device.app.getAssets().open("policy.mnd")) {
            // Files.copy without options throws if the target exists, so this relies on no earlier
            // drop in this test.
            Files.copy(in, drop.toPath());
        }
        device.closeWrite(drop);
        assertTrue(device.runUntil(() -> device.service(MNDService.class) != first && state() == ServiceState.STARTED, 40_000));
        // Collection starts after the restart, so only IFR broadcasts caused by the cell change
        // are collected.
        List<Intent> ifr = Broadcasts.received(device.app, "dallenia.mnd.action.IFR_STATE_CHANGED");
        // the phone enters a cell of another operator: the IFR policy engine hands the operator,
        // roaming and IFR state to the WWAN analytics, then tells the new IFR state
        device.entersCell("310260", 1234, 5678);
        assertTrue(device.runUntil(() -> !ifr.isEmpty(), 10_000));
        // the analytics' handler is on the running service thread, not the first one's
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MessageQueue")) {
            assertFalse(item.msg, item.msg.contains("AnalyticsDataEngine"));
        }
    }

    private static ServiceState state() {
        return SMSIMNDApplication.getInstance().getServiceState();
    }
}
