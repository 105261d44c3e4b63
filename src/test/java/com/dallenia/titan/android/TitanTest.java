/*
 * Under Robolectric, checks the Titan event logger against a local TitanServer that each test
 * starts fresh in its own temporary folder. Each test opens a Titan on the server's URL with all
 * its files in that folder and logs events by begin, name adds and end. It then checks the result
 * codes, the stored row count and, after a send, what the server received. The After method shuts
 * the last Titan down before stopping the server.
 */
package com.dallenia.titan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallenia.stubs.titanserver.TitanServer;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TitanTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TitanServer server;
    private Titan titan;

    @Before
    public void startServer() throws Exception {
        // The keystore and credentials files named here are the same paths that open passes to
        // initialize.
        server = TitanServer.start(new File(tmp.getRoot(), "ks.bks"), new File(tmp.getRoot(), "ks_creds.prop"));
    }

    @After
    public void stop() {
        // titan is null if the test ended before open built one; the server is stopped either way.
        if (titan != null) titan.titan_shutdown();
        server.stop();
    }

    private void open(String url) {
        // This overload gives no id of its own; latestGivenUniqueIdIsTheOneLoaded relies on that
        // to see which earlier id is loaded.
        open(url, "");
    }

    private void open(String url, String uniqueId) {
        String dir = tmp.getRoot().getPath();
        titan = new Titan(RuntimeEnvironment.getApplication(), null, false);
        // The app code and version given here come back in the upload: the version as field v and
        // the code at index 2 of the data record.
        assertTrue(titan.initialize(url, dir + "/events.log", dir + "/pid.dat", "SMSINWD", "1.0",
                dir + "/ks.bks", dir + "/ks_creds.prop", uniqueId, 1, 3));
    }

    private void logEvent(String code, String value) throws Exception {
        // The two names added between begin and end come back as keys of the object at index 6 of
        // the uploaded record.
        assertEquals(titan_error.titan_error_success, titan.titan_event_begin(code));
        titan.titan_name_string_add("253", value);
        titan.titan_name_int32_add("7", 42);
        assertEquals(titan_error.titan_error_success, titan.titan_event_end());
    }

    @Test
    public void loggedEventIsPostedAndTrimmed() throws Exception {
        open(server.url());
        logEvent("SystemInfo", "user.opt.out");
        assertEquals(1, titan.titan_get_db_size().lRowCount);

        // A successful send removes the sent rows, so the count drops from 1 to 0.
        assertEquals(titan_error.titan_error_success, titan.titan_send(true));
        assertEquals(0, titan.titan_get_db_size().lRowCount);
        // received() holds one map per upload; its data field is a JSON array whose index 4
        // repeats the upload's g field and whose index 5 holds the event code.
        Map<String, String> upload = server.received().get(0);
        assertEquals("1.0", upload.get("v"));
        JSONArray record = new JSONArray(upload.get("data"));
        assertEquals("SMSINWD", record.getString(2));
        assertEquals(upload.get("g"), record.getString(4));
        assertEquals("SystemInfo", record.getString(5));
        assertEquals("user.opt.out", record.getJSONObject(6).getString("253"));
        assertEquals(42, record.getJSONObject(6).getInt("7"));
    }

    @Test
    public void latestGivenUniqueIdIsTheOneLoaded() throws Exception {
        open(server.url(), "first-id");
        titan.titan_shutdown();
        open(server.url(), "second-id");
        titan.titan_shutdown();
        // Two opens with ids, then one without: the record must carry the latest id, second-id,
        // not first-id.
        open(server.url());
        logEvent("SystemInfo", "user.opt.out");

        assertEquals(titan_error.titan_error_success, titan.titan_send(true));
        // Index 4 of the record is where the unique id appears, as the g check in
        // loggedEventIsPostedAndTrimmed shows.
        assertEquals("second-id", new JSONArray(server.received().get(0).get("data")).getString(4));
    }

    @Test
    public void failedSendKeepsEvents() throws Exception {
        // Swapping the path for one the server does not serve makes the send fail while the server
        // stays reachable; this relies on server.url() containing /upload.
        open(server.url().replace("/upload", "/nowhere"));
        logEvent("SystemInfo", "user.opt.out");

        assertEquals(titan_error.titan_error_URL_not_found, titan.titan_send(true));
        // The failed send keeps the row, and nothing reached the server.
        assertEquals(1, titan.titan_get_db_size().lRowCount);
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void eventCallsNeedAnOpenEvent() throws Exception {
        open(server.url());
        // Name adds and end are refused while no event is begun, and a second begin is refused
        // while one is open.
        assertEquals(titan_error.titan_error_no_event_in_progress, titan.titan_name_string_add("1", "x"));
        assertEquals(titan_error.titan_error_no_event_in_progress, titan.titan_event_end());
        titan.titan_event_begin("Connection");
        assertEquals(titan_error.titan_error_event_in_progress, titan.titan_event_begin("BSS"));
        // Abort drops the open event without storing it, so the row count stays 0.
        titan.titan_event_abort();
        assertEquals(0, titan.titan_get_db_size().lRowCount);
    }

    @Test
    public void reduceDeletesOldestShare() throws Exception {
        open(server.url());
        for (int i = 0; i < 4; i++) logEvent("Connection", "n" + i);

        // Worked example: four events are stored; reducing with 50 deletes the oldest half,
        // sequences 1 to 2, and leaves 2 rows.
        TitanReturnType ret = titan.titan_reduce_db_size(0, 50);
        assertEquals(titan_error.titan_error_success, ret.eError);
        assertEquals(1, ret.lDeletedEventStartSequence);
        assertEquals(2, ret.lDeletedEventEndSequence);
        assertEquals(2, ret.lRowCount);
    }
}
