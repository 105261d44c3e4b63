/*
 * Network state for a wide-area connection that adds a carrier name to the enabled, connected and
 * RSSI fields inherited from NetworkState. Parceling writes the parent fields first and then the
 * name, and the Parcel constructor reads them back in that same order, so the two must change
 * together.
 */
package com.dallenia.nwd.common;

import android.os.Parcel;
import android.os.Parcelable;

public class WWANState  extends NetworkState {

	private String m_NetworkName   = null;
	
	public WWANState() {
		super();
	}

	// CONSTRUCTOR ADDED FOR SUPPORTING FRAMEWORK - PARCELABLE INTERFACE IMPLEMENTATION
	protected WWANState(Parcel in) {
		super(in);
		m_NetworkName = in.readString();
	}

	public WWANState(boolean pEnabled) {
		super(pEnabled);
	}

	public WWANState(String pNetworkName, int pRSSI) {
		super(pRSSI);
		m_NetworkName = pNetworkName;
	}

	@Override
	public void writeToParcel(Parcel pOutParcel, int flags) {
		super.writeToParcel(pOutParcel, flags);
		// The getter turns a null name into an empty string, so a null name comes back from a
		// Parcel as empty, not null.
		pOutParcel.writeString(NetworkName());
	}

	// Class/Creator Interface Implementation for parcelable 
	public static final Parcelable.Creator<WWANState> CREATOR = new Parcelable.Creator<WWANState>() {

		@Override
		public WWANState createFromParcel(Parcel in) {
			return new WWANState(in);
		}

		@Override
		public WWANState[] newArray(int size) {
			return new WWANState[size];
		}
	};
	
	/**
	 * @return the m_NetworkName
	 */
	public String NetworkName() {
		return (m_NetworkName == null) ? "" :m_NetworkName;
	}

	@Override
	public String toString() {
		return super.toString() + ", [carrier=" + m_NetworkName + "]";
	}
}
