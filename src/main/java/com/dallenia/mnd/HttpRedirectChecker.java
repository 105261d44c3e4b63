/*
 * Detects whether HTTP requests are being redirected, for example by a captive portal, by probing
 * several URLs in parallel and reporting one result to a ResultHandler. CheckRedirect marks the
 * checker running and starts one thread per URL. Each thread runs a CheckRedirectedRunnable that
 * calls RedirectTestSmart up to m_RetryAttempt times through SmartWisprConnectionChecker. The
 * threads share the remaining-thread count, the error count and the canceled and handler-called
 * flags. The first redirect found is reported at once, while no-redirect and error outcomes wait
 * for the last thread or for every URL to have failed. CheckNotRedirect instead runs one probe on
 * the calling thread.
 */
package com.dallenia.mnd;

import android.content.Context;

import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.eulastamper.SmartUtils;
import com.dallenia.eulastamper.SmartWisprConnectionChecker;
import com.dallenia.eulastamper.SmartWisprHttpClient;
import com.dallenia.nwd.log.MNDLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpRedirectChecker {

    /**
     * Shared by all worker threads. CheckRedirect resets canceled and handler-called at each
     * start. The thread that claims the callback sets handler-called, so other threads stop at
     * their next check.
     */
    private Boolean m_canceled = false;
    private Boolean m_resultHandlerCalled = false;
    private Boolean m_running = false;

    /**
     * Number of RedirectTestSmart attempts per URL. Only "ERROR" results use up an extra attempt,
     * because a null result or a redirect ends the loop.
     */
    private final int m_RetryAttempt=3;
    private ResultHandler m_resultHandler = null;
    /**
     * Guarded by m_lock: counts worker threads that have not finished. Each run decrements it
     * exactly once, on either the early-exit or the normal path.
     */
    private int m_remainingCheckURLs = 0;
    /**
     * Set to urls.length * m_RetryAttempt in CheckRedirect, so two URLs give 6. run treats a value
     * of zero or less combined with a null result as undetermined.
     */
    private int m_RedirectedURLCount = 0;
    private String[] m_URLs = null;
    /**
     * Guarded by m_lock: number of threads whose final result was "ERROR". When it equals
     * m_URLs.length, every URL failed.
     */
    private int m_ErrorCount = 0;
    private Object m_lock = new Object();
    private final int SOCKET_TIMEOUT = 6 * 1000;
    private final int CONNECTION_TIMEOUT = 6 * 1000;
    private int m_SourceId = 0;
    /**
     * Read by setRedirectUrlHelper when no redirect URL is passed in. CheckRedirect overwrites it
     * before it validates its other arguments.
     */
    private String m_DefaultRedirectURL = "";
    private Context m_Context = null;

    private final String LOG_TAG = "MNDLOG_JAVA_HTTP_REDIRECT_CHECKER";

    /**
     * Leaves m_Context null, and run later passes this value to SmartOffloadFeatures.getInstance.
     */
    public HttpRedirectChecker(ResultHandler resultHandler,int sourceID) {
        this.m_resultHandler = resultHandler;
        m_SourceId = sourceID;

    }
    /**
     * Leaves m_SourceId at 0, so callbacks from an instance built this way report source 0.
     */
    public HttpRedirectChecker(ResultHandler resultHandler,Context context) {
        m_Context = context;
        this.m_resultHandler = resultHandler;

    }

    /**
     * Starts an asynchronous check and returns at once, and the result arrives through the
     * ResultHandler on a worker thread. Throws when urls is null or empty, or when an earlier
     * check still has threads running.
     */
    public void CheckRedirect(String[] urls, String defautlRedirectURL, boolean bCheckInternetIncludingCaptivePortal) throws Exception {
        MNDLog.i(LOG_TAG, "CheckRedirect - defaultRedirectURL: "+defautlRedirectURL);
        m_DefaultRedirectURL = defautlRedirectURL;
        if (urls == null || urls.length==0) {
            throw new Exception("HttpRedirectChecker.CheckRedirect: urls is empty.");
        }
        // The running test and the set happen under one lock, so two concurrent calls cannot both
        // start. The flag stays set until a worker sees the remaining count reach zero.
        synchronized (m_lock) {
            if (m_running)
                throw new Exception("HttpRedirectChecker: already running.");
            m_running = true;
            m_resultHandlerCalled = false;
            m_canceled = false;
        }
        // The counts are set before any thread starts, so no worker can decrement them first.
        // Example: three URLs give m_remainingCheckURLs 3 and m_RedirectedURLCount 9.
        synchronized (m_lock) {
            m_remainingCheckURLs = urls.length;
            m_RedirectedURLCount = m_remainingCheckURLs * m_RetryAttempt;
        }
        MNDLog.i(LOG_TAG, "QOS_Tracking- starting CheckRedirectedRunnable thread");
        // Clears the shared last checker instance so that RedirectTestSmart can store one from
        // this round.
        SmartWisprConnectionChecker.SetLastInstance(null);
        m_URLs = urls;
        m_ErrorCount = 0;
        for (int i = 0; i < urls.length; i++) {
            MNDLog.i(LOG_TAG, "QOS_Tracking- starting CheckRedirectedRunnable thread with url: " + urls[i]);
            // One thread per URL. The threads are not joined, and each one ends by updating the
            // shared counters.
            Thread checkThread = new Thread(new CheckRedirectedRunnable(urls[i]));
            checkThread.start();
        }
    }
    /**
     * Only sets the flag. Workers check it before each attempt and before calling back, so a probe
     * already in progress still completes, and m_running is cleared only as threads finish.
     */
    public void Cancel(){
        synchronized (m_canceled) {
            m_canceled = true;
        }
        MNDLog.i(LOG_TAG, "QOS_Tracking- Canceled.");
    }
    /**
     * Runs one RedirectTestSmart probe synchronously on the caller's thread, with no retries and
     * no callback. A redirect URL or "ERROR" gives false. An exception leaves ReturnURL null, so
     * true is returned, just as when the connection is available.
     */
    public boolean CheckNotRedirect( String urls) throws Exception {
        if (urls == null) {
            throw new Exception("QOS_Tracking- HttpRedirectChecker:CheckNotRedirect:- urls is empty.");
        }

        String ReturnURL = null;
        try {
            CheckRedirectedRunnable cht = new CheckRedirectedRunnable(urls);
            ReturnURL = cht.RedirectTestSmart(urls);
        }
        catch (Exception e) {
            MNDLog.w(LOG_TAG, "CheckRedirectedRunnable: Exception - " + e.getMessage());
        }
            if(ReturnURL!=null){
                return false;
            }
            return true;

    }

    /**
     * bRedirectedChecker is true when a redirect was found, and redirectURL is then the redirect
     * target. When it is false, redirectURL is null or "ERROR". url is the URL that was probed,
     * and sourceId is the constructor's value.
     */
    public interface ResultHandler {
        void OnHttpRedirectedCheckerFinished(boolean bRedirectedChecker, String redirectURL, String url, int sourceId);
    }

    /**
     * Worker for one URL. It extends DefaultRedirectHandler so that, when used as an HttpClient
     * redirect handler, getLocationURI records the target in m_redirectUrl. run itself probes
     * through RedirectTestSmart.
     */
    public class CheckRedirectedRunnable extends DefaultRedirectHandler implements Runnable {
        private static final String REDIRECT_LOCATIONS = "http.protocol.redirect-locations";
        private String m_url;
        private String m_redirectUrl = null;
        private boolean m_RedirectCallbackexectued =false;
        private boolean m_RedirectCallBackCalled = false;

        public CheckRedirectedRunnable(String url) {
            this.m_url = url;
            m_redirectUrl = null;
        }
        /**
         * Reads the whole body from conn.getContent() line by line and joins the lines with no
         * separator, so line breaks are lost. Each line is also logged.
         */
        private String getData(HttpURLConnection conn) throws Exception {
            StringBuffer text = new StringBuffer();
            InputStreamReader i = new InputStreamReader((InputStream) conn.getContent());
            BufferedReader buff = new BufferedReader(i);
            String line;
            MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getData");
            do {
                line = buff.readLine();
                if(line != null) {
                    MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:"+ line);
                    text.append(line);
                }
            } while (line != null);
            return text.toString();
        }
        public String  GetRedirectURL(){
            return m_redirectUrl;

        }
        /**
         * Same as the other overload, but for an HttpResponse. A null entity yields an empty
         * string. An IOException is logged and the text read so far is returned. The reader is
         * closed in finally.
         */
        private String getData(HttpResponse response) throws Exception {
            StringBuffer text = new StringBuffer();
            InputStreamReader i = null;
            HttpEntity entity = response.getEntity();
            try {
                if(entity!= null) {
                    i = new InputStreamReader(response.getEntity().getContent());
                    BufferedReader buff = new BufferedReader(i);
                    String line;
                    MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getData");
                    do {
                        line = buff.readLine();
                        if(line != null) {
                            MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getData:"+ line);
                            text.append(line);
                        }
                    } while (line != null);
                }
                else{
                    MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getData: Entity is null");
                }
            } catch (IOException e) {
                MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getData: Exception:"+e.getMessage());
                e.printStackTrace();
            }
            finally {
                if(i!=null)
                    i.close();
            }
            return text.toString();
        }
        public String getRedirectURL(HttpResponse response, HttpContext context) {
            String redirectURL = null;
            if (response == null) {
                MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getRedirectURL: HTTP response may not be null");
            } else {
                Header locationHeader = response.getFirstHeader("location");
                if (locationHeader == null) {
                    MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getRedirectURL: Received redirect response " + response.getStatusLine() + " but no location header");
                } else {
                    String location = locationHeader.getValue();
                    location = location.replaceAll(" ", "%20");
                    URI uri = null;

                    try {
                        uri = new URI(location);
                    } catch (URISyntaxException e) {
                        MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getRedirectURL: Invalid redirect URI: " + location);
                        return null;
                    }

                    HttpParams params = response.getParams();
                    // A relative location is resolved against the original request URI, rewritten
                    // onto the target host. The context must therefore hold http.target_host and
                    // http.request.
                    if (!uri.isAbsolute()) {
                        if (params.isParameterTrue("http.protocol.reject-relative-redirect")) {
                            MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getRedirectURL: Relative redirect location \'" + uri + "\' not allowed");
                            return null;
                        }

                        HttpHost target = (HttpHost) context.getAttribute("http.target_host");

                        if (target == null) {
                            MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getRedirectURL: Target host not available in the HTTP context");
                            return null;
                        }

                        HttpRequest request = (HttpRequest) context.getAttribute("http.request");

                        try {
                            URI absoluteRequestURI = URIUtils.rewriteURI(new URI(request.getRequestLine().getUri()), target, true);
                            uri = URIUtils.resolve(absoluteRequestURI, uri);
                        } catch (URISyntaxException ex) {
                            MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getRedirectURL:"+ex.getMessage());
                            return null;
                        }
                    }

                    // When circular redirects are disallowed, each target is recorded in the
                    // context's RedirectLocations. A repeated target is only logged, not rejected,
                    // and is still returned.
                    if (params.isParameterFalse("http.protocol.allow-circular-redirects")) {
                        RedirectLocations redirectLocations = (RedirectLocations) context.getAttribute("http.protocol.redirect-locations");
                        if (redirectLocations == null) {
                            redirectLocations = new RedirectLocations();
                            context.setAttribute("http.protocol.redirect-locations", redirectLocations);
                        }

                        URI check = null;
                        if (uri.getFragment() != null) {
                            try {
                                HttpHost fragmentTarget = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
                                check = URIUtils.rewriteURI(uri, fragmentTarget, true);
                            } catch (URISyntaxException ex) {
                                MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getRedirectURL:"+ex.getMessage());
                                return null;
                            }
                        } else {
                            check = uri;
                        }
                        if (redirectLocations.contains(check)) {
                            MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:getRedirectURL: Circular redirect to \'" + check + "\'");
                        } else {
                            redirectLocations.add(check);
                        }
                        uri = check;
                    }

                    redirectURL = uri.toString();
                }
            }

            return redirectURL;
        }
        /**
         * Called by HttpClient when it follows a redirect. Stores the resolved target in
         * m_redirectUrl and returns it as a URI, or returns null when it cannot be resolved.
         */
        @Override
        public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
            URI retval = null;
            m_RedirectCallBackCalled = true;
            String tempURL = getRedirectURL(response,context);
            if(tempURL!=null){
                m_redirectUrl = tempURL;
                try {
                    retval = new URI(tempURL);
                }
                catch(Exception e)
                {
                    MNDLog.i(LOG_TAG,"CheckRedirectedRunnable:getLocationURI- Exception:"+ MNDLog.GetExceptionMessage(e));
                }
            }
            else{
                MNDLog.i(LOG_TAG,"CheckRedirectedRunnable:getLocationURI- getRedirectURL returned NULL m_redirectUrl ="+m_redirectUrl);
            }
            return retval;
        }
        public boolean CheckForRedirection(URL source, URL redirected) {
            boolean retVal = false;
            String sourceWithOutWWW = source.getHost();
            String redirectWithOutWWW = redirected.getHost();

            sourceWithOutWWW = sourceWithOutWWW.toLowerCase().replace("www.", "");
            redirectWithOutWWW = redirectWithOutWWW.toLowerCase().replace("www.", "");
            MNDLog.i(LOG_TAG,"QOS_Tracking- CheckRedirectedRunnable:CheckForRedirection- sourceWithOutWWW:"+sourceWithOutWWW+"redirectWithOutWWW"+redirectWithOutWWW);

            if (!redirectWithOutWWW.equals(sourceWithOutWWW) && !redirectWithOutWWW.contains(sourceWithOutWWW)) {
                retVal = true;
            }

            return retVal;
        }
        /**
         * Treats 301, 302, 303 and 307 as redirects. Every other code, 308 included, gives false.
         */
        public boolean CheckRedirectResponse(int responsecode) {
            boolean retval = false;
            switch(responsecode) {
                case 301:
                case 302:
                case 303:
                case 307:
                    retval = true;
                    break;
                default:
                    retval = false;
                    break;
            }
            return retval;
        }
        /**
         * Chooses the redirect URL to report: the passed value when it is non-null, otherwise
         * m_DefaultRedirectURL, otherwise the URL under test.
         */
        public String setRedirectUrlHelper(String passedInRedirectUrl){
            String retVal;
            if (passedInRedirectUrl == null) {
                if (m_DefaultRedirectURL == null)
                {
                    // No default redirect URL from policy, so fall back to the URL under test.
                    retVal = m_url;

                    MNDLog.w(LOG_TAG, "QOS_Tracking: CheckRedirectedRunnable:setRedirectUrlHelper - The DefaultRedirectURL defined in policy is null.");
                }
                else
                {
                    retVal = m_DefaultRedirectURL;

                    MNDLog.w(LOG_TAG, "QOS_Tracking: CheckRedirectedRunnable:setRedirectUrlHelper - Setting redirectURL to the DefaultRedirectURL defined in policy.");
                }
            }
            else
            {
                retVal = passedInRedirectUrl;
            }
            return retVal;
        }
        /**
         * Returns null when the HTTP connection is available, "ERROR" when the checker reports an
         * error, and otherwise the checker's redirect URL. Exceptions are logged, and "ERROR" is
         * returned.
         */
        public String RedirectTestSmart(String inputUrl) {
            MNDLog.w(LOG_TAG, "QOS_Tracking: RedirectTestSmart Test URL: " + inputUrl);

            String redirectUrl = "";

            try
            {
                // A new client and a new checker are created on every call. They use
                // SmartUtils.mCtx, not m_Context.
                HttpClient httpClient = new SmartWisprHttpClient(SmartUtils.mCtx).getClient(true);
                SmartWisprConnectionChecker response = SmartWisprConnectionChecker.CreateInstance(SmartUtils.mCtx, httpClient, inputUrl);
                if (response.isHttpConnectionAvailable())
                {
                    // Connection is fine, no redirect
                    MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable RedirectTestSmart connection available for url: " + inputUrl);
                    redirectUrl = null;
                }
                else if (response.error)
                {
                    // We do not know the connection state
                    MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable RedirectTestSmart connection available for url: " + inputUrl);
                    redirectUrl = "ERROR";
                }
                else
                {
                    redirectUrl = response.getRedirectURL();
                    MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable RedirectTestSmart redirect detected for url: " + inputUrl);
                    // Stores this checker as the shared last instance when none is stored yet, or
                    // when this one read a non-empty body. A later response with content therefore
                    // replaces an earlier empty one.
                    if ((SmartWisprConnectionChecker.GetLastInstance() == null) || ((response.getDataAsString()!=null) && (response.getDataAsString().length()>0)))
                        SmartWisprConnectionChecker.SetLastInstance(response);
                }
            }
            catch (Exception ex2)
            {
                MNDLog.e(LOG_TAG, "QOS_Tracking: RedirectTestSmart exception: " + ex2.getMessage());
                redirectUrl = "ERROR";
            }
            MNDLog.w(LOG_TAG, "QOS_Tracking: RedirectTestSmart URL: " + redirectUrl);
            return redirectUrl;
        }

        /**
         * Used by the early exits of run. It counts the thread as finished without a callback and
         * clears m_running when it was the last thread.
         */
        private void finishWithoutResult() {
            synchronized (m_lock) {
                if (--m_remainingCheckURLs <= 0) {
                    m_running = false;
                }
            }
        }

        @Override
        public void run()
        {

            // Each early exit calls finishWithoutResult so that the remaining count still reaches
            // zero.
            if ((m_url == null) || (m_url.length() == 0))
            {
                MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable: URL is null.");
                finishWithoutResult();
                return;
            }
            synchronized (m_canceled) {
                if (m_canceled) {
                    MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable: canceled.");
                    finishWithoutResult();
                    return;
                }
            }

            synchronized (m_resultHandlerCalled) {
                if (m_resultHandlerCalled) {
                    MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable: result hanler already called, abort check.");
                    finishWithoutResult();
                    return;
                }
            }

            // Each URL thread keeps its own attempt budget and does not share it with the other
            // threads.
            int retry = m_RetryAttempt;



            MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable: checking " + m_url);
            String redirectedUrl = null;

            // Loop trace: a null result or a redirect sets retry to 0, and the decrement that
            // follows ends the loop after one probe. "ERROR" decrements and tries again, so three
            // errors end the loop with "ERROR". Cancel and an already-called handler are rechecked
            // before every attempt.
            while(retry>0){
                synchronized (m_canceled) {
                    if (m_canceled) {
                        MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable: canceled");
                        break;
                    }
                }
                synchronized (m_resultHandlerCalled) {
                    if (m_resultHandlerCalled) {
                        MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable: result handler already called.");
                        break;
                    }
                }
                try {
                    redirectedUrl = RedirectTestSmart(m_url);
                    if(redirectedUrl==null){
                        MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable no redirect so finished for url: " + m_url);
                        retry = 0;
                    }
                    else if(redirectedUrl.contentEquals("ERROR")){
                        retry--;
                        continue;
                    }
                    else {
                        MNDLog.i(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable no error so finished for url: " + m_url);
                        retry = 0;
                    }
                    retry--;

                }  catch(Exception e){
                    MNDLog.w(LOG_TAG, "QOS_Tracking- run:CheckRedirectedRunnable: run Exception - " + e);
                    e.printStackTrace();
                    break;
                }
            }

            MNDLog.i(LOG_TAG, "CheckRedirectedRunnable: finished, url = " + (redirectedUrl != null ? redirectedUrl : "null"));
            // Set only when this thread claims the normal callback through m_resultHandlerCalled.
            boolean bResultHandlerCallback = false;
            int remainingThreads;
            int errorCount = 0;
            // The decrement and the error count are updated together under m_lock, so each thread
            // reads a consistent pair of values.
            synchronized (m_lock) {
                remainingThreads = --m_remainingCheckURLs;
                if ((redirectedUrl != null) && redirectedUrl.contentEquals("ERROR"))
                    errorCount = ++m_ErrorCount;
            }

            // When the redirect state can't be determined, treat the tested URL as the redirect URL.
            if (m_RedirectedURLCount <= 0 && redirectedUrl == null) {

                MNDLog.i(LOG_TAG, "CheckRedirectedRunnable: Cannot determine for sure if this site is being redirected");

                if (redirectedUrl == null)
                    redirectedUrl = m_url;
            }
            if(redirectedUrl != null){
                if(redirectedUrl.contentEquals("ERROR")){
                    // The all-error callback fires only in the thread whose increment made
                    // errorCount equal the URL count, for example the third of three failing
                    // threads. It passes "ERROR" directly, and it neither sets
                    // m_resultHandlerCalled nor updates the offload states.
                    if(errorCount == m_URLs.length){
                        synchronized (m_canceled) {
                            if (!m_canceled) {
                                if (m_resultHandler != null) {
                                    m_resultHandler.OnHttpRedirectedCheckerFinished(false, redirectedUrl, m_url, m_SourceId);
                                }
                            }
                        }
                    }


                }else if(!redirectedUrl.contentEquals("ERROR")) {
                    MNDLog.i(LOG_TAG, "CheckRedirectedRunnable: GET on " + m_url + " :- redirected to " + redirectedUrl);
                    // The first thread to claim m_resultHandlerCalled reports a redirect at once.
                    // Threads still retrying see the flag before their next attempt and stop.
                    synchronized (m_canceled) {
                        if (!m_canceled) {

                            synchronized (m_resultHandlerCalled) {
                                if (!m_resultHandlerCalled) {
                                    bResultHandlerCallback = true;
                                    // for the redirect case we'll call immediately and not wait for the other possible threads
                                    m_resultHandlerCalled = true;
                                } else {
                                    MNDLog.i(LOG_TAG, "CheckRedirectedRunnable: result handler already called.");
                                }
                            }
                        } else {
                            MNDLog.i(LOG_TAG, "CheckRedirectedRunnable: canceled");
                        }
                    }
                }
            }
            if (!bResultHandlerCallback) {

            	// No-redirect and partial-error results wait for the last thread. Example: with
            	// three URLs where two return null and one errors, only the thread whose
            	// remainingThreads is 0 claims the callback.
            	if ((redirectedUrl == null) || (redirectedUrl.contentEquals("ERROR") && (errorCount < m_URLs.length))) {
                    MNDLog.i(LOG_TAG, "CheckRedirectedRunnable: GET on " + m_url + " :- not redirected, remaining threads: " + remainingThreads);

                    // If this is the last pending thread then call back now.
                    if (remainingThreads <= 0) {
                        synchronized (m_canceled) {
                            if (!m_canceled) {
                                synchronized (m_resultHandlerCalled) {
                                    if (!m_resultHandlerCalled) {
                                        bResultHandlerCallback = true;
                                        m_resultHandlerCalled = true;
                                    } else {
                                        MNDLog.i(LOG_TAG, "CheckRedirectedRunnable: result handler already called.");
                                    }
                                }
                            } else {
                                MNDLog.i(LOG_TAG, "CheckRedirectedRunnable: canceled");
                            }
                        }
                    }
            	}
            }

            // The callback runs outside the flag locks but under a lock on m_resultHandler.
            if (bResultHandlerCallback && m_resultHandler != null) {
                synchronized (m_resultHandler) {
                    SmartOffloadFeatures offloadFeatures = SmartOffloadFeatures.getInstance(m_Context);


                    // No redirect or an error: the offloaded states are updated with true, and the
                    // handler gets false with a null redirect URL.
                    if ((redirectedUrl == null) || (redirectedUrl.contentEquals("ERROR"))) {
                        offloadFeatures.updateOffloadedStates(true);
                        m_resultHandler.OnHttpRedirectedCheckerFinished(false, null, m_url, m_SourceId);
                    } else {
                        // The connected network is looked up when the callback runs, not when the
                        // probe ran.
                        String ssidToDisable = SmartUtils.GetConnectedSSID();
                        String bssidToDisable = SmartUtils.GetConnectedBSSID();

                        // On a redirect, the connected network is removed from the EULA and
                        // auto-login lists by SSID and by BSSID, but only when both values are
                        // non-empty.
                        if ((ssidToDisable != null) && (ssidToDisable.length() > 0) && (bssidToDisable != null) && (bssidToDisable.length() > 0)) {
                            MNDLog.i(LOG_TAG, "CheckRedirectedRunnable updating offload features for ssid: " + ssidToDisable + " bssid: " + bssidToDisable + " due to no internet");

                            offloadFeatures.removeAPEULANetwork(ssidToDisable);
                            offloadFeatures.removeAPEULANetworkBSSID(bssidToDisable);
                            offloadFeatures.removeAutoLoginNetwork(ssidToDisable);
                            offloadFeatures.removeAutoLoginNetworkBSSID(bssidToDisable);
                        }

                        m_resultHandler.OnHttpRedirectedCheckerFinished(true, redirectedUrl, m_url, m_SourceId);
                    }
                }
            }



            // Rechecked after any callback. A thread that sees the count at zero clears m_running,
            // which lets CheckRedirect start again.
            synchronized (m_lock) {
                if (m_remainingCheckURLs <= 0) {
                    m_running = false;
                }
            }
        }

    }
}
