package com.dallenia.smevent;

public abstract class ISMEventEngine {

    // called when engine should initiate any processing
    public abstract void StartAction(); 
     
    // called when engine should terminate all processing 
    public abstract void StopAction();
    
    /**
     * Null until SetCoreEngineWrapper is called, so EngineUtils returns null before then.
     */
    private ISMEventEngineWrapper m_wrapper;
    // called to pass the ISMEventEngineWrapper reference to the base class
    public void SetCoreEngineWrapper(ISMEventEngineWrapper wrapper)
    {
    	m_wrapper = wrapper;
    }
    
    public ISMEventEngineWrapper EngineUtils()
    {
    	return m_wrapper;
    }
    
    public abstract ISEvent ProcessCommand(ISEvent pInput, ISEvent pOutput);
    
}
