/*
 * Boots the service from the boot broadcast and checks what it exposes once started. This covers
 * the applied policy, the decoded EULA text in shared preferences, the setup wizard's buttons, the
 * launcher's labels and two broadcast APIs. The private ask helper sends an ordered broadcast
 * addressed to one of the app's receivers. It then waits until its own final receiver records a
 * result code, and the tests compare that code and the result extras with expected values.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dallenia.mnd.generic.ui.MainActivity;
import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.start.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The service as the device starts it from the boot broadcast, and the launcher and APIs on top. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class MNDServiceTest {
    // Sent as the magicword extra; the ServiceManager receiver answers the policy-version request
    // with code 0 when it is present and 3 when it is absent, as
    // policyVersionIsGivenOnlyWithTheMagicWord checks.
    private static final String MAGIC = "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}";
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Device device;

    @Before
    public void boot() throws Exception {
        device = new Device().grantPermissions();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Not asserted here; the first test asserts STARTED itself.
        device.runUntil(() -> state() == ServiceState.STARTED, 30_000);
    }

    @After
    public void shutDown() throws Exception {
        device.shutdown();
        device.runUntil(() -> state() == ServiceState.STOPPED, 20_000);
        // the service installs its own default handler, which ends the process
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void bootBroadcastStartsTheServiceWithItsEngines() throws Exception {
        assertEquals(ServiceState.STARTED, state());
        // The policy is expected to be applied at once, while readiness of the settings engine is
        // polled below because it may come later.
        assertTrue(device.service(MNDService.class).mnd_proxy.IsPolicyApplied());
        assertTrue(device.runUntil(() -> device.service(MNDService.class).mnd_proxy.m_policysettingseng.ArePolicySettingsReady(), 10_000));
        // the policy's EULA texts, decoded, are what the wizard shows
        assertTrue(device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE).getString("EULAText", "").contains(".<br>It "));
        ActivityController<MNDSettingsWiz> wizard = device.open(MNDSettingsWiz.class);
        assertEquals("Accept", ((Button) wizard.get().findViewById(R.id.smsi_mnd_buttonAccept)).getText().toString());
        assertEquals("Decline", ((Button) wizard.get().findViewById(R.id.smsi_mnd_buttonSettings)).getText().toString());
        // The wizard is driven through pause, stop and destroy so it does not outlive the test.
        wizard.pause().stop().destroy();
    }

    @Test
    public void launcherShowsLicencesVersionAndPolicyName() throws Exception {
        ActivityController<MainActivity> launcher = device.open(MainActivity.class);
        TextView policy = launcher.get().findViewById(R.id.textView_policyName);
        // The policy name label is filled after the launcher opens, so the test waits for
        // non-empty text before comparing it with the customer name and policy version joined by
        // ": ".
        assertTrue(device.runUntil(() -> policy.getText().length() > 0, 20_000));
        assertEquals("COMCAST_OEM: LOOPBACK-1", policy.getText().toString());
        // The licence label must equal the resource string array joined with newlines.
        assertEquals(String.join("\n", device.app.getResources().getStringArray(R.array.smsi_mnd_o_s_license_list)),
                ((TextView) launcher.get().findViewById(R.id.textViewOSLicenseList)).getText().toString());
        assertEquals("1.0", ((TextView) launcher.get().findViewById(R.id.textViewAppVer)).getText().toString());
        launcher.pause().stop().destroy();
    }

    @Test
    public void sdkServiceStatusReportsTheStartedState() throws Exception {
        Result r = ask("com.dallenia.mnd.SDKAPIReceiver", new Intent("com.dallenia.mnd.action.SERVICE_STATUS"));
        assertEquals(0, r.code);
        // The status extra carries the ordinal of the service state enum.
        assertEquals(ServiceState.STARTED.ordinal(), r.extras.getInt("com.dallenia.mnd.NWD_SDK_API_SERVICE_STATUS"));
    }

    @Test
    public void policyVersionIsGivenOnlyWithTheMagicWord() throws Exception {
        Result r = ask("com.dallenia.mnd.ServiceManager", new Intent("GET_POLICY_VERSION").putExtra("magicword", MAGIC));
        assertEquals(0, r.code);
        assertEquals("LOOPBACK-1", r.extras.getString("customer_policy_version"));
        assertEquals("COMCAST_OEM", r.extras.getString("customer_name"));
        assertEquals(3, ask("com.dallenia.mnd.ServiceManager", new Intent("GET_POLICY_VERSION")).code);
    }

    private static ServiceState state() {
        return SMSIMNDApplication.getInstance().getServiceState();
    }

    private static final class Result {
        /**
         * Integer.MIN_VALUE means no result yet; ask polls until the final receiver replaces it.
         */
        int code = Integer.MIN_VALUE;
        Bundle extras;
    }

    /** Sends an ordered broadcast to the app's receiver and returns what its final receiver got. */
    private Result ask(String receiver, Intent intent) throws Exception {
        Result r = new Result();
        intent.setComponent(new ComponentName(device.app.getPackageName(), receiver));
        // The final receiver runs after the addressed one; getResultExtras(true) creates an empty
        // Bundle when none was set, so extras is not null when tests read it, and the broadcast
        // starts with code -1 and no initial data or extras.
        device.app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                r.extras = getResultExtras(true);
                r.code = getResultCode();
            }
        }, null, -1, null, null);
        // Not asserted: on a 10 s timeout the code stays Integer.MIN_VALUE, so the caller's
        // assertion on the code fails instead.
        device.runUntil(() -> r.code != Integer.MIN_VALUE, 10_000);
        return r;
    }
}
