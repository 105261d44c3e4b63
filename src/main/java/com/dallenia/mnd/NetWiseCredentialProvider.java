/*
 * Fetches Wi-Fi credentials from a provisioning server on a schedule, stores them encrypted in
 * shared preferences, and reports progress through broadcasts. setAuthenticationData configures
 * the server, proxy, retry limits and timers on the superclass. After that, system intents and a
 * delayed NEXT_RETRIEVING_CREDENTIAL_MSG both reach HandleMessage, which asks
 * CanExecuteCredentialCheck whether a poll is due and the mobile network is up without roaming; if
 * so, it sets the busy flag and calls super.start(). The superclass answers through
 * onCredentialReceive or onCredentialError, which persist results, update the error count and
 * last-poll timestamp in "netwise_preferences", clear the busy flag and schedule the next poll.
 * Repeated authentication failures reported by broadcast force an early re-retrieval against a
 * rewritten server URL, and static helpers read credential nodes from a device-management content
 * provider.
 */
package com.dallenia.mnd;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;

import com.dallenia.crypt.NWDKeyStore;
import com.dallenia.eulastamper.SmartConfigXmlParser;
import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDDBNetworks;
import com.dallenia.nwd.db.MNDTableWISPR;
import com.dallenia.nwd.log.MNDLog;

import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Acts as both provisioner and its own listener: the constructor passes this to
 * registerProvisionerListener, so results of super.start() come back to onCredentialReceive and
 * onCredentialError here. The busy flag, the cached connectivity state and the persisted error
 * count and timestamp are the state that links the message handler, the scheduling check and those
 * callbacks.
 */
public class NetWiseCredentialProvider extends ProvSDK_wrapper implements ProvSDK_wrapper.ProvisionerListenerWrapper
{
	private static final String LOGTAG = "MNDLOG_JAVA_CREDPRVDR";
	/**
	 * Integer argument handed to the reflected getString call in setAuthenticationData when
	 * building the proxy authorization value.
	 */
	private static final int ID_NAI = 2;
	/**
	 * Server URL as configured by policy. CreateModifiedCredentialURL always derives the alternate
	 * URL from this field, so it must keep the configured value and never the modified one.
	 */
	protected String	m_credentialURL;
	protected String	m_proxyURL;
	/**
	 * Type name of the active network, refreshed by IsConnected and by connectivity intents and
	 * sent in the credentials-updated broadcast; IsConnected resets it to empty when nothing is
	 * connected.
	 */
	protected String	m_sConnectedNetwork;
	/**
	 * Used as a modulus by CanExecuteCredentialCheck and onCredentialError: every multiple of this
	 * count of consecutive errors switches to the long delay in
	 * m_TimerAfterMaxRetriesInMillisecond.
	 */
	protected int		m_maximumRetries;
	protected int		m_proxyPort;
	protected String	m_proxyUID;
	protected String	m_proxyPID;
	/**
	 * Minimum gap, in milliseconds, that must pass after a failed retrieval before
	 * CanExecuteCredentialCheck allows the next retry below the max-retry mark.
	 */
	protected int		m_minimumDelayBetweenRetryInMillisecond;
	/**
	 * Long wait in milliseconds after each block of m_maximumRetries failures;
	 * setAuthenticationData also passes it, in seconds, as the HTTP timeout.
	 */
	protected int		m_TimerAfterMaxRetriesInMillisecond;
	/**
	 * Number of recorded authentication failures for one SSID/BSSID at which
	 * ProcessAuthenticationResult forces a new credential retrieval.
	 */
	protected int		m_nAuthenticationMaxRetry;
	/**
	 * Master switch from policy; while false, CanExecuteCredentialCheck returns false and nothing
	 * is polled.
	 */
	protected boolean	m_bcdmaPartnerAuthenticationEnabled;
	protected MessageHandler	m_handler;
	/**
	 * True from just before super.start() until onCredentialReceive or onCredentialError runs.
	 * While it is set, CanExecuteCredentialCheck refuses to start another retrieval and retries in
	 * 15 seconds.
	 */
	protected boolean	m_bIsCredentialParserBusy;
	protected MNDService		m_service;
	protected boolean			m_bUseModifiedCredentialURL;
	protected String			m_credentialModifiedURL;
	/**
	 * Set by SendRetrieveCredentialCommand, so that the callbacks know to broadcast that the
	 * forced retrieval has ended.
	 */
	protected boolean			m_bCredentialRetrievalInProgress;
	/**
	 * SSID and BSSID of the network whose failures triggered the last forced retrieval;
	 * SendRetrieveCredentialCommand records them.
	 */
	protected String			m_LastConnectedSSID;
	protected String			m_LastConnectedBSSID;


	/**
	 * Connectivity as seen by this class for the preferred technology; HandleMessage compares the
	 * cached value against new events to detect transitions.
	 */
	public enum ConnectivityState
	{
		CS_UNKNOWN,
		CS_CONNECTED_NOT_ROAMING,
		CS_CONNECTED_ROAMING,
		CS_DISCONNECTED,
		CS_ERROR1,
		CS_ERROR2
	}
	/**
	 * Starts as CS_UNKNOWN, which HandleMessage treats as not disconnected, so the first
	 * mobile-connect intent does not start a check until IsConnected or a disconnect has set
	 * CS_DISCONNECTED.
	 */
	protected ConnectivityState	m_ConnectivityState = ConnectivityState.CS_UNKNOWN;
	protected MNDDBNetworks		m_DBNetworks;

	/**
	 * Network type that must be active and not roaming before a poll may run; IsConnected compares
	 * NetworkInfo.getType() against it.
	 */
	protected int				m_nPreferredTechnologyForCDMAAuth = ConnectivityManager.TYPE_MOBILE;
	/**
	 * The what code of the self-posted poll message; every post of it here is preceded by
	 * removeMessages or comes from a callback, so normally at most one is pending.
	 */
	protected static final int	NEXT_RETRIEVING_CREDENTIAL_MSG = 100;
	/**
	 * Preference keys in "netwise_preferences" that keep the retry counter and the last poll time
	 * across restarts; RemoveCDMAAuthSharedPreferences and SendRetrieveCredentialCommand delete
	 * them.
	 */
	protected static final String NUM_LAST_CREDENTIAL_RETRIEVAL_ERROR = "numlastcredentialretrievalerror";
	protected static final String LAST_TIMESTAMP_RETRIEVING_CREDENTIAL = "lasttimestampretrievingcredential";
	protected static final String BOINGO_START_CONNECTION_TIME = "boingoStartConnectionTime";
	protected static final String BOINGO_HOTSPOT_SSID = "boingoHotpotSSID";
	/**
	 * Static, so BroadcastCredentialXMLForQEAutomation can read it without an instance;
	 * setAuthenticationData sets it from seconds, e.g. 3600 s gives 3,600,000 ms.
	 */
	public static int			m_credentialPollTimerInMillisecond = 0;
	/**
	 * Consecutive failed retrievals since the last success; static, restored by the constructor
	 * and written through to preferences in both callbacks.
	 */
	public static int			m_numberLastCredentialRetrievalError = 0;
	/**
	 * Default of 1440 * 30 = 43,200 minutes until setAuthenticationData supplies a policy value.
	 */
	protected int				m_nBoingoDataUpdateIntervalInMinutes = 1440 * 30; // 30 days, in minutes
	
	/**
	 * Appended to the credential type's enum name to form preference keys, e.g.
	 * CR_NWD_PEAP_MSCHAPV2_id, CR_NWD_PEAP_MSCHAPV2_pid and CR_NWD_PEAP_MSCHAPV2_pfx.
	 */
	private static final String PREFS_KEY_UID_SUFFIX = "_id";
	private static final String PREFS_KEY_PID_SUFFIX = "_pid";
	private static final String PREFS_KEY_PFX_SUFFIX = "_pfx";
	
	
	/**
	 * One static lock shared by persist, retrieve and remove, so a read never sees a half-written
	 * set of id, password and PFX keys from another instance or thread.
	 */
	private static final Object CREDENTIALS_LOCK = new Object();
	
	/**
	 * Leaves all retry timers and limits at zero until setAuthenticationData runs, so checks made
	 * before that point find the feature disabled.
	 */
	public NetWiseCredentialProvider(MNDService service, Thread.UncaughtExceptionHandler uncaughtHandler)
	{
		super(service.getApplicationContext(), uncaughtHandler);

		MNDLog.v(LOGTAG, "NetWiseCredentialProvider()");
		m_proxyPort = 0;
		
		m_minimumDelayBetweenRetryInMillisecond = 0;
		m_TimerAfterMaxRetriesInMillisecond = 0;
		m_maximumRetries = 0;
		m_nAuthenticationMaxRetry = 0;
		
		m_bcdmaPartnerAuthenticationEnabled = false;
		m_service = service;	
		
		m_bIsCredentialParserBusy = false;	
		m_bUseModifiedCredentialURL = false;
		m_credentialModifiedURL = null;
		m_sConnectedNetwork = "";
		m_LastConnectedSSID = "";
		m_LastConnectedBSSID ="";
		
		m_bCredentialRetrievalInProgress = false;
	 	m_handler = new MessageHandler();
	 	
		// Subscribes the handler to system action intents; HandleMessage's case 0 reads each of
		// those messages' obj as an Intent.
		SystemActionListener.getInstance().registerHandler(m_handler, 0);
		
		int operation_mode = Context.MODE_MULTI_PROCESS;
		SharedPreferences prefs =  service.getSharedPreferences("netwise_preferences", operation_mode);
		// Restores the persisted error count so that retry backoff continues across service
		// restarts instead of starting at zero.
		if(prefs.contains(NUM_LAST_CREDENTIAL_RETRIEVAL_ERROR))
		{
			m_numberLastCredentialRetrievalError = prefs.getInt(NUM_LAST_CREDENTIAL_RETRIEVAL_ERROR, 0);
		}
		
		// First scheduling check runs 15 seconds after construction, giving setAuthenticationData
		// time to enable the feature.
		m_handler.sendEmptyMessageDelayed(NEXT_RETRIEVING_CREDENTIAL_MSG, 15000L);
		 
		registerProvisionerListener(this);
	}

	/**
	 * Copies policy values into fields and pushes server, proxy, proxy authorization, timeout and
	 * device id to the superclass. A null argument only logs, leaving the previous configuration
	 * in place.
	 */
	public void setAuthenticationData(CDMAPartnerWIFIAuthenticationData pAuthenticationData)
	{
		if (pAuthenticationData == null)
		{
			MNDLog.e(LOGTAG, "setAuthenticationData(), pAuthenticationData is null!");
		}
		else
		{
			m_bcdmaPartnerAuthenticationEnabled = pAuthenticationData.m_bEnableCDMAPartnerWIFIAuthentication;
			m_credentialPollTimerInMillisecond = pAuthenticationData.m_nCredentialServerPollingIntervalInSec * 1000;  
			m_nBoingoDataUpdateIntervalInMinutes = pAuthenticationData.m_nBoingoDataUpdateIntervalInMinutes;
			m_credentialURL = pAuthenticationData.m_URL;
			m_proxyURL =  pAuthenticationData.m_sProxyServerURL;
			try
			{
				// On a non-numeric port the exception is printed and m_proxyPort keeps its earlier
				// value, which is 0 on first use.
				m_proxyPort =  Integer.parseInt(pAuthenticationData.m_sProxyServerPort);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

			// ensure that proxy url have portnum in the end.
			if (false == m_proxyURL.contains(":") && null != pAuthenticationData.m_sProxyServerPort 
				&& 0 < pAuthenticationData.m_sProxyServerPort.length())
			{
				m_proxyURL += ":" + pAuthenticationData.m_sProxyServerPort;
			}
			
			m_proxyUID = pAuthenticationData.m_sProxyServerUID;
			m_proxyPID = pAuthenticationData.m_sProxyServerPID;
			// Seconds to milliseconds: a 60 s retry interval becomes 60,000 ms.
			m_minimumDelayBetweenRetryInMillisecond = pAuthenticationData.m_nCredentialRetrievalRetryIntervalInSec* 1000;//millisecond

			m_maximumRetries = pAuthenticationData.m_nMaxCredentialRetrievalRetry ;
			// Minutes to milliseconds: a 30 minute delay becomes 1,800,000 ms.
			m_TimerAfterMaxRetriesInMillisecond = pAuthenticationData.m_nCredentialRetrievalRetryDelayInMinutes * 60000;//millisecond
			m_nAuthenticationMaxRetry = pAuthenticationData.m_nAuthenticationMaxRetry;
			MNDLog.i(LOGTAG, "PS: server: " + m_credentialURL + " proxy: " + m_proxyURL);
			// Sets the configured URL as the server address; a forced retrieval later replaces it
			// with m_credentialModifiedURL.
			super.setServerAddress(m_credentialURL);
			super.setProxyAddress(m_proxyURL);

			SmartConfigXmlParser confParser = SmartConfigXmlParser.getConfigXmlParser(m_service.getApplicationContext());

			boolean useProxyAuth = confParser.itemBoolean("provision_proxy_auth", false);

			if(useProxyAuth) {

				// Builds an HTTP Basic proxy authorization value; only the suffix appended below
				// varies between the two paths.
				StringBuffer proxyAuthValue = new StringBuffer("Basic ");

				try {
					// The properties class is loaded by name at runtime. A missing class,
					// constructor or method, or a failing call, all land in the catch and fall
					// back to the debug value.
					Class<?> mSysProps = Class.forName("com.sprint.internal.SystemProperties");
					//Get the constructor with one argument.
					Object mSystemPropertiesObject = mSysProps.getDeclaredConstructor(Context.class).newInstance(m_service.getApplicationContext());


					Method mSprintGetprop = mSysProps.getMethod("getString", new Class<?>[]{int.class});


					String nai = (String) mSprintGetprop.invoke(mSystemPropertiesObject, ID_NAI);

					// NO_WRAP keeps the encoded value on one line, so no line breaks end up inside
					// the header.
					String naiEncoded = Base64.encodeToString((nai + ":pcs").getBytes(), Base64.NO_WRAP);
					proxyAuthValue.append(naiEncoded);
					super.setProxyAuth(proxyAuthValue.toString());

				} catch(Exception e) {
					MNDLog.e(LOGTAG, "PS: NAI Exception " + e.getLocalizedMessage());
					// If the config has no debug value either, setProxyAuth is not called and the
					// proxy gets no authorization value from this method.
					String debugProxyAuthValue = confParser.itemString("debug_provision_proxy_auth", null);
					if (null != debugProxyAuthValue) {
						String nai = debugProxyAuthValue + ":pcs";
						String naiEncoded = Base64.encodeToString( nai.getBytes(), Base64.NO_WRAP);
						proxyAuthValue.append(naiEncoded);
						super.setProxyAuth(proxyAuthValue.toString());
					}
				}

				// Only the length is logged, so the credential-bearing header never reaches the
				// log.
				MNDLog.e(LOGTAG, "PS: server: proxyAuthValue length = " + proxyAuthValue.length());
			}

			// Timeout in seconds equals the post-max-retry delay: 1,800,000 ms / 1000 = 1800.
			super.setHttpTimeout(m_TimerAfterMaxRetriesInMillisecond / 1000);

			String swversion = "unknown";
			try
			{
				String pkg = m_service.getApplicationContext().getPackageName();
				swversion = m_service.getApplicationContext().getPackageManager().
					getPackageInfo(pkg, 0).versionName;
			} catch (PackageManager.NameNotFoundException ignore) {}

			// Product, manufacturer, model and app versionName joined by ";"; the version falls
			// back to "unknown" when the package lookup fails.
			String deviceInfo = Build.PRODUCT + ";" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + swversion;

			MNDLog.i(LOGTAG, "PS: device ID header = " + deviceInfo);

			super.setHttpDeviceId(deviceInfo);
		}
	}
	/**
	 * Must be set before authentication-result intents arrive, since ProcessAuthenticationResult
	 * dereferences m_DBNetworks.
	 */
	public void setDBNetworks(MNDDBNetworks pDBNetworks)
	{
		m_DBNetworks = pDBNetworks;
	}
	/**
	 * Maps the numeric code to its enum and description, then broadcasts both with a fixed source
	 * of 1 and the current network type name.
	 */
	private void Raise_NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED_Intent(int code)
	{
		NetWiseConstants.CredentialServerErorCode enumVal = NetWiseConstants.CredentialServerErorCode.GetEnumType(code);
		String errordesc = NetWiseConstants.CredentialServerErorCode.GetDescription(enumVal);
		int nSource = 1;
		Intent intent = new Intent();
		intent.setAction("com.dallenia.netwise.NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED");
		intent.putExtra("errorcode", code);
		intent.putExtra("errorstring", errordesc);
		intent.putExtra("source", nSource);
		intent.putExtra("connectedtechnology", m_sConnectedNetwork);
		MNDLog.v(LOGTAG, "[CDMA_Auth] Raise_NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED_Intent KEY_ERROR_CODE:" + code
				+ ",KEY_ERROR_DESC:" + errordesc + ",KEY_SOURCE:" + nSource);
		UtilityFuncs.SendBroadcast(m_service, intent);

	}
	
	/**
	 * Decides whether a poll may start now and, when it may not, often re-posts the poll message
	 * for the time left. Busy and disabled states are checked first; then a missing timestamp, a
	 * clean history, a max-retry block or a normal retry select which delay applies. Each true
	 * result also requires IsConnected to report the preferred network as connected and not
	 * roaming.
	 */
	public Boolean CanExecuteCredentialCheck()
	{
		Boolean bret = Boolean.valueOf(false);
		if(m_bIsCredentialParserBusy == true)
		{
			MNDLog.v(LOGTAG, "@mnd7019 CredentialParser busy");
			// Replaces any pending poll with one 15 seconds out, so the check is simply retried
			// after the current retrieval finishes.
			m_handler.removeMessages(NEXT_RETRIEVING_CREDENTIAL_MSG);
			m_handler.sendEmptyMessageDelayed(NEXT_RETRIEVING_CREDENTIAL_MSG, 1000*15);
		}
		else if(m_bcdmaPartnerAuthenticationEnabled == false)
		{
			MNDLog.v(LOGTAG, "[CDMA_Auth] -Skipping DoCredentialCheck as CDMA feature is disabled in Policy");
		}
		else
		{
			// Clears the pending poll before deciding; each branch below that waits posts its own
			// replacement.
			m_handler.removeMessages(NEXT_RETRIEVING_CREDENTIAL_MSG);
			
			//check to see if there was an event in past credentialPollTimer
			long lastpollTime = m_service.getSharedPreferences("netwise_preferences",Context.MODE_MULTI_PROCESS).getLong(LAST_TIMESTAMP_RETRIEVING_CREDENTIAL,0);
			if(lastpollTime < 0)
			{
				MNDLog.v(LOGTAG, "[CDMA_Auth] - ROLLOVER warning!! lastpollTime==" + lastpollTime);
			}
			// Zero means no recorded poll, either first run or cleared by
			// SendRetrieveCredentialCommand, so only connectivity is required.
			if(lastpollTime == 0)
			{
				MNDLog.v(LOGTAG, "[CDMA_Auth] - DoCredentialCheck() lastpollTime==" + lastpollTime);
				if(IsConnected(m_nPreferredTechnologyForCDMAAuth) == ConnectivityState.CS_CONNECTED_NOT_ROAMING)
				{
					bret = Boolean.valueOf(true);
				}
				else
				{
					MNDLog.v(LOGTAG, "IsConnected(WWAN) returned " + m_ConnectivityState);
				}
			}
			else
			{
				long currentTime = Calendar.getInstance().getTimeInMillis();
				// Absolute value, so a clock set back still produces a positive gap.
				long elapsedTime = Math.abs(currentTime - lastpollTime);
				if(elapsedTime < 0)
				{
					MNDLog.v(LOGTAG, "[CDMA_Auth] - ROLLOVER warning!! elapsedTime==" + elapsedTime);
				}
				//check if this is a retry scenario
				if (m_numberLastCredentialRetrievalError == 0)
				{
					// With a 3,600,000 ms interval and 600,000 ms elapsed, the next check is
					// posted 3,000,000 ms later and this call returns false.
					if (elapsedTime < m_credentialPollTimerInMillisecond)
					{
						long remainingduration = m_credentialPollTimerInMillisecond - elapsedTime;
						MNDLog.v(LOGTAG, "[CDMA_Auth] - Posting  NEXT_RETRIEVING_CREDENTIAL_MSG for remaining time:" + remainingduration);
						m_handler.sendEmptyMessageDelayed(NEXT_RETRIEVING_CREDENTIAL_MSG, remainingduration);
					}
					else
					{
						MNDLog.v(LOGTAG, "[CDMA_Auth] - CanExecuteCredentialCheck() lastpollTime=" + lastpollTime);
						if (IsConnected(m_nPreferredTechnologyForCDMAAuth) == ConnectivityState.CS_CONNECTED_NOT_ROAMING)
						{
							bret = Boolean.valueOf(true);
						}
						else
						{
							MNDLog.v(LOGTAG, "IsConnected(WWAN) returned " + m_ConnectivityState);
						}
					}
				}
				else if (m_numberLastCredentialRetrievalError % m_maximumRetries == 0)
				{
					// Reached when the error count is a multiple of m_maximumRetries, e.g. the 3rd
					// or 6th failure with a limit of 3, so the long delay applies.
					MNDLog.v(LOGTAG, "[CDMA_Auth] - MAX Retry reached, currentTime=" + currentTime 
							+ " lastpollTime=" + lastpollTime);				
					if(elapsedTime < m_TimerAfterMaxRetriesInMillisecond)
					{
						long remainingduration = m_TimerAfterMaxRetriesInMillisecond - elapsedTime;
						MNDLog.v(LOGTAG, "[CDMA_Auth] - Posting  NEXT_RETRIEVING_CREDENTIAL_MSG for remaining time:" + remainingduration);
						m_handler.sendEmptyMessageDelayed(NEXT_RETRIEVING_CREDENTIAL_MSG, remainingduration);
					}
					else
					{
						if(IsConnected(m_nPreferredTechnologyForCDMAAuth) == ConnectivityState.CS_CONNECTED_NOT_ROAMING)
						{
							bret = Boolean.valueOf(true);
						}
						else
						{
							MNDLog.v(LOGTAG, "IsConnected(WWAN) returned " + m_ConnectivityState);
						}
					}
				}
				else if (elapsedTime > m_minimumDelayBetweenRetryInMillisecond)
				{
					// Below the max-retry mark a retry needs only that the minimum gap has passed.
					// When it has not, no message is posted, so the next attempt waits for a
					// system event to call this method again.
					MNDLog.v(LOGTAG, "[CDMA_Auth] - Retry number=" + m_numberLastCredentialRetrievalError);
					if(IsConnected(m_nPreferredTechnologyForCDMAAuth) == ConnectivityState.CS_CONNECTED_NOT_ROAMING)
					{
						bret = Boolean.valueOf(true);
					}
					else
					{
						MNDLog.v(LOGTAG, "IsConnected(WWAN) returned " + m_ConnectivityState);
					}
				}
			}
		}
		return bret;
	}
	
	/**
	 * Also updates m_ConnectivityState and m_sConnectedNetwork as side effects. A connected
	 * network of another type returns CS_DISCONNECTED, because only the given technology counts.
	 */
	public ConnectivityState IsConnected(int technology)
	{
		m_sConnectedNetwork = "";
		
		NetworkInfo ni = UtilityFuncs.GetActiveNetworkInfo(m_service);
		if ((ni != null) && (ni.isConnected()))
		{
			m_sConnectedNetwork = ni.getTypeName();
			
			// Roaming is checked only for the requested type; a non-roaming connection is the one
			// state that lets a poll run.
			if (ni.getType() == technology) 
				{
					if (ni.isRoaming()== false) 
					{
						m_ConnectivityState = ConnectivityState.CS_CONNECTED_NOT_ROAMING;
					} 
					else 
					{
						m_ConnectivityState = ConnectivityState.CS_CONNECTED_ROAMING;
					}
				}
				else
				{
					m_ConnectivityState = ConnectivityState.CS_DISCONNECTED;
				}
		} 
		else 
		{
			// no active network connection
			m_ConnectivityState = ConnectivityState.CS_DISCONNECTED;
		}

		return m_ConnectivityState;
	}	
	
	/**
	 * Created with the default constructor, so messages run on the looper of the thread that built
	 * this provider; HandleMessage and the scheduling fields are therefore used from that thread.
	 */
	class MessageHandler extends android.os.Handler {
		@Override
		public void handleMessage(Message msg) 
		{
			HandleMessage(msg);
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Dispatches system action intents (what 0) and the poll message. Every path that starts a
	 * retrieval sets m_bIsCredentialParserBusy before super.start(), so a second trigger arriving
	 * meanwhile is deferred by CanExecuteCredentialCheck.
	 */
	public void HandleMessage(Message msg)
	{
		switch(msg.what) 
		{
		case 0: // system action intent
		{
			Intent intent = (Intent)msg.obj;
			// Reacts only to a transition: the preferred network becoming active while the cached
			// state is CS_DISCONNECTED. Another connectivity intent while already connected does
			// nothing.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				NetworkInfo ni = UtilityFuncs.GetActiveNetworkInfo(m_service);
				if ((ni != null) && (ni.isConnected())){
					m_sConnectedNetwork = ni.getTypeName();
					if(ni.getType() == m_nPreferredTechnologyForCDMAAuth)
					{
						// Ignoring events when the state is already connected or roaming keeps
						// repeated connectivity intents from starting duplicate checks.
						if(m_ConnectivityState == ConnectivityState.CS_DISCONNECTED)
						{
							if (ni.isRoaming() == false){
								MNDLog.v(LOGTAG, "[CDMA_Auth] handling - WWAN CONNECTED NOT ROAMING event");
								m_ConnectivityState = ConnectivityState.CS_CONNECTED_NOT_ROAMING;
								if(CanExecuteCredentialCheck().booleanValue())
								{
									m_bIsCredentialParserBusy = true;
									super.start();
								}
							} else{
								m_ConnectivityState = ConnectivityState.CS_CONNECTED_ROAMING;
							}
						}					
					} else{
						// other network type
						if(m_ConnectivityState != ConnectivityState.CS_DISCONNECTED){
							// Any other active network type counts as a disconnect of the
							// preferred one, so returning to mobile later is seen as a fresh
							// transition.
							MNDLog.v(LOGTAG, "handling - WWAN DISCONNECTED event");
							m_ConnectivityState = ConnectivityState.CS_DISCONNECTED;
						}
					}
				}
				else
				{
					if(m_ConnectivityState != ConnectivityState.CS_DISCONNECTED)
					{
						MNDLog.v(LOGTAG, "handling - WWAN DISCONNECTED event");
						m_ConnectivityState = ConnectivityState.CS_DISCONNECTED;
					}
				}

			}
			else if (intent.getAction().equals("com.dallenia.netwise.SERVICE_STATE_CHANGED"))
			{
				MNDLog.v(LOGTAG, "[CDMA_Auth] - handling NetWiseConstants.NOTIFY_SERVICE_STATE_CHANGED");
				// The extra is -1 for unknown, 0 for not roaming and 1 for roaming; only a change
				// to 0 from the cached roaming state triggers a check.
				int nIsCurrentlyRoaming = intent.getIntExtra("com.dallenia.netwise.extra.IS_WWAN_ROAMING", -1);//INT -1:unknwon, 0 = not roaming, 1 = roaming
				// m_ConnectivityState is not set here; CanExecuteCredentialCheck refreshes it
				// through IsConnected when it reaches a connectivity test.
				if((nIsCurrentlyRoaming == 0) && (m_ConnectivityState == ConnectivityState.CS_CONNECTED_ROAMING))
				{
					if(CanExecuteCredentialCheck().booleanValue())
					{
						m_bIsCredentialParserBusy = true;
						super.start();
					}
					
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED)||
					intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
					intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
			{
				// A clock change can alter the elapsed time since the last poll, so the schedule
				// is re-evaluated right away.
				MNDLog.v(LOGTAG, "[CDMA_Auth] handling - DATE/TIME/TIMEZONE CHANGED");
				if(CanExecuteCredentialCheck().booleanValue())
				{
					m_bIsCredentialParserBusy = true;
					super.start();
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
			{
				MNDLog.v(LOGTAG, "[CDMA_Auth] - handling ACTION_USER_PRESENT");
				if(CanExecuteCredentialCheck().booleanValue())
				{
					m_bIsCredentialParserBusy = true;
					super.start();
				}
			}
			else if(intent.getAction().equals("com.dallenia.netwise.NOTIFY_BOINGO_SESSION_MAXED_OUT"))
			{
				MNDLog.v(LOGTAG, "[CDMA_Auth] - handling NOTIFY_BOINGO_SESSION_MAXED_OUT");				
				// Forces a new retrieval for the partner credential type, with the flag true, for
				// the reported network.
				String ssid = intent.getStringExtra("com.dallenia.netwise.extra.SSID");
				String bssid = intent.getStringExtra("com.dallenia.netwise.extra.BSSID");
				SendRetrieveCredentialCommand(true, ssid, bssid);
			}
			else if (intent.getAction().equals("com.dallenia.netwise.NOTIFY_AUTHENTICATION_ATTEMPT_RESULT"))
			{
				MNDLog.v(LOGTAG, "[CDMA_Auth] - handling NOTIFY_AUTHENTICATION_ATTEMPT_RESULT");
				// Both flags default to false, so an intent without extras is handled as a
				// successful non-partner attempt and resets that network's fail count.
				boolean isBoingo = intent.getBooleanExtra("boingo", false);
				boolean isFailedAttempt = intent.getBooleanExtra("authattemptfailed", false);
				String ssid = intent.getStringExtra("com.dallenia.netwise.extra.SSID");
				String bssid = intent.getStringExtra("com.dallenia.netwise.extra.BSSID");
				ProcessAuthenticationResult(isBoingo, isFailedAttempt, ssid, bssid);
			}
		}
		break;
		// Self-posted timer from the constructor, the callbacks, CanExecuteCredentialCheck or
		// SendRetrieveCredentialCommand.
		case NEXT_RETRIEVING_CREDENTIAL_MSG:
		{
			MNDLog.v(LOGTAG, "[CDMA_Auth] handling - NetWiseCredentialProvider.NEXT_RETRIEVING_CREDENTIAL_MSG");
			if(CanExecuteCredentialCheck().booleanValue())
			{
				m_bIsCredentialParserBusy = true;
				
				super.start();
				
			}
			
		}
		break;
		}
		
	}
	
	
	/**
	 * Static test hook that does nothing unless the service enables automation broadcasts. It
	 * sends the credential XML, or "<xml></xml>" when null, with the error code and the next
	 * expected poll time.
	 */
	public static void BroadcastCredentialXMLForQEAutomation(MNDService service, String sCredentialXml, int errorcode)
	{
		if(service.m_bCDMAAutomationBroadcastEnabled == true)
		{
			MNDLog.v(LOGTAG, "[CDMA_Auth] - BroadcastCredentialXMLForCDMAAuthAutomation()...");
			String sCDMAAuthXml = "<xml></xml>";
			if(sCredentialXml != null)
			{
				sCDMAAuthXml = sCredentialXml;
			}
			
			String sNextPollMsg = "";
			// After any error the next poll depends on events, so a placeholder text is sent
			// instead of a computed time.
			if(m_numberLastCredentialRetrievalError != 0)
			{
				sNextPollMsg = "0000-00-00 00:00:00.000 (next poll time is event driven, since last retrieval was Error!)";
			}
			else
			{
				Calendar nextPollDateTime = Calendar.getInstance();
				// Next poll is now plus the poll interval, e.g. 10:00:00.000 plus 3,600,000 ms
				// gives 11:00:00.000 in the local zone.
				nextPollDateTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis() + m_credentialPollTimerInMillisecond);
				Format formatterDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
				sNextPollMsg = formatterDate.format(nextPollDateTime.getTime()); 
				
			}
			
			Intent intent = new Intent();
			// An explicit component limits delivery to that one receiver class.
			intent.setComponent(new ComponentName("com.dallenia.mnd.Automation", "com.dallenia.mnd.Automation.BroadcastHandler"));
			intent.setAction("BROADCAST_CDMA_AUTH_CREDENTIAL_XML");
			intent.putExtra("credential_xml",sCDMAAuthXml);
			intent.putExtra("error_code", errorcode);
			intent.putExtra("next_credential_poll_time", sNextPollMsg);
			intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
	
			// the xml may hold credentials, so only its length is logged
			MNDLog.v(LOGTAG, "[CDMA_Auth] - BroadcastCredentialXMLForAutomation(BROADCAST_CDMA_AUTH_CREDENTIAL_XML) CREDENTIAL_XML length=" 
					+ sCDMAAuthXml.length() + ", ERROR_CODE="+ errorcode +", NEXT_CREDENTIAL_POLL=" + sNextPollMsg);
			
			UtilityFuncs.SendBroadcast(service, intent);
		}
	}
	
	/**
	 * Wipes the retry counter, poll timestamp and two related keys, then removes both stored
	 * credential sets. The static m_numberLastCredentialRetrievalError is not touched here, only
	 * its persisted copy.
	 */
	public void RemoveCDMAAuthSharedPreferences()
	{
		MNDLog.v(LOGTAG, "[CDMA_Auth] - RemoveCDMAAuthSharedPreferences()...");
		
		int operation_mode = Context.MODE_MULTI_PROCESS;
		SharedPreferences prefs =  m_service.getSharedPreferences("netwise_preferences", operation_mode);
		SharedPreferences.Editor editor = prefs.edit();
	 	
		if(prefs.contains(NUM_LAST_CREDENTIAL_RETRIEVAL_ERROR)) editor.remove(NUM_LAST_CREDENTIAL_RETRIEVAL_ERROR);
		if(prefs.contains(LAST_TIMESTAMP_RETRIEVING_CREDENTIAL)) editor.remove(LAST_TIMESTAMP_RETRIEVING_CREDENTIAL);
		if(prefs.contains(BOINGO_START_CONNECTION_TIME)) editor.remove(BOINGO_START_CONNECTION_TIME);
		if(prefs.contains(BOINGO_HOTSPOT_SSID)) editor.remove(BOINGO_HOTSPOT_SSID);
		editor.commit();
		// SSID is null because these two types are stored in preferences, where
		// RemoveUserCredential ignores it.
		RemoveUserCredential(NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2, null);
		RemoveUserCredential(NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO, null);

	}
	
	/**
	 * Builds a node URI, queries it with the selection "recursive" and returns column 0 of the row
	 * read last, or "" when there is no node, no service, no cursor or only null values. It writes
	 * the shared static POPULATED_BASE_URI and resets it, so concurrent callers would see each
	 * other's paths.
	 */
	public static String GetConnMoNodeValue(String sWISPrNapId, String sWISPrVendorId, String Node,MNDService service)
	{
		String NodeValue = ""; 
		String target_package = "Not Avilable";

		String TAG = "MNDLOG_JAVA_ConnMo_Tracking";
		MNDLog.i(TAG, "GetConnMoNodeValue  ENTER. Node:"+Node);
		SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
		if(null != appState){ 
			// With no application instance the name stays at its placeholder, which is logged but
			// not used further here.
			target_package =  appState.getString("dm_package_name"); 
		} 
		if(target_package.isEmpty()){
			 MNDLog.e(TAG, "GetConnMoNodeValue :dm_package_name:"+target_package); 
		}else{
			 MNDLog.i(TAG, "GetConnMoNodeValue :dm_package_name:"+target_package);
		}
		// Cleared first so a missing Node leaves it empty rather than holding a previous caller's
		// path.
		DataUsageForEMCS.POPULATED_BASE_URI = ""; 
		
		if(Node != null && !Node.isEmpty()){
		 DataUsageForEMCS.POPULATED_BASE_URI = DataUsageForEMCS.PrepareContentProviderNodePath(sWISPrNapId,sWISPrVendorId,Node);
		}else{
			NodeValue = "";
			MNDLog.e(TAG, "GetConnMoNodeValue. Node == null || Node.isEmpty()");
		}
		 Cursor cursor = null;
		 if(service != null)
		 {
			 MNDLog.i(TAG, "GetConnMoNodeValue. Executing service.getContentResolver().query(Uri.parse(DataUsageForEMCS.POPULATED_BASE_URI). " +
				 		"POPULATED_BASE_URI:"+DataUsageForEMCS.POPULATED_BASE_URI);
			// Column 0 holds the node value and column 1 the node URI, as read in the loop below.
			cursor =  service.getContentResolver().query(Uri.parse(DataUsageForEMCS.POPULATED_BASE_URI), null,"recursive",null,null);
			// Reset right after the query so later callers start from an empty path.
			DataUsageForEMCS.POPULATED_BASE_URI = ""; 
		 }
			

	    if(cursor != null){
	    	 try{
	                cursor.moveToFirst();  // data is cached; moveToFirst required to move "cursor index"
	                
	                // move through all tree nodes..
	                while(!cursor.isAfterLast()) {
	                 
	                String uri = cursor.getString(1);  // node uri
	                // Overwritten on each row, so after the loop this holds the last row's value;
	                // a null value becomes "" so the final length log cannot fail.
	                NodeValue = cursor.getString(0);   // node value
	                if(uri == null){
	                	MNDLog.e(TAG, "GetConnMoNodeValue:uri:null");
	                }
	                if(NodeValue == null){
	                	NodeValue = "";
	                	MNDLog.e(TAG, "GetConnMoNodeValue:NodeValue:null");
	                }
	                
	                if((uri != null) && (NodeValue != null)){
	                	// the value may be a credential, so only its length is logged
	                	MNDLog.i(TAG, "GetConnMoNodeValue NodeValue length:"+NodeValue.length()+" uri:"+uri);
	                }
	                cursor.moveToNext();
	                }
	            }catch(Exception ex){
	            	 MNDLog.e(TAG, "GetConnMoNodeValue . Exception ex:"+ex.getMessage());
	            }finally{
	                // Closed in finally so an exception while reading rows still releases the
	                // cursor.
	                cursor.close();
	            }
	        }else{
	        	 MNDLog.e(TAG, "GetConnMoNodeValue . cursor null");
	        }
	    MNDLog.i(TAG, "GetConnMoNodeValue  EXIT. For Node:"+Node+", NodeValue length:"+NodeValue.length());  
		return NodeValue;
	}
	
	/**
	 * Dumps every row of the node, or of the base path when Node is empty, as pipe-separated text
	 * into the log. Column 0 is logged only as its length because it may be a credential; the
	 * returned flag is not set anywhere in the method.
	 */
	public static boolean PrintConnMoTreeStructure(String sWISPrNapId, String sWISPrVendorId, String Node, MNDService service)
	{
		boolean bRetVal = false;
		String TAG = "MNDLOG_JAVA_ConnMo_Tracking";
		MNDLog.i(TAG, "PrintConnMoTreeStructure  ENTER. Node:"+Node);
		String target_package = "Not Available";
		SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
		if(null != appState)
		{
			target_package =  appState.getString("dm_package_name"); 
		}
		MNDLog.i(TAG, "PrintConnMoTreeStructure :dm_package_name:"+target_package); 
	
		
		DataUsageForEMCS.POPULATED_BASE_URI = "";
		// A named node uses the node path; otherwise the base path for the given NAP and vendor
		// ids is dumped.
		if(Node != null && !Node.isEmpty())
		{ 
			MNDLog.i(TAG, "PrintConnMoTreeStructure:Executing DataUsageForEMCS.PrepareContentProviderNodePath");
			DataUsageForEMCS.POPULATED_BASE_URI = DataUsageForEMCS.PrepareContentProviderNodePath(sWISPrNapId,sWISPrVendorId,Node);
		}
		else
		{ 
			MNDLog.i(TAG, "PrintConnMoTreeStructure:Executing DataUsageForEMCS.PrepareContentProviderPathForDalleNia");
			DataUsageForEMCS.POPULATED_BASE_URI = DataUsageForEMCS.PrepareContentProviderPathForDalleNia(sWISPrNapId,sWISPrVendorId);
		}

		Cursor cursor = null;
		
		if(service != null)
		 {
			 MNDLog.i(TAG, "PrintConnMoTreeStructure. Executing service.getContentResolver().query(Uri.parse(DataUsageForEMCS.POPULATED_BASE_URI) "); 
			cursor =  service.getContentResolver().query(Uri.parse(DataUsageForEMCS.POPULATED_BASE_URI), null,"recursive",null,null);
		 }
						
		StringBuilder stringBuilder = new StringBuilder();
	    if(cursor != null)
	    {
	    	int CurrentCol = -1;
	    	int CurrentRow = -1;
	    	 try
	    	 { 
	    		 try
	    		 {
	    			CurrentCol = -1;
	    	    	MNDLog.i(TAG, "PrintConnMoTreeStructure Moving to First Row. Executing moveToFirst()");
	                cursor.moveToFirst();  // data is cached; moveToFirst required to move "cursor index"
	                // Rows are walked by count and moveToNext; the cursor is positioned by the
	                // moveToFirst call above before the first read.
	                for(int rowIndex = 0; rowIndex < cursor.getCount(); rowIndex++)
	                {
	                	CurrentRow = rowIndex;
		                for(int col = 0; col < cursor.getColumnNames().length; col++)
		                {
		                	CurrentCol = col;
		                	String ColumnName = cursor.getString(col); 
		                	// column 0 holds the node value, which may be a credential, so only its length is logged
		                	if (col == 0 && ColumnName != null) ColumnName = "length " + ColumnName.length();
		                	MNDLog.i(TAG, "PrintConnMoTreeStructure Row:"+rowIndex+" Column:"+col+" Value:"+ColumnName);
		                	// Each cell ends with "|" and each row with a newline, e.g. "length
		                	// 8|./a/b|" for one two-column row.
		                	stringBuilder.append(ColumnName+"|");
		                }
		                stringBuilder.append("\n");
		                MNDLog.i(TAG, "PrintConnMoTreeStructure Moving to Next Row. Executing moveToNext()");
		                cursor.moveToNext();
	                }
	    		   
	    		 }
	    		 catch(Exception ex){
	    			// The row and column indexes show where reading stopped, since the inner catch
	    			// ends the whole walk.
	    			MNDLog.i(TAG, "PrintConnMoTreeStructure Throws Exception :"+ex.getMessage()+" @ row index:"+CurrentRow+" @ col index:"+CurrentCol);
	             }
	    	 }
	    	 finally {
	    		 	 MNDLog.i(TAG, "PrintConnMoTreeStructure Closing Cursor");                
	                cursor.close();
	        }
	    }else{
	    	 MNDLog.e(TAG, "PrintConnMoTreeStructure . cursor null");
	    }
	    MNDLog.i(TAG, "PrintConnMoTreeStructure EXIT. ConnMO as text:"+stringBuilder.toString());
		return bRetVal;
	}
	/**
	 * Reads Password and UserIdentity nodes into uc and returns true when the result is not empty.
	 * It also points the static package name and root node at the configured device-management
	 * package before the lookups run.
	 */
	public  boolean RetrieveWISPrCredentialFromConnMO(String sWISPrNapId, String sWISPrVendorId, UserCredentials uc)
	{
		boolean bRetVal = false;
		String TAG = "MNDLOG_JAVA_ConnMo_Tracking";
		MNDLog.i(TAG, "RetrieveWISPrCredentialFromConnMO ENTER");
		String target_package = "Not Avilable";
		{
			SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
			if(null != appState)
			{
				target_package =  appState.getString("dm_package_name"); 
				if(target_package !=null && target_package.length() > 0)
				{
					// Only a non-empty package name replaces the defaults, which
					// GetConnMoNodeValue then uses for every path it builds.
					DataUsageForEMCS.DM_CLIENT_PACKAGE_NAME = target_package;
					DataUsageForEMCS.ROOT_NODE = "content://"+DataUsageForEMCS.DM_CLIENT_PACKAGE_NAME+".tree";
				}
			} 
			MNDLog.i(TAG, "RetrieveWISPrCredentialFromConnMO:DataUsageForEMCS.DM_CLIENT_PACKAGE_NAME:"+target_package);
			DataUsageForEMCS.POPULATED_BASE_URI = "";

			DataUsageForEMCS.POPULATED_BASE_URI = DataUsageForEMCS.PrepareContentProviderPathForDalleNia(sWISPrNapId,sWISPrVendorId);

			boolean bUserCredentialsCreatedLocally = false;//If UC is passed, then do not destroy password within this function
			if(uc == null)
			{
				bUserCredentialsCreatedLocally = true;
				uc = new UserCredentials();
			}

			// Password is read first; each call issues its own content-provider query against
			// m_service.
			uc.setPassword(GetConnMoNodeValue(sWISPrNapId,sWISPrVendorId, "Password", m_service));
			uc.setUserID(GetConnMoNodeValue(sWISPrNapId,sWISPrVendorId, "UserIdentity", m_service));

			if(!uc.isCredentialEmpty())
			{
				bRetVal = true;
			}
			// A locally created object is only used for the emptiness test, so its password is
			// cleared before return and the caller gets just the boolean.
			if(bUserCredentialsCreatedLocally == true)
			{
				uc.clearPassword();
			}
		}
		return bRetVal;
	}
	/**
	 * Preference-backed types return true even if nothing was stored. CR_NWD_WISPR deletes by SSID
	 * from the database and returns false on a null SSID or a failed delete; other types do
	 * nothing and return true.
	 */
	public boolean RemoveUserCredential(NetWiseConstants.CredentialType cr_type, String SSID)
	{
		synchronized(CREDENTIALS_LOCK) 
		{
			boolean bRetVal = true;
			MNDLog.v(LOGTAG, "RemoveUserCredential. Handling Request for " + cr_type.name());
			
			int operation_mode = Context.MODE_MULTI_PROCESS;
			SharedPreferences prefs =  m_service.getSharedPreferences("netwise_preferences", operation_mode);
			
			// Same key scheme as persistUserCredentials, so removal clears exactly the three
			// entries it wrote.
			String user_id_key = cr_type.name() + PREFS_KEY_UID_SUFFIX;
			String user_pid_key = cr_type.name() + PREFS_KEY_PID_SUFFIX;
			String user_pfx_key = cr_type.name() + PREFS_KEY_PFX_SUFFIX;
			switch (cr_type) 
			{
				case CR_SPRINT_PEAP_MSCHAPV2: 
				case CR_NWD_PEAP_MSCHAPV2:
				case CR_SPRINT_PARTNER_BOINGO:
				case CR_POST_WIFI_CREDENTIALS_API:
				{
					// A key counts as present only if it holds a non-empty string; all three are
					// then removed in one commit.
					String userID = prefs.getString(user_id_key, "");
					String Pid = prefs.getString(user_pid_key, "");
					String UserPFX = prefs.getString(user_pfx_key, "");
					SharedPreferences.Editor editor = prefs.edit();
					if (!userID.isEmpty())
						editor.remove(user_id_key);
					if (!Pid.isEmpty())
						editor.remove(user_pid_key);
					if (! UserPFX.isEmpty())
						editor.remove(user_pfx_key);
					editor.commit();
				}
				break;

				case CR_NWD_WISPR:
				{
					if (SSID != null)
					{
						MNDTableWISPR tw = new MNDTableWISPR(m_service.getApplicationContext());
						bRetVal = tw.deleteWISPRUserCredential(SSID);
						if (bRetVal == false) 
						{
							MNDLog.e(LOGTAG, "tw.deleteWISPRUserCredential() Failed");
						}
					}
					else
					{
						bRetVal = false;
					}
				} 
				break;
				default:
				   break;
				}
			return bRetVal;
		} // end of synchronized block
	}
	
	// The key that persistUserCredentials encrypts a stored password under and retrieveUserCredentials
	// decrypts it with: the device id, or the app's Android ID where the device id can't be read.
	private String getPasswordKey()
	{
		String deviceId = null;
		// The device id is used only when the phone-state permission is granted; otherwise, or if
		// it reads as null, the Android ID is used.
		if (UtilityFuncs.getInstance(m_service.getApplicationContext()).isPermissionGranted(Manifest.permission.READ_PHONE_STATE))
		{
			deviceId = UtilityFuncs.ReadPhoneState(m_service, "getDeviceId");
		}
		// Stored passwords decrypt only if this resolves to the same value at read time as at
		// write time.
		return deviceId != null ? deviceId : Settings.Secure.getString(m_service.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Encrypts the values in uc, so the caller's object holds the encrypted values afterwards,
	 * then writes id, password and PFX under the type's three keys. Only
	 * CR_POST_WIFI_CREDENTIALS_API triggers the updated broadcast.
	 */
	public void persistUserCredentials(UserCredentials uc)
	{
		synchronized(CREDENTIALS_LOCK) 
		{
			
			NetWiseConstants.CredentialType thisCredentialType = uc.getCredentialType();
			MNDLog.v(LOGTAG, "persistUserCredentials(), Handling Request for " + thisCredentialType.name() +
					" pUseAndroidKeyStoreIfAvailable = " + m_service.shouldAndroidKeyStoreBeUsed());

		    //Update the type of encryption technique based on the credential type
			if(thisCredentialType == NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API)
			{
				// The keystore type encrypts both id and password under separate aliases;
				// retrieveUserCredentials must use the same aliases.
				NWDKeyStore thisKeyStore = NWDKeyStore.getInstance(m_service.shouldAndroidKeyStoreBeUsed());

				uc.setUserID(thisKeyStore.encryptValue(uc.getUserID(), "key.alias.uid"));
				uc.setPassword(thisKeyStore.encryptValue(uc.getPassword(), "key.alias.pid"));
			}
			else if (thisCredentialType != NetWiseConstants.CredentialType.CR_NWD_WISPR_CONNMO) 
			{
				// Types other than the keystore type and CR_NWD_WISPR_CONNMO encrypt only the
				// password with encryptV2; their user id is stored as given.
				uc.setPassword(AESEncryptDecrypt.encryptV2(uc.getPassword(), getPasswordKey()));
			}
			int operation_mode = Context.MODE_MULTI_PROCESS;
			SharedPreferences prefs =  m_service.getSharedPreferences("netwise_preferences", operation_mode);
			// Keys are the enum name plus a suffix, so types cannot collide in the shared
			// preferences file.
			String prefs_user_uid_key = thisCredentialType.name() + PREFS_KEY_UID_SUFFIX;
			String prefs_user_pid_key = thisCredentialType.name() + PREFS_KEY_PID_SUFFIX;
			String prefs_user_pfx_key = thisCredentialType.name() + PREFS_KEY_PFX_SUFFIX;
			
			
			SharedPreferences.Editor editor = prefs.edit();
			
					
			// putString with a null value removes that key on commit, so a null PFX leaves no _pfx
			// entry.
			editor.putString(prefs_user_uid_key,	uc.getUserID());
			editor.putString(prefs_user_pid_key, 	uc.getPassword());
			editor.putString(prefs_user_pfx_key, 	uc.getBase64UserPFX());
			editor.commit();	
			
			MNDLog.v(LOGTAG, "[POST_WIFI_CREDENTIALS] persistUserCredentials(),  updating prefs_user_id_key:" + 
					prefs_user_uid_key + " and prefs_user_pwd_key:" + prefs_user_pid_key + " with encrypted values");
			
			// The broadcast follows the commit, so receivers can read the new values at once.
			if(thisCredentialType == NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API)
			{
				Intent intent = new Intent("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_UPDATED");
				
				MNDLog.v(LOGTAG, "[POST_WIFI_CREDENTIALS] NOTIFY_POST_WIFI_CREDENTIALS_UPDATED intent");
				
				UtilityFuncs.SendBroadcast(m_service, intent);
			}
			
		} // end of synchronized block
		
	}
	
	/**
	 * Returns decrypted credentials for the PEAP, partner and keystore types. It returns null for
	 * any other type, a null service or an exception during reading or decryption.
	 */
	public UserCredentials retrieveUserCredentials(NetWiseConstants.CredentialType cr_type)
	{

		synchronized(CREDENTIALS_LOCK) 
		{
		
			MNDLog.v(LOGTAG, "RetrieveUserCredentials(), Handling Request for " + cr_type.name());
			UserCredentials retValue = null;
			if(m_service == null)
			{
				MNDLog.e(LOGTAG, "m_service is null");
			}
			else
			{
				try
				{
					int operation_mode = Context.MODE_MULTI_PROCESS;
					SharedPreferences prefs =  m_service.getSharedPreferences("netwise_preferences", operation_mode);
					String prefs_key_user_id = cr_type.name() + PREFS_KEY_UID_SUFFIX;
					String prefs_key_user_pwd = cr_type.name() + PREFS_KEY_PID_SUFFIX;
					String prefs_key_base64_user_pfx = cr_type.name() + PREFS_KEY_PFX_SUFFIX;
					
					
					// The cases must mirror the encryption chosen in persistUserCredentials, or
					// decryption gets the wrong input.
					switch (cr_type)
					{
						case CR_SPRINT_PEAP_MSCHAPV2: 
						case CR_NWD_PEAP_MSCHAPV2: 
						case CR_SPRINT_PARTNER_BOINGO:
						{
							retValue = new UserCredentials();
							retValue.setUserID(prefs.getString(prefs_key_user_id, ""));
							// A missing password key gives "" here, which is still passed through
							// decryptV2.
							retValue.setPassword(AESEncryptDecrypt.decryptV2(prefs.getString(prefs_key_user_pwd, ""), getPasswordKey()));
						}
						break;
						case CR_POST_WIFI_CREDENTIALS_API:
						{
							
							NWDKeyStore thisKeyStore = NWDKeyStore.getInstance(m_service.shouldAndroidKeyStoreBeUsed());
							retValue = new UserCredentials();
							retValue.setUserID(thisKeyStore.decryptValue(prefs.getString(prefs_key_user_id, ""), "key.alias.uid"));
							retValue.setPassword(thisKeyStore.decryptValue(prefs.getString(prefs_key_user_pwd, ""), "key.alias.pid"));
							// Only the keystore type restores a PFX; the AES-backed types leave it
							// unset.
							retValue.setBase64UserPFX(prefs.getString(prefs_key_base64_user_pfx, ""));
						}
						break;	 
					default:
					   break;
					}

				}
				catch(Exception e)
				{
					// Every exception is caught here, not only the null pointer the message names,
					// and retValue is returned as it stood at the throw.
					MNDLog.v(LOGTAG, "RetrieveUserCredentials(), Handling Request for " + cr_type.name() + 
							" NullPointerException occured");
				}
			}
			return retValue;	
		} // end of synchronized block
	}
	/**
	 * A failure increments the stored count for that SSID/BSSID; with a limit of 3, the third
	 * failure forces re-retrieval. A success resets that network's count to 0.
	 */
	private void ProcessAuthenticationResult(boolean boingo, boolean authFailed, String ssid, String bssid)
	{
		MNDLog.v(LOGTAG, "[CDMA_Auth] - ProcessAuthenticationResult: isBoingo=" + boingo 
				+ ", authFailed=" + authFailed+ ", ssid=" + ssid+ ", bssid=" + bssid);		
		if(authFailed)
		{
			int numberFailedAuthAttempts = m_DBNetworks.UpdateAuthFailCount(ssid, bssid);
			MNDLog.v(LOGTAG, "[CDMA_Auth] - numberFailedAuthAttempts=" + numberFailedAuthAttempts);
			// A limit of 0 from policy makes the first failure enough.
			if(numberFailedAuthAttempts >= m_nAuthenticationMaxRetry)
			{
				MNDLog.v(LOGTAG, "[CDMA_Auth] - Attempt to re-retrieve the credentials since the max number of authentiation failures has been reached");
				SendRetrieveCredentialCommand(boingo, ssid, bssid);
			}
		}
		else
		{
			MNDLog.v(LOGTAG, "[CDMA_Auth] - Resetting the failed auth attempt counter back to 0 for ssid=" + ssid + ", bssid=" +bssid);
			// Resetting on success means only consecutive failures reach the limit.
			m_DBNetworks.ResetAuthFailCount(ssid, bssid);
		}
	}
	/**
	 * Deletes the stale credential of the affected type, announces retrieval in progress and
	 * switches the server to the rewritten URL. It then clears the last-poll timestamp, so the
	 * check posted 5 seconds later takes the zero-timestamp path and needs only connectivity.
	 */
	private void SendRetrieveCredentialCommand(boolean boingo, String ssid, String bssid)
	{
		if(boingo)
		{
			RemoveUserCredential(NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO, null);
		}
		else
		{
			RemoveUserCredential(NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2, null);
		}
		// Sets m_bCredentialRetrievalInProgress so that the callbacks broadcast the end of this
		// forced retrieval.
		UpdateCredentialRetrievalStatus(true);
		
		m_LastConnectedSSID = ssid;
		m_LastConnectedBSSID = bssid;
		CreateModifiedCredentialURL(boingo);
		// Clear the last retrieval timestamp
		int operation_mode = Context.MODE_MULTI_PROCESS;
		
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", operation_mode);
		SharedPreferences.Editor editor = prefs.edit();
		// With no timestamp, CanExecuteCredentialCheck skips both the poll-interval wait and the
		// retry backoff.
		editor.remove(LAST_TIMESTAMP_RETRIEVING_CREDENTIAL);
		editor.commit();	
		//start parsing
		m_bUseModifiedCredentialURL = true;
		// Within this class, only a later setAuthenticationData call sets the server address back
		// to the configured URL.
		super.setServerAddress(m_credentialModifiedURL);
		m_handler.removeMessages(NEXT_RETRIEVING_CREDENTIAL_MSG);
		// Replaces any pending poll so the forced retrieval starts after 5 seconds instead of at
		// the old schedule.
		m_handler.sendEmptyMessageDelayed(NEXT_RETRIEVING_CREDENTIAL_MSG, 5000);
	}
	/**
	 * Flips the wispr and eap query values in the configured URL: with the flag true,
	 * "...wispr=0&eap=1" becomes "...wispr=1&eap=0". Every occurrence is replaced, and a URL
	 * without these pairs is left unchanged.
	 */
	private void CreateModifiedCredentialURL(boolean isBoingo)
	{
		if(isBoingo)
		{
			m_credentialModifiedURL = m_credentialURL.replace("wispr=0", "wispr=1");
			m_credentialModifiedURL = m_credentialModifiedURL.replace("eap=1", "eap=0");
		}
		else
		{
			m_credentialModifiedURL = m_credentialURL.replace("wispr=1", "wispr=0");
			m_credentialModifiedURL = m_credentialModifiedURL.replace("eap=0", "eap=1");
		}
	}
	/**
	 * Stores the flag and broadcasts it, so other components can tell whether a forced retrieval
	 * is still running.
	 */
	private void UpdateCredentialRetrievalStatus(boolean retrievalInProgress)
	{
		m_bCredentialRetrievalInProgress = retrievalInProgress;
		Intent intent = new Intent();
		intent.setAction("com.dallenia.netwise.NOTIFY_CREDENTIAL_RETRIEVAL_IN_PROGRESS");
		intent.putExtra("credentialretrievalinprogress", retrievalInProgress);
		MNDLog.v(LOGTAG, "[CDMA_Auth] Sending NOTIFY_CREDENTIAL_RETRIEVAL_STATUS Intent: retrievalInProgress=" + retrievalInProgress);
		UtilityFuncs.SendBroadcast(m_service, intent);
	}

	/**
	 * Success callback from the superclass. The "eap" entry is stored as the PEAP type and the
	 * "wispr" entry as the partner type, then the error count and poll timestamp are reset. The
	 * busy flag is cleared even when storing throws, so polling can resume.
	 */
	@Override
	public void onCredentialReceive(Hashtable<String, UsernamePasswordCredentials> credentials)
	{
		try
		{
			MNDLog.i(LOGTAG, "onCredentialReceive");

			// Entries missing from the table come back null and are simply skipped.
			UsernamePasswordCredentials eap = credentials.get("eap");
			UsernamePasswordCredentials wispr = credentials.get("wispr");
			UsernamePasswordCredentials boingoCredentials = credentials.get("boingo");

			if (eap != null) {
				UserCredentials uc = new UserCredentials(eap.getUserName(), eap.getPassword(), NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2);
				persistUserCredentials(uc);
				uc.clearPassword();
			}

			if (wispr != null) {
				// Each password is cleared from the temporary object once persistUserCredentials
				// has written the encrypted form.
				UserCredentials uc = new UserCredentials(wispr.getUserName(), wispr.getPassword(), NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO);
				persistUserCredentials(uc);
				uc.clearPassword();
			}

			// A success ends any retry sequence, so CanExecuteCredentialCheck returns to the
			// normal poll interval.
			m_numberLastCredentialRetrievalError = 0;
			SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(NUM_LAST_CREDENTIAL_RETRIEVAL_ERROR, m_numberLastCredentialRetrievalError);
			editor.putLong(LAST_TIMESTAMP_RETRIEVING_CREDENTIAL, Calendar.getInstance().getTimeInMillis());
			editor.commit(); //Reset the count
			MNDLog.v(LOGTAG, "[CDMA_Auth] - Posting  NEXT_RETRIEVING_CREDENTIAL_MSG for first time with full duration:" + m_credentialPollTimerInMillisecond);
			// A full poll interval follows a fresh success, e.g. 3,600,000 ms with a one-hour
			// policy.
			m_handler.sendEmptyMessageDelayed(NEXT_RETRIEVING_CREDENTIAL_MSG, m_credentialPollTimerInMillisecond);
		}
		catch(Exception ex)
		{
			MNDLog.e(LOGTAG, "onCredentialReceive exception: " + ex.getMessage());
		}
		// Cleared after the try so an exception above cannot leave retrieval blocked.
		m_bIsCredentialParserBusy = false;
		if(m_bCredentialRetrievalInProgress) UpdateCredentialRetrievalStatus(false);
	}

	/**
	 * Failure callback: increments the persisted error count and stamps the time. Every
	 * m_maximumRetries-th failure posts the long delay; earlier failures post nothing and rely on
	 * events plus the minimum gap in CanExecuteCredentialCheck.
	 */
	@Override
	public void onCredentialError()
	{
		try
		{
			MNDLog.e(LOGTAG, "onCredentialError");

			// The count is written together with a fresh timestamp, because
			// CanExecuteCredentialCheck measures both delays from that timestamp.
			m_numberLastCredentialRetrievalError++;
			SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(NUM_LAST_CREDENTIAL_RETRIEVAL_ERROR, m_numberLastCredentialRetrievalError);
			editor.putLong(LAST_TIMESTAMP_RETRIEVING_CREDENTIAL, Calendar.getInstance().getTimeInMillis());
			editor.commit(); 

			//on Max Retry reached
			if (m_numberLastCredentialRetrievalError % m_maximumRetries == 0)
			{
				// With a limit of 3, errors 1 and 2 post nothing and error 3 posts the long delay;
				// error 6 does so again.
				MNDLog.v(LOGTAG, "[CDMA_Auth] - Posting  NEXT_RETRIEVING_CREDENTIAL_MSG for a duration of: " + m_TimerAfterMaxRetriesInMillisecond + " milliseconds.");
				m_handler.sendEmptyMessageDelayed(NEXT_RETRIEVING_CREDENTIAL_MSG, m_TimerAfterMaxRetriesInMillisecond);
			}
		}
		catch(Exception ex)
		{
			MNDLog.e(LOGTAG, "onCredentialReceive exception: " + ex.getMessage());
		}
		// Cleared after the try, as in onCredentialReceive, so an exception cannot keep later
		// checks deferred.
		m_bIsCredentialParserBusy = false;
		if(m_bCredentialRetrievalInProgress) UpdateCredentialRetrievalStatus(false);
	}

	/**
	 * Routes the superclass's log text into this class's log tag at verbose level.
	 */
	@Override
	public void onLogging(String log)
	{
		MNDLog.v(LOGTAG, "onLogging: " + log);
	}
}
