/*
 * Holds one WiFi profile's settings: SSID, profile type, priority, RSSI thresholds for connecting
 * and disconnecting, and security type, exposed only through getters. It can be built from an SSID
 * alone, from all values with the security type given as an int, by copying another instance, or
 * from a Parcel. writeToParcel and the Parcel constructor must keep the same field order, with
 * both enums carried by their names.
 */
package com.dallenia.nwd.common;

import android.os.Parcel;
import android.os.Parcelable;

public final class WiFiProfileInfo implements Parcelable {
	
	private String          m_SSID						= null;
	private NetWiseConstants.ProfileType     m_Type                      = NetWiseConstants.ProfileType.UNKNOWN_PROFILE_TYPE;
	/**
	 * Priority and both thresholds stay -1 unless the full constructor or a copy supplies a value.
	 */
	private int             m_Priority                  = -1;
	private int             m_RSSIThresholdToConnect    = -1;
	private int             m_RSSIThresholdToDisconnect = -1;
	private NetWiseConstants.WiFiSecurityType   m_SecurityType         = NetWiseConstants.WiFiSecurityType.NONE;
	
	// CONSTRUCTOR ADDED FOR SUPPORTING FRAMEWORK - PARCELABLE INTERFACE IMPLEMENTATION
	// The WiFiSecurityType & ProfileType enums are stored by name
	protected WiFiProfileInfo(Parcel in) {
		m_SSID                      = in.readString();
		// valueOf throws IllegalArgumentException if the name read matches no constant, and every
		// read here must follow the write order in writeToParcel.
		m_Type                      = NetWiseConstants.ProfileType.valueOf(in.readString());
		m_Priority                  = in.readInt();
		m_RSSIThresholdToConnect    = in.readInt();
		m_RSSIThresholdToDisconnect = in.readInt();
		m_SecurityType              = NetWiseConstants.WiFiSecurityType.valueOf(in.readString());
	}

	public WiFiProfileInfo(WiFiProfileInfo pNewWiFiProfileInfo) {
		super();
		
		// A null source leaves every field at its default, which lets NWDScanResult copy a mapped
		// profile that is null.
		if (pNewWiFiProfileInfo != null) {
			m_SSID                      = pNewWiFiProfileInfo.SSID();
			m_Type                      = pNewWiFiProfileInfo.Type();
			m_Priority                  = pNewWiFiProfileInfo.Priority();
			m_RSSIThresholdToConnect    = pNewWiFiProfileInfo.RSSIThresholdToConnect();
			m_RSSIThresholdToDisconnect = pNewWiFiProfileInfo.RSSIThresholdToDisconnect();
			m_SecurityType              = pNewWiFiProfileInfo.SecurityType(); 
		}
	}	
	
	public WiFiProfileInfo(String pSSID) {
		super();
		m_SSID = pSSID;
	}	
	
	public WiFiProfileInfo(String pSSID, 
			               NetWiseConstants.ProfileType pType, 
			               int pPriority, 
			               int pRSSIThresholdToConnect, 
			               int pRSSIThresholdToDisconnect, 
			               int pSecurityType) 
	{
		super();
		m_SSID                      = pSSID;
		m_Type                      = pType;
		m_Priority                  = pPriority;
		m_RSSIThresholdToConnect    = pRSSIThresholdToConnect;
		m_RSSIThresholdToDisconnect = pRSSIThresholdToDisconnect;
		m_SecurityType              = NetWiseConstants.WiFiSecurityType.Type(pSecurityType);      
	}
	
	public String SSID() {
		return m_SSID;
	}
	public NetWiseConstants.ProfileType Type() {
		return m_Type;
	}
	public int Priority() {
		return m_Priority;
	}
	public int RSSIThresholdToConnect() {
		return m_RSSIThresholdToConnect;
	}
	public int RSSIThresholdToDisconnect() {
		return m_RSSIThresholdToDisconnect;
	}
	public NetWiseConstants.WiFiSecurityType SecurityType() {
		return m_SecurityType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pOutParcel, int flags) {
		pOutParcel.writeString(m_SSID);
		// A null profile type, possible through the full constructor, makes name() throw
		// NullPointerException here.
		pOutParcel.writeString(m_Type.name());
		pOutParcel.writeInt(m_Priority);
		pOutParcel.writeInt(m_RSSIThresholdToConnect);
		pOutParcel.writeInt(m_RSSIThresholdToDisconnect);
		pOutParcel.writeString(m_SecurityType.name());
	}
	
	public static final Parcelable.Creator<WiFiProfileInfo> CREATOR = new Parcelable.Creator<WiFiProfileInfo>() {
        
		@Override
		public WiFiProfileInfo createFromParcel(Parcel in) {
			return new WiFiProfileInfo(in);
		}

		@Override
		public WiFiProfileInfo[] newArray(int size) {
			return new WiFiProfileInfo[size];
		}
    };	
}
