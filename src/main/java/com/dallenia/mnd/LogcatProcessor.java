/*
 * Copies the device's main logcat buffer into rotating text files on external storage. run()
 * starts a shell and tells it to clear logcat and start logcat in the background. It then copies
 * the shell's merged output into a timestamped file, opening a new file once about 10 MiB has been
 * written and pruning the oldest file. Another thread calls stopCatter() to clear a volatile flag,
 * which ends the copy loop. The loop then asks the shell to kill the background job, and the
 * finally block closes every stream and destroys the shell.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.dallenia.nwd.common.UtilityFuncs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatProcessor implements Runnable
{
	private static final String LOGTAG 		= "MNDLOG_JAVA_" + LogcatProcessor.class.getSimpleName();
	private static String MNDLOG_FILENAME 		= "/MNDLog";
	/**
	 * Rotation threshold, counted in chars read: 10 * 1024 * 1024 = 10,485,760; a file is closed
	 * once the running count goes past it.
	 */
	private static int max_log_file_size 		= (10 * 1024 * 1024);
	private static int buffer_read_size		= ((256) * (1024));
	/**
	 * Static, so run() rewrites it for every instance; GetFileName() reads the same field.
	 */
	private static String MNDLOG_DIRECTORYNAME	= "/MND";

	protected volatile Process mLogcatProc = null;
	volatile BufferedWriter writer = null;
	volatile BufferedReader reader = null;
	volatile DataOutputStream cmdline = null;
	/**
	 * Cleared by stopCatter() from another thread; volatile so the copy loop sees the change.
	 */
	volatile Boolean bKeepRunning = true;
	private Context m_context = null;
	/**
	 * Replaced in run() by the configured value before the first prune.
	 */
	private int m_MaxLogFiles = 20;	//default value set to 20 log files 

	String version;
	
	public LogcatProcessor(String versionname, Context context) {
			version = versionname;
			m_context = context;
	}
	
	public void run()
	{	
		// Try to create the Process handle
		try
		{
		 	// Error output is merged into stdout so shell error messages end up in the log file
		 	// too; commands reach the shell through its stdin.
		 	mLogcatProc = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
		}
		catch (IOException e)
		{
			if (mLogcatProc != null)
			{
				mLogcatProc.destroy();
				mLogcatProc = null;
			}
			
			Log.i(LOGTAG, "run(), cannot Create a process handle to logcat: " + e.getMessage());
			return;
		}
		
		try
		{	
			// Must run before the directory and the first file name are built, since both read
			// this static path.
			if (m_context!=null)
				MNDLOG_DIRECTORYNAME = "/MND/" + m_context.getPackageName();
			
			// Set up the log directory
			File MNDDirectory = new File(Environment.getExternalStorageDirectory() + MNDLOG_DIRECTORYNAME);	
			if(!MNDDirectory.isDirectory())
			{
				MNDDirectory.mkdirs();
			}
			
			//Set max log files
			m_MaxLogFiles = SetupConfigurationsHelper.GetMaxLogFiles();
			Log.v(LOGTAG,"Max log files = "+ m_MaxLogFiles);
			
			// Prunes before the first file is opened, so at most the configured count plus the new
			// file remain.
			DeleteOldFile(MNDDirectory);
			
			Intent intent = new Intent();
			intent.setAction("dallenia.mnd.action.LOGGING_STARTED");
			UtilityFuncs.SendBroadcast(m_context,intent);
							
			Log.v(LOGTAG, "run(), thread priority = " + android.os.Process.getThreadPriority(android.os.Process.myTid()));
				
			cmdline = new DataOutputStream(mLogcatProc.getOutputStream());
			// Clearing first means the file holds only entries from now on; the trailing "&" keeps
			// the shell free to read the kill commands sent later.
			cmdline.writeBytes("logcat -c\n");
			cmdline.writeBytes("logcat -v threadtime -b main &\n");
			cmdline.flush();
	
			// Append mode; the name has a timestamp with seconds resolution.
			writer = new BufferedWriter(new FileWriter(GetFileName(), true));
	
			reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()),buffer_read_size);
			
			char[] buffer = new char[buffer_read_size];
			long nTotalBytes = 0;
			while (bKeepRunning)
			{
				// ready() keeps read() from blocking, so the loop can see bKeepRunning; when no
				// data is ready, it sleeps 10 ms.
				if (reader.ready())
				{
					int length = reader.read(buffer, 0, buffer_read_size);
					if (length > 0)
					{
						writer.write(buffer, 0, length);
						
						nTotalBytes += (long)length;
					
						// With full 262,144-char reads, 40 reads give exactly 10,485,760, which is
						// not greater, so rotation happens on the 41st read.
						if (nTotalBytes > max_log_file_size)
						{
							nTotalBytes = 0;
							writer.flush();
							writer.close();
						
							DeleteOldFile(MNDDirectory);
									
							writer = new BufferedWriter(new FileWriter(GetFileName(), true));
						}
					}
				}
				else
				{
					try
					{
						Thread.sleep(10);
					}
					catch (Exception e){}
				}
			}
			
			// Loop stopped; tell the shell to kill the background logcat
			Log.v(LOGTAG, "run(), sending kill $PID to shell");
			// $! is the PID of the shell's last background job, the logcat started above.
			cmdline.writeBytes("PID=$!\n");
			cmdline.writeBytes("sleep 0.01\n");
	        cmdline.writeBytes("kill $PID\n");
			cmdline.flush();
		}
		catch (IOException e)
		{
			Log.e(LOGTAG, "run(), " + e.getMessage());
		}
		catch (SecurityException e)
		{
			Log.e(LOGTAG, "run(), " + e.getMessage());
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					Log.e(LOGTAG, "run(), exception thrown when closing writer: " + e.getMessage());
				}
				finally
				{
			    	writer = null;
			    }
			}
			
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					Log.e(LOGTAG, "run(), exception thrown when closing reader: " + e.getMessage());
				}
				finally
				{
					reader = null;
				}
			}
			
			if (cmdline != null)
			{
				try
				{
					cmdline.close();
				}
				catch (IOException e)
				{
					Log.e(LOGTAG, "run(), exception thrown when closing cmdline: " + e.getMessage());
				}
				finally
				{
					cmdline = null;
				}
			}
			
			// Closing cmdline ended the shell's stdin; this pause lets the shell exit before
			// destroy().
			try {
			//Wait the shell to exit before destroying the process in order to avoid shell zombie
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (mLogcatProc != null)
			{
				mLogcatProc.destroy();
				mLogcatProc = null;
			}
		}
	}
    
	
	public void stopCatter()
	{
		Log.v(LOGTAG, "stopCatter(), Stopping loggin to SD Card");
		bKeepRunning = false;
	}
	
	
	private String GetFileName()
	{
		// Falls back to this bare relative name if building the full path throws.
		String filename = "MNDLog";
		
		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
			
			// Produces <external>/MND/<package>/MNDLog_yyyyMMdd_HHmmss_<version>.txt.
			filename = Environment.getExternalStorageDirectory() + MNDLOG_DIRECTORYNAME + MNDLOG_FILENAME + "_" +  fmt.format(new Date()) + "_" + version + ".txt";
		}
		catch (NullPointerException e)
		{
			Log.e(LOGTAG, "GetFileName(), " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			Log.e(LOGTAG, "GetFileName(), " + e.getMessage());
		}
		
		return filename;
	}
	
	
	private void DeleteOldFile(File MNDDirectory)
	{
		// listFiles() returns null when the path is not a readable directory, and then nothing is
		// pruned.
		File[] children = MNDDirectory.listFiles();
		if (children != null)
		{
			File FileWithOldestTimeStamp = null;
			int iFileCount = 0;
			
			for (int i = 0; i < children.length; ++i)
			{
				// Counts any regular file whose name contains "MNDLog" and keeps the one with the
				// smallest lastModified.
				if (children[i].isFile() && children[i].getName().contains("MNDLog"))
				{
					++iFileCount;
					
					if(FileWithOldestTimeStamp == null)
					{
						FileWithOldestTimeStamp = children[i];
					}
					else
					{
						Date FileWithOldestTimeStampDate = new Date(FileWithOldestTimeStamp.lastModified());
						Date CurentFileDate = new Date(children[i].lastModified());
												
						if(CurentFileDate.compareTo(FileWithOldestTimeStampDate) < 0)
						{	
							FileWithOldestTimeStamp = children[i];
						}			
					}
				}
			}
			
			// Deletes at most one file per call: with a limit of 20 and 22 matching files, one
			// call leaves 21.
			if(iFileCount > m_MaxLogFiles)
			{
				try
				{
					FileWithOldestTimeStamp.delete();
				}
				catch (NullPointerException e)
				{
					Log.e(LOGTAG, "DeleteOldFile(), Unable to delete file " + FileWithOldestTimeStamp.getAbsolutePath() + ": " + e.getMessage());
				}
				catch (SecurityException e)
				{
					Log.e(LOGTAG, "DeleteOldFile(), Unable to delete file " + FileWithOldestTimeStamp.getAbsolutePath() + ": " + e.getMessage());
				}
			}
		}
	}
	
	
}
