package com.dallenia.smevent;

/**
 * Implemented by the user interface to receive events from the engine.
 */
public interface ISMUICallback {

    /*! call by Engine to user interface */
    public void ReceiveSMEvent(ISEvent pEvent);
    
}
