/*
 * Drives ServiceManager the way a DM client does, with ordered broadcasts that register or
 * unregister a subscriber for data-usage notifications. It checks the result code, the values
 * stored in the netwise_preferences file and the reply broadcasts the client asked for. Without
 * the service running, a registration is only stored. With the service booted and a policy that
 * enables data usage, each registration also yields a monthly_data_usage reply, including a
 * repeated registration and one made under a French locale. Each test gets a fresh Device, and
 * teardown waits for the service to stop before restoring the default uncaught-exception handler.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.SMEventJNIManager;
import com.dallenia.start.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

/** A DM client registers for data-usage notifications at ServiceManager, with or without the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class DataUsageServiceTest {
    // The action of the reply intent a client hands over in reply_to; replies are collected by
    // listening for it.
    private static final String REPLY = "com.dallenia.DM.intent.action.GENERIC_PLUGIN_ACTION";
    // Captured at construction so teardown can put back whatever handler was installed before the
    // test ran.
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().grantPermissions();
    }

    @After
    public void shutDown() throws Exception {
        device.shutdown();
        // Its result is not asserted, so teardown goes on to restore the handler even if the
        // service never reports STOPPED within 20 s.
        device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STOPPED, 20_000);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void withoutServiceRegistrationIsStoredAndUnregisterRemovesIt() throws Exception {
        // The service was never booted here, yet ServiceManager answers with result code 4 and
        // stores the registration's values under the same keys the intent carried.
        assertEquals(4, send(register(2500, 15)));
        SharedPreferences prefs = prefs();
        assertEquals(2500, prefs.getLong("maximum_data_usage_allowed_monthly", 0));
        assertEquals(1250, prefs.getLong("minimum_data_usage_required_monthly", 0));
        assertEquals(10, prefs.getInt("minimum_days_required_monthly ", 0));
        assertEquals(15, prefs.getInt("start_day_of_billing", 0));
        // The reply intent is kept as an intent: URI under the subscriber id; parsing it back must
        // give the REPLY action.
        assertEquals(REPLY, Intent.parseUri(prefs.getString("subscriber_emcs", null), Intent.URI_INTENT_SCHEME).getAction());

        // Unregistering by the same subscriber id also answers 4 and removes the stored cap and
        // billing day.
        assertEquals(4, send(new Intent("UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS").putExtra("subscriber_id", "subscriber_emcs")));
        assertFalse(prefs().contains("maximum_data_usage_allowed_monthly"));
        assertFalse(prefs().contains("start_day_of_billing"));
    }

    @Test
    public void runningServiceAnswersTheRegistrationWithDataUsageUntilUnregistered() throws Exception {
        MNDProxy proxy = startWithDataUsage();
        List<Intent> replies = Broadcasts.received(device.app, REPLY);
        send(register(3000, 1));
        assertTrue(device.runUntil(() -> !replies.isEmpty(), 20_000));
        assertEquals("monthly_data_usage", replies.get(0).getStringExtra("PluginAction"));
        assertTrue(replies.get(0).hasExtra("data_usage"));
        // The running service still stores the new cap, 3000, as the maximum.
        assertEquals(3000, prefs().getLong("maximum_data_usage_allowed_monthly", 0));

        send(new Intent("UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS").putExtra("subscriber_id", "subscriber_emcs")
                .putExtra("clear_cached_data", true));
        // The test polls for up to 10 s until the engine no longer allows notifications, then
        // checks that the cap and the stored reply intent are gone.
        assertTrue(device.runUntil(() -> !proxy.m_policysettingseng.datausageforemcs.CanSendNotificationToEMCS(), 10_000));
        assertFalse(prefs().contains("maximum_data_usage_allowed_monthly"));
        assertFalse(prefs().contains("subscriber_emcs"));
    }

    @Test
    public void reRegisteringClientStillGetsItsReport() throws Exception {
        startWithDataUsage();
        List<Intent> replies = Broadcasts.received(device.app, REPLY);
        send(register(2500, 1));
        assertTrue(device.runUntil(() -> replies.size() == 1, 20_000));
        // the periodic report is now pending; the new cap's registration queues its own in its place
        send(register(3000, 1));
        // Counts are cumulative on the same list: 1 after the 2500 cap's registration, 2 once the
        // 3000 cap's registration has been answered.
        assertTrue(device.runUntil(() -> replies.size() == 2, 20_000));
    }

    @Test
    public void registrationIsAnsweredOnADeviceInFrench() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.setDefault is process-wide, so the original is restored in finally for later
        // tests.
        Locale.setDefault(Locale.FRANCE);
        try {
            startWithDataUsage();
            List<Intent> replies = Broadcasts.received(device.app, REPLY);
            send(register(2500, 1));
            assertTrue(device.runUntil(() -> !replies.isEmpty(), 20_000));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Boots the service and sends a policy that enables data usage; answers the proxy once its settings check has run. */
    private MNDProxy startWithDataUsage() throws Exception {
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STARTED
                && device.service(MNDService.class).mnd_proxy.m_policysettingseng.ArePolicySettingsReady(), 30_000));
        MNDProxy proxy = device.service(MNDService.class).mnd_proxy;
        // the policy enables the data-usage feature, sent as the core does
        CSEvent policy = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, "smpolicysettingseng");
        policy.SetCommand("radiopolicydata");
        policy.SetBool("enableDataUsage", true);
        // In milliseconds: 600_000 is the policy's 10 minutes that a late settings check would
        // delay the queued report to.
        policy.SetInt("AnalyticsRxTxUpdatingTimer", 600_000);
        // Addressed to smpolicysettingseng and handed to the Java side of the event manager named
        // MNDProxy.
        SMEventJNIManager.getInstance("MNDProxy").SendEventToJava(policy);
        assertTrue(device.runUntil(() -> proxy.m_policysettingseng.IsDatausageFeatureEnabled()
                && proxy.m_policysettingseng.ArePolicySettingsReady(), 10_000));
        // the engine's settings check (1 s after its start, then each second until the policy is
        // ready) has run: run later, it would put the report the registration queues off to the
        // policy's 10 minutes
        device.runUntil(() -> false, 2_000);
        return proxy;
    }

    // Minimum usage 1250 and minimum days 10 are fixed; only the cap and billing day vary, and the
    // reply intent rides along as a Parcelable extra.
    private Intent register(long maximum, int billingDay) {
        Intent reply = new Intent(REPLY).putExtra("PluginAction", "monthly_data_usage");
        return new Intent("REGISTER_FOR_DATA_USAGE_NOTIFICATIONS")
                .putExtra("maximum_data_usage_allowed_monthly", maximum)
                .putExtra("minimum_data_usage_required_monthly", 1250L)
                .putExtra("minimum_days_required_monthly ", 10)
                .putExtra("start_day_of_billing", billingDay)
                .putExtra("subscriber_id", "subscriber_emcs")
                .putExtra("reply_to", reply);
    }

    private SharedPreferences prefs() {
        return device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
    }

    /** An ordered broadcast to ServiceManager, as a DM client sends it; answers the result code. */
    private int send(Intent intent) throws Exception {
        // Integer.MIN_VALUE marks that the result receiver has not run yet, since any real code,
        // including the initial -1, differs from it.
        int[] code = {Integer.MIN_VALUE};
        // The explicit component delivers the broadcast to ServiceManager in this package only.
        intent.setComponent(new ComponentName(device.app.getPackageName(), ServiceManager.class.getName()));
        device.app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // As the final receiver of the ordered broadcast it sees the code left by
                // ServiceManager, or the initial -1 if nothing set one.
                code[0] = getResultCode();
            }
        }, null, -1, null, null);
        assertTrue(device.runUntil(() -> code[0] != Integer.MIN_VALUE, 10_000));
        return code[0];
    }
}
