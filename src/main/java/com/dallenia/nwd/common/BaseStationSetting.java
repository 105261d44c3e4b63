/*
 * Identifies one base station by system, network and base-station IDs plus a technology type, and
 * collects its time-window entries as BaseStationInfo objects in insertion order. toString prints
 * the IDs, each followed by " | ", then every entry followed by a comma.
 */
package com.dallenia.nwd.common;

import android.text.format.Time;

import java.util.ArrayList;

public class BaseStationSetting {
	// Identifiers
	public final int m_nBSID; // Base station ID
	public final int m_nNID; // Network ID
	public final int m_nSID; // System ID
	public final int m_nTechType; // Technology type
	public ArrayList<BaseStationInfo> m_arrBSInfo;

	/**
	 * The arguments come in SID, NID, BSID order, which differs from the order the fields are
	 * declared in.
	 */
	public BaseStationSetting(int SID, int NID, int BSID, int nTechType) {
		m_nBSID = BSID;
		m_nNID = NID;
		m_nSID = SID;
		m_nTechType = nTechType;
		m_arrBSInfo = new ArrayList<BaseStationInfo>();
	}
	
	/**
	 * Wraps the arguments in a new BaseStationInfo and appends it; duplicate and overlapping
	 * windows are kept as given.
	 */
	public void AddBaseStationInfo(Time sTime, Time eTime, Short wObjectType) {
		BaseStationInfo bsObj = new BaseStationInfo(sTime, eTime, wObjectType);
		m_arrBSInfo.add(bsObj);
	}
	
	public String toString() {
		StringBuffer strBaseStationSetting = new StringBuffer();
		
		strBaseStationSetting.append(Integer.toString(m_nSID)+" | ");
		strBaseStationSetting.append(Integer.toString(m_nNID)+" | ");
		strBaseStationSetting.append(Integer.toString(m_nBSID)+" | ");
		strBaseStationSetting.append(Integer.toString(m_nTechType)+" | ");
		
		for(int nCnt = 0; nCnt<m_arrBSInfo.size();nCnt++)
			strBaseStationSetting.append(m_arrBSInfo.get(nCnt).toString()+",");
		return strBaseStationSetting.toString();
	}
}
