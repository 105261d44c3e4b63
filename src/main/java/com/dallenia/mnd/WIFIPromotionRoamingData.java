/*
 * Holds the values for Wi-Fi promotion roaming reminders: reminder duration, maximum reminder
 * count, minimum data-collection days, and whether alternate roaming settings are enabled.
 */
package com.dallenia.mnd;

public class WIFIPromotionRoamingData {
	
	public WIFIPromotionRoamingData(int nReminderDuration, int nReminderMaxCount, int nMinDataCollectionDays, Boolean benableAlternateRoamingSettings) {
		m_nReminderDuration = nReminderDuration;
		m_nReminderMaxCount = nReminderMaxCount;
		m_nMinDataCollectionDays = nMinDataCollectionDays;
		m_benableAlternateRoamingSettings = benableAlternateRoamingSettings;
	}

	public int m_nReminderDuration = 0;
	public int m_nReminderMaxCount = 0;
	public int m_nMinDataCollectionDays = 0;
	public Boolean m_benableAlternateRoamingSettings = false;
}
