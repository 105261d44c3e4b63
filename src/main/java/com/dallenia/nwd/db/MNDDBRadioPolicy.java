/*
 * Wraps one read-write SQLite file, radiopolicy.db in the app's databases directory, and answers
 * two kinds of questions from it. The first is whether a location falls within any stored
 * hotspot's proximity radius. The second is which time-bounded offload or PRL entries apply to a
 * base station identified by SID, NID and BSID. The shared instance comes from GetInstance, which
 * must be given a Context before openDatabase can build the file path. IsNearHotSpot and
 * GetBaseStationCount open the database lazily, while the two setting lookups need it to be open
 * already. Each open, close and query runs under m_AccessLock, and each cursor is closed in a
 * finally block.
 */
package com.dallenia.nwd.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.text.format.Time;

import com.dallenia.nwd.common.BaseStationSetting;
import com.dallenia.nwd.log.MNDLog;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class MNDDBRadioPolicy 
{
	/**
	 * Picks the tables a lookup reads. RADIO joins basestation with radiopolicy and reads
	 * OffLoadType; ROAMING joins basestationprl with roamingpolicy and reads PrlID.
	 */
	public enum PolicyType
	{
	    RADIO,
	    ROAMING
	}; 
	

	/**
	 * Created eagerly; the private constructor keeps other code from making further instances.
	 */
	private final static MNDDBRadioPolicy instanceMNDDBRadioPolicy = new MNDDBRadioPolicy();
	/**
	 * Static and overwritten on every GetInstance call, so openDatabase uses the Context of the
	 * most recent caller.
	 */
	private static Context sContext;
	
	/**
	 * Becomes true on a successful open and false again on closeDatabase; lookups check it before
	 * querying, some together with dbRadioPolicy.
	 */
	private boolean IsDBOpened = false;
	private SQLiteDatabase dbRadioPolicy = null;  
	/**
	 * Guards dbRadioPolicy and IsDBOpened; open, close and all queries hold it, so a close cannot
	 * release the handle while a cursor is being read.
	 */
	private Object m_AccessLock = new Object();
	
	private static final String DATABASE_NAME = "radiopolicy.db";
	/**
	 * Static and set on open; the code here uses it only to put the full file path into error
	 * logs.
	 */
	private static String strDatabasePath;
	
	
	/**
	 * Only stores ctx and returns the shared instance; it does not open the database.
	 */
	public static MNDDBRadioPolicy GetInstance(Context ctx)
	{
		sContext = ctx;
		return instanceMNDDBRadioPolicy;
	}
	
	private MNDDBRadioPolicy()
	{
	}
		
	public boolean IsDBOpened()
	{
		return IsDBOpened;
	}
	
	public boolean openDatabase() 
	{
		boolean result = false;
		
		// Without a Context there is no data directory to build the path from, so the method
		// returns false before taking the lock.
		if (sContext == null)
		{
			MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_DB", "Error: Access this singleton database wrapper from MNDDBAccessManager.");
			result = false;
			return result;		
		}
		
		// serialize open/close of the database
		synchronized (m_AccessLock)
		{	
			try 
			{		
				// Opening only when the handle is null and the flag is false makes repeated calls
				// harmless, because an already open database is left as it is.
				if (dbRadioPolicy == null && !IsDBOpened)
				{
					// For a data directory D the path becomes D/databases/radiopolicy.db.
					// OPEN_READWRITE without the create flag does not create the file, so it must
					// already exist.
					strDatabasePath = sContext.getApplicationContext().getApplicationInfo().dataDir;
		            strDatabasePath += "/databases/";
		            MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "Executing SQLiteDatabase.openDatabase for " + strDatabasePath + DATABASE_NAME);
		            dbRadioPolicy = SQLiteDatabase.openDatabase(strDatabasePath + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		            
					IsDBOpened = true;
					MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "Opened RadioPolicy DB");
				}
			}
	        catch (SQLiteException err)
	        {
	        	MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_DB", "Error: " + err.getMessage() + "[" + strDatabasePath + DATABASE_NAME + "]");
	        }
			result = true;
		}
		return result;
	}

	/**
	 * Takes both the instance monitor and m_AccessLock. A second call after a close finds
	 * dbRadioPolicy null and does nothing.
	 */
	public synchronized void closeDatabase()
	{
		synchronized (m_AccessLock)
		{
			if (dbRadioPolicy != null)
			{
				dbRadioPolicy.close();
                            	
				// Resetting both fields lets a later openDatabase reopen the file.
				IsDBOpened = false;
				dbRadioPolicy = null;
				MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "Closed RadioPolicy DB");
			}
		}
	}

	/**
	 * IsNearHotSpot - Queries the DB and determines if the lat long passed in is located near a wifi hotspot 
	 * @param location - Location to use when searching for nearby hotspot
	 */
	public boolean IsNearHotSpot(Location location)
	{
	    // Scans every hotspots row and stops at the first one whose point lies strictly closer
	    // than its proximity_meters. Returns false when the database cannot be opened, when the
	    // table is empty or when the query fails. location must not be null. This method reads
	    // while holding m_AccessLock.
	    boolean bRet = false;
	    
	    // open the database on first use
	    if (!IsDBOpened)
	    	openDatabase();
	    
        // The logged time starts here, after the lazy open, so it covers waiting for the lock, the
        // query and the scan.
        long lTime1 = System.currentTimeMillis();
        Cursor cur = null;
        synchronized (m_AccessLock) {
               	    	    		   
    	try
        {
    		if (dbRadioPolicy != null)
    		{   			
    			// No SQL-side filtering is done; each row's distance is computed in Java.
    			cur = dbRadioPolicy.rawQuery("select latitude,longitude,proximity_meters from hotspots", null);
    		}
    		else
    		{
    			 MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_DB", "dbRadioPolicy is NULL");
    		}    	  

            if (cur != null) 
            {
            	int rows = cur.getCount();
            	MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "Cursor found # of rows = " + Integer.toString(rows));            	
            	
                if (rows > 0)
                {
	            	// moveToFirst returns false only on an empty cursor, which rows > 0 already
	            	// rules out.
	            	boolean bRecord = cur.moveToFirst();
	                int distance;
	                float latitude;
	                float longitude;
	                // distanceBetween writes the distance in metres to results[0] and the bearings
	                // to the later slots; only index 0 is used.
	                float[] results = new float[3];
	                
	                while(bRecord)
	                {	            		               		
	                	// getFloat narrows the stored coordinates to float before the distance is
	                	// computed.
	                	latitude = cur.getFloat(cur.getColumnIndex("latitude"));
	                	longitude = cur.getFloat(cur.getColumnIndex("longitude"));
	                	distance = cur.getInt(cur.getColumnIndex("proximity_meters"));
	                	                	
	                	Location.distanceBetween(location.getLatitude(), location.getLongitude(),latitude,longitude, results);
	            		     
	                	// The comparison is strict. With proximity_meters 100, a computed 99.6 m
	                	// matches, but exactly 100.0 m does not and scanning continues.
	                	if (results[0] < distance)
	            		{    
	                		MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "Found match on row: " + cur.getPosition());
	            			bRet = true;	            			
	            			// The first match decides the result; the remaining rows are not
	            			// examined.
	            			break;
	            		}     
	            		bRecord = cur.moveToNext();		            
	                }
                }
            } 
            else 
            {
            	MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "cursor is NULL");
            }      
        } 
        catch (SQLiteException err) 
        {
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_DB", "Error: " + err.getMessage() + "[" + strDatabasePath + DATABASE_NAME + "]");
        }
        finally
        {
        	if (cur != null)
        		cur.close();
        }
        
        }
        long lTime2 = System.currentTimeMillis();
        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_DB","Code to query and detect nearby hotspot took " + (lTime2 - lTime1) + " ms to process");
	    
        return bRet;
   }
   /**
	 * GetBaseStationSetting - Queries the DB and gets a single BaseStationSetting for the given base station,
	 * filled with all of its time periods
	 * @param SID - 
	 * @param NID - 
	 * @param BSID - 
	 * @param ePolicyType - RADIO  - Table is basestation and field is OffLoadType
	 *                      ROAMING- Table is basestationprl and field is PrlID
	 * @param nTechType - technology type filter, ignored if < 0
	 */
	public BaseStationSetting GetBaseStationSetting(int SID, int NID, int BSID, PolicyType ePolicyType, int nTechType)
	{
	    // Stays null when the database is not open, the query fails or no rows match, so callers
	    // must handle null.
	    BaseStationSetting retBaseStanObj = null;
	    
	    // Unlike IsNearHotSpot, this method never opens the database; if it is not open, the
	    // lookup is skipped with a warning.
	    synchronized(m_AccessLock)    	
	    {
	    
	    	Calendar timeStart = Calendar.getInstance();
	    	Format formatter = new SimpleDateFormat("HH:mm:ss.SSS");
	    		             	    
	        if (dbRadioPolicy != null && IsDBOpened)
	        {
	        	MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "Start [GetBaseStationSetting]: " + formatter.format(timeStart.getTime()) + ", TechType "+nTechType +", SID "+SID +", NID "+NID+", BSID "+ BSID);
	        	   	    	    		   
	        	Cursor cur = null;
	        	
	        	// -99 is queried as -1
	        	if (SID == -99)
	        		SID = -1;
	        	if (NID == -99)
	        		NID = -1;
	        	if (BSID == -99)
	        		BSID = -1;
	        		        	         	             	
	        			 
	    		String sTechFilter = "";	    		
	        	// A negative nTechType means any type. For example, 2 appends " and B.[Type] = 2"
	        	// to the RADIO query.
	        	if (nTechType >= 0)
	        	{
	        		sTechFilter = " and B.[Type] = " + Integer.toString(nTechType);
	        	}
	        	 
	        	String getRecordQuery ;
	        	// The ROAMING query does not append sTechFilter, so nTechType narrows only RADIO
	        	// lookups.
	        	if (ePolicyType == PolicyType.ROAMING)
        		{
	        		// The IDs are concatenated as integer text, so no quoting is involved.
	        		// strftime reduces each stored time to HH:MM:SS for the parsing below.
	        		getRecordQuery = "select B.*, " +
	    					"strftime('%H:%M:%S', R.[StartTime]) as StartTime, " +
	    					"strftime('%H:%M:%S', R.[EndTime]) as EndTime, " +
	    					"R.[PrlID] " +
	    					"from basestationprl as B, roamingpolicy as R "+
				        	"where B.[ID] = R.[BaseStationID] and B.[BSID] = " + Integer.toString(BSID) +
				        	" and B.[SID] = " + Integer.toString(SID) +
				        	" and B.[NID] = " + Integer.toString(NID);
        		}
	        	else
	        	{
	        		// B.* supplies the SID, NID, BSID and Type columns read below, and each joined
	        		// policy row adds one time period.
	        		getRecordQuery = "select B.*, " +
	    					"strftime('%H:%M:%S', R.[StartTime]) as StartTime, " +
	    					"strftime('%H:%M:%S', R.[EndTime]) as EndTime, " +
	    					"R.[OffLoadType] " +
	    					"from basestation as B, radiopolicy as R "+
				        	"where B.[ID] = R.[BaseStationID] and B.[BSID] = " + Integer.toString(BSID) +
				        	" and B.[SID] = " + Integer.toString(SID) +
				        	" and B.[NID] = " + Integer.toString(NID) + 
				        	sTechFilter;		        	
	        	}
				try
				{					
					if (dbRadioPolicy != null)
			    	{
			    		cur = dbRadioPolicy.rawQuery(getRecordQuery, null);
			    	}
					else
					{
						 MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_DB", "[GetBaseStationSetting] -dbRadioPolicy is NULL");
					}
			    	 
			    	if(cur != null)
			    	{
			            int rows = cur.getCount(); 
			            MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "[GetBaseStationSetting] -Cursor found # of rows = " + Integer.toString(rows));            	
			            	
		                if (rows > 0)
		                {
		                	
			            	boolean bRecord = cur.moveToFirst();
				            int SIDValue;
			                int NIDValue;
			                int BSIDValue;
			                int nType = -1;
			                
			                // Identity is read from the first row only; the WHERE clause fixes
			                // SID, NID and BSID, so every row shares them. A call with SID -99
			                // therefore yields an object whose SID is -1.
			                SIDValue = cur.getInt(cur.getColumnIndex("SID"));			                
			                NIDValue = cur.getInt(cur.getColumnIndex("NID"));
			                BSIDValue = cur.getInt(cur.getColumnIndex("BSID"));
			                // If the Type column is missing or cannot be read, the exception is
			                // swallowed and nType stays -1, which is passed to BaseStationSetting
			                // unchanged.
			                try
		                	{
		                		nType  = cur.getInt(cur.getColumnIndex("Type"));			                		
		                	}
		                	catch(Exception ex)
		                	{
		                		MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "[CELL_LOCATION_CHANGED][GetBaseStationSetting] - Exception while cur.getInt(cur.getColumnIndex('Type') Exception Message is " + ex.getMessage());
		                	}
			                
			                if (nType >= 0)
			                	MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "[CELL_LOCATION_CHANGED][GetBaseStationSetting] - TechType is "+nType+ ","+"SID"+SIDValue + ","+"NID"+NIDValue + ","+"BSID"+ BSIDValue);
			                
			                		                
			                // One object collects every matching policy row as a separate time
			                // period.
			                retBaseStanObj = new BaseStationSetting(SIDValue, NIDValue, BSIDValue, nType);
			                
			                String startString;
			        		String startTimeFormatted;
			        		Time startTime;
			        		
			        		String endString;
			        		String endTimeFormatted;
			        		Time endTime;
				            
				            Short offloadType;
				            
				            // The cursor is still on the first row here, so the loop consumes that
				            // row before advancing.
				            while(bRecord)
					        {		
				            	// Start
					            startTime = new Time();
				        		startString = cur.getString(cur.getColumnIndex("StartTime"));
				        		// strftime yields text such as 08:30:00, so the string parsed is
				        		// 0000-00-00T08:30:00.000Z. Only the time of day carries meaning,
				        		// and the trailing Z makes Time treat it as UTC.
				        		startTimeFormatted = "0000-00-00T" + startString + ".000Z";
				        		startTime.parse3339(startTimeFormatted);
				        		
					            
				        		// End
				        		endTime = new Time();
				        		endString = cur.getString(cur.getColumnIndex("EndTime"));
				        		endTimeFormatted = "0000-00-00T" + endString + ".000Z";
				        		endTime.parse3339(endTimeFormatted);
						            
					            // ROAMING rows carry a PRL ID and RADIO rows an offload type, and
					            // both are stored in the same offloadType slot of the period.
					            if (ePolicyType == PolicyType.ROAMING)
				        		{
					            	offloadType = cur.getShort(cur.getColumnIndex("PrlID"));
				        		}
				        		else
				        		{	
					            	offloadType = cur.getShort(cur.getColumnIndex("OffLoadType"));		
				        		}
					            retBaseStanObj.AddBaseStationInfo(startTime, endTime, offloadType);
					            MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "[CELL_LOCATION_CHANGED][GetBaseStationSetting] - AddBaseStationInfo offloadType"+offloadType);
					                        
					            bRecord = cur.moveToNext();	    
					        }					            
		                }
			    	} 
			        else 
			        {
			        	MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "[GetBaseStationSetting] -cursor is NULL");
			        }      
				} 
			    catch (SQLiteException err) 
			    {
			        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_DB", "Error: [GetBaseStationSetting] -" + err.getMessage() + "[" + strDatabasePath + DATABASE_NAME + "]");
			    }
			    finally
			    {
			    	if (cur != null)
			    		cur.close();
			    }
				    	    	    
		        // Measured from timeStart, which was taken after the lock was acquired, so lock
		        // wait is not included.
		        Calendar timeEnd = Calendar.getInstance();
		        MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "End GetBaseStationSetting: [GetBaseStationSetting] -" + formatter.format(timeEnd.getTime()));
		        long lDiff = timeEnd.getTimeInMillis() - timeStart.getTimeInMillis();                                                         
		        MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "Execution time (ms): " + String.valueOf(lDiff));                                                                                            
	        }
	        else
	        {
	        	MNDLog.w("MNDLOG_JAVA_RADIO_POLICY_DB", "[GetBaseStationSetting]: aborted, dbRadioPolicy == null or IsDBOpened == false");
	        }
	    }

        return retBaseStanObj;
   }
    	  
	/**
	 * Builds the map key. For example, SID 310, NID 4 and BSID 1234 give 310-4-1234, and the
	 * dashes keep 1-23-4 and 12-3-4 apart.
	 */
	private String GetKey(int SID, int NID, int BSID)
	{
		// Key for the map: <SID>-<NID>-<BSID>
		return Integer.toString(SID)+"-"+ Integer.toString(NID)+"-"+Integer.toString(BSID);
	}
	
	/**
	 * GetBaseStationCount - Queries the DB and determines the number of base stations available
	 * @param ePolicyType - RADIO  - Table is basestation
	 *                      ROAMING- Table is basestationprl
	 **/
	
	public long GetBaseStationCount(PolicyType ePolicyType)
	{
	    // Opens the database on first use, then counts under m_AccessLock. It returns 0 both for an
	    // empty table and when the database is unavailable or the query fails.
	    long nRecords = 0;
	    
	    // open the database on first use
	    if (!IsDBOpened)
	    	openDatabase();
	    
        Cursor cur = null;
      
        synchronized (m_AccessLock) {
        String getAllRecordsQuery ;
    	if (ePolicyType == PolicyType.ROAMING)
		{
    		// Selects only base station IDs, so the count is of base station rows, not of their
    		// policy periods.
    		getAllRecordsQuery = "select ID from basestationprl";
		}
    	else
    	{
    		getAllRecordsQuery = "select ID from basestation";		        	
    	}
               	    	    		   
    	try
        {
    		if (dbRadioPolicy != null)
    		{   			
    			cur = dbRadioPolicy.rawQuery(getAllRecordsQuery, null);
    		}
    		else
    		{
    			 MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_DB", "dbRadioPolicy is NULL");
    		}    	  

            if (cur != null) 
            {
            	// getCount on an SQLite cursor steps through the whole result, so this reflects
            	// every row in the table.
            	nRecords = cur.getCount();    
            } 
        } 
        catch (SQLiteException err) 
        {
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_DB", "Error: " + err.getMessage() + "[" + strDatabasePath + DATABASE_NAME + "]");
        }
        finally
        {
        	if (cur != null)
        		cur.close();
        }
	    
        }
        return nRecords;
   }
	
	 /**
	 * GetAllBaseStationSettingObjects - Queries the DB and gets all the recrods from base station table
	 * and put that into a HashMap
	 * Records of the same base station are merged into one BaseStationSetting object
	 * @param ePolicyType - RADIO  - Table is basestation
	 *                      ROAMING- Table is basestationprl
	 */

	public HashMap<String, BaseStationSetting> GetAllBaseStationSettingObjects(PolicyType ePolicyType)
	{
		// Null means the database is not open. An empty map means it is open but has no joined
		// rows, or the query failed.
		HashMap<String, BaseStationSetting> BaseStationObjectMap;
	    
	    // Like GetBaseStationSetting, this method does not open the database on demand.
	    synchronized(m_AccessLock)    	
	    {
		    if (dbRadioPolicy == null)
		    {
	        	MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_DB", "[GetAllBaseStationSettingObjects] -dbRadioPolicy is NULL");
	        	return null;
		    }
		    else if (!IsDBOpened)
		    {
	        	MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_DB", "[GetAllBaseStationSettingObjects] -IsDBOpened is false");
	        	return null;
		    }
		    else
		    {		
            	BaseStationObjectMap = new HashMap<String, BaseStationSetting>();

            	Calendar timeStart = Calendar.getInstance();
	    		Format formatter = new SimpleDateFormat("HH:mm:ss.SSS");
	    		MNDLog.v("DbTest", "Start GetAllBaseStationSettingObjects: [GetAllBaseStationSettingObjects] -" + formatter.format(timeStart.getTime()));
		        	   	    	    		   
	        	Cursor cur = null;
	        	String getAllRecordsQuery ;
	        	if (ePolicyType == PolicyType.ROAMING)
        		{
	        		// Same joins as the single lookup but with no base station or tech filter, so
	        		// each base station appears once per policy row.
	        		getAllRecordsQuery = "select B.*, " +
	    					"strftime('%H:%M:%S', R.[StartTime]) as StartTime, " +
	    					"strftime('%H:%M:%S', R.[EndTime]) as EndTime, " +
	    					"R.[PrlID] " +
	    					"from basestationprl as B, roamingpolicy as R "+
				        	"where B.[ID] = R.[BaseStationID]"; 	
        		}
	        	else
	        	{
	        		getAllRecordsQuery = "select B.*, " +
	    					"strftime('%H:%M:%S', R.[StartTime]) as StartTime, " +
	    					"strftime('%H:%M:%S', R.[EndTime]) as EndTime, " +
	    					"R.[OffLoadType] " +
	    					"from basestation as B, radiopolicy as R "+
				        	"where B.[ID] = R.[BaseStationID]";		        	
	        	}
				
				try
				{
					// dbRadioPolicy is not null here, because the checks above already returned in
					// that case.
					cur = dbRadioPolicy.rawQuery(getAllRecordsQuery, null);					
					if (cur != null)
			    	{
				    	int rows = cur.getCount(); 
				        MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "[GetAllBaseStationSettingObjects] -Cursor found # of rows = " + Integer.toString(rows));            	
				            	
				        if (rows > 0)
				        {				        	
				        	boolean bRecord = cur.moveToFirst();
				        	BaseStationSetting newBSSObj = null;
				        	while(bRecord)
					        {	  				        	
				        		int SIDValue;
				                int NIDValue;
				                int BSIDValue;
				                int nType = -1;
				                
				                // Identity is read on every row because the query has no ORDER BY,
				                // so the rows of one base station need not be adjacent.
				                SIDValue = cur.getInt(cur.getColumnIndex("SID"));			                
				                NIDValue = cur.getInt(cur.getColumnIndex("NID"));
				                BSIDValue = cur.getInt(cur.getColumnIndex("BSID"));
				                
				                try
			                	{
			                		nType  = cur.getInt(cur.getColumnIndex("Type"));		                		
			                	}
			                	catch(Exception ex)
			                	{
			                		MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "[CELL_LOCATION_CHANGED][GetAllBaseStationSettingObjects] -Exception while cur.getInt(cur.getColumnIndex('Type') Exception Message is " + ex.getMessage());
			                	}
				                
				                if (nType >= 0)
				                	MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "[CELL_LOCATION_CHANGED][GetAllBaseStationSettingObjects] -TechType is "+nType+ ","+"SID"+SIDValue + ","+"NID"+NIDValue + ","+"BSID"+ BSIDValue);
				                				                
				                String startString;
				        		String startTimeFormatted;
				        		Time startTime;
				        		
				        		
				        		String endString;
				        		String endTimeFormatted;
				        		Time endTime;
				        		
					            Short offloadType;
					            
					            startTime = new Time();
			            		startString = cur.getString(cur.getColumnIndex("StartTime"));
			            		startTimeFormatted = "0000-00-00T" + startString + ".000Z";
			            		startTime.parse3339(startTimeFormatted);
							    		        				
			            		// End
			            		endTime = new Time();
			            		endString = cur.getString(cur.getColumnIndex("EndTime"));
			            		endTimeFormatted = "0000-00-00T" + endString + ".000Z";
			            		endTime.parse3339(endTimeFormatted);
				            				            			        		    
			            		if (ePolicyType == PolicyType.ROAMING)
			            		{
			            			offloadType = cur.getShort(cur.getColumnIndex("PrlID"));
			            		}
			            		else
			            		{	
			            			offloadType = cur.getShort(cur.getColumnIndex("OffLoadType"));		
			            		}
				            
				            	// Rows that share SID, NID and BSID merge into one object. For
				            	// example, two policy rows for 310-4-1234 give a single entry with
				            	// two periods.
				            	String recKey = GetKey(SIDValue, NIDValue, BSIDValue);		            	
			            		if(BaseStationObjectMap.containsKey(recKey) == true)
			            		{
			            			//Record already Existing, so get the old record and append offloadType and time period to it	
			            			BaseStationSetting existingObj = BaseStationObjectMap.get(recKey);
			            			existingObj.AddBaseStationInfo(startTime, endTime, offloadType);
			            			BaseStationObjectMap.put(recKey, existingObj);		            				
			            		}
			            		else
			            		{
			            			//new Base station object			            			
			            			newBSSObj = new BaseStationSetting(SIDValue, NIDValue, BSIDValue, nType);
			            			newBSSObj.AddBaseStationInfo(startTime, endTime, offloadType);
			            			BaseStationObjectMap.put(recKey, newBSSObj);
			            		}		            
						        	            
					            bRecord = cur.moveToNext();	    
					        }					            
		                }
			    	} 
			        else 
			        {
			        	MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_DB", "[GetAllBaseStationSettingObjects] -Cursor is NULL");
			        }      
				} 
			    catch (SQLiteException err) 
			    {
			        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_DB", "Error: [GetAllBaseStationSettingObjects] -" + err.getMessage() + "[" + strDatabasePath + DATABASE_NAME + "]");
			    }
			    finally
			    {
			    	if (cur != null)
			    		cur.close();
			    }
				    	    	    
		        Calendar timeEnd = Calendar.getInstance();
		        MNDLog.v("DbTest", "End GetBaseStationSetting: " + formatter.format(timeEnd.getTime()));
		        long lDiff = timeEnd.getTimeInMillis() - timeStart.getTimeInMillis();                                                        
		        MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_DB", "[GetAllBaseStationSettingObjects] -Execution time (ms): " + String.valueOf(lDiff));                                                                                            
	        }
        }
        
        return BaseStationObjectMap;
   }
}
