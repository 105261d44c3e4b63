/*
 * Implements every ISEvent method as a no-op that stores nothing: setters discard their input and
 * getters return fixed defaults, leaving the public isEnd flag, initialized to true, as its only
 * data.
 */
package com.dallenia.smevent;

public class EndThreadMsg implements ISEvent {

	/**
	 * Public and writable; nothing in this class changes it.
	 */
	public boolean isEnd = true;

		
		// methods:
		public EndThreadMsg () {
			
		}
	
		public void Reset() 
		{		
		}

		public void Clear() 
		{		
		}

		
		public void finalize() 
		{		
		}

		
		/**
		 * Ignores the source entirely, even when it is null.
		 */
		public void Copy(CSEvent pCopyFrom,boolean bCopyParameters) 
		{

		}

		public void SetString(String pName, String pValue) 
		{

		}
		
		public void SetInt(String pName, int nValue) 
		{


		}
		
		public void SetUint(String pName, int nValue) 
		{


		}

		public void SetInt64(String pName, long n64Value) 
		{


		}
	
		public void SetDouble(String pName, double dValue) 
		{


		}
	
		public void SetBool(String pName, boolean bFlag) 
		{


		}
	
		public String GetString(String pName) 
		{
			// Returns null, unlike CSEvent, which returns "" for a missing string, so calling a
			// method on the result throws NullPointerException.
			return null;		
		
		
		}

		public int GetInt(String pName) 
		{
			return 0;

		}

		public int GetUint(String pName) 
		{
			return 0;

		}

		public long GetInt64(String pName) 
		{
			return 0;

		}
		
		public double GetDouble(String pName) 
		{
			return 0;


		}
	
		public boolean GetBool(String pName) 
		{

			return false;


		}
			
		/**
		 * Calls no callback, so iterating this event reports nothing.
		 */
		public void IterateParams(ISEventIterateParamsCallbacks callbacks) 
		{	
		}
	
	
		public void SetTransactionID(int ulTransactionID) 
		{
		}
		
		public int GetTransactionID() 
		{
			return 0;

		}
		
		
		public void SetTime(String time) 
		{
		
		}
		
		public String GetTime() 
		{
			return null;

		}
		
		
		public void SetModule(String pModule) 
		{

		}
		
		public String GetModule() 
		{
			return null;

		}
		
		public void SetOriginalModule(String pOriginalModule) 
		{

		}


		public String GetOriginalModule() 
		{
			return null;

		}

		
		public void SetSourcingModule(String pSourcingModule) 
		{

		}
		
		public String GetSourcingModule() 
		{
			return null;

		}
		
		
		
		
		public void SetCommand(String pCommand) 
		{

		}
		
		public String GetCommand() 
		{
			return null;

		}
		
		public void SetCommonParameters() 
		{
		}
	
		public void SetListBegin() 
		{		

		}
		
		/**
		 * Always 0, so a loop bounded by the list count makes no passes.
		 */
		public int GetListCount() 
		{
			return 0;

		}
		
		public void NextItem() {

		}
		
		public int GetCountParam() 
		{
			return 0;

		}
		
		public void SetFromJava() 
		{

		}

		public int GetError() 
		{
			return 0;

			
		}

		public String GetErrorString() 
		{
			// The one string getter here that returns "" rather than null.
			return "";

			
		}

		public void SetError(int errorcode) 
		{

			
		}

		public void SetErrorString(String errorstring) 
		{

			
		}


}
