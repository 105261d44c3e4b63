package com.dallenia.smevent;

/**
 * Services an engine uses to reach the wrapper that runs it.
 */
public interface ISMEventEngineWrapper 
{

	    // engine can call this to send the event back to its calling thread
	    public void SendMessage(ISEvent pEvent);
	    
	    // engine can call this to determine if on the correct thread
	    public long GetThreadID();
}
