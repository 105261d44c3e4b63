/*
 * Installs itself as the process-wide default uncaught exception handler and reacts to a crash by
 * logging the exception with device details, persisting why the app restarts and, in non-debug
 * builds, scheduling a restart. Init must run first with an MNDService as context, because it
 * loads the persisted restart count, captures the previous handler and stores the service that the
 * restart and stop paths use. On a crash, uncaughtException gathers information through
 * CreateInformationString and RecordInformations, records the stop time on the service and then
 * either hands over to the previous handler or calls QualifiedRestartServiceDelayed. The crash
 * path ends by killing the process. The restart count lives in both the m_nServiceRestarts field
 * and shared preferences, so it survives the kill.
 */
package com.dallenia.mnd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.dallenia.nwd.log.MNDLog;

import java.io.File;
import java.util.Calendar;

class NWDUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Each device and package field keeps "Not Available" until RecordInformations overwrites it,
	 * and it keeps its last value if that method throws partway through.
	 */
	String VersionName = "Not Available" ;
	String PackageName = "Not Available" ;
	String FilePath = "Not Available" ;
	String PhoneModel = "Not Available" ;
	String AndroidVersion = "Not Available" ;
	String Board = "Not Available" ;
	String Brand = "Not Available" ;
	String Device = "Not Available" ;
	String Display = "Not Available" ;
	String FingerPrint = "Not Available" ;
	String Host = "Not Available" ;
	String ID = "Not Available" ;
	String Manufacturer = "Not Available" ;
	String Model = "Not Available" ;
	String Product = "Not Available" ;
	String Tags = "Not Available" ;
	long Time = 0 ;
	String Type = "Not Available" ;
	String User = "Not Available" ;
	/**
	 * Chooses the crash path in uncaughtException: true hands the exception to PreviousHandler,
	 * false goes through the restart logic.
	 */
	private Boolean 	m_bDebugBuild = false;
	
	/**
	 * In-memory copy of the persisted restart count; Init loads it and IncrementAppRestartCount
	 * writes each new value back.
	 */
	private int 		m_nServiceRestarts = 0;
	/**
	 * Default handler found when Init ran, kept so debug builds can pass the exception on to it.
	 */
	private Thread.UncaughtExceptionHandler PreviousHandler = null; 
	private Context CurContext = null;

    /**
     * Keys for the "netwise_preferences" file, which the instance and static restart-reason
     * writers both use.
     */
    public static final String strAllowedServiceRestartsForUncaughtException = "AllowedUncaughtExceptionRestartCount";
    public static final String strCurrentServiceRestartCountForUncaughtException = "CurrentUncaughtExceptionRestartCount";
    public static final String strAppLastRestartSource="AppLastRestartSource";
    public static final String strAppLastRestartReason = "AppLastRestartReason";

    /**
     * Compared with the current count using <=, so a limit of 2 allows restarts at counts 0, 1 and
     * 2, which is three restarts in all, before the service is stopped instead.
     */
    private int ALLOWED_SERVICE_RESTARTS_LIMIT = 0;   

    
    private MNDService m_Service=null;
    SharedPreferences m_prefs = null;	
	//********************************************************

	public NWDUncaughtExceptionHandler()
	{
	}

	/**
	 * Fills the info fields from the package manager and android.os.Build; any exception is
	 * printed and swallowed, so callers always get a result, possibly with default values.
	 */
	void RecordInformations(Context context) 
	{
		try
		{			
			PackageManager pm = context.getPackageManager(); 			
	
			Boolean bUseMetaDataVersionName = false;
			
			PackageInfo pi;

			// Version
			// --------------------------------------------------------------
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			
                        // SDK flavors prefer the "NWD_SDK_VERSION" meta-data entry; when it is
                        // absent or empty, bUseMetaDataVersionName stays false and the versionName
                        // of the package replaces the null or empty value.
                        if(SMSIMNDApplication.getFlavor().isFlavorSDK())
			{
				//In an SDK build the version name is read from the manifest meta-data.
			
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);

				if(appInfo.metaData != null)
				{
                                    VersionName = appInfo.metaData.getString("NWD_SDK_VERSION");
                                    if(VersionName != null && VersionName.length() != 0)
                                    {
                                        //The manifest carries a version name; keep it.
                                        bUseMetaDataVersionName = true;
                                    }
				}
			}

			if(bUseMetaDataVersionName == false)
			{
				VersionName = pi.versionName; 
			}
			
			PackageName = pi.packageName;

			// Handphone Info
			// --------------------------------------------------------------
			PhoneModel = android.os.Build.MODEL; 
			AndroidVersion = android.os.Build.VERSION.RELEASE; 

			// Board
			// --------------------------------------------------------------
			Board = android.os.Build.BOARD; 

			// Brand
			// --------------------------------------------------------------
			Brand = android.os.Build.BRAND; 

			// Device
			// --------------------------------------------------------------
			Device = android.os.Build.DEVICE; 

			// Display
			// --------------------------------------------------------------
			Display = android.os.Build.DISPLAY; 

			// Finger Print
			// --------------------------------------------------------------
			FingerPrint = android.os.Build.FINGERPRINT;

			// Host
			// --------------------------------------------------------------
			Host = android.os.Build.HOST;

			// ID
			// --------------------------------------------------------------
			ID = android.os.Build.ID; 

			// Model
			// --------------------------------------------------------------
			Model =  android.os.Build.MODEL ; 

			// Product
			// --------------------------------------------------------------
			Product = android.os.Build.PRODUCT ; 

			// Tags
			// --------------------------------------------------------------
			Tags = android.os.Build.TAGS; 

			// Time
			// --------------------------------------------------------------
			Time = android.os.Build.TIME;

			// Type
			// --------------------------------------------------------------
			Type = android.os.Build.TYPE;

			// User
			// --------------------------------------------------------------
			User = android.os.Build.USER; 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
	
	public void SetDebugBuildFlag(Boolean bVal)
	{
		m_bDebugBuild = bVal;
		
		MNDLog.e("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "NWDUncaughtExceptionHandler :- SetDebugBuildFlag = " + m_bDebugBuild);
	}
	
	/**
	 * Refreshes the fields from CurContext on every call, so Init must already have set
	 * CurContext, and then builds one "Label : value" line per field, each ending in a newline.
	 */
	public String CreateInformationString() 
	{
		RecordInformations(CurContext);
		
		String ReturnVal = "" ; 
		ReturnVal += "Version : " + VersionName; 
		ReturnVal += "\n"; 
		ReturnVal += "Package : " + PackageName; 
		ReturnVal += "\n"; 
		ReturnVal += "FilePath : " + FilePath; 
		ReturnVal += "\n"; 
		ReturnVal += "Phone Model" + PhoneModel; 
		ReturnVal += "\n"; 
		ReturnVal += "Android Version : " + AndroidVersion;
		ReturnVal += "\n"; 
		ReturnVal += "Board : " + Board; 
		ReturnVal += "\n"; 
		ReturnVal += "Brand : " + Brand; 
		ReturnVal += "\n"; 
		ReturnVal += "Device : " + Device; 
		ReturnVal += "\n"; 
		ReturnVal += "Display : " + Display; 
		ReturnVal += "\n"; 
		ReturnVal += "Finger Print : " + FingerPrint; 
		ReturnVal += "\n"; 
		ReturnVal += "Host : " + Host; 
		ReturnVal += "\n"; 
		ReturnVal += "ID : " + ID; 
		ReturnVal += "\n"; 
		ReturnVal += "Model : " + Model; 
		ReturnVal += "\n"; 
		ReturnVal += "Product : " + Product; 
		ReturnVal += "\n"; 
		ReturnVal += "Tags : " + Tags; 
		ReturnVal += "\n"; 
		ReturnVal += "Time : " + Time; 
		ReturnVal += "\n"; 
		ReturnVal += "Type : " + Type; 
		ReturnVal += "\n"; 
		ReturnVal += "User : " + User; 
		ReturnVal += "\n"; 
		ReturnVal += "Total Internal memory : " + getTotalInternalMemorySize();
		ReturnVal += "\n"; 
		ReturnVal += "Available Internal memory : " + getAvailableInternalMemorySize(); 
		ReturnVal += "\n";

		return ReturnVal; 
	}
	
	/**
	 * Free bytes on the data partition, computed as available blocks times block size; for
	 * example, 1000 blocks of 4096 bytes give 4096000.
	 */
	public long getAvailableInternalMemorySize() 
	{
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long availableBlocks = stat.getAvailableBlocks(); 
		
		return availableBlocks * blockSize; 
	} 
	
	/**
	 * Total bytes on the data partition, computed as the block count times the block size, in the
	 * same way as the available size.
	 */
	public long getTotalInternalMemorySize() 
	{ 
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long totalBlocks = stat.getBlockCount(); 
		
		return totalBlocks * blockSize; 
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable e) 
	{
            // Stays empty when the Throwable is null; in that case the restart logic records an
            // empty reason.
            String strAppRestartReason = "";
		if (e != null) 
		{
                    String strException;
                    // The cause is preferred over the wrapper, so a RuntimeException wrapping an
                    // IOException yields a reason of "Exception." followed by the text of the
                    // IOException.
                    if(e.getCause() != null)
                    {
                        strException = e.getCause().toString();
                    }
                    else
                    {
                        strException = e.toString();
                    }   
                    strAppRestartReason = "Exception."+strException;
                    
                    // Besides logging, this call refreshes PackageName, which is later stored as
                    // the restart source; on the null path it keeps any earlier value or "Not
                    // Available".
                    String info = CreateInformationString();

                    String strMessage = (e instanceof Exception) ? MNDLog.GetExceptionMessage((Exception)e) : e.toString();
                    MNDLog.e("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Rcvd NWDUncaughtExceptionHandler :- " + strMessage+" Info:- "+info);
		} 
		else 
		{
			MNDLog.e("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Exception object reference is null!");
		}

		MNDLog.i("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Setting the serviceCrashTime value in shared preference");
		// The stop time is recorded on the service before either path runs, so it is saved even
		// when the previous handler does not return.
		SetSharedPrefForServiceUptime();
		
		// Debug builds hand the exception to the previous handler, which shows
		// the Android run time error dialog.
		if (m_bDebugBuild) 

		{
                    // The debug path stores the source and the reason but leaves the restart count
                    // unchanged.
                    SetAppRestartSourceAndReason(PackageName, strAppRestartReason);
                    MNDLog.i("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "showing crash dialog");
                    PreviousHandler.uncaughtException(thread, e);  
		}
		else
		{
			MNDLog.i("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Skipping showing crash dialog");	
                        // Passes false, so a crash always uses the alarm-based restart rather than
                        // the stop-service path.
                        QualifiedRestartServiceDelayed(false, strAppRestartReason);
		}
		
		MNDLog.i("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Process Exiting");
		// The restart alarm is registered with the system before this kill, so it can still fire
		// once the process has gone.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
		MNDLog.i("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Process Exit Completed");
    }
	


	public void SetAppMaxRestartCount(int nVal)
	{
		MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Set ALLOWED_SERVICE_RESTARTS_LIMIT to " + nVal);
		ALLOWED_SERVICE_RESTARTS_LIMIT = nVal;
	}
	
	public void ResetAppRestartCount()
	{
		MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "reset m_nServiceRestarts to 0");
		m_nServiceRestarts = 0;
	}
	
	//Returns the current restart count, not the allowed limit.
	public int GetAppMaxRestartCount()
	{
		return m_nServiceRestarts;
	}

		
	/**
	 * Commits synchronously so the new count is on disk before the process is killed right
	 * afterwards.
	 */
	public int IncrementAppRestartCount()
	{
            m_nServiceRestarts++; 
            MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Increment  m_nServiceRestarts to " + m_nServiceRestarts + " and persist the value");
            SharedPreferences.Editor editor = m_prefs.edit();
            editor.putInt(strCurrentServiceRestartCountForUncaughtException, m_nServiceRestarts);
            editor.commit();
            return m_nServiceRestarts; 
	}
	
	/**
	 * Writes to the preferences that Init opened, so this overload must not be called before Init.
	 */
	public boolean SetAppRestartSourceAndReason(String strAppRestartSource, String strAppRestartReason)
	{	
            MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Setting app restart source to: "+strAppRestartSource+" and app restart reason to: "+strAppRestartReason);

            SharedPreferences.Editor editor = m_prefs.edit();
            editor.putString(strAppLastRestartSource, strAppRestartSource);
            editor.putString(strAppLastRestartReason, strAppRestartReason);
            return editor.commit();
	}

	/**
	 * Usable without an instance or Init; returns false when the preferences or the editor are
	 * null or when the commit fails.
	 */
	public static boolean SetAppRestartSourceAndReason(Context ctx, String strAppRestartSource, String strAppRestartReason)
	{
            boolean bResult = false;
            SharedPreferences prefs = ctx.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit(); 

                if(editor != null)
                {
                    MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Setting app restart source to: "+strAppRestartSource+" and app restart reason to: "+strAppRestartReason);

                    editor.putString(strAppLastRestartSource, strAppRestartSource);
                    editor.putString(strAppLastRestartReason, strAppRestartReason);
                    bResult = editor.commit();
                }
                else
                {
                    MNDLog.e("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "editor == null");
                }
            }
            else
            {
                MNDLog.e("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "prefs == null");
            }

            return bResult;
	}		
        
        /**
         * Stops MNDService through an explicit intent that names the component in the package of
         * the stored service; it needs m_Service, so it depends on Init.
         */
        public void StopService()
        {
            Intent serviceIntent = new Intent();
					
            serviceIntent.setComponent(new ComponentName(m_Service.getPackageName(),"com.dallenia.mnd.MNDService"));
            serviceIntent.setAction("com.dallenia.mnd.MNDService"); 

            MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "MNDLOG_JAVA_MNDPROXY :- Executing context.stopService(serviceIntent)");
            m_Service.stopService(serviceIntent);
        }

	
	/**
	 * Restarts only while the current count is within the limit, counting the attempt and
	 * persisting the reason before choosing a mechanism; once over the limit it only stops the
	 * service, leaving the count as it is.
	 */
	public void QualifiedRestartServiceDelayed(Boolean bUseServiceIntent, String strAppRestartReason) 
	{
            if (GetAppMaxRestartCount() <= ALLOWED_SERVICE_RESTARTS_LIMIT) 
            {
                MNDLog.i("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Service restarting after handling uncaught exception. GetAllowedRestartCount = " + GetAppMaxRestartCount()); 
                IncrementAppRestartCount();
                SetAppRestartSourceAndReason(PackageName, strAppRestartReason);

                // This path marks the service through SetPendingServiceRestart and then stops it;
                // what follows is up to MNDService.
                if (bUseServiceIntent == true) 
                {
                    m_Service.SetPendingServiceRestart();
                    Intent serviceIntent = new Intent();
                                                                                    
                    serviceIntent.setComponent(new ComponentName(m_Service.getPackageName(),"com.dallenia.mnd.MNDService"));
                    serviceIntent.setAction("com.dallenia.mnd.MNDService"); 
                    MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "MNDLOG_JAVA_MNDPROXY :- Executing context.stopService(serviceIntent)");

                    m_Service.stopService(serviceIntent);
                } 
                else
                { 
                    MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER","Scheduling restart of MND Service in 30 seconds.");
                    // The alarm time is wall-clock time 30 seconds from now, and RTC_WAKEUP lets
                    // it fire even while the device is asleep.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.SECOND, 30);

                    // Schedule the restarting by registering a PendingIntent
                    // with the AlarmManager
                    AlarmManager mgr = (AlarmManager) m_Service.getSystemService(android.content.Context.ALARM_SERVICE);
                    // The restart arrives as a broadcast to StartupListener; request code 0 and no
                    // flags mean a later call with an equal intent finds the same PendingIntent.
                    Intent alarmIntent = new Intent(m_Service, StartupListener.class);
                    PendingIntent pi = PendingIntent.getBroadcast(m_Service, 0, alarmIntent, 0); 
                    mgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                    MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Scheduled restart of MND Service in 30 seconds.");
                }
            } 
            else 
            {
                MNDLog.i("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Service Stops and do not restart for itself");
                StopService();
            }
        }
	
	/**
	 * A stored value of -1 means the key is missing, and on that first run a zero count is
	 * written. The default handler is then replaced, and the cast requires the context to be an
	 * MNDService or it throws ClassCastException.
	 */
	public void Init(Context context) 
	{ 
            // MODE_MULTI_PROCESS is used so that other processes reading "netwise_preferences" see
            // the count and reasons written here.
            m_prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            m_nServiceRestarts=m_prefs.getInt(strCurrentServiceRestartCountForUncaughtException, -1);
            MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", ":- strCurrentServiceRestartCountForUncaughtException read as: "+m_nServiceRestarts);
            if(m_nServiceRestarts == -1)
            {
                m_nServiceRestarts = 0;
                SharedPreferences.Editor editor = m_prefs.edit();
                editor.putInt(strCurrentServiceRestartCountForUncaughtException, 0); 
                editor.commit();
                MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", ":- Changed m_nServiceRestarts from -1 to 0 ");
            }		

            PreviousHandler = Thread.getDefaultUncaughtExceptionHandler(); 
            Thread.setDefaultUncaughtExceptionHandler(this);
            m_Service = (MNDService)context;	
            CurContext = context;
        }
         
	/**
	 * Delegates to the service, passing "Uncaught Exception" as the stop cause; it needs m_Service
	 * from Init.
	 */
	public void SetSharedPrefForServiceUptime() 
	{
            m_Service.RecordServiceStopTime("Uncaught Exception");
        }
        
}
