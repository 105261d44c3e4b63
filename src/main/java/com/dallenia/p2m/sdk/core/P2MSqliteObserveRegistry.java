/*
 * Keeps observation state in an SQLite database file in the app's files directory: observations
 * keyed by server id and token, a queue of pending notifications per observation, per-URI observe
 * attributes, one alarm time and one status row per server. The outer class opens that file,
 * applying a key when the SQLite build has a codec and deleting and reopening the file when it is
 * corrupt or fails its integrity check. It owns the only database handle. All reads and writes go
 * through SqliteTransaction, which begin() creates. At most one may exist at a time: its
 * constructor starts a database transaction and records itself in currentTransaction, each data
 * method checks that it is still the recorded one, and endTransaction clears the record. Tables
 * are created only when initializeDatabase runs. Notification payloads are stored as Base64 text
 * of each object's Externalizable form, and every observation row carries a notiCount that the add
 * and remove methods keep equal to its queued rows.
 */
package com.dallenia.p2m.sdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.sdk.util.DatabaseErrorHandlerWrapper;
import com.dallenia.p2m.sdk.util.SQLExceptionWrapper;
import com.dallenia.p2m.sdk.util.SQLiteWrapper;
import com.dallenia.p2m.sdk.util.option.Option;
import com.dallenia.p2m.util.FileUtils;
import com.dallenia.p2m.util.HexUtil;
import com.dallenia.p2m.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SQLite based persistent storage for observations, notifications etc
 */
public class P2MSqliteObserveRegistry implements P2MObserveRegistry {
    public static final String TAG = "P2M_ObserveRegistry";
    /**
     * The file name is joined to the files directory in both openDatabase and clearData, so the
     * two must keep using this same name to reach the same file.
     */
    private static final String DB_FILE_NAME = "p2m_obs_db_enc";

    /**
     * Kept so clearData can rebuild the database path after construction.
     */
    private Context context;
    /**
     * The single open handle shared by every transaction; set to null by clearData and replaced by
     * the corruption handler in openDatabase when it reopens the file.
     */
    private SQLiteWrapper database;
    /**
     * The one live transaction, or null; the SqliteTransaction constructor refuses to start while
     * this is set and checkValid compares against it.
     */
    private SqliteTransaction currentTransaction = null;

    /**
     * Opens or creates the file at once, but creates no tables; a first transaction has to call
     * initializeDatabase before any table is queried.
     */
    public P2MSqliteObserveRegistry(Context ctx) {
        context = ctx;
        database = openDatabase(ctx);
    }

    @Override
    public void clearData() {
        // Closes the handle if open and deletes the file; no new handle is opened, so database
        // stays null afterwards.
        final String dbPath = FileUtils.join(
                context.getFilesDir().getAbsolutePath(), DB_FILE_NAME);

        if (database != null && database.isOpen()) {
            database.close();
        }
        SQLiteWrapper.deleteDatabase(new File(dbPath));
        database = null;
    }

    /**
     * Opens or creates the file, keys it when possible and verifies its integrity; on a failed
     * check the file is recreated and the fresh handle is returned instead.
     */
    private SQLiteWrapper openDatabase(final Context ctx) {
        final String dbPath = FileUtils.join(
                ctx.getFilesDir().getAbsolutePath(), DB_FILE_NAME);

        // The handler captures dbPath and ctx so that it can rebuild the same file; the database
        // layer can call it, and the integrity check below calls it directly.
        DatabaseErrorHandlerWrapper errorHandler = new DatabaseErrorHandlerWrapper() {
            @Override
            public void onCorruption(SQLiteWrapper dbObj) {
                Logger.e(TAG, "Database is corrupted, recreating db!");

                // The handle passed in may be null; closing is best effort, and a failure is only
                // logged so deletion still runs.
                if (dbObj != null) {
                    try {
                        dbObj.close();
                    } catch (Exception e) {
                        Logger.w(TAG, "Failed to close corrupted db", e);
                    }
                }

                // Deletes the damaged file, then reopens through openDatabase, which recreates an
                // empty file and stores the new handle in the field as a side effect.
                SQLiteWrapper.deleteDatabase(new File(dbPath));
                database = openDatabase(ctx);
            }
        };

        // The error handler is passed at open time so corruption found later by the database layer
        // reaches the same recovery path.
        SQLiteWrapper tmpDatabase = SQLiteWrapper.openOrCreateDatabase(dbPath, errorHandler);
        // Keying is applied only when the SQLite build reports a codec; without one the file is
        // opened unkeyed and only a warning is logged.
        if (SQLiteWrapper.hasCodec()) {
            byte[] keyingSalt = new byte[] {(byte) 0x00, (byte) 0x00};
            // Asks AesWrapper for 32 bytes of keying data derived for this context; the same
            // inputs must produce the same bytes on every open, or an existing keyed file could
            // not be read.
            byte[] keyData = AesWrapper.getInstance(ctx).getKeyingData(keyingSalt, 32);
            // The key string is a fixed hex prefix followed by the hex form of the keying bytes,
            // passed to the codec as a hex key.
            String keyDBG = "6165733235363a" + HexUtil.bytesToHexString(keyData, false);
            try {
                // A failure to apply the key is logged and not rethrown, so opening continues and
                // the integrity check below decides what happens to the file.
                tmpDatabase.execSQL("PRAGMA hexkey = '" + keyDBG + "'");
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        } else {
            Logger.w(TAG, "Database isn't encryptable");
        }

        // The key is set before this check, so the check reads the file through the key; a false
        // result is turned into an exception so both outcomes share one recovery path.
        try {
            if (!tmpDatabase.isDatabaseIntegrityOk()) {
                throw new RuntimeException("Database integrity is bad");
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            // onCorruption deletes the file and stores a freshly opened handle in the field;
            // copying the field back here makes the return value that new handle, not the one that
            // failed.
            errorHandler.onCorruption(tmpDatabase);
            tmpDatabase = database;
        }

        return tmpDatabase;
    }

    /**
     * Closes the handle when the registry is garbage collected if it is still open.
     */
    @Override
    protected void finalize() throws Throwable {
        if (database != null && database.isOpen()) {
            database.close();
        }
        super.finalize();
    }

    /**
     * Called only from initializeDatabase, so tables are created inside the caller's transaction.
     */
    private void createTables() {
        createObservationTables();
        createCacheAndServerInfoTables();
    }

    private void createCacheAndServerInfoTables() {
        // The cache table is meant to hold exactly one row. Seeding it with alarmTime 0 gives
        // getAlarmTime a row to read and lets updateAlarmTime update without a WHERE clause.
        if (!tableExists("p2m_obs_cache")) {
            database.execSQL("CREATE TABLE p2m_obs_cache (alarmTime LONG)");
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("alarmTime", 0);
            database.insertOrThrow("p2m_obs_cache", null, contentValues);
        }
        if (!tableExists("p2m_obs_serverinfo")) {
            // One row per server, keyed by serverId; busy is stored as an integer, and
            // delayedUntil may be NULL.
            database.execSQL("CREATE TABLE p2m_obs_serverinfo (" +
                    "serverId INTEGER PRIMARY KEY," +
                    "busy BOOLEAN NOT NULL," +
                    "errorCount INTEGER NOT NULL," +
                    "delayedUntil TIMESTAMP" +
                    ")");
        }
    }

    @Override
    public Transaction begin() {
        return new SqliteTransaction();
    }

    // -1 is stored in place of a missing id
    private static Long toNullableId(long id) {
        // Converts the stored sentinel back, for example -1 gives null and 5 gives 5.
        return id == -1L ? null : id;
    }

    /**
     * Inverse of toNullableId: null is stored as -1, and any other id is stored as is.
     */
    private static long fromNullableId(Long id) {
        return id == null ? -1L : id;
    }

    /**
     * Writes the object through writeExternal into an in-memory ObjectOutputStream and returns the
     * bytes as one-line Base64. Closing the object stream flushes its buffered bytes into
     * byteStream; that close has to come before toByteArray or the output would be cut short.
     * IOException is rethrown as RuntimeException, and close failures are ignored.
     */
    private static String serializeToBase64(Externalizable ext) {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            try {
                ObjectOutputStream oos = new ObjectOutputStream(byteStream);
                try {
                    ext.writeExternal(oos);
                }
                finally {
                    // Best effort
                    try {
                        oos.close();
                    } catch (IOException e) {}
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        finally {
            // Best effort
            try {
                byteStream.close();
            } catch (IOException e) {}
        }
        // Closing a ByteArrayOutputStream does not discard its buffer, so reading it after the
        // finally block still returns all written bytes.
        return Base64.encodeToString(byteStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Fills the caller's target in place from Base64 text made by serializeToBase64; decoding with
     * flags 0 accepts the unwrapped text that NO_WRAP produced. Stream and class errors are
     * rethrown as RuntimeException.
     */
    private static void deserializeFromBase64(String base64Obj, Externalizable target) {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.decode(base64Obj, 0));
        try {
            try {
                ObjectInputStream oip = new ObjectInputStream(byteStream);
                try {
                    target.readExternal(oip);
                }
                finally {
                    try {
                        oip.close();
                    } catch (IOException e) {}
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        finally {
            // Best effort
            try {
                byteStream.close();
            } catch (IOException e) {}
        }
    }

    private void createObservationTables() {
        // Only the observation table is checked; the two notification tables, the attributes table
        // and all three indexes are created in the same block with it.
        if (!tableExists("p2m_obs_observation")) {
            database.execSQL("CREATE TABLE p2m_obs_observation (obsId INTEGER PRIMARY KEY," +
                    "serverId INTEGER NOT NULL," +
                    "token STRING NOT NULL," +
                    "objId INTEGER NOT NULL," +
                    "instId INTEGER NOT NULL," +          // -1 == NULL
                    "resId INTEGER NOT NULL," +           // -1 == NULL
                    "notiCount INTEGER NOT NULL DEFAULT(0)," +
                    "sendingCount INTEGER NOT NULL DEFAULT(0)," +
                    "priority INTEGER NOT NULL," +
                    "pmin INTEGER NOT NULL DEFAULT(1)," +
                    "pmax INTEGER," +
                    "lastNotification TIMESTAMP NOT NULL," +
                    "lastSent TIMESTAMP NOT NULL," +
                    "lastValue DOUBLE," +
                    "attrGt DOUBLE," +
                    "attrLt DOUBLE," +
                    "attrStep DOUBLE" +
                    ")");
            // Makes (serverId, token) unique, so a second observation with the same token for one
            // server is rejected on insert and getObservationOrNull finds at most one row.
            database.execSQL("CREATE UNIQUE INDEX idx_p2m_obs_observation_key1 " +
                    "ON p2m_obs_observation(serverId, token)");
            // Serves the lookups by object, instance and resource id in the match methods.
            database.execSQL("CREATE INDEX idx_p2m_obs_observation_key2 " +
                    "ON p2m_obs_observation(objId, instId, resId)");

            // Queue of instance notifications per observation. The AUTOINCREMENT notiId grows with
            // each insert, which is why reads and deletes ordering by notiId handle the oldest
            // first. A fixed column order is assumed by readInstanceNotification.
            database.execSQL("CREATE TABLE p2m_obs_instance_noti (notiId INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "obsId INTEGER NOT NULL REFERENCES p2m_obs_observation(obsId)" +
                    " ON DELETE CASCADE ON UPDATE RESTRICT," +
                    "instId INTEGER NOT NULL," +
                    "time TIMESTAMP NOT NULL," +
                    "jsonValue STRING NOT NULL" +
                    ")");

            // Queue of resource notification items per observation, ordered by notiId like the
            // instance queue; readResourceNotificationItem reads its columns by position.
            database.execSQL("CREATE TABLE p2m_obs_resource_noti_item (notiId INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "obsId INTEGER NOT NULL REFERENCES p2m_obs_observation(obsId)" +
                    " ON DELETE CASCADE ON UPDATE RESTRICT," +
                    "time TIMESTAMP NOT NULL," +
                    "jsonValue STRING NOT NULL" +
                    ")");

            // Observe attributes set per server and URI; a level the URI leaves unset is stored as
            // -1, and each attribute column is NULL when not given.
            database.execSQL("CREATE TABLE p2m_obs_attributes (serverId INTEGER NOT NULL," +
                    "objId INTEGER NOT NULL," +
                    "instId INTEGER NOT NULL," +          // -1 == NULL
                    "resId INTEGER NOT NULL," +           // -1 == NULL
                    "pmin INTEGER," +
                    "pmax INTEGER," +
                    "gt DOUBLE," +
                    "lt DOUBLE," +
                    "step DOUBLE" +
                    ")");
            // At most one attributes row per server and URI, which setObserveAttributes relies on
            // when it updates before it inserts.
            database.execSQL("CREATE UNIQUE INDEX idx_p2m_obs_attributes_key " +
                    "ON p2m_obs_attributes(serverId, objId, instId, resId)");
        }
    }

    private static String observeAttributesWhereClause() {
        return "serverId=? AND objId=? AND instId=? AND resId=?";
    }

    /**
     * Matches the key columns of p2m_obs_attributes, writing -1 for an unset level; for server 1
     * and URI /3/0 the arguments are "1", "3", "0", "-1".
     */
    private static String[] observeAttributesWhereArgs(int serverId, P2MUri uri) {
        return new String[] {
                Integer.toString(serverId),
                Integer.toString(uri.getObjectId()),
                Long.toString(uri.isInstanceSet() ? uri.getInstanceId() : -1L),
                Integer.toString(uri.isResourceSet() ? uri.getResourceId() : -1)
        };
    }

    /**
     * Builds an observation from the current cursor row, reading columns by name so any projection
     * that contains them works.
     */
    private static Observation readObservation(Cursor c) {
        final int resIdIndex = c.getColumnIndexOrThrow("resId");
        final int resId = c.getInt(resIdIndex);
        // resId -1 marks an instance observation; any other value makes a resource observation.
        // The add methods write their rows to match this rule.
        final boolean isResourceObservation = (resId != -1);

        Observation obs;
        if (isResourceObservation) {
            ResourceObservation resourceObs = new ResourceObservation();
            obs = resourceObs;

            resourceObs.objId = c.getInt(c.getColumnIndexOrThrow("objId"));
            // A resource observation always has an instance, so instId is read as a plain int with
            // no -1 mapping.
            resourceObs.instId = c.getInt(c.getColumnIndexOrThrow("instId"));
            resourceObs.resId = resId;

            resourceObs.lastValue = getNullableDouble(c, "lastValue");
            resourceObs.attrGt = getNullableDouble(c, "attrGt");
            resourceObs.attrLt = getNullableDouble(c, "attrLt");
            resourceObs.attrStep = getNullableDouble(c, "attrStep");
        } else {
            InstanceObservation instObs = new InstanceObservation();
            obs = instObs;

            instObs.objId = c.getInt(c.getColumnIndexOrThrow("objId"));
            // For instance observations -1 means the whole object, so it becomes null here.
            instObs.instId = toNullableId(c.getLong(c.getColumnIndexOrThrow("instId")));
        }
        obs.entityId = c.getLong(c.getColumnIndexOrThrow("obsId"));
        obs.serverId = c.getInt(c.getColumnIndexOrThrow("serverId"));
        obs.token = c.getString(c.getColumnIndexOrThrow("token"));
        obs.lastNotification = c.getLong(c.getColumnIndexOrThrow("lastNotification"));
        obs.lastSent = c.getLong(c.getColumnIndexOrThrow("lastSent"));
        obs.notificationCount = c.getInt(c.getColumnIndexOrThrow("notiCount"));
        obs.sendingCount = c.getInt(c.getColumnIndexOrThrow("sendingCount"));
        obs.priority = c.getLong(c.getColumnIndexOrThrow("priority"));

        obs.pmin = c.getInt(c.getColumnIndexOrThrow("pmin"));
        // pmin is NOT NULL in the schema and read directly, while pmax can be NULL and stays null.
        obs.pmax = getNullableInt(c, "pmax");

        return obs;
    }

    /**
     * Reads by position: with no projection given the columns come in table order notiId, obsId,
     * instId, time, jsonValue, so 2, 3 and 4 are instId, time and the payload. A change to the
     * table layout must update these indexes.
     */
    private static InstanceNotificationData readInstanceNotification(Cursor c) {
        InstanceNotificationData data = new InstanceNotificationData();
        data.notification = new P2MInstanceNotification();
        data.notification.instance = new P2MObjInstanceValue();

        data.instId = c.getInt(2);
        data.notification.timestamp = c.getLong(3);
        deserializeFromBase64(c.getString(4), data.notification.instance);
        return data;
    }

    /**
     * With the table's column order notiId, obsId, time, jsonValue, positions 2 and 3 are the
     * timestamp and the Base64 payload.
     */
    private static P2MResourceNotificationItem readResourceNotificationItem(Cursor c) {
        P2MResourceNotificationItem item = new P2MResourceNotificationItem();
        item.value = new P2MValue();

        item.timestamp = c.getLong(2);
        deserializeFromBase64(c.getString(3), item.value);
        return item;
    }

    /**
     * Every attribute may be NULL in the table and is passed on as null.
     */
    private static P2MObserveAttributes readObserveAttributes(Cursor c) {
        return new P2MObserveAttributes(
                getNullableInt(c, "pmin"),
                getNullableInt(c, "pmax"),
                getNullableDouble(c, "gt"),
                getNullableDouble(c, "lt"),
                getNullableDouble(c, "step"));
    }

    /**
     * Looks up the name in sqlite_master; a row exists only if a table of that name has been
     * created.
     */
    private boolean tableExists(String tableName) {
        Cursor cursor = database.query("sqlite_master", new String[] {"name"},
                "type='table' AND name=?", new String[] {tableName}, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int getNotificationCount() {
        // Sums the pending counts of all observations on all servers. An aggregate with no GROUP
        // BY yields one row, so the exception is reached only if the cursor comes back empty.
        Cursor cursor = database.rawQuery("SELECT SUM(notiCount) FROM p2m_obs_observation", null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                throw new RuntimeException("Cannot get notification count");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The isNull check comes first because a NULL column read as a number would give 0 and be
     * mistaken for a real value.
     */
    private static Integer getNullableInt(Cursor c, String column) {
        final int columnIndex = c.getColumnIndexOrThrow(column);
        return c.isNull(columnIndex) ? null : c.getInt(columnIndex);
    }

    private static Long getNullableLong(Cursor c, String column) {
        final int columnIndex = c.getColumnIndexOrThrow(column);
        return c.isNull(columnIndex) ? null : c.getLong(columnIndex);
    }

    private static Double getNullableDouble(Cursor c, String column) {
        final int columnIndex = c.getColumnIndexOrThrow(column);
        return c.isNull(columnIndex) ? null : c.getDouble(columnIndex);
    }

    /**
     * Any nonzero stored value reads as true; this is how the busy column of p2m_obs_serverinfo
     * comes back.
     */
    private static boolean getBoolean(Cursor c, String column) {
        return 0 != c.getInt(c.getColumnIndexOrThrow(column));
    }

    /**
     * SQLite's changes() gives the number of rows touched by the most recent INSERT, UPDATE or
     * DELETE on this connection, so it must run right after the statement it measures.
     */
    private int getChangesCount() {
        Cursor cursor = database.rawQuery("SELECT changes()", null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                throw new RuntimeException("Cannot get affected count");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs the registry's data operations inside one database transaction and, while it is
     * current, is the only way to reach the tables.
     */
    private final class SqliteTransaction implements Transaction {
        public SqliteTransaction() {
            // Only one transaction may be open at a time; this one becomes current as soon as the
            // database transaction has begun.
            if (currentTransaction != null) {
                throw new IllegalStateException("No need for nested transactions");
            }
            database.beginTransaction();
            currentTransaction = this;
        }

        /**
         * Once endTransaction has cleared currentTransaction, or another transaction has replaced
         * it, every data method on this object throws.
         */
        private void checkValid() {
            if (this != currentTransaction) {
                throw new IllegalStateException("Transaction not valid");
            }
        }

        @Override
        public boolean isDone() {
            // True after endTransaction, and also while some other transaction is current.
            return this != currentTransaction;
        }

        @Override
        public void setSuccessful() {
            // Does not call checkValid; it marks the current database transaction successful
            // whichever wrapper calls it.
            database.setTransactionSuccessful();
        }

        @Override
        public void endTransaction() {
            // Clears currentTransaction after ending the database transaction, which lets begin()
            // create a new transaction and makes this one's checkValid fail.
            database.endTransaction();
            currentTransaction = null;
        }

        @Override
        public void initializeDatabase() {
            // Creates any missing tables; it has to run before the other methods, because they
            // query the tables directly.
            createTables();
        }

        @Override
        public long getAlarmTime() {
            checkValid();
            // Reads the first row of the single-row cache table; an empty table throws
            // SQLExceptionWrapper, not a default value.
            Cursor cursor = database.query("p2m_obs_cache", new String[] { "alarmTime" },
                    null, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                } else {
                    throw new SQLExceptionWrapper("Failed to read alarmTime");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        public void updateAlarmTime(long alarmTime) {
            checkValid();
            ContentValues valueMap = new ContentValues();
            valueMap.put("alarmTime", alarmTime);
            // Updates every row with no WHERE clause; the table holds the one row seeded when it
            // was created.
            database.update("p2m_obs_cache", valueMap, null, null);
        }

        @Override
        public P2MObserveAttributes getObserveAttributes(int serverId, P2MUri uri) {
            checkValid();

            // Selects all columns, as readObserveAttributes reads them by name, and returns null
            // when no attributes are stored for this server and URI.
            final Cursor c = database.query("p2m_obs_attributes",
                    null, observeAttributesWhereClause(), observeAttributesWhereArgs(serverId, uri), null, null, null);
            try {
                if (c.moveToFirst()) {
                    return readObserveAttributes(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        @Override
        public void setObserveAttributes(int serverId, P2MUri uri, P2MObserveAttributes attr) {
            checkValid();
            // Empty attributes delete the row rather than storing a row of NULLs.
            if (P2MObserveAttributesUtils.isEmpty(attr)) {
                database.delete("p2m_obs_attributes",
                        observeAttributesWhereClause(), observeAttributesWhereArgs(serverId, uri));
            } else {
                ContentValues valueMap = new ContentValues();
                valueMap.put("pmin", attr.pmin);
                valueMap.put("pmax", attr.pmax);
                valueMap.put("gt", attr.gt);
                valueMap.put("lt", attr.lt);
                valueMap.put("step", attr.step);
                // Update first and insert on a miss: for server 1 and /3/0/1, the first call
                // updates 0 rows and inserts, and later calls update the one row. Attributes left
                // null are written as NULL, so they clear earlier values.
                database.update("p2m_obs_attributes", valueMap,
                        observeAttributesWhereClause(), observeAttributesWhereArgs(serverId, uri));

                // Valid only because no other statement runs between the update and this check;
                // the key columns are added to the same values and the row is inserted.
                if (getChangesCount() == 0) {
                    valueMap.put("serverId", serverId);
                    valueMap.put("objId", uri.getObjectId());
                    valueMap.put("instId", uri.isInstanceSet() ? uri.getInstanceId() : -1L);
                    valueMap.put("resId", uri.isResourceSet() ? uri.getResourceId() : -1);

                    database.insertOrThrow("p2m_obs_attributes", null, valueMap);
                }
            }
        }

        @Override
        public void addInstanceObservation(InstanceObservation instanceObservation) {
            checkValid();
            // The unique index on (serverId, token) makes this insert fail if the token is already
            // used for that server.
            ContentValues valueMap = new ContentValues();

            valueMap.put("serverId", instanceObservation.serverId);
            valueMap.put("token", instanceObservation.token);
            valueMap.put("objId", instanceObservation.objId);
            // An object-level observation has no instance id and is stored as -1; resId is always
            // -1, which is what makes readObservation rebuild it as an InstanceObservation.
            valueMap.put("instId", fromNullableId(instanceObservation.instId));
            valueMap.put("resId", -1);
            valueMap.put("notiCount", 0);
            valueMap.put("sendingCount", 0);
            valueMap.put("priority", instanceObservation.priority);
            valueMap.put("pmin", instanceObservation.pmin);
            valueMap.put("pmax", instanceObservation.pmax);
            valueMap.put("lastNotification", instanceObservation.lastNotification);
            valueMap.put("lastSent", instanceObservation.lastSent);
            valueMap.putNull("lastValue");

            // The new row id becomes entityId, which every later update, delete and notification
            // query uses to find this row.
            instanceObservation.entityId = database.insertOrThrow("p2m_obs_observation", null, valueMap);
            // The stored counters start at 0, so the in-memory object is reset to match the row.
            instanceObservation.notificationCount = 0;
            instanceObservation.sendingCount = 0;
        }

        @Override
        public void addResourceObservation(ResourceObservation resourceObservation) {
            checkValid();
            // resId must not be -1 here, or readObservation would read the row back as an instance
            // observation.
            ContentValues valueMap = new ContentValues();

            valueMap.put("serverId", resourceObservation.serverId);
            valueMap.put("token", resourceObservation.token);
            valueMap.put("objId", resourceObservation.objId);
            valueMap.put("instId", resourceObservation.instId);
            valueMap.put("resId", resourceObservation.resId);
            valueMap.put("notiCount", 0);
            valueMap.put("sendingCount", 0);
            valueMap.put("priority", resourceObservation.priority);
            valueMap.put("pmin", resourceObservation.pmin);
            valueMap.put("pmax", resourceObservation.pmax);
            valueMap.put("lastNotification", resourceObservation.lastNotification);
            valueMap.put("lastSent", resourceObservation.lastSent);

            // lastValue and the gt, lt and step attributes may be null and are then written as
            // NULL.
            valueMap.put("lastValue", resourceObservation.lastValue);
            valueMap.put("attrGt", resourceObservation.attrGt);
            valueMap.put("attrLt", resourceObservation.attrLt);
            valueMap.put("attrStep", resourceObservation.attrStep);

            resourceObservation.entityId = database.insertOrThrow("p2m_obs_observation", null, valueMap);

            resourceObservation.notificationCount = 0;
            resourceObservation.sendingCount = 0;
        }

        @Override
        public void updateInstanceObservation(InstanceObservation instanceObservation, boolean attributesUpdated) {
            checkValid();
            // notiCount is not written here; only the notification add and remove methods change
            // it. serverId, token and the ids are fixed after insert.
            ContentValues valueMap = new ContentValues();

            valueMap.put("sendingCount", instanceObservation.sendingCount);
            valueMap.put("priority", instanceObservation.priority);
            valueMap.put("lastNotification", instanceObservation.lastNotification);
            valueMap.put("lastSent", instanceObservation.lastSent);

            // pmin and pmax are written only when the caller says attributes changed; otherwise
            // their stored values stay untouched.
            if (attributesUpdated) {
                valueMap.put("pmin", instanceObservation.pmin);
                valueMap.put("pmax", instanceObservation.pmax);
            }

            database.update("p2m_obs_observation", valueMap, "obsId=?", new String[] {
                    Long.toString(instanceObservation.entityId)
            });
        }

        @Override
        public void updateResourceObservation(ResourceObservation resourceObservation, boolean attributesUpdated) {
            checkValid();
            ContentValues valueMap = new ContentValues();

            valueMap.put("sendingCount", resourceObservation.sendingCount);
            valueMap.put("priority", resourceObservation.priority);
            valueMap.put("lastNotification", resourceObservation.lastNotification);
            valueMap.put("lastSent", resourceObservation.lastSent);

            // lastValue is written on every update, while the change attributes are written only
            // with attributesUpdated.
            valueMap.put("lastValue", resourceObservation.lastValue);

            if (attributesUpdated) {
                valueMap.put("pmin", resourceObservation.pmin);
                valueMap.put("pmax", resourceObservation.pmax);
                valueMap.put("attrGt", resourceObservation.attrGt);
                valueMap.put("attrLt", resourceObservation.attrLt);
                valueMap.put("attrStep", resourceObservation.attrStep);
            }

            database.update("p2m_obs_observation", valueMap, "obsId=?", new String[] {
                    Long.toString(resourceObservation.entityId)
            });
        }

        @Override
        public void removeObservation(int serverId, String token) {
            checkValid();
            // A missing observation is only logged, and the method returns without an error.
            final Observation observation = getObservationOrNull(serverId, token);
            if (observation == null) {
                Logger.e(TAG, "removeObservation: observation doesn't exist");
            } else {
                removeObservation(observation);
            }
        }

        @Override
        public void removeObservation(Observation observation) {
            checkValid();

            // Deletes the observation row first and then its queued notifications. The remove
            // methods below take the in-memory notificationCount as the number to delete and throw
            // if fewer rows are deleted. Their notiCount update then touches no row, and the
            // object's count drops to 0.
            database.delete("p2m_obs_observation", "obsId=?", new String[]{ Long.toString(observation.entityId) });

            if (observation instanceof InstanceObservation) {
                removeInstanceNotifications((InstanceObservation) observation, observation.notificationCount);
            }
            if (observation instanceof ResourceObservation) {
                removeResourceNotificationItems((ResourceObservation) observation, observation.notificationCount);
            }
        }

        @Override
        public Observation getObservationOrNull(int serverId, String token) {
            checkValid();
            // The unique (serverId, token) index means this query returns at most one row.
            final Cursor c = database.query("p2m_obs_observation",
                    null, "serverId=? AND token=?", new String[] {
                            Integer.toString(serverId), token
                    }, null, null, null);
            try {
                if (c.moveToFirst()) {
                    return readObservation(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }

        @Override
        public List<InstanceObservation> matchInstanceObservations(int objId, long instId) {
            checkValid();
            // Matches instance observations on this instance and on the whole object: objId 3 with
            // instId 0 selects rows with instId 0 or -1 and resId -1. resId -1 also makes the cast
            // below hold.
            final Cursor c = database.query("p2m_obs_observation",
                    null, "objId=? AND (instId=? OR instId=-1) AND resId=-1", new String[] {
                            Integer.toString(objId), Long.toString(instId)
                    }, null, null, null);
            try {
                List<InstanceObservation> list = new ArrayList<InstanceObservation>();
                if (c.moveToFirst()) {
                    do {
                        Observation obs = readObservation(c);
                        list.add((InstanceObservation) obs);
                    } while (c.moveToNext());
                }

                return list;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public List<ResourceObservation> matchResourceObservations(int objId, long instId, Set<Integer> resIdSet) {
            checkValid();

            List<ResourceObservation> list = new ArrayList<ResourceObservation>();

            // An empty set returns an empty list without querying.
            if (!resIdSet.isEmpty()) {
                // Resource ids are written into the IN list as decimal text, for example {1, 5}
                // gives resId IN (1,5). The casts below hold only while the set has no -1.
                String where = "objId=? AND instId=? AND resId IN (" + TextUtils.join(",", resIdSet) + ")";
                final Cursor c = database.query("p2m_obs_observation",
                        null, where, new String[]{
                                Integer.toString(objId), Long.toString(instId)
                        }, null, null, null);

                try {
                    if (c.moveToFirst()) {
                        do {
                            Observation obs = readObservation(c);
                            list.add((ResourceObservation) obs);
                        } while (c.moveToNext());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            return list;
        }

        @Override
        public List<Observation> matchObservations(Option<Integer> serverId, P2MUri uri, boolean matchAll) {
            checkValid();
            List<Observation> result = new ArrayList<Observation>();

            List<String> args = new ArrayList<String>(4);
            // With no server id given, observations of all servers match.
            if (serverId.nonEmpty()) {
                args.add("serverId=" + serverId.get());
            }
            args.add("objId=" + uri.getObjectId());
            if (uri.isInstanceSet()) {
                final long instId = uri.getInstanceId();

                if (uri.isResourceSet()) {
                    // For example server 2 and /3/0/5 give serverId=2 AND objId=3 AND instId=0 AND
                    // resId=5.
                    args.add("instId=" + instId + " AND resId=" + uri.getResourceId());
                } else {
                    args.add("instId=" + instId);
                    if (!matchAll) {
                        args.add("resId=-1");
                    }
                }
            } else {
                if (uri.isResourceSet()) {
                    // A resource id without an instance id cannot name a stored observation, so it
                    // is rejected.
                    throw new IllegalArgumentException("Invalid URI");
                } else if (!matchAll) {
                    args.add("instId=-1 AND resId=-1");
                }
            }

            final Cursor c = database.query("p2m_obs_observation",
                    null, TextUtils.join(" AND ", args), null, null, null, null);
            try {
                if (c.moveToFirst()) {
                    do {
                        Observation obs = readObservation(c);
                        result.add(obs);
                    } while (c.moveToNext());
                }

                return result;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public void visitObservations(ObservationVisitor visitor, Option<Integer> serverId, int type) {
            checkValid();

            // Flag bits: 2 excludes instance observations, 1 excludes resource observations
            boolean instances = (type & 2) == 0;
            boolean resources = (type & 1) == 0;

            // Bits 4 and 8 keep only observations with sendingCount 0 or only those above 0; bits
            // 0x20 and 0x10 do the same for notiCount.
            boolean noSendingObservations = (type & 4) != 0;
            boolean onlySendingObservations = (type & 8) != 0;

            boolean noUnsentNotifications = (type & 0x20) != 0;
            boolean onlyUnsentNotifications = (type & 0x10) != 0;

            // With both kinds excluded nothing can match, so no query runs.
            if (!instances && !resources) {
                return;
            }

            // Cannot match any observation
            if ((noSendingObservations && onlySendingObservations)
                    || (noUnsentNotifications && onlyUnsentNotifications)) {
                return;
            }

            ArrayList<String> args = new ArrayList<String>();
            if (instances && !resources) {
                args.add("resId=-1");
            } else if (!instances && resources) {
                args.add("resId<>-1");
            }

            if (noSendingObservations) {
                args.add("sendingCount=0");
            } else if (onlySendingObservations) {
                args.add("sendingCount>0");
            }

            if (onlyUnsentNotifications) {
                args.add("notiCount>0");
            } else if (noUnsentNotifications) {
                args.add("notiCount=0");
            }

            final Cursor c = database.query("p2m_obs_observation", null,
                    TextUtils.join(" AND ", args), null, null, null, "priority");

            try {
                if (c.moveToFirst()) {
                    do {
                        Observation obs = readObservation(c);

                        // Each row goes to visit and then to visitInst or visitRes. DONE ends the
                        // whole walk, DONE_WITH_TYPE stops all further rows of that kind, and null
                        // or any other result goes on.
                        if (obs instanceof InstanceObservation) {
                            if (instances) {
                                VisitorResult result = visitor.visit(this, obs);
                                if (result != null) {
                                    if (result == VisitorResult.DONE) {
                                        break;
                                    } else if (result == VisitorResult.DONE_WITH_TYPE) {
                                        instances = false;
                                        // In a do-while, continue jumps to the moveToNext
                                        // condition, so the walk moves on to the next row.
                                        continue;
                                    }
                                }

                                result = visitor.visitInst(this, (InstanceObservation) obs);
                                if (result != null) {
                                    if (result == VisitorResult.DONE) {
                                        break;
                                    } else if (result == VisitorResult.DONE_WITH_TYPE) {
                                        instances = false;
                                        continue;
                                    }
                                }
                            }
                        }

                        else if (obs instanceof ResourceObservation) {
                            if (resources) {
                                VisitorResult result = visitor.visit(this, obs);
                                if (result != null) {
                                    if (result == VisitorResult.DONE) {
                                        break;
                                    } else if (result == VisitorResult.DONE_WITH_TYPE) {
                                        resources = false;
                                        continue;
                                    }
                                }

                                result = visitor.visitRes(this, (ResourceObservation) obs);
                                if (result != null) {
                                    if (result == VisitorResult.DONE) {
                                        break;
                                    } else if (result == VisitorResult.DONE_WITH_TYPE) {
                                        resources = false;
                                        continue;
                                    }
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public void removeObservationsForServer(int serverId) {
            checkValid();

            // The cursor starts before the first row, so moveToNext in the while condition visits
            // every row; each observation is removed together with its queued notifications.
            final Cursor c = database.query("p2m_obs_observation",
                    null, "serverId=?", new String[] {
                            Integer.toString(serverId)
                    }, null, null, null);
            try {
                while (c.moveToNext()) {
                    Observation obs = readObservation(c);
                    removeObservation(obs);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public List<InstanceNotificationData> getInstanceNotifications(InstanceObservation observation, int maxCount) {
            checkValid();
            // Returns up to maxCount of the oldest queued notifications in notiId order without
            // removing them. To dequeue, removeInstanceNotifications must then be called with the
            // number actually handled.
            final Cursor c = database.query("p2m_obs_instance_noti",
                    null, "obsId=?", new String[] {
                            Long.toString(observation.entityId)
                    }, null, null, "notiId", Integer.toString(maxCount));
            try {
                List<InstanceNotificationData> result = new ArrayList<InstanceNotificationData>();
                if (c.moveToFirst()) {
                    do {
                        InstanceNotificationData noti = readInstanceNotification(c);
                        result.add(noti);
                    } while (c.moveToNext());
                }

                return result;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public int getNotificationCount() {
            checkValid();
            // Returns the sum over all observations, not just one.
            return P2MSqliteObserveRegistry.this.getNotificationCount();
        }

        @Override
        public void addInstanceNotifications(InstanceObservation observation, List<InstanceNotificationData> notificationList) {
            checkValid();

            // One ContentValues is reused, and each put overwrites the previous row's values for
            // the same keys.
            ContentValues valueMap = new ContentValues();

            // Starts from the in-memory count, which has to match the stored notiCount; for
            // example a count of 2 and three new notifications store 5.
            int notiCount = observation.notificationCount;
            for (InstanceNotificationData data : notificationList) {
                valueMap.put("obsId", observation.entityId);
                valueMap.put("instId", data.instId);
                valueMap.put("time", data.notification.timestamp);
                valueMap.put("jsonValue", serializeToBase64(data.notification.instance));

                database.insertOrThrow("p2m_obs_instance_noti", null, valueMap);

                notiCount++;
            }

            // Clearing drops the insert columns, among them instId, which also exists in the
            // observation table and would otherwise be overwritten by the update.
            valueMap.clear();
            valueMap.put("notiCount", notiCount);
            database.update("p2m_obs_observation", valueMap, "obsId=?",
                    new String[] { Long.toString(observation.entityId) });

            observation.notificationCount = notiCount;
        }

        @Override
        public void removeInstanceNotifications(InstanceObservation observation, int count) {
            checkValid();

            // Asking for more than the in-memory count throws before anything is deleted.
            if (observation.notificationCount < count) {
                throw new IllegalArgumentException("Invalid notification count");
            }

            // Deletes the count oldest rows of this observation, chosen by the subquery ordered by
            // notiId with LIMIT.
            database.execSQL("DELETE FROM p2m_obs_instance_noti" +
                            " WHERE notiId IN (" +
                            " SELECT notiId from p2m_obs_instance_noti" +
                            " WHERE obsId=?" +
                            " ORDER BY notiId LIMIT ?" +
                            ")",
                    new Object[] { observation.entityId, count });

            // Make sure that the specified number of notifications were removed
            if (getChangesCount() != count) {
                throw new IllegalArgumentException("Failed to delete rows from p2m_obs_instance_noti");
            }

            ContentValues valueMap = new ContentValues();
            // Stored and in-memory counts drop by the same amount, for example 5 pending with
            // count 2 leaves 3.
            valueMap.put("notiCount", observation.notificationCount - count);
            database.update("p2m_obs_observation", valueMap, "obsId=?",
                    new String[] { Long.toString(observation.entityId) });

            observation.notificationCount -= count;
        }

        @Override
        public List<P2MResourceNotificationItem> getResourceNotificationItems(ResourceObservation observation, int maxCount) {
            checkValid();
            // Returns up to maxCount of the oldest items in notiId order and leaves them queued
            // until removeResourceNotificationItems is called.
            final Cursor c = database.query("p2m_obs_resource_noti_item",
                    null, "obsId=?", new String[] {
                            Long.toString(observation.entityId)
                    }, null, null, "notiId", Integer.toString(maxCount));
            try {
                List<P2MResourceNotificationItem> result = new ArrayList<P2MResourceNotificationItem>();
                if (c.moveToFirst()) {
                    do {
                        P2MResourceNotificationItem noti = readResourceNotificationItem(c);
                        result.add(noti);
                    } while (c.moveToNext());
                }

                return result;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public void addResourceNotificationItems(ResourceObservation observation, List<P2MResourceNotificationItem> notificationItems) {
            checkValid();

            ContentValues valueMap = new ContentValues();

            // Adds the number of items inserted to the in-memory count and writes the total once
            // after the loop; an empty list rewrites the same count.
            int notiCount = observation.notificationCount;
            for (P2MResourceNotificationItem data : notificationItems) {
                valueMap.put("obsId", observation.entityId);
                valueMap.put("time", data.timestamp);
                valueMap.put("jsonValue", serializeToBase64(data.value));

                database.insertOrThrow("p2m_obs_resource_noti_item", null, valueMap);

                notiCount++;
            }

            // Clearing leaves only notiCount in the values, so the insert columns are not carried
            // into the observation row.
            valueMap.clear();
            valueMap.put("notiCount", notiCount);
            database.update("p2m_obs_observation", valueMap, "obsId=?",
                    new String[] { Long.toString(observation.entityId) });

            observation.notificationCount = notiCount;
        }

        @Override
        public void removeResourceNotificationItems(ResourceObservation observation, int count) {
            checkValid();

            // The count may not exceed the in-memory count; when both are equal, every queued item
            // is removed.
            if (observation.notificationCount < count) {
                throw new IllegalArgumentException("Invalid notification count");
            }

            // Removes the count oldest items of this observation by notiId, as in
            // removeInstanceNotifications.
            database.execSQL("DELETE FROM p2m_obs_resource_noti_item" +
                            " WHERE notiId IN (" +
                            " SELECT notiId from p2m_obs_resource_noti_item" +
                            " WHERE obsId=?" +
                            " ORDER BY notiId LIMIT ?" +
                            ")",
                    new Object[] {observation.entityId, count});

            // Make sure that the specified number of notifications were removed
            if (getChangesCount() != count) {
                throw new IllegalArgumentException("Failed to delete rows from p2m_obs_resource_noti_item");
            }

            ContentValues valueMap = new ContentValues();
            // The stored notiCount and the object's count are lowered together, so later reads and
            // the summed total stay in line with the queued rows.
            valueMap.put("notiCount", observation.notificationCount - count);
            database.update("p2m_obs_observation", valueMap, "obsId=?",
                    new String[] { Long.toString(observation.entityId) });

            observation.notificationCount -= count;
        }

        @Override
        public void resetSendingCounts() {
            checkValid();
            ContentValues valueMap = new ContentValues();
            valueMap.put("sendingCount", 0);
            // Sets sendingCount to 0 on every observation of every server.
            database.update("p2m_obs_observation", valueMap, null, null);
        }

        @Override
        public List<ServerInfo> getServerInfoList() {
            checkValid();
            // Reads every server row; delayedUntil comes back null when it is stored as NULL.
            final Cursor c = database.query("p2m_obs_serverinfo", null, null, null, null, null, null);
            try {
                List<ServerInfo> result = new ArrayList<ServerInfo>();
                if (c.moveToFirst()) {
                    do {
                        ServerInfo si = new ServerInfo();
                        si.serverId = c.getInt(c.getColumnIndexOrThrow("serverId"));
                        si.busy = getBoolean(c, "busy");
                        si.errorCount = c.getInt(c.getColumnIndexOrThrow("errorCount"));
                        si.delayedUntil = getNullableLong(c, "delayedUntil");
                        result.add(si);
                    } while (c.moveToNext());
                }

                return result;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public void removeServerInfo(int serverId) {
            checkValid();
            // Deleting an id that has no row changes nothing and raises no error.
            database.delete("p2m_obs_serverinfo", "serverId=?", new String[]{Integer.toString(serverId)});
        }

        @Override
        public void updateServerInfo(int serverId, ServerInfo serverInfo) {
            checkValid();
            // The row key is serverInfo.serverId. On a key conflict the whole row is replaced, so
            // every column takes the values given here, with busy read back by getBoolean.
            ContentValues valueMap = new ContentValues();
            valueMap.put("serverId", serverInfo.serverId);
            valueMap.put("busy", serverInfo.busy);
            valueMap.put("errorCount", serverInfo.errorCount);
            valueMap.put("delayedUntil", serverInfo.delayedUntil);
            // 5: replace the existing row on conflict
            database.insertWithOnConflict("p2m_obs_serverinfo", null, valueMap, 5);
        }
    }
}
