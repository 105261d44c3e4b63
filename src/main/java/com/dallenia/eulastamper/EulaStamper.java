/*
 * Runs a one-shot captive-portal check for the current Wi-Fi network on a worker thread and, when
 * automatic login is off or fails, may open a web-view activity on the portal page. start() stores
 * the policy engine and test URL, packs the redirect URL, SSID and BSSID into an Intent, and posts
 * creation of a Runner to the main-thread handler. The Runner reads that Intent, fills a missing
 * SSID or BSSID from the live connection, fetches the portal page, tries auto-login, and then
 * decides whether to launch the browser. cancel() and screenStatusChange() reach into the live
 * Runner to release its waits, and the static handler, policy engine and redirectUrlFromPageBody
 * are shared by every instance.
 */
package com.dallenia.eulastamper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallenia.mnd.MNDService;
import com.dallenia.mnd.PolicySettingsEngine;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.HttpClient;

public class EulaStamper
{

	public static final String				LOG_TAG						= "EULA_STAMPER";
	public static final boolean				DEBUG_MODE					= false;
	public static final String				DEFAULT_HTTP_METHOD			= "GET";
	public static final boolean				REJECT_PASSWORDS			= false; 
	public static Handler					mainThreadHandler;
	private static PolicySettingsEngine		mPolicyEngine				= null;
	public static String					redirectUrlFromPageBody		= null;

	/**
	 * Pattern of the HTTP date format: day name, day, month name, year, 24-hour time and zone.
	 */
	private static final String				HTTP_DATE_FORMAT			= "EEE, dd MMM yyyy HH:mm:ss zzz";
	/**
	 * A new SimpleDateFormat is built on each call because SimpleDateFormat keeps mutable state;
	 * it uses the default locale, so day and month names follow the device locale.
	 */
	public static String getTimeString(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat(HTTP_DATE_FORMAT);
		return sdf.format(d);
	}

	/**
	 * Returns null instead of throwing when the text does not match the pattern, so callers must
	 * check for null.
	 */
	public static Date parseTimeString(String timeStr) {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat(HTTP_DATE_FORMAT);
		try {
			date = sdf.parse(timeStr);
		}
		catch (ParseException pe) {
		}
		return date;
	}

	
	/**
	 * Set by start(); not read anywhere in this class.
	 */
	public String								mTestURL					= null;
	/**
	 * Copied from the policy engine only when its settings are ready; otherwise it keeps its
	 * earlier value.
	 */
	public String 								mDefaultRedirectURL			= null;
	/**
	 * Assigned on the main thread inside the task posted by start(), not while holding this
	 * object's lock.
	 */
	private Runner								mRunnerThread				= null;
	/**
	 * Set before the post and never cleared here, so a second start() on the same instance always
	 * returns false.
	 */
	private boolean								mRunnerStartPosted			= false;
	public Handler								localHandler				= null;

	/**
	 * What-code of the delayed message that screenStatusChange posts on localHandler when the
	 * screen turns on.
	 */
	private static final int					MSG_HANDLE_SCREEN_ON_DELAYED				= 8078;
	
   /**
    * Reports NEW both before start() and in the gap after start() has posted but before the main
    * looper has created the Runner.
    */
   public synchronized Thread.State getRunnerThreadState()
   {
      return (mRunnerThread == null? Thread.State.NEW :  mRunnerThread.getState()); 
   }


	public EulaStamper()
	{

		MNDLog.v("MNDLOG_JAVA_EULA_STAMPER", "EulaStamper created");
	}

	public static class NotModifiedException extends Exception
	{
		public NotModifiedException()
		{
			super();
		}
	}

	/**
	 * Three outcomes of an internet reachability check.
	 */
	public enum INTERNET_CHECK_RESULT
	{
		INTERNET, NO_INTERNET, UNKNOWN
	}
	

	/**
	 * Returns false and changes nothing if a Runner exists or a start is already posted.
	 * inputMainThreadHandler and policyEngine must be non-null because both are dereferenced, and
	 * service becomes the Runner's Context.
	 */
	public synchronized boolean start(final com.dallenia.mnd.MNDService service, final PolicySettingsEngine policyEngine, Handler inputMainThreadHandler, final String redirectURL, String testURL, String SSID, String BSSID)
	{
		boolean returnValue = true;

		if (mRunnerThread != null || mRunnerStartPosted)
		{
			MNDLog.d("MNDLOG_JAVA_EULA_STAMPER", "EulaStamper runner thread is not null");
			returnValue = false;
		}
		else
		{
			MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "Starting EulaStamper!");
			EulaStamper.mainThreadHandler = inputMainThreadHandler;

			// Shares the main handler's looper, so the delayed screen-on message is delivered on
			// that thread.
			localHandler = new Handler(EulaStamper.mainThreadHandler.getLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
				}
			};

			mPolicyEngine = policyEngine;
			mTestURL = testURL;

			if (mPolicyEngine.ArePolicySettingsReady()) {
				mDefaultRedirectURL = mPolicyEngine.captivePortalData.m_sRedirectURL;
			}
			
			final Intent intent = new Intent();
			intent.putExtra("URL",  redirectURL);
			intent.putExtra("SSID", SSID);
			intent.putExtra("BSSID", BSSID);
			
			// The runner thread is created and started on the main thread
			mRunnerStartPosted = true;
			// Until this task runs, mRunnerThread stays null, so cancel() only logs and
			// screenStatusChange() returns false.
			EulaStamper.mainThreadHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mRunnerThread = new Runner(intent, service, policyEngine);
					mRunnerThread.setName(EulaStamper.class.getSimpleName() + "Thread");
					mRunnerThread.setPriority(Thread.NORM_PRIORITY);
					mRunnerThread.start();
				}
			});
		}
		return returnValue;
	}

	/**
	 * Always returns true; all the work is delegated to Runner.cancel().
	 */
	public synchronized boolean cancel()
	{
		if (mRunnerThread == null)
		{
			MNDLog.v("MNDLOG_JAVA_EULA_STAMPER", "EulaStamper.cancel(), mRunnerThread is null...");
		}
		else
		{
			mRunnerThread.cancel();
			MNDLog.v("MNDLOG_JAVA_EULA_STAMPER", "EulaStamper.cancel()");
		}
		return true;
	}

	/**
	 * A screen-on event posts a message 2000 ms later instead of waking the Runner directly, while
	 * screen-off is forwarded at once. Returns true only when a Runner exists.
	 */
	public synchronized boolean screenStatusChange(boolean screenOn)
	{
		boolean returnValue = false;

		if (mRunnerThread != null)
		{
			if (screenOn)
			{
				localHandler.sendEmptyMessageDelayed(MSG_HANDLE_SCREEN_ON_DELAYED, 2000);
			}
			else
			{
				mRunnerThread.screenStatusChange(false);
			}
			returnValue = true;
		}
		return returnValue;
	}
	

	/**
	 * Worker that performs one portal check per run(). Its two lock/unlock pairs are wait gates
	 * that cancel() and screen-on events can open from other threads.
	 */
	public class Runner extends Thread
	{
		/**
		 * The flags are volatile so that writes made by cancel() and screenStatusChange() on other
		 * threads are seen by the waiting thread.
		 */
		private volatile boolean		waitActivityResult		= false;
		private final Object			lockActivityResult		= new Object();
		private volatile boolean		resultLoggedIn;
		private volatile boolean		resultLogginSaved;
		private volatile boolean		restartLoginBrowserWithDelay;
		private volatile boolean		waitScreenListener		= false;
		private final Object			lockScreenListener			= new Object();
		private volatile boolean		runCanceled				= false;
		
		private Intent					intent;
		private Context					context;
		private Context					appContext;
		private PolicySettingsEngine	policyEngine;

		/**
		 * Filled from the Intent extras at the start of run(), with SSID and BSSID falling back to
		 * the live connection.
		 */
		String redirectURL				= null;
		String SSID						= null;
		String BSSID					= null;
		/**
		 * Initial value comes from SmartUtils in the constructor; later changes come through
		 * screenStatusChange().
		 */
		private boolean					mScreenOn				= false;


		public Runner(Intent intent, Context context, PolicySettingsEngine policyEngine)
		{

			this.intent = intent;
			this.context = context;
			this.appContext = context.getApplicationContext();
			this.policyEngine = policyEngine;


			// SmartUtils is initialised before the screen-state query below reads from it.
			SmartUtils.Initialize(context);

			mScreenOn = SmartUtils.IsScreenOnAndUnlocked();
		}
		
		/**
		 * Blocks until unlockActivityResult() clears the flag. The 10-second timeout only
		 * re-checks the flag, so the loop keeps waiting while it is still true, and an interrupt
		 * is printed and also keeps waiting.
		 */
		public void lockActivityResult()
		{
			synchronized (lockActivityResult)
			{
				waitActivityResult = true;
				while (waitActivityResult)
				{
					try
					{
						lockActivityResult.wait(10000); // Only wait for 10 seconds
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			MNDLog.v("MNDLOG_JAVA_EULA_STAMPER", "lockActivityResult(): leaving function");
		}
		public void unlockActivityResult()
		{
			synchronized (lockActivityResult)
			{
				waitActivityResult = false;
				lockActivityResult.notifyAll();
			}
		}
		
		/**
		 * Waits with no timeout; only unlockScreenListener(), reached from cancel() or a screen-on
		 * change, ends the wait.
		 */
		public void lockScreenListener()
		{
			synchronized (lockScreenListener)
			{
				waitScreenListener = true;
				while (waitScreenListener)
				{
					try
					{
						lockScreenListener.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		public void unlockScreenListener()
		{
			synchronized (lockScreenListener)
			{
				waitScreenListener = false;
				lockScreenListener.notifyAll();
			}
		}
		
		/**
		 * Only the first call acts; later calls just log. It opens whichever gate is currently
		 * waiting. run() checks runCanceled only on entry, so a run already past that check keeps
		 * going.
		 */
		public synchronized void cancel()
		{
			if (runCanceled)
			{
				MNDLog.w("MNDLOG_JAVA_EULA_STAMPER", "[MND-8078] cancel ()..already canceled. No action executed");
			}
			else
			{
				runCanceled = true;
				
				if (waitActivityResult)
				{
					unlockActivityResult();
					MNDLog.e("MNDLOG_JAVA_EULA_STAMPER", "Sending CANCEL_ACTIVITY_INTENT!");
				}
				else
				{
					MNDLog.w("MNDLOG_JAVA_EULA_STAMPER", "[MND-8078] cancel ().. Skipping Sending CANCEL_ACTIVITY_INTENT!");
				}
				
				if (waitScreenListener)
				{
					MNDLog.v("MNDLOG_JAVA_EULA_STAMPER", "[MND-8078] cancel ().. executing unlockScreenListener");
					unlockScreenListener();
				}
				else
				{
					MNDLog.w("MNDLOG_JAVA_EULA_STAMPER", "[MND-8078] cancel ().. Skipping executing unlockScreenListener");
				}
			}
		}
		/**
		 * Not synchronized. It records the state, and only a screen-on change opens a pending
		 * screen gate.
		 */
		public void screenStatusChange(boolean screenOn)
		{
			mScreenOn = screenOn;
			if (waitScreenListener && screenOn)
			{
				unlockScreenListener();
			}
		}

		@Override
		public void run()
		{
			if (!runCanceled)
			{
				try
				{
					MNDLog.d("MNDLOG_JAVA_EULA_STAMPER", "Runner executing Looper.Prepare");
					// Looper.prepare() throws if this thread already has a looper; the exception
					// is logged and ignored.
					Looper.prepare();
				}
				catch (Exception ex)
				{
					MNDLog.d("MNDLOG_JAVA_EULA_STAMPER", "Runner Looper.Prepare exception" + ex.getMessage());
				}

				// Captured before the Intent overwrites SSID; unless SSID was assigned before
				// run(), this is null.
				String lastSSID = SSID;
				
				if (intent.getExtras() != null)
				{
					redirectURL = intent.getExtras().getString("URL");
					// Publishes the Intent URL through the static field shared with other code.
					redirectUrlFromPageBody = redirectURL;
					SSID = intent.getExtras().getString("SSID");
					BSSID = intent.getExtras().getString("BSSID");
				}
	
				MNDLog.d("MNDLOG_JAVA_EULA_STAMPER", "RedirectURL=" + redirectURL);
				
				if (SSID == null || SSID.length() == 0)
				{
					SSID = SmartUtils.GetConnectedSSID();
				}                   
				
				if (SSID != null && SSID.length() != 0)
				{
					if (BSSID == null || BSSID.length() == 0)
					{
						BSSID = SmartUtils.GetConnectedBSSID();
					}                                 
					
					if (BSSID != null && (BSSID.length() != 0))
					{                                              

						MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "wisprCheck SSID: " + SSID + " BSSID: " + BSSID);               

						String httplessURL = redirectURL;

					    if (httplessURL.startsWith("http://"))
					    {
					    	httplessURL = httplessURL.substring(7);
					    }

					    if (httplessURL.startsWith("https://"))
					    {
					    	httplessURL = httplessURL.substring(8);
					    }				

					    SmartUtils.WaitForDebugger();
						
						SmartAutomaticApLogin smartAutomaticApLogin = SmartAutomaticApLogin.getNewInstance(context);
						SmartWisprHttpClient smartWisprHttpClient = new SmartWisprHttpClient (context);
						HttpClient httpClient = smartWisprHttpClient.getClient(true);
						
						// When the network differs from lastSSID, or lastSSID is null, the
						// auto-login in-progress flag is cleared so a flag left from another
						// network cannot block the browser launch further down.
						if (lastSSID == null || !lastSSID.contentEquals(SSID))
						{
							smartAutomaticApLogin.setInProgress(false);
						}
						
						String htmlStr = "";
						String newURL = "";
						
						// Reuses the page already fetched by the last checker if it has data;
						// otherwise a new checker is created with the application context.
						SmartWisprConnectionChecker smartWisprConnectionChecker = SmartWisprConnectionChecker.GetLastInstance();
						
						if (smartWisprConnectionChecker == null || smartWisprConnectionChecker.getDataAsString() == null)
						{																												
							MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "wisprCheck creating new SmartWisprConnectionChecker!");
							smartWisprConnectionChecker = SmartWisprConnectionChecker.CreateInstance(appContext, httpClient);
						}
						htmlStr = smartWisprConnectionChecker.getDataAsString();
						newURL = smartWisprConnectionChecker.getRedirectURL();
						boolean certError = false;
						
						// If the checker reported a redirect, that page is fetched. A non-null
						// result both sets certError and replaces htmlStr, since the two blocks
						// below test the same condition.
						if (newURL.length() > 0)
						{
							String altHtmlStr = SmartWisprConnectionChecker.getHTML (context, newURL, true);
							
							if (altHtmlStr != null)
							{
								MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "wisprCheck certError");
								certError = true;
							}
							
							if (altHtmlStr != null)
							{
								MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "wisprCheck using redirect URL...");
								htmlStr = altHtmlStr;
							}					
						}

						// Re-read from the live connection, overwriting any value from the Intent;
						// when it is empty, no login or browser step runs.
						BSSID = SmartUtils.GetConnectedBSSID();
						
						if (BSSID == null || (BSSID.length() == 0))
						{
							MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "wisprCheck failed due to no MAC Address!");
						}
						else
						{						
							if (htmlStr != null)
							{
								// If the checker has no redirect URL, the redirect domain stored
								// for this SSID is used instead. A non-empty refresh-content
								// result then replaces the page.
								newURL = smartWisprConnectionChecker.getRedirectURL();
								
								if (newURL.length() == 0)
								{
									newURL = smartAutomaticApLogin.getRedirectDomain(SSID);									
								}
								
								String newHtmlStr = smartAutomaticApLogin.getRefreshContent(newURL, htmlStr);
								if (newHtmlStr != null && newHtmlStr.length() > 0)
								{
									htmlStr = newHtmlStr;
								}
							}
							
							boolean autoLoginSucceeded = false;
							
							// Auto-login is tried only when bypass is enabled and a page exists.
							if (policyEngine.captivePortalData.m_EnableCaptivePortalBypass && htmlStr != null)
							{
								autoLoginSucceeded = smartAutomaticApLogin.attemptAutoLogin (httpClient, htmlStr, newURL, SSID, BSSID, certError, smartWisprConnectionChecker.wisprDetected);
								
								if (autoLoginSucceeded)
								{
									MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "attemptAutoLogin succeeded!");
								}
							}
							
							// The browser path runs when bypass is disabled, there is no page, or
							// auto-login failed.
							if (!policyEngine.captivePortalData.m_EnableCaptivePortalBypass || htmlStr == null || autoLoginSucceeded == false)						
							{
								SmartConfigXmlParser confParser = SmartConfigXmlParser.getConfigXmlParser(context);

								SharedPreferences netwisePrefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);            									

								// The web view targets this stored URL (WEBVIEWTARGET), while
								// newURL only falls back to DefaultRedirectURL and is logged.
								String lastURL = netwisePrefs.getString("LastRedirectURL", "");
								
								MNDLog.i("Log_JAVA_EULA_STAMPER", "wisprCheck LastRedirectURL: " + newURL);
								
								if (newURL.length() == 0)
								{
									newURL = netwisePrefs.getString("DefaultRedirectURL", ""); 
									MNDLog.i("Log_JAVA_EULA_STAMPER", "wisprCheck DefaultRedirectURL: " + newURL);
								}

					        	String silentURL = smartAutomaticApLogin.getSilentLoginURL();
					        	        	
			        			// The transparent activity is chosen when a silent login URL
			        			// exists, and the visible one otherwise; the debug config item
			        			// below forces the visible one.
			        			Intent webviewActivityIntent = new Intent(context, 
																		silentURL != null ? 
																		SmartWebviewActivityTransparent.class : 
																		SmartWebviewActivity.class);
			        			
			        			if (confParser.itemBoolean("debug_show_transparent_ap_eula"))
			        			{
		        					webviewActivityIntent = new Intent(context, SmartWebviewActivity.class);
			        			}
			        			
			        			webviewActivityIntent.putExtra("WEBVIEWTARGET", lastURL);
			        			webviewActivityIntent.putExtra("ssid", SmartUtils.cleanConfiguredSsidString(SSID));  
			        			webviewActivityIntent.putExtra("disableOnFailure", policyEngine.m_bCheckInternetIncludingCaptivePortal);
			        			webviewActivityIntent.putExtra("enableCaptivePortalUserChoice", policyEngine.captivePortalData.m_EnableCaptivePortalUserChoice);			        			
			        			webviewActivityIntent.setFlags(SmartUtils.getActivityFlags("SmartWebviewActivity"));
			        		
			        			// True only when the screen is off and there is no silent URL. In
			        			// that case nothing is launched and only a not-shown event with
			        			// reason SCREEN_OFF is reported; otherwise the delayed launch path
			        			// runs.
			        			boolean displayEulaBrowser	= !mScreenOn && silentURL == null;

			        			if (displayEulaBrowser)
			        			{
				        			MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "mLaunchBrowser: not launching browser so should check connection in 10ms");
				        				
				        			smartAutomaticApLogin.reportAnalytics (SmartAutomaticApLogin.REPORTEVENTID.REPORT_EVENT_ID_CAPTIVE_PORTAL_NOT_SHOWN, SSID, "SCREEN_OFF", false);
				        		}
			        			else
			        			{       			
			        				// Defaults to 5000 ms when the config has no value. An
			        				// interrupted sleep is ignored and the flow continues.
			        				int launchDelay = confParser.itemInt("ap_eula_launch_delay_ms", 5000);
				        				
			        				MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "launching  browser delay " + launchDelay + "ms...");
			        				
			        				try
			        				{
			        					Thread.sleep(launchDelay);
			        				}
		        					catch (InterruptedException e) {}

			        				String currentSSID = SmartUtils.GetConnectedSSID();
			        				
			        				// Aborts if the phone moved to another network during the
			        				// delay.
			        				if (!currentSSID.contentEquals(SSID))
			        				{            
			        					MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "Not launching browser due to SSID changed to \"" + currentSSID + "\"");
		        					}
			        				else
			        				{     		
			        					// A fresh connectivity check. If the internet is already
			        					// reachable no browser opens, and with bypass enabled the
			        					// result is recorded as an auto-login success, shown in a
			        					// toast and reported.
			        					SmartWisprConnectionChecker smartWisprConnectionChecker2 = SmartWisprConnectionChecker.CreateInstance(context, httpClient);
		        				
			        					if (smartWisprConnectionChecker2.httpConnectionAvailable)
			        					{
			        						MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "Not launching browser due to internet connection detected!");
		        						
		        							if (policyEngine.captivePortalData.m_EnableCaptivePortalBypass)
		        							{
		        								smartAutomaticApLogin.updateObjectAutoLoginSucceeded(true, false);
			        							smartAutomaticApLogin.displayToast(true, true);
			        							SmartUtils.ReportNetworkConnectivity(1, true);
			        							smartAutomaticApLogin.reportAnalytics (SmartAutomaticApLogin.REPORTEVENTID.REPORT_EVENT_ID_BYPASS_SUCCEEDED, SSID, null, false);
			        						}
			        					}
			        					else
			        					{
			        						// Decision: a silent URL means launch the transparent
			        						// page; otherwise an auto-login in progress means
			        						// skip; otherwise launch the visible page.
			        						boolean launchAPEULA = true;
			        					
			        						if (silentURL != null)
			        						{							        							
			        							MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "launching transparent AP EULA browser...");
		        						}
			        						else if (smartAutomaticApLogin.isInProgress())
			        						{
			        							MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "not launching AP EULA browser due to AutoLogin in progress!");
			        							launchAPEULA = false;
		        							}
			        						else
			        						{
			        							MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "launching AP EULA browser...");
		        							} 							        							
		        					
			        						if (launchAPEULA)
			        						{
			        							UtilityFuncs.StartActivity(appContext, webviewActivityIntent);
			        						}        						
			        					}
			        				}
			        			}
	
			        			// Runs whenever the screen was on and there is no silent URL, even
			        			// if the launch above was skipped because the SSID changed or the
			        			// internet was detected.
			        			if (mScreenOn && silentURL == null)
			        			{
				        			MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "mLaunchBrowser: launched visible AP EULA dialog so setting timestamp.");
				        			SharedPreferences prefs = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);    								    					
				        			String subString = prefs.getString("APEulaSkipNextAutoLogin", "");

				        			if (subString.length() > 0)
				        			{
				        				MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "removing SP_AP_EULA_SKIP_NEXT_AUTOLOGIN");
				        				SharedPreferences.Editor e = prefs.edit();
				        				e.remove("APEulaSkipNextAutoLogin");
				        				// commit() writes synchronously, so the key is gone before
				        				// the run ends.
				        				e.commit();
				        			}
			        			}
							}
						}
					}          
					else
					{
						MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "wisprCheck failed due to no BSSID!");
					}
				}
				else
				{
					MNDLog.i("MNDLOG_JAVA_EULA_STAMPER", "wisprCheck failed due to no SSID!");
				}
			}
		}
	}


}
