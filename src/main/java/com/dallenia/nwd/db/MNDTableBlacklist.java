package com.dallenia.nwd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;

/**
 * The WiFiBlackList table of settings.db (ssid, bssid, tte, metric, reason). tte is the absolute
 * expiry in epoch seconds, or -1 for a permanent entry; BlacklistStruct.ttl carries it as stored.
 * Opened like MNDTablePermanentList, through the shared instance from GetInstance.
 */
public class MNDTableBlacklist extends MNDDBSettings {

    private static final String LOGTAG = "MNDLOG_JAVA_MNDTABLEBLACKLIST";
    private static final String TABLE = "WiFiBlackList";

    public static enum listSearchType {
        allEntries, expiredEntries, temporaryEntries, permanentEntries, notYetExpired
    }

    private MNDDBSettings dbs;

    // Construct a Blacklist Table
    public MNDTableBlacklist(Context context) {
        dbs = MNDDBSettings.GetInstance(context);
    }

    private boolean open() {
        return (dbs.IsDBOpened || dbs.openDatabase()) && dbSettings != null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private ArrayList<BlacklistStruct> query(String where, String[] args) {
        ArrayList<BlacklistStruct> myList = new ArrayList<BlacklistStruct>();
        if (!open()) {
            MNDLog.e(LOGTAG, "settings.db could not be opened");
            return myList;
        }
        Cursor cur = null;
        try {
            synchronized (m_AccessLock) {
                cur = dbSettings.query(TABLE, null, where, args, null, null, null);
            }
            while (cur.moveToNext()) {
                long tte = cur.getLong(cur.getColumnIndex("tte"));
                myList.add(new BlacklistStruct(cur.getString(cur.getColumnIndex("ssid")), cur.getString(cur.getColumnIndex("bssid")),
                        cur.getInt(cur.getColumnIndex("metric")), cur.getInt(cur.getColumnIndex("reason")), tte, tte == -1));
            }
        } catch (SQLiteException err) {
            MNDLog.d(LOGTAG, "query Error: " + err.getMessage() + "[" + this.strDatabasePath + "settings.db]");
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return myList;
    }

    private static ContentValues values(BlacklistStruct bls) {
        ContentValues cv = new ContentValues();
        cv.put("ssid", bls.ssid);
        cv.put("bssid", bls.bssid);
        cv.put("tte", bls.ttl);
        cv.put("metric", bls.metric);
        cv.put("reason", bls.reason);
        return cv;
    }

    /**
     * An entry for an ssid/bssid pair already listed replaces it (changeAction updated). An entry
     * for the whole SSID (empty bssid) replaces that SSID's BSSID entries (changeAction deleted).
     * changedList holds the records affected.
     */
    public boolean addBlacklistItem(BlacklistStruct bls) {
        MNDLog.i(LOGTAG, "addBlacklistItem called. ssid: " + bls.ssid + ", bssid: " + bls.bssid + ", tte: " + bls.ttl);
        bls.changedList.clear();
        bls.changeAction = BlacklistStruct.changeValues.notChanged;
        if (bls.ssid.length() < 1 || !open()) {
            return false;
        }
        if (updateBlacklistItem(bls)) {
            return true;
        }
        boolean bSucceeded = false;
        try {
            if (bls.bssid.length() < 1) {
                ArrayList<BlacklistStruct> old = query("ssid=? and bssid<>''", new String[]{bls.ssid});
                if (old.size() > 0) {
                    synchronized (m_AccessLock) {
                        dbSettings.delete(TABLE, "ssid=? and bssid<>''", new String[]{bls.ssid});
                    }
                    bls.changedList.addAll(old);
                    bls.changeAction = BlacklistStruct.changeValues.deleted;
                }
            }
            synchronized (m_AccessLock) {
                bSucceeded = dbSettings.insert(TABLE, null, values(bls)) != -1;
            }
        } catch (SQLiteException err) {
            MNDLog.d(LOGTAG, "Error in addBlacklistItem: " + err.getMessage() + "[" + this.strDatabasePath + "settings.db]");
        }
        MNDLog.i(LOGTAG, "add ssid/bssid returns " + bSucceeded);
        return bSucceeded;
    }

    /**
     * Rewrites the tte, metric and reason of the listed ssid/bssid pair; false when it is not listed.
     */
    public boolean updateBlacklistItem(BlacklistStruct bls) {
        if (!open()) {
            return false;
        }
        int rowCount = 0;
        try {
            synchronized (m_AccessLock) {
                rowCount = dbSettings.update(TABLE, values(bls), "ssid=? and bssid=?", new String[]{bls.ssid, bls.bssid});
            }
        } catch (SQLiteException err) {
            MNDLog.d(LOGTAG, "Error in updateBlacklistItem: " + err.getMessage() + "[" + this.strDatabasePath + "settings.db]");
        }
        if (rowCount > 0) {
            bls.changedList.clear();
            bls.changedList.add(new BlacklistStruct(bls));
            bls.changeAction = BlacklistStruct.changeValues.updated;
        }
        MNDLog.i(LOGTAG, "update ssid/bssid " + bls.ssid + "/" + bls.bssid + " changed " + rowCount + " rows");
        return rowCount > 0;
    }

    /**
     * Deletes the ssid/bssid pair, or every record of the SSID when allSameSSID is set. True when
     * a row was deleted.
     */
    public boolean deleteBlacklistItem(BlacklistStruct bls, boolean allSameSSID) {
        if (!open()) {
            return false;
        }
        int rowCount = 0;
        try {
            synchronized (m_AccessLock) {
                if (allSameSSID) {
                    rowCount = dbSettings.delete(TABLE, "ssid=?", new String[]{bls.ssid});
                } else {
                    rowCount = dbSettings.delete(TABLE, "ssid=? and bssid=?", new String[]{bls.ssid, bls.bssid});
                }
            }
        } catch (SQLiteException err) {
            MNDLog.d(LOGTAG, "Error in deleteBlacklistItem: " + err.getMessage() + "[" + this.strDatabasePath + "settings.db]");
        }
        MNDLog.i(LOGTAG, "delete ssid/bssid " + bls.ssid + "/" + bls.bssid + " removed " + rowCount + " rows");
        return rowCount > 0;
    }

    public boolean clearDatabase() {
        if (!open()) {
            return false;
        }
        try {
            synchronized (m_AccessLock) {
                dbSettings.delete(TABLE, null, null);
            }
        } catch (SQLiteException err) {
            MNDLog.d(LOGTAG, "Error in clearDatabase: " + err.getMessage() + "[" + this.strDatabasePath + "settings.db]");
            return false;
        }
        return true;
    }

    /**
     * An empty list means no rows or a database that could not be opened.
     */
    public ArrayList<BlacklistStruct> getBlacklistList(listSearchType type) {
        String t = Long.toString(now());
        switch (type) {
            case expiredEntries:
                return query("tte<>-1 and tte<=?", new String[]{t});
            case temporaryEntries:
                return query("tte<>-1", null);
            case permanentEntries:
                return query("tte=-1", null);
            case notYetExpired:
                return query("tte=-1 or tte>?", new String[]{t});
            default:
                return query(null, null);
        }
    }

    public ArrayList<BlacklistStruct> getBlacklistListBySSID(String ssid) {
        return query("ssid=?", new String[]{ssid});
    }

    public ArrayList<BlacklistStruct> getExpiredBlacklist() {
        return getBlacklistList(listSearchType.expiredEntries);
    }

    /**
     * Seconds from now to the earliest expiry still ahead, or 0 when no temporary entry is left.
     */
    public long getNextLowestExpirationTime() {
        long next = 0;
        long t = now();
        for (BlacklistStruct bls : getBlacklistList(listSearchType.notYetExpired)) {
            if (bls.ttl != -1 && (next == 0 || bls.ttl - t < next)) {
                next = bls.ttl - t;
            }
        }
        return next;
    }

    /**
     * True when an entry not yet expired covers the SSID: with a bssid, that pair or the whole
     * SSID; without one, any record of the SSID. The entry found fills metric, reason and ttl.
     */
    public boolean isSSIDBlacklisted(BlacklistStruct bls) {
        String t = Long.toString(now());
        ArrayList<BlacklistStruct> myList;
        if (bls.bssid.length() > 0) {
            myList = query("ssid=? and (bssid=? or bssid='') and (tte=-1 or tte>?)", new String[]{bls.ssid, bls.bssid, t});
        } else {
            myList = query("ssid=? and (tte=-1 or tte>?)", new String[]{bls.ssid, t});
        }
        if (myList.isEmpty()) {
            return false;
        }
        BlacklistStruct found = myList.get(0);
        bls.metric = found.metric;
        bls.reason = found.reason;
        bls.ttl = found.ttl;
        bls.bPermanent = found.bPermanent;
        return true;
    }
}
