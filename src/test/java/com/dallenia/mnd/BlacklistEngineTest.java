/*
 * Builds a blacklist engine over freshly upgraded databases on a Robolectric service and adds one
 * carrier access point through the engine's command interface. It confirms the entry is listed and
 * found by a scan, then rewrites its expiry into the past and checks that the expiry sweep removes
 * it. The Wi-Fi engine is wired into the service's proxy before any command runs, and the engine
 * is stopped in a finally block whatever the outcome.
 */
package com.dallenia.mnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.db.MNDDBSettings;
import com.dallenia.nwd.db.MNDDBUpgradeManager;
import com.dallenia.nwd.db.MNDTableBlacklist;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent.SMEvtMessageType;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlacklistEngineTest {

    private static final String SSID = "CarrierWiFi";
    private static final String BSSID = "00:11:22:33:44:55";

    /**
     * Every command targets module blacklistengine with the same access point, a ttl of 600,
     * metric 1 and reason 2; only the command name and type differ between the add and the scan.
     */
    private static CSEvent command(String command, String type) {
        CSEvent cmd = new CSEvent(SMEvtMessageType.COMMAND_MSG);
        cmd.SetModule("blacklistengine");
        cmd.SetCommand(command);
        cmd.SetString("type", type);
        cmd.SetString("SearchType", "all");
        cmd.SetString("ssid", SSID);
        cmd.SetString("bssid", BSSID);
        cmd.SetInt64("ttl", 600);
        cmd.SetInt("metric", 1);
        cmd.SetInt("reason", 2);
        return cmd;
    }

    @Test
    public void addsListsAndExpiresAnEntry() {
        MNDService service = Robolectric.buildService(MNDService.class).get();
        File dir = new File(service.getApplicationInfo().dataDir, "databases");
        dir.mkdirs();
        // Both database files are created empty under the app's databases directory before the
        // upgrade check, which must report true, and the settings database is closed afterwards.
        SQLiteDatabase.openOrCreateDatabase(new File(dir, "networks.db"), null).close();
        SQLiteDatabase.openOrCreateDatabase(new File(dir, "settings.db"), null).close();
        assertTrue(MNDDBUpgradeManager.GetInstance(service).checkForDBUpgrades());
        MNDDBSettings.GetInstance(service).closeDatabase();

        BlacklistEngine engine = new BlacklistEngine(service);
        service.mnd_proxy = new MNDProxy();
        service.m_NetworkStatistics = new NetworkStatisticsFactory().CreateNetworkStatistics("HTC");   // as CreateService does
        WiFiEngine wifi = new WiFiEngine(null, engine, null, null, null, null, null, service, service, null, null);
        wifi.getCarrierList().add(SSID);   // a carrier network is blacklisted at once, not deferred
        service.mnd_proxy.m_wifieng = wifi;
        try {
            CSEvent added = (CSEvent) engine.ProcessCommand(command("blacklistoperation", "addnetwork"), new CSEvent(SMEvtMessageType.RESPONSE_MSG));
            assertEquals(0, added.GetError());
            assertTrue(engine.IsAccessPointBlacklisted(SSID, BSSID));
            CSEvent scan = (CSEvent) engine.ProcessCommand(command("blacklistscan", ""), new CSEvent(SMEvtMessageType.RESPONSE_MSG));
            // One access point was added once, so a search over all entries reports exactly 1.
            assertEquals(1, scan.GetInt("networksfound"));

            // the entry's expiry passes
            new MNDTableBlacklist(service).updateBlacklistItem(new BlacklistStruct(SSID, BSSID, 1, 2, System.currentTimeMillis() / 1000L - 1));
            // The expiry was set to the current epoch second minus 1, so a sweep run now sees the
            // entry as already expired.
            engine.checkForExpiredEntries();
            assertFalse(engine.IsAccessPointBlacklisted(SSID, BSSID));
            assertTrue(engine.getCurrentBlacklistedList(MNDTableBlacklist.listSearchType.allEntries).isEmpty());
        } finally {
            // Stopping in finally stops the engine even when an assertion above fails.
            engine.StopAction();
        }
    }
}
