/*
 * Stores Wi-Fi profile policy: per-profile thresholds, security and QoS settings, and SSID lists
 * used to classify networks. A static map holds EAP credentials per SSID and is shared by every
 * instance. An instance built from a map instead acts as a container keyed by profile name, filled
 * through Add and read through FindByProfileName. Setters replace whole SSID lists, and the WAG
 * lookup is guarded by its own lock.
 */
package com.dallenia.mnd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WiFiProfilePolicyData {
	
	/**
	 * Bundles the EAP security and credential strings for one SSID as given. No field is checked
	 * or parsed here.
	 */
	public static class EAPProfileData {
		String m_sSecurity;
		String m_sEAPType;
		String m_sPhase2AuthType;
		String m_sPhase2AuthMode;
		String m_sIdentity;
		String m_sAnonymousIdentity;
		String m_sPassword;
		String m_sCertName;
		String m_sServerCertificateSubjectMatchString;
		String m_sBase64UserPFX;

		public EAPProfileData(String sSecurity, String sEAPType, String sPhase2AuthType, String sPhase2AuthMode, String sIdentity, String sAnonymousIdentity, String sPassword, String sCertName, String sServerCertificateSubjectMatchString, String sBase64UserPFX) {
			m_sSecurity = sSecurity;
			m_sEAPType = sEAPType;
			m_sPhase2AuthType = sPhase2AuthType;
			m_sPhase2AuthMode = sPhase2AuthMode;
			m_sIdentity = sIdentity;
			m_sAnonymousIdentity = sAnonymousIdentity;
			m_sPassword = sPassword;
			m_sCertName = sCertName;
		    m_sServerCertificateSubjectMatchString = sServerCertificateSubjectMatchString;
			m_sBase64UserPFX = sBase64UserPFX;
		}
	}
	
	/**
	 * Static, so EAP entries set through any instance or class call are visible everywhere until
	 * clearEAPData empties the map.
	 */
	static Map<String,EAPProfileData>	m_mapEAPProfileDataMap = new HashMap<String,EAPProfileData>();
	
	
	private String 	  m_sProfileName ;
	private int    	  m_nRssiToConnect ;
	private int    	  m_nRssiToDisconnect ;
	private int    	  m_nRSSIOffset ;
	private int       m_nProfileType ;
	/**
	 * Stays -1 only for instances built by the map constructor, which never assigns it.
	 */
	private int       m_nProfilePriorityNumber = -1;
	private Boolean m_bEnforceQoS = false;
	private Boolean m_bPrefer5G = false;
	private boolean m_bOverrideGlobalQoS = false;
	/**
	 * Keyed by metric type, so each type keeps at most one setting.
	 */
	private Map<NWDQoSMetricInfo.NWDQoSMetricType, NWDQoSMetricInfo> m_mapQoSSettings = new HashMap<NWDQoSMetricInfo.NWDQoSMetricType, NWDQoSMetricInfo>();
	
	
	private String   m_sVendorID = "";
	private String   m_sNapID = "";
	private int      m_nSecurityType = 0;
	private int      m_nEAPType = 0;
	/**
	 * Filled only on container instances: by the map constructor, by Add, and emptied by Clear.
	 */
	Map<String,WiFiProfilePolicyData>	m_mapNWDProfilesPolicyDataMap = new HashMap<String,WiFiProfilePolicyData>();
	private ArrayList<String>	m_listSprintmschapv2SSIDs = new ArrayList<String>();
	private ArrayList<String>	m_listSprinteapakaSSIDs = new ArrayList<String>();
	private ArrayList<String>	m_listEAPConnMoSSIDs = new ArrayList<String>();
	private Boolean	   m_bWISPrProfile = false;
	private Boolean      m_bPeriodicQosEnabled;
	
	// Maps WAG SSIDs to their types
	Map <String, WagType>	m_WAGssidLookUp = new HashMap<String,WagType>();

	/**
	 * Guards m_WAGssidLookUp so that a lookup never sees a half-replaced map while SetBoingoSSIDs
	 * swaps its contents.
	 */
	Object					m_WagOperationLock = new Object();
	
	private ArrayList<String>	m_listCarrierSSIDs = new ArrayList<String>();

	
	/**
	 * The QoS collection is copied into a map by metric type. If two entries share a type, the
	 * later one wins; for example, two LATENCY entries leave only the second. A null collection
	 * throws at the loop.
	 */
	public WiFiProfilePolicyData(String profileName, int nRssiToConnect, int nRssiToDisonnect, int nRSSIOffset, int nProfileType,
			int nProfilePriorityNumber, Boolean bPeriodicQosEnabled,Boolean bWISPrProfile, String sVendorID, String sNapID, int nSecurityType, int nEAPType,
			boolean bEnforceQoS, boolean  bPrefer5G, boolean bOverrideGlobalQoS, Collection<NWDQoSMetricInfo> mapQoSSettings) {
		m_sProfileName = profileName;
		m_nRssiToConnect = nRssiToConnect;
		m_nRssiToDisconnect = nRssiToDisonnect;
		m_nRSSIOffset = nRSSIOffset;
		m_nProfileType = nProfileType ;
		m_bWISPrProfile = bWISPrProfile;
		m_nProfilePriorityNumber = nProfilePriorityNumber;
		m_bPeriodicQosEnabled = bPeriodicQosEnabled;
		m_sVendorID = sVendorID;
		m_sNapID = sNapID;
		m_nSecurityType = nSecurityType;
		m_nEAPType = nEAPType;
		m_bEnforceQoS = bEnforceQoS;
		m_bPrefer5G = bPrefer5G;

		for (NWDQoSMetricInfo qoSMetricInfo : mapQoSSettings) {
			m_mapQoSSettings.put(qoSMetricInfo.m_MetricType, qoSMetricInfo);
		}

		m_bOverrideGlobalQoS = bOverrideGlobalQoS;
	}

	/**
	 * Builds a container instance: the given profiles are copied into this object's own map. Every
	 * other field keeps its default, so the profile name and periodic QoS flag are null and the
	 * flags are false.
	 */
	public WiFiProfilePolicyData(Map<String,WiFiProfilePolicyData> mapNWDProfilesPolicyDataMap) {
		// Remove old profiles
		m_mapNWDProfilesPolicyDataMap.clear();
		// Add all given profiles
		m_mapNWDProfilesPolicyDataMap.putAll(mapNWDProfilesPolicyDataMap);
		MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles][PolicySettingsEngine] Update for PolicySettingsEngine . Count of PolicyProfiles is " + m_mapNWDProfilesPolicyDataMap.size());
	}
	
	/**
	 * Replaces any entry for the same SSID. Keys are matched exactly, so SSIDs differing only in
	 * letter case are stored separately.
	 */
	public static void setEAPData(String sSSID, String sSecurity, String sEAPType, String sPhase2AuthType, String sPhase2AuthMode, String sIdentity, String sAnonymousIdentity, String sPassword, String sCertName,  String sServerCertificateSubjectMatchString, String sBase64UserPFX) 
	{
		
		// Remove an old instance of the same profile, if available
		if (m_mapEAPProfileDataMap.containsKey(sSSID)) 
			m_mapEAPProfileDataMap.remove(sSSID);
		
		EAPProfileData eapData = new EAPProfileData(sSecurity, sEAPType, sPhase2AuthType, sPhase2AuthMode, sIdentity, sAnonymousIdentity, sPassword, sCertName, sServerCertificateSubjectMatchString, sBase64UserPFX);
		m_mapEAPProfileDataMap.put(sSSID, eapData);
	}

	public static void setEAPData(String sSSID, EAPProfileData data) 
	{
		
		// Remove an old instance of the same profile, if available
		if (m_mapEAPProfileDataMap.containsKey(sSSID)) 
			m_mapEAPProfileDataMap.remove(sSSID);
		
		m_mapEAPProfileDataMap.put(sSSID, data);
	}

	/**
	 * Returns null when no entry exists for the SSID.
	 */
	public static EAPProfileData getEAPData(String sSSID) 
	{
		EAPProfileData eapData = null;
		if (m_mapEAPProfileDataMap.containsKey(sSSID)) 
			eapData = m_mapEAPProfileDataMap.get(sSSID);

		return eapData;
	}

	public static void clearEAPData() 
	{
		m_mapEAPProfileDataMap.clear();
	}
	
	public String getVendorID() {
		return m_sVendorID;
	}

	public String getNapID() {
		return m_sNapID;
	}
	
	public int getProfileType() {
		return m_nProfileType;
	}
	
	public int getProfilePriority() {
		return m_nProfilePriorityNumber;
	}
	
	public int getRssiToConnect() {
		return m_nRssiToConnect;
	}

	int getRssiToDisconnect() {
		return m_nRssiToDisconnect;
	}

	public int getSecurityType() {
		return m_nSecurityType;
	}

	public int getEAPType() {
		return m_nEAPType;
	}

	public String getProfileName() {
		return m_sProfileName;
	}

	/**
	 * Matches case-insensitively by linear scan, so "Net" matches "NET". A null ssid throws once
	 * the list has an entry.
	 */
	public Boolean IsSprintMSCHAPV2Network(String ssid) {
		int nCount = m_listSprintmschapv2SSIDs.size();
		for (int i = 0;i < nCount;i++) {
			String sprintSSID = m_listSprintmschapv2SSIDs.get(i);
			if (sprintSSID.compareToIgnoreCase(ssid) == 0) {
				return true;
			}
		}
		return false;
	}
	
	public Boolean IsSprintEAPAKANetwork(String ssid) {
		int nCount = m_listSprinteapakaSSIDs.size();
		for (int i = 0;i < nCount;i++) {
			String sprintSSID = m_listSprinteapakaSSIDs.get(i);
			if (sprintSSID.compareToIgnoreCase(ssid) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the list checks, this lookup is an exact, case-sensitive key match, and it is done
	 * under the WAG lock.
	 */
	public Boolean IsBoingoSSID(String ssid) 
	{
		synchronized(m_WagOperationLock)
		{
			if (m_WAGssidLookUp.containsKey(ssid))
				return true;
		}
		return false;
	}

	public Boolean IsEAPConnMoNetwork(String ssid) {
		int nCount = m_listEAPConnMoSSIDs.size();
		for (int i = 0;i < nCount;i++) {
			String sSSID = m_listEAPConnMoSSIDs.get(i);
			if (sSSID.compareToIgnoreCase(ssid) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Contents are copied, so later changes to the caller's list do not affect this object.
	 */
	public void SetCarrierSSIDs( ArrayList<String>listCarrierSSIDs )
	{
		m_listCarrierSSIDs.clear();
		m_listCarrierSSIDs.addAll(listCarrierSSIDs);
	}

	private Boolean IsUserNetwork(String ssid) {
		int nCount = m_listCarrierSSIDs.size();
		for (int i = 0;i < nCount;i++) {
			String sprintSSID = m_listCarrierSSIDs.get(i);
			if (sprintSSID.compareToIgnoreCase(ssid) == 0) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Same case-insensitive scan of the carrier list as IsUserNetwork; wagWrapper is not read.
	 */
	private Boolean IsCarrierNetwork(String ssid, WAGSDKWrapper wagWrapper) {
		

		int nCount = m_listCarrierSSIDs.size();
		for (int i = 0;i < nCount;i++) {
			String sprintSSID = m_listCarrierSSIDs.get(i);
			if (sprintSSID.compareToIgnoreCase(ssid) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public void SetSprintmschapv2SSIDs( ArrayList<String>listSprintmschapv2SSIDs )
	{
		m_listSprintmschapv2SSIDs.clear();
		m_listSprintmschapv2SSIDs.addAll(listSprintmschapv2SSIDs);
	}
	
	public void SetSprinteapakaSSIDs( ArrayList<String>listSprinteapakaSSIDs )
	{
		m_listSprinteapakaSSIDs.clear();
		m_listSprinteapakaSSIDs.addAll(listSprinteapakaSSIDs);
	}

	/**
	 * Clearing and refilling under the lock makes the swap appear whole to IsBoingoSSID.
	 */
	public void SetBoingoSSIDs(Map <String, WagType>	WAGssidLookUp) 
	{
		synchronized(m_WagOperationLock)
		{
			m_WAGssidLookUp.clear();
			m_WAGssidLookUp.putAll(WAGssidLookUp);
		}
		
	}
	
	public void SetEAPConnMoSSIDs( ArrayList<String>listConnMoSSIDs )
	{
		m_listEAPConnMoSSIDs.clear();
		m_listEAPConnMoSSIDs.addAll(listConnMoSSIDs);
	}

	
	/**
	 * Keyed by profile name, so adding a second profile with the same name replaces the first. For
	 * example, adding "A" twice returns 1.
	 */
	public int Add( WiFiProfilePolicyData profiledata ) {
		m_mapNWDProfilesPolicyDataMap.put(profiledata.m_sProfileName, profiledata );
		return m_mapNWDProfilesPolicyDataMap.size() ;
	}
	
	/**
	 * An unknown name leaves the map unchanged, and the current size is still returned.
	 */
	public int RemoveByProfileName( String profilename ) {
		m_mapNWDProfilesPolicyDataMap.remove(profilename);
		return m_mapNWDProfilesPolicyDataMap.size() ;
	}
	
	/**
	 * Returns null when no profile has that exact name.
	 */
	public WiFiProfilePolicyData FindByProfileName( String profilename ) {
		WiFiProfilePolicyData data = null;
		if ( m_mapNWDProfilesPolicyDataMap.containsKey( profilename ) ) {
			data = m_mapNWDProfilesPolicyDataMap.get(profilename);
		}
		return data ;
	}

	public void Clear( ) {
		m_mapNWDProfilesPolicyDataMap.clear();
	}

	/**
	 * Unboxes the Boolean field. It is non-null here because the first constructor takes a
	 * primitive and the default is false.
	 */
	public boolean getEnforceQoSValue() {
		return m_bEnforceQoS;
	}

	public boolean getPrefer5G() {
		return m_bPrefer5G;
	}

	public boolean areGlobalQoSSettingsOverriden() {
		return m_bOverrideGlobalQoS;
	}

	/**
	 * Returns null when the profile's QoS collection held no entry for that metric type.
	 */
	public @Nullable NWDQoSMetricInfo getMetricinfo(@NonNull NWDQoSMetricInfo.NWDQoSMetricType qoSMetricType) {
		return m_mapQoSSettings.get(qoSMetricType);
	}
}
