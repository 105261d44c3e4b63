/*
 * Holds a process-wide handle to the read-write settings.db file in the app's databases directory,
 * and opens and closes it on request under a lock. GetInstance records the Context that
 * openDatabase uses to build the path, so it must be called first.
 */
package com.dallenia.nwd.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dallenia.nwd.log.MNDLog;

public class MNDDBSettings 
{
	private final static MNDDBSettings instanceMNDDBSettings = new MNDDBSettings();
	private static Context sContext;

    /**
     * Static, so every instance, including subclass instances, shares one handle and one open
     * flag, while each instance has its own m_AccessLock.
     */
    protected static SQLiteDatabase dbSettings = null;  
    protected static boolean IsDBOpened = false;
    protected Object m_AccessLock = new Object();
	
	protected String strDatabasePath;
	public static final String DATABASE_NAME = "settings.db";
	 
	public static MNDDBSettings GetInstance(Context ctx)
	{
		sContext = ctx;
		return instanceMNDDBSettings;
	}
	
	protected MNDDBSettings()
	{
		
	}
		
	 public boolean isOpen() 
	 {
		synchronized(m_AccessLock)
		{
	    	return IsDBOpened;
		}
	 }
	
	 public boolean openDatabase() 
	 {
		 // Stays true when the file is already open; only an SQLiteException makes it false.
		 boolean bResult = true;
		
		synchronized(m_AccessLock)
	    {
			
	    	try 
	    	{				
				if (dbSettings == null)
	    		{
					MNDLog.v("MND_DB", "Executing SQLiteDatabase.openDatabase");					
					
					strDatabasePath = sContext.getApplicationContext().getApplicationInfo().dataDir;
                    
                    strDatabasePath += "/databases/";
		                
		            dbSettings = SQLiteDatabase.openDatabase(strDatabasePath +  DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		            if(dbSettings ==null )
		            {
		            	MNDLog.e("MND_DB", "Error: Executing SQLiteDatabase.openDatabase FAILED. this.dbNetworks == null");
		            }
		            else
		            	IsDBOpened = true;			                   
	    		}
	    	} 
	    	catch (SQLiteException err)
	    	{
	    		MNDLog.v("MND_DB", "Error: " + err.getMessage() + "[" + strDatabasePath +  DATABASE_NAME + "]");
	    		bResult = false;
	    	}
	    	return bResult;
		}
	 }

	/**
	 * Clearing both static fields lets a later openDatabase reopen the file.
	 */
	public synchronized void closeDatabase()
	{
		synchronized(m_AccessLock)
		{
			// Close the DB if we have one open
			if (dbSettings != null)
			{
				MNDLog.v("MND_DB", "Executing dbNetworks.close()");
				dbSettings.close();
				dbSettings = null;
				IsDBOpened = false;
			}
		}
	}
}
