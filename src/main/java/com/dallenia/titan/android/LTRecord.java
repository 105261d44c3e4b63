/*
 * Holds one record of device, product and subscriber details, plus flags for whether it exists in
 * a database, was sent to a server, and has changed. Each length-checked setter works the same
 * way. If the string is too long, or for the host ID not exactly 40 characters, it returns
 * lt_error_ParamErr and leaves the field as it was. Otherwise it stores the value and returns
 * lt_error_noError. The changed flag starts true, is set again by setSentToServer and
 * incrementHitCount, and is cleared only by resetChangedFlag.
 */
package com.dallenia.titan.android;

class LTRecord
{
	/**
	 * The host ID must be exactly this long, so setHostID rejects both shorter and longer strings.
	 */
	public static final int LT_HostID_Len = 40;

	/**
	 * Each limit keeps one slot unused: a setter checked against LT_MaxLen_32 stores a
	 * 31-character value but returns lt_error_ParamErr for a 32-character one.
	 */
	public static final int LT_MaxLen_32 = 32;
	/**
	 * Only the device manufacturer uses this limit, which allows up to 63 characters.
	 */
	public static final int LT_MaxLen_64 = 64;

	private String m_HostID = "";
	private String m_RecordID = "";
	private String m_Technology = "";
	private String m_Sub_Customer_ID = "";
	private String m_Subscriber_ID = "";
	private String m_Product_Version = "";
	private String m_Device_Manufacturer = "";
	private String m_Device_Model = "";
	private int m_Device_SingleDualMode = 0;
	private String m_FirstReportedTime = "";
	private boolean m_SentToServer = false;
	private boolean m_RecordExists = false;
	/**
	 * Starts true, so a newly built record reports a change until resetChangedFlag is first
	 * called.
	 */
	private boolean m_RecordHasChanged = true;
	private int m_HitCount = 0;

	public LTRecord()
	{
	}

	lt_error setRecordID(String theID)
	{
		// A null argument throws NullPointerException here instead of returning an error code; the
		// same holds for every length-checked setter.
		if (theID.length() > (LT_MaxLen_32 - 1))
			return lt_error.lt_error_ParamErr;

		m_RecordID = theID;
		return lt_error.lt_error_noError;
	}

	lt_error setHostID(String theID)
	{
		if (theID.length() != LT_HostID_Len)
			return lt_error.lt_error_ParamErr;

		m_HostID = theID;
		return lt_error.lt_error_noError;
	}

	lt_error setReportedTime(String theDateTime)
	{
		if (theDateTime.length() > (LT_MaxLen_32 - 1))
			return lt_error.lt_error_ParamErr;

		m_FirstReportedTime = theDateTime;
		return lt_error.lt_error_noError;
	}

	lt_error setTechnology(String theTech)
	{
		if (theTech.length() > (LT_MaxLen_32 - 1))
			return lt_error.lt_error_ParamErr;

		m_Technology = theTech;
		return lt_error.lt_error_noError;
	}

	lt_error setSubCustomerID(String theID)
	{
		if (theID.length() > (LT_MaxLen_32 - 1))
			return lt_error.lt_error_ParamErr;

		m_Sub_Customer_ID = theID;
		return lt_error.lt_error_noError;
	}

	lt_error setSubscriberID(String theID)
	{
		if (theID.length() > (LT_MaxLen_32 - 1))
			return lt_error.lt_error_ParamErr;

		m_Subscriber_ID = theID;
		return lt_error.lt_error_noError;
	}

	lt_error setProductVersion(String theVer)
	{
		if (theVer.length() > (LT_MaxLen_32 - 1))
			return lt_error.lt_error_ParamErr;

		m_Product_Version = theVer;
		return lt_error.lt_error_noError;
	}

	lt_error setDeviceManufacturer(String theOEM)
	{
		if (theOEM.length() > (LT_MaxLen_64 - 1))
			return lt_error.lt_error_ParamErr;

		m_Device_Manufacturer = theOEM;
		return lt_error.lt_error_noError;
	}

	lt_error setDeviceModel(String theModel)
	{
		if (theModel.length() > (LT_MaxLen_32 - 1))
			return lt_error.lt_error_ParamErr;

		m_Device_Model = theModel;
		return lt_error.lt_error_noError;
	}

	/**
	 * Stores the mode without any range check and without setting the changed flag.
	 */
	void setDeviceSingleDualMode(int theMode)
	{ m_Device_SingleDualMode = theMode;  }

	void setRecordExistsInDB()
	{ m_RecordExists = true; }

	void setSentToServer(boolean flag)
	{
		m_SentToServer = flag;
		// Marks the record changed even when the flag is set to the value it already had.
		m_RecordHasChanged = true;
	}

	/**
	 * Unlike incrementHitCount, this leaves the changed flag as it is.
	 */
	void setHitCount(int theCount)
	{ m_HitCount = theCount; }

	void incrementHitCount()
	{
		m_HitCount++;
		m_RecordHasChanged = true;
	}

	void resetChangedFlag()
	{ m_RecordHasChanged = false; }

	void printRecord()
	{
		// Logs one line at verbose level through TitanLog; the hit count and the exists and
		// changed flags are not included.
		TitanLog.v("LTRecord", "HostID=" + m_HostID
				+ ", RecordID=" + m_RecordID
				+ ", Technology=" + m_Technology
				+ ", SubCustomerID=" + m_Sub_Customer_ID
				+ ", SubscriberID=" + m_Subscriber_ID
				+ ", ProdVersion=" + m_Product_Version
				+ ", DevMfg=" + m_Device_Manufacturer
				+ ", DevModel=" + m_Device_Model
				+ ", DevSingleMode=" + m_Device_SingleDualMode
				+ ", FirstReportTime=" + m_FirstReportedTime
				+ ", SentToServer=" + m_SentToServer);
	}

	String getRecordID()
	{ return m_RecordID; }

	String getTechnology()
	{ return m_Technology; }

	String getSubCustomerID()
	{ return m_Sub_Customer_ID; }

	String getSubscriberID()
	{ return m_Subscriber_ID; }

	String getProductVersion()
	{ return m_Product_Version; }

	String getDeviceManufacturer()
	{ return m_Device_Manufacturer; }

	String getDeviceModel()
	{ return m_Device_Model; }

	int getDeviceSingleDualMode()
	{ return m_Device_SingleDualMode; }

	boolean getRecordHasChanged()
	{ return m_RecordHasChanged; }

	boolean getRecordExistsInDB()
	{ return m_RecordExists; }

	boolean getSentToServer()
	{ return m_SentToServer; }

	int getHitCount()
	{ return m_HitCount; }
}
