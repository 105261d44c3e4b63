/*
 * Keeps a SQLite cache of device records for one host, plus a prefs row of timestamps counted in
 * minutes since the epoch. initCacheAtPath must run first. It opens or creates lt_cache.db,
 * creates both tables, seeds the prefs row on a first run, and loads the host's rows into
 * m_RecordList. Callers then find or build records with getRecordForID and newRecordForID and
 * persist them with saveRecord. An insert rebuilds the list from the table. purgeExpiredRecords
 * and the timestamp getters read prefs lazily, whenever m_InstallDateTime is still empty.
 */
package com.dallenia.titan.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IllegalFormatException;

public class LTCache {

	/**
	 * Text of the most recent failure, built from the SQL and the exception. Only openSqlDB clears
	 * it, so a later success elsewhere leaves an older message in place.
	 */
	String              m_last_error_desc = "";
	/**
	 * Mirrors m_RecordList.size(). reloadTheCache and deleteRecord keep the two in step, and the
	 * index and search methods bound their loops by it.
	 */
	int                 m_RecordCount     = 0;
	SQLiteDatabase      m_sqLiteDB        = null;
	ArrayList<LTRecord> m_RecordList      = new ArrayList<LTRecord>();
	/**
	 * Starts true and is set false only by reloadTheCache; nothing sets it back.
	 */
	boolean             m_FirstTimeRun    = true;
	/**
	 * Reporting-cycle deadline in minutes since the epoch, as produced by
	 * currentDateTimeInMinutes. 0 means no cycle has started, which is what the first-run prefs
	 * row holds.
	 */
	long                m_ReportCycleEnds = 0;
	/**
	 * Minutes since the epoch; 0 until setLastReportSent has run once, so day counts against it
	 * start very large.
	 */
	long                m_LastReportSent  = 0;
	/**
	 * Minutes since the epoch; 0 until setLastUpdateCheck has run once.
	 */
	long                m_LastUpdateCheck = 0;
	/**
	 * Empty means the prefs row has not been read yet. The getters and purgeExpiredRecords use
	 * this as their trigger to call reloadThePrefs.
	 */
	String              m_InstallDateTime = "";
	/**
	 * Host scope for every SELECT, UPDATE, INSERT and DELETE on the cache table. It is set only
	 * after initCacheAtPath has created the tables.
	 */
	String              m_HostID		  = "";


	/**
	 * Handles clean up of open/allocated resources
	 */
	public void close() {
		// Does nothing when initCacheAtPath never got a handle or the handle is already closed, so
		// a second call is a no-op.
		if(m_sqLiteDB != null) {
			if(m_sqLiteDB.isOpen()) {
				m_sqLiteDB.close();
			}
		}
	}
	
	
	
	/**
	 * Returns an open handle or throws ActionFailedException. An SQLiteException from the open is
	 * logged and rethrown in that wrapped form, and m_last_error_desc is set on both failure
	 * paths.
	 */
	private SQLiteDatabase openSqlDB(String dbname, int openFlags) throws ActionFailedException
	{
		m_last_error_desc = "";
		try {
			
			SQLiteDatabase new_db = SQLiteDatabase.openDatabase(dbname, null,
					openFlags);
			// An open that returns without throwing is still checked, so callers only ever receive
			// a handle that reports open.
			if(!new_db.isOpen()) {
				m_last_error_desc = "OpenDB: Open Failed: [" + dbname + "]";
				throw new ActionFailedException(m_last_error_desc);
			}
			
			return new_db;
		}
		catch (android.database.sqlite.SQLiteException e) { 
			TitanLog.e("LTCache::openSqlDB", "Open Exception [" + dbname + "][" + e.toString() + "]");
			m_last_error_desc = "Exception: DB Open Failed: [" + dbname + "][" + e.toString() + "]";
			throw new ActionFailedException(m_last_error_desc); 
		}
	}

	
	
	/**
	 * Returns true when the path exists, or when it was missing, createOnFail was set and mkdirs
	 * succeeded. mkdirs makes a directory at filePath itself, so true after creation means a
	 * directory now sits there, not a file.
	 */
	public boolean checkFileExists(String filePath, boolean createOnFail) {
		boolean ret = true;

		// attempt to access path, if this fails and createOnFail is set,
		// try to create it
		File	targetFile = new File(filePath);
		if (!targetFile.exists()) {
			TitanLog.v("LTCache::checkFileExists: Failed [", filePath + "]");
			if(createOnFail) {
				TitanLog.v("LTCache::checkFileExists -> path missing, create: [", filePath + "]");

				if(!targetFile.mkdirs()) {
					TitanLog.e("LTCache::checkFileExists", "mkdirs() Failed: " + filePath);
					m_last_error_desc = "mkdirs() Failed: [" + filePath + "]";
					ret = false;
				}
			}
			else {
				ret = false;
				TitanLog.e("LTCache::checkFileExists()", "No Such File: [" + filePath + "]");
			}
		}
		else {
			TitanLog.v("LTCache::checkFileExists: File/Path EXISTS! [", filePath + "]");
		}

		return ret;
	}

	
	
	/**
	 * Returns lt_error_ParamErr for a null or empty path without touching the database. Otherwise
	 * each later step runs only while result is still noError.
	 */
	public lt_error initCacheAtPath(String inLTCachePath, String hostID) {
		TitanLog.v("LTCache::initCacheAtPath()", "+    Path[" + inLTCachePath + "]  HostID[" + hostID + "]");

		lt_error					result   = lt_error.lt_error_noError;
		boolean                     firstTimeRun = false;

		if(inLTCachePath == null || inLTCachePath.equals("")) {
			result = lt_error.lt_error_ParamErr;
		}
		else {
			String sql      = "";
			// The file name is appended with no separator added, so inLTCachePath must already end
			// with one: "/data/x/" gives "/data/x/lt_cache.db".
			String cacheFile= inLTCachePath + "lt_cache.db";

			// Passing false means nothing is created here. A missing database file marks the first
			// run, which later seeds the prefs row.
			if(!checkFileExists(cacheFile, false)) {
				firstTimeRun = true;
			}
			
			try {
								
				// CREATE_IF_NECESSARY lets the open make the file that the check above found
				// missing.
				m_sqLiteDB = openSqlDB(cacheFile, SQLiteDatabase.CREATE_IF_NECESSARY);

			}
			catch (ActionFailedException e) { 
				TitanLog.e("LTCache::initCacheAtPath", "Open DB Failed: " + e.toString());
				m_last_error_desc = "Exception: Open DB Failed: [" + sql + "][" + e.toString() + "]";
				result = lt_error.lt_error_SQLite_Open_Err; 
			}

			//
			// Create the cache table if necessary
			//
			if(result == lt_error.lt_error_noError) {
				try {
					// IF NOT EXISTS lets this run on every start. sub_device_id is declared first,
					// which reloadTheCache relies on when it reads column 0 as the record ID.
					sql = "CREATE TABLE IF NOT EXISTS cache ( sub_device_id TEXT DEFAULT '', sub_customer_id TEXT DEFAULT '', subscriber_id TEXT DEFAULT '', product_version TEXT DEFAULT '', device_manufacturer TEXT DEFAULT '', device_model TEXT DEFAULT '', device_single_dual_mode INTEGER DEFAULT 0, technology TEXT DEFAULT '', host_id TEXT DEFAULT '', reported_time DATE DEFAULT CURRENT_TIMESTAMP, sent_to_server INTEGER DEFAULT 0, hit_count INTEGER DEFAULT 0 )";
					m_sqLiteDB.execSQL(sql);
					TitanLog.v("LTCache::initCacheAtPath", "CREATE TABLE IF NOT EXISTS cache");
				}
				catch(android.database.SQLException e) {
					TitanLog.e("LTCache::initCacheAtPath", "CREATE TABLE Failed: " + e.toString());
					m_last_error_desc = "Exception: CREATE TABLE Failed: [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Init_Err;  
				}
				catch(Exception e) {
					TitanLog.e("LTCache::initCacheAtPath", "CREATE TABLE Failed: " + e.toString());
					m_last_error_desc = "Exception: [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Init_Err;  
				}

				//
				// Create the Prefs table if necessary
				//
				if(result == lt_error.lt_error_noError) {
					try {
						sql = "CREATE TABLE IF NOT EXISTS prefs ("
							+ "\tinstall_datetime DATE DEFAULT CURRENT_TIMESTAMP, "
							+ "last_report_sent_datetime TEXT NOT NULL, "
							+ "last_update_check_datetime TEXT NOT NULL, "
							+ "report_cycle_end_datetime TEXT NOT NULL )";
						TitanLog.v("LTCache::initCacheAtPath -> CREATE TABLE prefs", "[" + sql + "]");
						m_sqLiteDB.execSQL(sql);
					}
					catch(android.database.SQLException e) {
						TitanLog.e("LTCache::initCacheAtPath", "CREATE TABLE Failed: " + e.toString());
						m_last_error_desc = "Exception: CREATE TABLE Failed: [" + sql + "][" + e.toString() + "]";
						result = lt_error.lt_error_SQLite_Init_Err;  
					}
					catch(Exception e) {
						TitanLog.e("LTCache::initCacheAtPath", "CREATE TABLE Failed: " + e.toString());
						m_last_error_desc = "Exception: [" + sql + "][" + e.toString() + "]";
						result = lt_error.lt_error_SQLite_Init_Err;  
					}

					// Seeded only when the file was absent before opening, so the single prefs row
					// holds zeros that later code reads as never having happened. install_datetime
					// takes SQLite's CURRENT_TIMESTAMP default.
					if(firstTimeRun) {
						try {
							sql = "INSERT INTO prefs ( report_cycle_end_datetime, last_report_sent_datetime, last_update_check_datetime) VALUES ( 0, 0, 0 )";
							TitanLog.v("LTCache::initCacheAtPath -> INSERT INTO prefs", "[" + sql + "]");
							m_sqLiteDB.execSQL(sql);
						}
						catch(android.database.SQLException e) {
							TitanLog.e("LTCache::initCacheAtPath", "INSERT INTO Failed: " + e.toString());
							m_last_error_desc = "Exception: INSERT INTO Failed: [" + sql + "][" + e.toString() + "]";
							result = lt_error.lt_error_SQLite_Init_Err;  
						}
						catch(Exception e) {
							TitanLog.e("LTCache::initCacheAtPath", "INSERT INTO Failed: " + e.toString());
							m_last_error_desc = "Exception: [" + sql + "][" + e.toString() + "]";
							result = lt_error.lt_error_SQLite_Init_Err;  
						}
					}

					// m_HostID must be set before reloadTheCache, which filters every query by it.
					if(result == lt_error.lt_error_noError) {
						m_HostID = hostID;
							
						result = reloadTheCache();
					}
	
					TitanLog.v("LTCache::initCacheAtPath()", "-   End  result[" + result + "]");
				}
			}
		}
		return result;
	}

	
	
	/**
	 * Builds an in-memory record tagged with the current host. It is not added to m_RecordList or
	 * written until saveRecord. A null or empty technology leaves the record's technology as
	 * LTRecord set it.
	 */
	public LTRecord newRecordForID(String inRecordID, String inTechnology) {
		TitanLog.v("LTCache::newRecordForID()", "+    recID[" + inRecordID + "]  tech[" + inTechnology + "]");

		LTRecord				record = new LTRecord();

		record.setHostID(m_HostID);
		
		record.setRecordID(inRecordID);

		if(inTechnology != null && !inTechnology.equals("")) {
			record.setTechnology(inTechnology);
		}

		TitanLog.v("LTCache::newRecordForID()", "-   End");
			
		return record;
	}

	
	
	public LTRecord getRecordAtIndex(int ioRecordIndex)
	{
		LTRecord	record = null;

		// Indexes outside 0 to m_RecordCount-1, negatives included, yield null rather than an
		// exception.
		if(ioRecordIndex >= 0 && ioRecordIndex < m_RecordCount) {
			record = m_RecordList.get(ioRecordIndex);
		}

		return record;
	}
		
	
	
	public LTRecord getRecordForID(String inRecordID, String inTechnology)
	{
		LTRecord				record = null;

		TitanLog.v("LTRecord::getRecordForID()", "+    recID[" + inRecordID + "]  tech[" + inTechnology + "] count[" + m_RecordCount + "]");

		// Linear scan that needs both the ID and the technology to match, and the first match
		// wins. record is nulled on each miss so that running off the end returns null.
		for(int indx=0; indx < m_RecordCount; indx++) {
			record = m_RecordList.get(indx);

			if(record.getRecordID().equals(inRecordID) && record.getTechnology().equals(inTechnology)) {
				TitanLog.v("LTRecord::getRecordForID()", " Record found! indx[" + indx + "]");
				break;
			}
			else {
				record = null;
			}
		}

		return record;
	}

	
	
	public lt_error saveRecord(LTRecord theRecord)
	{
		lt_error				result = lt_error.lt_error_noError;
		String					sql    = "";

		TitanLog.e("LTCache::saveRecord", "Start");

		theRecord.printRecord();

		// An unchanged record is neither written nor reloaded, and the call returns noError.
		if(theRecord.getRecordHasChanged()) {

			if(theRecord.getRecordExistsInDB()) {
				//
				// we are only allowing for updating the hit_count and sent_to_server fields
				//
				try {
					// Rows are keyed by host, device ID and technology. Only the two counters are
					// rewritten, so other field edits on an existing record are not stored.
					sql = "UPDATE cache SET sent_to_server = ?, hit_count = ? WHERE host_id = ? AND sub_device_id = ? AND technology = ?";

					// The boolean is stored as 1 or 0, matching reloadTheCache, which reads any
					// non-zero value as true.
					m_sqLiteDB.execSQL(sql, new Object[]{
						theRecord.getSentToServer() ? 1:0, theRecord.getHitCount(), m_HostID, theRecord.getRecordID(), theRecord.getTechnology() });
				}
				catch(android.database.SQLException e)
				{
					TitanLog.e("LTCache::saveRecord", "UPDATE cache Failed: " + e.toString());
					m_last_error_desc = "Exception: UPDATE cache Failed: [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Update_Err;  
				}
				catch(NullPointerException e)
				{
					TitanLog.e("LTCache::saveRecord", "Exception calling format(): " + e.toString());
					m_last_error_desc = "Exception: Exception calling format(): [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Update_Err;  
				}
				catch(IllegalFormatException e)
				{
					TitanLog.e("LTCache::saveRecord", "Exception calling format(): " + e.toString());
					m_last_error_desc = "Exception: Exception calling format(): [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Update_Err;  
				}
				catch(Exception e)
				{
					TitanLog.e("LTCache::saveRecord", "Exception calling execSQL(): " + e.toString());
					m_last_error_desc = "Exception: Exception calling execSQL(): [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Update_Err;  
				}
				// The changed flag is cleared only on success, so a failed update is written again
				// by the next saveRecord call.
				if(result == lt_error.lt_error_noError) {
					theRecord.resetChangedFlag();
				}
			}
			else {
				//
				// attempt to add the new record to the cache database
				//
				sql = "INSERT INTO cache ( sub_device_id, sub_customer_id, subscriber_id, product_version, device_manufacturer, device_model, device_single_dual_mode, technology, host_id, sent_to_server, hit_count ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1 )";
				// New rows always start with sent_to_server 0 and hit_count 1, whatever theRecord
				// holds for those fields. reported_time takes the table default.
				Object[] insertArgs = new Object[]{
					theRecord.getRecordID(), theRecord.getSubCustomerID(), theRecord.getSubscriberID(), theRecord.getProductVersion(),
					theRecord.getDeviceManufacturer(), theRecord.getDeviceModel(), theRecord.getDeviceSingleDualMode(), theRecord.getTechnology(), m_HostID };

				try {
					TitanLog.v("LTCache::saveRecord -> UPDATE cache", "[" + sql + "]");
					m_sqLiteDB.execSQL(sql, insertArgs);
				}
				catch(android.database.SQLException e)
				{
					TitanLog.e("LTCache::saveRecord", "UPDATE cache Failed: " + e.toString());
					m_last_error_desc = "Exception: UPDATE cache Failed: [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Update_Err;  
				}
				catch(NullPointerException e)
				{
					TitanLog.e("LTCache::saveRecord", "UPDATE cache Failed: " + e.toString());
					m_last_error_desc = "Exception: Exception calling format(): [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Update_Err;  
				}
				catch(Exception e)
				{
					TitanLog.e("LTCache::saveRecord", "Exception calling execSQL(): " + e.toString());
					m_last_error_desc = "Exception: Exception calling execSQL(): [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Update_Err;  
				}

				// After a successful insert the list is rebuilt from the table. The entry
				// getRecordForID later returns is a new object read back from the row, not
				// theRecord, and theRecord's exists-in-DB state is not changed here.
				if(result == lt_error.lt_error_noError) {
					theRecord.resetChangedFlag();
					//
					// reload the cache so we have the record in our list
					//
					result = reloadTheCache();
				}
			}
		}

		return result;
	}

	
	
	public lt_error deleteRecord(LTRecord theRecord)
	{
		lt_error				result = lt_error.lt_error_noError;
		String					sql    = "";

		// Records with technology FTR are never deleted, from the table or the list, and the call
		// still returns noError.
		if(theRecord.getTechnology().equals("FTR")) {
			//
			// don't allow deletion of First Time Reporting record
			//
		}
		else {
			sql = "DELETE FROM cache WHERE host_id = ? AND sub_device_id = ? AND technology = ?";
			Object[] deleteArgs = new Object[]{ m_HostID, theRecord.getRecordID(), theRecord.getTechnology() };

			try {
				TitanLog.v("LTCache::deleteRecord -> DELETE FROM cache", "[" + sql + "]");
				m_sqLiteDB.execSQL(sql, deleteArgs);
			}
			catch(android.database.SQLException e)
			{
				TitanLog.e("LTCache::deleteRecord", "DELETE FROM cache Failed: " + e.toString());
				m_last_error_desc = "Exception: DELETE FROM cache Failed: [" + sql + "][" + e.toString() + "]";
				result = lt_error.lt_error_SQLite_Delete_Err;  
			}
			catch(Exception e)
			{
				TitanLog.e("LTCache::deleteRecord", "DELETE FROM cache Failed: " + e.toString());
				m_last_error_desc = "Exception: [" + sql + "][" + e.toString() + "]";
				result = lt_error.lt_error_SQLite_Delete_Err;  
			}

			// The list entry is removed whether or not the DELETE succeeded. Only the first entry
			// equal to theRecord goes, and m_RecordCount drops with it.
			for(int indx=0; indx < m_RecordCount; indx++) {
				if(m_RecordList.get(indx).equals(theRecord)) {
					m_RecordList.remove(indx);
					m_RecordCount--;
					break;
				}
			}
		}

		return result;
	}
	
	
	
	/**
	 * cycleDurationInDays is turned into minutes as an int product, so values up to 1,491,308 days
	 * fit and larger ones overflow. The returned status reflects only the prefs update, not the
	 * deletions.
	 */
	public lt_error purgeExpiredRecords(int cycleDurationInDays) 
	{
		lt_error				result = lt_error.lt_error_noError;
		boolean                 done   = false;
		
		TitanLog.v("LTCache::purgeExpiredRecords", "+   Start  cycleDurationInDays=" + cycleDurationInDays);

		if(m_InstallDateTime.equals("")) {
			reloadThePrefs();
		}
		
		// A zero deadline means no cycle yet, so one is started now and nothing is purged. With 30
		// days and the clock at 1,000,000 minutes, the deadline becomes 1,000,000 + 43,200 =
		// 1,043,200.
		if(m_ReportCycleEnds == 0) {
			m_ReportCycleEnds = currentDateTimeInMinutes() + (cycleDurationInDays * 24 * 60);
			
			String sql = String.format("UPDATE prefs SET report_cycle_end_datetime = %d", m_ReportCycleEnds);
			
			try {
				m_sqLiteDB.execSQL(sql);
			}
			catch(android.database.SQLException e)
			{
				TitanLog.e("LTCache::purgeExpiredRecords", "UPDATE prefs Failed: " + e.toString());
				m_last_error_desc = "Exception: [" + sql + "][" + e.toString() + "]";
				result = lt_error.lt_error_SQLite_Update_Err; 
			}
			catch(Exception e)
			{
				TitanLog.e("LTCache::purgeExpiredRecords", "UPDATE prefs Failed: " + e.toString());
				m_last_error_desc = "Exception: [" + sql + "][" + e.toString() + "]";
				result = lt_error.lt_error_SQLite_Update_Err; 
			}
		}
		else {
			// Sent, non-FTR records are deleted only once the deadline has passed; before that the
			// call changes nothing.
			if(currentDateTimeInMinutes() > m_ReportCycleEnds) {
				// Each deletion shifts later entries down, so the scan restarts from index 0 after
				// every delete and stops when a full pass finds nothing. It ends because
				// deleteRecord drops the entry it was handed from the list even when the SQL
				// fails.
				while(!done){
					done = true;
					for(int indx=0; indx < m_RecordCount; indx++) {
						LTRecord theRecord = m_RecordList.get(indx);

						if(!theRecord.getTechnology().equals("FTR") && theRecord.getSentToServer()) {
							TitanLog.v("LTCache::purgeExpiredRecords", "Deleting Record: id[" + theRecord.getRecordID() + "] " + theRecord.getDeviceModel());
							deleteRecord(theRecord);
							done = false;
							break;
						}
					}
				}

				// The next cycle is measured from now, not from the old deadline, so time spent
				// past it is not carried over.
				m_ReportCycleEnds = currentDateTimeInMinutes() + (cycleDurationInDays * 24 * 60);
				
				String sql = String.format("UPDATE prefs SET report_cycle_end_datetime = %d", m_ReportCycleEnds);
				
				try {
					m_sqLiteDB.execSQL(sql);
				}
				catch(android.database.SQLException e)
				{
					TitanLog.e("LTCache::purgeExpiredRecords", "UPDATE prefs 2 Failed: " + e.toString());
					m_last_error_desc = "Exception: UPDATE prefs 2 Failed: [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Update_Err; 
				}
				catch(Exception e)
				{
					TitanLog.e("LTCache::purgeExpiredRecords", "UPDATE prefs 2 Failed: " + e.toString());
					m_last_error_desc = "Exception: [" + sql + "][" + e.toString() + "]";
					result = lt_error.lt_error_SQLite_Update_Err; 
				}
			}
			TitanLog.v("LTCache::purgeExpiredRecords", "-   End");
		}

		return result;
	}

	
	
	public int numberOfRecords() {
		return m_RecordCount;
	}

	
	
	public boolean firstTimeRun() {
		return m_FirstTimeRun;
	}

	
	
	public String getInstallDateTime() {
		if(m_InstallDateTime.equals("")) {
			reloadThePrefs();
		}

		return m_InstallDateTime;
	}

	
	
	/**
	 * Integer division truncates to whole days: 2,879 minutes since the check gives 1. While the
	 * stored value is still 0, the result is the number of days since the epoch.
	 */
	public int getDaysSinceLastUpdateCheck() {
		if(m_InstallDateTime.equals("")) {
			reloadThePrefs();
		}

		return (int)((currentDateTimeInMinutes() - m_LastUpdateCheck)/(24L * 60L));
	}

	
	
	/**
	 * Same truncated day count as getDaysSinceLastUpdateCheck, measured against the last report
	 * time.
	 */
	public int getDaysSinceLastReportSent() {
		if(m_InstallDateTime.equals("")) {
			reloadThePrefs();
		}

		return (int)((currentDateTimeInMinutes() - m_LastReportSent)/(24L * 60L));
	}

	
	
	/**
	 * The field is updated before the write. On a failed UPDATE, memory holds the new time, the
	 * table keeps the old one, and false is returned. The UPDATE has no WHERE clause and rewrites
	 * every prefs row.
	 */
	public boolean setLastReportSent()
	{
		boolean                 success = true;
		String                  sql     = "";

		m_LastReportSent = currentDateTimeInMinutes();
		sql = String.format("UPDATE prefs SET last_report_sent_datetime = %d", m_LastReportSent);

		try {
			TitanLog.v("LTCache::setLastReportSent -> UPDATE prefs", "[" + sql + "]");
			m_sqLiteDB.execSQL(sql);
		}
		catch(android.database.SQLException e)
		{
			success = false;
			TitanLog.e("LTCache::setLastReportSent", "UPDATE prefs Failed: " + e.toString());
			m_last_error_desc = "Exception: UPDATE prefs Failed: [" + sql + "][" + e.toString() + "]";
		}
		catch(Exception e)
		{
			success = false;
			TitanLog.e("LTCache::setLastReportSent", "UPDATE prefs Failed: " + e.toString());
			m_last_error_desc = "Exception: [" + sql + "][" + e.toString() + "]";
		}

		return success;
	}

	
	
	/**
	 * Same order and failure behaviour as setLastReportSent, applied to the update-check time.
	 */
	public boolean setLastUpdateCheck()
	{
		boolean                 success = true;
		String                  sql     = "";

		m_LastUpdateCheck = currentDateTimeInMinutes();
		sql = String.format("UPDATE prefs SET last_update_check_datetime = %d", m_LastUpdateCheck);

		try {
			TitanLog.v("LTCache::setLastUpdateCheck -> UPDATE prefs", "[" + sql + "]");
			m_sqLiteDB.execSQL(sql);
		}
		catch(android.database.SQLException e)
		{
			success = false;
			TitanLog.e("LTCache::setLastUpdateCheck", "UPDATE prefs Failed: " + e.toString());
			m_last_error_desc = "Exception: UPDATE prefs Failed: [" + sql + "][" + e.toString() + "]";
		}
		catch(Exception e)
		{
			success = false;
			TitanLog.e("LTCache::setLastUpdateCheck", "UPDATE prefs Failed: " + e.toString());
			m_last_error_desc = "Exception: [" + sql + "][" + e.toString() + "]";
		}

		return success;
	}

	
	
	/**
	 * Whole minutes since the Unix epoch, truncated. Calendar's epoch milliseconds do not depend
	 * on time zone, so stored values compare across zone changes.
	 */
	public long currentDateTimeInMinutes() {
		Calendar c = Calendar.getInstance(); 

		return c.getTimeInMillis()/60000L;
	}

	
	
	/**
	 * Reload the contents of the prefs table
	 */
	private lt_error reloadThePrefs() {
		TitanLog.v("LTCache::reloadThePrefs", "+");

		lt_error			status       = lt_error.lt_error_noError;
		Cursor				cur          = null;

		// Any failure, including a null handle, leaves status set and the fields unchanged.
		// Callers in this class ignore the returned status.
		try {				
			cur = m_sqLiteDB.rawQuery("SELECT * FROM prefs", null);
		}
		catch(Exception e) {
			TitanLog.e("LTCache::reloadThePrefs()", "Exception calling: SELECT * FROM prefs: " + e.getMessage());
			status = lt_error.lt_error_SQLite_Open_Err;
		}

		if(cur != null) {
			// Every row is read, and a later row overwrites an earlier one. An empty table leaves
			// m_InstallDateTime empty, so callers retry the load on each call.
			for (boolean valid = cur.moveToFirst(); valid; valid = cur.moveToNext()) {
				int  maxCol     = cur.getColumnCount();

				for (int indx = 0; indx < maxCol; indx++) {
					String columnName = cur.getColumnName(indx);

					String columnText = cur.getString(indx);
					if(columnText == null) {
						columnText = "";
					}

					if(columnName.equals("install_datetime")) {
						m_InstallDateTime = columnText;
					}
					else if(columnName.equals("report_cycle_end_datetime")) {
						// The setters store minute counts as text through %d, and they are read
						// back as int. A minute count since the epoch fits an int.
						m_ReportCycleEnds = cur.getInt(indx);
					}
					else if(columnName.equals("last_report_sent_datetime")) {
						m_LastReportSent = cur.getInt(indx);
					}
					else if(columnName.equals("last_update_check_datetime")) {
						m_LastUpdateCheck = cur.getInt(indx);
					}
				}
			}
			cur.close();
		}

		return status;
	}

	
	
	/**
	 * Reload the contents of the cache
	 */
	private lt_error reloadTheCache() {
		TitanLog.v("LTCache::reloadTheCache", "+");

		lt_error			status       = lt_error.lt_error_noError;

		// The list is emptied first, so an error in either query returns with an empty cache
		// rather than stale entries.
		m_RecordList.clear();
		m_RecordCount  = 0;
	

		String sql = "SELECT * FROM cache WHERE host_id = ? AND technology = ?";
		String[] selectionArgs = new String[]{ m_HostID, "FTR" };
		Cursor ftrCur;

		try {				
			ftrCur = m_sqLiteDB.rawQuery(sql, selectionArgs);
		}
		catch(Exception e) {
			TitanLog.e("LTCache::reloadTheCache()", "Exception calling: SELECT * FROM cache: " + e.getMessage());
			status = lt_error.lt_error_SQLite_Open_Err;
			return status;
		}

		// m_FirstTimeRun is cleared only when the FTR query returns a second row. Zero or one
		// matching row leaves it unchanged.
		boolean valid = ftrCur.moveToFirst();

		if(valid) {
			valid = ftrCur.moveToNext();

			if(valid) {
				m_FirstTimeRun = false;
			}
		}
		ftrCur.close();

		sql = "SELECT * FROM cache WHERE host_id = ?";
		String[] selectionArgs2 = new String[]{ m_HostID};
		Cursor recCur;

		try {
			recCur = m_sqLiteDB.rawQuery(sql, selectionArgs2);
		}
		catch(Exception e) {
			TitanLog.e("LTCache::reloadTheCache()", "Exception calling: SELECT * FROM cache: " + e.getMessage());
			status = lt_error.lt_error_SQLite_Open_Err;
			return status;
		}

		for (valid = recCur.moveToFirst(); valid; valid = recCur.moveToNext()) {
		     int  maxCol     = recCur.getColumnCount();
		     // Column 0 is sub_device_id because SELECT * follows the CREATE TABLE order; the
		     // inner loop starts at 1 to skip it.
		     String deviceID = recCur.getString(0);
		     
		     // Technology is passed as null here and filled from its own column below.
		     LTRecord rcrd = newRecordForID(deviceID, null);

		     for (int indx = 1; indx < maxCol; indx++) {
		    	 String columnName = recCur.getColumnName(indx);

                 String columnText = recCur.getString(indx);
                 if(columnText == null) {
                	 columnText = "";
                 }

                 if(columnName.equals("sub_customer_id")) {
                	 rcrd.setSubCustomerID(columnText);
                 }
                 else if(columnName.equals("subscriber_id")) {
                	 rcrd.setSubscriberID(columnText);
                 }
                 else if(columnName.equals("product_version")) {
                	 rcrd.setProductVersion(columnText);
                 }
                 else if(columnName.equals("device_manufacturer")) {
                	 rcrd.setDeviceManufacturer(columnText);
                 }
                 else if(columnName.equals("device_model")) {
                	 rcrd.setDeviceModel(columnText);
                 }
                 else if(columnName.equals("device_single_dual_mode")) {
                	 rcrd.setDeviceSingleDualMode(recCur.getInt(indx));
                 }
                 else if(columnName.equals("technology")) {
                	 rcrd.setTechnology(columnText);
                	 
                 }
                 else if(columnName.equals("host_id")) {
                	 rcrd.setHostID(columnText);
                 }
                 else if(columnName.equals("reported_time")) {
                	 rcrd.setReportedTime(columnText);
                 }
                 else if(columnName.equals("sent_to_server")) {
                	 rcrd.setSentToServer(recCur.getInt(indx) == 0 ? false:true);
                 }
                 else if(columnName.equals("hit_count")) {
                	 rcrd.setHitCount(recCur.getInt(indx));
                 }
		     }

		     // Done after all setters, so saveRecord treats the loaded record as stored and
		     // unchanged and would take the UPDATE path for it.
		     rcrd.setRecordExistsInDB();
		     rcrd.resetChangedFlag();

		     m_RecordList.add(rcrd);
		     m_RecordCount += 1;
		}
		recCur.close();

		TitanLog.v("LTCache::reloadTheCache", "-");

		return status;
	}

}
