/*
 * Runs one end-to-end check of the device-management client against a P2MServer on port 18080. The
 * device is provisioned and booted, and it must register under its client ID with its model
 * number. The server then queues a read, and a FORCE_P2M_POLL ordered broadcast to ServiceManager
 * makes the client poll. The test checks the broadcast's result code and the value the client
 * reported. try-with-resources closes the server, and the handler captured at the start is put
 * back inside the block before that happens.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.start.AppStart;
import com.dallenia.start.Device;
import com.dallenia.stubs.p2mserver.P2MServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The running app's device-management client, managed by the server of Setup.xml. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class P2MServiceTest {
    @Test
    public void provisionedDeviceRegistersAtBootAndAnswersAReadOnAForcedPoll() throws Exception {
        // Captured before the service starts, since no @After exists here to restore it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Built with the same key the app is provisioned with, so the client's registration and
        // commands are accepted by this server.
        try (P2MServer server = new P2MServer(AppStart.P2M_KEY, 18080)) {
            Device device = new Device().grantPermissions();
            // Provisioning must precede the boot broadcast so the service starts with the
            // device-management settings in place.
            AppStart.provision(device);
            device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // registration gives null until the client has registered, so it doubles as the wait
            // condition.
            assertTrue(device.runUntil(() -> server.registration(P2MSDK.clientId(device.app)) != null, 30_000));
            String id = P2MSDK.clientId(device.app);
            assertEquals(Build.MODEL, server.registration(id).getString("modelNumber"));
            // the polls that follow the registration are over: the next is a day away
            device.runUntil(() -> false, 2_000);

            // Queues a read of /10/0/3 and returns its handle; result(id, read) stays null until
            // the client answers it.
            String read = server.command(id, "read", "/10/0/3", null);
            // A one-element array so the anonymous receiver can write the code; -1 until the final
            // receiver runs.
            int[] code = {-1};
            device.app.sendOrderedBroadcast(new Intent("FORCE_P2M_POLL").putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}")
                    .setComponent(new ComponentName(device.app, ServiceManager.class)), null, new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            code[0] = getResultCode();
                        }
                    }, null, -1, null, null);
            assertTrue(device.runUntil(() -> server.result(id, read) != null, 20_000));
            assertEquals(0, code[0]);
            // The client must report the device's Build.MODEL as the value read.
            assertEquals(Build.MODEL, server.result(id, read).getJSONObject("result").getString("data"));

            device.shutdown();
            device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STOPPED, 20_000);
            // the service installs its own default handler, which ends the process
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
