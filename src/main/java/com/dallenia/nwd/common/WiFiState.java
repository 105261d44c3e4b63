/*
 * Network state for WiFi that adds the SSID and profile type of the network, plus an
 * available-networks count, to the enabled, connected and RSSI fields of NetworkState. The SSID,
 * type and RSSI constructor marks the state enabled and connected through the parent's RSSI
 * constructor, while the boolean one sets only enabled. Parceling writes the parent fields first,
 * then count, SSID and type, matching the read order in the Parcel constructor.
 */
package com.dallenia.nwd.common;

import android.os.Parcel;
import android.os.Parcelable;

public class WiFiState extends NetworkState {
	
	private int m_AvailableNetworks = 0;
	
	private String m_SSID = null;
	private String m_Type = null;
	
	public WiFiState() {
		super();
	}

	// CONSTRUCTOR ADDED FOR SUPPORTING FRAMEWORK - PARCELABLE INTERFACE IMPLEMENTATION
	protected WiFiState(Parcel in) {
		super(in);
		m_AvailableNetworks = in.readInt();
		m_SSID              = in.readString();
		m_Type              = in.readString();
	}

	public WiFiState(boolean pEnabled) {
		super(pEnabled);
	}

	public WiFiState(String pSSID, String pProfileType, int pRSSI) {
		super(pRSSI);
		m_SSID = pSSID;
		m_Type = pProfileType;
	}

	@Override
	public void writeToParcel(Parcel pOutParcel, int flags) {
		super.writeToParcel(pOutParcel, flags);
		
		pOutParcel.writeInt(m_AvailableNetworks);
		// The getters turn null into an empty string, so a null SSID or type comes back from a
		// Parcel as empty, not null.
		pOutParcel.writeString(SSID());
		pOutParcel.writeString(Type());
	}

	// Class/Creator Interface Implementation for parcelable 
	public static final Parcelable.Creator<WiFiState> CREATOR = new Parcelable.Creator<WiFiState>() {

		@Override
		public WiFiState createFromParcel(Parcel in) {
			return new WiFiState(in);
		}

		@Override
		public WiFiState[] newArray(int size) {
			return new WiFiState[size];
		}
	};	
	
	/**
	 * @return Num of available networks around the device.
	 */
	public int getAvailableNetworksCount() {
		return m_AvailableNetworks;
	}

	/**
	 * @return the m_SSID
	 */
	public String SSID() {
		return (m_SSID == null) ? "" : m_SSID;
	}

	/**
	 * @return the m_Type
	 */
	public String Type() {
		return (m_Type == null) ? "" : m_Type;
	}

	@Override
	public String toString() {
		return super.toString() + ", [ssid=" + m_SSID + ", profileType=" + m_Type + ", Available Networks Count =" + m_AvailableNetworks + "]";
	}

}
