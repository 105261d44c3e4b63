/*
 * Captures captive portal settings either from an ISEvent command, reading each value by a fixed
 * string key, or from explicit constructor arguments. The event constructor also turns five
 * optional URL slots into a compact array. Each slot is a HasURLn flag plus a URLn string, and
 * only flagged URLs are kept, in slot order. Any field a constructor does not assign keeps its
 * initializer value.
 */
package com.dallenia.mnd;

import com.dallenia.smevent.ISEvent;

public class CaptivePortalData
{
	// keys
	private static final String STR_ENABLE_CAPTIVE_PORTAL_ALERT = "EnableCaptivePortalAlert";
	private static final String STR_ENABLE_CAPTIVE_PORTAL_BYPASS = "EnableCaptivePortalBypass";
	private static final String STR_SHOW_AUTO_RECONNECT_DIALOG = "ShowAutoReconnectDialog";
	private static final String STR_SAVE_LOGIN_INFO_QUESTION = "SaveLoginInfoQuestion";
	private static final String STR_SAVE_BUTTON_CAPTION = "SaveButtonCaption";
	private static final String STR_CANCEL_BUTTON_CAPTION = "CancelButtonCaption";
	private static final String STR_CLEAR_LOGIN_INFO_FOLLOW_SCHEDULE = "ClearLoginInfoFollowSchedule";
	private static final String STR_CLEAR_LOGIN_INFO_AFTER_DAYS = "ClearLoginInfoAfterDays";
	private static final String STR_Web_Page_Loading_Timeout_Sec = "WebPageLoadingTimeoutSec";
	private static final String STR_CAPTIVEPORTAL_RETRY_CHECK_TIME = "CaptivePortalRetryCheckTime";
	private static final String STR_REDIRECT_URL = "RedirectURL";
	private static final String STR_HAS_URL1 = "HasURL1";
	private static final String STR_URL1 = "URL1";
	private static final String STR_HAS_URL2 = "HasURL2";
	private static final String STR_URL2 = "URL2";
	private static final String STR_HAS_URL3 = "HasURL3";
	private static final String STR_URL3 = "URL3";
	private static final String STR_HAS_URL4 = "HasURL4";
	private static final String STR_URL4 = "URL4";
	private static final String STR_HAS_URL5 = "HasURL5";
	private static final String STR_URL5 = "URL5";        
	private static final String STR_DISABLE_NETWORK_ON_FAILURE = "DisableNetworkOnFailure";

	/**
	 * These are public mutable settings; the defaults matter only for fields that a constructor
	 * leaves unassigned.
	 */
	public boolean m_EnableCaptivePortalAlert = false;
	public boolean m_EnableCaptivePortalBypass = false;
	/**
	 * Filled from the ShowAutoReconnectDialog key.
	 */
	public boolean m_EnableCaptivePortalUserChoice = false;
	public String m_SaveLoginInfoQuestion;
	public String m_SaveButtonCaption;
	public String m_CancelButtonCaption;
	public boolean m_ClearLoginInfoFollowScheduleEnabled = false;
	public int m_ClearLoginInfoAfterDays = 30;
	public int m_WebPageLoadingTimeoutSec = 5;
	public String m_sRedirectURL = "";
	/**
	 * After the event constructor this is never null, though it may be empty; the argument
	 * constructor stores whatever array it is given, including null.
	 */
	public String[] m_URLs = null;
	public boolean m_DisableNetworkOnFailure = false;

	/**
	 * The event constructor reads this from CaptivePortalRetryCheckTime; the argument constructor
	 * leaves it at 5.
	 */
	public int m_nCaptivePortalRetryCheckTime = 5;

	public CaptivePortalData( ISEvent command )
	{
		m_EnableCaptivePortalAlert = command.GetBool( STR_ENABLE_CAPTIVE_PORTAL_ALERT );
		m_EnableCaptivePortalBypass = command.GetBool( STR_ENABLE_CAPTIVE_PORTAL_BYPASS );
		m_EnableCaptivePortalUserChoice = command.GetBool( STR_SHOW_AUTO_RECONNECT_DIALOG );
		m_SaveLoginInfoQuestion = command.GetString( STR_SAVE_LOGIN_INFO_QUESTION );
		m_SaveButtonCaption = command.GetString( STR_SAVE_BUTTON_CAPTION );
		m_CancelButtonCaption = command.GetString( STR_CANCEL_BUTTON_CAPTION );
		m_ClearLoginInfoFollowScheduleEnabled = command.GetBool( STR_CLEAR_LOGIN_INFO_FOLLOW_SCHEDULE );
		m_ClearLoginInfoAfterDays = command.GetInt(STR_CLEAR_LOGIN_INFO_AFTER_DAYS);
		m_WebPageLoadingTimeoutSec = command.GetInt(STR_Web_Page_Loading_Timeout_Sec);
		m_nCaptivePortalRetryCheckTime = command.GetInt(STR_CAPTIVEPORTAL_RETRY_CHECK_TIME);
		m_sRedirectURL = command.GetString( STR_REDIRECT_URL );

		// Every URL string is read whether or not its flag is set; the string of an unflagged slot
		// is simply dropped.
		boolean hasUrl1 = command.GetBool( STR_HAS_URL1 );
		String url1 = command.GetString( STR_URL1 );
		boolean hasUrl2 = command.GetBool( STR_HAS_URL2 );
		String url2 = command.GetString( STR_URL2 );
		boolean hasUrl3 = command.GetBool( STR_HAS_URL3 );
		String url3 = command.GetString( STR_URL3 );
		boolean hasUrl4 = command.GetBool( STR_HAS_URL4 );
		String url4 = command.GetString( STR_URL4 );
		boolean hasUrl5 = command.GetBool( STR_HAS_URL5 );
		String url5 = command.GetString( STR_URL5 );

		// The first pass counts flagged slots so the array can be sized exactly.
		int urlSize = 0;
		if ( ( hasUrl1 ) )
			urlSize++;
		if ( ( hasUrl2) )
			urlSize++;
		if ( ( hasUrl3 ) )
			urlSize++;
		if ( ( hasUrl4 ) )
			urlSize++;
		if ( ( hasUrl5 ) )
			urlSize++;

		if ( urlSize > 0)
		{
			int i=0;
			m_URLs = new String[urlSize];
			// The second pass fills the array in slot order, with i as the next free index. For
			// example, flags true, false, true, false, false give urlSize 2 and m_URLs = {url1,
			// url3}.
			if ( ( hasUrl1 ) )
				m_URLs[i++] = url1;
			if ( ( hasUrl2 ) )
				m_URLs[i++] = url2;
			if ( ( hasUrl3 ) )
				m_URLs[i++] = url3;
			if ( ( hasUrl4 ) )
				m_URLs[i++] = url4;
			if ( ( hasUrl5 ) )
				m_URLs[i++] = url5;
		}
		else
			m_URLs = new String[0];
		m_DisableNetworkOnFailure = command.GetBool( STR_DISABLE_NETWORK_ON_FAILURE );
	}

	/**
	 * This constructor takes no redirect URL, page timeout or retry check time, so those fields
	 * stay at "", 5 and 5.
	 */
	public CaptivePortalData( boolean enableCaptivePortalAlert, boolean enableCaptivePortalBypass, boolean enableCaptivePortalUserChoice, String saveLoginInfoQuestion, String saveButtonCaption, String cancelButtonCaption, boolean clearLoginInfoFollowScheduleEnabled, int clearLoginInfoAfterDays, String[] urls, boolean disableNetworkOnFailure )
	{
		m_EnableCaptivePortalAlert = enableCaptivePortalAlert;
		m_EnableCaptivePortalBypass = enableCaptivePortalBypass;
		m_EnableCaptivePortalUserChoice = enableCaptivePortalUserChoice;
		m_SaveLoginInfoQuestion = saveLoginInfoQuestion;
		m_SaveButtonCaption = saveButtonCaption;
		m_CancelButtonCaption = cancelButtonCaption;
		m_ClearLoginInfoFollowScheduleEnabled = clearLoginInfoFollowScheduleEnabled;
		m_ClearLoginInfoAfterDays = clearLoginInfoAfterDays;
		// The caller's array reference is stored directly, so later changes the caller makes to
		// that array show through here.
		m_URLs = urls;
		m_DisableNetworkOnFailure = disableNetworkOnFailure;
	}
}
