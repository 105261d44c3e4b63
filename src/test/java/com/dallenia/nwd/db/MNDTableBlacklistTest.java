/*
 * Exercises the blacklist table on freshly upgraded database files. It adds entries keyed by SSID
 * and an optional BSSID, lists them by expiry state, probes whether a network is blacklisted, and
 * checks how re-adding an entry updates or replaces rows. Each test builds its table through
 * table(). Each entry's time-to-live is turned into stored form by adjustExpiryValue.
 */
package com.dallenia.nwd.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.db.MNDTableBlacklist.listSearchType;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MNDTableBlacklistTest {

    /**
     * Creates and upgrades both empty database files the same way the networks test does, then
     * closes the settings database before constructing the table.
     */
    private MNDTableBlacklist table() {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getApplicationInfo().dataDir, "databases");
        dir.mkdirs();
        SQLiteDatabase.openOrCreateDatabase(new File(dir, "networks.db"), null).close();
        SQLiteDatabase.openOrCreateDatabase(new File(dir, "settings.db"), null).close();
        assertTrue(MNDDBUpgradeManager.GetInstance(ctx).checkForDBUpgrades());
        MNDDBSettings.GetInstance(ctx).closeDatabase();
        return new MNDTableBlacklist(ctx);
    }

    /**
     * Uses the fixed values 3 and 7 and two trailing -1s. The ttl in seconds is converted to its
     * stored form, and -1 marks a permanent entry.
     */
    private static BlacklistStruct entry(String ssid, String bssid, long ttlSeconds) {
        return new BlacklistStruct(ssid, bssid, 3, 7, BlacklistStruct.adjustExpiryValue(
                BlacklistStruct.normalizeDirection.toDatabase, ttlSeconds), -1, -1);
    }

    @Test
    public void addedEntriesAreListedUntilTheyExpire() {
        MNDTableBlacklist t = table();
        assertTrue(t.addBlacklistItem(entry("cafe", "00:11:22:33:44:55", 600)));
        assertTrue(t.addBlacklistItem(entry("home", "", -1)));
        BlacklistStruct gone = entry("old", "aa:bb:cc:dd:ee:ff", 600);
        // Overwrites the stored expiry with an epoch time five seconds in the past, so this row
        // counts as expired.
        gone.ttl = System.currentTimeMillis() / 1000L - 5;
        assertTrue(t.addBlacklistItem(gone));

        // There are three rows in all. notYetExpired keeps cafe and the permanent home entry,
        // while only home is permanent.
        assertEquals(3, t.getBlacklistList(listSearchType.allEntries).size());
        assertEquals(2, t.getBlacklistList(listSearchType.notYetExpired).size());
        assertEquals(1, t.getBlacklistList(listSearchType.permanentEntries).size());
        assertEquals("old", t.getExpiredBlacklist().get(0).ssid);
        // The result is cafe's remaining seconds; the range allows for time spent since it was
        // added.
        long next = t.getNextLowestExpirationTime();
        assertTrue(next > 590 && next <= 600);

        BlacklistStruct probe = new BlacklistStruct("cafe", "00:11:22:33:44:55");
        assertTrue(t.isSSIDBlacklisted(probe));
        // The probe is filled from the matching row, so reason comes back as the 7 set by entry().
        assertEquals(7, probe.reason);
        assertFalse(t.isSSIDBlacklisted(new BlacklistStruct("old", "")));

        assertTrue(t.deleteBlacklistItem(gone, false));
        assertTrue(t.getExpiredBlacklist().isEmpty());
        assertTrue(t.clearDatabase());
        assertTrue(t.getBlacklistList(listSearchType.allEntries).isEmpty());
    }

    @Test
    public void readdingAPairUpdatesItAndAWholeSsidEntryReplacesItsBssids() {
        MNDTableBlacklist t = table();
        assertTrue(t.addBlacklistItem(entry("cafe", "00:11:22:33:44:55", 600)));
        // Re-adding the same SSID and BSSID updates the existing row, so cafe still has a single
        // row.
        BlacklistStruct again = entry("cafe", "00:11:22:33:44:55", -1);
        assertTrue(t.addBlacklistItem(again));
        assertEquals(BlacklistStruct.changeValues.updated, again.changeAction);
        assertEquals(1, t.getBlacklistListBySSID("cafe").size());

        // An empty BSSID covers the whole SSID. Adding it deletes the cafe row that has a BSSID
        // and reports that row in changedList. What remains matches any BSSID.
        BlacklistStruct whole = entry("cafe", "", 600);
        assertTrue(t.addBlacklistItem(whole));
        assertEquals(BlacklistStruct.changeValues.deleted, whole.changeAction);
        assertEquals("00:11:22:33:44:55", whole.changedList.get(0).bssid);
        assertEquals("", t.getBlacklistListBySSID("cafe").get(0).bssid);
        assertTrue(t.isSSIDBlacklisted(new BlacklistStruct("cafe", "66:77:88:99:aa:bb")));
    }

    @Test
    public void aPermanentEntryReadsBackAsPermanent() {
        MNDTableBlacklist t = table();
        assertTrue(t.addBlacklistItem(entry("home", "", -1)));
        // A permanent entry's stored ttl must convert back from database form to -1.
        long stored = t.getBlacklistList(listSearchType.permanentEntries).get(0).ttl;
        assertEquals(-1, BlacklistStruct.adjustExpiryValue(BlacklistStruct.normalizeDirection.fromDatabase, stored));
    }
}
