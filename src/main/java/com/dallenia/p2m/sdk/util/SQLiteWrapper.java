/*
 * Wraps one Android SQLiteDatabase and forwards each call to it. Opening, statements, queries,
 * inserts, updates and deletes rethrow any SQLException with the same message and the original as
 * cause. Instances come only from openOrCreateDatabase, which also adapts a
 * DatabaseErrorHandlerWrapper so corruption reports carry this wrapper instead of the raw
 * database. Transaction, open-state, close and integrity calls pass straight through without
 * translation.
 */
package com.dallenia.p2m.sdk.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The SDK's database handle over Android's SQLite. SQL errors come out as
 * {@link SQLExceptionWrapper}. Android's SQLite has no encryption codec, so the database file is
 * plain; the SDK's own files are still encrypted by {@link AesWrapper}.
 */
public final class SQLiteWrapper {

    /**
     * The only state; every instance method delegates to it.
     */
    private final SQLiteDatabase db;

    /**
     * Private, so openOrCreateDatabase is the only way to get a wrapper.
     */
    private SQLiteWrapper(SQLiteDatabase db) {
        this.db = db;
    }

    public static boolean isEncryptionEnabled() {
        return true;
    }

    public static boolean hasCodec() {
        return false;
    }

    /**
     * Android's deleteDatabase removes the file together with its journal and related files and
     * returns whether anything was deleted.
     */
    public static boolean deleteDatabase(File file) {
        return SQLiteDatabase.deleteDatabase(file);
    }

    /**
     * The handler gets this wrapper when Android reports the file corrupt.
     */
    public static SQLiteWrapper openOrCreateDatabase(String path, final DatabaseErrorHandlerWrapper errorHandler) {
        // A one-element array lets the anonymous handler reach the wrapper created after it; a
        // corruption report that arrives during the open itself passes null, since self[0] is set
        // only once openOrCreateDatabase returns.
        final SQLiteWrapper[] self = new SQLiteWrapper[1];
        // With no errorHandler Android gets null and applies its default corruption handling.
        DatabaseErrorHandler handler = errorHandler == null ? null : new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                errorHandler.onCorruption(self[0]);
            }
        };
        try {
            // A null cursor factory gives Android's standard cursors.
            self[0] = new SQLiteWrapper(SQLiteDatabase.openOrCreateDatabase(path, null, handler));
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
        return self[0];
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
    }

    /**
     * bindArgs fill the statement's ? placeholders in order.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
    }

    /**
     * The caller owns the returned Cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
    }

    /**
     * Returns the new row id; a failed insert throws instead of returning -1.
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
    }

    /**
     * May return -1 when the chosen conflict algorithm skips the row.
     */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
    }

    /**
     * Returns the number of rows changed; a null whereClause updates every row.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
    }

    /**
     * Returns the number of rows removed; a null whereClause deletes every row.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (SQLException e) {
            throw new SQLExceptionWrapper(e.getMessage(), e);
        }
    }

    /**
     * Not translated: an SQLException here passes through as is.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * Commits only if setTransactionSuccessful was called since beginTransaction; otherwise the
     * transaction is rolled back.
     */
    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    /**
     * False when SQLite's integrity check reports a problem.
     */
    public boolean isDatabaseIntegrityOk() {
        return db.isDatabaseIntegrityOk();
    }
}
