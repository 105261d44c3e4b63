/*
 * Keeps one row of QoS measurement per SSID and measurement type in its own SQLite database,
 * opened through a private SQLiteOpenHelper. Callers construct the object, call open to get a
 * writable handle, add, remove or read rows, and finally call close. Every data method uses the db
 * field that open sets, so calling one before open throws NullPointerException. Rows go in as a
 * QoSItem or as separate fields, and come back through getCursor plus getItem. Along the way enums
 * are converted by name, the score flag to and from an integer, and the timestamp through a fixed
 * text format.
 */
package com.dallenia.nwd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MNDTableQoSMetrics {

    /**
     * Schema version handed to the helper; TABLE_NAME also serves as the database file name in the
     * constructor.
     */
    public static final int VERSION = 1;
    public static final String TABLE_NAME = "QRtable";

    public static final String SSID = "ssid";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String TIMESTAMP = "timestamp";
    public static final String REPUTATION_SCORE = "score";
    public static final String MEASURED_TYPE = "measuredtype";
    public static final String MEASURED_VALUE = "measuredvalue";
    public static final String UNIT = "unit";

    /**
     * Stored by constant name, for example "LATENCY", and read back with valueOf. Renaming a
     * constant makes rows written under the old name fail to load with IllegalArgumentException.
     */
    public enum MEASUREMENT_TYPE {
        DNS, DHCP, THROUGHPUT, LATENCY
    };

    public enum MEASUREMENT_UNIT {
        NONE, KBYTES, MILLISECS
    };

    /**
     * Timestamps are stored as text at one-second resolution, so milliseconds are dropped on the
     * round trip. A new formatter is built per call because a SimpleDateFormat instance is not
     * thread-safe to share.
     */
    public static SimpleDateFormat storedTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    private class MNDTableQoSMetricsHelper extends SQLiteOpenHelper implements BaseColumns {
        public MNDTableQoSMetricsHelper(Context context,
                                        String name,
                                        SQLiteDatabase.CursorFactory factory,
                                        int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite primary key with ON CONFLICT REPLACE makes a second insert for the
            // same ssid and measuredtype overwrite the earlier row. A new LATENCY value for one
            // network therefore replaces the old one rather than adding history.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + SSID + " TEXT,"
                    + LATITUDE + " REAL,"
                    + LONGITUDE + " REAL,"
                    + TIMESTAMP + " TEXT,"
                    + REPUTATION_SCORE + " INTEGER,"
                    + MEASURED_TYPE + " TEXT,"
                    + MEASURED_VALUE + " REAL,"
                    + UNIT + " TEXT,"
                    + "PRIMARY KEY (" + SSID + ", " + MEASURED_TYPE + ") ON CONFLICT REPLACE"
                    + ");"
            );
        }

        /**
         * Empty, so raising VERSION leaves an existing table with its old columns.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {};
    }

    private SQLiteDatabase db;
    private MNDTableQoSMetricsHelper dbHelper;

    public MNDTableQoSMetrics(Context context) {
        dbHelper = new MNDTableQoSMetricsHelper(context,
                TABLE_NAME,
                null,
                VERSION);
    }

    /**
     * Must run before any other data method. getWritableDatabase may create the database, which
     * runs onCreate, and throws if the database cannot be opened.
     */
    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        db.close();
        dbHelper.close();
    }

    /**
     * The timestamp is not a parameter but the current time at insert. The boolean score lands in
     * the INTEGER column as 1 or 0.
     */
    public void addQoSMetric(String ssid,
                             double latitude, double longitude,
                             boolean reputation_score,
                             MEASUREMENT_TYPE measured_type, double measured_value, MEASUREMENT_UNIT unit) {
        ContentValues values = new ContentValues();

        values.put(SSID, ssid);
        values.put(LATITUDE, latitude);
        values.put(LONGITUDE, longitude);
        values.put(TIMESTAMP, storedTimeFormat().format(new Date()));
        values.put(REPUTATION_SCORE, reputation_score);
        values.put(MEASURED_TYPE, measured_type.toString());
        values.put(MEASURED_VALUE, measured_value);
        values.put(UNIT, unit.toString());

        db.insert(TABLE_NAME, null, values);
    }

    public void addQoSMetric(final QoSItem item) {
        addQoSMetric(item.getSSID(),
                item.getLatitude(), item.getLongitude(),
                item.getScore(),
                item.getMeasuredType(), item.getMeasuredValue(), item.getUnit());
    }

    /**
     * Deletes by the (ssid, measuredtype) key only, one delete per item; location, value and other
     * fields of the items play no part. The argument array is reused and refilled for each item.
     */
    public void removeQoSMetric(final QoSItem[] items) {
        String where = SSID+"=? AND "+MEASURED_TYPE+"=?";
        String[] whereargs = new String[]{"", ""};
        for (QoSItem item : items) {
            whereargs[0] = item.getSSID();
            whereargs[1] = item.getMeasuredType().toString();
            db.delete(TABLE_NAME, where, whereargs);
        }
    }

    public void removeAll() {
        db.execSQL("delete from " + TABLE_NAME);
    }

    /**
     * Returns the cursor already moved to its first row. On an empty result there is no current
     * row, so check getCount or isAfterLast before calling getItem; the caller must close the
     * cursor.
     */
    public Cursor getCursor(String selection,
                            String[] selectionargs,
                            String groupby,
                            String having,
                            String orderby) {
        Cursor c = db.query(TABLE_NAME,
                null,
                selection,
                selectionargs,
                groupby,
                having,
                orderby);
        c.moveToFirst();
        return c;
    }

    public Cursor getCursor() {
        Cursor c = db.query(TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null);
        c.moveToFirst();
        return c;
    }

    /**
     * Builds an item from the cursor's current row. score is true for any stored integer above
     * zero. ParseException comes from a timestamp not in storedTimeFormat, and valueOf throws for
     * an unknown type or unit name.
     */
    public QoSItem getItem(final Cursor c) throws ParseException {
        return new QoSItem()
                .setSSID(c.getString(c.getColumnIndex(SSID)))
                .setLatitude(c.getDouble(c.getColumnIndex(LATITUDE)))
                .setLongitude(c.getDouble(c.getColumnIndex(LONGITUDE)))
                .setScore(c.getInt(c.getColumnIndex(REPUTATION_SCORE)) > 0)
                .setMeasuredType(MEASUREMENT_TYPE.valueOf(c.getString(c.getColumnIndex(MEASURED_TYPE))))
                .setMeasuredValue(c.getDouble(c.getColumnIndex(MEASURED_VALUE)))
                .setUnit(MEASUREMENT_UNIT.valueOf(c.getString(c.getColumnIndex(UNIT))))
                .setTimestamp(storedTimeFormat().parse(c.getString(c.getColumnIndex(TIMESTAMP))));
    }

    /**
     * Setters return this so a row can be assembled in one chained expression, as getItem does.
     */
    public static final class QoSItem {
        private String SSID;
        private double latitude, longitude;
        private Date timestamp;
        private boolean score;
        private MEASUREMENT_TYPE measured_type;
        private MEASUREMENT_UNIT unit;
        private double measured_value;

        public String getSSID() {
            return SSID;
        }

        public QoSItem setSSID(String sSID) {
            SSID = sSID;
            return this;
        }

        public double getLongitude() {
            return longitude;
        }

        public QoSItem setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public double getLatitude() {
            return latitude;
        }

        public QoSItem setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public QoSItem setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public boolean getScore() {
            return score;
        }

        public QoSItem setScore(boolean score) {
            this.score = score;
            return this;
        }

        public MEASUREMENT_TYPE getMeasuredType() {
            return measured_type;
        }

        public QoSItem setMeasuredType(MEASUREMENT_TYPE measured_type) {
            this.measured_type = measured_type;
            return this;
        }

        public double getMeasuredValue() {
            return measured_value;
        }

        public QoSItem setMeasuredValue(double measured_value) {
            this.measured_value = measured_value;
            return this;
        }


        public MEASUREMENT_UNIT getUnit() {
            return unit;
        }

        public QoSItem setUnit(MEASUREMENT_UNIT unit) {
            this.unit = unit;
            return this;
        }

        /**
         * Two items are equal when every field except the timestamp matches, so the same reading
         * stored at different times compares equal. Both SSIDs must be non-null because compareTo
         * is called with them.
         */
        public boolean equals(Object obj) {
            if (obj != null && obj.getClass() == getClass())
                return (((QoSItem) obj).getSSID().compareTo(getSSID()) == 0) &&
                        (((QoSItem) obj).getLongitude() == getLongitude()) &&
                        (((QoSItem) obj).getLatitude() == getLatitude()) &&
                        (((QoSItem) obj).getScore() == getScore()) &&
                        (((QoSItem) obj).getMeasuredType() == getMeasuredType()) &&
                        (((QoSItem) obj).getMeasuredValue() == getMeasuredValue()) &&
                        (((QoSItem) obj).getUnit() == getUnit())
                        ;
            return false;
        }
    }
}
