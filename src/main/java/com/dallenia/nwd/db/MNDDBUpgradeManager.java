/*
 * Brings two SQLite files in the app's databases directory, networks.db and settings.db, up to
 * fixed target schema versions. A caller gets the single instance through GetInstance, which
 * records the context and derives the directory path, then calls checkForDBUpgrades. That method
 * opens both files read-write, compares each file's user version with its target and, if either is
 * behind, runs doDBUpgrades, then closes both. doDBUpgrades walks each file from its starting
 * version through per-version steps; each step runs its SQL in transactions and raises the version
 * by one only when every statement in the step succeeded. The nested holder classes supply the
 * CREATE, DROP, ALTER and copy statements those steps run.
 */
package com.dallenia.nwd.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dallenia.nwd.log.MNDLog;

/**
 * Handles database upgrades for MND Databases (settings.db and networks.db)
 */
public class MNDDBUpgradeManager {
    private static final String LOGCAT_TAG = "MND_DB_UPGRADE_MANAGER";
    private static final String NETWORKS_DB_NAME	= "networks.db";
    private static final String SETTINGS_DB_NAME	= "settings.db";
    /**
     * Target schema versions, compared with SQLiteDatabase.getVersion (SQLite's user_version).
     * They also serve as case labels in doDBUpgrades, so raising a target needs a new upgrade step
     * and a new case placed before its label.
     */
    public static final int NETWORKS_DB_TARGET_VERSION = 2;
    public static final int SETTINGS_DB_TARGET_VERSION = 2;

    /**
     * Shared by every caller: each GetInstance call overwrites both fields, so the path reflects
     * the most recent context passed in.
     */
    private static Context		sContext              = null;
    private static String 		strDatabasePath       = null;

    // Singleton
    private static final MNDDBUpgradeManager instanceMNDDBUpgradeManager = new MNDDBUpgradeManager();
    /**
     * Only the eagerly built instance exists; the private constructor leaves GetInstance as the
     * sole way to reach it.
     */
    private MNDDBUpgradeManager(){}
    /**
     * Must be called before checkForDBUpgrades, because it sets the context and path that method
     * reads; ctx must be non-null since it is dereferenced here. For example, a data directory of
     * /data/data/app gives /data/data/app/databases/ and so /data/data/app/databases/networks.db
     * below.
     */
    public static MNDDBUpgradeManager GetInstance(Context ctx){
        sContext = ctx;
        strDatabasePath = sContext.getApplicationContext().getApplicationInfo().dataDir + "/databases/";
        return instanceMNDDBUpgradeManager;
    }

    // Database local references
    private SQLiteDatabase dbNetworks = null;
    /**
     * Open handles live only for one checkForDBUpgrades call: they are opened there and reset to
     * null by closeDatabases, so the next call reopens the files.
     */
    private SQLiteDatabase dbSettings = null;



    /**
     * Check for database upgrades and do them if needed
     */
    public boolean checkForDBUpgrades()
    {
        MNDLog.i(LOGCAT_TAG, "Executing checkForDBUpgrades() ...");

        // Stays false when the context is missing or either file fails to open; otherwise it
        // becomes true, or the result of doDBUpgrades when an upgrade is needed.
        boolean retVal = false;

        if(null == sContext)
        {
            MNDLog.e(LOGCAT_TAG, "Error: checkForDBUpgrades() - sContext == null!");
        }
        else
        {
            try
            {
                if(null == dbNetworks)
                {
                    MNDLog.v(LOGCAT_TAG, "Executing SQLiteDatabase.openDatabase('"+MNDDBUpgradeManager.NETWORKS_DB_NAME+"')");
                    // OPEN_READWRITE without a create flag makes SQLiteDatabase fail rather than
                    // create a missing file, so an absent database ends in the catch below with
                    // the field still null.
                    dbNetworks = SQLiteDatabase.openDatabase(strDatabasePath+MNDDBUpgradeManager.NETWORKS_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE); // TODO: Check for Corrupted DB.
                    if(dbNetworks == null)
                        MNDLog.e(LOGCAT_TAG, "Error: Executing SQLiteDatabase.openDatabase('"+MNDDBUpgradeManager.NETWORKS_DB_NAME+"') FAILED. this.dbNetworks == null");
                }
            }catch ( SQLiteException err){
                // The failure is only logged; the two opens sit in separate try blocks so the
                // settings file is still attempted, and the null handle then keeps retVal false.
                MNDLog.v(LOGCAT_TAG, "Error: " + err.getMessage() + " [" + strDatabasePath+MNDDBUpgradeManager.NETWORKS_DB_NAME + "]");
            }

            try
            {
                if(null == dbSettings)
                {
                    MNDLog.v(LOGCAT_TAG, "Executing SQLiteDatabase.openDatabase('"+MNDDBUpgradeManager.SETTINGS_DB_NAME+"')");
                    dbSettings = SQLiteDatabase.openDatabase(strDatabasePath+MNDDBUpgradeManager.SETTINGS_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE); // TODO: Check for Corrupted DB.
                    if(dbSettings == null)
                        MNDLog.e(LOGCAT_TAG, "Error: Executing SQLiteDatabase.openDatabase('"+MNDDBUpgradeManager.SETTINGS_DB_NAME+"') FAILED. this.dbSettings == null" );
                }
            }catch ( SQLiteException err){
                MNDLog.v(LOGCAT_TAG, "Error: " + err.getMessage() + " [" + strDatabasePath+MNDDBUpgradeManager.SETTINGS_DB_NAME + "]");
            }

            // Both files must be open before any version is read, because one upgrade pass covers
            // both files together.
            if(dbNetworks != null && dbSettings != null) {
                retVal = true; // at the stage, there is nothing else to validate.

                // An upgrade runs when either file is below its target; the other file then passes
                // through doDBUpgrades as well, where a version already at target matches its
                // target case and is left alone.
                if ( (this.dbNetworks.getVersion() < MNDDBUpgradeManager.NETWORKS_DB_TARGET_VERSION) ||
                        (this.dbSettings.getVersion() < MNDDBUpgradeManager.SETTINGS_DB_TARGET_VERSION) )
                {
                    retVal = this.doDBUpgrades();
                }
                else
                {
                    MNDLog.v(LOGCAT_TAG, "NETWORKS_DB_TARGET_VERSION=" + MNDDBUpgradeManager.NETWORKS_DB_TARGET_VERSION + "; networks.db version=" + this.dbNetworks.getVersion() +
                            "SETTINGS_DB_TARGET_VERSION=" + MNDDBUpgradeManager.SETTINGS_DB_TARGET_VERSION + "; settings.db version=" + this.dbSettings.getVersion());
                }
            }

            // Cleanup - close databases
            this.closeDatabases();
        }

        return retVal;
    }

    /**
     * Compare the version of the current database to the new schemas and upgrades accordingly
     */
    private boolean doDBUpgrades()
    {
        // Set true only when both files end exactly at their targets, so a file whose version is
        // above target makes this method return false even though no step failed.
        boolean upgraded = false;

        MNDLog.i(LOGCAT_TAG, "doDBUpgrades() - Source " + MNDDBUpgradeManager.NETWORKS_DB_NAME + " version=" + this.dbNetworks.getVersion() + ", target NETWORKS DB version= " + MNDDBUpgradeManager.NETWORKS_DB_TARGET_VERSION + ". Source " + MNDDBUpgradeManager.SETTINGS_DB_NAME + " version=" + this.dbSettings.getVersion() + ", target SETTINGS DB version= " + MNDDBUpgradeManager.SETTINGS_DB_TARGET_VERSION);

        // Networks DB:
        // Process changes to NETWORKS_DB.
        int oldnetworksVersion = this.dbNetworks.getVersion();
        // Starting versions are captured before any step runs, because each step raises the live
        // version and each switch must dispatch on where its file began.
        int oldsettingsVersion = this.dbSettings.getVersion();

        // Cases fall through on purpose. Version 0 runs the V1 step and then, once it has raised
        // the version to 1, the V2 step, and version 1 runs only the V2 step. Negative versions and versions above target reach
        // default and are left unchanged.
        switch (oldnetworksVersion)
        {
            // NOTE: There should be no breaks here. Fall through and execute each case's schema changes
            case 0:
                this.upgrade_NETWORKS_DB_To_V1();
            case 1:
                // Re-reading the live version keeps the V2 step from running on top of a failed V1
                // step. Starting at 0, if V1 fails the version stays 0, V2 is skipped and the
                // final check returns false; if V1 succeeds the version reads 1 and V2 follows.
                if (this.dbNetworks.getVersion() == 1)
                    this.upgrade_NETWORKS_DB_To_V2();
            // The target label ends the fall-through chain, and a file already at target jumps
            // straight here without reaching default.
            case NETWORKS_DB_TARGET_VERSION:
                break;
            default:
                MNDLog.v(LOGCAT_TAG, "upgrade_NETWORKS_DB error: Don't know how to upgrade from source version " + oldnetworksVersion);
        }

        // Settings DB:
        // Process changes to SETTINGS_DB.
        switch (oldsettingsVersion)
        {
            // NOTE: There should be no breaks here. Fall through and execute each case's schema changes
            case 0:
                this.upgrade_SETTINGS_DB_To_V1();
            case 1:
                // Same guard as in the networks switch: V2 runs only when the file now reads
                // version 1, whether it started there or V1 just raised it.
                if (this.dbSettings.getVersion() == 1)
                    this.upgrade_SETTINGS_DB_To_V2();
            case SETTINGS_DB_TARGET_VERSION:
                break;
            default:
                MNDLog.v(LOGCAT_TAG, "upgrade_SETTINGS_DB error: Don't know how to upgrade from source version " + oldsettingsVersion);
        }

        // Versions are read again rather than tracked locally, so the result reflects every
        // setVersion call the steps made.
        if(this.dbNetworks.getVersion() == MNDDBUpgradeManager.NETWORKS_DB_TARGET_VERSION && this.dbSettings.getVersion() == MNDDBUpgradeManager.SETTINGS_DB_TARGET_VERSION)
        {
            upgraded = true;
            MNDLog.i(LOGCAT_TAG, "doDBUpgrades() return true.");
        }
        else
        {
            MNDLog.i(LOGCAT_TAG, "doDBUpgrades() return false.");
        }

        return upgraded;
    }

    /**
     * Database Upgrades for Networks DB version = 1;
     */
    private void upgrade_NETWORKS_DB_To_V1()
    {
        MNDLog.v(LOGCAT_TAG, "Executing upgrade_NETWORKS_DB_To_V1() ...");
        // Four independent transactions follow. A failure in any of them clears this flag but does
        // not undo steps already committed, and the version is raised only when all four
        // succeeded, so a later run repeats the whole step.
        boolean bNetworksDBUpgradeSuccess = true;

        // *** TABLE [APCellLinkTable] HAVE NEW STRUCTURE ***
        // -----------------------------------------------------------------------------------------------------------------
        this.dbNetworks.beginTransaction();
        try
        {
            // SQLite accepts these foreign-key references even though OffloadReadyAP is created in
            // a later transaction and AttachedCell may be rebuilt below; IF NOT EXISTS makes a
            // repeated run harmless.
            this.dbNetworks.execSQL(APCellLinkTable.CREATE_TABLE_APCellLink_V1);
            this.dbNetworks.setTransactionSuccessful();
        }
        catch (SQLException err)
        {
            MNDLog.e(LOGCAT_TAG, "upgrade_NETWORKS_DB_To_V1() APCellLinkTable.CREATE_TABLE_APCellLink_V1 Error: " + err.getMessage());
            bNetworksDBUpgradeSuccess = false;
        }
        finally { this.dbNetworks.endTransaction(); }

        Cursor cur = null;
        // *** TABLE [AttachedCell] HAVE NEW STRUCTURE ***
        // -----------------------------------------------------------------------------------------------------------------
        this.dbNetworks.beginTransaction();
        try
        {
            // table_info returns no rows when the table does not exist, which is the first case
            // tested below.
            cur = this.dbNetworks.rawQuery("PRAGMA table_info(AttachedCell)", null /* selection args */);
            if(cur != null)
            {
                int numColumns = cur.getCount(); // one row per column of the table
                if(numColumns == 0)
                {
                    MNDLog.i(LOGCAT_TAG, "Do_Upgrade_To_V1() - Table [AttachedCell] NOT EXISTS");
                    // remove previous table copy
                    this.dbNetworks.execSQL(AttachedCellTable.DELETE_TABLE_AttachedCell);

                    // create new table updated schema
                    this.dbNetworks.execSQL(AttachedCellTable.CREATE_TABLE_AttachedCell_V1);
                }
                else if(numColumns == 4)
                {
                    MNDLog.i(LOGCAT_TAG, "upgrade_NETWORKS_DB_To_V1() - Table [AttachedCell] EXISTS, column [TYPE] NOT EXISTS");

                    // Order matters: the old table is renamed first to free its name, TYPE is
                    // added to the renamed copy so every old row gets the default CDMA and the
                    // copy can select five columns, then the V1 table is created, filled with the
                    // same IDs, and the temporary table dropped.
                    this.dbNetworks.execSQL(AttachedCellTable.RENAME_TABLE_AttachedCell_TO_TMP);
                    this.dbNetworks.execSQL(AttachedCellTable.ADD_COLUMN_TYPE_IN_TABLE_TMP);
                    this.dbNetworks.execSQL(AttachedCellTable.CREATE_TABLE_AttachedCell_V1);
                    this.dbNetworks.execSQL(AttachedCellTable.COPY_DATA_FROM_TMP_TO_AttachedCell);
                    this.dbNetworks.execSQL(AttachedCellTable.DELETE_TABLE_TMP);
                }
                else if(numColumns == 5)
                {
                    // Five columns is taken as the V1 layout already being in place.
                    MNDLog.i(LOGCAT_TAG, "upgrade_NETWORKS_DB_To_V1() - No change in table [AttachedCell]");
                }
                else // AttachedCell unknown
                {
                    // todo: handle other cases
                    MNDLog.i(LOGCAT_TAG, "upgrade_NETWORKS_DB_To_V1() - number column in [AttachedCell] is " + numColumns);
                }
            }
            // Reached for every column count, including unrecognised ones, so those leave the
            // table unchanged and still count as success for this step.
            this.dbNetworks.setTransactionSuccessful();
        }
        catch (SQLException err)
        {
            MNDLog.e(LOGCAT_TAG, "upgrade_NETWORKS_DB_To_V1() Error: " + err.getMessage());
            bNetworksDBUpgradeSuccess = false;
        }
        finally
        {
            // The cursor is closed and cleared after the transaction ends so the same variable can
            // hold the UsageData query below.
            this.dbNetworks.endTransaction();
            if(cur != null)
            {
                cur.close();
                cur = null;
            }
        }

        // Add OffloadReadyAP table
        // -----------------------------------------------------------------------------------------------------------------
        this.dbNetworks.beginTransaction();
        try
        {
            // Created only if absent; this is the table that the WiFiAPID column of APCellLink
            // refers to.
            this.dbNetworks.execSQL(OffloadReadyAPTable.CREATE_TABLE_OffloadReadyAP_V1);
            this.dbNetworks.setTransactionSuccessful();
        }
        catch (SQLException err)
        {
            MNDLog.e(LOGCAT_TAG, "upgrade_NETWORKS_DB_To_V1() OffloadReadyAPTable.CREATE_TABLE_OffloadReadyAP_V1 Error: " + err.getMessage());
            bNetworksDBUpgradeSuccess = false;
        }
        finally { this.dbNetworks.endTransaction(); }

        // Usage Table
        // -----------------------------------------------------------------------------------------------------------------
        this.dbNetworks.beginTransaction();
        try
        {
            // check for DB structure version
            cur = this.dbNetworks.rawQuery("PRAGMA table_info(UsageData)", null /* selection args */);
            if(cur != null)
            {
                // Here too the count is of columns, not data rows: zero means no table, and four
                // is also the column count of the V1 layout, so the key check below tells the two
                // apart.
                int numRows = cur.getCount();
                if(numRows == 0)
                {
                    MNDLog.i(LOGCAT_TAG, "upgrade_NETWORKS_DB_To_V1() - Table [UsageData] NOT EXISTS");
                    // remove previous table copy
                    this.dbNetworks.execSQL(UsageDataTable.DELETE_TABLE_UsageData);

                    // create new table updated schema
                    this.dbNetworks.execSQL(UsageDataTable.CREATE_TABLE_UsageData_V1);
                }
                else if(numRows == 4)
                {
                    // move to the 4th row ([TechType] column) and check its "pk" flag
                    if(cur.moveToPosition(3))
                    {
                        // In table_info the pk field is 0 for a column outside the primary key and
                        // its 1-based position within the key otherwise; in the V1 layout TechType
                        // is the second key column and reads 2, so 0 marks the old layout without
                        // the composite key.
                        int val = cur.getInt(cur.getColumnIndex("pk"));
                        // SQLite's ALTER TABLE cannot add a primary key, so the table is rebuilt
                        // by rename, create, copy and drop in that order. If old rows hold two
                        // entries with the same day and TechType, the copy violates the new key,
                        // the SQLException rolls back the whole rebuild and this step's flag is
                        // cleared.
                        if(val == 0) // pk == 0
                        {
                            //rename existing table
                            this.dbNetworks.execSQL(UsageDataTable.RENAME_TABLE_UsageData);

                            //create new table
                            this.dbNetworks.execSQL(UsageDataTable.CREATE_TABLE_UsageData_V1);

                            //copy data from old table
                            this.dbNetworks.execSQL(UsageDataTable.COPY_DATA_FROM_TMP_TO_UsageData);

                            //remove temporary table
                            this.dbNetworks.execSQL(UsageDataTable.DELETE_TABLE_TMP);
                        }
                    }
                }
            }

            //Commit transaction...
            this.dbNetworks.setTransactionSuccessful();
        }
        catch (SQLException err)
        {
            MNDLog.e(LOGCAT_TAG, "upgrade_NETWORKS_DB_To_V1() Error: " + err.getMessage());
            bNetworksDBUpgradeSuccess = false;
        }
        finally
        {
            // The cursor is closed before the transaction ends, matching the order SQLite
            // resources are released in the block above it.
            if(cur != null)
                cur.close();
            this.dbNetworks.endTransaction();
        }

        // The increment is relative, so this step moves version 0 to 1; the switch in doDBUpgrades
        // calls it only for a file starting at version 0.
        if(bNetworksDBUpgradeSuccess)  { this.dbNetworks.setVersion(this.dbNetworks.getVersion() + 1); } //Increment DB version
    }


    /**
     * Database Upgrades for Networks DB version = 2;
     */
    private void upgrade_NETWORKS_DB_To_V2()
    {
        MNDLog.v(LOGCAT_TAG, "Executing upgrade_NETWORKS_DB_To_V2() ...");
        boolean bNetworksDBUpgradeSuccess = true;
        // Table and unique index share one transaction, so either both exist afterwards or neither
        // does and the version stays at 1.
        this.dbNetworks.beginTransaction();
        try
        {
            // create new tables:
            this.dbNetworks.execSQL(WiFiAuthFailTable.CREATE_TABLE_WiFiAuthFail);
            this.dbNetworks.execSQL(WiFiAuthFailTable.CREATE_INDEX_WiFiAuthFail);
            this.dbNetworks.setTransactionSuccessful();
        }
        catch (SQLException err)
        {
            MNDLog.e(LOGCAT_TAG, "upgrade_NETWORKS_DB_To_V2() Error: " + err.getMessage());
            bNetworksDBUpgradeSuccess = false;
        }
        finally
        {
            this.dbNetworks.endTransaction();
        }


        // Moves the version from 1 to 2 on success, which matches NETWORKS_DB_TARGET_VERSION.
        if(bNetworksDBUpgradeSuccess)  { this.dbNetworks.setVersion(this.dbNetworks.getVersion() + 1); } //Increment DB version
    }


    /**
     * Database Upgrades for Settings DB version = 1;
     */
    private void upgrade_SETTINGS_DB_To_V1()
    {
        MNDLog.v(LOGCAT_TAG, "Executing upgrade_SETTINGS_DB_To_V1() ...");
        boolean bSettingsDBUpgradeSuccess = true;

        // *** Create Table [WiFiBlackListTable] ***
        // -----------------------------------------------------------------------------------------------------------------
        this.dbSettings.beginTransaction();
        try
        {
            // Remove previous WiFiBlackList table.
            this.dbSettings.execSQL(WiFiBlackListTable.DELETE_TABLE_WiFiBlackList);
            // create new table updated schema
            this.dbSettings.execSQL(WiFiBlackListTable.CREATE_TABLE_WiFiBlackList_V1);
            this.dbSettings.setTransactionSuccessful();
        }
        catch (SQLException err)
        {
            MNDLog.e(LOGCAT_TAG, "upgrade_SETTINGS_DB_To_V1() Error: " + err.getMessage());
            bSettingsDBUpgradeSuccess = false;
        }
        finally
        {
            this.dbSettings.endTransaction();
        }
        // -----------------------------------------------------------------------------------------------------------------

        if(bSettingsDBUpgradeSuccess)  { this.dbSettings.setVersion(this.dbSettings.getVersion() + 1); } //Increment DB version
    }


    /**
     * Database Upgrades for Settings DB version = 2;
     */
    private void upgrade_SETTINGS_DB_To_V2()
    {
        MNDLog.v(LOGCAT_TAG, "Executing upgrade_SETTINGS_DB_To_V2() ...");
        boolean bSettingsDBUpgradeSuccess = true;

        this.dbSettings.beginTransaction();
        try
        {
            // Both statements run in one transaction, so the table and its ssid index appear
            // together or not at all.
            this.dbSettings.execSQL(WiFiPermanentListTable.CREATE_TABLE_WiFiPermanentList);
            this.dbSettings.execSQL(WiFiPermanentListTable.CREATE_INDEX_WiFiPermanentList);
            this.dbSettings.setTransactionSuccessful();
        }
        catch (SQLException err)
        {
            MNDLog.e(LOGCAT_TAG, "upgrade_SETTINGS_DB_To_V2() Error: " + err.getMessage());
            bSettingsDBUpgradeSuccess = false;
        }
        finally
        {
            this.dbSettings.endTransaction();
        }
        // -----------------------------------------------------------------------------------------------------------------

        if(bSettingsDBUpgradeSuccess)  { this.dbSettings.setVersion(this.dbSettings.getVersion() + 1); } //Increment DB version
    }

    /**
     * Resets both handles to null so the next checkForDBUpgrades call opens fresh ones; a handle
     * already null, as after a failed open, only produces a warning.
     */
    private void closeDatabases() {
        if(dbNetworks != null) {
            dbNetworks.close();
            dbNetworks = null;
        }
        else
        {
            MNDLog.w(LOGCAT_TAG, "Error: Cannot close database. dbNetworks == null");
        }

        if(dbSettings != null) {
            dbSettings.close();
            dbSettings = null;
        }
        else
        {
            MNDLog.w(LOGCAT_TAG, "Error: Cannot close database. dbSettings == null");
        }
    }

    /**
     * Table for storing previously connected APs that were suspended
     * Inside Settings
     */
    private static abstract class WiFiBlackListTable {
        /**
         * Plain holder of SQL text: the class is abstract and only its constants are read. NOT
         * NULL ON CONFLICT FAIL makes an insert with a null ssid or bssid stop that statement with
         * an error.
         */
        public static final String CREATE_TABLE_WiFiBlackList_V1 =
                "CREATE TABLE IF NOT EXISTS [WiFiBlackList] ( " +
                        "[ssid] TEXT NOT NULL ON CONFLICT FAIL, " +
                        "[bssid] TEXT NOT NULL ON CONFLICT FAIL, " +
                        "[tte] INTEGER, " +
                        "[metric] INTEGER, " +
                        "[reason] INTEGER" +
                        ");";

        /**
         * IF EXISTS lets the drop run on a file that never had the table.
         */
        public static final String DELETE_TABLE_WiFiBlackList = "DROP TABLE IF EXISTS [WiFiBlackList]";
    }

    /**
     * Table for storing previously connected APs that were permanent
    * Inside Settings
    */
    private static abstract class WiFiPermanentListTable {
        public static final String CREATE_TABLE_WiFiPermanentList =
                "CREATE TABLE IF NOT EXISTS [WiFiPermanentList] ( " +
                        "[ssid] TEXT NOT NULL ON CONFLICT FAIL, " +
                        "[bssid] TEXT NOT NULL ON CONFLICT FAIL" +
                        ");";
        /**
         * The index on ssid is not unique, so the same ssid may appear with several bssid values.
         */
        public static final String CREATE_INDEX_WiFiPermanentList =
                "CREATE INDEX IF NOT EXISTS [WiFiPermanentList_I1] ON [WiFiPermanentList] ([ssid]);";
    }

    /**
     * WiFiAuthFail table
     */
    private static abstract class WiFiAuthFailTable {
        /**
         * ID declared as INTEGER PRIMARY KEY aliases SQLite's rowid, so inserts that omit it get a
         * fresh id.
         */
        public static final String CREATE_TABLE_WiFiAuthFail =
                "CREATE TABLE IF NOT EXISTS [WiFiAuthFail] ( " +
                        "[ID] INTEGER NOT NULL PRIMARY KEY, " +
                        "[SSID] VARCHAR(64) NOT NULL, " +
                        "[BSSID] VARCHAR(32) NOT NULL, " +
                        "[AuthFailCount] INTEGER NOT NULL" +
                        ");";

        /**
         * The unique index allows one row per SSID and BSSID pair, so the count is kept per pair
         * rather than as one row per failure.
         */
        public static final String CREATE_INDEX_WiFiAuthFail =
                "CREATE UNIQUE INDEX IF NOT EXISTS [I1_SSID_BSSID] ON [WiFiAuthFail] ([SSID], [BSSID]);";
    }

    /**
     * Table for keeping usage estimates per Technology (Cell/Wi-Fi) per Day
     */
    private static abstract class UsageDataTable {
        /**
         * Created without IF NOT EXISTS, so each use first drops or renames any existing
         * UsageData. The composite key allows one row per day and TechType, and a repeated pair
         * fails the insert.
         */
        public static final  String CREATE_TABLE_UsageData_V1 =
                "CREATE TABLE [UsageData] ( " +
                        "[UsageDay] DATE NOT NULL, " +
                        "[BytesIn] DOUBLE NOT NULL, " +
                        "[BytesOut] DOUBLE NOT NULL, " +
                        "[TechType] INTEGER NOT NULL, " +
                        "CONSTRAINT [] PRIMARY KEY ([UsageDay], [TechType])" +
                        ");";
        public static final  String DELETE_TABLE_UsageData = "DROP TABLE IF EXISTS [UsageData]";
        /**
         * Removes the renamed copy once its rows have been moved into the new table.
         */
        public static final  String DELETE_TABLE_TMP       = "DROP TABLE IF EXISTS [tmp_UsageData]";
        public static final  String RENAME_TABLE_UsageData = "ALTER TABLE [UsageData] RENAME TO [tmp_UsageData];";
        /**
         * Columns are named on both sides so the copy does not depend on column order in the old
         * table.
         */
        public static final  String COPY_DATA_FROM_TMP_TO_UsageData = "INSERT INTO [UsageData] (UsageDay, BytesIn, BytesOut, TechType) SELECT UsageDay, BytesIn, BytesOut, TechType FROM [tmp_UsageData]";
    }

    /**
     * OffloadReadyAP table
     */
    private static abstract class OffloadReadyAPTable {
        /**
         * ON CONFLICT IGNORE on the SSID and BSSID pair means a second insert for a known access
         * point is skipped without raising an error. SQLite maps types such as DOUBLE(0, 7) to a
         * type affinity and does not enforce the size arguments.
         */
        public static final String CREATE_TABLE_OffloadReadyAP_V1 = " CREATE TABLE IF NOT EXISTS [OffloadReadyAP] (" +
                " [ID] INTEGER NOT NULL PRIMARY KEY," +
                " [SSID] NVARCHAR(64) NOT NULL," +
                " [BSSID] NVARCHAR(32) NOT NULL," +
                " [Latitude] DOUBLE(0, 7)," +
                " [Longitude] DOUBLE(0, 7)," +
                " [Altitude] DOUBLE(0, 4)," +
                " [Accuracy] FLOAT(0, 5)," +
                " [RSSI] INT(3)," +
                " [LastDateInVicinity] DATE," +
                " [NoShowCount] SMALLINT(3) NOT NULL DEFAULT 0," +
                " [LastDateConnected] DATE," +
                " [ChargingOccurred] INT(1) NOT NULL DEFAULT 0," +
                " CONSTRAINT [C1_OffloadReadyWiFiAP]" +
                " UNIQUE([SSID], [BSSID]) ON CONFLICT IGNORE" +
                ");";
    }

    /**
     * Table for holding various network connections over time
     */
    private static abstract class AttachedCellTable {
        /**
         * Also created without IF NOT EXISTS, which is why every path that runs it first drops or
         * renames the old table. Both the ID key and the four-column uniqueness use ON CONFLICT
         * IGNORE, so duplicate cells are dropped without error.
         */
        public static final String CREATE_TABLE_AttachedCell_V1 =
                "CREATE TABLE [AttachedCell] ( " +
                        "[ID] INTEGER NOT NULL PRIMARY KEY ON CONFLICT IGNORE, " +
                        "[SID] SMALLINT NOT NULL, " +
                        "[NID] SMALLINT NOT NULL, " +
                        "[BSID] SMALLINT NOT NULL, " +
                        "[TYPE] NVARCHAR(32) NOT NULL, " +
                        "CONSTRAINT [U1_CellID] UNIQUE([SID], [NID], [BSID], [TYPE]) ON CONFLICT IGNORE " +
                        ");";

        public static final String RENAME_TABLE_AttachedCell_TO_TMP =
                "ALTER TABLE [AttachedCell] RENAME TO [tmp_AttachedCell];";

        /**
         * SQLite requires a non-null default when adding a NOT NULL column; every existing row
         * takes that default for TYPE.
         */
        public static final String ADD_COLUMN_TYPE_IN_TABLE_TMP =
                "ALTER TABLE [tmp_AttachedCell] ADD COLUMN [TYPE] NVARCHAR (32) NOT NULL DEFAULT \"CDMA\";";

        /**
         * ID is copied explicitly so rows keep the identifiers that APCellLink rows point to.
         */
        public static final String COPY_DATA_FROM_TMP_TO_AttachedCell =
                "INSERT INTO [AttachedCell] (ID, SID, NID, BSID, TYPE) SELECT ID, SID, NID, BSID, TYPE FROM [tmp_AttachedCell];";

        public static final  String DELETE_TABLE_AttachedCell = "DROP TABLE IF EXISTS [AttachedCell]";
        public static final  String DELETE_TABLE_TMP          = "DROP TABLE IF EXISTS [tmp_AttachedCell]";
    }

    /**
     * Table for linking Wi-Fi AP and cell tables
     */
    private static abstract class APCellLinkTable {
        /**
         * When foreign keys are enforced, the deferred constraints are checked at commit rather
         * than per statement, and the cascades delete or update a link row when its access point
         * or cell row is deleted or has its ID changed. The unique pair with ON CONFLICT IGNORE
         * keeps one link per access point and cell.
         */
        public static final String CREATE_TABLE_APCellLink_V1 =
                "CREATE TABLE IF NOT EXISTS [APCellLink] ( " +
                        "[ID] INTEGER NOT NULL PRIMARY KEY, " +
                        "[WiFiAPID] INTEGER NOT NULL CONSTRAINT [F1_WiFiAPID] REFERENCES [OffloadReadyAP]([ID]) ON DELETE CASCADE ON UPDATE CASCADE DEFERRABLE INITIALLY DEFERRED, " +
                        "[CellID] INTEGER NOT NULL CONSTRAINT [F2_CellID] REFERENCES [AttachedCell]([ID]) ON DELETE CASCADE ON UPDATE CASCADE DEFERRABLE INITIALLY DEFERRED, " +
                        "[NoShowCount] INTEGER(2) NOT NULL DEFAULT 0, " +
                        "CONSTRAINT [U1_WiFiAPID_CellID] UNIQUE([WiFiAPID], [CellID]) ON CONFLICT IGNORE" +
                        ");";
    }
}
