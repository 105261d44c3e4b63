/*
 * Holds one set of partner Wi-Fi authentication settings: an enable flag, a server URL, proxy
 * details, and polling and retry intervals and limits. Values come from the field defaults, which
 * the no-argument constructor repeats, or from the fourteen-argument constructor. UpdateData
 * overwrites every field in place, using the same argument order, so code holding a reference sees
 * the new values without swapping objects. No argument is checked; each is stored as given.
 */
package com.dallenia.mnd;

public class CDMAPartnerWIFIAuthenticationData
{
	public Boolean m_bEnableCDMAPartnerWIFIAuthentication = false;
	/**
	 * Units follow the names: fields ending InSec are seconds and fields ending InMinutes are
	 * minutes, so convert when moving a value between the two.
	 */
	public int m_nCredentialServerPollingIntervalInSec = 0;
	/**
	 * (24 * 60) * 30 = 43200 minutes.
	 */
	public int m_nBoingoDataUpdateIntervalInMinutes = (24 * 60) * 30; // 30 days
	public String m_URL = "";
	public Boolean m_bEnableProxyServer = false;
	public String m_sProxyServerURL = "";
	public String m_sProxyServerPort = "";
	public String m_sProxyServerUID = "";
	public String m_sProxyServerPID = "";

	public int m_nCredentialRetrievalRetryIntervalInSec = 0;
	public int m_nMaxCredentialRetrievalRetry = 0;
	/**
	 * 1440 = 24 * 60 minutes.
	 */
	public int m_nCredentialRetrievalRetryDelayInMinutes = 1440; // 1 day
	/**
	 * 600 = 10 * 60 minutes.
	 */
	public int m_nBoingoCredentialRecycleIntervalInMinutes = 600; // 10 hours
	public int m_nAuthenticationMaxRetry = 10;

	/**
	 * The positional arguments mix Boolean, int and String. Two swapped arguments of the same
	 * type, such as two intervals, still compile but land in the wrong fields. A null Boolean is
	 * stored as null.
	 */
	public CDMAPartnerWIFIAuthenticationData( Boolean bEnableCDMAPartnerWIFIAuthentication, int nCredentialServerPollingIntervalInSec, int nBoingoDataUpdateIntervalInMinutes, String URL, Boolean bEnableProxyServer, String sProxyServerURL, String sProxyServerPort, String sProxyServerUsername, String sProxyServerPassword, int nCredentialRetrievalRetryIntervalInSec, int nMaxCredentialRetrievalRetry, int nCredentialRetrievalRetryDelayInMinutes,int nBoingoCredentialRecycleIntervalInMinutes,int nAuthenticationMaxRetry )
	{
		m_bEnableCDMAPartnerWIFIAuthentication = bEnableCDMAPartnerWIFIAuthentication;
		m_nCredentialServerPollingIntervalInSec = nCredentialServerPollingIntervalInSec;
		m_nBoingoDataUpdateIntervalInMinutes = nBoingoDataUpdateIntervalInMinutes;
		m_URL = URL;
		m_bEnableProxyServer = bEnableProxyServer;
		m_sProxyServerURL = sProxyServerURL;
		m_sProxyServerPort = sProxyServerPort;
		// The username argument is kept in m_sProxyServerUID and the password argument in
		// m_sProxyServerPID.
		m_sProxyServerUID = sProxyServerUsername;
		m_sProxyServerPID = sProxyServerPassword;

		m_nCredentialRetrievalRetryIntervalInSec = nCredentialRetrievalRetryIntervalInSec;
		m_nMaxCredentialRetrievalRetry = nMaxCredentialRetrievalRetry;
		m_nCredentialRetrievalRetryDelayInMinutes = nCredentialRetrievalRetryDelayInMinutes;
		m_nBoingoCredentialRecycleIntervalInMinutes = nBoingoCredentialRecycleIntervalInMinutes;
		m_nAuthenticationMaxRetry = nAuthenticationMaxRetry ;
	}

        /**
         * These assignments run after the field initializers, so a changed default takes effect
         * here only if it is changed in this constructor as well.
         */
        public CDMAPartnerWIFIAuthenticationData()
        {
            m_bEnableCDMAPartnerWIFIAuthentication = false;
			m_nCredentialServerPollingIntervalInSec = 0;
			m_nBoingoDataUpdateIntervalInMinutes = (24 * 60) * 30; // 30 days
			m_URL = "";
			m_bEnableProxyServer = false;
			m_sProxyServerURL = "";
			m_sProxyServerPort = "";
			m_sProxyServerUID = "";
			m_sProxyServerPID = "";

			m_nCredentialRetrievalRetryIntervalInSec = 0;
			m_nMaxCredentialRetrievalRetry = 0;
			m_nCredentialRetrievalRetryDelayInMinutes = 1440; // 1 day
			m_nBoingoCredentialRecycleIntervalInMinutes = 600; // 10 hours
			m_nAuthenticationMaxRetry = 10;
        }

	/**
	 * Uses the same argument order and assignments as the full constructor, but keeps this
	 * instance and replaces all fourteen values.
	 */
	public void UpdateData( Boolean bEnableCDMAPartnerWIFIAuthentication, int nCredentialServerPollingIntervalInSec, int nBoingoDataUpdateIntervalInMinutes, String URL, Boolean bEnableProxyServer, String sProxyServerURL, String sProxyServerPort, String sProxyServerUsername, String sProxyServerPassword, int nCredentialRetrievalRetryIntervalInSec, int nMaxCredentialRetrievalRetry, int nCredentialRetrievalRetryDelayInMinutes,int nBoingoCredentialRecycleIntervalInMinutes,int nAuthenticationMaxRetry )
	{
		m_bEnableCDMAPartnerWIFIAuthentication = bEnableCDMAPartnerWIFIAuthentication;
		m_nCredentialServerPollingIntervalInSec = nCredentialServerPollingIntervalInSec;
		m_nBoingoDataUpdateIntervalInMinutes = nBoingoDataUpdateIntervalInMinutes;
		m_URL = URL;
		m_bEnableProxyServer = bEnableProxyServer;
		m_sProxyServerURL = sProxyServerURL;
		m_sProxyServerPort = sProxyServerPort;
		m_sProxyServerUID = sProxyServerUsername;
		m_sProxyServerPID = sProxyServerPassword;

		m_nCredentialRetrievalRetryIntervalInSec = nCredentialRetrievalRetryIntervalInSec;
		m_nMaxCredentialRetrievalRetry = nMaxCredentialRetrievalRetry;
		m_nCredentialRetrievalRetryDelayInMinutes = nCredentialRetrievalRetryDelayInMinutes;
		m_nBoingoCredentialRecycleIntervalInMinutes = nBoingoCredentialRecycleIntervalInMinutes;
		m_nAuthenticationMaxRetry = nAuthenticationMaxRetry ;
	}
	
}
