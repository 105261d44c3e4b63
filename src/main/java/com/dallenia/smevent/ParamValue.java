/*
 * Holds a field's value as a string, with encryption flags, a type tag and a page number. Both
 * constructors set string type, page 0 and both flags false; neither sets m_FieldName, so it stays
 * null.
 */
package com.dallenia.smevent;

public class ParamValue
{
	public enum FieldType{
			FIELDTYPE_INT,
			FIELDTYPE_INT64,
			FIELDTYPE_UINT,
			FIELDTYPE_DOUBLE,
			FIELDTYPE_BOOL,
			FIELDTYPE_STRING
		}

	public String m_FieldName;
	public String m_value;
	public boolean isEncrypted;
	public boolean makeEncrypted;
	public FieldType isFieldType;
	public int m_PageNum;
	
	public ParamValue()
	{
		m_value = "";
		isEncrypted = false;
		makeEncrypted = false;
		isFieldType = FieldType.FIELDTYPE_STRING;
		m_PageNum = 0;
	}
	
	public ParamValue(String pValue)
	{
		m_value = pValue;
		isEncrypted = false;
		makeEncrypted = false;
		isFieldType = FieldType.FIELDTYPE_STRING;
		m_PageNum = 0;
	}
}
