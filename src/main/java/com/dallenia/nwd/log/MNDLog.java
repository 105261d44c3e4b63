package com.dallenia.nwd.log;

import android.util.Log;

import java.text.SimpleDateFormat;

/**
 * This class is a thin layer over Log to control the log level without code modification.
 **/
public class MNDLog{
	// The sequence number of the entire java part.
	private volatile static int nSequenceID = 0;

	// This formatter is not thread safe.
	private volatile static SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd kk:mm:ss.SSS" );

	/**
	 * A call logs only when mLogLevel is above its level. With the default 0 nothing is logged and
	 * every call returns -1.
	 */
	public volatile static int mLogLevel = 0; // OFF=0; ERROR=1; WARNING=2; INFO=3; DEBUG=4; VERBOSE=5;

	/**
	 * Not synchronized itself, but misc holds the class lock, so the counter and formatter stay
	 * serialized.
	 */
	public static int v(String tag, String msg){
		return ( mLogLevel > 4 ) ? Log.v(tag, misc() + msg) : -1;
	}

	public synchronized static int d(String tag, String msg){
		return ( mLogLevel > 3 ) ? Log.d(tag, misc() + msg) : -1;
	}

	public synchronized static int i(String tag, String msg){
		return ( mLogLevel > 2 ) ? Log.i(tag, misc() + msg) : -1;
	}

	public synchronized static int w(String tag, String msg){
		return ( mLogLevel > 1 ) ? Log.w(tag, misc() + msg) : -1;
	}

	public synchronized static int e(String tag, String msg){
		return ( mLogLevel > 0 ) ? Log.e(tag, misc() + msg) : -1;
	}

	public static int e(String tag, String msg, InterruptedException err){
		return ( mLogLevel > 0 ) ? Log.e(tag, misc() + msg, err) : -1;
	}

	/**
	 * Builds the log prefix: current date/time, log sequence index and thread id.
	 **/
	private synchronized static String misc(){
		String tmp = "";

		// The "kk" pattern prints hours 1 to 24, so midnight shows as 24.
		tmp += sdf.format( System.currentTimeMillis() );
		// Post-increment gives the first line index 0. After Integer.MAX_VALUE the index wraps to
		// negative.
		tmp += "\t[java_log_index=" + (nSequenceID++) + "]";
		tmp += "[tid=" + android.os.Process.myTid() + "]";

		return tmp;
	}

	/**
	 * Getter for the log sequence id.
	 **/
	public synchronized static int getSequenceID(){
		// Returns the index the next logged line will get.
		return nSequenceID;
	}

	/**
	 * Reset sequence id counter. Use it with caution please.
	 **/
	public synchronized static void resetSequenceID(){
		nSequenceID = 0;
	}

	/**
	 * This function tries to form some string describing the Exception given to it.
	 **/
	public synchronized static String GetExceptionMessage( Exception err ) {
		String sDescription = "";
		if( null != err ){     
			sDescription = err.getMessage();
	        
			// A null message gives fixed text with no stack trace. A null err returns "".
			if ( null == sDescription ){
				sDescription = "Not Available.Exception Object returns null string";
			}else{
				String sStackTrace = android.util.Log.getStackTraceString( err );
				sDescription += "\n" + sStackTrace;
			}
		}

		return sDescription;
	}
}
