package com.dallenia.start;

import android.content.Intent;
import android.widget.TextView;

import com.dallenia.mnd.ResourceMap;
import com.dallenia.mnd.SMSIMNDApplication;
import com.dallenia.mnd.generic.ui.MainActivity;
import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.stubs.p2mserver.P2MServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

/**
 * The start (README "Start", mvn -B -q -Pstart test): the device boots with the device-management
 * server of Setup.xml up on loopback, MNDService starts from the boot broadcast, the user opens
 * the launcher, which shows the policy, licences and version; then the device shuts down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        try (P2MServer p2m = new P2MServer("bootstrap-key-16".getBytes(StandardCharsets.UTF_8), 18080)) {
            Device device = new Device().grantPermissions();
            device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            boolean started = device.runUntil(() -> state() == ServiceState.STARTED, 60_000);
            System.out.println("== service state: " + state());

            ActivityController<MainActivity> launcher = device.open(MainActivity.class);
            TextView policy = text(launcher, "R.id.textView_policyName");
            device.runUntil(() -> policy.getText().length() > 0, 20_000);
            System.out.println("== launcher: policy: " + policy.getText());
            System.out.println("== launcher: licences: " + text(launcher, "R.id.textViewOSLicenseList").getText());
            System.out.println("== launcher: version: " + text(launcher, "R.id.textViewAppVer").getText());
            launcher.pause().stop().destroy();

            device.shutdown();
            device.runUntil(() -> state() == ServiceState.STOPPED, 20_000);
            System.out.println("== service state: " + state());
            if (!started) throw new AssertionError("MNDService did not reach STARTED");
        }
    }

    private static ServiceState state() {
        return SMSIMNDApplication.getInstance().getServiceState();
    }

    private static TextView text(ActivityController<MainActivity> screen, String id) {
        return screen.get().findViewById(ResourceMap.GetID(id));
    }
}
