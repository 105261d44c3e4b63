/*
 * Automatically re-accepts a Wi-Fi captive portal's terms by replaying a login the user completed
 * earlier on the same network. setAutomaticLogin saves one JSON record per SSID and MAC in an
 * encrypted private file; it holds the form inputs, target, method and a hash of the terms.
 * attemptAutoLogin later hashes the new landing page and finds a record through
 * findJSONObjectMatch. If that record is accepted, it submits the form, a WISPr login or a link,
 * checks connectivity, and updates the record's success flag or failure count. The in-progress
 * flag, pending silent-login URL and JavaScript, last matched record and last hash live in shared
 * preferences, so other components and a restarted process read the same state.
 */
package com.dallenia.eulastamper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.Html;

import com.dallenia.mnd.ResourceMap;
import com.dallenia.mnd.ServiceManager;
import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAutomaticApLogin {
    
    private static final String LOGTAG = "MNDLOG_JAVA_" + SmartAutomaticApLogin.class.getSimpleName();

    /**
     * Keys of each record in the stored array. AUTOMATICLOGINWORKS holds yes, no or the UNKNOWN
     * value "new". FAILCOUNT is only added by updateObjectAutoLoginSucceeded after a failed
     * replay.
     */
    private static final String ACTION = "action";
    private static final String METHOD = "method";
    private static final String ACCEPTED = "accepted";
    private static final String SUBMITURL = "submiturl";
    private static final String INPUTS = "inputs";
    private static final String EULAMD5 = "eulamd5";
    private static final String SSID = "ssid";
    private static final String MAC = "mac";
    private static final String NO = "no";
    private static final String UNKNOWN = "new";
    private static final String YES = "yes";
    private static final String AUTOMATICLOGINWORKS = "httpConnection";
    private static final String FAILCOUNT = "failcount";
    /**
     * Name of the record file in the app's private files directory. storeAutomaticSsids writes it
     * encrypted and readAutomaticLoginSsids reads it back.
     */
    private static final String AUTOMATIC_LOGIN_FILE_NAME = "automaticLogin";
    /**
     * Reason codes passed to reportAnalytics as reportInfo. There they are compared with
     * contentEquals to choose the auth result for BYPASS_INFO_NOT_STORED and BYPASS_FAILED events.
     */
    private static final String REPORT_EVENT_ERROR_CREDIT = String.valueOf(new char[]{'C','R','E','D','I','T'});
    static final String REPORT_EVENT_ERROR_USER_OPTED_OUT = "USER";
    static final String REPORT_EVENT_ERROR_CONNECTION_DROPPED = "DROP";
    static final String REPORT_EVENT_ERROR_CONNECTION_BAD_NETWORK = "BAD";
    static final String REPORT_EVENT_ERROR_TIMEOUT = "TIMEOUT"; // Browser timeout
    static final String REPORT_EVENT_ERROR_DIALOG_DISMISSED = "CANCELED"; //If User dismissed the dialog
    static final String REPORT_EVENT_CAPTIVE_PORTAL_NOT_SHOWN_SCREEN_OFF = "SCREEN_OFF"; //If screen was not on during the captive portal (auto-login)
    
    /**
     * Sent as the "magicword" extra on each intent this class addresses to ServiceManager: the
     * success broadcast in attemptAutoLogin and the analytics intent in reportAnalytics.
     */
    public static final String MAGICWORD = "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}";
    /**
     * Preference key for the landing URL that attemptAutoLogin records for each page it evaluates
     * with a form or with non-forms allowed. reportAnalytics copies it into the intent's "url"
     * extra.
     */
    public static final String SP_AUTOMATIC_LOGIN_REDIRECT_URL = "automatic_ap_login_redirect_url";
    /**
     * Comma-separated list passed with a "," separator to SmartUtils.replaceAll, which deletes the
     * matches before hashing. It removes the doctype, meta tags, comments, script and style
     * blocks, all remaining tags, and then any character other than a letter, digit, comma, period
     * or space. The comma in the last class is written \x2c so that no literal comma sits inside a
     * pattern. For example "<p>Terms &amp; use</p>" ends as "Terms amp use", so a change in markup
     * alone leaves a page's hash unchanged. Each constructor call reassigns these static patterns
     * from configuration.
     */
    public static String HASHSTRIP_REGEX = "(?i)<!DOCTYPE.*?>,(?i)<meta[^>]*>,(?i)<!--.*?-->,(?i)<script[^>]*>.*?</script>,(?i)<style[^>]*>.*?</style>,</?\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>,[^A-Za-z0-9\\x2c. ]";
    /**
     * Group 1 is the href of an anchor. attemptAnchorLogin walks every match on the landing page.
     */
    public static String ANCHOR_REGEX = "<a\\s*[^>]*href=['\"]([^'\"]*)['\"][^<]*</a>";
    public static String LOGINURL_REGEX = "<loginurl>([^<]*)";
    /**
     * Group 1 is the target after "url=" in a meta refresh tag, up to the next quote. For
     * content="0;url=/next" it yields "/next". getRefreshContentNested uses it to follow refresh
     * chains.
     */
    public static String REFRESH_REGEX = "<meta.*http-equiv.*refresh.*?url=([^\"']*)";
    public static String DOMAIN_REGEX = "^(?:http)://[-A-Z0-9+&@#%?=~_|!:,.;]*";

    /**
     * Preference keys for state shared with other components through the same multi-process
     * preferences file. commit is used on every write, so each value is stored before the writing
     * method returns.
     */
    private static final String SP_AUTOMATIC_LOGIN_EMAIL = "automatic_login_email";
    /**
     * When this value equals SSIDReplaceNonWords of the current SSID, attemptAutoLogin returns
     * false for an accepted record without trying a login. The field is package-private, so
     * classes outside this one can write the value.
     */
    static final String SP_AUTOMATIC_LOGIN_SKIP_NEXT_AUTOLOGIN = "APEulaSkipNextAutoLogin";
    private static final String SP_AUTOMATIC_LOGIN_HASH_CODE = "automatic_ap_login_hash_code";
    private static final String SP_AUTOMATIC_LOGIN_JAVASCRIPT = "automatic_ap_login_javascript";
    private static final String SP_AUTOMATIC_LOGIN_IN_PROGRESS = "automatic_ap_login_in_progress";
    private static final String SP_AUTOMATIC_LOGIN_LAST_JSON_OBJECT = "automatic_ap_login_last_Json_object";
    private static final String SP_AUTOMATIC_LOGIN_BYPASS_INFO_EXISTS = "automatic_ap_bypass_info_exists";
    private static final String SP_AUTOMATIC_LOGIN_URL = "automatic_ap_login_url";
    

    /**
     * The singleton and the state below are static. A getNewInstance call therefore replaces the
     * context, preferences and cached records that every holder of an older instance also sees.
     */
    private static SmartAutomaticApLogin thisInstance = null;
    
    private static Context mContext = null;

    /**
     * In-memory copy of the stored record array. findJSONObjectMatch reloads it from the file on
     * each call, so every change is written back through storeAutomaticSsids.
     */
    private static JSONArray mAcceptedSsids = null;
    private static SharedPreferences mPrefs = null;

    private SmartConfigXmlParser mConfParser = null;

    /**
     * Default form-parsing patterns; the constructor replaces each with its configured value.
     * FORM_REGEX is greedy: on a page with line breaks removed, it spans from the first "<form" to
     * the last "</form>", covering every form on the page. FORM_NOEND_REGEX handles pages with no
     * closing tag by taking everything from the first "<form" onward.
     */
    private String FORM_REGEX = "<form\\s*.*</form>";
    private String FORM_NOEND_REGEX = "<form\\s*.*";
    private String NAME_REGEX = "name\\s*=\\s*[\"']([^'\"]*)";
    private String VALUE_REGEX = "value\\s*=\\s*[\"']([^'\"]*)";
    /**
     * Fallback for unquoted numeric values such as value=5. VALUE_REGEX misses these because it
     * needs a quote after the equals sign.
     */
    private String VALUE_NUMBER_REGEX = "value\\s*=\\s*(\\d+)";
    private String ACTION_REGEX = "action\\s*=\\s*[\"']([^'\"]*)";
    private String METHOD_REGEX = "method\\s*=\\s*[\"']([^'\"]*)";
    /**
     * The final character class leaves out ".", ",", ";", ":", "!" and "-". Punctuation that
     * directly follows a link in page text is therefore not taken as part of the URL.
     */
    private String URL_REGEX = "(?:http)://[-A-Z0-9+&@#/%?=~_|!:,.;]*[A-Z0-9+&@#/%=~_|]";
    /**
     * Split on "," wherever it is applied, so a configured value may list several hidden-input
     * patterns. Each entry is compiled case-insensitively on its own.
     */
    private String INPUT_HIDDEN_REGEX = "(?i)<input[^>]*type\\s*=\\s*[\"']hidden[\"'][^>]*>";
    private String INPUT_REGEX = "<input[^>]*>";
    /**
     * Group 1 is the href and group 2 the link text, which must contain terms, conditions,
     * end-user, license or agreement. It selects the anchor whose target page is hashed, and which
     * pass of attemptAnchorLogin may follow a link.
     */
    private String ANCHOR_TERMS_REGEX = "<a\\s*[^>]*href\\s*=\\s*['\"]([^'\"]*)['\"][^>]*>([^>]*(terms|conditions|end-user|license|agreement)[^>]*)<\\/a>";
    /**
     * Extracts the WISPr login results URL. attemptWisprLogin requests it when its first
     * submission does not bring connectivity.
     */
    private String LOGINRESULTSURL_REGEX = "<loginresultsurl>([^<]*)";
    
    /**
     * Creates the shared instance lazily. Only the first caller's context is kept; later contexts
     * are ignored until getNewInstance replaces the instance.
     */
    public static synchronized SmartAutomaticApLogin getInstance(Context ctx) {
        if (thisInstance == null) {
            thisInstance = new SmartAutomaticApLogin(ctx);
        }

        return thisInstance;
    }

    /**
     * Builds a fresh instance on every call, rereading configuration and resetting the static
     * context and preferences. That instance becomes the one getInstance returns from then on.
     */
    public static synchronized SmartAutomaticApLogin getNewInstance(Context ctx) {
        thisInstance = new SmartAutomaticApLogin(ctx);

        return thisInstance;
    }

    /**
     * The context and preferences are set first, because the config parser, the debug import below
     * and every later method depend on them.
     */
    private SmartAutomaticApLogin(Context ctx) {
        mContext = ctx;
        mPrefs = mContext.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        mConfParser = SmartConfigXmlParser.getConfigXmlParser(mContext);
        SmartUtils.Initialize(ctx);

        try {
            if (mConfParser.itemBoolean("debug_automatic_login_raw")) {
                MNDLog.i(LOGTAG, "SmartAutomaticApLogin Not encrypting the automaticLogin file!!!");
            }
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin Exception: " + ex.getMessage());
        }

        // Each configured value replaces a pattern, with the pattern's current value passed as the
        // default. The static patterns therefore change for every instance, not only this one.
        FORM_REGEX = mConfParser.itemString("automatic_ap_login_form_regex", FORM_REGEX);
        FORM_NOEND_REGEX = mConfParser.itemString("automatic_ap_login_form_noend_regex", FORM_NOEND_REGEX);
        NAME_REGEX = mConfParser.itemString("automatic_ap_login_name_regex", NAME_REGEX);
        VALUE_REGEX = mConfParser.itemString("automatic_ap_login_value_regex", VALUE_REGEX);
        VALUE_NUMBER_REGEX = mConfParser.itemString("automatic_ap_login_value_number_regex", VALUE_NUMBER_REGEX);
        ACTION_REGEX = mConfParser.itemString("automatic_ap_login_action_regex", ACTION_REGEX);
        METHOD_REGEX = mConfParser.itemString("automatic_ap_login_method_regex", METHOD_REGEX);
        URL_REGEX = mConfParser.itemString("automatic_ap_login_url_regex", URL_REGEX);
        INPUT_HIDDEN_REGEX = mConfParser.itemString("automatic_ap_login_input_hidden_regex", INPUT_HIDDEN_REGEX);
        INPUT_REGEX = mConfParser.itemString("automatic_ap_login_input_regex", INPUT_REGEX);
        ANCHOR_TERMS_REGEX = mConfParser.itemString("automatic_ap_login_anchor_terms_regex", ANCHOR_TERMS_REGEX);
        LOGINRESULTSURL_REGEX = mConfParser.itemString("automatic_ap_login_wispr_loginresultsurl_regex", LOGINRESULTSURL_REGEX);
        
        HASHSTRIP_REGEX = mConfParser.itemString("automatic_ap_login_hashstrip_regex", HASHSTRIP_REGEX);
        ANCHOR_REGEX = mConfParser.itemString("automatic_ap_login_anchor_regex", ANCHOR_REGEX);
        LOGINURL_REGEX = mConfParser.itemString("automatic_ap_login_wispr_loginurl_regex", LOGINURL_REGEX);
        REFRESH_REGEX = mConfParser.itemString("automatic_ap_login_wispr_meta_refresh_regex", REFRESH_REGEX);
        DOMAIN_REGEX = mConfParser.itemString("automatic_ap_login_domain_regex", DOMAIN_REGEX);

        // Debug import of a record file. The copy is plain JSON, so it is read with decrypt false.
        // storeAutomaticSsids then writes it back encrypted, which is the form later reads with
        // decrypt true expect.
        String debugCopyFilePath = mConfParser.itemString("debug_automatic_login_path");

        if (debugCopyFilePath.length() > 0)
        {
            File destPath = new File(mContext.getFilesDir(), "/" + AUTOMATIC_LOGIN_FILE_NAME);
            SmartUtils.copyFile(debugCopyFilePath, destPath.toString(), mContext);
            readAutomaticLoginSsids(false);
            storeAutomaticSsids();
        }

        // Debug preset of the saved email address under the same key setAutomaticLogin uses when
        // the user chooses to save one.
        String debugSetEmail = mConfParser.itemString("debug_automatic_login_set_email");

        if (debugSetEmail.length() > 0) {
            SharedPreferences.Editor e = mPrefs.edit();
            e.putString(SP_AUTOMATIC_LOGIN_EMAIL, debugSetEmail);
            e.commit();
        }

    }
    
    /**
     * Appends to automatic_login.txt on external storage only when the log level is above zero and
     * debug_automatic_login is set. isAllHTML picks the landing-page or form header. A null
     * dataAsString is written as the text "null" by Writer.append.
     */
    public void debugLog(String dataAsString, boolean isAllHTML) {
        if (MNDLog.mLogLevel > 0 && mConfParser.itemBoolean("debug_automatic_login", false)) {
            try {
                FileWriter fw = new FileWriter(new File(Environment.getExternalStorageDirectory().getPath(),
                        "/automatic_login.txt"),
                        true);

                if (isAllHTML) {
                    fw.append("\n\r\n\r------------------- Landing Page All HTML: " + new Date(System.currentTimeMillis()) + " ------------------------\n\r\n\r");
                    SmartUtils.logLargeString(LOGTAG, "Landing Page All HTML", dataAsString);
                } else {
                    fw.append("\n\r\n\r------------------- Form HTML: " + new Date(System.currentTimeMillis()) + " ------------------------\n\r\n\r");
                    SmartUtils.logLargeString(LOGTAG, "FORM HTML", dataAsString);
                }

                fw.append(dataAsString);
                fw.flush();
                fw.close();
            } catch (IOException e) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin Error adding automatic login debug data to file: " + e.getMessage());
            }
        }
    }

    /**
     * Writes to the same file as debugLog but is gated only on the config flag. It uses a
     * caller-supplied header and also passes the text to SmartUtils.logLargeString under that
     * description.
     */
    public void debugLogWithDescription(String dataAsString, String desc) {
        if (mConfParser.itemBoolean("debug_automatic_login", false)) {
            try {
                FileWriter fw = new FileWriter(new File(Environment.getExternalStorageDirectory().getPath(),
                        "/automatic_login.txt"),
                        true);

                fw.append("\n\r\n\r------------------- " + desc + ": " + new Date(System.currentTimeMillis()) + " ------------------------\n\r\n\r");
                fw.append(dataAsString);
                fw.flush();
                fw.close();
            } catch (IOException e) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin Error adding automatic login debug data to file: " + e.getMessage());
            }

            SmartUtils.logLargeString(desc, dataAsString);
        }
    }

    /**
     * Returns true only when a replayed login is followed by a successful connectivity check.
     * Instead of logging in, it may leave a silent-login URL and JavaScript in preferences for a
     * WebView step; in that case the in-progress flag stays set. Callers pass the landing HTML,
     * its URL, the SSID and MAC, and whether WISPr was detected.
     */
    public boolean attemptAutoLogin(HttpClient httpClient,
                                    String dataAsString,
                                    String url,
                                    String ssid,
                                    String mac,
                                    boolean certificateError,
                                    boolean wisprDetected) {
        boolean ret = false;

        String formText = null;

        // Clears the pending silent URL, script and last record, both in memory and in
        // preferences, so nothing left by an earlier portal carries into this attempt.
        setSilentLoginURL(null);
        setSilentLoginJavaScript(null);
        setLastJSONObject(null);

        mLastJSONObjectMatch = null;

        boolean allowNonForms = true;
        boolean connectionError = false;
        boolean attemptedWispr = false;

        if (mConfParser.itemBoolean("automatic_ap_page_login", true)) {
            // The flag is kept in multi-process preferences, so a concurrent attempt from any
            // process returns false here. It is set only after the empty-page check, so neither
            // early return needs cleanup.
            if (isInProgress()) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin returning false due to already running");
                return false;
            }


            if ((dataAsString == null) || (dataAsString.length() == 0)) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin returning false due to null for html");
                return false;
            }

            setInProgress(true);

            debugLogWithDescription(dataAsString, "attemptAutoLogin SSID: " + ssid + " MAC:" + mac);
            // Line breaks are removed so that "." in the form patterns can match across the whole
            // page.
            String s = dataAsString.replaceAll("\n", "").replaceAll("\r", "");
            
            try {
                char chars[] = new char[2];
                s.getChars(0,2,chars,0);

                MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin character at index 0=" + ((int)chars[0]) + " index 1=" + ((int)chars[1]));
                if ((int)chars[0] == 65533 && (int)chars[1] == 65533) {
                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin converting html from unicode to ansi...");
                    chars = new char[s.length()];
                    s.getChars(0, s.length(), chars, 0);
                    String ansi = "";

                    // Get only every second character in the string as ansi
                    for (int i = 2; i < s.length(); i+=2) {
                        ansi = ansi + chars[i];
                    }

                    s = ansi;

                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin converted html from unicode to ansi.");
                }
            }
            catch(Exception ex) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin failed to convert to ansi string Exception: " + ex.getMessage());
            }

            // formText keeps the last match even when the form is rejected. With allowNonForms, a
            // non-null match from either pattern is still what doPost submits further down.
            formText = SmartUtils.getMatch(s, FORM_REGEX, 0, 2);

            allowNonForms = mConfParser.itemBoolean("automatic_ap_login_allow_non_forms", true);

            boolean formFound = this.formIsOkForAutomaticLogin(formText);

            if (!formFound) {
                formText = SmartUtils.getMatch(s, FORM_NOEND_REGEX, 0, 2);
                formFound = this.formIsOkForAutomaticLogin(formText);
                debugLogWithDescription(s, "attemptAutoLogin Form Text");
            }

            if (formFound || allowNonForms) {
                if (formFound) {
                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin form is ok for automatic login ssid:" + ssid + " mac:" + mac);
                } else {
                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin allowNonForms for automatic login ssid:" + ssid + " mac:" + mac);
                }

                // Two hashes may be tried: first with domain prepending, then without. The second
                // lookup runs only when the two differ. getEULAHashCode stores each hash it
                // computes as the last hash code, so when neither matches, the else branch below
                // puts the first hash back.
                String eulamd5 = this.getEULAHashCode(ssid, s, url, true);
                JSONObject jsonObjectMatch = null;

                // Debug overrides are applied after hashing, the same way setAutomaticLogin
                // applies them before saving, so debug records and lookups use identical keys.
                String debugMAC = mConfParser.itemString("debug_automatic_login_mac");
                if (debugMAC.length() > 0) {
                    mac = debugMAC;
                }

                String debugEULAMD5 = mConfParser.itemString("debug_automatic_login_eulamd5");
                if (debugEULAMD5.length() > 0) {
                    eulamd5 = debugEULAMD5;
                }

                String debugSSID = mConfParser.itemString("debug_automatic_login_ssid");
                if (debugSSID.length() > 0) {
                    ssid = debugSSID;
                }

                // With requireEULAMatch true, only an SSID plus hash match counts and the MAC
                // plays no part in the result.
                jsonObjectMatch = findJSONObjectMatch(ssid, mac, eulamd5, true);

                if (jsonObjectMatch == null) {
                    String eulamd5NoDomain = this.getEULAHashCode(ssid, s, url, false);

                    if (!eulamd5NoDomain.contentEquals(eulamd5)) {
                        jsonObjectMatch = findJSONObjectMatch(ssid, mac, eulamd5NoDomain, true);

                        if (jsonObjectMatch != null) {
                            eulamd5 = eulamd5NoDomain;
                        } else {
                            SharedPreferences.Editor e = mPrefs.edit();
                            e.putString(SP_AUTOMATIC_LOGIN_HASH_CODE, eulamd5);
                            e.commit();
                        }
                    }
                }

                // If we can't find a match, check the eula_hash_exception fields to see if we should enter a special entry that bypasses the eulamd5 check
                if (jsonObjectMatch == null) {
                    // For an exception SSID, "ANY" makes every stored hash match. requireEULAMatch
                    // false then prefers the record with this SSID and MAC, and otherwise takes
                    // the first record with this SSID.
                    String cleanSSID = SmartUtils.cleanConfiguredSsidString(ssid);

                    List<String> exceptionSSIDs = mConfParser.itemListString("automatic_ap_login_eula_hash_exceptions");
                    if (exceptionSSIDs != null) {
                        for (String s1 : exceptionSSIDs) {
                            if (s1.contentEquals(cleanSSID)) {
                                jsonObjectMatch = findJSONObjectMatch(ssid, mac, "ANY", false);
                                break;
                            }
                        }
                    }
                }

                // reportAnalytics reads this flag to tell a bypass that used a stored record from
                // one that did not. It is written before the accepted check, so it reflects every
                // page that reaches this point.
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putBoolean(SP_AUTOMATIC_LOGIN_BYPASS_INFO_EXISTS, jsonObjectMatch != null);
                edit.putString(SP_AUTOMATIC_LOGIN_REDIRECT_URL, url);
                edit.commit();

                // For SSIDs configured as having no terms page, this builds an accepted record
                // with empty inputs, target and method, then stores it so later visits find it by
                // SSID and hash. INPUTS holds the array as a string, because attemptLogin and
                // areCredentialsRequired parse it with new JSONArray(String). mAcceptedSsids is
                // non-null here because findJSONObjectMatch has just loaded it.
                if (jsonObjectMatch == null) {
                    List<String> ssidsWithoutTCs = mConfParser.itemListString("automatic_ap_login_skip_tcs_ssids");

                    if (ssidsWithoutTCs != null) {
                        for (int i = 0; i < ssidsWithoutTCs.size(); i++) {
                            if (SmartUtils.SSIDEquals(ssid, ssidsWithoutTCs.get(i))) {
                                MNDLog.i(LOGTAG, "SmartAutomaticApLogin no T&Cs ssid found: " + ssid);

                                try {
                                    jsonObjectMatch = new JSONObject();
                                    jsonObjectMatch.put(INPUTS, new JSONArray().toString());
                                    jsonObjectMatch.put(ACCEPTED, YES);
                                    jsonObjectMatch.put(SUBMITURL, "");
                                    jsonObjectMatch.put(ACTION, "");
                                    jsonObjectMatch.put(METHOD, "");
                                    jsonObjectMatch.put(SSID, ssid);
                                    jsonObjectMatch.put(MAC, mac);
                                    jsonObjectMatch.put(EULAMD5, eulamd5);
                                    jsonObjectMatch.put(AUTOMATICLOGINWORKS, UNKNOWN);
                                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin storing no T&Cs AutoLogin object for ssid: " + ssid);
                                    mAcceptedSsids.put(jsonObjectMatch);
                                    storeAutomaticSsids();
                                } catch (Exception e) {
                                    MNDLog.e(LOGTAG, "SmartAutomaticApLogin no T&Cs exception " + e.getMessage());
                                }

                                break;
                            }
                        }
                    }
                }

                // Saved even when null; a null value removes the stored copy, so getLastJSONObject
                // then returns null too.
                this.setLastJSONObject(jsonObjectMatch);

                // Only a record whose accepted value is exactly "yes" is replayed. A declined,
                // missing or unreadable record skips all login work below.
                if (this.automaticLoginAccepted(jsonObjectMatch)) {
                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin automatic login accepted for ssid:" + ssid);
                    String trustCAEulaURL = "";
                    Context ctx = mContext;
                    SharedPreferences prefs = mContext.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                    trustCAEulaURL = prefs.getString(SP_AUTOMATIC_LOGIN_SKIP_NEXT_AUTOLOGIN, "");

                    // A skip marker equal to this SSID's non-word-replaced form cancels the
                    // replay. The in-progress flag is cleared first, because this return bypasses
                    // the clearing at the end of the method.
                    if (trustCAEulaURL.contentEquals(SmartUtils.SSIDReplaceNonWords(ssid))) {
                        MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin returning false due SP_AP_EULA_SKIP_NEXT_AUTOLOGIN");
                        setInProgress(false);

                        return false;
                    }

                    //Show the toasts...
                    if(mConfParser.itemBoolean("automatic_ap_login_toast_message_connecting")) {
                        String connectingMessage = ctx.getString(ResourceMap.GetID("R.string.smsi_mnd_automatic_ap_login_wifi_connecting"));
                        SmartUtils.ShowToast(connectingMessage, "WIFI", true);
                    }

                    try {
                        // A record that failed before, with httpConnection set to no, is not
                        // replayed when it needs typed credentials. areCredentialsRequired reads
                        // the in-memory last record, which setLastJSONObject has just made this
                        // same record. A missing key throws, and the catch below then skips the
                        // attempt entirely.
                        if (((String) jsonObjectMatch.get(AUTOMATICLOGINWORKS)).contentEquals(NO) &&
                                this.areCredentialsRequired(jsonObjectMatch)) {
                            MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin not attempting login due to AUTOMATICLOGINWORKS set to NO!");
                        } else {
                            if (!ret && getSilentLoginURL() == null) {
                                String apEulaURL = "";

                                //Get the last URL
                                SharedPreferences netwisePrefs = mContext.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                                // This URL only becomes the silent-login target for a JavaScript
                                // step. The HTTP attempts below use the form, the stored record
                                // and the landing page instead.
                                apEulaURL = netwisePrefs.getString("LastRedirectURL", "");

                                MNDLog.i(LOGTAG, "attemptAutoLogin LastRedirectURL: " + apEulaURL);

                                if (apEulaURL.length() == 0) {
                                    apEulaURL = netwisePrefs.getString("DefaultRedirectURL", "");
                                    MNDLog.i(LOGTAG, "attemptAutoLogin DefaultRedirectURL: " + apEulaURL);
                                }

                                //check for JavaScript to inject for this specific SSID
                                String strippedNonWords = SmartUtils.SSIDReplaceNonWords(ssid);
                                String ssidJavaScript = "";

                                if (!ssid.contentEquals(strippedNonWords)) {
                                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin checking for \"automatic_ap_login_javascript_per_ssid_" + strippedNonWords + "\n...");
                                }

                                // The per-SSID key ends in the SSID with non-word characters
                                // replaced, just as getConfigName builds it. A non-empty script
                                // sets the silent URL, and that skips every HTTP attempt below.
                                ssidJavaScript = mConfParser.itemString("automatic_ap_login_javascript_per_ssid_" + strippedNonWords);

                                if (ssidJavaScript != null && ssidJavaScript.length() != 0) {
                                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin found JavaScript for SSID: " + ssid + " JavaScript: " + ssidJavaScript);
                                }

                                if (ssidJavaScript != null && ssidJavaScript.length() != 0) {
                                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin will use WebviewActivityTransparent to inject JavaScript...");
                                    setSilentLoginURL(apEulaURL);
                                    setSilentLoginJavaScript(ssidJavaScript);
                                }

                                if (getSilentLoginURL() == null) {
                                    // Without a form, WISPr is tried first (only when detected)
                                    // and then anchor links. With a form, doPost runs first and
                                    // WISPr is tried only if doPost fails.
                                    if (formText == null) {
                                        if (wisprDetected) {
                                            MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin trying attemptWisprLogin...");
                                            ret = attemptWisprLogin(httpClient, jsonObjectMatch);
                                        }

                                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin form text is null!");

                                        if (!ret) {
                                            MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin trying attemptAnchorLogin...");
                                            ret = attemptAnchorLogin(httpClient, s);
                                        }
                                    } else {
                                        ret = doPost(httpClient, jsonObjectMatch, formText);

                                        if (!ret && getSilentLoginURL() == null && wisprDetected && !attemptedWispr) {
                                            ret = attemptWisprLogin(httpClient, jsonObjectMatch);
                                        }
                                    }

                                    //No autoLogin, check to see if we should show WebView to do EUAP and inject JavaScript

                                    //Check the generic JavaScript
                                    String genericLoginJavaScript = mConfParser.itemString("automatic_ap_login_javascript");
                                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin using generic JavaScript: " + genericLoginJavaScript);

                                    // The generic script is used only after the HTTP attempts
                                    // failed. It overwrites any silent URL those attempts left
                                    // with the redirect URL read above.
                                    if (!ret && genericLoginJavaScript.length() > 0) {
                                        setSilentLoginURL(apEulaURL);
                                        setSilentLoginJavaScript(genericLoginJavaScript);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin exception: " + ex.getMessage());
                    }

                    // The success broadcast, analytics, record update and toast are skipped while
                    // a silent URL remains, for example the login URL a failed doPost leaves
                    // behind.
                    if (getSilentLoginURL() == null) {
                        try {
                            if (ret) {
                                SmartUtils.ReportNetworkConnectivity(1, true);

                                reportAnalytics(REPORTEVENTID.REPORT_EVENT_ID_BYPASS_SUCCEEDED, ssid, null, false);

                                MNDLog.i(LOGTAG, "SmartAutomaticApLogin sending UPDATE_OFFLOAD_FEATURES_FOR_CAPTIVEPORTAL_SUCCESS intent for ssid: " + ssid);
                                // Explicit intent to ServiceManager announcing a successful
                                // automatic login, carrying the SSID and the MAC as BSSID.
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName(mContext.getPackageName(), ServiceManager.class.getName()));
                                intent.setAction("UPDATE_OFFLOAD_FEATURES_FOR_CAPTIVEPORTAL_SUCCESS");

                                intent.putExtra("magicword", MAGICWORD);
                                intent.putExtra("AUTO_LOGIN", true);
                                intent.putExtra("SSID", ssid);
                                intent.putExtra("BSSID", mac);

                                UtilityFuncs.SendBroadcast(mContext, intent);
                            }

                            // Updates the last matched record with the result. connectionError is
                            // still false at this point, so the success flag or failure count is
                            // written back to the file.
                            updateObjectAutoLoginSucceeded(ret, connectionError);
                        } catch (Exception ex) {
                            MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin failed to update and report on automaticLogin object. Exception: " + ex.getMessage());
                        }

                        displayToast(ret, true);
                    }

                }

                if (!ret &&
                        this.automaticLoginDeclined(jsonObjectMatch)) {
                }
            }
        } else {
            MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin - Automatic Login disabled!");
        }

        // While a script is pending, the in-progress flag stays set. Any further attempt returns
        // false until setInProgress(false) is called.
        if (getSilentLoginJavaScript() == null) {
            setInProgress(false);
        }

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAutoLogin returning " + ret);

        return ret;
    }
    
    /**
     * Entries are split on "," and compared exactly with the cleaned SSID, without trimming. A
     * list "Cafe, Hotel" does not block "Hotel", because the second entry is " Hotel". An empty
     * setting blocks nothing.
     */
    public boolean IsSSIDBlacklisted(String ssid)
    {
        boolean blacklisted = false;

        String blacklistedSSIDs = mConfParser.itemString("automatic_ap_login_blacklist");
        
        if (blacklistedSSIDs.length() > 0)
        {
            String cleanSSID = SmartUtils.cleanConfiguredSsidString(ssid);
            String[] splitBlacklistedSSIDs = blacklistedSSIDs.split(",");
            for(String blockSSID : splitBlacklistedSSIDs)
            {
                if (blockSSID.contentEquals(cleanSSID)) {
                    blacklisted = true;
                    break;
                }
            }
        }
        
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin IsSSIDBlacklisted returning " + blacklisted + " for ssid: " + ssid);
        
        return blacklisted;
    }

    /**
     * Works on the last matched record, restoring it from preferences when memory holds none. Any
     * stored input of type text or password makes the result true. For inputs
     * [{"type":"checkbox"},{"type":"text"}] it returns true at the second entry; a missing record
     * or parse error gives false.
     */
    private boolean areCredentialsRequired(JSONObject jsonObject) {
        boolean retValue = false;

        try {
            if (this.mLastJSONObjectMatch == null) {
                this.mLastJSONObjectMatch = this.getLastJSONObject();
            }

            String inputs = this.mLastJSONObjectMatch.getString("inputs");
            JSONArray arrayJsonInputData = new JSONArray(inputs);

            for (int i = 0; i < arrayJsonInputData.length(); i++) {
                JSONObject jsonObj = arrayJsonInputData.getJSONObject(i);
                String type = jsonObj.getString("type");
                String name = jsonObj.getString("name");

                MNDLog.i(LOGTAG, "SmartAutomaticApLogin AreCredentialsRequired? Yes! Name: " + name + " Type: " + type);

                if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("password")) {
                    retValue = true;
                    break;
                }
            }
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin AreCredentialsRequired exception " + ex.getMessage());
        }

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin AreCredentialsRequired returning: " + retValue);

        return retValue;
    }

    /**
     * A null form, meaning no form tag was found, is rejected. Otherwise the form is acceptable
     * unless notSupportedEntry finds a configured unsupported input.
     */
    private boolean formIsOkForAutomaticLogin(String postForm) {
        boolean ret = false;

        if (postForm == null) {
            MNDLog.i(LOGTAG, "SmartAutomaticApLogin formIsOkForAutomaticLogin returning false due to no form tag");
            ret = false;
        } else {
            ret = !notSupportedEntry(postForm);

            MNDLog.i(LOGTAG, "SmartAutomaticApLogin formIsOkForAutomaticLogin: " + ret);
        }

        return ret;
    }

    /**
     * Hidden inputs are removed first so they never mark a form as unsupported. The configured
     * comma-separated patterns are then searched, and any match rejects the form.
     */
    private boolean notSupportedEntry(String postForm) {
        boolean ret;

        //don't allow hidden fields to determine if this is a screen worth showing the EULA AP for!!!
        postForm = SmartUtils.replaceAll(postForm, INPUT_HIDDEN_REGEX, ",", "");

        String unsupportedEntry = SmartUtils.getMatch(postForm, mConfParser.itemString("automatic_ap_login_not_supported_input_names"), ",", 2);

        if (unsupportedEntry != null) {
            MNDLog.i(LOGTAG, "SmartAutomaticApLogin notSupportedEntry: true - " + unsupportedEntry);
            ret = true;
        } else {
            MNDLog.i(LOGTAG, "SmartAutomaticApLogin notSupportedEntry: false");
            ret = false;
        }

        return ret;
    }

    /**
     * The setting is a comma-separated list of ssid=value entries. The first entry whose key
     * equals the SSID exactly supplies the value, and "" is returned when none does. Entries are
     * split on "," and "=", so those characters can appear in a value only as numeric references
     * such as &#44;, which the loop turns back into ",". An entry with the SSID but no "=" throws
     * inside the loop and also yields "".
     */
    public String getPerSSIDValue(String ssid, String configName) {
        try {
            String[] perSSIDEmailRegs = mConfParser.itemString(configName).split(",");

            for (String s : perSSIDEmailRegs) {
                String[] perSSIDSplit = s.split("=");

                if (perSSIDSplit != null && perSSIDSplit[0].contentEquals(ssid)) {
                    // Translate escaped ASCII character to an actual ASCII character
                    String s1 = perSSIDSplit[1];
                    Pattern p = Pattern.compile("&#(\\d+);", 0);
                    Matcher m = p.matcher(s1);

                    while (m.find()) {
                        String wholeString = m.group(0);
                        String number = m.group(1);
                        String newChar = "" + (char) Integer.parseInt(number, 10);

                        s1 = s1.replace(wholeString, newChar);
                    }

                    return s1;
                }
            }
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin getPerSSIDValue exception: " + ex.getMessage());
        }

        return "";
    }
    
    /**
     * In-memory copy of the last matched record. setLastJSONObject keeps it in step with
     * preferences, and the readers below restore it from there when it is null.
     */
    private JSONObject mLastJSONObjectMatch = null;

    private void setLastJSONObject(JSONObject jsonObject) {
        this.mLastJSONObjectMatch = jsonObject;

        SharedPreferences.Editor e = mPrefs.edit();

        if (jsonObject == null) {
            e.remove(SP_AUTOMATIC_LOGIN_LAST_JSON_OBJECT);
        } else {
            e.putString(SP_AUTOMATIC_LOGIN_LAST_JSON_OBJECT, jsonObject.toString());
        }

        e.commit();
    }

    /**
     * Returns null when neither memory nor preferences hold a record, or when the stored text no
     * longer parses as JSON.
     */
    public JSONObject getLastJSONObject() {
        //If we are restarting the system is going to try and call methods like getSilentLoginURL but we will lose in-memory values so reset them if we restart...
        if (this.mLastJSONObjectMatch == null) {
            try {
                String lastJSON = mPrefs.getString(SP_AUTOMATIC_LOGIN_LAST_JSON_OBJECT, null);
                if (lastJSON != null) {
                    this.mLastJSONObjectMatch = new JSONObject(lastJSON);
                }
            } catch (Exception ex) {
                MNDLog.e(LOGTAG, "getLastJSONObject Exception: " + ex.getMessage());
            }
        }

        return this.mLastJSONObjectMatch;
    }

    /**
     * True only when accepted is exactly "no". A null record or a missing key gives false.
     */
    private boolean automaticLoginDeclined(JSONObject jsonObjectMatch) {
        MNDLog.d(LOGTAG, "SmartAutomaticApLogin automaticLoginDeclined");

        boolean ret = false;

        if (jsonObjectMatch == null) {
            MNDLog.d(LOGTAG, "SmartAutomaticApLogin automaticLoginDeclined returning false due to null JSONObject");
        } else {
            try {
                ret = jsonObjectMatch.getString(ACCEPTED).equals(NO);
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * True only when accepted is exactly "yes". A null record or a missing key gives false, so
     * attemptAutoLogin replays nothing.
     */
    private boolean automaticLoginAccepted(JSONObject jsonObjectMatch) {
        MNDLog.d(LOGTAG, "SmartAutomaticApLogin automaticLoginAccepted");

        boolean ret = false;

        if (jsonObjectMatch == null) {
            MNDLog.d(LOGTAG, "SmartAutomaticApLogin automaticLoginAccepted returning false due to null JSONObject");
        } else {
            try {
                ret = jsonObjectMatch.getString(ACCEPTED).equals(YES);
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * Builds and sends the login request and returns the response body, or null on failure. The
     * target is the record's action, else its submit URL, else the form's action attribute, and a
     * path starting with "/" gets a host from prependDomain. Stored inputs are sent first, then
     * hidden inputs scraped from the current form with their current values. Once the request
     * returns, the silent URL is set to the final target.
     */
    private String attemptLogin(HttpClient httpClient, JSONObject ssidJSONObject, String formText) {
        String dataAsString = null;

        try {

            HttpPost httppost = null;
            HttpGet httpget = null;

            String loginUrl = ssidJSONObject.getString(ACTION);

            if (loginUrl.length() == 0) {
                loginUrl = ssidJSONObject.getString(SUBMITURL);
            }

            if (loginUrl.length() == 0) {
                loginUrl = SmartUtils.getMatch(formText, ACTION_REGEX, 1, 2);
                MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptLogin extracted from form ACTION: " + loginUrl);
            }

            loginUrl = prependDomain(ssidJSONObject.getString(SSID), loginUrl);

            String method = ssidJSONObject.getString(METHOD);

            // Only POST and GET are accepted; otherwise take the method from the form
            if (method.length() == 0 || (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("POST"))) {
                // A stored method other than GET or POST, including "", is replaced by the form's
                // method attribute. A null result, such as a form without that attribute, later
                // means GET.
                method = SmartUtils.getMatch(formText, METHOD_REGEX, 1, 2);
                MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptLogin extracted from form METHOD: " + method);
            }

            String inputs = ssidJSONObject.getString(INPUTS);

            JSONArray arrayJsonInputData = new JSONArray(inputs);

            MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptLogin URL: \"" + loginUrl + "\"" + " METHOD: " + method);

            // Only "post" in any letter case builds a POST. Every other method builds a GET whose
            // query string is assembled below.
            if (method != null && method.compareToIgnoreCase("post") == 0) {
                httppost = new HttpPost(loginUrl);
            }

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            //get the inputs specified by the caller that were scraped when the EULA was first submitted
            for (int i = 0; i < arrayJsonInputData.length(); i++) {
                JSONObject jsonObj = arrayJsonInputData.getJSONObject(i);

                String name = jsonObj.getString("name");
                String value = jsonObj.getString("value");

                MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptLogin inputs name: \"" + name + "\" value: \"" + value + "\"");

                if (httppost != null) {
                    nameValuePairs.add(new BasicNameValuePair(name, value));
                } else {
                    if (!loginUrl.contains("?")) {
                        loginUrl += "?";
                    }

                    loginUrl = loginUrl + name + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                }
            }

            try {
                if (formText != null && formText.length() > 0) {
                    //additionally load all hidden forms in case the EULA just changed the value of a hidden form
                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptLogin Default hidden inputs " + "RegEx: " + INPUT_HIDDEN_REGEX);
                    // setAutomaticLogin drops hidden inputs from stored records, so hidden values
                    // reach the request only through this scan of the live form.
                    String[] hiddenRegs = INPUT_HIDDEN_REGEX.split(",");
                    for (String regex : hiddenRegs) {
                        try {
                            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher(formText);

                            while (m.find()) {
                                String inputHTML = m.group(0);
                                String name = SmartUtils.getMatch(inputHTML, NAME_REGEX, 1, 2);
                                String value = SmartUtils.getMatch(inputHTML, VALUE_REGEX, 1, 2);

                                MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptLogin hidden inputs name: \"" + name + "\" value: \"" + value + "\"");

                                // A hidden input whose value is an unquoted number has no quoted
                                // match, so VALUE_NUMBER_REGEX supplies it instead.
                                if (value == null) {
                                    value = SmartUtils.getMatch(inputHTML, VALUE_NUMBER_REGEX, 1, 2);
                                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptLogin (getting numeric value) hidden inputs name: \"" + name + "\" value: \"" + value + "\"");
                                }

                                if (httppost != null) {
                                    nameValuePairs.add(new BasicNameValuePair(name, value));
                                } else {
                                    if (!loginUrl.contains("?")) {
                                        loginUrl += "?";
                                    }

                                    loginUrl = loginUrl + name + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                                }
                            }
                        } catch (Exception ex) {
                            MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptLogin hidden inputs getMatch Exception: " + ex.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptLogin exception: " + ex.getMessage());
            }

            if (httppost != null) {
                MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptLogin POST URL: " + loginUrl);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } else {
                MNDLog.d(LOGTAG, "SmartAutomaticApLogin attemptLogin GET URL: " + loginUrl);
                httpget = new HttpGet(loginUrl);
            }

            dataAsString = doLogin(httpClient, httppost, httpget);

            // Recorded so later steps can reuse the target. HandleSecondForm falls back to it, and
            // attemptAutoLogin skips reporting while it remains set.
            setSilentLoginURL(loginUrl);

        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptLogin exception: " + ex.getMessage());
        }

        debugLog("SmartAutomaticApLogin attemptLogin response...", false);
        debugLog(dataAsString, false);
        return dataAsString;
    }

    /**
     * Follows anchor links from the landing page in two passes and returns true as soon as a
     * fetched link gives connectivity. While running, the silent URL holds the first href found.
     * On return it has been cleared in every case, by the success branch or the final check.
     */
    private boolean attemptAnchorLogin(HttpClient httpClient, String dataAsString) {
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAnchorLogin running...");

        boolean ret = false;

        //first pass skips Terms and Conditions anchors, second pass tries only those
        for (int n = 0; n < 2; n++) {
            try {
                Pattern p = Pattern.compile(ANCHOR_REGEX, Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(dataAsString);

                while (m.find()) {
                    try {
                        String anchorHTML = m.group(0);
                        String href = m.group(1);

                        // Set the silent login URL here in case it is needed to detect a PHP/JavaScript redirect
                        if (getSilentLoginURL() == null) {
                            setSilentLoginURL(href);
                        }

                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAnchorLogin href: " + href);

                        // The XOR chooses per pass. In pass 0 a terms anchor gives true and is
                        // skipped, so only other links are followed. In pass 1 a terms anchor
                        // gives false and is followed, while every other anchor gives true and is
                        // skipped.
                        if (((n != 0) ^ SmartUtils.findMatch(anchorHTML, ANCHOR_TERMS_REGEX, Pattern.CASE_INSENSITIVE))) {
                            if (n == 0) {
                                MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAnchorLogin skipping T&C anchor");
                            } else {
                                MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptAnchorLogin skipping non T&C anchor");
                            }

                            continue;
                        }

                        // A failed fetch moves on to the next anchor without a connectivity check.
                        String responseHTML = SmartWisprConnectionChecker.getHTML(mContext, href, false);

                        if (responseHTML == null) {
                            continue;
                        }

                        debugLog("attemptAnchorLogin attempt...", false);
                        debugLog(responseHTML, false);

                        ret = checkConnection();

                        if (!ret) {
                            continue;
                        }

                        setSilentLoginURL(null);
                        break;
                    } catch (Exception ex) {
                        MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptAnchorLogin exception: " + ex.getMessage());
                    }
                }

                if (ret) {
                    break;
                }

            } catch (Exception ex) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptAnchorLogin exception: " + ex.getMessage());
                break;
            }
        }

        if (!ret) {
            setSilentLoginURL(null);
        }

        return ret;
    }

    /**
     * Replays the record through attemptLogin with no form, so the target and inputs come from the
     * record alone. If connectivity is still missing, the login results URL from the response is
     * requested with GET and checked again. That URL remains the silent URL unless the second
     * check succeeds.
     */
    private boolean attemptWisprLogin(HttpClient httpClient, JSONObject ssidJSONObject) {
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptWisprLogin running...");

        boolean ret = false;

        try {
            String dataAsString = attemptLogin(httpClient, ssidJSONObject, null);

            if (dataAsString != null) {
                if (checkConnection()) {

                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptWisprLogin succeeded!");
                    ret = true;
                } else {
                    //The WISPr response carries the login results URL
                    String silentLoginURL = SmartWisprConnectionChecker.getURL(dataAsString, LOGINRESULTSURL_REGEX);

                    setSilentLoginURL(silentLoginURL);

                    HttpGet httpget = new HttpGet(silentLoginURL);

                    doLogin(httpClient, null, httpget);

                    if (checkConnection()) {
                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin attemptWisprLogin succeeded!");
                        setSilentLoginURL(null);
                        ret = true;
                    }
                }
            }
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin attemptWisprLogin exception: " + ex.getMessage());
        }

        return ret;
    }

    /**
     * Returns true only when connectivity is confirmed, either right after the replay or after
     * submitting a second form found in its response. A null record gives false without any
     * request. Each success path clears the silent URL.
     */
    private boolean doPost(HttpClient httpClient, JSONObject ssidJSONObject, String formText) {

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin doPost running...");

        boolean retValue = false;

        if (ssidJSONObject != null) {
            try {
                String dataAsString = attemptLogin(httpClient, ssidJSONObject, formText);

                if (dataAsString != null) {

                    if (checkConnection()) {
                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin doLogin succeeded!");
                        retValue = true;
                        setSilentLoginURL(null);
                    } else {
                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin doLogin failed due to no Internet connectivity!!!");

                        retValue = HandleSecondForm(dataAsString);

                        if (retValue) {
                            setSilentLoginURL(null);

                            if (checkConnection()) {
                                MNDLog.i(LOGTAG, "SmartAutomaticApLogin doLogin on second form succeeded!");
                                retValue = true;
                            } else {
                                retValue = false;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin doPost Exception: " + ex.getMessage());
            }
        } else {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin doPost failed! No JSON Object found!");
        }

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin doPost result: " + retValue);

        return retValue;
    }

    /**
     * Uses a fresh client with one-second connect and read timeouts, so a check returns quickly.
     * Any exception counts as no connectivity.
     */
    private boolean checkConnection() {
        boolean retValue = false;

        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 1000);
            HttpConnectionParams.setSoTimeout(params, 1000);

            HttpClient httpClient = new DefaultHttpClient(params);

            SmartWisprConnectionChecker check = SmartWisprConnectionChecker.CreateInstance(mContext, httpClient);

            retValue = check.isHttpConnectionAvailable();
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "CheckConnection exception: " + ex.getMessage());
        }

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin CheckConnection result: " + retValue);

        return retValue;
    }

    /**
     * Submits the first form in a response page using only its hidden inputs. When the form has no
     * action, it falls back to the silent URL, which is the target attemptLogin just requested.
     * True means the request was sent, not that it worked, so doPost confirms with
     * checkConnection. A page without a form gives false.
     */
    private boolean HandleSecondForm(String dataAsString) {
        MNDLog.i(LOGTAG, "HandleSecondForm Data: " + dataAsString);

        try {
            String s = dataAsString.replaceAll("\n", "").replaceAll("\r", "");

            String formText = SmartUtils.getMatch(s, FORM_REGEX, 0, 2);

            if (formText == null) {
                formText = SmartUtils.getMatch(s, FORM_NOEND_REGEX, 0, 2);
            }

            if (formText != null) {
                HttpPost httppost = null;
                HttpGet httpget = null;

                String action = SmartUtils.getMatch(formText, ACTION_REGEX, 1, 2);
                MNDLog.d(LOGTAG, "SmartAutomaticApLogin HandleFormOrAnchor action: \"" + action + "\"");

                String method = SmartUtils.getMatch(formText, METHOD_REGEX, 1, 2);

                if (action == null) {
                    action = getSilentLoginURL();
                }

                // Without a "post" method, the action gets "?" once and each hidden pair is
                // appended as name=value&, as in attemptLogin.
                if (method != null && method.compareToIgnoreCase("post") == 0) {
                    httppost = new HttpPost(action);
                } else {
                    if (!action.contains("?")) {
                        action += "?";
                    }
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                //additionally load all hidden forms in case the EULA changed a hidden field
                MNDLog.d(LOGTAG, "SmartAutomaticApLogin HandleSecondForm Default hidden inputs " + "RegEx: " + INPUT_HIDDEN_REGEX);
                String[] hiddenRegs = INPUT_HIDDEN_REGEX.split(",");
                for (String regex : hiddenRegs) {
                    try {
                        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(formText);

                        while (m.find()) {
                            String inputHTML = m.group(0);
                            String name = SmartUtils.getMatch(inputHTML, NAME_REGEX, 1, 2);
                            String value = SmartUtils.getMatch(inputHTML, VALUE_REGEX, 1, 2);

                            MNDLog.d(LOGTAG, "SmartAutomaticApLogin HandleSecondForm hidden inputs name: \"" + name + "\" value: \"" + value + "\"");

                            if (httppost != null) {
                                nameValuePairs.add(new BasicNameValuePair(name, value));
                            } else {
                                action = action + name + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                            }
                        }
                    } catch (Exception ex) {
                        MNDLog.e(LOGTAG, "SmartAutomaticApLogin HandleSecondForm hidden inputs getMatch Exception: " + ex.getMessage());
                    }
                }

                if (httppost != null) {
                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin HandleSecondForm POST URL: " + action);
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                } else {
                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin HandleSecondForm GET URL: " + action);
                    httpget = new HttpGet(action);
                }

                // A new client from SmartWisprHttpClient is used here instead of the one the
                // caller passed to doPost.
                HttpClient httpClient = new SmartWisprHttpClient(mContext).getClient(false);

                doLogin(httpClient, httppost, httpget);

                MNDLog.d(LOGTAG, "SmartAutomaticApLogin HandleSecondForm succeeded!");

                return true;
            }
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin doPost exception: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Executes whichever request is non-null, with POST taking precedence, and retries it once
     * with SmartWisprHttpClient.getClient(true) if the first client throws. The body is read only
     * for status 200, 301, 302 or 307. Any other status consumes the entity and returns null.
     */
    private String doLogin(HttpClient httpclient, HttpPost httppost, HttpGet httpget) throws ClientProtocolException, IOException {
        MNDLog.d(LOGTAG, "SmartAutomaticApLogin doLogin running...");
        HttpResponse response = null;

        try {
            if (httppost != null) {
                MNDLog.d(LOGTAG, "SmartAutomaticApLogin doLogin executing post request...");
                response = UtilityFuncs.HttpClientExecute(httpclient, null, httppost);
            } else {
                MNDLog.d(LOGTAG, "SmartAutomaticApLogin doLogin executing get request...");
                response = UtilityFuncs.HttpClientExecute(httpclient, httpget, null);
            }

        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin doLogin trying SSL allowed http client due to exception: " + ex.getMessage());

            try {
                DefaultHttpClient client = new SmartWisprHttpClient(SmartUtils.mCtx).getClient(true);

                if (httppost != null) {
                    response = UtilityFuncs.HttpClientExecute(client, null, httppost);
                } else {
                    response = UtilityFuncs.HttpClientExecute(client, httpget, null);
                }

            } catch (Exception ex2) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin doLogin ssl http client exception: " + ex2.getMessage());
            }
        }

        StatusLine status = response.getStatusLine();

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin doLogin status code: " + status.getStatusCode());

        boolean success = status.getStatusCode() == HttpStatus.SC_OK;

        String dataAsString = null;

        if (success ||
                status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY ||
                status.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY ||
                status.getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT) {

            if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY ||
                    status.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY ||
                    status.getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT) {
                MNDLog.i(LOGTAG, "SmartAutomaticApLogin doLogin redirect detected. status code: " + status.getStatusCode());
            }

            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();

            ByteArrayOutputStream content = new ByteArrayOutputStream();

            try {
                byte[] sBuffer = new byte[512];

                int readBytes = 0;

                // Reads the body in 512-byte chunks until end of stream. The collected bytes are
                // decoded with the platform default charset.
                while ((readBytes = inputStream.read(sBuffer)) != -1) {
                    content.write(sBuffer, 0, readBytes);
                }

                dataAsString = new String(content.toByteArray());

                debugLog(dataAsString, false);
            } finally {
                content.close();
                inputStream.close();
                entity.consumeContent();
            }
        } else {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin WisprLogin failed http status code " + String.valueOf(status.getStatusCode()));
            HttpEntity errorEntity = response.getEntity();
            if (errorEntity != null) {
                errorEntity.consumeContent();
            }
        }

        return dataAsString;
    }

    /**
     * Loads the whole file, decrypting it or reading it as US-ASCII, and parses it as a JSON
     * array. A missing file, read error, empty decryption or bad JSON keeps the previous array. If
     * there was none, an empty array is used, so mAcceptedSsids is non-null afterwards.
     */
    private void readAutomaticLoginSsids(boolean decrypt) {
        MNDLog.d(LOGTAG, "readAutomaticLoginSsids");
        FileInputStream input = null;

        File file = new File(mContext.getFilesDir().getPath() + File.separator + AUTOMATIC_LOGIN_FILE_NAME);

        MNDLog.d(LOGTAG, "Path = " + file.toString());

        try {
            input = new FileInputStream(file);

            byte[] fileForParsing = new byte[(int) file.length()];
            input.read(fileForParsing);

            String dataAsString = null;

            if (decrypt) {
                dataAsString = AESEncryptDecrypt.decryptString(fileForParsing);

                if (dataAsString.isEmpty()) {
                    MNDLog.e(LOGTAG, "readAutomaticLoginSsids failed to decrypt " + AUTOMATIC_LOGIN_FILE_NAME);
                }
            } else {
                dataAsString = new String(fileForParsing, "US-ASCII");
            }

            mAcceptedSsids = new JSONArray(dataAsString);
        } catch (FileNotFoundException e) {
            MNDLog.e(LOGTAG, "readAutomaticLoginSsids(), FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            MNDLog.e(LOGTAG, "readAutomaticLoginSsids Exception: " + e.getMessage());
        } catch (JSONException e) {
            MNDLog.e(LOGTAG, "readAutomaticLoginSsids new JSONObject exception: " + e.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                MNDLog.e(LOGTAG, "readAutomaticLoginSsids Exception: " + e.getMessage());
            }
        }

        if (mAcceptedSsids == null) {
            mAcceptedSsids = new JSONArray();
        }
    }

    /**
     * Replaces the file with the encrypted array. If encryption returns null, the newly opened
     * file is left empty. Debug settings can also write plain copies: the history path gets a
     * millisecond timestamp on each save, while the last path is overwritten.
     */
    private void storeAutomaticSsids() {
        MNDLog.d(LOGTAG, "SmartAutomaticApLogin storeAutomaticSsids");

        FileOutputStream output = null;

        try {

            mContext.deleteFile(AUTOMATIC_LOGIN_FILE_NAME);

            output = mContext.openFileOutput(AUTOMATIC_LOGIN_FILE_NAME, Context.MODE_PRIVATE);

            String fileContent = mAcceptedSsids.toString();

            byte[] encoded = AESEncryptDecrypt.encryptString(fileContent);

            if (encoded == null) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin readAutomaticLoginSsids failed to encrypt " + AUTOMATIC_LOGIN_FILE_NAME);
            } else {
                output.write(encoded);
            }

            //Just a convenience for viewing the contents passed in by developers
            String savePath = mConfParser.itemString("debug_automatic_login_save_history");
            if (savePath.length() > 0) {
                try {
                    savePath = savePath + System.currentTimeMillis();

                    FileWriter fw = new FileWriter(new File(savePath + ".txt"), false);

                    fw.write(fileContent);
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    MNDLog.e(LOGTAG, "SmartAutomaticApLogin Error saving last automaticLoginHistory file: " + e.getMessage());
                }
            }

            //Just a convenience for viewing the contents passed in by developers
            savePath = mConfParser.itemString("debug_automatic_login_save_last");
            if (savePath.length() > 0) {
                try {
                    FileWriter fw = new FileWriter(new File(savePath + ".txt"), false);

                    fw.write(fileContent);
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    MNDLog.e(LOGTAG, "SmartAutomaticApLogin Error saving last automaticLoginLast file: " + e.getMessage());
                }
            }
        } catch (FileNotFoundException e) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin FileNotFoundException: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin UnsupportedEncodingException: " + e.getMessage());
        } catch (IOException e) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin IOException: " + e.getMessage());
        } catch (Exception e) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin Exception: " + e.getMessage());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reloads the file, then scans every record, comparing SSIDs after cleaning. It keeps the last
     * record matching SSID and MAC, and the first matching SSID and hash, where "ANY" matches
     * every hash. The SSID-MAC record wins only when requireEULAMatch is false; otherwise the
     * result is the SSID-hash record or null. With records [A, mac1, h1] and [A, mac2, h2], a
     * lookup with mac2, "ANY" and false returns the second, while mac2, h1 and true returns the
     * first.
     */
    private JSONObject findJSONObjectMatch(String ssid, String mac, String eulamd5, boolean requireEULAMatch) {

        MNDLog.d(LOGTAG, "SmartAutomaticApLogin findJsonObjectMatch Attempting to find match for SSID: \"" + ssid + "\" mac: \"" + mac + "\" eulamd5: \"" + eulamd5 + "\" RequireEULAMatch: \"" + requireEULAMatch + "\"");

        readAutomaticLoginSsids(true);

        //Clean the SSIDs
        String s = SmartUtils.cleanConfiguredSsidString(ssid);

        JSONObject ssideulaJSONObject = null;
        JSONObject ssidmacJSONObject = null;

        JSONObject jsonObject = null;
        try {
            for (int i = 0; i < mAcceptedSsids.length(); i++) {
                jsonObject = mAcceptedSsids.getJSONObject(i);
                String ssidJSON = SmartUtils.cleanConfiguredSsidString(jsonObject.getString(SSID));

                String macJSON = jsonObject.getString(MAC);

                String eulamd5JSON = jsonObject.getString(EULAMD5);


                MNDLog.d(LOGTAG, "SmartAutomaticApLogin findJsonObjectMatch from JSON SSID: \"" + ssidJSON + "\" & mac: \"" + macJSON + "\" eulamd5: \"" + eulamd5JSON + "\" ");

                if (ssidJSON.contentEquals(s) && macJSON.contentEquals(mac)) {
                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin findJsonObjectMatch matched SSID: \"" + s + "\" & mac: \"" + mac + "\"");
                    ssidmacJSONObject = jsonObject;
                }

                if (ssidJSON.contentEquals(s) &&
                        (eulamd5JSON.contentEquals(eulamd5) || eulamd5.contentEquals("ANY"))) {
                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin findJsonObjectMatch matched SSID: \"" + s + "\" & eulamd5: \"" + eulamd5 + "\"");

                    // Keep the first SSID-EULA match
                    if (ssideulaJSONObject == null) {
                        ssideulaJSONObject = jsonObject;
                    }
                }
            }
        } catch (JSONException e) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin JSON exception " + e.getMessage());
        }

        if (!requireEULAMatch && ssidmacJSONObject != null) {
            MNDLog.i(LOGTAG, "SmartAutomaticApLogin findJsonObjectMatch returning SSID-MAC match... " + ssidmacJSONObject);
        } else if (ssideulaJSONObject != null) {
            MNDLog.i(LOGTAG, "SmartAutomaticApLogin findJsonObjectMatch returning SSID-EULAMD5 match... " + ssideulaJSONObject);
            ssidmacJSONObject = ssideulaJSONObject;
        } else {
            MNDLog.i(LOGTAG, "SmartAutomaticApLogin findJsonObjectMatch returning null");
            ssidmacJSONObject = null;
        }

        return ssidmacJSONObject;
    }

    /**
     * Per-SSID configuration lookup keyed by the cleaned SSID. Returns "" when unset or when the
     * lookup throws.
     */
    public String getRedirectDomain(String ssid) {
        String domain = "";

        try {
            String cleanSSID = SmartUtils.cleanConfiguredSsidString(ssid);
            domain = mConfParser.itemString("automatic_ap_login_domain_" + cleanSSID, "");
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin getRedirectDomain exception: " + ex.getMessage());
        }

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin getRedirectDomain returning \"" + domain + "\" for ssid: " + ssid);

        return domain;
    }

    /**
     * Returns true when any pattern matches part of the input name with a non-empty match. The
     * global list is comma-separated. A per-SSID list replaces it and uses "|", because
     * getPerSSIDValue already splits its setting on commas.
     */
    public boolean isEmailInputField(String inName, String ssid) {
        String acceptRegexes = mConfParser.itemString("automatic_ap_login_accepted_email");

        String[] emailRegs = acceptRegexes.split(",");

        //global default is a comma separated list of regexes
        try {
            String ssidRegexes = getPerSSIDValue(ssid, "automatic_ap_login_accepted_email_per_ssid");

            if (ssidRegexes.length() > 0) {
                //per SSID regexes are separated by '|'
                emailRegs = ssidRegexes.split("\\|");
            }
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin formContainsEmail exception: " + ex.getMessage());
        }

        for (String emailReg : emailRegs) {
            String matchedName = SmartUtils.getMatch(inName, emailReg, 0, 2);

            if (matchedName != null && matchedName.length() > 0) {
                MNDLog.i(LOGTAG, "SmartAutomaticApLogin IsEmailInputField return true for Name: " + inName + " SSID: " + ssid);
                return true;
            }
        }

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin IsEmailInputField return false for Name: " + inName + " SSID: " + ssid);
        return false;
    }

    /**
     * Saves the user's decision for an SSID and MAC. Any earlier record with the same raw SSID and
     * MAC is replaced, whatever its hash, so this method leaves at most one record per pair.
     * Nothing happens when ssid or mac is null. A new record starts with httpConnection "new" and
     * no fail count, and a method other than GET or POST is stored as "".
     */
    public void setAutomaticLogin(boolean accepted,
                                  String ssid,
                                  String mac,
                                  String eulamd5,
                                  ArrayList<SmartInputData> arrayInputData,
                                  String submitURL,
                                  String action,
                                  String method,
                                  boolean isSaveEmail,
                                  String emailAddress,
                                  boolean certerrorok) {
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin setAutomaticLogin accepted: \"" + accepted + "\" ssid: \"" + ssid + "\" mac: \"" + mac + "\" " +
                "eulamd5: \"" + eulamd5 + "\" submitURL: \"" + submitURL + "\" action: \"" + action + "\" method: \"" + method + "\"" +
                " SaveEmail: " + isSaveEmail +
                " Email: " + emailAddress +
                " CertificateErrorAllowed: " + certerrorok);

        if ((ssid != null && mac != null)) {
            String debugMAC = mConfParser.itemString("debug_automatic_login_mac");
            if (debugMAC.length() > 0) {
                mac = debugMAC;
            }

            String debugEULAMD5 = mConfParser.itemString("debug_automatic_login_eulamd5");
            if (debugEULAMD5.length() > 0) {
                eulamd5 = debugEULAMD5;
            }

            String debugSSID = mConfParser.itemString("debug_automatic_login_ssid");
            if (debugSSID.length() > 0) {
                ssid = debugSSID;
            }

            if (mAcceptedSsids == null) {
                readAutomaticLoginSsids(true);
            }

            JSONObject newItem = null;

            //validate that we don't already have the SSID saved and add or update the value
            JSONArray updatedJson = new JSONArray();
            JSONObject jsonObject = null;
            try {
                for (int i = 0; i < mAcceptedSsids.length(); i++) {
                    jsonObject = mAcceptedSsids.getJSONObject(i);
                    String ssidJSON = jsonObject.getString(SSID);
                    String macJSON = jsonObject.getString(MAC);
                    String eulamd5JSON = jsonObject.getString(EULAMD5);

                    if (ssidJSON.contentEquals(ssid) && macJSON.contentEquals(mac)) {
                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin setAutomaticLogin ignore matched SSID: \"" + ssidJSON + "\" mac: \"" + macJSON + "\"");
                    } else {
                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin setAutomaticLogin keeping SSID: \"" + ssidJSON + "\" mac: \"" + macJSON + "\" eulamd5JSON: \"" + eulamd5JSON + "\"");
                        updatedJson.put(mAcceptedSsids.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin JSON exception " + e.getMessage());
            }

            try {
                newItem = new JSONObject();

                JSONArray arrayJsonInputData = new JSONArray();

                for (SmartInputData inputData : arrayInputData) {
                    // Hidden inputs are left out, because attemptLogin rereads them from the live
                    // form at replay time.
                    if (inputData.type.compareToIgnoreCase("hidden") != 0) {
                        arrayJsonInputData.put(inputData.getJSONObject());
                    }
                }

                newItem.put(INPUTS, arrayJsonInputData.toString());

                // The email is kept in preferences only when the caller asks to save it and it is
                // non-empty.
                if (isSaveEmail && emailAddress.length() > 0) {
                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin setAutomaticLogin saving email: " + emailAddress);
                    SharedPreferences.Editor e = mPrefs.edit();
                    e.putString(SP_AUTOMATIC_LOGIN_EMAIL, emailAddress);
                    e.commit();
                }

                if (accepted) {
                    newItem.put(ACCEPTED, YES);

                    reportAutoLogin(ssid,
                            mac,
                            UNKNOWN);
                } else {
                    newItem.put(ACCEPTED, NO);
                }

                newItem.put(SUBMITURL, submitURL);
                newItem.put(ACTION, action);

                if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST")) {
                    newItem.put(METHOD, method);
                } else {
                    newItem.put(METHOD, "");
                }

                newItem.put(SSID, ssid);
                newItem.put(MAC, mac);
                newItem.put(EULAMD5, eulamd5);

                newItem.put(AUTOMATICLOGINWORKS, UNKNOWN);

                MNDLog.d(LOGTAG, "SmartAutomaticApLogin setAutomaticLogin JSON Object: " + newItem.toString() + "\"");

                updatedJson.put(newItem);
            } catch (JSONException e) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin JSON exception " + e.getMessage());
            }

            mAcceptedSsids = updatedJson;

            storeAutomaticSsids();
        }
    }

    /**
     * Looks up a stored input's value by name in the last matched record, restoring that record
     * from preferences first. With no record, no matching name or invalid JSON, it returns
     * inDefaultValue.
     */
    public String getInputValue(String inName, String inDefaultValue) {
        String retValue = inDefaultValue;

        try {
            if (this.mLastJSONObjectMatch == null) {
                this.mLastJSONObjectMatch = this.getLastJSONObject();
            }

            String inputs = this.mLastJSONObjectMatch.getString("inputs");

            JSONArray arrayJsonInputData = new JSONArray(inputs);

            for (int i = 0; i < arrayJsonInputData.length(); i++) {
                JSONObject jsonObj = arrayJsonInputData.getJSONObject(i);
                String name = jsonObj.getString("name");

                if (inName.contentEquals(name)) {
                    retValue = jsonObj.getString("value");
                    break;
                }
            }
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin GetInputValue exception " + ex.getMessage());
        }

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin GetInputValue Name: " + inName + " Value: " + retValue + " Default: " + inDefaultValue);

        return retValue;
    }

    /**
     * On success, httpConnection is set to yes. On failure, the fail count rises, and once it
     * reaches automatic_ap_login_max_fail_count (default 3), accepted and httpConnection become
     * no, so the record is no longer replayed. With connectionError true, the record is left
     * unchanged. Returns updateObject's result, or false on any exception.
     */
    public boolean updateObjectAutoLoginSucceeded(boolean bSucceeded, boolean connectionError) {
        boolean ret = false;

        MNDLog.d(LOGTAG, "SmartAutomaticApLogin UpdateObjectAutoLoginSucceeded: " + bSucceeded + " ConnectionError: " + connectionError);
        try {

            if (this.mLastJSONObjectMatch == null) {
                this.mLastJSONObjectMatch = this.getLastJSONObject();
            }

            this.reportAutoLogin(this.mLastJSONObjectMatch.getString(SSID),
                    this.mLastJSONObjectMatch.getString(MAC),
                    bSucceeded? YES : NO);

            if (!connectionError) {
                MNDLog.d(LOGTAG, "SmartAutomaticApLogin UpdateObjectAutoLoginSucceeded setting " + AUTOMATICLOGINWORKS + " to " + (bSucceeded ? YES : NO));

                if (bSucceeded) {
                    this.mLastJSONObjectMatch.put(AUTOMATICLOGINWORKS, YES);
                } else {
                    int failCount = 0;

                    try {
                        failCount = Integer.parseInt(this.mLastJSONObjectMatch.getString(FAILCOUNT));
                    } catch (Exception e) {
                    }

                    // Worked case with the default limit: a stored count of 2 becomes 3, which is
                    // at least 3, so the record is disabled. A missing or unparsable count starts
                    // at 0 and is stored as 1.
                    failCount++;

                    if (failCount >= mConfParser.itemInt("automatic_ap_login_max_fail_count", 3)) {
                        MNDLog.e(LOGTAG, "SmartAutomaticApLogin UpdateObjectAutoLoginSucceeded disabled AutoLogin due to " + failCount + " failures");
                        this.mLastJSONObjectMatch.put(ACCEPTED, NO);
                        this.mLastJSONObjectMatch.put(AUTOMATICLOGINWORKS, NO);
                    } else {
                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin UpdateObjectAutoLoginSucceeded setting FailCount: " + failCount);
                        this.mLastJSONObjectMatch.put(FAILCOUNT, failCount);
                    }
                }

                ret = this.updateObject(this.mLastJSONObjectMatch, false);
            } else {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin UpdateObjectAutoLoginSucceeded not updating 'httpconnection' due to connection error");
            }
        } catch (Exception e) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin UpdateObjectAutoLoginSucceeded Exception " + e.getMessage());
        }

        return ret;
    }

    /**
     * Rebuilds the array, replacing each record whose raw SSID, MAC and hash all equal inObject's,
     * or dropping it when remove is true, then stores the file. Returns true even when nothing
     * matched; false comes only from exceptions.
     */
    boolean updateObject(JSONObject inObject, boolean remove) {
        JSONArray updatedJson = new JSONArray();
        String ssid = null;
        String mac = null;
        String eulamd5 = null;

        try {
            ssid = inObject.getString(SSID);
            mac = inObject.getString(MAC);
            eulamd5 = inObject.getString(EULAMD5);

            if (mAcceptedSsids == null) {
                readAutomaticLoginSsids(true);
            }

            for (int i = 0; i < mAcceptedSsids.length(); i++) {
                JSONObject jsonObject = mAcceptedSsids.getJSONObject(i);

                String ssidJSON = jsonObject.getString(SSID);
                String macJSON = jsonObject.getString(MAC);
                String eulamd5JSON = jsonObject.getString(EULAMD5);

                if (ssidJSON.contentEquals(ssid) && macJSON.contentEquals(mac) && eulamd5JSON.contentEquals(eulamd5)) {
                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin UpdateObject found match with SSID: \"" + ssidJSON + "\" mac: \"" + macJSON +
                            "\" eulamd5JSON: \"" + eulamd5JSON + "\"");
                    if (!remove) {
                        updatedJson.put(inObject);
                    } else {
                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin UpdateObject removed object!");
                    }
                } else {
                    updatedJson.put(mAcceptedSsids.getJSONObject(i));
                }
            }

            mAcceptedSsids = updatedJson;

            storeAutomaticSsids();

            MNDLog.d(LOGTAG, "SmartAutomaticApLogin UpdateObject succeeded!");

            return true;
        } catch (JSONException e) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin UpdateObject JSONException " + e.getMessage());
        } catch (Exception e) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin UpdateObject Exception " + e.getMessage());
        }

        return false;
    }
    
    /**
     * The flag lives in multi-process preferences, and setInProgress writes it with a synchronous
     * commit so another process reading afterward sees the new value.
     */
    public boolean isInProgress() {
        boolean retVal = mPrefs.getBoolean(SP_AUTOMATIC_LOGIN_IN_PROGRESS, false);
        
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin isInProgress: " + retVal);

        return retVal;
    }
    
    public void setInProgress(boolean inProgress) {
        SharedPreferences.Editor e = mPrefs.edit();
        e.putBoolean(SP_AUTOMATIC_LOGIN_IN_PROGRESS, inProgress);
        e.commit();
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin setInProgress: " + inProgress);

    }

    public String getSilentLoginURL() {
        String retVal = mPrefs.getString(SP_AUTOMATIC_LOGIN_URL, null);
        
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin getSilentLoginURL: \"" + retVal + "\"");
        
        return retVal;
    }
    
    /**
     * An empty string is treated as null, and null removes the key. getSilentLoginURL therefore
     * returns null, never "", for a cleared URL.
     */
    public void setSilentLoginURL(String loginURL) {
        
        if (loginURL != null &&
                loginURL.length() == 0) {
            loginURL = null;
        }
        
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin setSilentLoginURL: \"" + loginURL + "\"");

        SharedPreferences.Editor e = mPrefs.edit();
        
        if (loginURL == null)
            e.remove(SP_AUTOMATIC_LOGIN_URL);
        else {
            e.putString(SP_AUTOMATIC_LOGIN_URL, loginURL);

        }
        
        e.commit();
    }

    public String getSilentLoginJavaScript() {
        String retVal = mPrefs.getString(SP_AUTOMATIC_LOGIN_JAVASCRIPT, null);

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin getSilentLoginJavaScript: \"" + retVal + "\"");

        return retVal;
    }
    
    /**
     * Same normalization as setSilentLoginURL. attemptAutoLogin tests for null to decide whether
     * to keep the in-progress flag set.
     */
    public void setSilentLoginJavaScript(String injectScript) {
        
        if (injectScript != null &&
                injectScript.length() == 0) {
            injectScript = null;
        }
        
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin setSilentLoginJavaScript: \"" + injectScript + "\"");
        
        SharedPreferences.Editor e = mPrefs.edit();
        
        if (injectScript == null)
            e.remove(SP_AUTOMATIC_LOGIN_JAVASCRIPT);
        else {
            e.putString(SP_AUTOMATIC_LOGIN_JAVASCRIPT, injectScript);

        }
        
        e.commit();
    }

    /**
     * Clears both values that signal a pending WebView step, so the next attemptAutoLogin run and
     * its reporting start from no silent login.
     */
    public void clearSilentLoginURL() {
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin clearSilentLoginURL");
        setSilentLoginURL(null);
        setSilentLoginJavaScript(null);
    }

    /**
     * Empties the in-memory array and deletes the file. The last record, hash and silent-login
     * values in preferences stay untouched.
     */
    public void clearAllLogins() {
        MNDLog.e(LOGTAG, "SmartAutomaticApLogin clearAllLogins");
        
        try{
            mAcceptedSsids = new JSONArray();

            mContext.deleteFile(AUTOMATIC_LOGIN_FILE_NAME);
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin Exception: " + ex.getMessage());
        }
    }
    
    public void clearEmail() {
        MNDLog.e(LOGTAG, "SmartAutomaticApLogin clearEmail");

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(SP_AUTOMATIC_LOGIN_EMAIL);

        editor.commit();
    }

    private String prependDomain(String ssid, String url) {

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin prependDomain url: " + url);

        if (url == null || url.length() == 0) {
            return url;
        }

        String newURL = url;

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin prependDomain url: " + url);

        if (newURL.charAt(0) == '/') {
            JSONObject jsonObject = null;

            try {
                for (int i = 0; i < mAcceptedSsids.length(); i++) {
                    jsonObject = mAcceptedSsids.getJSONObject(i);
                    String actionJSON = jsonObject.getString(ACTION);
                    String ssidJSON = SmartUtils.cleanConfiguredSsidString(jsonObject.getString(SSID));

                    try {
                        if (actionJSON.toLowerCase().startsWith("http")) {
                            int index = actionJSON.indexOf(url);
                            if (index != -1) {
                                MNDLog.d(LOGTAG, "SmartAutomaticApLogin prependDomain matched SSID: \"" + ssidJSON + "\" & " + ACTION + ": \"" + actionJSON + "\"");
                                newURL = actionJSON.substring(0, index) + url;
                                if (SmartUtils.SSIDEquals(ssid, ssidJSON)) {
                                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin prependDomain returning " + newURL);
                                    return newURL;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }

                    try {

                        String submitJSON = jsonObject.getString(SUBMITURL);
                        if (submitJSON.toLowerCase().startsWith("http")) {
                            int index = submitJSON.indexOf(url);
                            if (index != -1) {
                                MNDLog.d(LOGTAG, "SmartAutomaticApLogin prependDomain matched SSID: \"" + ssidJSON + "\" & " + SUBMITURL + ": \"" + submitJSON + "\"");
                                newURL = submitJSON.substring(0, index) + url;

                                if (SmartUtils.SSIDEquals(ssid, ssidJSON)) {
                                    MNDLog.d(LOGTAG, "SmartAutomaticApLogin prependDomain returning " + newURL);
                                    return newURL;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

            } catch (JSONException e) {
                MNDLog.e(LOGTAG, "SmartAutomaticApLogin prependDomain " + e.getMessage());
            }
        }

        return newURL;
    }

    /**
     * Fetches the first terms link on the page, follows its meta refreshes, strips markup with
     * HASHSTRIP_REGEX and returns the MD5 hex of what remains. Returns "" when there is no such
     * link or the fetch fails, and getEULAHashCode then hashes the landing page itself.
     */
    public String getAutoLoginAnchorEULAHashCode(String ssid, String dataAsString, String url, boolean prependDomain) {
        String eulamd5 = "";

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin getAutoLoginEULAHashCode terms and conditions RegEx: " + ANCHOR_TERMS_REGEX);
        String anchorText = SmartUtils.getMatch(dataAsString, ANCHOR_TERMS_REGEX, 0, 2);
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin getAutoLoginEULAHashCode terms and conditions link HTML: " + anchorText);

        if (anchorText != null) {
            String urlText = SmartUtils.getMatch(anchorText, URL_REGEX, 0, 2);
            MNDLog.i(LOGTAG, "SmartAutomaticApLogin getAutoLoginEULAHashCode terms and conditions URL: " + urlText);

            if (prependDomain) {
                urlText = this.prependDomain(ssid, urlText);
            }

            if (urlText != null) {
                String termsHTML = SmartWisprConnectionChecker.getHTML(mContext, urlText, true);
                if (termsHTML != null) {
                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin getAutoLoginEULAHashCode external terms HTML is populated");

                    this.debugLogWithDescription(termsHTML, "getAutoLoginAnchorEULAHashCode");

                    termsHTML = this.getRefreshContent(url, termsHTML);

                    this.debugLogWithDescription(termsHTML, "getAutoLoginAnchorEULAHashCode after getting refresh content");

                    //Strip the configured markup before hashing
                    termsHTML = SmartUtils.replaceAll(termsHTML, HASHSTRIP_REGEX, ",", "");
                    this.debugLogWithDescription(termsHTML, "getAutoLoginAnchorEULAHashCode after stripping html");
                    eulamd5 = this.getMd5Sum(termsHTML);
                    this.debugLogWithDescription(eulamd5, "EULAMD5 for Anchor Link");
                    MNDLog.i(LOGTAG, "SmartAutomaticApLogin getAutoLoginHashCode EULAMD5 for Anchor: " + eulamd5);
                } else {
                    MNDLog.e(LOGTAG, "SmartAutomaticApLogin getAutoLoginEULAHashCode failed to get HTML for URL: " + urlText);
                }
            }
        }

        return eulamd5;
    }

    public String getAutoLoginHashCode(String dataAsString) {

        String strippedTerms = SmartUtils.replaceAll(dataAsString, HASHSTRIP_REGEX, ",", "");

        String eulamd5 = this.getMd5Sum(strippedTerms);

        this.debugLogWithDescription(eulamd5, "EULAMD5 for HTML");
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin getAutoLoginHashCode EULAMD5 for HTML: " + eulamd5);

        return eulamd5;
    }

    /**
     * Prefers the hash of a linked terms page over the landing page. The result is stored as the
     * last hash code, which getLastHashCode returns.
     */
    public String getEULAHashCode(String ssid, String dataAsString, String url, boolean prependDomain) {
        String eulamd5 = "";

        this.debugLogWithDescription(dataAsString, "EULAHashCode HTML");
        //check for Terms and Conditions link
        eulamd5 = this.getAutoLoginAnchorEULAHashCode(ssid, dataAsString, url, prependDomain);

        if (eulamd5.isEmpty()) {
            //no TCs link found, set EULAMD5 off HTML
            eulamd5 = this.getAutoLoginHashCode(dataAsString);
        }

        SharedPreferences.Editor e = mPrefs.edit();
        e.putString(SP_AUTOMATIC_LOGIN_HASH_CODE, eulamd5);
        e.commit();

        return eulamd5;
    }

    public String getLastHashCode() {
        return mPrefs.getString(SP_AUTOMATIC_LOGIN_HASH_CODE, "");
    }

    /**
     * Uppercase hex with two digits per byte. The width pads the leading zeros BigInteger drops:
     * bytes {0x00, 0x1F} give 31, formatted with %04X as "001F".
     */
    static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }

    /**
     * Shows the success or failure toast only when the matching configuration flag is set.
     */
    public void displayToast(boolean result, boolean withoutActivity) {
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin displayToast Succeeded: " + result);
        
        String message = "";

        if (result && mConfParser.itemBoolean("automatic_ap_login_toast_message_success")) {
            message = mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_automatic_ap_login_toast_succeeded"));
            SmartUtils.ShowToast(message, "ICON", withoutActivity);
        } else if (!result && mConfParser.itemBoolean("automatic_ap_login_toast_message_fail")) {
            message = mContext.getString(ResourceMap.GetID("R.string.smsi_mnd_automatic_ap_login_toast_failed"));            
            SmartUtils.ShowToast(message, "ICON", withoutActivity);
        }
    }

    /**
     * MD5 over the string's bytes in the platform default charset. When the algorithm is
     * unavailable, every page gets the hash "failsafe".
     */
    private String getMd5Sum(String eula) {
        MessageDigest digest = null;
        try {

            digest = MessageDigest.getInstance(String.valueOf(new char[]{'m','d','5'}));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] data = null;

        if (digest != null) {
            digest.reset();
            data = digest.digest(eula.getBytes());
        }

        return (data != null) ? bin2hex(data) : "failsafe";
    }

    public void reportAutoLogin(String ssid, String mac, String state) {
        MNDLog.e(LOGTAG, "SmartAutomaticApLogin ReportAutoLogin TODO!!! NYI SSID: " + ssid + " MAC: " + mac + " State: " + state);
    }

    public String getConfigName(String configPrefix, String ssid) {
        String strippedNonWords = SmartUtils.SSIDReplaceNonWords(ssid);

        MNDLog.i(LOGTAG, "SmartAutomaticApLogin getConfigName returning " + configPrefix + strippedNonWords);

        return configPrefix + strippedNonWords;
    }

    //recursively get the refresh tags
    private String getRefreshContentNested(String domain, String htmlContent, int index, boolean updateDomain) {

        // Follows meta refresh chains for at most five nested fetches (index 0 to 4), returning ""
        // when the limit is reached or a fetch returns nothing. Otherwise it returns the first
        // page without a refresh tag, with line breaks removed.
        try {
            MNDLog.i(LOGTAG, "SmartAutomaticApLogin GetRefreshContentNested Index: " + index + " updateDomain: " + updateDomain);

            if (index >= 5) {
                htmlContent = "";
            } else {
                String htmlContentStripped = htmlContent.replaceAll("\n", "").replaceAll("\r", "");

                String metaRefreshURL = SmartUtils.getMatch(htmlContentStripped, REFRESH_REGEX, 1, 2);

                MNDLog.i(LOGTAG, "SmartAutomaticApLogin GetRefreshContentNested RefreshURL: " + metaRefreshURL);

                if (metaRefreshURL != null && metaRefreshURL.length() > 0) {

                    //decode HTML entities in the refresh URL
                    metaRefreshURL = Html.fromHtml(metaRefreshURL).toString();

                    // The refresh URL has had its HTML entities decoded (for example &amp; becomes
                    // &). Its host is then taken with DOMAIN_REGEX to decide whether it replaces
                    // the current domain.
                    String newDomain = SmartUtils.getMatch(metaRefreshURL, DOMAIN_REGEX, 0, 2);

                    if (newDomain != null && newDomain.length() > 0) {
                        String wisprURL = mConfParser.itemString("wispr_connectivity_check_url",
                                "http://portal-check.example/webping-s.html");

                        String wisprURLDomain = SmartUtils.getMatch(wisprURL, DOMAIN_REGEX, 0, 2);

                        // An empty domain always adopts the new host. Otherwise the host is
                        // adopted only with updateDomain true, and only if it does not contain the
                        // host of the configured connectivity-check URL.
                        if (domain.length() == 0 ||
                                !newDomain.contains(wisprURLDomain) && updateDomain) {
                            domain = newDomain;
                        } else {
                            MNDLog.i(LOGTAG, "SmartAutomaticApLogin GetRefreshContentNested ignoring domain: " + newDomain);
                        }
                    } else {
                        metaRefreshURL = domain + metaRefreshURL;
                    }

                    String refreshHTML = SmartWisprConnectionChecker.getHTML(mContext, metaRefreshURL, true);

                    if (refreshHTML != null && refreshHTML.length() > 0) {
                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin GetRefreshContentNested Refresh HTML: " + refreshHTML);

                        this.debugLogWithDescription(refreshHTML, "Refresh HTML");

                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin GetRefreshContentNested calling attemptAutoLogin with refresh html...");

                        // A refresh that returns identical HTML ends the chain and returns the
                        // previous page as received, without stripping its line breaks.
                        if (refreshHTML.contentEquals(htmlContent)) {
                            MNDLog.i(LOGTAG, "SmartAutomaticApLogin GetRefreshContentNested returning due to same html...");
                        } else {
                            htmlContent = this.getRefreshContentNested(domain, refreshHTML, index + 1, updateDomain);
                        }
                    } else {
                        MNDLog.i(LOGTAG, "SmartAutomaticApLogin GetRefreshContentNested null HTML!");
                        htmlContent = "";
                    }
                } else {
                    htmlContent = htmlContentStripped;
                }
            }
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin GetRefreshContentNested exception: " + ex.getMessage());
        }

        return htmlContent;
    }


    /**
     * The first pass keeps the landing URL's domain unless it is empty. A second pass, run only
     * when the first returns "", lets refresh hosts replace it. If both give "", the original HTML
     * is returned.
     */
    public String getRefreshContent(String url, String htmlContent) {
        String refreshContentNested;

        try {
            String domain = "";

            //extract the current domain in case the HTML refresh URL doesn't contain the domain
            if (url != null && url.length() > 0) {
                domain = SmartUtils.getMatch(url, DOMAIN_REGEX, 0, 2);
            }

            //first try and update any domain with a refresh tag
            refreshContentNested = getRefreshContentNested(domain, htmlContent, 0, false);

            //if no refresh present with domain then take refresh WITHOUT domain and use CURRENT url's domain
            if (refreshContentNested.length() == 0){
                refreshContentNested = getRefreshContentNested(domain, htmlContent, 0, true);
            }

            if (refreshContentNested != null && refreshContentNested.length() > 0) {
                MNDLog.i(LOGTAG, "SmartAutomaticApLogin GetRefreshContent returning HTML: " + refreshContentNested);
                return refreshContentNested;
            }
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin GetRefreshContent exception: " + ex.getMessage());
        }

        return htmlContent;
    }

    /**
     * Maps an event and reason to an AUTHRESULTID and broadcasts it to ServiceManager only when
     * the result is not INVALID. For example, BYPASS_FAILED with "DROP" gives
     * AUTH_RESULT_ID_BYPASS_FAILED_WIFI_DISCONNECTED (id 0), and BYPASS_INFO_NOT_STORED with an
     * unlisted reason sends nothing.
     */
    void reportAnalytics(REPORTEVENTID eventId, String ssid, String reportInfo, boolean afterBypassFailed) {
        MNDLog.i(LOGTAG, "SmartAutomaticApLogin reportAnalytics id: " + eventId + " ssid: " + ssid + " report: " + reportInfo);

        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(mContext.getPackageName(), ServiceManager.class.getName()));
            intent.setAction("com.dallenia.netwise.ACTION_KPI_CAPTIVE_PORTAL_ANALYTICS");
            intent.putExtra("magicword", MAGICWORD);
            intent.putExtra("event_id", eventId.getId());
            intent.putExtra("ssid", SmartUtils.cleanConfiguredSsidString(ssid));

            AUTHRESULTID authResult = AUTHRESULTID.AUTH_RESULT_ID_INVALID;
            boolean isSuccessfulLogin = false;

            if (eventId == REPORTEVENTID.REPORT_EVENT_ID_CAPTIVE_PORTAL_SHOWN) {
                authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_SHOWN;
            }
            else if (eventId == REPORTEVENTID.REPORT_EVENT_ID_CAPTIVE_PORTAL_NOT_SHOWN) { // Screen off branch
                authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_SCREEN_OFF;
            } else if (eventId == REPORTEVENTID.REPORT_EVENT_ID_CAPTIVE_PORTAL_SUCCEEDED) {

                isSuccessfulLogin = true;

            } else if (eventId == REPORTEVENTID.REPORT_EVENT_ID_BYPASS_INFO_STORED) {

                isSuccessfulLogin = true;

                if (afterBypassFailed)
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_SAVED_NEW_BYPASS_INFO_AFTER_FAILED_BYPASS;
                else
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_SAVED_NEW_BYPASS_INFO;
            } else if (eventId == REPORTEVENTID.REPORT_EVENT_ID_BYPASS_INFO_NOT_STORED) {
                if (reportInfo.contentEquals(REPORT_EVENT_ERROR_CREDIT)) {
                    isSuccessfulLogin = true;
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_DIDNT_SAVE_NEW_BYPASS_INFO_DUE_TO_CREDIT_CARD; // Don't save due to credit check
                }
                else if (reportInfo.contentEquals(REPORT_EVENT_ERROR_USER_OPTED_OUT)) {
                    isSuccessfulLogin = true;
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_DIDNT_SAVE_NEW_BYPASS_INFO_DUE_TO_USER_OPT_OUT; // Don't save the bypass info due to user opt out
                }
                else if (reportInfo.contentEquals(REPORT_EVENT_ERROR_CONNECTION_DROPPED))
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_WIFI_DISCONNECTED; // WIFI Connection Dropped
                else if (reportInfo.contentEquals(REPORT_EVENT_ERROR_CONNECTION_BAD_NETWORK))
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_BAD_NETWORK;
                else if (reportInfo.contentEquals(REPORT_EVENT_ERROR_TIMEOUT))
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_BROWSER_TIMEOUT; // Browser timeout
                else if (reportInfo.contentEquals(REPORT_EVENT_ERROR_DIALOG_DISMISSED))
                    if (afterBypassFailed)
                        authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_BROWSER_CLOSED_AFTER_FAILED_BYPASS; // BROWSER CLOSED BEFORE SUCCEEDING (CAPTIVE PORTAL) - AFTER BYPASS FAILED
                    else
                        authResult = AUTHRESULTID.AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_BROWSER_CLOSED; // BROWSER CLOSED BEFORE SUCCEEDING (CAPTIVE PORTAL)

            } else if (eventId == REPORTEVENTID.REPORT_EVENT_ID_BYPASS_SUCCEEDED) {

                isSuccessfulLogin = true;

                // Set by attemptAutoLogin, depending on whether a stored record was found for the
                // page that produced this bypass.
                if (mPrefs.getBoolean(SP_AUTOMATIC_LOGIN_BYPASS_INFO_EXISTS, false))
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_BYPASS_SUCCEEDED; // bypass info exists
                else
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_BYPASS_SUCCEEDED_WITHOUT_BYPASS_INFO; // bypass info doesn't exist

            } else if (eventId == REPORTEVENTID.REPORT_EVENT_ID_BYPASS_FAILED) {
                if (reportInfo.contentEquals(REPORT_EVENT_ERROR_CONNECTION_DROPPED))
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_BYPASS_FAILED_WIFI_DISCONNECTED; // WIFI Connection Dropped
                else if (reportInfo.contentEquals(REPORT_EVENT_ERROR_CONNECTION_BAD_NETWORK))
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_BYPASS_FAILED_BAD_NETWORK;
                else if (reportInfo.contentEquals(REPORT_EVENT_ERROR_DIALOG_DISMISSED)) // BYPASS BROWSER WAS CLOSED
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_BYPASS_BROWSER_CLOSED;
                else
                    authResult = AUTHRESULTID.AUTH_RESULT_ID_BYPASS_FAILED; // BYPASS FAILED
            }

            intent.putExtra("auth_result", authResult.getId());
            intent.putExtra("success", isSuccessfulLogin);

            String url = mPrefs.getString(SP_AUTOMATIC_LOGIN_REDIRECT_URL, "");
            intent.putExtra("url", url);

            MNDLog.i(LOGTAG, "SmartAutomaticApLogin reportAnalytics auth_result: " + authResult.getId() + " URL: " + UtilityFuncs.sanitizeInput(url));

            if (authResult != AUTHRESULTID.AUTH_RESULT_ID_INVALID)
                UtilityFuncs.SendBroadcast(mContext, intent);
        } catch (Exception ex) {
            MNDLog.e(LOGTAG, "SmartAutomaticApLogin reportAnalytics exception: " + ex.getMessage());
        }
    }

    /**
     * getId is what reportAnalytics sends as the "event_id" extra.
     */
    public enum REPORTEVENTID {
        REPORT_EVENT_ID_CAPTIVE_PORTAL_SHOWN(0),
        REPORT_EVENT_ID_CAPTIVE_PORTAL_NOT_SHOWN(1),
        REPORT_EVENT_ID_CAPTIVE_PORTAL_SUCCEEDED(2),
        REPORT_EVENT_ID_BYPASS_INFO_STORED(3),
        REPORT_EVENT_ID_BYPASS_INFO_NOT_STORED(4),
        REPORT_EVENT_ID_BYPASS_SUCCEEDED(5),
        REPORT_EVENT_ID_BYPASS_FAILED(6);

        private int id = -1;

        REPORTEVENTID(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }
    }

    /**
     * getId is what reportAnalytics sends as "auth_result". The ids run one below the ordinal and
     * then jump from 12 to 20, so only getId gives the transmitted value.
     */
    public enum AUTHRESULTID {
        AUTH_RESULT_ID_INVALID(-1),
        AUTH_RESULT_ID_BYPASS_FAILED_WIFI_DISCONNECTED(0),
        AUTH_RESULT_ID_FAILED_BROWSER_CLOSED_UNSUPPORTED_HOTSPOT(1),
        AUTH_RESULT_ID_SUCCEEDED_UNSUPPORTED_HOTSPOT(2),
        AUTH_RESULT_ID_BYPASS_SUCCEEDED(3),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_BROWSER_CLOSED(4),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_SAVED_NEW_BYPASS_INFO(5),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_DIDNT_SAVE_NEW_BYPASS_INFO(6),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_BROWSER_CLOSED_CHANGED_TCS(7),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_SAVED_NEW_BYPASS_INFO_CHANGED_TCS(8),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_DIDNT_SAVE_NEW_BYPASS_INFO_CHANGED_TCS(9),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_BROWSER_CLOSED_AFTER_FAILED_BYPASS(10),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_SAVED_NEW_BYPASS_INFO_AFTER_FAILED_BYPASS(11),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_DIDNT_SAVE_NEW_BYPASS_INFO_AFTER_FAILED_BYPASS(12),
        AUTH_RESULT_ID_BYPASS_SUCCEEDED_WITHOUT_BYPASS_INFO(20),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_DIDNT_SAVE_NEW_BYPASS_INFO_DUE_TO_CREDIT_CARD(21),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_SUCCEEDED_DIDNT_SAVE_NEW_BYPASS_INFO_DUE_TO_USER_OPT_OUT(22),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_BAD_NETWORK(23),
        AUTH_RESULT_ID_BYPASS_FAILED_BAD_NETWORK(24),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_BROWSER_TIMEOUT(25),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_SCREEN_OFF(26),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_SHOWN(27),
        AUTH_RESULT_ID_CAPTIVE_PORTAL_FAILED_WIFI_DISCONNECTED(28),
        AUTH_RESULT_ID_BYPASS_FAILED(29),
        AUTH_RESULT_ID_BYPASS_BROWSER_CLOSED(30);

        private int id = -1;

        AUTHRESULTID(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }
    }

}
