package com.dallenia.p2m.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.DevInfo.DevInfoPlugin;
import com.dallenia.p2m.plugin.P2MApInfo.AppInfoPlugin;
import com.dallenia.p2m.plugin.framework.AbstractBackgroundService;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.gcmpush.FCMService;
import com.dallenia.p2m.plugin.gcmpush.GcmPushPlugin;
import com.dallenia.p2m.plugin.nwdconfiguration.NWDConfigurationPlugin;
import com.dallenia.p2m.plugin.nwdconfiguration.api.NWDConfigurationPluginAPI;
import com.dallenia.p2m.plugin.selfupgrade.SelfUpgradePlugin;
import com.dallenia.p2m.plugin.selfupgrade.api.SelfUpgradePluginAPI;
import com.dallenia.p2m.plugin.wificonfiguration.WifiConfigurationPlugin;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue;
import com.dallenia.p2m.sdk.transport.json.P2MJsonTranscoder;
import com.dallenia.p2m.sdk.util.NetworkUtil;
import com.dallenia.start.Device;
import com.dallenia.stubs.p2mserver.P2MServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

/**
 * The SDK as the app starts it, managed by the stand-in server on loopback, on the device, which
 * runs the jobs the SDK schedules. (Bootstrap, registration and a read as the running app takes
 * them: P2MServiceTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class P2MSDKTest {
    private static final String CLIENT_ID = "device-0001";
    private static final byte[] BOOTSTRAP_PSK = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private P2MServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new P2MServer(BOOTSTRAP_PSK);
        device = new Device();
    }

    @After
    public void tearDown() {
        // the SDK's own shutdown, so the next test starts it afresh
        P2MSDK.unBootstrap(app);
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }

    @Test
    public void executeOfLoggingStartTurnsLoggingOn() throws Exception {
        start();
        assertEquals(205, poll(server.command(CLIENT_ID, "exec", "/51/0/0", null)).getJSONObject("result").getInt("status"));
        assertEquals("true", poll(server.command(CLIENT_ID, "read", "/51/0/2", null)).getJSONObject("result").getString("data"));
    }

    @Test
    public void requestForMissingResourceGetsTheClientError() throws Exception {
        start();
        JSONObject error = poll(server.command(CLIENT_ID, "read", "/10/0/99", null)).getJSONObject("error");
        assertEquals(404, error.getInt("code"));
        assertEquals("/10/0/99", error.getString("uri"));
    }

    @Test
    public void writesFollowTheResourceRules() throws Exception {
        start();
        // read-only device info, a poll timeout below one minute, then a valid one
        assertEquals(405, poll(server.command(CLIENT_ID, "write", "/10/0/3", "other")).getJSONObject("error").getInt("code"));
        assertEquals(400, poll(server.command(CLIENT_ID, "write", "/1002/0/11", "0")).getJSONObject("error").getInt("code"));
        assertEquals(204, poll(server.command(CLIENT_ID, "write", "/1002/0/11", "5")).getJSONObject("result").getInt("status"));
        assertEquals("5", poll(server.command(CLIENT_ID, "read", "/1002/0/11", null)).getJSONObject("result").getString("data"));
    }

    @Test
    public void observationIsKeptAndItsChangeReported() throws Exception {
        start();
        server.rawCommand(CLIENT_ID, new JSONObject("{\"jsonrpc\":\"2.0\",\"id\":\"obs1\",\"method\":\"observe\","
                + "\"params\":{\"uri\":\"/401/0/12\",\"token\":\"tok-1\"}}"));
        assertEquals("0", poll("obs1").getJSONObject("result").getString("data"));
        // past pmin (1 s) the change is reported at once; within it, a Handler on the device's
        // stepped clock holds it, which can wake the SDK a step before its wall-clock due time
        device.runUntil(() -> false, 1_000);
        P2MSDK.getUniquePluginAPI(app, NWDConfigurationPluginAPI.class).updateEnabledStatus(2);
        await(() -> !server.notifications(CLIENT_ID).isEmpty());
        JSONObject note = server.notifications(CLIENT_ID).get(0).getJSONObject("params");
        assertEquals("tok-1", note.getString("token"));
        assertEquals("2", note.getString("data"));
    }

    @Test
    public void anotherServersWriteOfOneObservedResourceIsReported() throws Exception {
        start();
        server.rawCommand(CLIENT_ID, new JSONObject("{\"jsonrpc\":\"2.0\",\"id\":\"obs2\",\"method\":\"observe\","
                + "\"params\":{\"uri\":\"/1002/0/11\",\"token\":\"tok-2\"}}"));
        poll("obs2");
        device.runUntil(() -> false, 1_000);
        // a second server (id 7) writes the poll timeout alone
        assertEquals(204, P2MCore.instance(app).getP2MObjects().writeResource(1002, 0L, 11, new P2MValue(5), 7).getCode());
        await(() -> !server.notifications(CLIENT_ID).isEmpty());
        JSONObject note = server.notifications(CLIENT_ID).get(0).getJSONObject("params");
        assertEquals("tok-2", note.getString("token"));
        assertEquals("5", note.getString("data"));
        // the SDK takes the server's answer before the test ends
        await(() -> !TaskBaseManager.isAnyTaskQueued(app,
                new String[]{"NotifyTaskAction", "SendTaskTaskAction", "PostNotifyTaskAction"}));
    }

    @Test
    public void pluginObjectsTakeTheServersWritesCreatesAndDeletes() throws Exception {
        start();
        // the app's key/value store, a user Wi-Fi profile and a security instance for another server
        server.command(CLIENT_ID, "write", "/77/0/7", senml("0", "sv", "region"));
        String wifi = server.command(CLIENT_ID, "create", "/400",
                senml("0", "v", "1", "20", "sv", "HomeNet", "21", "v", "3", "22", "sv", "secret123"));
        String security = server.command(CLIENT_ID, "create", "/0",
                senml("0", "sv", "http://127.0.0.1:1/other", "1", "bv", "false", "2", "v", "3", "10", "v", "7"));
        String keys = server.command(CLIENT_ID, "read", "/77/0/7", null);
        assertEquals("region", poll(keys).getJSONObject("result").getJSONObject("data").getJSONArray("e")
                .getJSONObject(0).getString("sv"));
        assertEquals("/400/0", server.result(CLIENT_ID, wifi).getJSONObject("result").getString("data"));
        String instance = server.result(CLIENT_ID, security).getJSONObject("result").getString("data");
        // security keys can be written but never read back
        String secret = server.command(CLIENT_ID, "read", instance + "/5", null);
        server.command(CLIENT_ID, "delete", instance, null);
        server.command(CLIENT_ID, "delete", "/400/0", null);
        String profiles = server.command(CLIENT_ID, "read", "/400", null);
        assertEquals(0, poll(profiles).getJSONObject("result").getJSONObject("data").getJSONArray("e").length());
        assertEquals(405, server.result(CLIENT_ID, secret).getJSONObject("error").getInt("code"));
    }

    @Test
    public void anUndescribedMultipleResourceDecodesToItsList() throws Exception {
        // items 0 and 1 of resource 3 in instance 0, with no resource descriptions at hand
        P2MObjectValue object = P2MJsonTranscoder.decodeUnknownObject(
                new AndroidJSONValue(senml("0/3/0", "v", "1", "0/3/1", "v", "2")));
        assertEquals(Arrays.asList(new P2MValue(1L), new P2MValue(2L)), object.instances.get(0L).resources.get(3).asList());
    }

    @Test
    public void aFailedAtomicBatchRestoresTheValueFromBeforeIt() throws Exception {
        start();
        poll(server.command(CLIENT_ID, "write", "/1002/0/11", "5"));
        // two writes, then the delete of a Wi-Fi profile that is not there
        JSONArray batch = new JSONArray()
                .put(new JSONObject().put("method", "write").put("uri", "/1002/0/11").put("data", "7"))
                .put(new JSONObject().put("method", "write").put("uri", "/1002/0/11").put("data", "9"))
                .put(new JSONObject().put("method", "delete").put("uri", "/400/5"));
        server.rawCommand(CLIENT_ID, new JSONObject().put("jsonrpc", "2.0").put("id", "atomic1")
                .put("method", "atomic").put("params", new JSONObject().put("data", batch)));
        poll("atomic1");
        assertEquals("5", poll(server.command(CLIENT_ID, "read", "/1002/0/11", null)).getJSONObject("result").getString("data"));
    }

    @Test
    public void pushRegistersWithFirebaseAndCarriesCommands() throws Exception {
        // a device with Play services
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        start();
        poll(server.command(CLIENT_ID, "write", "/122/0/1", "sender-1"));
        await(() -> !storage().readFromStorage(122, 0L, 2).getOrElse("").isEmpty());
        JSONArray push = poll(server.command(CLIENT_ID, "read", "/122/0", null)).getJSONObject("result")
                .getJSONObject("data").getJSONArray("e");
        assertEquals("10", push.getJSONObject(0).getString("v"));
        assertEquals(FirebaseInstanceId.getInstance().getToken("sender-1", "FCM"), push.getJSONObject(2).getString("sv"));

        String id = server.command(CLIENT_ID, "read", "/10/0/3", null);
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(
                new RemoteMessage("sender-1", Collections.singletonMap("message", server.pushPayload(CLIENT_ID))));
        await(() -> server.result(CLIENT_ID, id) != null);
        assertEquals(Build.MODEL, server.result(CLIENT_ID, id).getJSONObject("result").getString("data"));
    }

    @Test
    public void logsAreUploadedAndTheUpgradePackageDownloadedAndInstalled() throws Exception {
        start();
        byte[] apk = "upgrade package".getBytes(StandardCharsets.UTF_8);
        server.command(CLIENT_ID, "write", "/51/0/3", "2");
        server.command(CLIENT_ID, "write", "/51/0/8", server.baseUrl() + "/upload");
        server.command(CLIENT_ID, "exec", "/51/0/9", null);
        server.command(CLIENT_ID, "write", "/121/0/1", server.publish("app.apk", apk));
        poll(server.command(CLIENT_ID, "exec", "/121/0/2", null));
        await(() -> !server.uploads(CLIENT_ID).isEmpty());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.uploads(CLIENT_ID).get(0)));
        assertEquals("logP2M.txt", zip.getNextEntry().getName());

        // the app allows downloads; with no silent install the user is asked to install
        P2MSDK.getUniquePluginAPI(app, SelfUpgradePluginAPI.class).updateCanDownload(true);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        // once the new version runs, the upgrade check alarm reports it done
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await(() -> storage().readFromStorage(121, 0L, 0).getOrElse(0) == 10);
    }

    @Test
    public void logcatUploadHoldsTheAppsLogLines() throws Exception {
        start();
        // the server asks for logcat's buffer only (type 1), not the plugin's own log
        server.command(CLIENT_ID, "write", "/51/0/3", "1");
        server.command(CLIENT_ID, "write", "/51/0/8", server.baseUrl() + "/upload");
        poll(server.command(CLIENT_ID, "exec", "/51/0/9", null));
        await(() -> !server.uploads(CLIENT_ID).isEmpty());
        device.runUntil(() -> false, 1_000);
        // one upload may reach the server more than once: each that came is logcat's
        for (byte[] upload : server.uploads(CLIENT_ID)) {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload));
            assertEquals("logcat.txt", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains(" V P2M_TASK_BASE_MANAGER: startCommand"));
        }
    }

    @Test
    public void policyIsDownloadedAppliedAndConfirmedByTheApp() throws Exception {
        start();
        byte[] policy = "<policy version=\"7\"/>".getBytes(StandardCharsets.UTF_8);
        server.command(CLIENT_ID, "write", "/401/0/0", server.publish("policy.mnd", policy));
        server.command(CLIENT_ID, "write", "/401/0/1", "7");
        assertEquals(204, poll(server.command(CLIENT_ID, "exec", "/401/0/13", null)).getJSONObject("result").getInt("status"));

        // the app runs policy 6 and allows downloads; the file server is busy and names 7 s to wait,
        // which the SDK takes for its retry
        server.busy(7);
        NWDConfigurationPluginAPI nwd = P2MSDK.getUniquePluginAPI(app, NWDConfigurationPluginAPI.class);
        nwd.updatePolicyVersion("6");
        nwd.updateCanDownload(true);
        await(() -> app.getSystemService(JobScheduler.class).getAllPendingJobs().stream().anyMatch(j -> j.getMinLatencyMillis() == 7_000));
        P2MSDK.retry(app);
        File applied = new File(app.getApplicationInfo().dataDir, "files/policy.mnd");
        await(() -> applied.length() == policy.length);
        assertArrayEquals(policy, Files.readAllBytes(applied.toPath()));
        assertEquals(4, storage().readFromStorage(401, 0L, 2).getOrElse(0));
        // the app loads it and reports its version: the update succeeded (6)
        nwd.updatePolicyVersion("7");
        assertEquals("6", poll(server.command(CLIENT_ID, "read", "/401/0/2", null)).getJSONObject("result").getString("data"));
    }

    @Test
    public void aPluginsStoredFloatReadsBackAsWritten() throws Exception {
        start();
        // a plugin keeps a double in its own key/value store
        storage().writeToStorage(401, "ratio", new P2MValue(0.1));
        assertEquals(0.1, storage().readFromStorage(401, "ratio", P2MValueType.forSingle(P2MType.FLOAT)).asDouble(), 0.0);
    }

    @Test
    public void airplaneModeIsSeenWhileOn() throws Exception {
        start();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(NetworkUtil.isAirplaneModeActive(app));
    }

    @Test
    public void aResponseCutOffPartwayIsNotReadAsWhole() throws Exception {
        // five bytes arrive, then the connection fails
        InputStream cut = new InputStream() {
            private int left = 5;

            @Override
            public int read() throws IOException {
                if (left-- > 0) {
                    return 'a';
                }
                throw new IOException("connection reset");
            }
        };
        assertThrows(IOException.class, () -> NetworkUtil.readBytesFromStream(cut));
    }

    @Test
    public void aResponseWithACharacterAcrossTheFirstKilobyteReadsBackWhole() throws Exception {
        // the first 1024-byte chunk ends between the two bytes of the accented e
        char[] ascii = new char[1023];
        Arrays.fill(ascii, 'a');
        String text = new String(ascii) + "\u00e9\u2026";
        byte[] response = text.getBytes(Charset.defaultCharset());
        assertEquals(text, NetworkUtil.readStringFromStream(new ByteArrayInputStream(response)));
    }

    @Test
    public void aPluginServiceCreatedAgainEndsItsEarlierThread() throws Exception {
        start();
        AbstractBackgroundService<AbstractPlugin> service = new AbstractBackgroundService<AbstractPlugin>(null, "probe") {
            @Override
            protected void onHandleIntent(Intent intent) {
            }
        };
        service.onCreate(app);
        Thread first = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AbstractBackgroundService[probe]")) {
                first = t;
            }
        }
        service.onCreate(app);
        first.join(5_000);
        assertFalse(first.isAlive());
        service.onStopCurrentWork(app);
    }

    /** Starts the SDK as the app does, and waits until it has bootstrapped and registered. */
    private void start() throws Exception {
        P2MSDK.setClientId(app, CLIENT_ID);
        P2MSDK.init(app, Arrays.asList((AbstractPlugin) new DevInfoPlugin(), new WifiConfigurationPlugin(),
                new SelfUpgradePlugin(), new NWDConfigurationPlugin(), new AppInfoPlugin(), new GcmPushPlugin()),
                app.getPackageName(), "1.0", 14, null);
        // the device's bootstrap key, as provisioned with the device
        ClientApiDbImpl.getInstance(app, P2MCore.instance(app)).writeToStorage(0, 0L, 5, new P2MValue(BOOTSTRAP_PSK));
        P2MSDK.bootstrap(app, server.bootstrapUrl());
        await(() -> server.registration(CLIENT_ID) != null);
    }

    /** Has the device poll now, and waits for its reply to the command with this id. */
    private JSONObject poll(String id) throws Exception {
        // a retry is forced only for work that starts after it: let the SDK's worker finish first
        HandlerThread worker = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("IntentService[TaskBaseManager]")) {
                worker = (HandlerThread) t;
            }
        }
        // the SDK polls on every second run (a new poll timeout also takes a run): force runs
        // until the reply came
        long deadline = System.currentTimeMillis() + 20_000;
        while (server.result(CLIENT_ID, id) == null) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            AtomicBoolean drained = new AtomicBoolean();
            new Handler(worker.getLooper()).post(() -> drained.set(true));
            await(drained::get);
            P2MSDK.retry(app);
            long run = System.currentTimeMillis() + 500;
            await(() -> server.result(CLIENT_ID, id) != null || System.currentTimeMillis() > run);
        }
        return server.result(CLIENT_ID, id);
    }

    /**
     * Runs the device (its clock, due jobs, the main looper) every 20 ms until the condition holds,
     * for at most 20 s: the SDK's worker hands tasks to the main looper and takes them as started.
     */
    private void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            device.step();
            Thread.sleep(20);
        }
    }

    private ClientApiDbImpl storage() {
        return ClientApiDbImpl.getInstance(app, P2MCore.instance(app));
    }

    /** A SenML value of (name, kind, value) triples. */
    private static JSONObject senml(String... items) throws Exception {
        JSONArray e = new JSONArray();
        for (int i = 0; i < items.length; i += 3) {
            e.put(new JSONObject().put("n", items[i]).put(items[i + 1], items[i + 2]));
        }
        return new JSONObject().put("e", e);
    }
}
