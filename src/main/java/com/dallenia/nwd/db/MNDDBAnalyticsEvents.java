/*
 * Keeps a local SQLite table of deleted analytics event ranges; each row holds a counter, a
 * starting and an ending sequence id, and a formatted timestamp. One shared instance is handed out
 * by GetInstance, and the Context stored there is used once by the constructor to build the open
 * helper. Callers must call open before the query and add methods; until then, reads return an
 * empty list, -1 or null, and adds return false. The counter lives in a static field: open seeds
 * it from the table's largest stored counter, and each add increments it before inserting. The
 * database methods, except removeAll, and the helper callbacks serialize on m_AccessLock.
 */
package com.dallenia.nwd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.dallenia.nwd.log.MNDLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MNDDBAnalyticsEvents {
    
    private static final String LOGTAG = "MNDTableAnalyticsEvents";
    
    /**
     * Shared monitor for the query, add and open/close methods and for the helper's onCreate and
     * onUpgrade, so table creation runs under the same lock as queries.
     */
    protected  Object m_AccessLock = new Object();
    /**
     * Set by open only when getWritableDatabase returns a database, and cleared by close; the
     * query and add methods test it before touching db.
     */
    private Boolean m_bDBOpen = false;
    /**
     * Last counter value handed out. It is static, so every instance shares it. Example: after
     * open on a table whose largest counter is 7, the next add stores 8.
     */
    private static int rowid = 0;
    
    /**
     * Created on the first GetInstance call and returned by every later one.
     */
    private static MNDDBAnalyticsEvents instance_eventsDB = null;
    
    public static final String TABLE_NAME = "deletedevents";
    public static final String DB_NAME = "events.db";
    public static final int VERSION = 1;
    
    /**
     * ROW_ID names the counter column kept by this class, not SQLite's built-in rowid.
     */
    public static final String  ROW_ID = "counter";
    public static final String  TIMESTAMP = "timestamp";
    public static final String  STARTING_SEQUENCE_ID = "startingsequence";
    public static final String  ENDING_SEQUENCE_ID = "endingsequence";
    
    private MNDTableAnalyticsEventsHelper dbHelper;
    /**
     * Null until open succeeds; it is reassigned on each open.
     */
    private SQLiteDatabase  db;
   
    /**
     * Written by every GetInstance call but read only by the constructor, so later calls do not
     * change the helper's Context.
     */
    private static Context sContext = null;
    
    /**
     * Reads the static sContext, so it must run after GetInstance has stored it; it builds the
     * helper but does not open the database.
     */
    protected MNDDBAnalyticsEvents() {
        MNDLog.v(LOGTAG, "ENTER CTR, Executing MNDTableAnalyticsEventsHelper");
        // The helper receives TABLE_NAME as the database name and a literal version of 1, so
        // DB_NAME appears only in log text and VERSION is not passed here.
        dbHelper = new MNDTableAnalyticsEventsHelper(sContext, TABLE_NAME, null, 1);
    }
    
    public static MNDDBAnalyticsEvents GetInstance(Context ctx) {
        
        // Stored before the null check so that the first construction sees this Context.
        sContext = ctx;
        if (instance_eventsDB == null)
            instance_eventsDB = new MNDDBAnalyticsEvents();

        return instance_eventsDB;
        
    }
   
    /**
     * Self-test that logs a tagged message per failed check and returns early on several of them.
     * It closes the database if it is open and checks that adds made while closed are not
     * readable, then opens it, adds three rows, checks the list and the largest counter, reads
     * back the last row by counter, and twice empties the table and re-adds rows. It deletes every
     * row in the real table, so it must not run where stored events are needed.
     */
    public void  executeUnitTests()    {
      
        try {
            MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST ENTER");
            MNDDBAnalyticsEvents instance=GetInstance(sContext);
            // with the DB closed, nothing may be added
            if(instance.isDBopen() ) {
                instance.close();
                if(instance.isDBopen() ) {
                    MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_02 FAILED !!");
                    return;
                }
            }

            // These adds return false and write nothing, because the database is closed at this
            // point.
            instance.addDeletedEvent("100", "120",new Date());
            instance.addDeletedEvent("101", "220",new Date());
            instance.addDeletedEvent("102", "320",new Date());
            int nVal = instance.getAllDeletedEvents().size();
            if (nVal > 0) {
                MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_00 FAILED !!");
            }

            // While closed this returns -1, which takes the else branch and continues the test.
            int nLastRowID = instance.GetLastRowID();
            if (nLastRowID > 0) {
                MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_01 FAILED !!");
            }
            else {
                if(!instance.isDBopen() )
                {
                    instance.open();
                    if(!instance.isDBopen() )
                    {
                        MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_03 FAILED !!");
                        return;
                    }
                    
                }
                instance.addDeletedEvent("100", "120", new Date());
                instance.addDeletedEvent("101","220", new Date() );
                instance.addDeletedEvent("102","320", new Date() );
                nVal = instance.getAllDeletedEvents().size();
                if ( nVal <= 0) {
                    MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_04 FAILED !!");
                    return;
                }
                
                nLastRowID = instance.GetLastRowID();
                if (nLastRowID <= 0) {
                    MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_05 FAILED !!");
                    return;
                }
                nVal = instance.getCurrentRowCount();
                
                // Looks up the row whose counter equals the largest one just read; the counter is
                // passed as a string bind argument.
                DeletedEvent event = instance.getDeletedEvent(ROW_ID, Integer.toString(nLastRowID));
                if (event.getRowID() != nLastRowID) {
                    MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_06 FAILED !!");
                }
              
                instance.removeAll();
                nVal=instance.getAllDeletedEvents().size();
                if(nVal>0) {
                    MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_07 FAILED !!");
                }
                else {
                    
                    // nVal is 0 here, so the static counter is reset and the next three adds store
                    // counters 1, 2 and 3.
                    instance.setCurrentRowCount(nVal);
                    instance.addDeletedEvent("103", "120", new Date());
                    instance.addDeletedEvent("104","220", new Date() );
                    instance.addDeletedEvent("105","320", new Date() );
                    nVal = instance.getAllDeletedEvents().size();
                    if(nVal<0){
                        MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_05 FAILED !!");
                        return;
                    }
                    else {
                        nLastRowID = instance.GetLastRowID();
                        nVal = instance.getCurrentRowCount();
                        instance.removeAll();
                        nVal = instance.getAllDeletedEvents().size();
                        if(nVal>0){
                            MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_06 FAILED !!");
                        }
                        else {
                            // Resets the counter again after the second clear, so a later add
                            // would start at 1.
                            instance.setCurrentRowCount(nVal);
                            instance.removeAll();
                            nVal = instance.getAllDeletedEvents().size();
                            if(nVal>0){
                                MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST_06 FAILED !!");
                                return;
                            }
                            
                            MNDLog.v(LOGTAG, "[NWD_2594] UNIT_TEST EXIT , ALL TEST EXECUTED");
                            return;
                            
                        }
                    }
                }
                
            }
            
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "[NWD_2594] UNIT_TEST EXIT , Exception !!! ex is " + ex.getMessage());
        }
    }
    
    /**
     * Reports the static counter, not a query of the table. After removeAll it keeps its old value
     * until setCurrentRowCount changes it.
     */
    public int getCurrentRowCount() {
        
        MNDLog.v(LOGTAG, "ENTER GetCurrentRowCount, this.rowid is " + rowid);

        return rowid;
    }
    
    /**
     * Sets the value that the next addDeletedEvent increments; for example, 0 makes the next
     * stored counter 1. The table is not touched.
     */
    public void  setCurrentRowCount(int nVal) {
        
        MNDLog.v(LOGTAG, "ENTER SetCurrentRowCount, this.rowid set to "+ nVal);        
        rowid = nVal;
    }
    
   public Boolean  isDBopen()    {
        return m_bDBOpen;
    }
   
    /**
     * Returns the largest stored counter, -1 while closed, and 0 when the query throws
     * SQLException. An empty table still yields one row, whose value is NULL.
     */
    public int GetLastRowID() {
        synchronized (m_AccessLock) {
            int lastrowID = 0;
            if(!isDBopen() )    {
                MNDLog.v(LOGTAG, "EXIT getDeletedEvent .. DB is not yet Opend");
                lastrowID = -1;
            }
            else {

                Cursor cursor = null;
                // max is an aggregate, so the result holds exactly one row even for an empty
                // table.
                String strQuery1 = "select max(" + ROW_ID + ") from "+ TABLE_NAME ;

                try {
                    cursor = db.rawQuery(strQuery1, null);
                    if (cursor.getCount() == 0) {
                        MNDLog.e(LOGTAG, "Executing strQuery1: " + strQuery1 + " [" + DB_NAME + "]" + ":GetLastRowID() return empty count");
                    }
                    else
                    {
                        if (cursor != null) {
                            boolean hasData = cursor.moveToFirst();
                            // With the single aggregate row, the loop body runs once and lastrowID
                            // takes that row's value.
                            while (hasData) {
                                lastrowID =  cursor.getInt(0);
                                hasData = cursor.moveToNext();
                                MNDLog.v(LOGTAG, "GetLastRowID() return " + lastrowID);
                            }
                        }
                        else
                        {
                            MNDLog.e(LOGTAG, "GetLastRowID() cursor is null ");
                        }
                    }
                }
                catch (SQLException ex) {
                    MNDLog.e(LOGTAG, "Executing strQuery1: " + strQuery1 + " [" + DB_NAME + "]" + ":GetLastRowID()[1] throws an Exception. ex:" + ex.getMessage());
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }    
            
            return lastrowID;        
        }
    }

    /**
     * Gets a writable database from the helper, which runs onCreate on first use to create the
     * table. It then marks the instance open and seeds the counter, so new rows continue after the
     * stored maximum.
     */
    public void open() throws SQLException {
        synchronized (m_AccessLock) {
            MNDLog.v(LOGTAG, "ENTER open");
            db = dbHelper.getWritableDatabase();
            if(db != null)
            {
                // Must be set before the next call, because GetLastRowID returns -1 while this
                // flag is false.
                m_bDBOpen = true;
                // GetLastRowID takes m_AccessLock again; Java monitors are reentrant, so this
                // nested lock does not block.
                rowid = GetLastRowID();
                MNDLog.v(LOGTAG, "open, rowid is " + rowid);

            }
        }
    }
    
    /**
     * Closes the database handle and the helper, then clears the flag. db must already have been
     * set by an earlier open.
     */
    public void close() {
        synchronized (m_AccessLock) {
            MNDLog.v(LOGTAG, "ENTER close");
            db.close();
            m_bDBOpen = false;
            dbHelper.close();
        }   
    }
    
    /**
     * A fresh formatter is built on each call; SimpleDateFormat is not thread-safe. The same
     * pattern writes and parses timestamps, at one-second resolution in the default time zone.
     */
    public static SimpleDateFormat storedTimeFormat(){   
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
    
    /**
     * Returns null while closed or when the query throws SQLException; otherwise it returns the
     * event that populateDeletedEvent builds from every row where Column equals the argument.
     * Column is placed into the SQL text, so it must be one of the column name constants; only the
     * value is bound as a parameter.
     */
    public DeletedEvent getDeletedEvent(String Column, String inputClauseArgument) throws ParseException {   
        synchronized (m_AccessLock) {
            MNDLog.v(LOGTAG, "ENTER getDeletedEvent");
            DeletedEvent item = null;
            if(!isDBopen() )    {
                MNDLog.v(LOGTAG, "EXIT getDeletedEvent .. DB is not yet Opend");
            }
            else {
                item = new DeletedEvent();
                item.Reset();

                String strQuery1 = "SELECT * FROM " + TABLE_NAME + " where " + Column + " = ?";
                Cursor cursor = null;
                
                MNDLog.v(LOGTAG, "Executing strQuery1: " + strQuery1 + " [" + DB_NAME + "]" + ":getDeletedEvent()");
                try {
                    cursor = db.rawQuery(strQuery1, new String[] { inputClauseArgument });
                    item = populateDeletedEvent(cursor);
                }
                catch (SQLException ex) {
                    item = null;
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    } 
                    
                }
            }
            
            return item;
        } 
    }

    /**
     * Returns false without writing while the database is closed. Otherwise it returns true after
     * calling insert, whatever insert itself reports.
     */
    public Boolean addDeletedEvent(String startingid, String endingid, Date dateval) {
        
        synchronized (m_AccessLock) {
        MNDLog.v(LOGTAG, "ENTER addDeletedEvent");
        Boolean bRetVal = true;
        if(!isDBopen() ) {
            MNDLog.v(LOGTAG, "EXIT addDeletedEvent .. DB is not yet Opend");
            bRetVal = false;
        }
        else {
            String sTimeVal ="";
            // A null date is stored as an empty string, which fails to parse on read and then
            // yields the read time instead.
            if(dateval !=null) {
                sTimeVal = storedTimeFormat().format(dateval);
            }
            MNDLog.v(LOGTAG, "ENTER addDeletedEvent" + " startingid:"+startingid+",endingid:"+endingid );
            ContentValues values = new ContentValues();
            // The counter advances before the insert, so a failed insert still uses up a value.
            rowid++;
            values.put(ROW_ID, rowid);
            values.put(TIMESTAMP, sTimeVal);
            values.put(STARTING_SEQUENCE_ID, startingid);
            values.put(ENDING_SEQUENCE_ID,endingid);
            db.insert(TABLE_NAME, null, values);
            
        }
        return bRetVal;        
        }
    }
    
    /**
     * Deletes every row whose starting or ending id equals id, so one call can remove several
     * rows. It does not test the open flag and leaves the counter unchanged.
     */
    public void removeDeletedEvent(String id) {
        synchronized (m_AccessLock) {
            MNDLog.v(LOGTAG, "ENTER removeDeletedEvent");
            String whereClause = STARTING_SEQUENCE_ID + "=? OR " + ENDING_SEQUENCE_ID + "=?";
            String[] whereArgs = { id, id };
            db.delete(TABLE_NAME, whereClause, whereArgs);
        }
    }   
    
    /**
     * Empties the table but keeps the static counter; callers that want counters to restart call
     * setCurrentRowCount(0), as executeUnitTests does.
     */
    public void removeAll() {
        
        synchronized (DB_NAME) {
            MNDLog.v(LOGTAG, "ENTER removeAll");
            db.execSQL("delete from " + TABLE_NAME);
        }
    }   
    /**
     * Reads every row into a new list in query order. It returns an empty list while the database
     * is closed or the table is empty, and logs and then rethrows SQLException.
     */
    public ArrayList<DeletedEvent> getAllDeletedEvents() {

        synchronized (m_AccessLock) {
            ArrayList<DeletedEvent> allDeletedEvent = new ArrayList<DeletedEvent>();

            if (!isDBopen()) {
                MNDLog.v(LOGTAG, "EXIT getAllDeletedEvents .. DB is not yet Opend");
            } else {
                Cursor cursor = null;
                String strQuery1 = "SELECT * FROM " + TABLE_NAME;
                MNDLog.v(LOGTAG, "Executing strQuery1: " + strQuery1 + " [" + DB_NAME + "]" + ":getAllDeletedEvents()");

                try {
                    cursor = db.rawQuery(strQuery1, null);
                    if (cursor.getCount() == 0) {
                        MNDLog.e(LOGTAG, "Executing strQuery1: " + strQuery1 + " [" + DB_NAME + "]" + ":getAllDeletedEvents() return empty count");
                    } else {
                        boolean hasData = cursor.moveToFirst();

                        while (hasData) {

                            DeletedEvent cellData = new DeletedEvent();
                            // Indices follow the CREATE TABLE column order: counter, starting id,
                            // ending id, timestamp.
                            int rowid = cursor.getInt(0);
                            String startid = cursor.getString(1);
                            String endid = cursor.getString(2);
                            String time = cursor.getString(3);
                            // Kept as the current time when the stored text fails to parse.
                            Date dateVal = new Date();

                            SimpleDateFormat timeformat = storedTimeFormat();
                            try {
                                dateVal = timeformat.parse(time);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                MNDLog.v(LOGTAG, "getAllDeletedEvents- Exception for when parsing time(" + time+ ") from rowid:"+rowid+",startid:"+startid+",endid:"+endid);
                            }
                                                        
                            cellData.setRowID(rowid);
                            
                            cellData.setStartingID(startid);

                            cellData.setEndingID(endid);

                            cellData.setTimestamp(dateVal);

                            allDeletedEvent.add(cellData);

                            hasData = cursor.moveToNext();                            
                            MNDLog.v(LOGTAG, "getAllDeletedEvents Event is Event is rowid:" + rowid + ",startid:"+ startid+",endid:"+endid+ ",time" + time);
                        }
                        cursor.close();
                    }
                } catch (SQLException ex) {

                    MNDLog.e(LOGTAG, "Error: " + ex.getMessage() + " [" + DB_NAME + "]"+ ":getAllDeletedEvents()");             
                    throw ex;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            return allDeletedEvent;
            
        }
    }
    
    /**
     * Copies every cursor row into one event, so when several rows match, the last row's values
     * win. An empty result leaves the reset values: row id 0, ids "0" and the current time. It
     * returns null while closed, and sets the row id to -1 for a null cursor or on any exception.
     * getDeletedEvent calls it with m_AccessLock already held.
     */
    private DeletedEvent populateDeletedEvent(Cursor cursor) throws ParseException {
        synchronized (m_AccessLock) {
            MNDLog.v(LOGTAG, "ENTER getDeletedEvent. cursor.getCount() is "+cursor.getCount() );
            DeletedEvent item = new DeletedEvent();
            item.Reset();

            if(!isDBopen() )    {
                MNDLog.v(LOGTAG, "EXIT getDeletedEvent .. DB is not yet Opend");
                item = null;
            }
            else {

                try {
                    if(cursor!=null) {
                        boolean hasData = cursor.moveToFirst();

                        while (hasData) {

                            int rowid = cursor.getInt(0);
                            
                            String startid = cursor.getString(1);               

                            String endid = cursor.getString(2);                   

                            String time = cursor.getString(3);
                            Date dateVal = new Date();
                            SimpleDateFormat timeformat = storedTimeFormat();
                            try{
                                // On a parse failure, the timestamp falls back to the time of the
                                // read.
                                dateVal = timeformat.parse(time);
                            }
                            catch(ParseException e) {
                                e.printStackTrace();
                            }
                        
                            item.setRowID(rowid);
                            item.setStartingID(startid);
                            item.setEndingID(endid);
                            item.setTimestamp(dateVal);
                            hasData = cursor.moveToNext();     
                            MNDLog.v(LOGTAG, "getDeletedEvent- Event is rowid:" + item.getRowID() + ",startid:"+item.getStartingID()+ ",endid:"+ item.getEndingID()+",time" + item.getTimestamp().toString());
                        }
                    }  
                    else
                    {
                        MNDLog.d(LOGTAG, "getDeletedEvent- Event empty cursor");
                        item.setRowID(-1);
                    }

                } 
                catch (Exception ex) {
                    item.setRowID(-1);
                    MNDLog.d(LOGTAG, "getDeletedEvent- Event Exception on Aceesing  cursor. ex is " + ex.getMessage());             
                }

            }
            return item;        
        }
    }
        
    /**
     * Open helper for the events table. Its callbacks run inside getWritableDatabase, which open
     * calls.
     */
    private class MNDTableAnalyticsEventsHelper extends SQLiteOpenHelper implements BaseColumns {

        public MNDTableAnalyticsEventsHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            MNDLog.v(LOGTAG, "ENTER CTR MNDTableAnalyticsEventsHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            
            synchronized (m_AccessLock) {
                
                MNDLog.v(LOGTAG, "ENTER onCreate");
                
                // The counter column is declared REAL; readers take it back with getInt.
                db.execSQL("CREATE TABLE " +
                        TABLE_NAME + " (" +
                        ROW_ID+ " REAL," +
                        STARTING_SEQUENCE_ID + " TEXT," +
                        ENDING_SEQUENCE_ID + " TEXT," +
                        TIMESTAMP + " TEXT);");
                MNDLog.v(LOGTAG, "EXIT onCreate");
            }
        }
        /**
         * Only logs, so any version change keeps the existing table unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                
            MNDLog.v(LOGTAG, "ENTER onUpgrade");
            synchronized (m_AccessLock) {
            }
        }
    }
    
    /**
     * Mutable holder for one row. Fields are null until Reset or the setters run.
     */
    public static final class DeletedEvent
    {
        
        private int rowid;
        private String startingid;
        private String endingid;
        private Date timestamp;

        /**
         * Defaults that a lookup returns when no row matches.
         */
        public void Reset(){
            
            rowid = 0;
            timestamp = new Date();
            startingid="0";
            endingid="0";
        }
        
        public int getRowID() {
            return rowid;
        }

        public void setRowID(int id) {
            this.rowid = id;
        }

        public String getStartingID() {
            return startingid;
        }

        public void setStartingID(String id) {
            this.startingid = id;
        }

        public String getEndingID() {
            return endingid;
        }

        public void setEndingID(String id) {
            this.endingid = id;
        }

        public Date getTimestamp()     
        {      
            return timestamp; 
        } 
        public void setTimestamp (Date timestamp) {
            this.timestamp = timestamp;
        } 
        
        /**
         * True only for another DeletedEvent whose four fields all match. Ids are compared by
         * content, and timestamps by Date.equals, which compares milliseconds.
         */
        @Override
        public boolean equals(Object other) { 
            return
                    (other != null && other.getClass() == getClass()) 
                    ? 
                            ((DeletedEvent)other).getEndingID().contentEquals(this.getEndingID()) && 
                            ((DeletedEvent)other).getStartingID().contentEquals(this.getStartingID()) && 
                            ((DeletedEvent)other).getRowID()==this.getRowID() && 
                            ((DeletedEvent)other).getTimestamp().equals(this.getTimestamp())                             
                    : false; 
        } 
    }
    
    

}
