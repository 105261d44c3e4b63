/*
 * Probes whether the current Wi-Fi link reaches the internet or is held by a login portal, by
 * fetching a check URL and classifying the response. All of the work happens during construction.
 * The constructor picks a URL and an expected body pattern from its argument, shared preferences
 * or config. TestConnection then sends the GET and, if the first request yields no response,
 * retries with an IP-based URL. It maps status codes, reads the body and sets the redirect, WISPr,
 * error and availability flags. The static redirect URL and last connected state are shared by
 * every instance and thread, and later checks overwrite them. getHTML fetches a page and follows
 * redirects recursively, using a per-thread set of visited URLs to stop loops.
 */
package com.dallenia.eulastamper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class SmartWisprConnectionChecker {

	public static final String LOG_TAG = "MNDLOG_JAVA_" + "SMARTWISPRCONNECTIONCHECKER";
	private static final String MND_LOG_TAG = "Log_JAVA_" + LOG_TAG;
	// Regular expressions
	private static final String REGEX_GOOGLE = "<title>.*Google.*</title>";
	private static final String REGEX_APPLE = "<title>.*Apple.*</title>";
	private static final String REGEX_MICROSOFT = "<title>.*Microsoft.*</title>";
	private static final String REGEX_YAHOO = "<title>.*Yahoo.*</title>";
	/**
	 * Expected in the body of MICROSOFT_NCSI_TXT_URL; chosen by LookupPatternMatch.
	 */
	private static final String REGEX_MS_NCSI = "Microsoft NCSI";
	/**
	 * Expected in the body of APPLE_SUCCESS_URL.
	 */
	private static final String REGEX_SUCCESS = "<BODY>Success</BODY>";
	/**
	 * Paired with both Google blank-page URLs, whose body should be empty once carriage returns
	 * and newlines are removed.
	 */
	private static final String REGEX_EMPTY = "^$";	
	
	// Per-instance members
	boolean httpConnectionAvailable = false;
	/**
	 * Set when the body carries WISPr content; a WISPr page also sets redirectDetected, so the
	 * check reports not connected.
	 */
	boolean wisprDetected = false;
	/**
	 * Last body read by TestConnection with CR/LF removed, or the literal "null" when the response
	 * had no entity.
	 */
	private String dataAsString = null;
	/**
	 * Holds the code after configured ignore codes have been mapped to 200, so a 204 listed there
	 * is stored as 200.
	 */
	private int httpStatusCode = 0;
	boolean redirectDetected = false;
	String wisprURL = "";
	/**
	 * Set for an unaccepted status, a failed request to the IP URL, a malformed URL or an
	 * unexpected exception while reading; a missing certificate alone does not set it.
	 */
	public boolean error = false;
	/**
	 * Set whenever either request, or reading the response, throws SSLPeerUnverifiedException.
	 */
	private Boolean certificateMissing = false;
	private Context mCtx = null;
    private SmartConfigXmlParser mConfParser = null;
    private SharedPreferences mPrefs = null;	
    /**
     * Static, so it is shared by all instances and threads; TestConnection clears it at the start
     * of every probe, and the constructor's parameter of the same name shadows it.
     */
    static String redirectURL = "";
	
	// Private statics	
	private static final String MICROSOFT_NCSI_TXT_URL = "http://www.msftncsi.com/ncsi.txt";
	private static final String APPLE_SUCCESS_URL = "http://www.apple.com/library/test/success.html";
	private static final String GOOGLE_BLANK_URL = "http://www.google.com/blank.html";
	private static final String GOOGLES_BLANK_URL = "https://www.google.com/blank.html";
    /**
     * Result of the most recent constructor that got past the BSSID check; getLastConnectedState
     * returns it.
     */
    private static boolean mLastConnectedState = false;
    // Last SmartWisprConnectionChecker instance
	private static SmartWisprConnectionChecker mLastInstance = null;
	// URLs already requested by the getHTML redirect chain on this thread
	private static final ThreadLocal<Set<String>> sRedirectChain = new ThreadLocal<Set<String>>();
	
	/**
	 * Shares the class lock with SetLastInstance; the constructor never registers itself here, so
	 * this returns only what a caller stored.
	 */
	public static synchronized SmartWisprConnectionChecker GetLastInstance()
	{
		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker GetLastInstance returning " + (mLastInstance == null ? "null" :  mLastInstance.hashCode()) );
		return mLastInstance;
	}
	
	public static synchronized void SetLastInstance(SmartWisprConnectionChecker inst)
	{
		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker SetLastInstance begin..." );
		mLastInstance = inst;
		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker SetLastInstance end.");
	}
	
	// Factory
	public static SmartWisprConnectionChecker CreateInstance(Context ctx, HttpClient httpClient, String URL)
	{		
		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker CreateInstance url: " + URL);
		return new SmartWisprConnectionChecker(ctx, httpClient, true, URL);
	}
	
	/**
	 * With an empty URL, the constructor reads LastRedirectURL and then DefaultRedirectURL from
	 * preferences.
	 */
	public static SmartWisprConnectionChecker CreateInstance(Context ctx, HttpClient httpClient)
	{		
		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker CreateInstance");
		return new SmartWisprConnectionChecker(ctx, httpClient, true, "");
	}
	
	/**
	 * Runs the whole check. Every path through the shown factories passes checkRedirectURLs as
	 * true; the false branch drives the config-based primary and fallback probes.
	 */
	private SmartWisprConnectionChecker(Context ctx,
										HttpClient httpClient, boolean checkRedirectURLs, String redirectURL)
	{		
		try
		{
			boolean error1 = false;
			boolean redirect1 = false;
						
    		String bssid = SmartUtils.GetConnectedBSSID();
    		
    		// An empty BSSID means no Wi-Fi association. The return inside try skips the final
    		// state update, so mLastConnectedState keeps its previous value and all flags stay
    		// false.
    		if (bssid.length() == 0)
    		{
    			MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker doing nothing due to no connection!");
    			return;
    		}

            mCtx = ctx;
            mConfParser = SmartConfigXmlParser.getConfigXmlParser(mCtx);
    		// MODE_MULTI_PROCESS makes the preferences file be reread, so values written by other
    		// processes are seen.
    		mPrefs = mCtx.getSharedPreferences("netwise_preferences",Context.MODE_MULTI_PROCESS);
            
    		if (checkRedirectURLs)
    		{
    			String patternMatch = "";
    			
    			// These assignments change only the parameter, which shadows the static
    			// redirectURL field.
    			if (redirectURL == null || redirectURL.length() == 0)
    			{
					redirectURL = mPrefs.getString("LastRedirectURL", "");
					MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker LastRedirectURL: " + redirectURL);
					
					if (redirectURL.length() == 0)
					{
						redirectURL = mPrefs.getString("DefaultRedirectURL", "");
						MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker DefaultRedirectURL: " + redirectURL);
					}
    			}
    			    			
				// generate_204 URLs answer with status 204 and no content
				if (redirectURL.contains("generate_204"))
				{
					// 204 is mapped to 200. A response with no entity leaves the body as the
					// literal "null", which "^null$" matches; a portal page with content fails the
					// match and is treated as a redirect.
					List<String> ignoreErrorCodes = new ArrayList<String>();  
					ignoreErrorCodes.add("204");
					
					// Redirect if the response is anything but an empty string
					patternMatch = "^null$";
					
					TestConnection(httpClient, redirectURL, null, patternMatch, ignoreErrorCodes);	
				}
				// Some user agents support checking for a particular string on the web page instead of status 204
				// when checking redirects
				else if (redirectURL.contains("|"))
				{
					String[] items = redirectURL.split("\\|");
					
					patternMatch = items[1];
					
					TestConnection(httpClient, items[0], null, patternMatch, null);
				}	
				else
				{
					// Unrecognised URLs get an empty pattern, so only a redirect status or WISPr
					// content can flag a redirect.
					patternMatch = LookupPatternMatch(redirectURL);
					
					TestConnection(httpClient, redirectURL, null, patternMatch, null);
				}
				
				if (this.redirectDetected)
				{
					// Update the memory cache of the last redirect URL
					SharedPreferences.Editor editor = mPrefs.edit();
					// Stores the whole string, including any "|pattern" suffix, so the next run
					// takes the same branch. It is saved only when a redirect was seen.
					editor.putString("LastRedirectURL", redirectURL);
					editor.commit();				
				}
				
    		}
    		else
    		{    			
		        String url = mConfParser.itemString("wispr_connectivity_check_url", "http://connectivity-check.example/webping-s.html");
		        
		        // An empty configured URL is taken to mean the probe is disabled, so the link is
		        // reported connected without any request.
		        if (url.length() == 0)
		        {
		        	MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker invalid URL so assuming connected");
		        	httpConnectionAvailable = true;
		        	mLastConnectedState = true;
		        	return;
		        }
		        
		        // Access points not yet marked for fallback try the primary servers first.
		        if (!SmartUtils.UsesFallback(bssid))
		        {
			        TestConnectionConfigs(httpClient,
			        						"wispr_connectivity_check_url",
			        						"wispr_connectivity_check_ip",
			        						"wispr_connectivity_check_pattern_match",
			        						"wispr_connectivity_check_ignore_status_codes");
			        
			        MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker 1st Check... Error: " + error + " Redirect: " + redirectDetected);
			        
			        boolean usesFallback = mConfParser.itemBoolean("wispr_connectivity_check_uses_fallback", false);
		 
			        if (!usesFallback)
			        {
			        	MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker fallback not supported!");			        	
			        }
			        else if (error && SmartUtils.IsWiFiConnected())
			        {
			        	// Save off previous error states
			        	error1 = error;
			        	// The primary results are kept so they can be restored if the fallback
			        	// does not prove better.
			        	redirect1 = redirectDetected;
			        	
						// Reset the error states.
						redirectDetected = false;
						error = false;

				        TestConnectionConfigs(httpClient,
				        						"wispr_connectivity_check_url_fallback",
				        						"wispr_connectivity_check_ip_fallback",
				        						"wispr_connectivity_check_pattern_match_fallback",
				        						"wispr_connectivity_check_ignore_status_codes_fallback");
				        
				        MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker 2nd Check...  Error: " + error + " Redirect: " + redirectDetected);				        
				        
				        // Only mark something to use fallback if we can confirm it was successful.
				        if (((error1 && !error) || (!redirect1 && redirectDetected))
				        		&& bssid.contentEquals(SmartUtils.GetConnectedBSSID()))
				        {
				        	// Example: primary error=true, fallback error=false, BSSID unchanged,
				        	// so this AP uses the fallback servers from then on. A fallback that
				        	// sees a portal the primary missed counts as well.
				        	MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker choosing fallback servers for " + bssid);
				        	SmartUtils.MarkToUseFallback(bssid);
				        }
				        else
				        {
				        	// The primary results are restored, so the caller sees the first
				        	// probe's outcome.
				        	redirectDetected = redirect1;
				        	error = error1;
				        }
			        }
		        }
		        else
		        {
			        // An AP already marked skips the primary probe entirely.
			        TestConnectionConfigs(httpClient,
											"wispr_connectivity_check_url_fallback",
											"wispr_connectivity_check_ip_fallback",
											"wispr_connectivity_check_pattern_match_fallback",
											"wispr_connectivity_check_ignore_status_codes_fallback"
											);	
		        }
    		}
		}		
		catch (Exception ex)
		{
			// The exception is only logged; flags set before it are kept and feed the state
			// computed below.
			MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker invalid URL so assuming connected");
		}

		// Connected needs both flags clear. A page that matched its pattern but arrived through a
		// redirect has httpConnectionAvailable true, yet reports false here because
		// redirectDetected stays true.
		mLastConnectedState = (redirectDetected == false && error == false);
		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker connected: " + mLastConnectedState);
	}
	
	private void TestConnectionConfigs(HttpClient httpClient, String URL, String IP, String patternMatch, String statusCodes)
	{
        // Each argument names a config key; the second argument of itemString is used when the key
        // is absent.
        String url = mConfParser.itemString(URL, "http://connectivity-check.example/webping-s.html");
        String match = mConfParser.itemString(patternMatch, "CAD815E1-DE14-A180-C399-A43362BC3642");
        String ip = mConfParser.itemString(IP, "http://0.0.0.0/webping-s.html");
        List<String> ignoreErrorCodes = mConfParser.itemListString(statusCodes);
        
		TestConnection(httpClient, url, ip, match, ignoreErrorCodes);
	}
	
	/**
	 * Fills the instance flags for one probe. A null httpClient sends nothing and leaves every
	 * flag unchanged.
	 */
	private void TestConnection(HttpClient httpClient, String URL, String IP, String patternMatch, List<String> ignoreErrorCodes)
	{
		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker TestConnection Begin...");		
		
		if (IP == null || IP.length() == 0)
		{
			// Without an IP URL, a fixed default is used so the retry inside the loop always has a
			// URL to request.
			IP = "http://0.0.0.0/throw/";
		}

		if (httpClient != null)
		{
    		HttpGet get = null;
    		
    		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker TestConnection URL: " + URL);
    	    
	    	try 
	    	{
	    		// HttpGet rejects a malformed URI with an exception, which is counted as an error
	    		// before any request is sent.
	    		get = new HttpGet(URL);
	    	} 
	    	catch (Exception ex) 
	    	{
	    		MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker setting error due to HttpGet Exception: " + ex.getMessage());	    		
	    		error = true;
	    		return;
	    	}
		
			boolean hasBeenRecreated = false;	
			
			InputStream inputStream = null;
			HttpEntity entity = null;			
			HttpResponse response = null;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int bytesRead;
			
			boolean readInputStream = false;
			boolean consumeContent = false;
							
			// Clears the shared field so a value left by an earlier probe cannot be reported for
			// this one.
			redirectURL = "";
			
			MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker Begin...");
	
			try
			{
				// Failures here are only logged, not counted as errors; response stays null and
				// the loop retries with the IP URL.
				response = UtilityFuncs.HttpClientExecute(httpClient, get, null);
			}						
			catch (SSLPeerUnverifiedException ex)
			{
				certificateMissing = true;					
				MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker Connection check: certificate missing or expired?");				
			}
			catch (ClientProtocolException ex)
			{		
				MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker ClientProtocolException: " + ex.getMessage());				
			}		
			catch (IOException ex)
			{
				MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker IOException: " + ex.getMessage());				
			}
			catch (Exception ex)
			{			
				MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker Exception: " + ex.getMessage());				
			}
	
	    	MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker Continue...");
			try 
			{
				// The body runs at most once, because every path ends in break or return; break
				// and return both still pass through the finally block.
				for(;;) 
				{					
					if (response == null)
					{
						// A certificate failure on this retry breaks out without setting error,
						// while an IOException or any other exception does set it.
						get = new HttpGet(IP);
						
						try
						{
							response = UtilityFuncs.HttpClientExecute(httpClient, get, null);
						}
						catch (SSLPeerUnverifiedException ex)
						{
							certificateMissing = true;	
	
		    				hasBeenRecreated = true; // Don't consume content
							MNDLog.i(MND_LOG_TAG, "WisprConnectionCheck Connection check: certificate missing");	
							break;
						}
						catch (IOException ex)
						{		
							MNDLog.e(MND_LOG_TAG, "WisprConnectionCheck setting error IOException " + ex);	
							error = true;
							
		    				hasBeenRecreated = true; // Don't consume content
		    				
							// No status code
							break;
						}
						catch (Exception ex)
						{			
							MNDLog.e(MND_LOG_TAG, "WisprConnectionCheck Exception " + ex);	
							error = true;
							
		    				hasBeenRecreated = true; // Don't consume content	
		    				
		    				// No status code
							return;							
						}
					}
					
					MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker Got response for WISPr probe");							
					
					// Get the first response
					StatusLine statusLine = response.getStatusLine();
					httpStatusCode = statusLine.getStatusCode();
	
					MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker HTTP status code" + String.valueOf(httpStatusCode));							
					
					// Treat any of the configured status codes (e.g. 204) as SC_OK
					if (ignoreErrorCodes != null && ignoreErrorCodes.size() > 0)
					{
						// Codes are kept as strings. A non-numeric entry throws
						// NumberFormatException, which the outer catch turns into error=true.
						// Example: with ["204"], a status of 204 becomes 200.
						for (int i = 0; i < ignoreErrorCodes.size(); i++)
						{
							if (httpStatusCode == Integer.parseInt(ignoreErrorCodes.get(i)))
							{
								MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker setting HTTP status code to SC_OK");
								httpStatusCode = HttpStatus.SC_OK;
								break;
							}
						}
					}
					
					// Only 200, 403, 301, 302 and 307 go on to body inspection; for example, a 404
					// or a 500 sets error and returns without reading the body.
					if (httpStatusCode != HttpStatus.SC_OK && httpStatusCode != HttpStatus.SC_FORBIDDEN && 						
						httpStatusCode != HttpStatus.SC_MOVED_PERMANENTLY && 
						httpStatusCode != HttpStatus.SC_MOVED_TEMPORARILY &&
						httpStatusCode != HttpStatus.SC_TEMPORARY_REDIRECT)
					{
						MNDLog.e(MND_LOG_TAG, "ERROR WisprConnectionChecker setting error httpStatusCode " + String.valueOf(httpStatusCode));								
						error = true;
						
						readInputStream = false;
						hasBeenRecreated = true;
						return;
					}
					
					// On a redirect status code remember the Location header
					if (httpStatusCode == HttpStatus.SC_MOVED_PERMANENTLY ||
						httpStatusCode == HttpStatus.SC_MOVED_TEMPORARILY ||
						httpStatusCode == HttpStatus.SC_TEMPORARY_REDIRECT)
					{
						redirectDetected = true;		
						
						// Becomes "" when there is no Location header; the 307 branch below can
						// then fill it from an anchor in the body.
						redirectURL = getRedirectLocation(response);
					}
				
					entity = response.getEntity();
					
					if (entity != null) 
					{
						readInputStream = true;
						consumeContent = true;
						
						inputStream = entity.getContent();

						byte[] sBuffer = new byte[512];

						while ((bytesRead = inputStream.read(sBuffer)) != -1) 
						{
							buffer.write(sBuffer, 0, bytesRead);
						}

						dataAsString = new String(buffer.toByteArray());
					}
					else
					{
						MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker null entity");									
						// The literal "null" is what lets the generate_204 pattern "^null$"
						// recognise a response with no entity.
						dataAsString = "null";
					}
					
					SmartUtils.logLargeString(MND_LOG_TAG, "SmartWisprConnectionChecker dataAsString", dataAsString);
	
					// Sanitize the data
					dataAsString = dataAsString.replaceAll("\n", "");
					dataAsString = dataAsString.replaceAll("\r", "");						
					
					// Conditions are tried in order: pattern matched after a redirect, pattern
					// matched directly, WISPr content, then pattern missed. With an empty pattern
					// and no WISPr, none of them changes a flag.
					if (redirectDetected == true && patternMatch.length() > 0 && SmartUtils.findMatch(dataAsString, patternMatch, 2))
					{					
						// The expected page arrived even though the response was a redirect;
						// redirectURL is cleared so no portal address is reported.
						httpConnectionAvailable = true;
						redirectDetected = true;		
						redirectURL = "";
						
						MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker Working HTTP connection assumed due to pattern match");																	
					}
					else if (redirectDetected == false && patternMatch.length() > 0 && SmartUtils.findMatch(dataAsString, patternMatch, 2))
					{
						httpConnectionAvailable = true;
						
						MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker Working HTTP connection detected.");							
					}
					else if (SmartWisprHttpClient.wisprSupported(dataAsString)) 
					{		
						MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker WISPr detected.");
						wisprDetected = true;
						redirectDetected = true;
										
						// The login URL is taken from the WISPr body using the automatic-login
						// regex; it is "" when nothing matches.
						wisprURL = getURL(dataAsString, SmartAutomaticApLogin.LOGINURL_REGEX);
	
						MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker WISPr URL: " + redirectURL);		
					}
					else if (patternMatch.length() > 0)
					{
						// Pattern not found and no WISPr, so assume a redirect
						MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker Redirect assumed due to no HTTPD and no WISPr.");												
						// A configured pattern that is absent, with no WISPr content, is taken as
						// a portal even when the status was 200.
						redirectDetected = true;
						
						if (httpStatusCode == HttpStatus.SC_TEMPORARY_REDIRECT)
						{
							// Try and parse the URLs themselves
							if (redirectURL.length() == 0)
							{
								// A 307 with no Location header gets its URL from the first anchor
								// in the body.
								redirectURL = getURL(dataAsString, SmartAutomaticApLogin.ANCHOR_REGEX);
							}
						
							MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker SC_TEMPORARY_REDIRECT URL: " + redirectURL);
						}
						else
						{
							// Should get the response headers
							if (redirectURL.length() == 0)
							{
								// For 200, 403, 301 and 302, only the Location header is tried; a
								// 200 with no header leaves the URL empty.
								redirectURL = getRedirectLocation(response);								
							}
							
							MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker Redirect URL: " + redirectURL);
						}
					}
					
					break;
				}
			} 
			catch (SSLPeerUnverifiedException ex) 
			{
				// This catches certificate errors thrown while reading the body and, like the
				// earlier handlers, does not set error.
				certificateMissing = true;
				MNDLog.i(MND_LOG_TAG, "WisprConnectionCheck Connection check: certificate missing");
			} 			
			catch (IOException ex) 
			{
				MNDLog.e(MND_LOG_TAG, "WisprConnectionCheck setting error IOException " + ex);
				error = true;
			}
			catch (Exception ex) 
			{
				MNDLog.e(MND_LOG_TAG, "WisprConnectionCheck Exception " + ex);
				error = true;
				
				// Paths that set hasBeenRecreated skip closing the stream and consuming the entity
				// in the finally block.
				hasBeenRecreated = true; // Don't consume content
				return;
			} 
			finally 
			{
				MNDLog.i(MND_LOG_TAG, "WisprConnectionCheck Closing WISPr login resources.");

				// The stream and entity are released only on the normal path. The
				// ByteArrayOutputStream is closed on every path, though closing it has no effect.
				if (!hasBeenRecreated)
				{
					if (readInputStream == true && inputStream != null)
					{
		    			try 
		    			{
		    				inputStream.close();
		    			} 
		    			catch (IOException ex) 
		    			{
		    				MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker IOException on inputStream.close: " + ex.getLocalizedMessage());	    				
		    			}						
					}
					
					if (consumeContent == true && entity != null)		
					{
						try 
						{
							entity.consumeContent();
	
						} 
						catch (IOException ex) 
						{
							MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker IOException on entity.consumeContent: " + ex.getLocalizedMessage());							
						}					
					}
				}
				
				if (buffer != null)					
				{
					try 
					{
		    			buffer.close();
					} 
					catch (IOException ex) 
					{
						MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker IOException on content.close " + ex.getLocalizedMessage());						
					}
				}                
			}
		}

		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker TestConnection End WISPr: " + this.wisprDetected + " Redirect: " + this.redirectDetected + " Error: " + this.error);			
	}
	
	/**
	 * Static, so it returns the result of whichever instance was last constructed past the BSSID
	 * check.
	 */
	public static boolean getLastConnectedState()
	{
		return mLastConnectedState;
	}
	
	/**
	 * Returns the value of the first Location header, or "" when the header is absent or reading
	 * it throws.
	 */
	private static String getRedirectLocation(HttpResponse response) 
	{
		String location = "";		
	
		// Should get the response headers
		try
		{
			Header locationHdr = response.getFirstHeader("Location");
			
			if (locationHdr != null)
			{
				location = locationHdr.getValue();
			}
		}
		catch (Exception ex)
		{
			MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker getRedirectLocation exception: " + ex.getLocalizedMessage());
		}
		
		MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker getRedirectLocation: " + redirectURL);
		
		return location;
	}
	
	/**
	 * CR/LF are stripped before matching, and a null match becomes "" so callers can test the
	 * length.
	 */
	public static String getURL(String value, String regEx)
	{
		String strMatch = SmartUtils.getMatch(value.replaceAll("\n", "").replaceAll("\r", ""), regEx, 1, 2);
		if (strMatch == null)
		{
			strMatch = "";
		}		
		
		return strMatch;
	}
	
	public String getWISPrURL() 
	{		
		return wisprURL;
	}
	
	public boolean isHttpConnectionAvailable() 
	{
		return httpConnectionAvailable;
	}
	
	public boolean isWisprDetected() 
	{
		return wisprDetected;
	}

	boolean CertificateMissing()
	{
		return certificateMissing;
	}
	
	public String getDataAsString() 
	{
		return dataAsString;
	}

	/**
	 * Returns the static field, so it reflects the latest TestConnection in the process, not
	 * necessarily this instance.
	 */
	public String getRedirectURL() 
	{
		return redirectURL;
	}
	
	// GET the page at a URL and return it without newlines and returns
	public static String getHTML(Context context, String url, boolean allowRedirectURLs)
	{
		// null is returned for an empty URL, for a status outside 200/301/302/307, and when every
		// attempt throws.
		String returnVal = null;
		boolean timeout = false;
		
		if (url == null || url.length() == 0)
		{			
			MNDLog.d(MND_LOG_TAG, "SmartWisprConnectionChecker getHTML invalid url: " + url);
			return returnVal;
		}
			
        long t1 = System.currentTimeMillis();
        
        // Attempts are capped at three and also stop once ten seconds have passed since the first
        // one began.
        final int numRetries = 3;     
		
		for (int ii = 0; ii < numRetries && !timeout; ++ii)
		{			
			MNDLog.d(MND_LOG_TAG, "SmartWisprConnectionChecker getHTML retry: " + ii + " url: " + url + " allowRedirectURLs: " + allowRedirectURLs);
			
			HttpClient httpClient = null;
			InputStream inputStream = null;
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int bytesRead;
			
			HttpResponse response = null;
			HttpGet get = null;
			StatusLine statusLine = null;
						
			try
			{                	
				// Each attempt uses a fresh client, which the finally block shuts down.
				httpClient = new SmartWisprHttpClient(context).getClient(false);
				
				// Only spaces are encoded. The reassignment persists, so later attempts and the
				// redirect comparison use the encoded URL.
				url = url.replaceAll(" ", "%20");

				get = new HttpGet(url);		

				response = UtilityFuncs.HttpClientExecute(httpClient, get, null); 				
				
			    statusLine = response.getStatusLine();
    			
				// An unaccepted status ends the loop without a retry, so null is returned.
				if (statusLine.getStatusCode() != HttpStatus.SC_OK &&
					statusLine.getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY && 
					statusLine.getStatusCode() != HttpStatus.SC_MOVED_PERMANENTLY &&
					statusLine.getStatusCode() != HttpStatus.SC_TEMPORARY_REDIRECT)
				{						
					MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker getHTML failed http status code " + String.valueOf(statusLine.getStatusCode()));																
					break;
				}
				else if (statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY ||
						statusLine.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY || 
						statusLine.getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT)
				{
					MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker getHTML failed due to redirect http status code " + String.valueOf(statusLine.getStatusCode()));
					
                    // A Location already requested in this redirect chain stops the recursion. Each nested
                    // call has its own three attempts and ten second limit.
                    if (allowRedirectURLs)
                    {
                        String redirectURL = getRedirectLocation(response);
                        
                        MNDLog.i(MND_LOG_TAG, "SmartWisprConnectionChecker getHTML redirect URL: " + redirectURL);
                        
                        // A missing Location header, or one equal to the current URL, falls
                        // through, and the redirect page's own body is returned.
                        if (redirectURL != null && redirectURL.length() > 0 && !url.equals(redirectURL))
                        {              
                            // The first call on a thread creates the set and removes it when it
                            // finishes. Example: A redirects to B, and B redirects back to A. The
                            // set becomes {A, B}, A is found in it, so B's body is returned.
                            Set<String> chain = sRedirectChain.get();
                            boolean first = (chain == null);
                            if (first)
                            {
                                chain = new HashSet<String>();
                                sRedirectChain.set(chain);
                            }
                            chain.add(url);
                            try
                            {
                                if (!chain.contains(redirectURL))
                                {
                                    // Return any failure at this level now
                                    return getHTML(context, redirectURL, true);
                                }
                            }
                            finally
                            {
                                if (first)
                                {
                                    sRedirectChain.remove();
                                }
                            }
                        }	
                    }
				}
				
			    // This is the body of a 200 response or of a redirect that was not followed. A
			    // null entity throws NullPointerException, which the catch below logs, and the
			    // next attempt runs.
			    inputStream = response.getEntity().getContent();
	
		    	byte[] sBuffer = new byte[512];

		    	while ((bytesRead = inputStream.read(sBuffer)) != -1) 
		    	{
		    		buffer.write(sBuffer, 0, bytesRead);		    							    		
		    	}

		        String dataAsString = new String(buffer.toByteArray());
		        
		        // Strip out newlines and returns
				dataAsString = dataAsString.replaceAll("\n", "");
				dataAsString = dataAsString.replaceAll("\r", "");
				
				returnVal = dataAsString;		
	            break;
			}	
            catch (Exception ex)
            {
            	// Exceptions are logged only, and the loop tries again unless the time limit or
            	// the attempt count has been reached.
            	MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker getHTML exception: " + ex.getLocalizedMessage());
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ex)
                    {
                        MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker getHTML IOException on inputStream.close: " + ex.getLocalizedMessage());
                    }
                }
                if (response != null && response.getEntity() != null)
                {
                    try
                    {
                        response.getEntity().consumeContent();
                    }
                    catch (IOException ex)
                    {
                        MNDLog.e(MND_LOG_TAG, "SmartWisprConnectionChecker getHTML IOException on entity.consumeContent: " + ex.getLocalizedMessage());
                    }
                }
                if (httpClient != null)
                {
                    // Shutting down releases the connections of this attempt's client; each retry
                    // builds a new client.
                    httpClient.getConnectionManager().shutdown();
                }
            }
			
    		// Measured after each attempt from the first start. Example: if attempt one takes 4 s
    		// and attempt two takes 7 s, elapsed is 11 s and no third attempt runs.
    		timeout = (System.currentTimeMillis() - t1 > 10000L);
		}
		
		return returnVal;
	}
	
	public static String encodeURL(String url)
    {      
		try
		{
	        // Rebuild the URL through URI so that the path and query get encoded
            URL url1 = new URL(url);
            URI uri = new URI(url1.getProtocol(), null, url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), null);
            url = uri.toString();	                    			
		}
		catch (Exception e) 
		{
			// On any failure the input is returned unchanged.
			MNDLog.e(MND_LOG_TAG, "encodeURL exception: " + e.getLocalizedMessage());
		}

        return url;
    }
	
	// Pattern expected on the page of well-known connectivity check URLs
	public static String LookupPatternMatch(String url)
	{
		// Unrecognised URLs return "", which disables pattern matching in TestConnection.
		String pattermMatch = "";
		
		try
		{
			// The exact check URLs are tested before the domain substrings, because
			// GOOGLE_BLANK_URL also contains "google.com" and would otherwise get the title
			// pattern.
			if (url.contains(GOOGLE_BLANK_URL))
			{
				// Empty page if all is OK
				pattermMatch = REGEX_EMPTY;
			}
			else if (url.contains(GOOGLES_BLANK_URL))
			{
				pattermMatch = REGEX_EMPTY;
			}			
			else if (url.contains(APPLE_SUCCESS_URL))
			{
				pattermMatch = REGEX_SUCCESS;				
			}
			else if (url.contains(MICROSOFT_NCSI_TXT_URL))
			{
				pattermMatch = REGEX_MS_NCSI;
			}			
			else if (url.contains("google.com"))
			{
				pattermMatch = REGEX_GOOGLE;
			}
			else if (url.contains("apple.com"))
			{
				pattermMatch = REGEX_APPLE;				
			}
			else if (url.contains("microsoft.com"))
			{
				pattermMatch = REGEX_MICROSOFT;
			}
			else if (url.contains("yahoo.com"))
			{
				pattermMatch = REGEX_YAHOO;
			}
		}
		catch (Exception ex)
		{
			// A null URL throws NullPointerException here, and the method returns "".
			MNDLog.e(MND_LOG_TAG, "LookupPatternMatch exception: " + ex.getLocalizedMessage());
		}
		
		MNDLog.i(MND_LOG_TAG, "LookupPatternMatch returning " + pattermMatch);
		
		return pattermMatch;
	}
};
