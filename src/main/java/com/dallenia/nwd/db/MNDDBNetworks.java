/*
 * Keeps one shared SQLite handle to networks.db, opened from the app's databases directory, and
 * runs the app's Wi-Fi bookkeeping against it under a single lock object. Scan results go through
 * GetCountNetworksForPromotion, which records each seen BSSID in WiFiNetwork and a per-day row in
 * WiFiNetworkDaily, then refills WiFiNetworkPromote; SetNetworksNextReminder and
 * SetNetworksAsPromoted later stamp dates on whatever that table holds. updateConnectedAPData
 * keeps one cached OffloadReadyAPData, which mirrors the connected AP row and links it to
 * AttachedCell rows through APCellLink. WiFiAuthFail holds a per-SSID failure counter.
 * openDatabase must succeed first; until then most methods log and return an empty or false
 * result.
 */
package com.dallenia.nwd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.wifi.ScanResult;

import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.log.MNDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MNDDBNetworks 
{
	/**
	 * Set by openDatabase to the data directory plus "/databases/"; otherwise it only appears in
	 * error messages, so messages logged before the first open show null here.
	 */
	private static String strDatabasePath;
	/**
	 * Static, so the last context passed to GetInstance is shared by the one instance;
	 * openDatabase refuses to run while it is null.
	 */
	private static Context sContext = null;
	private static final String LOGCAT_TAG1 = "MND_DB";
	private static final String LOGCAT_TAG2 = "NWD_DB_OLR";
	private static final String DATABASE_NAME = "networks.db";

	/**
	 * Single monitor guarding dbNetworks and all inner-class state. The database methods and the
	 * inner classes all synchronize on it, and Java monitors are reentrant, so a method that holds
	 * it can call another that takes it again, such as GetCountNetworksForPromotion calling
	 * _AddInRangeNetworks.
	 */
	private Object m_AccessLock;
	/**
	 * Full timestamp with milliseconds and zone offset, used to write, parse and expire
	 * OffloadReadyAP.LastDateConnected. Those values are compared as text, and that ordering
	 * matches time order only while every value shares this format and offset. SimpleDateFormat is
	 * not thread-safe, and every use of this field sits inside m_AccessLock.
	 */
	private SimpleDateFormat _formatterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.getDefault());
	/**
	 * Cache of the most recently reported connected AP; updateConnectedAPData reuses it while the
	 * SSID/BSSID pair stays the same and reloads it from the database when the pair changes.
	 */
	private OffloadReadyAPData _currentlyConnectedAPData = new OffloadReadyAPData();
	
	private SQLiteDatabase dbNetworks = null;
	
	/**
	 * Created eagerly; GetInstance hands out this one object every time.
	 */
	private static final MNDDBNetworks instanceMNDDBNetworks = new MNDDBNetworks();

	private MNDDBNetworks()
	{
		m_AccessLock = new Object();
	}
	
	/**
	 * Overwrites the shared context on every call, then returns the singleton; it has to be called
	 * with a context before openDatabase.
	 */
	public static MNDDBNetworks GetInstance(Context ctx)
	{
		sContext = ctx;
		return instanceMNDDBNetworks;
	}
	
	/**
	 * Runs a statement with no bound arguments under the lock. A SQLiteException is logged and
	 * swallowed, and the method returns nothing, so the caller gets no sign of success or failure.
	 */
	public void execSQL(String sql)
	{
		// Logged before the lock is taken, so across threads the log order can differ from the
		// execution order.
		MNDLog.v(LOGCAT_TAG1, sql);
		
		synchronized(m_AccessLock)
		{
			String strMsg;
			if(dbNetworks == null)
			{
				MNDLog.e(LOGCAT_TAG1, "Cannot Execute execSQL as DB instance is set to NULL");
				return;
			}
			try
			{
				dbNetworks.execSQL(sql);
			}
			catch (SQLiteException err)
			{
				strMsg = err.getMessage();
				MNDLog.v(LOGCAT_TAG1, "Error: " + strMsg + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
			}
		}
	}
	
	/**
	 * Returns the cursor without reading it; the caller owns it and must close it. Returns null
	 * when the database is not open or the query throws SQLiteException. Only the query call runs
	 * under the lock; the caller's later reads of the cursor do not.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		Cursor cur = null;
		MNDLog.v(LOGCAT_TAG1, sql);

		synchronized(m_AccessLock)
		{
			String strMsg;
			
			if(dbNetworks == null)
			{
				MNDLog.e(LOGCAT_TAG1, "Cannot Execute rawQuery as DB instance is set to NULL");
				return cur;
			}

			try
			{
				cur = dbNetworks.rawQuery(sql, selectionArgs);
			}
			catch (SQLiteException err)
			{
				strMsg = err.getMessage();
				MNDLog.v(LOGCAT_TAG1, "Error: " + strMsg + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
			}
		}
		return cur;		
	}
	
	/**
	 * Records the given scan in the history tables, rebuilds WiFiNetworkPromote from the scanned
	 * BSSIDs and returns how many rows that table now holds. The result is 0 when the database is
	 * closed, and also whenever any promote row has a NextReminder later than today, because that
	 * check runs over the whole table after both inserts.
	 */
	public int GetCountNetworksForPromotion(NWDScanResult[] inScanList, int nMinDataCollectionDays)
	{
		int nPromotableNetworks = 0;
		// Joins each network to its daily rows, keeps only scanned BSSIDs whose reminder is due,
		// and groups to one row per BSSID. It is a plain INSERT, so a constraint error here jumps
		// to the catch and skips every later step in the try block.
		String strQuery2 = "INSERT INTO WiFiNetworkPromote SELECT WN.BSSID, WN.SSID, WND.DateInRange, WN.NextReminder, WN.LastPromoted from WiFiNetwork as WN, WiFiNetworkDaily as WND WHERE  WN.BSSID = WND.BSSID AND WN.SSID = WND.SSID AND WN.BSSID IN (";
		// Same join as strQuery2 but with INSERT OR IGNORE and no NextReminder filter, so it also
		// adds scanned networks whose reminder is still in the future; any row that conflicts with
		// one strQuery2 already inserted is ignored.
		String strQuery3 = "INSERT OR IGNORE INTO WiFiNetworkPromote SELECT WN.BSSID, WN.SSID, WND.DateInRange, WN.NextReminder, WN.LastPromoted from WiFiNetwork as WN, WiFiNetworkDaily as WND WHERE  WN.BSSID = WND.BSSID AND WN.SSID = WND.SSID AND WN.BSSID IN (";
		// Finds promote rows whose NextReminder lies after today; a single such row later forces
		// the method's result to 0.
		String strQuery5 = "SELECT SSID, BSSID FROM WiFiNetworkPromote where (NextReminder is not null and NextReminder > ";
		
		int nTotalPromotableNetworks = 0;
		int nDoNotRemindNetworks = 0;
		Cursor curTotalPromotable = null;
		Cursor curTotalDoNotRemind = null;
		
		synchronized(m_AccessLock)
		{
			if(dbNetworks == null)
			{
				MNDLog.e(LOGCAT_TAG1, "Cannot Execute GetCountNetworksForPromotion as DB instance is set to NULL");
				return nPromotableNetworks;
			}
			
			// Get current time
			Calendar timeNow = Calendar.getInstance();
			// Dates are stored and compared as yyyy-MM-dd text. The fields are zero-padded and
			// ordered from most to least significant, so string order equals calendar order.
			Format formatter = new SimpleDateFormat("yyyy-MM-dd");

			// Fill Reminder in list
			StringBuilder sbBSSIDs = new StringBuilder();
			
			// Update in range data
			_AddInRangeNetworks(inScanList);
			// _AddInRangeNetworks runs first so every scanned BSSID has a WiFiNetwork row and a
			// row for today in WiFiNetworkDaily before the counters are incremented and before the
			// promote join reads them. Both helpers take m_AccessLock again, which the reentrant
			// monitor allows.
			_UpdateInRangeNetworks(inScanList);
				
			// Get in list in the format of [?, ?] with the BSSIDs as arguments to be used in SQL statement
			String[] arrBSSIDs = new String[inScanList.length];
			// Builds "?, ?, ?" for three scan results plus a matching argument array, so the
			// BSSIDs are bound as parameters instead of being pasted into the SQL text.
			for(int i=0; i<inScanList.length; i++)
			{
				sbBSSIDs.append("?");
				// Each NWDScanResult exposes its platform ScanResult. Only the BSSID is bound
				// here, while the join also requires SSID to match between the two tables.
				arrBSSIDs[i] = inScanList[i].ScanResult().BSSID;
				if(i < inScanList.length-1)
				{
					sbBSSIDs.append(", ");
				}
			}

			strQuery2 += sbBSSIDs.toString() + ")";
			strQuery3 += sbBSSIDs.toString() + ")";

			// Append check for next reminder time
			strQuery2 += " AND (WN.NextReminder is null or WN.NextReminder <= '" + formatter.format(timeNow.getTime()) + "')";
			
			// Append check for minimum collection days			
			strQuery2 += " GROUP BY WN.BSSID HAVING COUNT(WND.BSSID) >= ";
			// The threshold is an int appended as text. HAVING keeps a BSSID only if it has at
			// least that many joined WiFiNetworkDaily rows: with 3 required, a network with 3
			// daily rows passes and one with 2 does not.
			strQuery2 += nMinDataCollectionDays;
			strQuery3 += " GROUP BY WN.BSSID HAVING COUNT(WND.BSSID) >= ";
			strQuery3 += nMinDataCollectionDays;

			// Append remove networks that must not be promoted
			strQuery5 += "'" + formatter.format(timeNow.getTime()) + "');";
	
			try
			{
				// Empty promotion table before
				MNDLog.v(LOGCAT_TAG1, "DELETE FROM WiFiNetworkPromote");
				// Emptying the table first makes the result reflect only this scan;
				// SetNetworksNextReminder and SetNetworksAsPromoted later act on whatever rows
				// this call leaves.
				dbNetworks.execSQL("DELETE FROM WiFiNetworkPromote");
				
				// Populate promotion table with in scan list
				MNDLog.v(LOGCAT_TAG1, strQuery2);
				// strQuery2 and strQuery3 have identical placeholder lists, so the same BSSID
				// array binds both.
				dbNetworks.execSQL(strQuery2, arrBSSIDs);
				
				// Populate promotion table with reminder list
				MNDLog.v(LOGCAT_TAG1, strQuery3);
				// Runs after strQuery2, so for a BSSID that both statements select, the row
				// strQuery2 inserted stays in place.
				dbNetworks.execSQL(strQuery3, arrBSSIDs);
				
				// Grab total number of promotable 
				MNDLog.v(LOGCAT_TAG1, "SELECT SSID, BSSID FROM WiFiNetworkPromote");
				curTotalPromotable = dbNetworks.rawQuery("SELECT SSID, BSSID FROM WiFiNetworkPromote", null);
				
				// Grab total number of do not remind
				MNDLog.v(LOGCAT_TAG1, strQuery5);
				curTotalDoNotRemind = dbNetworks.rawQuery(strQuery5, null);
			}
			catch (SQLiteException err)
			{
				MNDLog.v(LOGCAT_TAG1, "Error: " + err.getMessage() + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
				// Counts are read here so they are still taken if a later step threw, as long as
				// the cursor was created; both cursors are closed in this block.
				if(curTotalPromotable != null)
				{
					nTotalPromotableNetworks = curTotalPromotable.getCount();
					curTotalPromotable.close();
					MNDLog.v(LOGCAT_TAG1, "WiFiNetworkPromote finally block 1: nTotalPromotableNetworks: " + nTotalPromotableNetworks);
				}
				else
				{
					MNDLog.v(LOGCAT_TAG1, "WiFiNetworkPromote curTotalPromotable == null");					
				}
				
				if(curTotalDoNotRemind != null)
				{
					nDoNotRemindNetworks = curTotalDoNotRemind.getCount();
					curTotalDoNotRemind.close();
					MNDLog.v(LOGCAT_TAG1, "WiFiNetworkPromote finally block 2: nDoNotRemindNetworks: " + nDoNotRemindNetworks);
				}
				else
				{
					MNDLog.v(LOGCAT_TAG1, "WiFiNetworkPromote curTotalDoNotRemind == null");					
				}
			}
			
			// Any pending reminder suppresses the whole count: 4 promote rows with 1 not yet due
			// gives 0, while 4 with none pending gives 4.
			if(nDoNotRemindNetworks == 0)
			{
				nPromotableNetworks = nTotalPromotableNetworks;
				MNDLog.v(LOGCAT_TAG1, "WiFiNetworkPromote setting nDoNotRemindNetworks" + nDoNotRemindNetworks);
			}
		}
		
		return nPromotableNetworks;
	}
	
	/**
	 * Stamps every network currently in WiFiNetworkPromote with a NextReminder date
	 * nReminderDelayDays from today, so 7 moves it a week ahead and keeps it out of strQuery2's
	 * due filter until then. It reads the table as the last GetCountNetworksForPromotion left it.
	 * Returns false when the database is closed or the update throws.
	 */
	public boolean SetNetworksNextReminder(int nReminderDelayDays)
	{
		boolean bResult = true;
		synchronized(m_AccessLock)
		{
			if(dbNetworks == null)
			{
				MNDLog.e(LOGCAT_TAG1, "Cannot Execute SetNetworksNextReminder as DB instance is set to NULL");
				return false;
			}

			// Get current time and add date delay
			Calendar dateNextReminder = Calendar.getInstance();
			Format formatter = new SimpleDateFormat("yyyy-MM-dd");
			// Calendar.add carries over month and year boundaries, and a negative value moves the
			// date backwards.
			dateNextReminder.add(Calendar.DATE, nReminderDelayDays);
			
			try
			{
				String strQuery = "UPDATE WiFiNetwork SET NextReminder = '" + formatter.format(dateNextReminder.getTime());
				strQuery += "' WHERE BSSID IN (SELECT BSSID from WiFiNetworkPromote)";				
				MNDLog.v(LOGCAT_TAG1, strQuery);
				// Matches on BSSID only, so every WiFiNetwork row with that BSSID is stamped,
				// whatever its SSID.
				dbNetworks.execSQL(strQuery);
			}
			catch (SQLiteException err)
			{
				bResult = false;
				MNDLog.v(LOGCAT_TAG1, "Error: " + err.getMessage() + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
			}
		}
		return bResult;
	}
	
	/**
	 * Sets LastPromoted to today's date for every BSSID now in WiFiNetworkPromote. Like
	 * SetNetworksNextReminder, it depends on the table the last GetCountNetworksForPromotion call
	 * filled, and it returns false on a closed database or a SQLiteException.
	 */
	public boolean SetNetworksAsPromoted()
	{
		boolean bResult = true;
		synchronized(m_AccessLock)
		{
			if(dbNetworks == null)
			{
				MNDLog.e(LOGCAT_TAG1, "Cannot Execute SetNetworksAsPromoted as DB instance is set to NULL");
				return false;
			}
			
			// Get current time
			Calendar timeNow = Calendar.getInstance();
			Format formatter = new SimpleDateFormat("yyyy-MM-dd");
			
			try
			{
				String strQuery = "UPDATE WiFiNetwork SET LastPromoted = '" + formatter.format(timeNow.getTime());
				strQuery += "' WHERE BSSID IN (SELECT BSSID from WiFiNetworkPromote)";				
				MNDLog.v(LOGCAT_TAG1, strQuery);
				dbNetworks.execSQL(strQuery);
			}
			catch (SQLiteException err)
			{
				bResult = false;
				MNDLog.v(LOGCAT_TAG1, "Error: " + err.getMessage() + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
			}
		}
		return bResult;
	}

	/**
	 * Deletes daily rows dated before today minus nExpirationDays. With 30, rows from today back
	 * to 30 days ago inclusive survive. Fewer daily rows lower the HAVING counts that decide
	 * promotion.
	 */
	public boolean DeleteExpiredRecords(int nExpirationDays)
	{
		boolean bResult = true;
		
		synchronized(m_AccessLock)
		{
			if(dbNetworks == null)
			{
				MNDLog.e(LOGCAT_TAG1, "Cannot Execute DeleteExpiredRecords as DB instance is set to NULL");
				return false;
			}
			
			// Get current time subtract date delay and convert result date to string
			Calendar dateOfExpiration = Calendar.getInstance();
			Format formatter = new SimpleDateFormat("yyyy-MM-dd");
			dateOfExpiration.add(Calendar.DATE, -nExpirationDays);
			
			try
			{
				// Only WiFiNetworkDaily is pruned here; WiFiNetwork rows and their counters stay.
				String strQuery = "DELETE FROM WiFiNetworkDaily where DateInRange < '" + formatter.format(dateOfExpiration.getTime()) + "'";
				MNDLog.v(LOGCAT_TAG1, strQuery);
				dbNetworks.execSQL(strQuery);
			}
			catch (SQLiteException err)
			{
				bResult = false;
				MNDLog.v(LOGCAT_TAG1, "Error: " + err.getMessage() + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
			}
		}
		
		return bResult;
	}
	
	/**
	 * Builds and returns a new empty array without reading the database.
	 */
	public NWDScanResult[] GetNetworksForPromotion()
	{
		NWDScanResult arr[] = new NWDScanResult[0];
		return arr;
	}
	
	/**
	 * Counts the BSSIDs that have at least nMinDataCollectionDays rows in WiFiNetworkDaily; the grouped
	 * result has one row per such BSSID. Returns 0 when the database is not open or the query
	 * fails.
	 */
	public int GetCountNetworksMinDataCollected(int nMinDataCollectionDays)
	{
		// Groups by BSSID alone, so daily rows for one BSSID under several SSIDs are counted
		// together here, unlike the promotion join, which also matches SSID.
		String strQuery = "SELECT SSID, BSSID, COUNT(BSSID) from WiFiNetworkDaily GROUP BY BSSID HAVING COUNT(BSSID) >= " + nMinDataCollectionDays;
		
		int nCount = 0;

		Cursor cur = null;
		synchronized(m_AccessLock)
		{
			if(dbNetworks == null)
			{
				MNDLog.e(LOGCAT_TAG1, "Cannot Execute GetCountNetworksMinDataCollected as DB instance is set to NULL");
				return nCount;
			}

			try
			{
				MNDLog.v(LOGCAT_TAG1, strQuery);
				cur = dbNetworks.rawQuery(strQuery, null);
				
				if(cur != null)
				{
					nCount = cur.getCount();
					cur.close();
				}
			}
			catch (SQLiteException err)
			{
				MNDLog.v(LOGCAT_TAG1, "Error: " + err.getMessage() + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
			}
		}
		return nCount;
	}
	
	/**
	 * Increments InRangeCount for each scanned BSSID in WiFiNetwork, also setting LastTimeInRange
	 * to now, and in today's WiFiNetworkDaily row. It reads the current counts with two SELECTs,
	 * then writes each count plus one, so a stored 5 becomes 6. Returns false only when the
	 * database is closed; SQL errors are just logged.
	 */
	private boolean _UpdateInRangeNetworks(NWDScanResult[] inScanList)
	{
		boolean bResult = true;
		
		synchronized(m_AccessLock)
		{
			if(dbNetworks == null)
			{
				MNDLog.e(LOGCAT_TAG1, "Cannot Execute _UpdateInRangeNetworks as DB instance is set to NULL");
				return false;
			}
		
			// Get date
			Calendar timeNow = Calendar.getInstance();
			Format formatterDate = new SimpleDateFormat("yyyy-MM-dd");
			Format formatterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Update
			String strQuery1 = "SELECT BSSID, InRangeCount from WiFiNetwork WHERE BSSID IN (";
			// Limited to today's date so only the row _AddInRangeNetworks has just ensured is
			// incremented, not older days for the same BSSID.
			String strQuery2 = "SELECT BSSID, InRangeCount from WiFiNetworkDaily WHERE BSSID IN (";
			
			// Get in list in the format of [?, ?] with the BSSIDs as arguments to be used in SQL statement
			StringBuilder sbBSSIDs = new StringBuilder();
			String[] arrBSSIDs = new String[inScanList.length];
			for(int i=0; i<inScanList.length; i++)
			{
				sbBSSIDs.append("?");
				arrBSSIDs[i] = inScanList[i].ScanResult().BSSID;
				if(i < inScanList.length-1)
				{
					sbBSSIDs.append(", ");
				}
			}

			strQuery1 += (sbBSSIDs.toString() + ");");
			strQuery2 += (sbBSSIDs.toString() + ") AND DateInRange = '" + formatterDate.format(timeNow.getTime()) + "';");

			String strBSSID;
			int nInRangeCount;
			
			Cursor curUpdateNetworks = null;
			Cursor curUpdateNetworksDaily = null;
			try
			{

				// Get networks details
				MNDLog.v(LOGCAT_TAG1, strQuery1);
				curUpdateNetworks = dbNetworks.rawQuery(strQuery1, arrBSSIDs);

				// Get daily track details
				MNDLog.v(LOGCAT_TAG1, strQuery2);
				curUpdateNetworksDaily = dbNetworks.rawQuery(strQuery2, arrBSSIDs);
			}
			catch (SQLiteException err)
			{
				MNDLog.v(LOGCAT_TAG1, "Error: " + err.getMessage() + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
				// Both update loops run only when the WiFiNetwork query returned rows, because the
				// daily loop sits inside this branch.
				if(curUpdateNetworks != null && curUpdateNetworks.getCount() > 0)
				{
					try
					{
						// Update in range data
						boolean bRecords = curUpdateNetworks.moveToFirst();
						while(bRecords)
						{
							strBSSID = curUpdateNetworks.getString(0);
							nInRangeCount = curUpdateNetworks.getInt(1);
							
							// Matches the stored row back to the scan list. If a BSSID appears
							// twice in the scan, the same UPDATE runs twice with the same value,
							// so the count rises by one, not two.
							for(int i=0; i<inScanList.length; i++)
							{
								if(strBSSID.equals(inScanList[i].ScanResult().BSSID))
								{
									String strUpdateQuery = "UPDATE WiFiNetwork SET LastTimeInRange = ?, InRangeCount = ?  WHERE BSSID = ?;";
									MNDLog.v(LOGCAT_TAG1, strUpdateQuery);
									// LastTimeInRange is written as local yyyy-MM-dd HH:mm:ss, the
									// same format _AddInRangeNetworks uses for new rows, not
									// _formatterTime.
									dbNetworks.execSQL(strUpdateQuery, new Object[] {formatterTime.format(timeNow.getTime()), nInRangeCount + 1, strBSSID});
								}
							}
							
							bRecords = curUpdateNetworks.moveToNext();
						}
						
						bRecords = curUpdateNetworksDaily.moveToFirst();
						while(bRecords)
						{
							strBSSID = curUpdateNetworksDaily.getString(0);
							nInRangeCount = curUpdateNetworksDaily.getInt(1);
							
							for(int i=0; i<inScanList.length; i++)
							{
								if(strBSSID.equals(inScanList[i].ScanResult().BSSID))
								{
									String strUpdateQuery = "UPDATE WiFiNetworkDaily SET InRangeCount = ? WHERE BSSID = ? AND DateInRange = ?;";
									MNDLog.v(LOGCAT_TAG1, strUpdateQuery);
									// Repeating the date in the WHERE leaves the same BSSID's rows
									// for other days untouched.
									dbNetworks.execSQL(strUpdateQuery, new Object[] {nInRangeCount + 1, strBSSID, formatterDate.format(timeNow.getTime())});
								}
							}
							
							bRecords = curUpdateNetworksDaily.moveToNext();
						}
					}
					catch (SQLiteException err)
					{
						MNDLog.v(LOGCAT_TAG1, "Error: " + err.getMessage() + " [" + strDatabasePath + DATABASE_NAME + "]");
					}
				}
				
				if(curUpdateNetworksDaily != null)
					curUpdateNetworksDaily.close();
				
				if(curUpdateNetworks != null)
					curUpdateNetworks.close();
			}
			
		}
		return bResult;
	}
	
	/**
	 * For each scan result, inserts a WiFiNetwork row and a row for today in WiFiNetworkDaily.
	 * INSERT OR IGNORE keeps an existing row unchanged when a new one would conflict with the
	 * table's keys, so a network seen before keeps its first values. Stops at the first
	 * SQLiteException and returns false; rows inserted before the error stay, since no transaction
	 * wraps the loop.
	 */
	private boolean _AddInRangeNetworks(NWDScanResult[] inScanList)
	{
		boolean bResult = true;

		synchronized(m_AccessLock)
		{
			if(dbNetworks == null)
			{
				MNDLog.e(LOGCAT_TAG1, "Cannot Execute _AddInRangeNetworks as DB instance is set to NULL");
				return false;
			}

			// Get date
			Calendar timeNow = Calendar.getInstance();
			Format formatterDate = new SimpleDateFormat("yyyy-MM-dd");
			Format formatterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			try
			{
			
				for(int i=0; i<inScanList.length; i++)
				{
					// First try to add network, if exists - will be ignored
					String strQuery1 = "INSERT OR IGNORE INTO WiFiNetwork (SSID, BSSID, FirstTimeInRange, LastTimeInRange) values (?, ?, '" + formatterTime.format(timeNow.getTime()) + "', '" + formatterTime.format(timeNow.getTime()) + "');";
					ScanResult thisScanResult = inScanList[i].ScanResult();
					MNDLog.v(LOGCAT_TAG1, strQuery1+"(ssid="+thisScanResult.SSID+", bssid="+thisScanResult.BSSID+")");
					// Both timestamps come from the same instant, so a new row starts with
					// FirstTimeInRange equal to LastTimeInRange; later scans change only
					// LastTimeInRange.
					dbNetworks.execSQL(strQuery1, new String[] {thisScanResult.SSID, thisScanResult.BSSID});
					
					// Then add track information
					String strQuery2 = "INSERT OR IGNORE INTO WiFiNetworkDaily (SSID, BSSID, DateInRange, Latitude, Longitude) values (?, ?, '" + formatterDate.format(timeNow.getTime()) + "', " + inScanList[i].Latitude() + ", " + inScanList[i].Longitude() + ");";
					MNDLog.v(LOGCAT_TAG1, strQuery2+"(ssid="+thisScanResult.SSID+", bssid="+thisScanResult.BSSID+")");
					// Only SSID and BSSID are bound; the date and the coordinates are written into
					// the SQL text.
					dbNetworks.execSQL(strQuery2, new String[] {thisScanResult.SSID, thisScanResult.BSSID});
					
				}
			}
			catch (SQLiteException err)
			{
				bResult = false;
				String strMsg = err.getMessage();
				MNDLog.v(LOGCAT_TAG1, "Error: " + err.getMessage() + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
			}
		}
		return bResult;
	}
	
	/**
	 * Opens networks.db read-write from the app's databases directory unless a handle is already
	 * held. This open mode does not create the file, so it has to exist already. Returns false
	 * only when GetInstance has not yet supplied a context.
	 */
	public boolean openDatabase()
	{
		boolean retVal = false;
		if (sContext == null) {
			MNDLog.e(LOGCAT_TAG1, "Error: Access this singleton database wrapper from MNDDBAccessManager.");
			return retVal;
		}
		
		synchronized(m_AccessLock)
		{
			try
			{
				// Calling again while a handle is held does nothing; closeDatabase clears the
				// handle so the next call opens the file again.
				if(dbNetworks == null)
				{
					// dataDir is the app's private data directory, and the database file is
					// expected in its databases subfolder.
					strDatabasePath = sContext.getApplicationContext().getApplicationInfo().dataDir;
					strDatabasePath += "/databases/";

					// Open DB file
					MNDLog.v(LOGCAT_TAG1, "Executing SQLiteDatabase.openDatabase");
					dbNetworks = SQLiteDatabase.openDatabase(strDatabasePath + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
					if(dbNetworks == null)
					{
						MNDLog.e(LOGCAT_TAG1, "Error: Executing SQLiteDatabase.openDatabase FAILED. this.dbNetworks == null");
					}
				}
				
			}
			catch (SQLiteException err)
			{
				MNDLog.v(LOGCAT_TAG1, "Error: " + err.getMessage() + " [" + strDatabasePath + DATABASE_NAME + "]");
			}
			finally
			{
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Closes and drops the handle. Afterwards the guarded methods take their not-open branch until
	 * openDatabase runs again, and a second call only logs a warning.
	 */
	public void closeDatabase()
	{
		synchronized(m_AccessLock)
		{
			if(dbNetworks != null)
			{
				MNDLog.v(LOGCAT_TAG1, "Executing dbNetworks.close()");
				dbNetworks.close();
			}
			else
			{
				MNDLog.w(LOGCAT_TAG1, "Error: MNDDBNetworks.closeDatabase(), dbNetworks == null");
			}
			
			dbNetworks = null;
		}
	}

    /**
     * Logs every OffloadReadyAP joined to its linked cells, one line per link, sorted by SSID and
     * then BSSID; the inner joins leave out APs with no link. It does not check dbNetworks itself,
     * and both of its callers check it first.
     */
    private void logAllAPData(String note)
    {
        synchronized(m_AccessLock) {
            boolean res;
            Cursor cursor = null;
            try {
                MNDLog.v(LOGCAT_TAG2, "logAllAPData() " + note);
                cursor = dbNetworks.rawQuery("" +
                        "SELECT " +
                        "A.SSID, " +
                        "A.BSSID, " +
                        "A.LastDateConnected, " +
                        "C.SID, " +
                        "C.NID, " +
                        "C.BSID, " +
                        "C.TYPE " +
                        "FROM OffloadReadyAP AS A " +
                        "INNER JOIN APCellLink AS L ON A.ID = L.WiFiAPID " +
                        "INNER JOIN AttachedCell AS C ON L.CellID = C.ID " +
                        "ORDER BY A.SSID ASC, A.BSSID ASC", null);

                // Returning inside the try still runs the finally, so the cursor is closed.
                if (cursor.getCount() == 0)
                    return;

                res = cursor.moveToFirst();
                while (res) {
                    MNDLog.v(LOGCAT_TAG2,
                            " " + cursor.getString(0) +
                                    " " + cursor.getString(1) +
                                    " " + cursor.getString(2) +
                                    " " + cursor.getString(3) +
                                    " " + cursor.getString(4) +
                                    " " + cursor.getString(5) +
                                    " " + cursor.getString(6));

                    res = cursor.moveToNext();
                }
            }
            catch (SQLException ex) {
                MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "]:logAllAPData()");
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Records a connection to the given AP while attached to the given cell, through the cached
     * OffloadReadyAPData. It refreshes LastDateConnected and ensures an AttachedCell row and an
     * APCellLink row tie the two together. Returns false when the database is closed or the update
     * reports failure; SQLExceptions rethrown by the inner classes are not caught here and reach
     * the caller.
     */
    public boolean updateConnectedAPData(String ssid, String bssid, int bsid, int sid, int nid, String basetype)
    {
        boolean res = true;
        synchronized(m_AccessLock) {
            MNDLog.v(LOGCAT_TAG2,
                    "updateConnectedAPData:" +
                            " ssid " + ssid +
                            " bssid " + bssid +
                            " bsid " + String.valueOf(bsid) +
                            " sid " + String.valueOf(sid) +
                            " nid " + String.valueOf(nid) +
                            " basetype " + basetype);
            if (dbNetworks == null) {
                MNDLog.e(LOGCAT_TAG2, "Cannot Execute updateConnectedAPData() as DB instance is set to NULL");
                return false;
            }
            // updateAPData takes (ssid, bssid, bsid, sid, nid, basetype) and passes the cell
            // values on to AttachedCellData.initialize in the order (sid, nid, bsid, type).
            res = _currentlyConnectedAPData.updateAPData(ssid, bssid, bsid, sid, nid, basetype);
            if (res) {
                logAllAPData("after calling updateConnectedAPData()");
            }
            else {
                MNDLog.e(LOGCAT_TAG2, "updateConnectedAPData: failed");
            }
            return res;
        }
    }

    /**
     * Returns true if any AttachedCell row matches the four values. Only that table is checked,
     * not APCellLink, so a cell row stays visible here until clearExpiredConnectedAPData removes
     * it once it has no links.
     */
    public boolean isCellLinkedToOffloadAP(int sid, int nid, int bsid, String basetype)
    {
        synchronized(m_AccessLock) {
            boolean res;
            Cursor cursor = null;
            if (dbNetworks == null) {
                MNDLog.e(LOGCAT_TAG2, "Cannot Execute isCellLinkedToOffloadAP() as DB instance is set to NULL");
                return false;
            }
            try {
                String strQuery1 = "SELECT ID FROM AttachedCell AS A WHERE A.SID = '" + sid + "' AND A.NID = '" + nid + "' AND A.BSID = '" + bsid + "' AND A.TYPE = ?";
                // String.valueOf turns a null basetype into the text "null", not SQL NULL.
                cursor  = dbNetworks.rawQuery(strQuery1, new String[] {String.valueOf(basetype)});
                if (cursor.getCount() > 0)
                    res = true;
                else
                    res = false;
            }
            catch (SQLException ex) {
                MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "]:isCellLinkedToOffloadAP()");
                res = false;
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
            return res;
        }
    }

    /**
     * Copies sourceFile over destFile byte for byte while the handle is closed, then reopens it.
     * All of this runs under the lock, so no other database call runs during the copy. If the copy
     * throws, the IOException propagates after both channels close, openDatabase is not reached,
     * and the database stays closed.
     */
    public void copyDatabaseFile(Context ctx, File sourceFile, File destFile)
            throws IOException
    {
        MNDLog.v(LOGCAT_TAG2, "copyNetworksDB copyDatabaseFile");
        synchronized(m_AccessLock) {
            FileChannel source = null;
            FileChannel destination = null;
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            closeDatabase();
            try {
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(destFile).getChannel();
                // FileOutputStream truncates an existing destFile first, and this copies
                // source.size() bytes starting at position 0.
                destination.transferFrom(source, 0, source.size());
            }
            finally {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }
            // openDatabase reopens whatever file sits at the usual networks.db path, and that is
            // the copied file only when destFile is that path.
            openDatabase();
        }
    }

    /**
     * Purges offload-ready APs last connected before the cutoff, their APCellLink rows, and then
     * every AttachedCell row that no link references any more. The order matters: links are
     * deleted while the expired AP IDs can still be selected, and orphaned cells can only be found
     * once the links are gone. Returns true only if all three deletes ran.
     */
    public boolean clearExpiredConnectedAPData(int maxUnconnectedDays)
    {
        boolean res = false;
        synchronized(m_AccessLock) {
            if (dbNetworks == null) {
                MNDLog.e(LOGCAT_TAG2, "Cannot Execute clearExpiredConnectedAPData() as DB instance is set to NULL");
                return res;
            }

            logAllAPData("before purge 'Offload Ready' APs");

            Calendar dateOfExpiration = Calendar.getInstance();
            dateOfExpiration.add(Calendar.DATE, -maxUnconnectedDays);
            // The cutoff is now minus the given days with the time of day kept, so 14 removes APs
            // last connected more than 14 times 24 hours ago. It is compared as text against
            // stored _formatterTime strings.
            String strDateOfExpiration = "'" + _formatterTime.format(dateOfExpiration.getTime()) + "'";

            // Uses the same cutoff text as the AP delete, so the link delete picks exactly the AP
            // IDs that the AP delete removes next.
            String strQueryApIdList = "(SELECT ID FROM OffloadReadyAP WHERE LastDateConnected < " + strDateOfExpiration + ")";

            // Removes every unreferenced cell, including cells left orphaned earlier, not only
            // those tied to the expired APs.
            String strQueryDeleteCells = "DELETE FROM AttachedCell WHERE ID NOT IN (SELECT DISTINCT CellID FROM APCellLink)";
            String strQueryDeleteLinks = "DELETE FROM APCellLink WHERE WiFiAPID IN " + strQueryApIdList;
            String strQueryDeleteAPs = "DELETE FROM OffloadReadyAP WHERE LastDateConnected < " + strDateOfExpiration;
            try {
                // Three nested transactions, one per delete. On Android, nested transactions
                // commit only when the outermost one ends and every level was marked successful,
                // so a failure at any level rolls back all three deletes.
                dbNetworks.beginTransaction();
                try {
                    dbNetworks.beginTransaction();
                    try {
                        dbNetworks.beginTransaction();
                        try {
                            dbNetworks.execSQL(strQueryDeleteLinks);
                            dbNetworks.setTransactionSuccessful();
                        }
                        catch (SQLException err) {
                            MNDLog.e(LOGCAT_TAG2, "Error: " + err.getMessage() + " [" + DATABASE_NAME + "]: strQueryDeleteLinks");
                            // Returning from a catch still runs each enclosing finally, so every
                            // transaction begun so far is ended before the method leaves.
                            return res;
                        }
                        finally {
                            dbNetworks.endTransaction();
                        }

                        // Runs after the link delete so no remaining link points at a removed AP
                        // ID.
                        dbNetworks.execSQL(strQueryDeleteAPs);
                        dbNetworks.setTransactionSuccessful();
                    }
                    catch (SQLException err) {
                        MNDLog.e(LOGCAT_TAG2, "Error: " + err.getMessage() + " [" + DATABASE_NAME + "]: strQueryDeleteAPs");
                        return res;
                    }
                    finally {
                        dbNetworks.endTransaction();
                    }

                    dbNetworks.execSQL(strQueryDeleteCells);
                    dbNetworks.setTransactionSuccessful();
                }
                catch (SQLException err) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + err.getMessage() + " [" + DATABASE_NAME + "]: strQueryDeleteCells");
                    return res;
                }
                finally {
                    dbNetworks.endTransaction();
                }
            }
            catch (SQLException ex) {
                MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "]:clearExpiredConnectedAPData()");
                return res;
            }
            logAllAPData("after purge 'Offload Ready' APs");
            res = true;
        }
        return res;
	}

	/**
	 * Increments the failure counter for ssid and returns its new value. The first time, it
	 * inserts 1; after that it reads the fourth column of SELECT * from the first matching row and
	 * writes that value plus one, so a stored 2 returns 3. Matching is by SSID only, and bssid is
	 * stored only on insert. Returns 0 when the database is closed; after an SQLException it
	 * returns the count reached so far, which may not have been written.
	 */
	public int UpdateAuthFailCount(String ssid, String bssid)
	{
		synchronized(m_AccessLock) {
			MNDLog.v("MNDDBNetworks", "UpdateAuthFailCount()...");
			if (dbNetworks == null) {
				MNDLog.e("MNDDBNetworks", "Cannot Execute UpdateAuthFailCount() as DB instance is set to NULL");
				return 0;
			}
			int count = 0;
			String strQuery = "SELECT * FROM " + "[WiFiAuthFail] WHERE SSID = ?";
			Cursor cursor = null;
			try {
				// String.valueOf turns a null ssid into the text "null", which is then matched and
				// stored like any other SSID.
				cursor = dbNetworks.rawQuery(strQuery, new String[] {String.valueOf(ssid)});
				if (cursor.getCount() <= 0) {
					// We are seeing this SSID for the first time
					count = 1;
					String strQuery2 = "INSERT INTO [WiFiAuthFail] (SSID, BSSID, AuthFailCount) VALUES (?, ?, ?)";
					dbNetworks.execSQL(strQuery2, new Object[] {String.valueOf(ssid), String.valueOf(bssid), String.valueOf(count)});
				} else {
					cursor.moveToFirst();
					int col = 3;
					count = cursor.getInt(col);
					count += 1;
					String strQuery3 = "UPDATE [WiFiAuthFail] SET AuthFailCount = ? WHERE SSID = ?";
					dbNetworks.execSQL(strQuery3, new Object[] {String.valueOf(count), String.valueOf(ssid)});
				}
			} catch (SQLException ex) {
				MNDLog.e("MNDDBNetworks", "Error: " + ex.getMessage() + " [networks.db]:UpdateAuthFailCount()");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			MNDLog.v("MNDDBNetworks", "ResetAuthFailCount() - count = " + count);
			return count;
		}
	}

	/**
	 * Deletes all WiFiAuthFail rows for ssid, so the next UpdateAuthFailCount starts again at 1;
	 * bssid is not used. Returns true whenever the delete ran, even if no row matched.
	 */
	public boolean ResetAuthFailCount(String ssid, String bssid)
	{
		synchronized(m_AccessLock) {
			boolean bRet = false;
			MNDLog.v("MNDDBNetworks", "ResetAuthFailCount()...");
			if (dbNetworks == null) {
				MNDLog.e("MNDDBNetworks", "Cannot Execute ResetAuthFailCount() as DB instance is set to NULL");
				return bRet;
			}

			String strQuery = "DELETE FROM [WiFiAuthFail] WHERE SSID = ?";
			try {
				dbNetworks.execSQL(strQuery, new Object[] {String.valueOf(ssid)});
				bRet = true;		
			} catch (SQLException ex) {
				MNDLog.e("MNDDBNetworks","Error: "+ex.getMessage()+" [networks.db]:ResetAuthFailCount()");
			}
			MNDLog.v("MNDDBNetworks", "ResetAuthFailCount() - bRet = " + bRet);
			return bRet;
		}
	}

    /**
     * In-memory mirror of one OffloadReadyAP row and the cells linked to it, identified by SSID
     * and BSSID. An ID of -1 means no row has been loaded or inserted yet. cellMap caches the keys
     * of cells already linked, so repeated reports of a known cell skip the database. Its database
     * methods use the outer dbNetworks and m_AccessLock, and they log and rethrow SQLExceptions.
     */
    private final class OffloadReadyAPData
    {
        public long getID() { return ID; }
        public String getSSID() { return SSID; }
        public String getBSSID() { return BSSID; }
        public final static String TblName = "OffloadReadyAP";
        private ContentValues _contentValues = new ContentValues();
        private APCellLinkData _linkData = new APCellLinkData();
        private long ID = -1;
        /**
         * SSID and BSSID start empty, so the first updateAPData with a non-empty SSID or BSSID
         * takes the reload branch.
         */
        private String SSID = "";
        private String BSSID = "";
        private Calendar LastDateConnected = null;
        public final static String ColID = "ID";
        public final static String ColSSID = "SSID";
        public final static String ColBSSID = "BSSID";
        public final static String ColLastDateConnected = "LastDateConnected";

        /**
         * Exact, case-sensitive comparison of both strings; a null argument makes compareTo throw
         * NullPointerException.
         */
        private boolean matchesAP(String ssid, String bssid)
        {
            return ((SSID.compareTo(ssid) == 0) &&
                    (BSSID.compareTo(bssid) == 0));
        }

        /**
         * Switches the cache to a new AP: it resets ID and the cell cache and sets
         * LastDateConnected to now. loadData then overwrites that date from the stored row, and
         * insert writes it as it is.
         */
        private void initialize(String ssid, String bssid)
        {
            ID = -1;
            SSID = ssid;
            BSSID = bssid;
            LastDateConnected = Calendar.getInstance();
            cellMap.clear();
        }

        /**
         * Compares year, month and day of month, each on its own, and is true if any field of
         * date1 is larger. Two times on the same calendar day give false, so repeated connections
         * on one day do not rewrite the row.
         */
        private boolean isLaterDate(Calendar date1, Calendar date0)
        {
            return
                date1.get(Calendar.YEAR) > date0.get(Calendar.YEAR) ||
                date1.get(Calendar.MONTH) > date0.get(Calendar.MONTH) ||
                date1.get(Calendar.DATE) > date0.get(Calendar.DATE);
        }

        /**
         * Holds the cell from the current report; updateAPData reinitializes it at the start of
         * each call, and addCell stores this same object in cellMap.
         */
        private AttachedCellData _currentCellData = new AttachedCellData();

        private HashMap<String, AttachedCellData> cellMap = new HashMap<String, AttachedCellData>(8);

        private boolean containsCell(AttachedCellData cell)
        {
            return cellMap.containsKey(cell.getKey());
        }

        private void addCell(AttachedCellData cell)
        {
            if (!containsCell(cell))
                cellMap.put(cell.getKey(), cell);
        }

        /**
         * Loads this AP's ID, LastDateConnected and linked cells from one join that returns a row
         * per link. The ID and the date repeat on every row and are read from the first. Returns
         * false when the AP has no row or no links, because the inner joins drop unlinked APs;
         * updateAPData then inserts a new AP row.
         */
        private boolean loadData()
        {
            synchronized(m_AccessLock) {
                boolean res;
                String strQuery1 = "" +
                        "SELECT " +
                        "A.ID, " +
                        "A.LastDateConnected, " +
                        "C.SID, " +
                        "C.NID, " +
                        "C.BSID, " +
                        "C.TYPE, " +
                        "C.ID " +
                        "FROM OffloadReadyAP AS A " +
                        "INNER JOIN APCellLink AS L ON A.ID = L.WiFiAPID " +
                        "INNER JOIN AttachedCell AS C ON L.CellID = C.ID " +
                        "WHERE A.BSSID = ? AND A.SSID = ?";
                Cursor cursor = null;
                try {
                    clearData();
                    cursor = dbNetworks.rawQuery(strQuery1, new String[]{String.valueOf(BSSID), SSID});

                    if (cursor.getCount() == 0)
                        return false;

                    res = true;
                    boolean hasData = cursor.moveToFirst();
                    ID = cursor.getLong(0);
                    ParsePosition position = new ParsePosition(0);
                    // parse(String, ParsePosition) returns null instead of throwing when the text
                    // does not match _formatterTime, and Calendar.setTime then fails on that null.
                    LastDateConnected.setTime(_formatterTime.parse(cursor.getString(1), position));

                    while (hasData) {
                        AttachedCellData cellData = new AttachedCellData();
                        cellData.initialize(cursor.getInt(2),
                                cursor.getInt(3),
                                cursor.getInt(4),
                                cursor.getString(5));
                        cellData.ID = cursor.getLong(6);
                        // addCell ignores a key already present, so a duplicate cell in the join
                        // keeps the first ID read.
                        addCell(cellData);
                        hasData = cursor.moveToNext();
                    }
                } catch (SQLException ex) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "]:loadAPData()");
                    throw ex;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                return res;
            }
        }

        /**
         * Writes the date only when isLaterDate reports a later day; otherwise it returns true
         * without touching the database.
         */
        private boolean updateLastDateConnected(Calendar newDate)
        {
            boolean res = true;
            if (isLaterDate(newDate, LastDateConnected)) {
                LastDateConnected = newDate;
                res = updateLastDateConnectedCommit();
            }
            return res;
        }

        private boolean isDataLoaded()
        {
            return ID >= 0;
        }

        private void clearData()
        {
            ID = -1;
            cellMap.clear();
        }

        /**
         * Inserts a new OffloadReadyAP row with SSID, BSSID and LastDateConnected and keeps the
         * returned row ID. A negative ID is logged and gives false; constraint and other SQL
         * errors are logged and rethrown.
         */
        private boolean insert()
        {
            synchronized(m_AccessLock) {
                boolean res = false;
                // LastDateConnected still holds the instant initialize set, not the moment of this
                // insert.
                String dateTimeNow = _formatterTime.format(LastDateConnected.getTime());
                _contentValues.clear();
                _contentValues.put(ColSSID, SSID);
                _contentValues.put(ColBSSID, BSSID);
                _contentValues.put(ColLastDateConnected, dateTimeNow);
                try {
                    // clearData also empties cellMap, so the new AP starts with no cached cells.
                    clearData();
                    ID = dbNetworks.insertOrThrow(TblName, null, _contentValues);
                } catch (SQLiteConstraintException cEx) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + cEx.getMessage() + " [" + DATABASE_NAME + "." + TblName + "]:OffloadReadyAPData.insert()");
                    throw cEx;
                } catch (SQLException ex) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "." + TblName + "]:OffloadReadyAPData.insert()");
                    throw ex;
                }
                if (ID < 0) {
                    MNDLog.e(LOGCAT_TAG2, "Error: insert failed [" + DATABASE_NAME + "." + TblName + "]:OffloadReadyAPData.insert()");
                } else {
                    res = true;
                }
                return res;
            }
        }

        /**
         * Updates the row by ID and returns false when no row has that ID.
         */
        private boolean updateLastDateConnectedCommit()
        {
            synchronized(m_AccessLock) {
                boolean res = false;
                try {
                    String dateTimeNow = _formatterTime.format(LastDateConnected.getTime());
                    _contentValues.clear();
                    _contentValues.put(ColLastDateConnected, dateTimeNow);
                    String[] whereArgs = {String.valueOf(ID)};
                    int numRows = dbNetworks.update(TblName, _contentValues, "ID = ?", whereArgs);
                    if (numRows > 0){
                        res = true;}
                    else {
                        MNDLog.e("MND_DB_Offload", "Failed [" + DATABASE_NAME + "]:OffloadReadyAPData.updateLastDateConnectedCommit()");
                    }
                }
                catch (SQLException ex) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "]:OffloadReadyAPData.updateLastDateConnectedCommit()");
                    throw ex;
                }
                return res;
            }
        }

        /**
         * Ensures the current cell has an AttachedCell row, then an APCellLink row tying it to
         * this AP's ID, and caches the cell only when both steps succeed. ID must already be set
         * by loadData or insert.
         */
        private boolean insertAttachedCellData()
        {
            synchronized(m_AccessLock) {
                boolean res = false;
                if (_currentCellData.loadExistingOrInsertNew()) {
                    _linkData.initialize(ID, _currentCellData.getID());
                    res = _linkData.loadExistingOrInsertNew();
                }
                if (res) {
                    addCell(_currentCellData);
                }

                return res;
            }
        }

        /**
         * Used when loadData found nothing: inserts the AP row, then its first cell and link.
         */
        private boolean insertApAndCell()
        {
            synchronized(m_AccessLock) {
                boolean res = false;
                if (insert())
                    res = insertAttachedCellData();
                return res;
            }
        }

        /**
         * Entry point from updateConnectedAPData. For the cached AP it updates in place, which
         * needs ID to be loaded; otherwise it logs and returns false. For a different AP it
         * reloads from the database, or inserts a fresh row when loadData finds none.
         */
        public boolean updateAPData(String ssid, String bssid, int bsid, int sid, int nid, String basetype)
        {
            synchronized(m_AccessLock) {
                boolean res = false;
                // Set before the branch so updateDataExecute and insertApAndCell both see the
                // reported cell.
                _currentCellData.initialize(sid, nid, bsid, basetype);
                if (matchesAP(ssid, bssid)) {
                    if (isDataLoaded()) {
                        res = updateDataExecute();
                    }
                    else {
                        MNDLog.e(LOGCAT_TAG2, "Error: expect loaded AP data [" + DATABASE_NAME + "]:OffloadReadyAPData.updateAPData()");
                    }
                }
                else {
                    // different AP: reinitialize and load
                    initialize(ssid, bssid);
                    // loadData replaces ID and cellMap with the stored state, and any SQLException
                    // it rethrows escapes this method.
                    if (loadData()) {
                        res = updateDataExecute();
                    }
                    else {
                        res = insertApAndCell();
                    }
                }
                return res;
            }
        }

        /**
         * Refreshes the date, then adds a link only for a cell not already in cellMap; a second
         * report of the same cell on the same day touches no rows.
         */
        private boolean updateDataExecute()
        {
            boolean res = false;
            if (updateLastDateConnected(Calendar.getInstance())) {
                if (containsCell(_currentCellData)) {
                    res = true;
                } else {
                    res = insertAttachedCellData();
                }
            }
            return res;
        }

    }

    /**
     * One AttachedCell row identified by SID, NID, BSID and TYPE; an ID of -1 means no row has
     * been found or inserted yet. Key joins the four values for cellMap lookups.
     */
    private final class AttachedCellData
    {
        public long getID() { return ID; }
        public int getSID() { return SID; }
        public int getNID() { return NID; }
        public int getBSID() { return BSID; }
        public String getTYPE() { return TYPE; }
        public String getKey() { return Key; }
        public final static String TblName = "AttachedCell";
        private ContentValues _contentValues = new ContentValues();
        private long ID = -1;
        private int SID = -1;
        private int NID = -1;
        private int BSID = -1;
        private String TYPE = "UNKNOWN";
        private String Key = null;
        public final static String ColID = "ID";
        public final static String ColSID = "SID";
        public final static String ColNID = "NID";
        public final static String ColBSID = "BSID";
        public final static String ColTYPE = "TYPE";
        public void initialize(int sid, int nid, int bsid, String type)
        {
            ID = -1;
            SID = sid;
            NID = nid;
            BSID = bsid;
            TYPE = type;
            // For example, (4, 17, 250, "T") gives the key "4.17.250.T".
            Key = String.valueOf(sid) + "." + String.valueOf(nid) + "." + String.valueOf(bsid) + "." + type;
        }

        public AttachedCellData()
        {
        }

        public boolean isDataLoaded()
        {
            return ID >= 0;
        }

        public void clearData()
        {
            ID = -1;
        }

        /**
         * Looks up the row by the four values and keeps the first ID if several match; returns
         * false and leaves ID at -1 when none does.
         */
        private boolean loadData()
        {
            synchronized(m_AccessLock) {
                boolean res = false;
                String strQuery1 = "SELECT ID FROM AttachedCell AS A WHERE A.SID = '" + SID + "' AND A.NID = '" + NID + "' AND A.BSID = '" + BSID + "' AND A.TYPE = ?";
                Cursor cursor = null;
                try {
                    clearData();
                    cursor = dbNetworks.rawQuery(strQuery1, new String[] {String.valueOf(TYPE)});
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        ID = cursor.getLong(0);
                        res = true;
                    }
                }
                catch (SQLException ex) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "]:loadData()");
                    throw ex;
                }
                finally {
                    if (cursor != null)
                        cursor.close();
                }
                return res;
            }
        }

        /**
         * Find-or-create: reuses an existing row, otherwise inserts one with the four values, and
         * returns true once ID is non-negative. The lookup and the insert run under one hold of
         * m_AccessLock, so no other caller using that lock can insert the same cell in between.
         */
        public boolean loadExistingOrInsertNew()
        {
            synchronized(m_AccessLock) {
                boolean res;
                _contentValues.clear();
                _contentValues.put(ColSID, SID);
                _contentValues.put(ColNID, NID);
                _contentValues.put(ColBSID, BSID);
                _contentValues.put(ColTYPE, TYPE);

                try {
                    clearData();
                    if (loadData()) {
                        res = true;
                    }
                    else {
                        ID = dbNetworks.insertOrThrow(TblName, null, _contentValues);
                        // isDataLoaded checks ID >= 0, so a -1 from insertOrThrow gives false.
                        res = isDataLoaded();
                        if (!res) {
                            MNDLog.e(LOGCAT_TAG2, "Error: insert failed [" + DATABASE_NAME + "." + TblName + "]:AttachedCellData.loadExistingOrInsertNew()");
                        }
                    }
                }
                catch (SQLiteConstraintException cEx) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + cEx.getMessage() + " [" + DATABASE_NAME + "." + TblName + "]:AttachedCellData.loadExistingOrInsertNew()");
                    throw cEx;
                }
                catch (SQLException ex) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "." + TblName + "]:AttachedCellData.loadExistingOrInsertNew()");
                    throw ex;
                }
                return res;
            }
        }
    }

    /**
     * One APCellLink row joining an OffloadReadyAP ID to an AttachedCell ID, with ID -1 until it
     * is found or inserted. OffloadReadyAPData holds one instance and reinitializes it for each
     * new link.
     */
    private final class APCellLinkData
    {
        public long getID() { return ID; }
        public long getAPID() { return APID; }
        public long getCellID() { return CellID; }
        public final static String TblName = "APCellLink";
        private ContentValues _contentValues = new ContentValues();
        private long ID = -1;
        private long APID = -1;
        private long CellID = -1;
        public final static String ColID = "ID";
        public final static String ColWiFiAPID = "WiFiAPID";
        public final static String ColCellID = "CellID";
        public void initialize(long apID, long cellID)
        {
            ID = -1;
            APID = apID;
            CellID = cellID;
        }

        public APCellLinkData()
        {
        }

        public boolean isDataLoaded()
        {
            return ID >= 0;
        }

        public void clearData()
        {
            ID = -1;
        }

        private boolean loadData()
        {
            synchronized(m_AccessLock) {
                boolean res = false;
                // Both IDs are longs written into the SQL text, and no arguments are bound.
                String strQuery1 = "SELECT ID FROM APCellLink AS A WHERE A.WiFiAPID = '" + APID + "' AND A.CellID = '" + CellID + "'";
                Cursor cursor = null;
                try {
                    clearData();
                    cursor = dbNetworks.rawQuery(strQuery1, null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        ID = cursor.getLong(0);
                        res = true;
                    }
                }
                catch (SQLException ex) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "]:APCellLinkData.loadData()");
                    throw ex;
                }
                finally {
                    if (cursor != null) cursor.close();
                }
                return res;
            }
        }

        /**
         * Same find-or-create steps as AttachedCellData.loadExistingOrInsertNew, keyed on the AP
         * and cell IDs, so repeated reports linking one AP and one cell reuse a single row.
         */
        public boolean loadExistingOrInsertNew()
        {
            synchronized(m_AccessLock) {
                boolean res;
                _contentValues.clear();
                _contentValues.put(ColWiFiAPID, APID);
                _contentValues.put(ColCellID, CellID);

                try {
                    clearData();
                    if (loadData()) {
                        res = true;
                    }
                    else {
                        ID = dbNetworks.insertOrThrow(TblName, null, _contentValues);
                        res = (ID >= 0);
                        if (!res) {
                            MNDLog.e(LOGCAT_TAG2, "Error: failed to insert [" + DATABASE_NAME + "." + TblName + "]:APCellLinkData.loadExistingOrInsertNew()");
                        }
                    }
                }
                catch (SQLiteConstraintException cEx) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + cEx.getMessage() + " [" + DATABASE_NAME + "." + TblName + "]:APCellLinkData.loadExistingOrInsertNew()");
                    throw cEx;
                }
                catch (SQLException ex) {
                    MNDLog.e(LOGCAT_TAG2, "Error: " + ex.getMessage() + " [" + DATABASE_NAME + "." + TblName + "]:APCellLinkData.loadExistingOrInsertNew()");
                    throw ex;
                }
                return res;
            }
        }

    }
}
