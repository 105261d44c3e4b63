/*
 * Integer log priority levels as plain constants. They rise from unknown at 0 to silent at 8,
 * followed by three more at 100, 101 and 102.
 */
package com.dallenia.titan.android;

public class titan_LogPriority {

	  public static final int TITAN_LOG_UNKNOWN = 0,
	  						TITAN_LOG_DEFAULT = 1,
	  						TITAN_LOG_VERBOSE = 2,
	  						TITAN_LOG_DEBUG   = 3,
	  						TITAN_LOG_INFO    = 4,
	  						TITAN_LOG_WARN    = 5,
	  						TITAN_LOG_ERROR   = 6,
	  						TITAN_LOG_FATAL   = 7,
	  						TITAN_LOG_SILENT  = 8,
	  						TITAN_LOG_100 = 100,
	  						TITAN_LOG_101 = 101,
	  						TITAN_LOG_102 = 102;
}
