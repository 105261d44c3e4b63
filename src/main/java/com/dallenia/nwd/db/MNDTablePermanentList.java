/*
 * Wraps a WiFiPermanentList table of ssid/bssid pairs in the settings database, with a membership
 * test, add, remove, clear-all and full listing. Each public method first checks the open flag on
 * the instance from MNDDBSettings.GetInstance and calls openDatabase on it if needed. It then runs
 * its SQL through the inherited dbSettings handle. Writes and the membership query hold the
 * inherited m_AccessLock while they touch the database. SQLite errors are logged and become a
 * false, empty or partial result rather than being thrown.
 */
package com.dallenia.nwd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;

public class MNDTablePermanentList extends MNDDBSettings {

    /**
     * Shared settings instance used only for its open flag and openDatabase; the queries
     * themselves go through the inherited dbSettings field.
     */
    private MNDDBSettings dbs;

    // Construct a Permanent List Table
    public MNDTablePermanentList(Context context) {
        dbs = MNDDBSettings.GetInstance(context);
    }

    public boolean isDBOpen() {
        return dbs.IsDBOpened;
    }

    /**
     * Returns true only when a row matches both ssid and bssid exactly. Either string being empty
     * gives false without touching the database, and a null argument throws NullPointerException
     * from length().
     */
    public boolean isInPermanentList(String ssid, String bssid) {
        Cursor cur;
        boolean exists = false;

        if ((ssid.length() < 1) || (bssid.length() < 1)) {
            return false;
        }

        // make sure the database is opened
        if (dbs.IsDBOpened == false) {
            // A failed open is logged and reported as not listed, so callers cannot tell it apart
            // from a real miss.
            if (dbs.openDatabase() == false) {
                MNDLog.d("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "[MND_6801][QoS_Tracking] - " + ssid + " InPermanentList DB Failed to open ..");
                return false;
            }
        }

        String myQuery = "select * from WiFiPermanentList where ssid=? and bssid=?";
        cur = null;

        try {
            // If dbSettings is null, cur stays null, the finally block skips the check and the
            // method falls through to false.
            if (dbSettings != null) {

                synchronized (m_AccessLock) {
                    cur = dbSettings.rawQuery(myQuery, new String[]{ssid, bssid});
                }
            }
        } catch (SQLiteException err) {
            MNDLog.d("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "isInPermanentList SQLiteException block: " + MNDLog.GetExceptionMessage(err) + "[" + this.strDatabasePath + "settings.db]");
        } finally {
            if (cur != null) {
                // moveToFirst is true exactly when the query returned at least one row, so a
                // stored pair ("home","aa") matches a lookup of ("home","aa") but not
                // ("home","bb"); the cursor is closed on both outcomes.
                exists = cur.moveToFirst();
                cur.close();
                if (exists) {
                    MNDLog.d("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "[MND_6801][QoS_Tracking] - " + ssid + " is In PermanentList for QoS Exclusion ");
                    return true;
                }
            }
        }
        MNDLog.d("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "[MND_6801][QoS_Tracking] - " + ssid + " is Not InPermanentList for QoS Exclusion ");
        return false;
    }

    /**
     * Inserts one ssid/bssid row and returns true when insert gives a row id other than -1, the
     * value SQLiteDatabase.insert returns on failure. Empty strings are rejected up front.
     */
    public boolean addToPermanentList(String ssid, String bssid) {
        MNDLog.i("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "addToPermanentList called. ssid: " + ssid + ", bssid: " + bssid);

        boolean bSucceeded = false;

        // abort if string len less than 1 (empty string)
        if ((ssid.length() < 1) || (bssid.length() < 1)) {
            return false;
        }

        // Short-circuit: openDatabase is tried only when the flag says the database is closed, and
        // false from it leaves bSucceeded false.
        if ((dbs.IsDBOpened == false) && (dbs.openDatabase() == false)) {
            bSucceeded = false;
        } else {
            try {

                if (dbSettings != null) {
                    ContentValues cv = null;
                    cv = new ContentValues();
                    cv.put("ssid", ssid);
                    cv.put("bssid", bssid);

                    // synchronized block
                    synchronized (m_AccessLock) {
                        if (dbSettings.insert("WiFiPermanentList", null, cv) != -1) {
                            bSucceeded = true;
                        } else {
                            bSucceeded = false;
                        }
                    }
                }
            } catch (SQLiteException err) {
                // An exception keeps bSucceeded false; the finally log reports the final value on
                // both paths.
                MNDLog.d("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "Error in addToPermanentList: " + err.getMessage() + "[" + this.strDatabasePath + "settings.db]");
            } finally {
                MNDLog.i("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "add ssid/bssid returns " + bSucceeded);
            }
        }

        return bSucceeded;
    }

    /**
     * Deletes rows matching both ssid and bssid and returns true only if at least one row was
     * deleted, so removing a pair that is not stored returns false.
     */
    public boolean removeFromPermanentList(String ssid, String bssid) {
        MNDLog.i("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "removeFromPermanentList called. ssid: " + ssid + ", bssid: " + bssid);

        boolean bSucceeded = false;

        // abort if string len less than 1 (empty string)
        if ((ssid.length() < 1) || (bssid.length() < 1)) {
            return false;
        }

        // make sure the database is opened
        if ((dbs.IsDBOpened == false) && (dbs.openDatabase() == false)) {
            bSucceeded = false;
        } else {
            try {

                if (dbSettings != null) {

                    // synchronized block
                    synchronized (m_AccessLock) {

                        String whereClause = "ssid=? and bssid=?";
                        String[] whereParam = new String[]{ssid, bssid};
                        int rowCount = dbSettings.delete("WiFiPermanentList", whereClause, whereParam);

                        if (rowCount > 0) {
                            bSucceeded = true;
                        } else {
                            bSucceeded = false;
                        }
                    }
                }
            } catch (SQLiteException err) {
                MNDLog.d("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "removeFromPermanentList Exception block: " + err.getMessage() + "[" + this.strDatabasePath + "settings.db]");
            } finally {
                MNDLog.i("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "remove ssid/bssid returns " + bSucceeded);
            }
        }

        return bSucceeded;
    }

    /**
     * Deletes every row of the table. The result only reflects whether the database is open or
     * could be opened: true is set after the try block even when dbSettings is null or the delete
     * throws.
     */
    public boolean purgePermanentList() {
        MNDLog.i("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "purgePermanentList called.");

        boolean bSucceeded = false;

        // make sure the database is opened
        if ((dbs.IsDBOpened == false) && (dbs.openDatabase() == false)) {
            bSucceeded = false;
        } else {
            try {

                if (dbSettings != null) {
                    // synchronized block
                    synchronized (m_AccessLock) {
                        dbSettings.delete("WiFiPermanentList", null, null);
                    }
                }
            } catch (SQLiteException err) {
                MNDLog.d("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "purgePermanentList Exception block: " + err.getMessage() + "[" + this.strDatabasePath + "settings.db]");
            }
            bSucceeded = true;
        }

        return bSucceeded;
    }

    /**
     * Reads every stored pair into BlacklistStruct objects. Returns null when the database cannot
     * be opened, an empty list when dbSettings is null, and the rows already read if an
     * SQLiteException interrupts the loop.
     */
    public ArrayList<BlacklistStruct> getPermanentList() {
        MNDLog.i("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "getPermanentList called.");

        Cursor cur = null;
        ArrayList<BlacklistStruct> myList = new ArrayList<BlacklistStruct>();

        // make sure the database is opened
        if ((dbs.IsDBOpened == false) && (dbs.openDatabase() == false)) {
            myList = null;
        } else {
            String myQuery = "select * from WiFiPermanentList";
            try {
                if (dbSettings != null) {
                    cur = dbSettings.rawQuery(myQuery, null);

                    // On an empty table the cursor reports isAfterLast as true after moveToFirst,
                    // so the loop body never runs and the list stays empty.
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        // Columns are looked up by name, so the column order of select * does not
                        // matter.
                        BlacklistStruct bls = new BlacklistStruct(cur.getString(cur.getColumnIndex("ssid")), cur.getString(cur.getColumnIndex("bssid")));
                        // add records to the list being returned
                        myList.add(bls);
                        cur.moveToNext();
                    }
                } else {
                    MNDLog.e("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "dbSettings is NULL");
                }
            } catch (SQLiteException err) {
                MNDLog.d("MNDLOG_JAVA_MNDTABLEPERMANENTLIST", "Error: " + err.getMessage() + "[" + this.strDatabasePath + "settings.db]");
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        return myList;
    }
}
