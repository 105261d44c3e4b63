package com.dallenia.nwd.common;

import android.os.Parcel;
import android.os.Parcelable;

//////////////////////////////////////////////////////////////////////
//NetworkState parent class
//Makes no differentiation between networks that are enabled versus 
//those that may actually be connected. Domain separation 
//happens in subclasses
//Subclasses are WWANState and WiFiState
//
//Parent holds members and info common to both network types.
//
//////////////////////////////////////////////////////////////////////


//
// Important Note
// -------------- 
// Since, the NetworkState/WWANState/WiFiState are serialized parcelable objects, 
// only main attributes are retrieved in the appropriate constructors.
// Please ensure that all reference attributes are created in the respective writeToParcel()
// method and another constructor overload for the same is created.
// 
public class NetworkState implements Parcelable {
	
	/**
	 * RSSI value kept until a connected state is built or one is read from a parcel.
	 */
	private static final int DefaultRSSI = -999;
	
	private boolean m_Enabled    = false;
	private boolean m_Connected  = false;
	private int     m_RSSI       = DefaultRSSI;
	
	protected NetworkState() {
		super();
	}
	
	// CONSTRUCTOR ADDED FOR SUPPORTING FRAMEWORK - PARCELABLE INTERFACE IMPLEMENTATION
	protected NetworkState(Parcel in) {
		m_Enabled    = in.readByte() != 0;
		m_Connected  = in.readByte() != 0;
        m_RSSI       = in.readInt();
	}

	protected NetworkState(boolean pEnabled) {
		this();
		m_Enabled = pEnabled;
	}

	/**
	 * An RSSI implies an active link, so the state is both enabled and connected.
	 */
	protected NetworkState(int pRSSI) {
		this(true);
		m_Connected = true;
		m_RSSI = pRSSI;
	}

	/**
	 * @return the isEnabled
	 */
	public boolean isEnabled() {
		return m_Enabled;
	}
	
	/**
	 * @return the isConnected
	 */
	public boolean isConnected() {
		return m_Connected;
	}

	/**
	 * @return the m_RSSI
	 */
	public int RSSI() {
		return m_RSSI;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[isEnabled=" + m_Enabled +
				", isConnected=" + m_Connected + ", rssi=" + m_RSSI + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Subclasses call this first and append their fields after it, which fixes the shared layout:
	 * enabled, connected, RSSI.
	 */
	@Override
	public void writeToParcel(Parcel pOutParcel, int flags) {
		pOutParcel.writeByte((byte) (m_Enabled ? 1 : 0));
		pOutParcel.writeByte((byte) (m_Connected ? 1 : 0));
        pOutParcel.writeInt(m_RSSI);
	}

	public static final Parcelable.Creator<NetworkState> CREATOR = new Parcelable.Creator<NetworkState>() {

		@Override
		public NetworkState createFromParcel(Parcel in) {
			return new NetworkState(in);
		}

		@Override
		public NetworkState[] newArray(int size) {
			return new NetworkState[size];
		}
	};
}
