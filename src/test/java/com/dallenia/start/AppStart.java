package com.dallenia.start;

import android.content.Intent;
import android.widget.TextView;

import com.dallenia.mnd.ResourceMap;
import com.dallenia.mnd.SMSIMNDApplication;
import com.dallenia.mnd.generic.ui.MainActivity;
import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.plugin.DevInfo.DevInfoPlugin;
import com.dallenia.p2m.plugin.P2MApInfo.AppInfoPlugin;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.gcmpush.GcmPushPlugin;
import com.dallenia.p2m.plugin.nwdconfiguration.NWDConfigurationPlugin;
import com.dallenia.p2m.plugin.selfupgrade.SelfUpgradePlugin;
import com.dallenia.p2m.plugin.wificonfiguration.WifiConfigurationPlugin;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.stubs.p2mserver.P2MServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The start (README "Start", mvn -B -q -Pstart test): the device, provisioned with the bootstrap
 * key of the device-management server of Setup.xml, boots with that server up on loopback;
 * MNDService starts from the boot broadcast and its client registers with the server; the user
 * opens the launcher, which shows the policy, licences and version; then the device shuts down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class AppStart {
    /** The bootstrap key of the device-management server, which the device is provisioned with. */
    public static final byte[] P2M_KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        try (P2MServer p2m = new P2MServer(P2M_KEY, 18080)) {
            Device device = new Device().grantPermissions();
            provision(device);
            device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            boolean started = device.runUntil(() -> state() == ServiceState.STARTED, 60_000);
            System.out.println("== service state: " + state());
            boolean registered = device.runUntil(() -> p2m.registration(P2MSDK.clientId(device.app)) != null, 20_000);
            System.out.println("== device management: " + P2MSDK.clientId(device.app) + " registered with P2MServer at "
                    + p2m.baseUrl() + ": " + p2m.registration(P2MSDK.clientId(device.app)));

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
            if (!registered) throw new AssertionError("the device did not register with P2MServer");
        }
    }

    /**
     * Provisions the device as P2MSDKTest does: the device-management SDK starts once with the app's
     * plugins, its first run making the bootstrap security instance (the SDK takes no writes to its
     * storage before that), which gets the server's key. The app's own start of the SDK at boot
     * finds it started, and bootstraps it with Setup.xml's URL.
     */
    public static void provision(Device device) {
        P2MSDK.init(device.app, Arrays.asList((AbstractPlugin) new DevInfoPlugin(), new WifiConfigurationPlugin(),
                new SelfUpgradePlugin(), new NWDConfigurationPlugin(), new AppInfoPlugin(), new GcmPushPlugin()), 14, null);
        ClientApiDbImpl.getInstance(device.app, P2MCore.instance(device.app)).writeToStorage(0, 0L, 5, new P2MValue(P2M_KEY));
    }

    private static ServiceState state() {
        return SMSIMNDApplication.getInstance().getServiceState();
    }

    private static TextView text(ActivityController<MainActivity> screen, String id) {
        return screen.get().findViewById(ResourceMap.GetID(id));
    }
}
