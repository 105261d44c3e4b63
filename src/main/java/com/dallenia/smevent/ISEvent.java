/*
 * Declares the event contract implemented by CSEvent and EndThreadMsg: header accessors, typed
 * parameters set and read by name, callback iteration, and a list cursor that selects which
 * parameter group later Set* and Get* calls use.
 */
package com.dallenia.smevent;

public interface ISEvent {

    
    // methods:
    void Reset ();
    void Clear ();

    /**
     * Interface methods are public, so implementations must declare finalize public.
     */
    void finalize ();

    /**
     * Takes the concrete CSEvent, so copying works only from that class, not from any ISEvent.
     */
    void Copy (CSEvent pCopyFrom ,boolean bCopyParameters );
    void SetFromJava ();


    /// =======================================================
    /// standard Interface methods

    void SetString (String pName , String pValue );
    void SetInt (String pName , int nValue );
    void SetUint (String pName , int nValue );
    void SetInt64 (String pName , long n64Value );
    void SetDouble (String pName , double dValue );
    void SetBool (String pName , boolean bFlag );

    String GetString (String pName );
    int GetInt (String pName );
    int GetUint (String pName );
    long GetInt64 (String pName );
    double GetDouble (String pName );
    boolean GetBool (String pName );

    /// =======================================================
    /// Utility methods

    // visits every parameter of every parameter group
    void IterateParams(ISEventIterateParamsCallbacks callbacks);

    void SetTransactionID (int ulTransactionID );
    int GetTransactionID ();

    void SetTime (String time );
    String GetTime ();


    void SetModule (String pModule );
    String GetModule ();
    void SetOriginalModule (String pOriginalModule );
    String GetOriginalModule ();



    void SetSourcingModule (String pSourcingModule );
    String GetSourcingModule ();



    void SetCommand (String pCommand );
    String GetCommand ();


    // list parameter methods:
    void SetCommonParameters ();	// Sets starting item group to common with no item. 

    void SetListBegin ();		// Sets the item for Parameters to the first item.
    int GetListCount ();
    /**
     * In CSEvent this moves the cursor to the next group number without checking that the group
     * exists.
     */
    void NextItem ();
    int GetCountParam ();


    int GetError ();
    void SetError (int errorcode);
    String GetErrorString ();
    void SetErrorString (String errorstring);


     /**
      * CSEvent's SetType(String) turns these constant names into values with valueOf.
      */
     enum SMEvtMessageType {
             COMMAND_MSG,
             RESPONSE_MSG
    }
     
    
}
