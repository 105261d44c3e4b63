/*
 * Converts raw inputs into 0/1 analytics flags, choosing the rule by target AnalyticsState. The
 * int overload handles IFR, INTERFACE and THROUGHPUT; the String overload handles SCREEN and
 * FOREGROUNDAPP. Any other target, such as ROAMING or UNKNOWN, returns -1 from either overload,
 * and a null target throws.
 */
package com.dallenia.analytics;

import android.content.Intent;

import com.dallenia.nwd.log.MNDLog;

public class AnalyticsStatesTranslator {
	
	public static enum EngineState
	{
		UNKNOWN,
		STARTED,
		INITIALIZED,
		CELLLOCATIONRCVD,
		MCCMNCRCVD,
		SCANISSUED,
		STOPPED,
		UNINITIALIZED,
	};
	
	public static enum AnalyticsState
	{
		UNKNOWN,
		IFR,
		INTERFACE,
		ROAMING,
		THROUGHPUT,
		FOREGROUNDAPP,
		SCREEN
	};

	public static int TranlsateToAnalyticsState(int input, AnalyticsState toanalyticsstate )
	{
		int state = -1;
			
		switch (toanalyticsstate)
			{
				case IFR:
						state = TranlsateToIFRState(input);
						break;
				case INTERFACE:
						state = TranlsateToInterfaceState(input);
						break;
				case THROUGHPUT:
						state = TranlsateToThroughputState(input);			
						break;	
			}
		return state;					
	}

	/**
	 * -1 can also come back from a FOREGROUNDAPP target when the input is null.
	 */
	public static int TranlsateToAnalyticsState(String input, AnalyticsState toanalyticsstate )
	{
		int state = -1;
	
		switch (toanalyticsstate)
		{			
			case SCREEN:
				{
					state = TranlsateToScreenState(input);
				}
				break;
			case FOREGROUNDAPP:
				{
					state = TranlsateToForeGroundState(input);
				}
				break;				
		}
		
		return state;		
	}
	
	private static int TranlsateToForeGroundState(String input)
	{
		// 0 for "NA", 1 for any other value, -1 for null
	    int state = -1;
	    MNDLog.d("MNDLOG_JAVA_ANALYTICS", "WWANAnalytics_Tracking" + "::" + "TranlsateToScreenState" + " input = " + input + " comparing to NA");
	    if( null != input )
	    {
		    if( input.compareTo("NA") !=0 )
		    {
		    	state = 1;
		    }
		    if( input.compareTo("NA") ==0 )
		    {
		    	state = 0;
		    }
	    }
	    
	    return state;
	}
	
	/**
	 * Input must be non-null; any string other than the screen-on action, including the screen-off
	 * action, yields 0.
	 */
	private static int TranlsateToScreenState(String input)
	{
	    int state = 0;
	    if (input.equals(Intent.ACTION_SCREEN_ON))
	    {
	    	state = 1;
	    }
	   
	    return state;
	}

	private static int TranlsateToIFRState(int input)
	{
	    int state = 0;
	    // Only 2 maps to 1; for example, 1 or 3 gives 0.
	    if (input == 2)
	    {
	    	state = 1;
	    }
	   
	    return state;
	}

	private static int TranlsateToInterfaceState(int input)
	{
	    int state = 0;
	    // Both 1 and 2 give 1; for example, 0 or 3 gives 0.
	    if( input == 1 ||
	    	input == 2 )
	    {
	    	state = 1;
	    }
	   
	    return state;
	}
	
	private static int TranlsateToThroughputState(int input)
	{
	    int state = 0;
	    // Same rule as the IFR translation: 2 gives 1 and every other value gives 0.
	    if (input == 2)
	    {
	    	state = 1;
	    }
	   
	    return state;
	}
	
}
