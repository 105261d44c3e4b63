/*
 * Checks the user's EULA choice and the NWD setting against a local analytics server that is
 * started for each test. setUp starts that server with the keystore and credentials files in the
 * app's data dir and opens the shared preferences. It also registers a receiver that records each
 * EULA_DISMISSED selection. Tests decline or accept the EULA, or toggle the settings checkbox, and
 * then check three results: the report the server receives (a JSON array whose element 6 holds
 * numbered fields), the stored preferences and the service state. tearDown shuts the device down,
 * waits for the state to leave STOPPING, stops the server and restores the uncaught-exception
 * handler.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.start.Device;
import com.dallenia.stubs.titanserver.TitanServer;
import com.dallenia.titan.android.Titan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The user's EULA choice and the opt-out report the service sends to the analytics server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class OptOutServiceTest {
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Selections from EULA_DISMISSED broadcasts in arrival order; a broadcast without the extra is
    // recorded as 0.
    private final List<Integer> dismissed = new ArrayList<>();
    private Device device;
    private TitanServer server;
    private SharedPreferences prefs;
    private String dataDir;

    @Before
    public void setUp() throws Exception {
        device = new Device().grantPermissions();
        dataDir = device.app.getApplicationInfo().dataDir;
        // the analytics server Setup.xml names is the loopback stand-in, trusted through the trust
        // files the service reads from its data dir
        server = TitanServer.start(new File(dataDir, "dallenia_ks.bks"), new File(dataDir, "dallenia_ks_creds.prop"), 18443);
        prefs = device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismissed.add(intent.getIntExtra("eula_selection", 0));
            }
        }, new IntentFilter("dallenia.mnd.action.EULA_DISMISSED"));
    }

    @After
    public void tearDown() throws Exception {
        device.shutdown();
        // Waits only for the state to leave STOPPING, because some tests end with the service
        // already stopped or never started.
        device.runUntil(() -> state() != ServiceState.STOPPING, 20_000);
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void eulaDeclineReportsTheOptOutAndStopsTheService() throws Exception {
        // events logged before the opt-out are dropped, not reported
        Titan before = new Titan(device.app, null, false);
        // initialize must succeed against the local server, using the same trust files, before any
        // event is logged.
        assertTrue(before.initialize(server.url(), dataDir + "/events.log", dataDir + "/pid.dat", "MODESTO", "1.0",
                dataDir + "/dallenia_ks.bks", dataDir + "/dallenia_ks_creds.prop", "", 1, 3));
        before.titan_event_begin("Connection");
        before.titan_event_end();
        before.titan_shutdown();
        UserAcceptance eula = device.open(UserAcceptance.class).get();
        // Clicking the buttonSettings view is the decline, as the recorded selection of 2 and the
        // disabled service below confirm.
        eula.findViewById(R.id.smsi_mnd_buttonSettings).performClick();

        assertTrue(device.runUntil(() -> !server.received().isEmpty(), 30_000));
        // The first request's "data" field holds the report as JSON text.
        String data = server.received().get(0).get("data");
        assertFalse(data.contains("Connection"));
        // The record is checked by position: elements 2 and 5, then the field object at 6, whose
        // keys 253 and 254 carry the opt-out value and where it came from.
        JSONArray record = new JSONArray(data);
        assertEquals("MODESTO", record.getString(2));
        assertEquals("SystemInfo", record.getString(5));
        JSONObject fields = record.getJSONObject(6);
        assertEquals("user.opt.out", fields.getString("253"));
        assertEquals("EULA", fields.getString("254"));
        // A null service means the service has been stopped as a result of the decline.
        assertTrue(device.runUntil(() -> device.service(MNDService.class) == null, 20_000));
        assertFalse(prefs.getBoolean("REPORT_OPT_OUT", true));
        assertFalse(prefs.getBoolean("mnd_enabled", true));
        assertEquals("", prefs.getString("ShownEulaVersion", null));
        // Exactly one dismissal, with selection 2.
        assertEquals(List.of(2), dismissed);
    }

    @Test
    public void eulaAcceptedInTheSetupWizardStartsTheService() throws Exception {
        // Starting with NWD disabled makes the STARTED state below a result of the accept click.
        prefs.edit().putBoolean("mnd_enabled", false).commit();
        ActivityController<MNDSettingsWiz> wizard = device.open(MNDSettingsWiz.class);
        wizard.get().findViewById(R.id.smsi_mnd_buttonAccept).performClick();
        wizard.pause().stop().destroy();

        assertTrue(device.runUntil(() -> state() == ServiceState.STARTED, 30_000));
        assertTrue(prefs.getBoolean("EULA_Accepted", false));
        assertTrue(prefs.getBoolean("mnd_enabled", false));
        // the wizard came before the service stored the policy's EULA version
        assertEquals("", prefs.getString("ShownEulaVersion", null));
        assertEquals(List.of(1), dismissed);
        // After acceptance the wizard component is disabled, so it is not offered again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, device.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(device.app, MNDSettingsWiz.class)));
    }

    @Test
    public void settingsTurnTheServiceOffWithAReportAndOnAgain() throws Exception {
        // Unlike the other tests here, this one boots the service itself, since setUp does not.
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.runUntil(() -> state() == ServiceState.STARTED, 30_000));
        settings(false);
        // Both the report and the stopped service must be seen within the same 30 s wait.
        assertTrue(device.runUntil(() -> !server.received().isEmpty() && device.service(MNDService.class) == null, 30_000));
        // Field 254 reads SETTINGS here, against EULA in the decline test, telling the two opt-out
        // paths apart.
        assertEquals("SETTINGS", new JSONArray(server.received().get(0).get("data")).getJSONObject(6).getString("254"));
        assertTrue(device.runUntil(() -> state() == ServiceState.STOPPED, 20_000));

        settings(true);
        assertTrue(device.runUntil(() -> state() == ServiceState.STARTED, 30_000));
        assertTrue(prefs.getBoolean("mnd_enabled", false));
        // Turning the service back on leaves REPORT_OPT_OUT false.
        assertFalse(prefs.getBoolean("REPORT_OPT_OUT", true));
    }

    /** The user opens the settings, sets the NWD box and leaves the screen. */
    private void settings(boolean enabled) throws Exception {
        ActivityController<MNDSettings> controller = device.open(MNDSettings.class);
        CheckBoxPreference box = (CheckBoxPreference) controller.get().findPreference("mnd_enabled");
        // Precondition: the box shows the opposite state before the click.
        assertEquals(!enabled, box.isChecked());
        PreferenceScreen screen = controller.get().getPreferenceScreen();
        // Finds the checkbox's position in the root adapter and clicks that item, so the change
        // goes through the screen's click handling as a tap would.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == box) screen.onItemClick(null, null, i, i);
        }
        assertEquals(enabled, box.isChecked());
        controller.pause().stop().destroy();
    }

    private static ServiceState state() {
        return SMSIMNDApplication.getInstance().getServiceState();
    }
}
