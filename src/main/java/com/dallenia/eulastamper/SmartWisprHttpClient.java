/*
 * Sets up the HTTP clients used for WISPr captive-portal requests and recognises WISPr pages. The
 * constructor builds two parameter sets and two pooled connection managers over one shared scheme
 * registry; the two differ only in whether redirects are followed. getClient then wraps the
 * manager for the chosen mode in a new DefaultHttpClient, so the constructor must have run before
 * any client is requested. wisprSupported is a separate static text check on a page's content.
 */
package com.dallenia.eulastamper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dallenia.nwd.log.MNDLog;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 A class to manage the HTTP clients used for Wispr requests, with their settings and timeouts.
 */
public class SmartWisprHttpClient
{
	/*#################################################################################################################*/
	/*############################################### Public fields ###################################################*/
	/*#################################################################################################################*/

	public static final String LOG_TAG = "MNDLOG_JAVA_SMARTWISPRHTTPCLIENT";
	/**
	 * These flags serve two purposes: they are passed to setRedirecting, and getClient compares
	 * its argument with REDIRECT_ON to pick a manager.
	 */
	static final boolean REDIRECT_ON = true;
	static final boolean REDIRECT_OFF = false;
	
	/*#################################################################################################################*/
	/*############################################### Private fields ##################################################*/
	/*#################################################################################################################*/
	private final static String KTextWISPAccessGatewayParamStart ="<WISPAccessGatewayParam";
	/**
	 * The start markers leave out the closing '>' so that tags carrying attributes, such as
	 * namespace declarations, still match.
	 */
	private final static String KTextWISPAccessGatewayParamEnd = "</WISPAccessGatewayParam>";
	private final static String KTextMessageTypeStart = "<MessageType";
	private final static String KTextMessageTypeEnd = "</MessageType";
	private final static String KTextResponseCodeStart = "<ResponseCode";
	private final static String KTextResponseCodeEnd = "</ResponseCode";
	private final static String TAG = "EasySmart";
	
	/**
	 * Set only in the constructor; getClient would pass nulls if it could run before them.
	 */
	private ThreadSafeClientConnManager manager = null;
	private ThreadSafeClientConnManager redirectmanager = null;
	private HttpParams params = null;
	private HttpParams redirectparams = null;
	/**
	 * Timeout in milliseconds for both connecting and socket reads, shared by both modes; 30000
	 * stays in force if the configuration lookup fails.
	 */
	private int timeout = 30000;
	
	/**
	 * Returns true only when all six markers appear somewhere in the page, for example
	 * "<WISPAccessGatewayParam
	 * ...><MessageType>100</MessageType><ResponseCode>0</ResponseCode></WISPAccessGatewayParam>".
	 * Order and nesting are not checked, and a null page throws NullPointerException.
	 */
	static Boolean wisprSupported(String pageContent)
	{
		// Lets ask politely if the page support WISPr or not
		Boolean ret = false;
		
		if (pageContent.contains(KTextWISPAccessGatewayParamStart) && 
			pageContent.contains(KTextWISPAccessGatewayParamEnd) && 
			pageContent.contains(KTextMessageTypeStart) && 
			pageContent.contains(KTextMessageTypeEnd) &&
			pageContent.contains(KTextResponseCodeStart) &&
			pageContent.contains(KTextResponseCodeEnd))
		{
			ret = true;
		}
		
		return ret;
	}
	
	
	/*#################################################################################################################*/
	/*############################################# Construction/destruction ##########################################*/
	/*#################################################################################################################*/
    public SmartWisprHttpClient(Context context)
    {
    	MNDLog.e("Log_JAVA_" + LOG_TAG, "WisprHttpClient");
    	
    	// Read the version name from the Android manifest
    	String version = "0";    	
    	// When the package manager or package name lookup fails, the version stays "0"; a null
    	// versionName would be concatenated as the text "null".
    	if (context.getPackageManager() != null)
    	{
			try
			{
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e) {}
    	}
    	
		// Get the timeout from the configuration
		try
		{
			// The configured value is in seconds, e.g. 45 gives 45000 ms. Any exception leaves the
			// 30000 default untouched.
			timeout = 1000 * SmartConfigXmlParser.getConfigXmlParser(context).itemInt("wispr_http_client_timeout", 30);
		}
		catch (Exception e) {}
		
		params = new BasicHttpParams();
		// Redirects stay off here so the caller sees the portal's 3xx response itself, including
		// its Location header.
		HttpClientParams.setRedirecting(params, SmartWisprHttpClient.REDIRECT_OFF);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		// Disabling Expect: 100-continue sends request bodies at once instead of waiting for an
		// interim reply.
		HttpProtocolParams.setUseExpectContinue(params, false);
		// Produces "<base agent> <package name>-<version>", and the same string is used for both
		// modes.
		String userAgentString = SmartUtils.getUserAgentString() + 
				" " + context.getPackageName() + 
				"-" + 
				version;
		
		MNDLog.i("Log_JAVA_" + LOG_TAG, "User-Agent:" + userAgentString);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpProtocolParams.setUserAgent(params, userAgentString);		

		// The browser-compatible verifier lets a wildcard certificate match hosts at any subdomain
		// depth; the cast works because Apache's verifiers implement X509HostnameVerifier.
		HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
	
		// The verifier is set on the factory returned here, so every https connection made through
		// it uses that verifier.
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		sf.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);

		// One registry serves both managers, mapping http to port 80 with plain sockets and https
		// to port 443 with the configured SSL factory.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sf, 443));

		// Thread-safe pooled manager, so clients from getClient can be used from several threads
		// and share connections within one mode.
		manager = new ThreadSafeClientConnManager(params, registry);
		
		
		//create also one with redirect
		redirectparams = new BasicHttpParams();
		// Repeats every setting of the non-redirect set except this flag. A change to one set must
		// be copied to the other, or the two modes drift apart.
		HttpClientParams.setRedirecting(redirectparams, SmartWisprHttpClient.REDIRECT_ON);
		HttpProtocolParams.setVersion(redirectparams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(redirectparams, "utf-8");
		HttpProtocolParams.setUseExpectContinue(redirectparams, false);
		HttpProtocolParams.setUserAgent(redirectparams, userAgentString);
		HttpConnectionParams.setConnectionTimeout(redirectparams, timeout);
		HttpConnectionParams.setSoTimeout(redirectparams, timeout);
		
		redirectmanager = new ThreadSafeClientConnManager(redirectparams, registry);
    }

    /**
     * Builds a new client on each call; clients for the same mode share one manager and parameter
     * object, so pooled connections and settings are shared between them.
     */
    public DefaultHttpClient getClient(boolean redirect)
	{	
    	DefaultHttpClient ret;
    	// Only REDIRECT_ON (true) selects the redirect-following manager, and any other value gets
    	// the one that does not follow redirects.
    	if (redirect == SmartWisprHttpClient.REDIRECT_ON)
    	{
    		ret = new DefaultHttpClient(redirectmanager,redirectparams);
    	}
    	else
    	{
    		ret = new DefaultHttpClient(manager,params);
    	}
		
    	return ret;
	}
	
	/*#################################################################################################################*/
	/*########################################## Superclass Method Overrides ##########################################*/
	/*#################################################################################################################*/

	/*#################################################################################################################*/
	/*################################################# Public Means ##################################################*/
	/*#################################################################################################################*/

	/*#################################################################################################################*/
	/*################################################# Private Means #################################################*/
	/*#################################################################################################################*/

	/*#################################################################################################################*/
	/*############################################## Events and Callbacks #############################################*/
	/*#################################################################################################################*/

	/*#################################################################################################################*/
	/*############################################## Accessor Methods #################################################*/
	/*#################################################################################################################*/

	/*#################################################################################################################*/
	/*################################################## Inner Classes ################################################*/
	/*#################################################################################################################*/

}
