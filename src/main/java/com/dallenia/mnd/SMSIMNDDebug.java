/*
 * Memory-usage polling hooks whose bodies are empty, so every call returns at once; ON is a
 * constant false.
 */
package com.dallenia.mnd;

public class SMSIMNDDebug {

    
    public static final boolean ON = false;
    
    SMSIMNDDebug( final MNDService mndSvc ){
    }
 
    public void PollMemoryUsage(){}
    

    public void StartPeriodicMemoryUsagePolling( int nPollingPeriod_sec ){}
    public void StopPeriodicMemoryUsagePolling(  ){}
    
}
