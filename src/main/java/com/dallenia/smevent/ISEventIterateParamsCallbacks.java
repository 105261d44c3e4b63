/*
 * Receives one typed parameter per call with its name and group number; CSEvent reports UINT
 * values through Int64.
 */
package com.dallenia.smevent;

public interface ISEventIterateParamsCallbacks 
{
	void Int32 (String pName,  int nValue, int paramGroup );
	void Int64 (String pName,  long n64Value, int paramGroup );
	void Double (String pName,  double dValue, int paramGroup );
	void Bool (String pName,  boolean bFlag, int paramGroup );
	void String (String pName,  String pValue, int paramGroup );
}
