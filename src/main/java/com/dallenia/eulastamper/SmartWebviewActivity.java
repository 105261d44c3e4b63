/*
 * Shows a captive-portal login page for the connected Wi-Fi network in a WebView. It runs visibly
 * so the user can log in, or hidden so stored JavaScript can log in automatically. onCreate reads
 * intent extras and configuration, registers a JavaScript bridge named FORMOUT and a
 * WebViewClient, then loads the page. Each finished page gets scripts injected that send its HTML
 * and form fields back through the bridge. Runnables posted on one Handler drive timeouts,
 * reloads, injections and delayed connectivity checks, while blocking Internet probes run on
 * background threads that lock the shared WebViewData object. Every exit goes through callFinish,
 * which does its cleanup only once.
 */
package com.dallenia.eulastamper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dallenia.mnd.ResourceMap;
import com.dallenia.mnd.SMSIMNDApplication;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The lint suppression covers the setJavaScriptEnabled(true) call in onCreate; none of the
 * injected scripts can report back through FORMOUT without JavaScript.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SmartWebviewActivity extends Activity implements View.OnTouchListener, View.OnKeyListener {
    public static final String LOG_TAG = "MNDLOG_JAVA_SMARTWEBVIEWACTIVITY";

    /**
     * The retry timestamp and retry count keys are prefixes: onKey appends the SSID after
     * SSIDReplaceNonWords, so each network gets its own pair of entries.
     */
    public static final String SP_AP_EULA_RETRY_TIMESTAMP = "APEulaRetryTimestamp";
    public static final String SP_AP_EULA_RETRY_COUNT = "APEulaRetryCount";
    /**
     * Unlike the retry keys, this key is stored once, and its value is the stripped SSID of the
     * network whose hidden login failed.
     */
    public static final String SP_AP_EULA_SKIP_NEXT_AUTOLOGIN = "APEulaSkipNextAutoLogin";
    public static final String SP_AP_EULA_TIMESTAMP = "APEulaTimestamp";
    public static final String SP_AP_EULA_SSID = "APEulaSSID";

    /**
     * Intent extra that holds the portal URL; onCreate reads it into mPage, and both relaunch
     * paths pass it on again.
     */
    public static final String WEBVIEWTARGET = "WEBVIEWTARGET";
    public static final String WEBVIEWTARGETTIMEOUT = "WEBVIEWTARGETTIMEOUT";

    /**
     * Attaches parseForm to every form's submit event and to the click of each button or submit
     * input, and attaches parseChange to the change event of every other input. parseForm reports
     * the form action and method, then each non-button input one at a time, then a joined string
     * such as method=get&action=X&user=a&pass=b, then an end marker. Values are not encoded.
     * Script errors go to processScriptError instead of being raised in the page.
     */
    private static final String jsInjectCode = "function parseForm(event) {" +
                                               "try {\t " +
                                               "var form = this;" + 
                                               "    if (this.tagName.toLowerCase() != 'form')" +
                                               "        form = this.form;" +
                                               "    var data = '';" +
                                               "    if (!form.method)  form.method = 'get';" +
                                               "    window.FORMOUT.processFormBegin(form.action, form.method);" +
                                               "    data += 'method=' + form.method;" +   
                                               "    data += '&action=' + form.action;" +   
                                               "    var inputs = form.getElementsByTagName('input');" +    
                                               "    for (var i = 0; i < inputs.length; i++) {" +
                                               "         var field = inputs[i];" +
                                               "         if (field.type != 'submit' && field.type != 'reset' && field.type != 'button') {" +
                                               "             data += '&' + field.name + '=' + field.value;" + 
                                               "\t\t\t  window.FORMOUT.processFormInputData(field.name, field.value, field.type);" +
                                               "\t\t  }" +
                                               "    }" + 
                                               "    window.FORMOUT.processFormData(data);" +
                                               "    window.FORMOUT.processFormEnd();" +
                                               "} catch(e) {window.FORMOUT.processScriptError('jsInjectCode Exception:' + e.message);}" +
                                               "}" +
                                               "function parseChange(event) {" +
                                               "try {\t " +
                                               "var inputItem = this;\t " +
                                               "window.FORMOUT.processFormInputChange(inputItem.name, inputItem.value, inputItem.type);" +
                                               "} catch(e) {window.FORMOUT.processScriptError(e.message);}" +
                                               "}" +
                                               "try {" +
                                               "for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)" +
                                               "    document.forms[form_idx].addEventListener('submit', parseForm, false);" +
                                               "var inputs = document.getElementsByTagName('input');" +  
                                               "for (var i = 0; i < inputs.length; i++) {" + 
                                               "    if (inputs[i].getAttribute('type') == 'button' || inputs[i].getAttribute('type') == 'submit')" +
                                               "        inputs[i].addEventListener('click', parseForm, false);" + 
                                               "    else" + 
                                               "        inputs[i].addEventListener('change', parseChange, false);" + 
                                               "}" +
                                               "} catch(e) {window.FORMOUT.processScriptError('jsInjectCode2 Exception:' + e.message);}";

    /**
     * Sends the whole document's outerHTML to processAllHTML, which decides whether the page is a
     * connectivity-check page, bad or empty content, or a normal portal page.
     */
    private static final String jsInjectCodeGetAllHTML =   "try {" + 
                                                           "var data = document.documentElement.outerHTML; " + 
                                                           "window.FORMOUT.processAllHTML(data);" +
                                                           "} catch(e) {window.FORMOUT.processScriptError('jsInjectCodeGetAllHTML Exception:' + e.message);}";

    // This version is for the case when a submit button is not found so we can still capture data
    private static final String jsInjectCodeNoSubmit =   "function parseFormSub(form) {" +
                                                         "try {" + 
                                                         "    if (form == null) form = document.forms[0];" +
                                                         "    var data = '';" +
                                                         "    if (!form.method)  form.method = 'get';" +
                                                         "    window.FORMOUT.processFormBegin(form.action, form.method);" +
                                                         "    data += 'method=' + form.method;" +   
                                                         "    data += '&action=' + form.action;" +   
                                                         "    var inputs = form.getElementsByTagName('input');" +
                                                         "    for (var i = 0; i < inputs.length; i++) {" +
                                                         "         var field = inputs[i];" +
                                                         "         if (field.type != 'submit' && field.type != 'reset' && field.type != 'button') {" +
                                                         "             data += '&' + field.name + '=' + field.value;" + 
                                                         "\t\t\t  window.FORMOUT.processFormInputData(field.name, field.value, field.type);" +
                                                         "\t\t  }" +
                                                         "    }" + 
                                                         "    window.FORMOUT.processFormData(data);" +
                                                         "    window.FORMOUT.processFormEnd();" +
                                                         "} catch(e) {window.FORMOUT.processScriptError('jsInjectCodeNoSubmit Exception:' + e.message);}" +
                                                         "}" +
                                                         "try {" + 
                                                         "for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)" +
                                                         "    parseFormSub(document.forms[form_idx]);" +
                                                         "} catch(e) {window.FORMOUT.processScriptError('jsInjectCodeNoSubmit2 Exception:' + e.message);}";    

    /**
     * For each form, the form's innerHTML is sent to processFormHTML first, so that email label
     * names are known before that form's inputs are processed. Each non-button input's value is
     * then replaced by whatever processFormAutoFill returns. processFormAutoFillEnd runs once per
     * form, not once per page.
     */
    private static final String jsInjectCodeAutoFill =  "try {" +
                                                        "  var forms = document.getElementsByTagName('form');" +
                                                        "\t for(var j=0;j<forms.length;j++) {" +
                                                        "    window.FORMOUT.processFormHTML(forms[j].innerHTML);" + 
                                                        "    var inputs = forms[j].getElementsByTagName('input');" +    
                                                        "    for (var i = 0; i < inputs.length; i++) {" +
                                                        "         var field = inputs[i];" +
                                                        "         if (field.type != 'submit' && field.type != 'reset' && field.type != 'button') {" +
                                                        "\t\t\t  field.value = window.FORMOUT.processFormAutoFill(field.name, field.value, field.type);" +
                                                        "\t\t  }" +
                                                        "    }" +
                                                        "\t window.FORMOUT.processFormAutoFillEnd();" +
                                                        "  }" + 
                                                        "} catch(e) {window.FORMOUT.processScriptError('jsInjectCodeAutoFill Exception:' + e.message);}";

    /**
     * Hidden-login window in seconds, with a default of 45 that onCreate can replace from
     * configuration. With the screen on, mDelayedSilentFinished retries until this many seconds
     * have passed since the first page finish.
     */
    private long INJECT_TIMEOUT = 45;
    /**
     * Longer window used when the screen is off. mTimeout also stretches its period to at least
     * this value in hidden mode while the screen is off.
     */
    private long INJECT_TIMEOUT_SCREEN_OFF = 90;

    /**
     * Holds the state shared by the UI thread, the handler runnables, the JavaScript bridge and
     * the background probe threads. The probe threads lock on this object so that only one of them
     * runs its connectivity logic at a time.
     */
    private class WebViewData {
        private WebView web = null;
        /**
         * A Handler created with no arguments binds to the Looper of the thread that builds the
         * activity, which is the main thread, so every runnable posted here runs on the UI thread.
         */
        private Handler handler = new Handler();

        /**
         * Set by the first callFinish call. While it is false and there has been no user input,
         * checkForInternetConnectivity delays its probe instead of running it.
         */
        private boolean calledFinish = false;
        /**
         * Latch so the stored auto-login decision is made only once, whether it comes from
         * callFinish, the save dialog or promptToSaveAutoLoginData.
         */
        private boolean calledSetAutomaticLogin = false;
        private boolean sslHandlerAccepted = false;
        private SmartConfigXmlParser mConfParser = null;
        private WifiManager mWifimanager = null;
        private String mSSID = "";
        /**
         * Filled from WifiInfo.getBSSID, so it holds the access point's address; it is sent as the
         * BSSID extra and passed to setAutomaticLogin.
         */
        private String mMAC = "";
        private Context mContext = null;
        private SharedPreferences mPrefs = null;
        private PowerManager mPowerManager = null;

        private SmartAutomaticApLogin mAutoLoginInstance = null;
        /**
         * Set by reportAutoLoginSucceeded so success is reported once. callFinish reads it to
         * decide whether a failed hidden attempt needs the visible page relaunched.
         */
        private boolean mAutoLoginSuccceeded = false;

        /**
         * A null value means the checkbox is missing from the layout or was removed by
         * mRemoveAutoLoginUI. Field capture in onPageFinished, setAutomaticLogin and field capture
         * in checkForInternetConnectivity all skip when it is null.
         */
        private CheckBox mAutomaticLogin = null;
        private CheckBox mPreferredEmail = null;
        private String mGlobalEmail = null;
        /**
         * Set by processFormAutoFill when it sees an email-like field. mToggleEmailCheckbox uses
         * it to show or hide the preferred-email checkbox.
         */
        private boolean mAutomaticLoginContainsEmailField = false;
        /**
         * Inputs reported by the page scripts, with names matched case-insensitively by
         * updateInputData. The list is handed to setAutomaticLogin to be stored.
         */
        private ArrayList<SmartInputData> mAutomaticLoginInputData = new ArrayList<SmartInputData>();
        private String mAutomaticLoginSuccessURL = "";
        private String mAutomaticLoginAction = "";
        private String mAutomaticLoginMethod = "";
        private boolean mAutomaticLoginNoSubmitButton = false;
        private String mAutomaticLoginURL = "";

        /**
         * Start of the inactivity window that mTimeout measures. It is restarted on every touch or
         * key through resetTimeout.
         */
        private long mStartTime = 0;
        private String mPage = "";
        /**
         * Non-null selects hidden auto-login mode for the whole session: a different URL is
         * loaded, the view is hidden, other timeouts apply, and callFinish takes a different path.
         */
        private String mSilentPage = null;
        /**
         * Config key prefix for the per-SSID table of HTML patterns and scripts. processAllHTML
         * sets it to null after the first match so that only one script is chosen.
         */
        private String mPerSSIDLookup = null;
        /**
         * Hidden mode sets this at once. In visible mode, connectivity checks are deferred until a
         * touch or key sets it.
         */
        private boolean mUserInput = false;
        /**
         * Marks an outcome that is not a real login result. Saved login data is then left
         * unchanged, and mErrorType ("TIMEOUT", "BAD", "DROP", "USER" or "CANCELED") goes with the
         * analytics event.
         */
        private boolean mBenignError = false;
        private String mErrorType = "";
        /**
         * Counts reloads done by mBadContent; after three of them the session finishes as "BAD". A
         * good page resets it to zero.
         */
        private int mBadContentCount = 0;
        /**
         * Set from the connectivity checker's error flag, or when content is bad or Wi-Fi drops.
         * In the hidden-failure path it stops the skip-next-autologin entry from being written.
         */
        private boolean mConnectionError = false;
        /**
         * Once true it stays true, so checkConnection stops making HTTP probes and callFinish
         * reports success.
         */
        private boolean mInternetConnectivity = false;

        private boolean mDisableOnFailure = false;
        private boolean mEnableCaptivePortalUserChoice = false;
        private boolean mBypassFailed = false;
        private boolean mEnableCaptivePortalPromptDialog = false;
        /**
         * Set through processSubmitCalled after injected login script completes. Pages finishing
         * after that no longer schedule a fresh injection from onPageFinished.
         */
        private boolean mInjectedSubmit = false;
        /**
         * Time of the first page finish in hidden mode, or 0 before it. mTimeout and
         * mDelayedSilentFinished measure their screen-off and retry windows from it.
         */
        private long mInitialPageLoadStartTime = 0;
        /**
         * Set only after super.finish() returns. Background threads check it under the WebViewData
         * lock before doing any work.
         */
        private boolean mFinished = false;
        /**
         * Error codes read from configuration. A WebView load error with one of these codes starts
         * the okHTML check and the mBadHTML timer.
         */
        private int[] mFatalErrorCodes = null;
        /**
         * Inactivity limit in seconds. onCreate replaces the default with "ap_eula_timeout", or
         * with INJECT_TIMEOUT in hidden mode.
         */
        private long mTimeoutPeriod = 120;
        /**
         * Keeps a second call from opening another save dialog while one is on screen; such calls
         * return true instead.
         */
        private boolean mPromptToSaveAutoLoginDataInProgress = false;
        /**
         * First URL other than the target that finished loading, kept in preferences so later
         * sessions skip recording it again.
         */
        private String mRedirectURL = "";

        public boolean isFinished() {
            return mFinished;
        }
    }

    private WebViewData mWebViewData = new WebViewData();
    /**
     * True while the forget-network dialog is showing, so later back presses return early.
     * callFinish resets it.
     */
    private boolean mPromptingForgetNetwork = false;
    /**
     * While true, processFormInputData records each non-hidden input. Recording starts in
     * onPageFinished and stops at the first processFormEnd.
     */
    private boolean mAutomaticLoginFindNonHiddenInputs = false;
    /**
     * Non-hidden inputs seen on the first captured form. Hidden inputs with the same name take
     * their type from here. A non-empty list also makes checkForInternetConnectivity capture
     * fields before finishing.
     */
    private ArrayList<SmartInputData> mAutomaticLoginNonHiddenInputNames = new ArrayList<SmartInputData>();
    /**
     * Input names found next to email labels by processFormHTML. They are used to autofill fields
     * and to pick the address that setAutomaticLogin stores.
     */
    private ArrayList<String> mEmailNames = new ArrayList<String>();
    /**
     * Makes the read and set of calledFinish one atomic step, so two threads that call callFinish
     * at once cannot both run the cleanup.
     */
    private final Object mFinishLock = new Object();

    /**
     * Posted when a visible-mode check is deferred for lack of user input. The probe runs on a new
     * thread because checkConnection makes blocking HTTP requests. It acts only if Wi-Fi is
     * connected and the Internet is reachable, and it does not reschedule itself.
     */
    private final Runnable mDelayedConnectivityCheck = new Runnable() {
        @Override
        public void run() {
            MNDLog.i(LOG_TAG, "SmartWebviewActivity mDelayedConnectivityCheck...");
 
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (IsConnected() && checkConnection()) {
                            MNDLog.i(LOG_TAG, "SmartWebviewActivity mDelayedConnectivityCheck calling promptToSaveAutoLoginData & Finish...");
                            // promptToSaveAutoLoginData returns true when a dialog will finish the
                            // activity later. On false, the session finishes here.
                            if (!promptToSaveAutoLoginData()) callFinish();
                        }
                    } catch (Exception ex) {
                        MNDLog.e(LOG_TAG, "SmartWebviewActivity mDelayedConnectivityCheck new thread exception: " + ex.getMessage());
                    }
                 }
            }).start();
        }
    };

    /**
     * Posted 10 ms after the page matches the connectivity-check pattern, and 1 s after a field
     * capture so the injected script has time to report before the session ends.
     */
    private final Runnable mDelayedFinished = new Runnable() {
        @Override
        public void run() {
            MNDLog.e(LOG_TAG, "SmartWebviewActivity mDelayedFinished calling promptToSaveAutoLoginData & Finish...");
            if (!promptToSaveAutoLoginData()) callFinish();
        }
    };

    /**
     * Watchdog armed 10 s after loading and on every resume; processAllHTML cancels it when good
     * content arrives. Each firing reloads mPage and rearms 10 s while the post-incremented count
     * is under 3. On the fourth firing the check is 3 < 3, which fails, so it finishes as "BAD"
     * after three reloads.
     */
    private final Runnable mBadContent = new Runnable() {
        public void run() {
            MNDLog.e(LOG_TAG, "SmartWebviewActivity mBadContent");

            // Posted to the WebView so loadUrl runs on the thread the WebView belongs to.
            mWebViewData.web.post(new Runnable() {
                public void run() {
                    if (mWebViewData.mBadContentCount++ < 3) {
                        try {
                            MNDLog.e(LOG_TAG, "SmartWebviewActivity mBadContent closing dialog due to bad content");
                            mWebViewData.handler.removeCallbacks(mBadContent);
                            mWebViewData.handler.postDelayed(mBadContent, 10000);
                            mWebViewData.web.loadUrl(mWebViewData.mPage);
                            return;
                        } catch (Exception ex) {
                            MNDLog.e(LOG_TAG, "SmartWebviewActivity mBadContent exception: "+ex.getMessage());
                            // Forcing the count to 3 lets the check below finish the session at
                            // once instead of waiting for another firing.
                            mWebViewData.mBadContentCount = 3;
                        }
                    }
                    if (mWebViewData.mBadContentCount >= 3) {
                        MNDLog.e(LOG_TAG, "SmartWebviewActivity mBadContent closing dialog due to bad content");
                        mWebViewData.mBenignError = true;
                        mWebViewData.mErrorType = "BAD";
                        callFinish();
                    }
                }});
        }
    };

    /**
     * Armed when a load error has a fatal code. okHTML cancels it as soon as the injected script
     * answers. If there is no answer in time, the session ends as "BAD" with mConnectionError set,
     * so no skip-next-autologin entry is written.
     */
    private final Runnable mBadHTML = new Runnable() {
        public void run() {
            MNDLog.e(LOG_TAG, "SmartWebviewActivity mBadHTML calling callFinish...");

            mWebViewData.mBenignError = true;
            mWebViewData.mErrorType = "BAD";
            mWebViewData.mConnectionError = true;
            callFinish();
        }
    };

    /**
     * Polls once a second. It finishes when Wi-Fi has no network, or when the time since
     * mStartTime passes the period. In hidden mode with the screen off, the start is the later of
     * mStartTime and the first page finish, and the period is at least the screen-off value.
     * Example: period 45, screen-off 90, first page finished 10 s after start gives a finish about
     * 100 s after start, not 45.
     */
    private Runnable mTimeout = new Runnable() {
        public void run() {
            final boolean connected = IsConnected();
            if (!connected)
                MNDLog.i(LOG_TAG, "SmartWebviewActivity mTimeOut Connected: " + connected);

            long startTime = mWebViewData.mStartTime;
            long timeoutPeriod = mWebViewData.mTimeoutPeriod;
            if (mWebViewData.mSilentPage != null && !isScreenOn()) {
                startTime = Math.max(startTime, mWebViewData.mInitialPageLoadStartTime);
                timeoutPeriod = Math.max(timeoutPeriod, INJECT_TIMEOUT_SCREEN_OFF);
            }
            if ( (System.currentTimeMillis() - startTime) > (timeoutPeriod * 1000) || !connected) {
                // Only visible sessions are marked "TIMEOUT". A hidden session finishes without a
                // benign error, so callFinish records it as a failed auto-login and relaunches the
                // visible page.
                if (mWebViewData.mSilentPage == null) {
                    MNDLog.i(LOG_TAG, "SmartWebviewActivity mTimeOut setting benign error!");
                    mWebViewData.mBenignError = true;
                    mWebViewData.mErrorType = "TIMEOUT";
                }
                callFinish();
            } else {
                mWebViewData.handler.postDelayed(mTimeout, 1000);
            }
        }
    };

    /**
     * Hidden mode only: shows the connecting toast again every configured interval (default 5000
     * ms) while the config flag is on. callFinish stops it.
     */
    private Runnable mToastConnecting = new Runnable() {
        public void run() {
            try {
                if (mWebViewData.mConfParser.itemBoolean("automatic_ap_login_toast_message_connecting", false)) {
                    SmartUtils.ShowToast(mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_automatic_ap_login_wifi_connecting")), "WIFI", false);
                    mWebViewData.handler.removeCallbacks(mToastConnecting);
                    mWebViewData.handler.postDelayed(mToastConnecting, mWebViewData.mConfParser.itemInt("automatic_ap_login_connecting_toast_frequency_ms", 5000));
                }
            } catch (Exception ex) {
                MNDLog.e(LOG_TAG, "mToastConnecting exception: " + ex.getMessage());
            }
        }
    };

    /**
     * The preferred-email checkbox is shown only after an email field has been seen, and only when
     * global email support is configured.
     */
    private final Runnable mToggleEmailCheckbox = new Runnable() {
        public void run() {
            try {
                if (mWebViewData.mPreferredEmail != null &&
                    mWebViewData.mConfParser.itemBoolean("automatic_ap_login_support_global_email", false)) {
                    mWebViewData.mPreferredEmail.setVisibility(mWebViewData.mAutomaticLoginContainsEmailField ? View.VISIBLE : View.GONE);
                }
            } catch (Exception ex) {
                MNDLog.e(LOG_TAG, "mToggleEmailCheckbox exception: "+ex.getMessage());
            }
        }
    };

    /**
     * Run through the handler because the JavaScript bridge calls it off the UI thread. Setting
     * mAutomaticLogin to null turns off later field capture and stops login data from being saved.
     * The email checkbox is cleared only when the auto-login checkbox was still present.
     */
    private final Runnable mRemoveAutoLoginUI = new Runnable() {
        public void run() {
            try {
                if (mWebViewData.mAutomaticLogin != null) {
                    mWebViewData.mAutomaticLogin.setVisibility(View.GONE);
                    mWebViewData.mAutomaticLogin = null;
                    if (mWebViewData.mPreferredEmail != null) {
                        mWebViewData.mPreferredEmail.setVisibility(View.GONE);
                        mWebViewData.mPreferredEmail = null;                        
                    }
                }
            } catch (Exception ex) {
                MNDLog.e(LOG_TAG, "mRemoveAutoLoginUI exception: "+ex.getMessage());
            }
        }
    };

    /**
     * Rearms itself for 3 s before injecting, so the stored login script is injected again every 3
     * s until callFinish cancels it. The script is wrapped in a function so that
     * processSubmitCalled runs only if the script did not throw. An empty or null script injects
     * nothing, but the timer is still rearmed.
     */
    private final Runnable mDelayedSilentInject = new Runnable() {
        public void run() {
            try {
                mWebViewData.handler.removeCallbacks(mDelayedSilentInject);
                mWebViewData.handler.postDelayed(mDelayedSilentInject, 3000);
                MNDLog.i(LOG_TAG, "SmartWebviewActivity mDelayedSilentInject...");

                WebView web = (WebView)findViewById(ResourceMap.GetID("R.id.eulaWebview"));
                String inject = mWebViewData.mAutoLoginInstance.getSilentLoginJavaScript();
                if (inject != null && inject.length() > 0) {
                    String injectFull =  "javascript:(" + "function() { " + 
                                          "try {" + 
                                          inject + ";" + 
                                          "window.FORMOUT.processSubmitCalled();" +        
                                          "} catch(e) {window.FORMOUT.processSubmitError(e.message);} " + 
                                          "})()"; 
                    MNDLog.i(LOG_TAG, "mDelayedSilentInject injecting... " + injectFull);
                    web.loadUrl(injectFull);
                } 
           } catch (Exception ex) {
                MNDLog.e(LOG_TAG, "SmartWebviewActivity mDelayedSilentInject exception: "+ex.getMessage());
            }
        }
    };

    /**
     * Probes on a new thread under the WebViewData lock. On success it reports and finishes. If it
     * fails while the screen is off and less than INJECT_TIMEOUT_SCREEN_OFF seconds have passed
     * since the first page finish, it retries in 5 s; with the screen on and less than
     * INJECT_TIMEOUT seconds, it retries in 3 s. Otherwise it finishes, and callFinish relaunches
     * the visible page. Example: 46 s with a 45 s limit finishes with the screen on, but retries
     * with it off.
     */
    private final Runnable mDelayedSilentFinished = new Runnable() {
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mWebViewData) {
                        try {
                            if (mWebViewData.isFinished())
                                MNDLog.i(LOG_TAG, "SmartWebviewActivity mDelayedSilentFinished WebView finished.");
                            else {
                                final boolean bSuccess = checkForInternetConnectivity(null, "");
                                if (bSuccess) {
                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity mDelayedSilentFinished Internet connectivity: " + bSuccess);
                                    reportAutoLoginSucceeded();
                                    callFinish();
                                }
                                else if (!isScreenOn() && (System.currentTimeMillis() - mWebViewData.mInitialPageLoadStartTime) < INJECT_TIMEOUT_SCREEN_OFF*1000) {
                                    // With the screen off, keep retrying until the longer screen-off timeout expires.
                                    mWebViewData.handler.removeCallbacks(mDelayedSilentFinished);
                                    mWebViewData.handler.postDelayed(mDelayedSilentFinished, 5000);
                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity mDelayedSilentFinished Screen Off, retrying in 5s...");
                                } else if ((System.currentTimeMillis() - mWebViewData.mInitialPageLoadStartTime) < INJECT_TIMEOUT*1000) {
                                    mWebViewData.handler.removeCallbacks(mDelayedSilentFinished);
                                    mWebViewData.handler.postDelayed(mDelayedSilentFinished, 3000);
                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity mDelayedSilentFinished Screen On, retrying in 3s...");
                                } else {
                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity mDelayedSilentFinished failed! Launching AP EULA dialog...");
                                    callFinish();
                                }
                            }
                        } catch (Exception ex) {
                            MNDLog.e(LOG_TAG, "SmartWebviewActivity mDelayedSilentFinished new thread exception: " + ex.getMessage());
                        }
                     }
                }
            }).start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        SmartUtils.Initialize(getApplicationContext());
        SmartUtils.WaitForDebugger();
        MNDLog.i(LOG_TAG, "SmartWebviewActivity onCreate ID: " + this.toString());

        SMSIMNDApplication.getInstance(); 
        MNDLog.i(LOG_TAG, "SMSIMNDApplication flavor = " + SMSIMNDApplication.getFlavor().name());

        // Resets the per-launch results before the intent and configuration are read, so that no
        // value from an earlier run affects this session's checks.
        mWebViewData.mAutoLoginSuccceeded = false;
        mWebViewData.mAutomaticLoginContainsEmailField = false;
        mWebViewData.mAutomaticLoginInputData = new ArrayList<SmartInputData>();
        mWebViewData.mAutomaticLoginSuccessURL = "";
        mWebViewData.mAutomaticLoginAction = "";
        mWebViewData.mAutomaticLoginMethod = "";
        mWebViewData.mAutomaticLoginNoSubmitButton = false;
        mWebViewData.mAutomaticLoginURL = "";
        mWebViewData.mUserInput = false;
        mWebViewData.mBenignError = false;
        mWebViewData.mBadContentCount = 0;
        mWebViewData.mConnectionError = false;
        mWebViewData.mInjectedSubmit = false;
        mWebViewData.mInitialPageLoadStartTime = 0;

        mWebViewData.mContext = getApplicationContext();
        // MODE_MULTI_PROCESS makes the preferences file be re-read when other processes of the app
        // have written to it.
        mWebViewData.mPrefs = mWebViewData.mContext.getSharedPreferences("netwise_preferences", MODE_MULTI_PROCESS);
        Intent intent = getIntent();
        mWebViewData.mPage = intent.getStringExtra(WEBVIEWTARGET);
        mWebViewData.mAutoLoginInstance = SmartAutomaticApLogin.getNewInstance(mWebViewData.mContext);
        // A non-null silent login URL from the auto-login helper switches this session into hidden
        // mode.
        mWebViewData.mSilentPage = mWebViewData.mAutoLoginInstance.getSilentLoginURL();
        mWebViewData.mDisableOnFailure = intent.getBooleanExtra("disableOnFailure", false);
        mWebViewData.mEnableCaptivePortalUserChoice = intent.getBooleanExtra("enableCaptivePortalUserChoice", false);
        mWebViewData.mBypassFailed = intent.getBooleanExtra("bypassFailed", false);

        String page = mWebViewData.mPage;
        // Hidden mode loads the silent URL instead of the target, marks auto-login as in progress,
        // and counts as user input so connectivity probes start at once.
        if (mWebViewData.mSilentPage != null) {
            MNDLog.i(LOG_TAG, "SmartWebviewActivity using hidden webview url: " + page);
            page = mWebViewData.mSilentPage;
            mWebViewData.mAutoLoginInstance.setInProgress(true);
            mWebViewData.mUserInput = true;
        } else if (this.toString().contains("SmartWebviewActivityTransparent")) {
            MNDLog.e(LOG_TAG, "SmartWebviewActivityTransparent invalid page: " + mWebViewData.mSilentPage);
            // Relaunch as Opaque and finish
            Intent webviewActivityIntent = new Intent(mWebViewData.mContext, SmartWebviewActivity.class);
            webviewActivityIntent.putExtra(WEBVIEWTARGET, mWebViewData.mPage);
            webviewActivityIntent.putExtra("ssid", SmartUtils.GetConnectedSSID());
            webviewActivityIntent.setFlags(SmartUtils.getActivityFlags("SmartWebviewActivity"));     
            UtilityFuncs.StartActivity(mWebViewData.mContext, webviewActivityIntent);
            finish();
            return;
        }

        MNDLog.i(LOG_TAG, "SmartWebviewActivity webview url " + page);

        try {
            mWebViewData.mConfParser = SmartConfigXmlParser.getConfigXmlParser(mWebViewData.mContext);

            // Each entry is parsed with Integer.parseInt. A non-numeric entry throws, and the
            // outer catch then finishes the session.
            List<String> fatalErrorCodes = mWebViewData.mConfParser.itemListString("ap_eula_fatal_error_codes");
            if (fatalErrorCodes != null && fatalErrorCodes.size() > 0) {
                mWebViewData.mFatalErrorCodes = new int[fatalErrorCodes.size()];
                for (int i=0; i<fatalErrorCodes.size(); i++)
                    mWebViewData.mFatalErrorCodes[i] = Integer.parseInt(fatalErrorCodes.get(i));
            }

            mWebViewData.mWifimanager = (WifiManager)mWebViewData.mContext.getSystemService(Context.WIFI_SERVICE);
            if (mWebViewData.mWifimanager != null) {
                WifiInfo info = mWebViewData.mWifimanager.getConnectionInfo();
                if (info != null) {
                    mWebViewData.mSSID = info.getSSID();
                    mWebViewData.mMAC = info.getBSSID();

                    // The per-SSID lookup is enabled only when the entry with suffix "0" exists.
                    // processAllHTML walks suffixes 0, 1, 2 and so on until one is missing.
                    final String perSSIDConfig = mWebViewData.mAutoLoginInstance.getConfigName("automatic_ap_login_html_per_ssid_", mWebViewData.mSSID);
                    if (perSSIDConfig.length() > 0 && mWebViewData.mConfParser.itemString(perSSIDConfig+"0", null) != null)
                        mWebViewData.mPerSSIDLookup = perSSIDConfig;
                }
            }

            // Runs before any layout is set, so a launch for a different network closes without
            // showing anything.
            if (!SmartUtils.SSIDEquals(mWebViewData.mSSID, intent.getStringExtra("ssid"))) {
                MNDLog.i(LOG_TAG, "SmartWebviewActivity closing due to no SSID specified");
                callFinish();
                return;
            }
            
            mWebViewData.mPowerManager = (PowerManager)mWebViewData.mContext.getSystemService(Context.POWER_SERVICE);

            setContentView(ResourceMap.GetID("R.layout.smart_webviewlayout"));
            
            mWebViewData.mAutomaticLogin = (CheckBox)findViewById(ResourceMap.GetID("R.id.automatic_login"));
            mWebViewData.mPreferredEmail = (CheckBox)findViewById(ResourceMap.GetID("R.id.use_email_automatically"));
            if (mWebViewData.mAutomaticLogin != null)
                mWebViewData.mPreferredEmail.setVisibility(View.GONE);

            mWebViewData.web = (WebView)findViewById(ResourceMap.GetID("R.id.eulaWebview"));
            // Only hidden mode hides the WebView, and the debug flag can still force it to show.
            boolean hideWebview = false;
            // Use AP EULA timeout unless AutoLogin is in progress.
            mWebViewData.mTimeoutPeriod = mWebViewData.mConfParser.itemInt("ap_eula_timeout"); 
            mWebViewData.mEnableCaptivePortalPromptDialog = mWebViewData.mConfParser.itemBoolean("automatic_ap_login_prompt_to_save", false);
            mWebViewData.mRedirectURL = mWebViewData.mPrefs.getString("automatic_ap_login_redirect_url", "");

            if (mWebViewData.mSilentPage != null) {
                // The per-SSID key overrides the general value, which in turn overrides the
                // default. Example: general 60 and no per-SSID entry gives 60 seconds as both
                // INJECT_TIMEOUT and the timeout period.
                INJECT_TIMEOUT = mWebViewData.mConfParser.itemInt("automatic_ap_login_javascript_timeout", (int)INJECT_TIMEOUT);
                INJECT_TIMEOUT = mWebViewData.mConfParser.itemInt("automatic_ap_login_javascript_timeout_per_ssid_"+SmartUtils.SSIDReplaceNonWords(mWebViewData.mSSID), (int)INJECT_TIMEOUT);
                mWebViewData.mTimeoutPeriod = INJECT_TIMEOUT;
                INJECT_TIMEOUT_SCREEN_OFF = mWebViewData.mConfParser.itemInt("automatic_ap_login_javascript_timeout_screen_off", (int)INJECT_TIMEOUT_SCREEN_OFF);
                MNDLog.d(LOG_TAG, "SmartWebviewActivity onCreate INJECT_TIMEOUT: "+INJECT_TIMEOUT+" INJECT_TIMEOUT_SCREEN_OFF: "+INJECT_TIMEOUT_SCREEN_OFF);
                hideWebview = !(mWebViewData.mConfParser.itemBoolean("debug_show_transparent_ap_eula"));
            }
            else {
                // Visible mode only: a touch counts as user input, and the portal-shown event is
                // reported.
                mWebViewData.web.setOnTouchListener(this);
                mWebViewData.mAutoLoginInstance.reportAnalytics(SmartAutomaticApLogin.REPORTEVENTID.REPORT_EVENT_ID_CAPTIVE_PORTAL_SHOWN, mWebViewData.mSSID, null, mWebViewData.mBypassFailed);
            }

            mWebViewData.web.setVisibility(hideWebview ? View.GONE : View.VISIBLE);
            // The checkbox is the user's choice only when the page is visible, user choice is
            // enabled and the save dialog is off. Otherwise it stays gone, though it remains
            // non-null for the capture logic.
            if (mWebViewData.mAutomaticLogin != null)
                mWebViewData.mAutomaticLogin.setVisibility(!hideWebview && !mWebViewData.mEnableCaptivePortalPromptDialog && mWebViewData.mEnableCaptivePortalUserChoice ? View.VISIBLE : View.GONE);

            if (mWebViewData.mPreferredEmail != null &&
                mWebViewData.mConfParser.itemBoolean("automatic_ap_login_support_global_email", false))
                mWebViewData.mPreferredEmail.setVisibility(hideWebview ? View.GONE : View.VISIBLE);

            TextView tv = (TextView)findViewById(ResourceMap.GetID("R.id.textDeviceInfo"));
            if (tv != null)
                tv.setVisibility(hideWebview ? View.GONE : View.VISIBLE);

            mWebViewData.web.setOnKeyListener(this);
            mWebViewData.web.getSettings().setJavaScriptEnabled(true);
            // addJavascriptInterface is called by reflection with an (Object, String) signature,
            // which exposes FORMOUT to the page scripts. A failure is only logged, and loading
            // continues.
            try {
                final Class<?> c = mWebViewData.web.getClass();
                final Class argTypes[] = new Class[2];
                argTypes[0] = Object.class;
                argTypes[1] = String.class;
                final Method method = c.getDeclaredMethod( "addJavascriptInterface", argTypes);
                method.invoke(mWebViewData.web , new FormDataInterface(), "FORMOUT");
            } catch (Exception ex) {
                MNDLog.i(LOG_TAG, "SmartWebviewActivity add Javascript Interface exception: " + ex.getMessage());
            }

            mWebViewData.web.setVerticalScrollBarEnabled(true);
            mWebViewData.web.setHorizontalScrollBarEnabled(true);
            mWebViewData.web.getSettings().setBuiltInZoomControls(true);
            mWebViewData.web.getSettings().setSupportZoom(true);
            // Password and form saving are off, and history, form data and cache are cleared with
            // no-cache loading, so every visit fetches the portal fresh.
            mWebViewData.web.getSettings().setSavePassword(false);
            mWebViewData.web.getSettings().setSaveFormData(false);
            mWebViewData.web.clearHistory();
            mWebViewData.web.clearFormData();
            mWebViewData.web.clearCache(true);
            mWebViewData.web.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);

            resetTimeout();

            mWebViewData.web.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    MNDLog.e(LOG_TAG, "SmartWebviewActivity onReceivedSslError '" + error.getPrimaryError() + error.toString() + "'");
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    MNDLog.i(LOG_TAG, "SmartWebviewActivity shouldOverrideUrlLoading url: " + url);

                    final WebView webView = view;
                    final String pageUrl = url;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mWebViewData) {
                                if (mWebViewData.isFinished())
                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity shouldOverrideUrlLoading WebView finished.");
                                else {
                                    try {
                                        if (!checkForInternetConnectivity(webView, pageUrl))
                                            webView.post(new Runnable() {
                                                public void run() { webView.loadUrl(pageUrl); }
                                            });
                                    } catch (Exception ex) {
                                        MNDLog.e(LOG_TAG, "SmartWebviewActivity shouldOverrideUrlLoading new thread exception: " + ex.getMessage());
                                    }
                                }
                            }
                        }
                    }).start();

                    return true;
                }

                @Override
                public void onReceivedError(final WebView view, final int errorCode, String description, final String failingUrl) {
                    MNDLog.e(LOG_TAG, "SmartWebviewActivity onReceivedError error: "+errorCode+" Description: "+description+" URL: "+failingUrl);

                    if (mWebViewData.mFatalErrorCodes != null) {
                        for (int i=0; i<mWebViewData.mFatalErrorCodes.length; i++) {
                            if (errorCode == mWebViewData.mFatalErrorCodes[i]) {
                                MNDLog.e(LOG_TAG, "SmartWebviewActivity onReceivedError testing html...");
                                final WebView webView = view;
                                webView.post(new Runnable() {
                                    public void run() {
                                        mWebViewData.handler.removeCallbacks(mBadHTML);
                                        mWebViewData.handler.postDelayed(mBadHTML, mWebViewData.mConfParser.itemInt("ap_eula_fatal_error_timeout", 30)*1000);
                                        webView.loadUrl("javascript:(" + "function() { " + 
                                                                         "try {" + 
                                                                         "window.FORMOUT.okHTML(document.documentElement.outerHTML);" + 
                                                                         "} catch(e) {window.FORMOUT.processScriptError(e.message);} " + 
                                                                         "})()");
                                    }});
                                break;
                            }
                        }
                    }
                }                

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    MNDLog.i(LOG_TAG, "SmartWebviewActivity PageFinished url: " + url);
                    
                    // Records, only once, the first finished URL that differs from the target and
                    // persists it, as long as no redirect URL is stored yet.
                    if (mWebViewData.mRedirectURL.length() == 0 && 
                        url != null && url.length() > 0 && 
                        !url.contentEquals(mWebViewData.mPage)) {
                        mWebViewData.mRedirectURL = url;

                        SharedPreferences.Editor e = mWebViewData.mPrefs.edit();
                        e.putString("automatic_ap_login_redirect_url", url);
                        e.commit();
                    }
                            

                    final WebView webView = view;
                    final String pageUrl = url;  
                    webView.post(new Runnable() {
                        // okHTML is called without HTML here; it still cancels any pending
                        // mBadHTML timer.
                        public void run() { webView.loadUrl("javascript:(" + "function() { " + 
                                                                            "try {" + 
                                                                            "window.FORMOUT.okHTML();" + 
                                                                            "} catch(e) {window.FORMOUT.processScriptError(e.message);} " + 
                                                                            "})()");}
                    });

                    // The whole page goes to processAllHTML for classification on every finish, in
                    // both modes.
                    webView.post(new Runnable() {
                        public void run() { webView.loadUrl("javascript:(" + "function() { " + 
                                                                            "try {" + 
                                                                            jsInjectCodeGetAllHTML +        
                                                                            "} catch(e) {window.FORMOUT.processScriptError(e.message);} " + 
                                                                            "})()");}
                    });

                    // Field capture and injection happen only while the auto-login checkbox
                    // exists. mInjectedSubmit is cleared for each page, so hidden mode may inject
                    // again.
                    if (mWebViewData.mAutomaticLogin != null) {
                        mWebViewData.mInjectedSubmit = false;
                        mWebViewData.mAutoLoginInstance.debugLog("SmartWebviewActivity PageFinished url: "+url, false);

                        mWebViewData.mAutomaticLoginURL = url;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mWebViewData) {
                                    try {
                                        if (mWebViewData.isFinished())
                                            MNDLog.i(LOG_TAG, "SmartWebviewActivity PageFinished WebView finished.");
                                        else {
                                            // When the Internet is reachable, only hidden mode
                                            // finishes here; in visible mode
                                            // checkForInternetConnectivity has already prompted or
                                            // finished.
                                            if (checkForInternetConnectivity(webView, pageUrl)) {
                                                if (mWebViewData.mSilentPage != null) {
                                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity PageFinished Internet connectivity: true");
                                                    reportAutoLoginSucceeded();
                                                    callFinish();
                                                }
                                            } else {
                                                if (mWebViewData.mSilentPage != null) {
                                                    // Injection is scheduled only if no injected submit
                                                    // has completed. The first finish time is recorded
                                                    // once, and the silent success check is restarted 3
                                                    // s out.
                                                    if (!mWebViewData.mInjectedSubmit) {
                                                        mWebViewData.handler.removeCallbacks(mDelayedSilentInject);
                                                        mWebViewData.handler.postDelayed(mDelayedSilentInject, 10);
                                                    }
                                                    if (mWebViewData.mInitialPageLoadStartTime == 0)
                                                        mWebViewData.mInitialPageLoadStartTime = System.currentTimeMillis();
                                                    mWebViewData.handler.removeCallbacks(mDelayedSilentFinished);
                                                    mWebViewData.handler.postDelayed(mDelayedSilentFinished, 3000);
                                                } else if (mAutomaticLoginNonHiddenInputNames.isEmpty()) {
                                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity PageFinished getting hidden fields...");
                                                    mAutomaticLoginFindNonHiddenInputs = true;
                                                    webView.post(new Runnable() {
                                                        public void run() { webView.loadUrl("javascript:(" + "function() { " + 
                                                                                                            "try {" + 
                                                                                                            jsInjectCodeNoSubmit +        
                                                                                                            "} catch(e) {window.FORMOUT.processScriptError(e.message);} " + 
                                                                                                            "})()");}
                                                    });
                                                }
                                                else {
                                                    webView.post(new Runnable() {
                                                        public void run() { webView.loadUrl("javascript:(" + "function() { " + 
                                                                                                            "try {" + 
                                                                                                            jsInjectCodeNoSubmit +        
                                                                                                            "} catch(e) {window.FORMOUT.processScriptError(e.message);} " + 
                                                                                                            "})()");}
                                                    });
                                                }

                                                // Attaches the submit, click and change listeners in
                                                // both modes, so values typed later are still
                                                // captured.
                                                MNDLog.i(LOG_TAG, "SmartWebviewActivity PageFinished getting input fields...");
                                                webView.post(new Runnable() {
                                                    public void run() { 
                                                        webView.loadUrl("javascript:(" + "function() { " + 
                                                                                         "try {" + 
                                                                                         jsInjectCode +        
                                                                                         "} catch(e) {window.FORMOUT.processScriptError(e.message);} " + 
                                                                                         "})()");}
                                                });

                                                // Autofill runs only in visible mode; hidden mode
                                                // relies on its injected script.
                                                if (mWebViewData.mSilentPage == null) {
                                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity PageFinished auto-populating email address fields...");

                                                    webView.post(new Runnable() {
                                                        public void run() { 
                                                            webView.loadUrl("javascript:(" + "function() { " + 
                                                                                             "try {" + 
                                                                                             jsInjectCodeAutoFill +        
                                                                                             "} catch(e) {window.FORMOUT.processScriptError(e.message);} " + 
                                                                                             "})()");}
                                                    });
                                                }

                                                // Posted after the injections so the email checkbox
                                                // reflects any email field found by autofill.
                                                mWebViewData.handler.removeCallbacks(mToggleEmailCheckbox);
                                                mWebViewData.handler.postDelayed(mToggleEmailCheckbox, 100);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        MNDLog.e(LOG_TAG, "SmartWebviewActivity onPageFinished new thread exception: " + ex.getMessage());
                                    }
                                 }
                            }
                        }).start();
                    } else {
                        // Without the auto-login UI, the page only triggers a probe, which may
                        // finish the session when the Internet is reachable.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MNDLog.i(LOG_TAG, "SmartWebviewActivity PageFinished auto-login not supported so checking connectivity...");
                                checkForInternetConnectivity(webView, pageUrl);
                            }
                        }).start();
                    }
                }                
            });

            // mStartTime is set just before the first poll is posted, so the inactivity window
            // starts when loading begins.
            mWebViewData.mStartTime = System.currentTimeMillis();
            mWebViewData.handler.postDelayed(mTimeout, 1000);

            MNDLog.i(LOG_TAG, "SmartWebviewActivity onCreate - setting bad content timeout in 10s");
            // Watchdog for pages that never produce usable HTML; processAllHTML cancels it once
            // content looks normal.
            mWebViewData.handler.removeCallbacks(mBadContent);
            mWebViewData.handler.postDelayed(mBadContent, 10000);

            mWebViewData.web.loadUrl(page);
            mWebViewData.web.setKeepScreenOn(true);

            if (mWebViewData.mSilentPage != null)
                mWebViewData.handler.postDelayed(mToastConnecting, 100);

        } catch (Exception ex) {
            // Any setup failure ends the session through callFinish, so the finish broadcast is
            // still sent.
            MNDLog.e(LOG_TAG, "SmartWebviewActivity onCreate exception: "+ex.getMessage());
            callFinish();
        }
    }

    /**
     * Returns false when Wi-Fi has no network. After one successful probe the latched flag is
     * returned without further requests. Otherwise it builds an HTTP client with 1 s connect and
     * read timeouts and asks the connectivity checker. Every shown caller runs it on a background
     * thread because the probe blocks.
     */
    private boolean checkConnection() {
        boolean result = true;

        if (!IsConnected()) {
            result = false;
        } else if (!mWebViewData.mInternetConnectivity) {
            final HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, 1000);
            final HttpClient httpClient = new DefaultHttpClient(httpParameters);

            final SmartWisprConnectionChecker check = SmartWisprConnectionChecker.CreateInstance(mWebViewData.mContext, httpClient);
            mWebViewData.mConnectionError = check.error;
            mWebViewData.mInternetConnectivity = check.isHttpConnectionAvailable();
            if (mWebViewData.mInternetConnectivity)
                MNDLog.i(LOG_TAG, "SmartWebviewActivity checkConnection returning true");

            result = mWebViewData.mInternetConnectivity;
        }

        return result;
    }

    /**
     * Before user input and before finishing, it returns false without probing; visible mode also
     * schedules mDelayedConnectivityCheck (default 5000 ms) to try again. Otherwise it cancels
     * that deferred check, probes, and returns true only when the Internet is reachable and Wi-Fi
     * is still connected. A configured debug login URL forces the result to false so the portal
     * stays on screen.
     */
    private boolean checkForInternetConnectivity(WebView view, final String url) {
        boolean result = false;        
        MNDLog.i(LOG_TAG, "SmartWebviewActivity checkForInternetConnectivity... URL: " + url);

        if (!mWebViewData.mUserInput && !mWebViewData.calledFinish) {
            MNDLog.i(LOG_TAG, "SmartWebviewActivity checkForInternetConnectivity return false due to no user interation yet.");
            // Defer the connectivity check instead of checking now.
            if (mWebViewData.mSilentPage == null) {
                mWebViewData.handler.removeCallbacks(mDelayedConnectivityCheck);
                mWebViewData.handler.postDelayed(mDelayedConnectivityCheck, mWebViewData.mConfParser.itemInt("ap_eula_connectivity_check_delay", 5000));
            }
        } else {
            mWebViewData.handler.removeCallbacks(mDelayedConnectivityCheck);

            boolean bInternetConnectivity = checkConnection();
            if (mWebViewData.mConnectionError)
                MNDLog.e(LOG_TAG, "SmartWebviewActivity checkForInternetConnectivity detected an exception but ignoring!");
    
            final String debugLoginURL = mWebViewData.mConfParser.itemString("debug_automatic_ap_login_url");
            if (debugLoginURL.length() > 0)
                bInternetConnectivity = false;

            MNDLog.i(LOG_TAG, "SmartWebviewActivity checkForInternetConnectivity Internet connectivity: " + bInternetConnectivity);

            if (bInternetConnectivity) {
                // The probe succeeded but Wi-Fi is gone, so the session ends as "DROP" instead of
                // being reported as a login.
                if (!IsConnected()) {
                    MNDLog.i(LOG_TAG, "SmartWebviewActivity checkForInternetConnectivity no Wi-Fi connection - finishing with benign error!");
                    mWebViewData.mBenignError = true;
                    mWebViewData.mConnectionError = true;
                    mWebViewData.mErrorType = "DROP";
                    callFinish();                    
                } else {
                    // The URL that led to connectivity is kept as the success URL that
                    // setAutomaticLogin stores.
                    mWebViewData.mAutomaticLoginSuccessURL = url;

                    // When the checkbox exists and no input has been captured yet, but non-hidden
                    // names are known, the fields are captured now with the no-submit script.
                    if (mWebViewData.mAutomaticLogin != null && mWebViewData.mAutomaticLoginInputData.isEmpty() && !mAutomaticLoginNonHiddenInputNames.isEmpty()) {
                        MNDLog.i(LOG_TAG, "SmartWebviewActivity checkForInternetConnectivity getting input fields...");

                        mWebViewData.mAutomaticLoginNoSubmitButton = true;
                        final WebView webView = view;
                        webView.post(new Runnable() {
                            public void run() {
                        webView.loadUrl("javascript:(" + "function() { " + 
                                                      "try {" + 
                                                      jsInjectCodeNoSubmit +        
                                                      "} catch(e) {window.FORMOUT.processScriptError(e.message);} " + 
                                                      "})()");
                            }
                        });

                        // Since the inputs are now retrieved, go ahead and call finish.
                        mWebViewData.handler.removeCallbacks(mDelayedFinished);
                        mWebViewData.handler.postDelayed(mDelayedFinished, 1000);
                    } else {
                        MNDLog.i(LOG_TAG, "SmartWebviewActivity checkForInternetConnectivity calling displayToast true...");
                        // In hidden mode success is reported before the prompt, which in hidden
                        // mode never shows a dialog and returns false.
                        if (mWebViewData.mSilentPage != null)
                            reportAutoLoginSucceeded();

                        if (!promptToSaveAutoLoginData()) callFinish();
                    }
    
                    MNDLog.i(LOG_TAG, "SmartWebviewActivity checkForInternetConnectivity returning true");
                    result = true;
                }
            } else {
                MNDLog.i(LOG_TAG, "SmartWebviewActivity checkForInternetConnectivity returning false");
            }    
        }

        return result;
    }

    /**
     * Returns true when a dialog now handles finishing, or when one is already showing. If user
     * choice is disabled, or enabled without the dialog, setAutomaticLogin runs and false is
     * returned. In hidden mode with the dialog enabled, nothing is saved and false is returned.
     * Otherwise a dialog is shown: OK saves and then finishes, while Cancel or dismissal finishes
     * as "USER".
     */
    private boolean promptToSaveAutoLoginData() {
        boolean result = false;

        MNDLog.i(LOG_TAG, "SmartWebviewActivity promptToSaveAutoLoginData running...");
        if (!mWebViewData.mEnableCaptivePortalUserChoice) {
            MNDLog.i(LOG_TAG, "SmartWebviewActivity promptToSaveAutoLoginData user choice not enabled!");
            setAutomaticLogin();
        } else if (!mWebViewData.mEnableCaptivePortalPromptDialog) {
            MNDLog.i(LOG_TAG, "SmartWebviewActivity promptToSaveAutoLoginData checkbox decices whether to enable AutoLogin data");
            setAutomaticLogin();
        } else {
            if (mWebViewData.mSilentPage == null) {
                if (mWebViewData.mPromptToSaveAutoLoginDataInProgress) {
                    result = true;
                } else {
                    mWebViewData.mPromptToSaveAutoLoginDataInProgress = true;

                    // The Thread object only serves as a Runnable; runOnUiThread calls its run
                    // method on the UI thread and never starts a new thread.
                    this.runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(SmartWebviewActivity.this).create();

                                alertDialog.setTitle(mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_app_name")));
                                alertDialog.setMessage(mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_textAutomaticLoginUse")));
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        try {
                                            MNDLog.i(LOG_TAG, "promptToSaveAutoLoginData onDismiss...");
                                            mWebViewData.mBenignError = true;
                                            mWebViewData.mErrorType = "USER";
                                            mWebViewData.mPromptToSaveAutoLoginDataInProgress = false;
                                            callFinish();
                                        } catch (Exception ex) {
                                            MNDLog.e(LOG_TAG, "promptToSaveAutoLoginData onDismiss exception: "+ex.getMessage());
                                        }
                                    }
                                });
                                alertDialog.setButton(mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_ap_eula_prompt_save_autologin_ok")), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            MNDLog.i(LOG_TAG, "promptToSaveAutoLoginData OK - saving AutoLogin data...");
                                            setAutomaticLogin();
                                            mWebViewData.mPromptToSaveAutoLoginDataInProgress = false;
                                            callFinish();
                                        } catch (Exception ex) {
                                            MNDLog.e(LOG_TAG, "promptToSaveAutoLoginData Ok exception: "+ex.getMessage());
                                        }
                                    }}); 
                                alertDialog.setButton2(mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_ap_eula_prompt_save_autologin_cancel")), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            MNDLog.i(LOG_TAG, "promptToSaveAutoLoginData onCancel...");
                                            mWebViewData.mBenignError = true;
                                            mWebViewData.mErrorType = "USER";
                                            mWebViewData.mPromptToSaveAutoLoginDataInProgress = false;
                                            callFinish();
                                        } catch (Exception ex) {
                                            MNDLog.e(LOG_TAG, "promptToSaveAutoLoginData onCancel exception: "+ex.getMessage());
                                        }
                                    }}); 
                                alertDialog.show();

                            } catch (Exception ex) {
                                MNDLog.e(LOG_TAG, "promptToSaveAutoLoginData exception: "+ex.getLocalizedMessage());
                                mWebViewData.mBenignError = true;
                                mWebViewData.mErrorType = "USER";
                                mWebViewData.mPromptToSaveAutoLoginDataInProgress = false;
                                callFinish();
                            }
                        }
                    }));

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Runs at most once, and only in visible mode with the checkbox present. If preferred email is
     * checked, the first captured input that has a scraped email label name, a configured email
     * field name or type "email" provides the address. The data is stored unless there was a
     * benign error, but the latch is set either way.
     */
    private void setAutomaticLogin() {
        MNDLog.i(LOG_TAG, "SmartWebviewActivity setAutomaticLogin running...");

        try {
            if (!mWebViewData.calledSetAutomaticLogin && mWebViewData.mSilentPage == null) {
                if (mWebViewData.mAutomaticLogin != null) {
                    String eulamd5 = mWebViewData.mAutoLoginInstance.getLastHashCode();
        
                    MNDLog.i(LOG_TAG, "SmartWebviewActivity SetAutomaticLogin calling setAutomaticLogin...");
                    String emailAddress = "";
                    if (mWebViewData.mPreferredEmail.isChecked()) {
                        for (SmartInputData inputData : mWebViewData.mAutomaticLoginInputData) {
                            if (mEmailNames.contains(inputData.name) ||
                                mWebViewData.mAutoLoginInstance.isEmailInputField(inputData.name, mWebViewData.mSSID) ||
                                inputData.type.compareToIgnoreCase("email") == 0) {
                                emailAddress = inputData.value;
                                break;
                            }
                        }
                    }

                    if (!mWebViewData.mBenignError) {
                        // The checkbox state is passed as given, so an unchecked box still reaches
                        // the helper, as false.
                        mWebViewData.mAutoLoginInstance.setAutomaticLogin( mWebViewData.mAutomaticLogin.isChecked(), 
                                                                 mWebViewData.mSSID,
                                                                 mWebViewData.mMAC, 
                                                                 eulamd5, 
                                                                 mWebViewData.mAutomaticLoginInputData,
                                                                 mWebViewData.mAutomaticLoginSuccessURL, 
                                                                 mWebViewData.mAutomaticLoginAction, 
                                                                 mWebViewData.mAutomaticLoginMethod,
                                                                 mWebViewData.mPreferredEmail.isChecked(),
                                                                 emailAddress,
                                                                 mWebViewData.sslHandlerAccepted );

                        mWebViewData.mAutoLoginInstance.reportAnalytics(SmartAutomaticApLogin.REPORTEVENTID.REPORT_EVENT_ID_BYPASS_INFO_STORED, mWebViewData.mSSID, null, false);
                    } else
                        MNDLog.i(LOG_TAG, "SmartWebviewActivity SetAutomaticLogin not updating AutoLogin data due to benign error");

                    mWebViewData.calledSetAutomaticLogin = true; 
                } else
                    MNDLog.i(LOG_TAG, "SmartWebviewActivity SetAutomaticLogin AutoLogin Disabled!");
            }
        } catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartWebviewActivity setAutomaticLogin exception: "+ex.getMessage());
        }
    }
    
    /**
     * The first caller, from any thread, runs the cleanup and later callers only log. All posted
     * runnables are cancelled first so that none of them can start another finish or reload. The
     * finish broadcast goes out even if the earlier steps throw.
     */
    private void callFinish() {
        MNDLog.i(LOG_TAG, "SmartWebviewActivity callFinish begin...");

        boolean alreadyCalled;
        synchronized (mFinishLock) {
            alreadyCalled = mWebViewData.calledFinish;
            mWebViewData.calledFinish = true;
        }
        if (alreadyCalled) {
            MNDLog.i(LOG_TAG, "SmartWebviewActivity callFinish already called. Nothing to do.");
        } else {
            try {
                mWebViewData.calledFinish = true;
                mWebViewData.mAutoLoginInstance.clearSilentLoginURL();

                mWebViewData.handler.removeCallbacks(mDelayedConnectivityCheck);
                mWebViewData.handler.removeCallbacks(mTimeout);
                mWebViewData.handler.removeCallbacks(mDelayedFinished);
                mWebViewData.handler.removeCallbacks(mBadContent);
                mWebViewData.handler.removeCallbacks(mBadHTML);
                mWebViewData.handler.removeCallbacks(mDelayedSilentInject);
                mWebViewData.handler.removeCallbacks(mDelayedSilentFinished);
                mWebViewData.handler.removeCallbacks(mToggleEmailCheckbox);
                mWebViewData.handler.removeCallbacks(mToastConnecting);
                
                // Runs here only when the box is unchecked, so the declined choice is still
                // recorded; a checked box is saved through the promptToSaveAutoLoginData paths.
                if (!mWebViewData.calledSetAutomaticLogin && mWebViewData.mAutomaticLogin != null && !mWebViewData.mAutomaticLogin.isChecked())
                    setAutomaticLogin();
    
                // Visible sessions may show a success or failure toast, but only when that message
                // is configured and the connecting-toast flag is also on. __SSID__ is replaced
                // with the cleaned network name.
                if (mWebViewData.mSilentPage == null && mWebViewData.mSSID != null && mWebViewData.mSSID.length() > 0) {
                    String msg = "";
        
                    if (mWebViewData.mInternetConnectivity && mWebViewData.mConfParser.itemBoolean("ap_eula_toast_message_success")) {
                        MNDLog.i(LOG_TAG, "SmartWebviewActivity manual login displayToast Succeeded: true");
                        msg = mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_ap_eula_toast_succeeded"));
                    } else if (!mWebViewData.mInternetConnectivity && mWebViewData.mConfParser.itemBoolean("ap_eula_toast_message_fail")) {
                        MNDLog.i(LOG_TAG, "SmartWebviewActivity manual login displayToast Succeeded: false");
                        msg = mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_ap_eula_toast_failed"));
                    }
    
                    if (msg.length() > 0 && mWebViewData.mConfParser.itemBoolean("automatic_ap_login_toast_message_connecting", false))
                        SmartUtils.ShowToast(msg.replace("__SSID__", SmartUtils.cleanConfiguredSsidString(mWebViewData.mSSID)), "ICON", false);
                }

                if (mWebViewData.mInternetConnectivity) {
                    MNDLog.i(LOG_TAG, "SmartWebviewActivity callFinish internet connectivity");
                    SmartUtils.ReportNetworkConnectivity(1, true);
                    
                    Intent intent = new Intent();
                    // Explicit broadcast to a component in this app's package, with the same fixed
                    // extra as the other broadcasts here. AUTO_LOGIN is true only for hidden
                    // sessions.
                    intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
                    intent.setAction("UPDATE_OFFLOAD_FEATURES_FOR_CAPTIVEPORTAL_SUCCESS");
                    intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
                    intent.putExtra("AUTO_LOGIN", mWebViewData.mSilentPage == null ? false : true);
                    intent.putExtra("SSID", mWebViewData.mSSID);
                    intent.putExtra("BSSID", mWebViewData.mMAC);
                    UtilityFuncs.SendBroadcast(this, intent);
                }
                
                // Visible sessions report "not stored", with the error type, on a benign error,
                // and "succeeded" otherwise only when the Internet was reached.
                if (mWebViewData.mSilentPage == null) {
                    if (mWebViewData.mBenignError)
                        mWebViewData.mAutoLoginInstance.reportAnalytics(SmartAutomaticApLogin.REPORTEVENTID.REPORT_EVENT_ID_BYPASS_INFO_NOT_STORED, mWebViewData.mSSID, mWebViewData.mErrorType, mWebViewData.mBypassFailed);
                    else if (mWebViewData.mInternetConnectivity)
                        mWebViewData.mAutoLoginInstance.reportAnalytics(SmartAutomaticApLogin.REPORTEVENTID.REPORT_EVENT_ID_CAPTIVE_PORTAL_SUCCEEDED, mWebViewData.mSSID, null,mWebViewData.mBypassFailed);
                } else 
                {
                    // Hidden-mode failure: a real failure is recorded and a toast is shown, while
                    // a benign one is only reported. Unless there was a connection error, the next
                    // auto-login for this SSID is marked to be skipped.
                    mWebViewData.mAutoLoginInstance.setInProgress(false);
                    if (!mWebViewData.mAutoLoginSuccceeded) {
                        MNDLog.i(LOG_TAG, "SmartWebviewActivity callFinish launching AP EULA dialog due to AutoLogin failure. Benign Error: "+mWebViewData.mBenignError);
    
                        if (!mWebViewData.mBenignError) {
                            mWebViewData.mAutoLoginInstance.updateObjectAutoLoginSucceeded(false, mWebViewData.mConnectionError);
                            displayToast(false);
                        } else mWebViewData.mAutoLoginInstance.reportAnalytics(SmartAutomaticApLogin.REPORTEVENTID.REPORT_EVENT_ID_BYPASS_FAILED, mWebViewData.mSSID, mWebViewData.mErrorType, mWebViewData.mBypassFailed);
    
                        if (!mWebViewData.mConnectionError) {
                            SharedPreferences.Editor editor = mWebViewData.mPrefs.edit();
                            MNDLog.d(LOG_TAG, "SmartWebviewActivity setting SP_AP_EULA_SKIP_NEXT_AUTOLOGIN");
                            editor.putString(SP_AP_EULA_SKIP_NEXT_AUTOLOGIN, SmartUtils.SSIDReplaceNonWords(mWebViewData.mSSID));
                            editor.commit();
                        }
                        
                        final String currentSSID = SmartUtils.GetConnectedSSID();
                        // The visible page is relaunched only if the device is still on the same
                        // network. It carries bypassFailed=true, and mDisableOnFailure is cleared
                        // so that this instance does not disable the network the relaunched page
                        // is using.
                        if (SmartUtils.SSIDEquals(mWebViewData.mSSID, currentSSID)) {
                            displayToast(false);
    
                            // Relaunch the Activity so the user can login manually.
                            Intent webviewActivityIntent = new Intent(mWebViewData.mContext, SmartWebviewActivity.class);
                            webviewActivityIntent.putExtra(WEBVIEWTARGET, mWebViewData.mPage);
                            webviewActivityIntent.putExtra("ssid", mWebViewData.mSSID);
                            webviewActivityIntent.putExtra("disableOnFailure", mWebViewData.mDisableOnFailure);
                            webviewActivityIntent.putExtra("enableCaptivePortalUserChoice", mWebViewData.mEnableCaptivePortalUserChoice);
                            webviewActivityIntent.putExtra("bypassFailed", true);
                            webviewActivityIntent.setFlags(SmartUtils.getActivityFlags("SmartWebviewActivity"));     
                            UtilityFuncs.StartActivity(mWebViewData.mContext, webviewActivityIntent);
                            mWebViewData.mDisableOnFailure = false;
                        } else MNDLog.i(LOG_TAG, "SmartWebviewActivity callFinish not launching AP EULA due to new SSID: " + currentSSID + " != " + mWebViewData.mSSID);
                    }
                }
    
                // With no Internet and the disable flag set, asks the app's service component to
                // disable this network.
                if (!mWebViewData.mInternetConnectivity && mWebViewData.mDisableOnFailure) {
                    MNDLog.i(LOG_TAG, "SmartWebviewActivity disabling Wi-Fi network...");
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
                    intent.setAction("DISABLE_WIFI_NETWORK");
                    intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
                    intent.putExtra("ssid", mWebViewData.mSSID);
                    UtilityFuncs.SendBroadcast(this, intent);
                }
            } catch (Exception ex) {
                MNDLog.e(LOG_TAG, "SmartWebviewActivity callFinish exception1: " + ex.getMessage());
            }

            try {
                super.finish();                                    
                // mFinished is set only after super.finish() succeeds; background threads check it
                // before doing any work.
                mWebViewData.mFinished = true;
            } catch (Exception ex) {
                MNDLog.e(LOG_TAG, "SmartWebviewActivity callFinish exception2: " + ex.getMessage());
            }
    
            // Send a broadcast in case the caller wishes to know the result.
            Intent intent = new Intent();
            // Sent on every first callFinish, whatever the outcome, so the service always learns
            // that the page closed.
            intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
            intent.setAction("SMART_WEBVIEW_ACTIVITY_FINISHED");
            intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
            UtilityFuncs.SendBroadcast(this, intent);

            mPromptingForgetNetwork = false;

            MNDLog.i(LOG_TAG, "SmartWebviewActivity callFinish End.");
        }
    }

    /**
     * Every resume rearms the 10 s bad-content watchdog, then checks on a background thread under
     * the lock. If Wi-Fi is off or there is no SSID, the session finishes. If the Internet is
     * reachable, hidden success is reported and the session finishes. Otherwise it returns and
     * leaves the page open. Both finishing paths set mBenignError first.
     */
    @Override
    protected void onResume() {
        MNDLog.i(LOG_TAG, "SmartWebviewActivity onResume");
        super.onResume();
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mWebViewData) {
                    try {
                        if (mWebViewData.isFinished())
                            MNDLog.i(LOG_TAG, "SmartWebviewActivity onResume ID: " + this.toString());
                        else {
                            MNDLog.i(LOG_TAG, "SmartWebviewActivity onResume - setting bad content timeout in 10s");
                            mWebViewData.handler.removeCallbacks(mBadContent);
                            mWebViewData.handler.postDelayed(mBadContent, 10000);
    
                            MNDLog.i(LOG_TAG, "SmartWebviewActivity onResume...");
    
                            final WifiManager wifimanager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifimanager != null) {
                                if (!wifimanager.isWifiEnabled()) 
                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity onResume WiFi disabled! Closing dialog...");
                                else {
                                    final WifiInfo info = wifimanager.getConnectionInfo();
        
                                    if (info == null || 
                                        info.getSSID() == null || 
                                        info.getSSID().length() == 0) 
                                        MNDLog.i(LOG_TAG, "SmartWebviewActivity onResume no connection! Closing dialog...");
                                    else {
                                        if (checkConnection()) {
                                            MNDLog.i(LOG_TAG, "SmartWebviewActivity onResume Internet connection detected! Closing dialog...");
                                            // The helper and the silent URL are recreated only if
                                            // missing, so that hidden success can still be
                                            // detected.
                                            if (mWebViewData.mAutoLoginInstance == null) {
                                                mWebViewData.mAutoLoginInstance = SmartAutomaticApLogin.getNewInstance(getApplicationContext());
                                                mWebViewData.mSilentPage = mWebViewData.mAutoLoginInstance.getSilentLoginURL();
                                            }
                                            if (mWebViewData.mSilentPage != null)
                                                reportAutoLoginSucceeded();
                                        } else {
                                            MNDLog.i(LOG_TAG, "SmartWebviewActivity onResume nothing to do. Resuming...");
                                            return; 
                                        }
                                    }
                                }
                            }

                            mWebViewData.mBenignError = true;
                            callFinish();
                        }
                    } catch (Exception ex) {
                        MNDLog.e(LOG_TAG, "SmartWebviewActivity onResume new thread exception: " + ex.getMessage());
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        MNDLog.i(LOG_TAG, "SmartWebviewActivity onDestroy ID: " + this.toString());
        super.onDestroy();
    }

    /**
     * Leaving the activity ends the session unless a save dialog takes over. A background thread
     * cancels the deferred check and probes. Visible and connected may prompt. Hidden and
     * connected reports success. Not connected, or any exception, marks "CANCELED". The finally
     * block finishes whenever no dialog was opened.
     */
    @Override
    protected void onPause() {
        super.onPause();

        MNDLog.i(LOG_TAG, "SmartWebviewActivity onPause ID: " + this.toString());

        try {
            if (!mWebViewData.calledFinish) {
                new Thread(new Runnable() {
                    public void run() {
                        boolean callFinish = true;
                        try {
                            mWebViewData.handler.removeCallbacks(mDelayedConnectivityCheck);

                            final boolean bConnected = IsConnected() && checkConnection();

                            if (bConnected) {
                                if (mWebViewData.mSilentPage == null) {
                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity onPause calling SetAutomaticLogin...");
                                    callFinish =  !promptToSaveAutoLoginData();
                                } else {
                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity onPause AutoLogin success...");
                                    reportAutoLoginSucceeded();
                                }
                            } else {
                                MNDLog.i(LOG_TAG, "SmartWebviewActivity onPause closed unexpectedly! Setting benign error.");
                                mWebViewData.mBenignError = true;
                                mWebViewData.mErrorType = "CANCELED";
                            }
                        }catch (Exception ex) {
                            MNDLog.e(LOG_TAG, "SmartWebviewActivity onPause new thread exception: " + ex.getMessage());
                            mWebViewData.mBenignError = true;
                            mWebViewData.mErrorType = "CANCELED";
                        } finally {
                            MNDLog.i(LOG_TAG, "SmartWebviewActivity onPause calling Finish...");
                            if (callFinish) callFinish();
                        }
                     }
                }).start();
            }
        } catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartWebviewActivity onPause exception: " + ex.getMessage());
        }
    }

    /**
     * A network id of -1 is WifiInfo's value when no configured network is associated, so only a
     * real association counts as connected.
     */
    private boolean IsConnected() {
        boolean result = false;

        if (mWebViewData.mWifimanager != null) {
            final WifiInfo info = mWebViewData.mWifimanager.getConnectionInfo();
            if (info != null && info.getNetworkId() != -1) result = true;
        }
        return result;
    }

    /**
     * Defaults to true when PowerManager is missing or throws, so the shorter screen-on windows
     * then apply.
     */
    private boolean isScreenOn() {
        boolean retValue = true;
        try {
            retValue = mWebViewData.mPowerManager.isScreenOn();
        } catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartWebviewActivity IsScreenOn exception: "+ex.getMessage());
        }

        MNDLog.d(LOG_TAG, "SmartWebviewActivity IsScreenOn returning: "+retValue);
        return retValue;
    }

    /**
     * Does nothing once finishing has begun, so a late touch cannot restart mTimeout's window.
     */
    private void resetTimeout() {
        if (!mWebViewData.calledFinish)
            mWebViewData.mStartTime = System.currentTimeMillis();
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        MNDLog.e(LOG_TAG, "SmartWebviewActivity onTouch resetting timeout...");
        mWebViewData.mUserInput = true;
        resetTimeout();
        // Returning false lets the WebView still handle the touch.
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)  
    {
        boolean result = true;

        MNDLog.e(LOG_TAG, "SmartWebviewActivity onKey resetting timeout...");
        
        // Only ACTION_DOWN is handled; the matching key-up returns false without side effects.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            MNDLog.i(LOG_TAG, "SmartWebviewActivity onKey KEYCODE_BACK! UserInput: " + mWebViewData.mUserInput);

            // With no user input yet, or in hidden mode, back cancels the session. In visible mode
            // it first stores the retry timestamp and a retry count equal to the configured
            // maximum (default 3) under SSID-specific keys. A forget-network prompt takes over if
            // one is configured; otherwise the session finishes as "CANCELED" and the key is
            // consumed.
            if (!mWebViewData.mUserInput || mWebViewData.mSilentPage != null) {
                MNDLog.i(LOG_TAG, "SmartWebviewActivity onKey KEYCODE_BACK calling Finish due to no user input!");

                if (mWebViewData.mSilentPage == null) {
                    // Record the retry timestamp and count for this SSID
                    String strippedNonWords = SmartUtils.SSIDReplaceNonWords(mWebViewData.mSSID);
                    SharedPreferences.Editor editor = mWebViewData.mPrefs.edit();
                    editor.putLong(SP_AP_EULA_RETRY_TIMESTAMP+strippedNonWords, System.currentTimeMillis());
                    editor.putInt(SP_AP_EULA_RETRY_COUNT+strippedNonWords, mWebViewData.mConfParser.itemInt("ap_eula_max_retries", 3));
                    editor.commit();
                }

                if (promptedForgetNetwork()) return false;

                mWebViewData.mBenignError = true;
                mWebViewData.mErrorType = "CANCELED";
                callFinish();
                return result;
            } else if (mWebViewData.web.canGoBack()) {
                MNDLog.e(LOG_TAG, "SmartWebviewActivity onKey KEYCODE_BACK calling goBack!");
                resetTimeout();
                mWebViewData.web.goBack();
                return result;
            } else {
                // At the start of the history, a forget-network prompt may take over. Otherwise a
                // benign error is marked and the key is not consumed, so the activity's default
                // back handling runs and onPause finishes the session.
                if (promptedForgetNetwork()) return false;

                MNDLog.i(LOG_TAG, "SmartWebviewActivity onKey KEYCODE_BACK setting benign error!");
                mWebViewData.mBenignError = true;
            }            
        }
        // Every other key counts as user input and restarts the inactivity window.
        mWebViewData.mUserInput = true;
        resetTimeout();
        
        return false;
    } 

    /**
     * Bridge exposed to page scripts as window.FORMOUT. WebView calls these methods on a thread of
     * its own rather than the UI thread, which is why UI changes are posted through the handler.
     */
    final class FormDataInterface {
        @JavascriptInterface
        public void updateInputData(String name, String data, String type) {
            boolean bFound = false;
            for (SmartInputData inputData : mWebViewData.mAutomaticLoginInputData) {
                if (inputData.name.compareToIgnoreCase(name) == 0) {
                    inputData.value = data;
                    MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormInputChange updated value");
                    bFound = true;
                }
            }

            if (!bFound) 
                mWebViewData.mAutomaticLoginInputData.add(new SmartInputData(name, data, type));            
        }

        @JavascriptInterface
        public void processFormBegin(final String action, final String method) {
            MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormBegin Action=\"" + action + "\" Method=\"" + method + "\"");
            mWebViewData.mAutomaticLoginAction = action;
            mWebViewData.mAutomaticLoginMethod = method;
        }

        @JavascriptInterface
        public void processFormInputChange(final String i_name, final String i_data, final String i_type) {
            MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormInputChange Name:=\"" + i_name + "\" Type=\"" + i_type + "\"");
            updateInputData(i_name, i_data, i_type);
            if (mWebViewData.mAutomaticLogin != null &&
                !i_type.equalsIgnoreCase("hidden") &&
                SmartWebviewActivity.IsCreditCardNumber(i_data)) {
                // Disables autologin if the login page contains a credit card field
                mWebViewData.handler.removeCallbacks(mRemoveAutoLoginUI);
                mWebViewData.handler.postDelayed(mRemoveAutoLoginUI, 10);
            }
        }

        @JavascriptInterface
        public void processFormInputData(final String i_name, final String i_data, final String i_type) {
            MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormInputData Name:=\"" + i_name + "\" Type=\"" + i_type + "\"");

            if (mAutomaticLoginFindNonHiddenInputs && !i_type.equalsIgnoreCase("hidden"))
                mAutomaticLoginNonHiddenInputNames.add(new SmartInputData(i_name, i_data, i_type));

            // A hidden input takes the type recorded for a non-hidden input of the same name
            String type = i_type;
            
            if (type.compareToIgnoreCase("hidden") == 0) {
                for (SmartInputData inputData : mAutomaticLoginNonHiddenInputNames) {
                    if (inputData.name.compareToIgnoreCase(i_name) == 0)
                        type = inputData.type;
                }
            }
        
            updateInputData(i_name, i_data, type);
        }

        @JavascriptInterface
        public void processSubmitCalled() {
            MNDLog.d(LOG_TAG, "SmartWebviewActivity processSubmitCalled");
            mWebViewData.mInjectedSubmit = true;
        }

        @JavascriptInterface
        public void processSubmitError(final String err) {
            MNDLog.e(LOG_TAG, "SmartWebviewActivity processSubmitError Error: " + err);
        }

        @JavascriptInterface
        public void processFormHTML(final String formHTML) {
            MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormHTML...");

            try {
                Pattern p = Pattern.compile(mWebViewData.mConfParser.itemString("automatic_ap_login_email_label_input_name_regex", 
                                                                     "e[\\-_]*mail.*?\\<input.*?name\\s*=\\s*['\"](\\w*)['\"]"), 
                                                                     Pattern.CASE_INSENSITIVE);                        
                Matcher m = p.matcher(formHTML);

                while (m.find()) {
                    final String name = m.group(1);
                    mEmailNames.add(name);
                    MNDLog.d(LOG_TAG, "SmartWebviewActivity email label name: \"" + name + "\"");
                }
            } catch (Exception ex) {
                MNDLog.e(LOG_TAG, "SmartWebviewActivity processFormHTML exception "+ex.getLocalizedMessage()); 
            }
        }

        @JavascriptInterface
        public String processFormAutoFill(final String i_name, final String i_data, final String i_type) {
            MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormAutoFill Name:=\"" + i_name + "\" Data=\"" + i_data + "\" Type=\"" + i_type + "\"");
            
            String data = i_data;

            if (!i_type.equalsIgnoreCase("hidden")) {
                if (i_type.compareToIgnoreCase("email") == 0) {
                    MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormAutoFill autofilling email type: " + i_type + " with \"" + mWebViewData.mGlobalEmail + "\"");
                    mWebViewData.mAutomaticLoginContainsEmailField = true;
                    if (mWebViewData.mGlobalEmail != null && mWebViewData.mGlobalEmail.length() > 0)
                        return mWebViewData.mGlobalEmail;
                }

                if (mEmailNames.contains(i_name)) {
                    MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormAutoFill autofilling label name: " + i_name + " with \"" + mWebViewData.mGlobalEmail + "\"");
                    mWebViewData.mAutomaticLoginContainsEmailField = true;
                    if (mWebViewData.mGlobalEmail != null && mWebViewData.mGlobalEmail.length() > 0)
                        return mWebViewData.mGlobalEmail;
                }

                if (mWebViewData.mAutoLoginInstance.isEmailInputField(i_name, mWebViewData.mSSID)) {
                    MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormAutoFill autofilling name: " + i_name + " with \"" + mWebViewData.mGlobalEmail + "\"");
                    mWebViewData.mAutomaticLoginContainsEmailField = true;
                    if (mWebViewData.mGlobalEmail != null && mWebViewData.mGlobalEmail.length() > 0)
                        data = mWebViewData.mGlobalEmail;
                }
            }
        
            return data;
        }

        @JavascriptInterface
        public void processFormAutoFillEnd() {
            if (mWebViewData.mAutomaticLoginContainsEmailField &&
                mWebViewData.mConfParser.itemBoolean("automatic_ap_login_support_global_email", false)) {
                mWebViewData.handler.removeCallbacks(mToggleEmailCheckbox);
                mWebViewData.handler.postDelayed(mToggleEmailCheckbox, 10);
            }
        }

        @JavascriptInterface
        public void processFormEnd() {
            MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormEnd.");
            mAutomaticLoginFindNonHiddenInputs = false;
            if (mWebViewData.mAutomaticLoginNoSubmitButton) {
                
            }
        }

        @JavascriptInterface
        public void processFormData(final String formData) {
            MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormData");
        }

        @JavascriptInterface
        public void processScriptError(final String err) {
            MNDLog.e(LOG_TAG, "SmartWebviewActivity processScriptError Error: " + err);
        }

        @JavascriptInterface
        public void processAllHTML(final String htmlData) {
            final String match = SmartWisprConnectionChecker.LookupPatternMatch(mWebViewData.mSilentPage != null && mWebViewData.mSilentPage.length() > 0 ? 
                                                                                mWebViewData.mSilentPage : 
                                                                                mWebViewData.mPage);

            MNDLog.i(LOG_TAG, "SmartWebviewActivity processAllHTML html: "+htmlData);

            if (match.length() != 0 && SmartUtils.findMatch(htmlData, match, Pattern.CASE_INSENSITIVE)) {
                MNDLog.e(LOG_TAG, "SmartWebviewActivity processAllHTML closing dialog due to webping URL! match: "+match+" html: "+htmlData);
                mWebViewData.handler.removeCallbacks(mDelayedFinished);
                mWebViewData.handler.postDelayed(mDelayedFinished, 10);
            } else {
                int delay = -1;

                final String notAvailableRegEx = mWebViewData.mConfParser.itemString("ap_eula_webpage_not_available", 
                                                                                     "<title>.*Webpage not available.*</title>");
                final String emptyContentRegEx = mWebViewData.mConfParser.itemString("ap_eula_empty_content", 
                                                                                     "<body></body>|^$");

                if (SmartUtils.findMatch(htmlData, notAvailableRegEx, Pattern.CASE_INSENSITIVE)) {
                    MNDLog.e(LOG_TAG, "SmartWebviewActivity processAllHTML bad content RegEx: "+notAvailableRegEx+" loading... "+mWebViewData.mPage);
                    // Timeout on a bad content.
                    delay = mWebViewData.mConfParser.itemInt("ap_eula_webpage_not_available_delay_ms", 10);
                } else if (SmartUtils.findMatch(htmlData, emptyContentRegEx, Pattern.CASE_INSENSITIVE)) {
                    MNDLog.e(LOG_TAG, "SmartWebviewActivity processAllHTML empty content RegEx: "+emptyContentRegEx+" loading... "+mWebViewData.mPage);
                    // Timeout on an empty webpage.
                    delay = mWebViewData.mConfParser.itemInt("ap_eula_empty_content_delay_ms", 10000);
                }

                if (delay > -1) {
                    MNDLog.e(LOG_TAG, "SmartWebviewActivity processAllHTML bad content RegEx: "+notAvailableRegEx+" loading... "+mWebViewData.mPage);

                    if (mWebViewData.mBadContentCount < 3) {
                        MNDLog.e(LOG_TAG, "SmartWebviewActivity processAllHTML setting bad content in "+delay+"ms");
                        mWebViewData.handler.removeCallbacks(mBadContent);
                        mWebViewData.handler.postDelayed(mBadContent, delay);
                    } else { 
                        mWebViewData.mBenignError = true;
                        mWebViewData.mErrorType = "BAD";
                        callFinish();
                    }
                } else {
                    // Good content cancels the watchdog, resets the reload count and logs the
                    // page.
                    mWebViewData.handler.removeCallbacks(mBadContent);
                    mWebViewData.mBadContentCount = 0;
            
                    mWebViewData.mAutoLoginInstance.debugLog(htmlData, true);
    
                    try {
                        // Entries have the form pattern=scriptKey. The first pattern that matches
                        // the HTML loads the script stored under scriptKey and schedules its
                        // injection in 10 ms. An entry without "=" throws on index 1, is caught,
                        // and ends the walk.
                        if (mWebViewData.mPerSSIDLookup != null) {
                            int index = 0;
                            while (true) {
                                final String perSSIDConfigValue = mWebViewData.mConfParser.itemString(mWebViewData.mPerSSIDLookup + index, null);
                                
                                if (perSSIDConfigValue == null) break;
    
                                MNDLog.d(LOG_TAG, "SmartWebviewActivity Per SSID Config Value: " + perSSIDConfigValue);
                                final String[] dataValuePair = perSSIDConfigValue.split("=");
                                
                                if (SmartUtils.findMatch(htmlData, dataValuePair[0], Pattern.CASE_INSENSITIVE)) {
                                    MNDLog.i(LOG_TAG, "SmartWebviewActivity Per SSID Config Value Match!");
                                    mWebViewData.mPerSSIDLookup = null;
                                    mWebViewData.mAutoLoginInstance.setSilentLoginJavaScript(mWebViewData.mConfParser.itemString(dataValuePair[1]));
                                    mWebViewData.handler.removeCallbacks(mDelayedSilentInject);
                                    mWebViewData.handler.postDelayed(mDelayedSilentInject, 10);
                                    break;
                                }
                                
                                index++;
                            }
                        }
                    }
                    catch (Exception ex) {
                        MNDLog.e(LOG_TAG, "SmartWebviewActivity processAllHTML Exception: "+ex.getLocalizedMessage());
                    }
                }
            }
        }

        @JavascriptInterface
        public String processFormGetValue(final String i_Name, final String i_Value) {
            MNDLog.d(LOG_TAG, "SmartWebviewActivity processFormGetValue Name: " + i_Name);
            return mWebViewData.mAutoLoginInstance.getInputValue(i_Name, i_Value);
        }

        @JavascriptInterface
        public String getDomain() {
            final String domain = SmartUtils.getMatch(mWebViewData.mAutomaticLoginURL, "https?://[^/]*/", 0, Pattern.CASE_INSENSITIVE);
            MNDLog.i(LOG_TAG, "SmartWebviewActivity getDomain: "+domain);
            return domain;
        }

        @JavascriptInterface
        public String getURL() {
            MNDLog.i(LOG_TAG, "SmartWebviewActivity getURL: "+mWebViewData.mAutomaticLoginURL);
            return mWebViewData.mAutomaticLoginURL;
        }

        @JavascriptInterface
        public void okHTML(final String htmlData) {
            MNDLog.i(LOG_TAG, "SmartWebviewActivity okHTML: " + htmlData);
            mWebViewData.handler.removeCallbacks(mBadHTML);

            if (SmartUtils.findMatch(htmlData, mWebViewData.mConfParser.itemString("ap_eula_webpage_not_available", 
                                                                                  "<title>.*Webpage not available.*</title>"), 
                                                                                  Pattern.CASE_INSENSITIVE)) {
                MNDLog.e(LOG_TAG, "SmartWebviewActivity okHTML closing dialog due to \"Webpage not available\"");
                mWebViewData.mBenignError = true;
                mWebViewData.mErrorType = "BAD";
                callFinish();
            }
        }
    }

    /**
     * Starting from the rightmost digit, every second digit is doubled. A doubled value above 9
     * becomes n % 10 + 1, which is the same as subtracting 9 for 10 to 18; for example 7 gives 14,
     * then 5. Example: "18" gives 8 + 2 = 10, which passes, and "19" gives 9 + 2 = 11, which
     * fails. A non-digit character throws NumberFormatException.
     */
    static boolean LuhnCheck(final String ccNumber) {
        int sum = 0;
        boolean alternate = false;

        for (int i = ccNumber.length() - 1; i >= 0; i--) {
            int n = Integer.parseInt(ccNumber.substring(i, i + 1));
            if (alternate) {
                n *= 2;
                if (n > 9)
                    n = (n % 10) + 1;
            }
            sum += n;
            if (!alternate)
                alternate = true;
            else
                alternate = false;
        }
        return (sum % 10 == 0);
    }

    /**
     * The anchored pattern makes sure LuhnCheck only ever sees 12 to 19 digits, so it cannot fail
     * on a non-digit. Shorter, longer or mixed values return false.
     */
    static boolean IsCreditCardNumber(final String value) {
        boolean result = false;

        // 12 to 19 digits that also pass the Luhn check
        if (SmartUtils.findMatch(value, "^\\d{12,19}$", 0)) {
            if (LuhnCheck(value)) {
                MNDLog.e(LOG_TAG, "IsCreditCardNumber Luhn match!!!");
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true while a forget-network dialog is showing, including when one was already open.
     * It returns false when the feature is off or the cleaned SSID is empty. OK forgets the
     * network and marks "CANCELED"; the dismissal that follows finishes the session. Cancel
     * finishes directly.
     */
    private boolean promptedForgetNetwork() {
        try {
            if (!mPromptingForgetNetwork && mWebViewData.mConfParser.itemBoolean("ap_eula_prompt_forget_network", false)) {
                final String strippedSSID = SmartUtils.cleanConfiguredSsidString(mWebViewData.mSSID);
    
                if (strippedSSID.length() > 0) {
                    mPromptingForgetNetwork = true;

                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        
                    alertDialog.setTitle(mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_app_name")));
                    String message = mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_ap_eula_forget_network_text"));
                    message = message.replace("__SSID__", strippedSSID);
                    
                    alertDialog.setMessage(message);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                MNDLog.e(LOG_TAG, "promptedForgetNetwork onDismiss...");
                                mWebViewData.mBenignError = true;
                                mWebViewData.mErrorType = "CANCELED";
                                callFinish();
                            } catch (Exception ex) {
                                MNDLog.e(LOG_TAG, "promptedForgetNetwork onDismiss exception: "+ex.getMessage());
                            }
                        }
                    });
                    alertDialog.setButton(mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_ap_eula_forget_network_ok")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                MNDLog.e(LOG_TAG, "promptedForgetNetwork onOk forgetting network... "+mWebViewData.mSSID);
                                SmartUtils.forgetNetwork(mWebViewData.mSSID);
                                mWebViewData.mBenignError = true;
                                mWebViewData.mErrorType = "CANCELED";
                            } catch (Exception ex) {
                                MNDLog.e(LOG_TAG, "promptedForgetNetwork onOk exception: "+ex.getMessage());
                            }
                        }}); 
        
                    alertDialog.setButton2(mWebViewData.mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_ap_eula_forget_network_cancel")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           try {
                                MNDLog.e(LOG_TAG, "promptedForgetNetwork onCancel...");
                                mWebViewData.mBenignError = true;
                                mWebViewData.mErrorType = "CANCELED";
                                callFinish();
                            } catch (Exception ex) {
                                MNDLog.e(LOG_TAG, "promptedForgetNetwork onCancel exception: "+ex.getMessage());
                            }
                        }}); 
        
                    alertDialog.show();
                }
            }
        } catch (Exception ex) {
            MNDLog.e(LOG_TAG, "promptedForgetNetwork exception: "+ex.getLocalizedMessage());
        }
        MNDLog.e(LOG_TAG, "promptedForgetNetwork returning " + mPromptingForgetNetwork);
        return mPromptingForgetNetwork;
    }

    /**
     * The latch makes success reporting happen only once, even though several probe threads may
     * detect it. It shows the toast, updates the helper's state and reports connectivity and
     * analytics.
     */
    private void reportAutoLoginSucceeded() {
        if (!mWebViewData.mAutoLoginSuccceeded) {
            mWebViewData.mAutoLoginSuccceeded = true;
            displayToast(true);
            mWebViewData.mAutoLoginInstance.updateObjectAutoLoginSucceeded(true, false);
            SmartUtils.ReportNetworkConnectivity(1, true);
            mWebViewData.mAutoLoginInstance.reportAnalytics(SmartAutomaticApLogin.REPORTEVENTID.REPORT_EVENT_ID_BYPASS_SUCCEEDED, mWebViewData.mSSID, null, false);
        }
    }

    /**
     * The helper's toast is shown on the UI thread because the callers include background probe
     * threads.
     */
    private void displayToast(boolean succeeded) {
        final boolean isSucceeded = succeeded;

        try {
            this.runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    mWebViewData.mAutoLoginInstance.displayToast(isSucceeded, false);
                }
            }));
        } catch (Exception ex) {
            MNDLog.e(LOG_TAG, "displayToast exception: "+ex.getMessage());
        }
    }
}
