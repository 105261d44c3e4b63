/*
 * Checks on fresh, empty database files that the networks database keeps a count of authentication
 * failures per SSID and BSSID. Each update returns the new count, and a reset makes counting start
 * again from 1.
 */
package com.dallenia.nwd.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MNDDBNetworksTest {

    @Test
    public void authFailCountIsWrittenAndReadBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getApplicationInfo().dataDir, "databases");
        dir.mkdirs();
        // The app ships both files; Java only opens them and upgrades their schema.
        SQLiteDatabase.openOrCreateDatabase(new File(dir, "networks.db"), null).close();
        SQLiteDatabase.openOrCreateDatabase(new File(dir, "settings.db"), null).close();
        // The upgrade has to run before the networks database is fetched and opened, because the
        // two files were just created empty.
        assertTrue(MNDDBUpgradeManager.GetInstance(ctx).checkForDBUpgrades());

        MNDDBNetworks db = MNDDBAccessManager.GetInstance(ctx).GetNetworksDatabase();
        assertTrue(db.openDatabase());
        assertEquals(1, db.UpdateAuthFailCount("home", "00:11:22:33:44:55"));
        assertEquals(2, db.UpdateAuthFailCount("home", "00:11:22:33:44:55"));
        // The reset passes a null BSSID, yet it still clears the count kept for home and its
        // BSSID, so the next update returns 1.
        assertTrue(db.ResetAuthFailCount("home", null));
        assertEquals(1, db.UpdateAuthFailCount("home", "00:11:22:33:44:55"));
        db.closeDatabase();
    }
}
