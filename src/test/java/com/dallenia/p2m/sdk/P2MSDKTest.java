package com.dallenia.p2m.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.plugin.DevInfo.DevInfoPlugin;
import com.dallenia.p2m.plugin.P2MApInfo.AppInfoPlugin;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.gcmpush.GcmPushPlugin;
import com.dallenia.p2m.plugin.nwdconfiguration.NWDConfigurationPlugin;
import com.dallenia.p2m.plugin.nwdconfiguration.api.NWDConfigurationPluginAPI;
import com.dallenia.p2m.plugin.selfupgrade.SelfUpgradePlugin;
import com.dallenia.p2m.plugin.wificonfiguration.WifiConfigurationPlugin;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.p2m.sdk.task.core.TaskBaseSchedulerImplementation;
import com.dallenia.stubs.p2mserver.P2MServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK as the app starts it, managed by the stand-in server on loopback. The test plays the
 * platform's job scheduler: it runs the jobs the SDK schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class P2MSDKTest {
    private static final String CLIENT_ID = "device-0001";
    private static final byte[] BOOTSTRAP_PSK = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private P2MServer server;
    private TaskBaseSchedulerImplementation jobService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new P2MServer(BOOTSTRAP_PSK);
    }

    @After
    public void tearDown() {
        // the SDK's own shutdown, so the next test starts it afresh
        P2MSDK.unBootstrap(app);
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }

    @Test
    public void startBootstrapsAndRegistersWithTheServer() throws Exception {
        start();
        assertTrue(P2MSDK.isBootstrapped(app));
        assertEquals(Build.MODEL, server.registration(CLIENT_ID).getString("modelNumber"));
    }

    @Test
    public void readOfDevInfoResourceReturnsTheDeviceValue() throws Exception {
        start();
        JSONObject result = poll(server.command(CLIENT_ID, "read", "/10/0/3", null)).getJSONObject("result");
        assertEquals(205, result.getInt("status"));
        assertEquals(Build.MODEL, result.getString("data"));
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
        P2MSDK.getUniquePluginAPI(app, NWDConfigurationPluginAPI.class).updateEnabledStatus(2);
        await(() -> !server.notifications(CLIENT_ID).isEmpty());
        JSONObject note = server.notifications(CLIENT_ID).get(0).getJSONObject("params");
        assertEquals("tok-1", note.getString("token"));
        assertEquals("2", note.getString("data"));
    }

    /** Starts the SDK as the app does, and waits until it has bootstrapped and registered. */
    private void start() throws Exception {
        P2MSDK.setClientId(app, CLIENT_ID);
        P2MSDK.init(app, Arrays.asList((AbstractPlugin) new DevInfoPlugin(), new WifiConfigurationPlugin(),
                new SelfUpgradePlugin(), new NWDConfigurationPlugin(), new AppInfoPlugin(), new GcmPushPlugin()),
                app.getPackageName(), "1.0", 14, null);
        // the device's bootstrap key, as provisioned with the device
        ClientApiDbImpl.getInstance(app, P2MCore.instance(app)).writeToStorage(0, 0L, 5, new P2MValue(BOOTSTRAP_PSK));
        jobService = Robolectric.buildService(TaskBaseSchedulerImplementation.class).create().get();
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
        AtomicBoolean drained = new AtomicBoolean();
        new Handler(worker.getLooper()).post(() -> drained.set(true));
        await(drained::get);
        P2MSDK.retry(app);
        await(() -> server.result(CLIENT_ID, id) != null);
        return server.result(CLIENT_ID, id);
    }

    /**
     * Runs the due jobs and the main looper, moving the clock as it goes, until the condition
     * holds, for at most 20 s.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getMinLatencyMillis() == 0) {
                    scheduler.cancel(job.getId());
                    jobService.onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0,
                            false, false, false, null, null, null));
                }
            }
            // the SDK's handlers keep time by SystemClock, which runs only as the test moves it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
