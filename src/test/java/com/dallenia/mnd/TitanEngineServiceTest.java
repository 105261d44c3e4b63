/*
 * Tests of the analytics engine "titanengine" inside the running service, started on a simulated
 * device beside a local stub upload server. boot starts the server with keystore and credentials
 * files in the data directory, stores a last upload one day back, boots the service, waits for it
 * and its policy, and then enables analytics by a policy command. The tests then send engine
 * commands through the hub the way the core does, and check the SQLite event log (rows), what the
 * server received, and the stored upload timestamp (lastUpload). shutDown stops the device and the
 * server and puts back the default exception handler.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dallenia.nwd.common.NetWiseConstants.ServiceState;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.SMEventJNIManager;
import com.dallenia.start.Device;
import com.dallenia.stubs.titanserver.TitanServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The analytics engine "titanengine" driven by the core's commands through the running service's event hub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceFileObserver.class, Device.DeviceBroadcastReceiver.class})
public class TitanEngineServiceTest {
    // Default handler taken when the test object is created, before boot, and put back in
    // shutDown, so any handler installed during the run does not carry over into the next test.
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private Device device;
    private TitanServer server;
    private String dataDir;
    private long dayAgo;

    @Before
    public void boot() throws Exception {
        device = new Device().grantPermissions();
        dataDir = device.app.getApplicationInfo().dataDir;
        // The keystore and credentials files given to the server are the same paths later passed
        // to initializetitan.
        server = TitanServer.start(new File(dataDir, "dallenia_ks.bks"), new File(dataDir, "dallenia_ks_creds.prop"));
        // the last upload was a day ago
        dayAgo = System.currentTimeMillis() - 86_400_000L;
        device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE).edit()
                .putLong("last_analytics_upload_timestamp", dayAgo).commit();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waits up to 30 s for the service to report STARTED and its policy engine to be ready.
        assertTrue(device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STARTED
                && device.service(MNDService.class).mnd_proxy.m_policysettingseng.ArePolicySettingsReady(), 30_000));
        // the policy enables analytics, uploaded at most once a minute
        CSEvent policy = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, "smpolicysettingseng");
        policy.SetCommand("radiopolicydata");
        policy.SetBool("EnableAnalytics", true);
        // Reporting timer in milliseconds: 60,000 ms is one minute.
        policy.SetInt("AnalyticsReportingTimer", 60_000);
        send(policy);
        PolicySettingsEngine settings = device.service(MNDService.class).mnd_proxy.m_policysettingseng;
        // Waits until the policy command has turned analytics on and the settings are ready again.
        assertTrue(device.runUntil(() -> settings.IsAnalyticsEnabled && settings.ArePolicySettingsReady(), 10_000));
    }

    @After
    public void shutDown() throws Exception {
        device.shutdown();
        // The stop is awaited for up to 20 s but not asserted, so a slow stop does not fail the
        // test.
        device.runUntil(() -> SMSIMNDApplication.getInstance().getServiceState() == ServiceState.STOPPED, 20_000);
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void initializedEngineStoresAnEventAndSendsIt() throws Exception {
        initialize(server.url());
        // Each entry's prefix gives its type: "INT7=42" turns up in the uploaded record as key "7"
        // with the int 42.
        core("addtitanevent", "STRcode=SystemInfo", "STR253=hello", "INT7=42");
        assertTrue(device.runUntil(() -> rows() == 1, 10_000));

        core("sendtitan");
        assertTrue(device.runUntil(() -> !server.received().isEmpty(), 20_000));
        // The first upload's "data" field is a JSON array: index 2 holds the application id, 5 the
        // event code, 6 an object of the event's fields.
        JSONArray record = new JSONArray(server.received().get(0).get("data"));
        assertEquals("MODESTO", record.getString(2));
        assertEquals("SystemInfo", record.getString(5));
        assertEquals("hello", record.getJSONObject(6).getString("253"));
        assertEquals(42, record.getJSONObject(6).getInt("7"));
        // the upload clock restarts from this upload
        assertTrue(device.runUntil(() -> lastUpload() > dayAgo, 10_000));
    }

    @Test
    public void failedUploadKeepsTheEventAndTheUploadClock() throws Exception {
        // Uploads go to another path of the same server, so server.received() stays empty.
        initialize(server.url().replace("/upload", "/nowhere"));
        core("addtitanevent", "STRcode=SystemInfo", "STR253=first");
        core("sendtitan");
        core("addtitanevent", "STRcode=SystemInfo", "STR253=second");

        // Both events remain stored, so the failed upload removed nothing.
        assertTrue(device.runUntil(() -> rows() == 2, 20_000));
        assertTrue(server.received().isEmpty());
        // The stored timestamp is still the value set in boot, a day back.
        assertEquals(dayAgo, lastUpload());
    }

    private void initialize(String url) {
        core("initializetitan", "titan_url=" + url, "event_log_path=" + dataDir + "/events.log",
                "unique_id_file_path=" + dataDir + "/pid.dat", "application_id=MODESTO", "application_version=1.0",
                "certificate_file=" + dataDir + "/dallenia_ks.bks",
                "certificate_creds_file=" + dataDir + "/dallenia_ks_creds.prop", "unique_id=");
    }

    private long lastUpload() {
        // Returns 0 when no timestamp is stored.
        return device.app.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE).getLong("last_analytics_upload_timestamp", 0L);
    }

    /**
     * Sends a command to the engine as the core does: through the hub, its entries as param1,
     * param2, ...; its answer ends at the hub.
     */
    private void core(String command, String... params) {
        CSEvent event = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, "titanengine");
        event.SetCommand(command);
        // Entries are numbered from 1: the first becomes param1.
        for (int i = 0; i < params.length; i++) event.SetString("param" + (i + 1), params[i]);
        send(event);
    }

    private void send(CSEvent event) {
        // Every command here, the policy one included, enters through the hub named "MNDProxy".
        SMEventJNIManager.getInstance("MNDProxy").SendEventToJava(event);
    }

    /** The events stored in the engine's event log, -1 while there is none. */
    private long rows() {
        // The log's database file is event_log_path with ".db" added.
        File db = new File(dataDir, "events.log.db");
        // Returns -1 before the file exists and whenever opening or counting throws, so runUntil
        // simply polls again.
        if (!db.exists()) return -1;
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(d, "eventlogs");
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
