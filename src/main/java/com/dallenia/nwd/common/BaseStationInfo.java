/*
 * Holds one time window, a start and an end android Time, with an offload type code; toString
 * throws NullPointerException if any of the three is null.
 */
package com.dallenia.nwd.common;

import android.text.format.Time;

public class BaseStationInfo {
	public Time m_StartTime;
	public Time m_EndTime;
	public final Short m_shOffloadType;
	
	public BaseStationInfo(Time sTime, Time eTime, Short shOffloadType) {
		m_StartTime = sTime;
		m_EndTime = eTime;
		m_shOffloadType = shOffloadType;
	}
	
	public String toString() {
		return "StartTime = <"+m_StartTime.toString()+"> EndTime = <"+m_EndTime.toString()+"> OffLoadType = <"+m_shOffloadType.toString()+">";
	}
}
