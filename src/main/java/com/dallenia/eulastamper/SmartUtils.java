/*
 * Static helpers for an Android app that share one context, Wi-Fi manager, preferences file and
 * config parser, all set once by Initialize. Most other methods read these fields, so Initialize
 * must run before them. The helpers cover regex matching against one pattern or a delimited list
 * of patterns, logging long strings in chunks, copying files, normalising SSIDs, looking up,
 * adding and removing Wi-Fi configurations, and a per-BSSID fallback timestamp kept in shared
 * preferences. They also show toasts directly or through a transparent activity, check screen and
 * location state, and bind the process to a network of a given type or report its connectivity.
 * Most methods catch every exception, log it, and return a neutral default such as false, null, ""
 * or -1 instead of throwing.
 */
package com.dallenia.eulastamper;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallenia.mnd.ResourceMap;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartUtils {
    public static final String LOG_TAG = "MNDLOG_JAVA_SMARTUTILS";
    /**
     * Set only by the first Initialize call. Every method that needs system services, resources or
     * a WebView uses it.
     */
    public static Context mCtx = null;
    public static WifiManager mWifiManager = null;
    /**
     * Opened in multi-process mode on the same file Initialize reads the log level from. It also
     * holds the per-BSSID fallback timestamps written by MarkToUseFallback.
     */
    public static SharedPreferences mPrefs = null;
    /**
     * Source of debug switches, activity flags, the fallback timespan and the startup script
     * entry.
     */
    public static SmartConfigXmlParser mConfParser = null;
    /**
     * Prefix of the preference keys built by getFallbackPref.
     */
    private static final String SP_FALLBACK = "SP_FALLBACK";
    /**
     * Filled lazily by getUserAgentString. Once set, even to "" after a failure, it is never
     * rebuilt.
     */
    private static String mUserAgentString = null;

    /**
     * Only the first call takes effect, because later calls see mCtx already set and ignore their
     * context. The parser is created before the log level is chosen and before WaitForDebugger
     * runs, because both read it.
     */
    public static void Initialize(Context ctx) {
        if (mCtx == null) {
            mCtx = ctx;
            mPrefs = mCtx.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            mWifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
            mConfParser = SmartConfigXmlParser.getConfigXmlParser(mCtx);
            // The config switch overrides the stored level with 5. Otherwise "mnd_loglevel" is
            // used, defaulting to 0, and a level of 0 makes the two-argument logLargeString print
            // nothing.
            if (mConfParser.itemBoolean("debug_logging",false) == true) {
                MNDLog.mLogLevel = 5;
                MNDLog.i(LOG_TAG, "SmartUtils Initialize setting log level to 5");
            }
            else {
                MNDLog.mLogLevel = ctx.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS).getInt("mnd_loglevel", 0);
            }
            WaitForDebugger();
        }
    }

    public static void StartupScript() {
        String strCmd = mConfParser.itemString("startupscript");
        if (strCmd.length() == 0) {
        }
    }

    /**
     * Blocks the calling thread until a debugger attaches, but only when "debug_waitfordebugger"
     * is true in the config. It needs mConfParser, so it only works after Initialize.
     */
    public static void WaitForDebugger() {
        if (mConfParser.itemBoolean("debug_waitfordebugger", false) == true) {
            try {
                Debug.waitForDebugger();
                MNDLog.i(LOG_TAG, "SmartUtils WaitForDebugger");
            }
            catch (Exception ex) {
                MNDLog.e(LOG_TAG, "SmartUtils WaitForDebugger exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Looks up flags in three steps: first the key "activity_flags_" plus the lowercased name,
     * then the generic "activity_flags", then NEW_TASK|CLEAR_TASK. For example,
     * "SmartShowToastTransparent" is looked up as "activity_flags_smartshowtoasttransparent". If
     * anything throws, such as a null name, the value held so far is returned.
     */
    public static int getActivityFlags(String activityName) {
        int retVal = Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK;
        try {
            String strAttributeName = "activity_flags_" + activityName.toLowerCase();
            retVal = mConfParser.itemInt(strAttributeName, retVal);
            // The per-activity key counts as present only when its raw text is non-empty.
            // Otherwise the generic key is read, with the current value as its default.
            if (mConfParser.itemString(strAttributeName).length() > 0) {
                MNDLog.i(LOG_TAG, "getActivityFlags name: " + strAttributeName + " = " + String.format("#%x", retVal));
            }
            else {
                retVal = mConfParser.itemInt("activity_flags", retVal);
            }
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils getActivityFlags exception: " + ex.getMessage());
        }

        return retVal;
    }

    /**
     * Uses find(), so the pattern may match anywhere in str rather than the whole string. The
     * flags are java.util.regex.Pattern flags. An invalid pattern or null input is logged and
     * gives false.
     */
    public static boolean findMatch(String str, String pattern, int flags) {
        try {
            Pattern p = Pattern.compile(pattern, flags);
            Matcher m = p.matcher(str);
            if  (m.find()) {
                return true;
            }
        }
        catch(Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils findMatch exception: " + ex.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Returns the chosen group of the first match, where 0 is the whole match. It returns null
     * when nothing matches, the pattern is invalid, or the group index is out of range, since that
     * exception is caught here.
     */
    public static String getMatch(String str, String pattern, int group, int flags) {
        try {
            Pattern p = Pattern.compile(pattern, flags);
            Matcher m = p.matcher(str);
            if  (m.find()) {
                return m.group(group);
            }
        } catch(Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils getMatch exception: " + ex.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Works like the single-pattern getMatch: it returns the chosen group of the first find(), or
     * null on no match or any exception.
     */
    public static String getPartialMatch(String str, String pattern, int group, int flags) {
        try {
            Pattern p = Pattern.compile(pattern, flags);
            Matcher m = p.matcher(str);
            if  (m.find())
            {
                return m.group(group);
            }
        }
        catch(Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils getPartialMatch exception: " + ex.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Splits the list with String.split, so cdelim is itself a regex and a delimiter like "|" must
     * be escaped. Patterns are tried in order and the first whole match wins. For example, with
     * "a(\\d+);b", ";" and input "xb1", the first pattern finds nothing and "b" is returned.
     */
    public static String getMatch(String strIn, String regExDelimited, String cdelim, int flags) {
        String[] attrRegs = regExDelimited.split(cdelim);
        for (String attrReg : attrRegs) {
            try {
                String match = getMatch(strIn, attrReg, 0, flags);
                if (null != match) return match;
            } catch (Exception ex) {
                MNDLog.e(LOG_TAG, "SmartUtils getMatch Exception: " + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Like the list form of getMatch, but each pattern is trimmed before use, so spaces around
     * delimiters are ignored. For example, "foo , bar" split on "," tries "foo" and then "bar".
     */
    public static String getPartialMatch(String strIn, String regExDelimited, String cdelim, int flags) {
        String[] attrRegs = regExDelimited.split(cdelim);
        for (String attrReg : attrRegs)
        {
            try
            {
                String partialMatch = getPartialMatch(strIn, attrReg.trim(), 0, flags);
                if (null != partialMatch) return partialMatch;
            } catch (Exception ex) {
                MNDLog.e(LOG_TAG, "SmartUtils getPartialMatch Exception: " + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Patterns are applied in sequence, each to the output of the previous one, so later patterns
     * see earlier replacements. replaceWith uses String.replaceAll replacement syntax, so "$" and
     * "\" in it are special.
     */
    public static String replaceAll(String strIn, String regExDelimited, String cdelim, String replaceWith) {
        String strReplaced = strIn;

        try {
            String[] hiddenRegs = regExDelimited.split(cdelim);
            for (String hiddenReg : hiddenRegs) {
                try {
                    // A pattern that fails to compile is logged and skipped, and the remaining
                    // patterns are still applied.
                    strReplaced = strReplaced.replaceAll(hiddenReg, replaceWith);
                } catch (Exception ex) {
                    MNDLog.e(LOG_TAG, "SmartUtils replaceAll Exception: " + ex.getMessage());
                }
            }
        }
        catch (Exception ex) {
            // Reached when the split itself fails, for example on a null list. strIn is then
            // returned unchanged.
            MNDLog.e(LOG_TAG, "SmartUtils replaceAll Exception: " + ex.getMessage());
        }

        return strReplaced;
    }

    /**
     * Logs under this class's LOG_TAG with strLogTag as a text prefix, and prints nothing while
     * MNDLog.mLogLevel is 0. Text of 1024 characters or more, tag included, is split into numbered
     * parts so no single log line gets too long.
     */
    public static void logLargeString(String strLogTag, String strLog) {
        try {
            final int maxlengthlimit = 1024;
            if ( MNDLog.mLogLevel != 0 ) {
                if (strLogTag.length() + strLog.length() < maxlengthlimit) {
                    MNDLog.i(LOG_TAG, strLogTag + " " + strLog);
                }
                else {
                    // Worked example: with a 10-character tag and a 2500-character log,
                    // maxpartlength is 1024-24-10 = 990.
                    final int maxpartlength = maxlengthlimit - 24 - strLogTag.length();
                    // Ceiling division. For 2500/990 this gives 2 full parts plus 1 for the
                    // 520-character remainder, so nParts is 3.
                    final int nParts = (strLog.length() / maxpartlength) + ((strLog.length() % maxpartlength > 0) ? 1 : 0);
                    int i = 0;
                    for (i=0; i<nParts-1; i++) {
                        MNDLog.i(LOG_TAG, strLogTag + " Part " + i + "..." + strLog.substring(i*maxpartlength, (i+1) * maxpartlength));
                    }

                    // The last part takes everything from its start offset onward. It can be
                    // shorter than maxpartlength, here characters 1980 to 2499.
                    MNDLog.i(LOG_TAG, strLogTag + " Part " + i + "..." +  strLog.substring(i*maxpartlength));
                }
            }
        } catch (Exception ex) {
            MNDLog.e(LOG_TAG, "logLargeString: " + ex.getMessage());
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The nested finally blocks close the output
     * before the input, each even when a write fails. Any failure, such as a missing source or an
     * unwritable target, is only logged, and a partly written target may be left behind.
     */
    public static void copyFile(String fileToBeCopied, String newCopiedFile, Context context) {
        try {
            File out = new File(fileToBeCopied);
            FileInputStream bufInput    = new FileInputStream(out);
            try {
            OutputStream bufOutput      = new FileOutputStream(new File(newCopiedFile));
            try {
            byte[] buffer = new byte[4096];
            while (true) {
                int length = bufInput.read(buffer);
                if (length < 0) {
                    break;
                }
                bufOutput.write(buffer, 0, length);
            }
            bufOutput.flush();
            } finally {
            bufOutput.close();
            }
            } finally {
            bufInput.close();
            }
        } catch (Exception e) {
            MNDLog.e(LOG_TAG, "SmartUtils copyFile Exception: " + e.getMessage());
        }
    }

    /**
     * Creates a throwaway WebView once to read the platform's default user agent, then serves the
     * cached value. A failure caches "", so later calls also return "".
     */
    public static  String    getUserAgentString() {
        try {
            if  ( null == mUserAgentString ) {
                WebView webview = new WebView(mCtx);
                mUserAgentString = webview.getSettings().getUserAgentString();
            }
        }
        catch (Exception e) {
            mUserAgentString = "";
        }
        return mUserAgentString;
    }
    // Strips the surrounding quotes from a configured SSID string
    public static String cleanConfiguredSsidString(String ssidString) {
        String ret = ssidString;
        int first = ssidString.indexOf("\"");
        // Takes the text between the first and the last double quote, so characters outside them
        // are dropped too. For example, "a\"b\"c" becomes "b", while "\"Home\"" becomes "Home".
        if (first >= 0 && ssidString.length() >= 2) {
            int last = ssidString.lastIndexOf("\"");
            // With only one quote, lastIndexOf returns the same index as first, and the input is
            // returned unchanged.
            if (last > first) {
                ret = ssidString.substring(first+1,last);
            }
        }
        return ret;
    }
    /**
     * After the quotes are stripped, every character outside [A-Za-z0-9_] becomes "_". For
     * example, "\"My Wi-Fi\"" becomes "My_Wi_Fi".
     */
    public static String SSIDReplaceNonWords(String ssid) {
        String strippedNonWords = "";
        strippedNonWords = cleanConfiguredSsidString(ssid);
        strippedNonWords = strippedNonWords.replaceAll("\\W","_");

        return strippedNonWords;
    }

    // getSSID may return the SSID wrapped in quotes; these are removed.
    public static String GetConnectedSSID() {
        try {
            if  ( null == mWifiManager )
                return "";
            // Returns "" when there is no manager, no connection info or no SSID, and also after
            // any exception.
            WifiInfo wi = mWifiManager.getConnectionInfo();
            if  ( null == wi )
                return "";
            if (null != wi.getSSID())
                return cleanConfiguredSsidString(wi.getSSID());
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils GetConnectedSSID Exception: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Returns true as soon as addNetwork gives an id other than -1. The network is then enabled
     * without disabling the others (false argument) and persisted. The results of enableNetwork
     * and saveConfiguration do not change the return value.
     */
    public static boolean AddNetwork(WifiConfiguration wc) {
        boolean retVal = false;
        try {
            if  ( null == mWifiManager )
                return retVal;

            int netId = mWifiManager.addNetwork(wc);
            if (netId!=-1){
                retVal = true;
                mWifiManager.enableNetwork(netId, false);
                mWifiManager.saveConfiguration();
            }
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils AddNetwork Exception: " + ex.getMessage());
        }
        return retVal;
    }

    /**
     * Every missing piece, whether manager, connection info or BSSID, gives "" rather than null,
     * so callers can pass the result straight to string operations.
     */
    public static String GetConnectedBSSID() {
        try {
            if  ( null == mWifiManager )
                return "";
            WifiInfo wi = mWifiManager.getConnectionInfo();
            if  ( null == wi )
                return "";
            if (null == wi.getBSSID())
                return "";
            return wi.getBSSID();
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils GetConnectedBSSID Exception: " + ex.getMessage());
        }
        return "";
    }


    /**
     * Connected means the current connection info carries a network id other than -1.
     */
    public static boolean IsWiFiConnected() {
        try {
            if  ( null == mWifiManager )
                return false;
            WifiInfo wi = mWifiManager.getConnectionInfo();
            if  ( null == wi )
                return false;
            return (-1 != wi.getNetworkId())?true:false;
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils IsConnected Exception: " + ex.getMessage());
        }
        return false;
    }

    public static boolean IsWiFiEnabled() {
        try {
            if  ( null == mWifiManager )
                return false;
            return mWifiManager.isWifiEnabled();
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils IsWiFiEnabled Exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * A stored timestamp of 0 means this BSSID was never marked. The config timespan is in seconds
     * and is converted to milliseconds. For example, with the default 172800 s, a BSSID marked
     * 1000 s ago gives true and logs "171800s before retesting".
     */
    public static boolean UsesFallback(String bssid) {
        long lastSave = mPrefs.getLong(getFallbackPref(bssid),0);
        if  (   0 != lastSave ) {
            // sp has entry, so check timespan
            long lFallback = mConfParser.itemInt("wispr_connectivity_check_fallback_timespan",172800) * 1000;

            if (System.currentTimeMillis() - lastSave < lFallback) {
                // check if time passed
                MNDLog.i(LOG_TAG, "SmartUtils UsesFallback returning true (" + (lFallback - (System.currentTimeMillis() - lastSave)) / 1000 + "s before retesting)");
                return true;
            }
        }
        return false;
    }

    /**
     * A null BSSID maps to the key "", so every null BSSID shares one fallback entry, both when
     * marked and when checked.
     */
    private static String getFallbackPref(String bssid) {
        if  ( null == bssid ) {
            return "";
        }
        else	{
            // bssid = "00:11:22:33" -> SP_FALLBACK00112233
            return SP_FALLBACK + bssid.replaceAll(":","");
        }
    }

    /**
     * Uses commit rather than apply, so the timestamp is written synchronously and a following
     * UsesFallback call sees it. Requires Initialize to have set mPrefs.
     */
    public static void MarkToUseFallback(String bssid) {
        // write timestamp into SharedPreference
        SharedPreferences.Editor e = mPrefs.edit();
        String sp = getFallbackPref(bssid);
        long time = System.currentTimeMillis();
        e.putLong(sp, time);
        e.commit();
        MNDLog.i(LOG_TAG, "SmartUtils MarkToUseFallback " + sp + "=" + time);
    }

    /**
     * Compares case-sensitively after stripping quotes from both sides, so "\"Home\"" equals
     * "Home" but not "home".
     */
    public static boolean SSIDEquals(String ssid1, String ssid2) {
        String strippedSSID1 = cleanConfiguredSsidString(ssid1);
        String strippedSSID2 = cleanConfiguredSsidString(ssid2);

        return ( strippedSSID1.equals(strippedSSID2))?true:false;
    }

    /**
     * Returns the id of the first configured network whose quote-stripped SSID equals the stripped
     * input. It returns -1 when none matches or the configured list is null. It has no try block
     * and needs mWifiManager from Initialize.
     */
    public static int getNetworkId(String ssid) {
        int networkId = -1;
        String strippedSSID = cleanConfiguredSsidString(ssid);

        List<WifiConfiguration> l = mWifiManager.getConfiguredNetworks();
        if (l != null) {
            for (WifiConfiguration i : l) {
                String strippedConfSSID = cleanConfiguredSsidString(i.SSID);
                if (strippedConfSSID.contentEquals(strippedSSID)) {
                    networkId = i.networkId;
                    MNDLog.d(LOG_TAG, "SmartUtils getNetworkSSID SSID: " + strippedSSID + " is SSID: " + networkId);
                    break;
                }
            }
        }
        if (-1 == networkId)
            MNDLog.d(LOG_TAG, "SmartUtils getNetworkSSID SSID: " + strippedSSID + " not found so returning " + networkId);
        return networkId;
    }

    /**
     * Reverse of getNetworkId: returns the stripped SSID of the first configuration with this id,
     * or "" when none matches or the list is null.
     */
    public static String getNetworkSSID(int networkId) {
        String netSSID = "";

        List<WifiConfiguration> l = mWifiManager.getConfiguredNetworks();
        if (l != null) {
            for (WifiConfiguration i : l) {
                if (networkId == i.networkId) {
                    netSSID = cleanConfiguredSsidString(i.SSID);
                    MNDLog.d(LOG_TAG,"SmartUtils getNetworId SSID: " + netSSID + " is SSID: " + i.networkId);
                    break;
                }
            }
        }
        if (0 == netSSID.length())
            MNDLog.d(LOG_TAG,"SmartUtils getNetworkSSID networkId: " + networkId + " not found so returning \"" + netSSID + "\"");
        return netSSID;
    }

    /**
     * Returns true only when the SSID resolves to an id, removeNetwork succeeds and
     * saveConfiguration succeeds. Each failing stage is logged separately. Only the first
     * configuration with a matching SSID is removed.
     */
    public static boolean forgetNetwork(String ssid) {
        boolean retVal = false;
        try {
            int networkId = getNetworkId(ssid);

            // Remove the network and save the configuration.
            if( networkId != -1 ) {
                retVal = mWifiManager.removeNetwork(networkId);
                if( retVal == true )
                {
                    retVal = mWifiManager.saveConfiguration();
                    if( retVal == true )
                        ;
                    else
                        MNDLog.e(LOG_TAG, "SmartUtils forgetNetwork saveConfiguration failed");
                }
                else
                    MNDLog.e(LOG_TAG, "SmartUtils forgetNetwork removeNetwork failed for network id: " + networkId);
            }
            else
                MNDLog.e(LOG_TAG, "SmartUtils forgetNetwork invalid network id for SSID: " + ssid);
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils forgetNetwork exception: " + ex.getMessage());
        }
        MNDLog.d(LOG_TAG,"SmartUtils forgetNetwork for SSID: " + ssid + " returned " + retVal);
        return retVal;
    }


    /**
     * Picks between inflating a toast directly from mCtx and starting a transparent activity that
     * receives the message and icon type as "message" and "icon" extras.
     */
    public static void ShowToast(final String message, String toastIconType, boolean isUsingWithoutActivity) {
        if (isUsingWithoutActivity)
            ShowToastWithoutActivity(message, toastIconType);
        else
            ShowToast(message, toastIconType);
    }

    /**
     * Layout and view ids are resolved by name at runtime through ResourceMap. The layout is
     * inflated twice: the first copy only supplies the root view passed as parent to the second
     * inflation. Because attachToRoot is false, the second copy gets layout params without being
     * attached.
     */
    private static void ShowToast(final String message, String toastIconType) {
        try {
            MNDLog.d(LOG_TAG,"ShowToast message: " + message + " icon: " + toastIconType);
            LayoutInflater mInflater = LayoutInflater.from(mCtx);
            View myView = mInflater.inflate(ResourceMap.GetID("R.layout.smart_toast_layout"), null);

            View layout = mInflater.inflate(ResourceMap.GetID("R.layout.smart_toast_layout"),
                    (ViewGroup) myView.findViewById(ResourceMap.GetID("R.id.toast_layout_root")), false);

            ImageView image = (ImageView) layout.findViewById(ResourceMap.GetID("R.id.image"));
            // Only the exact string "WIFI" selects the Wi-Fi drawable, and any other value selects
            // the app icon. A null icon type throws here and is logged, so no toast appears.
            if (toastIconType.equals("WIFI")) {
                image.setImageResource(ResourceMap.GetID("R.drawable.wifi"));
            }
            else {
                image.setImageResource(ResourceMap.GetID("R.drawable.smsi_mnd_icon"));
            }
            TextView text = (TextView) layout.findViewById(ResourceMap.GetID("R.id.text"));
            text.setText(message);

            Toast toast = new Toast(mCtx);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils ShowToast exception: " + ex.getMessage());
        }
    }


    /**
     * The flags come from getActivityFlags, so config can override them. The default includes
     * NEW_TASK, which Android requires when starting an activity from a non-Activity context.
     */
    private static void ShowToastWithoutActivity(final String message, String toastIconType) {
        try {
            MNDLog.d(LOG_TAG,"SmartUtils ShowToastWithoutActivity message: " + message + " icon: " + toastIconType);
            Intent toastActivityIntent = new Intent(mCtx, SmartShowToastTransparent.class);
            toastActivityIntent.putExtra("message", message);
            toastActivityIntent.putExtra("icon", toastIconType);
            toastActivityIntent.setFlags(getActivityFlags("SmartShowToastTransparent"));
            UtilityFuncs.StartActivity(mCtx, toastActivityIntent);
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils ShowToastWithoutActivity exception: " + ex.getMessage());
        }
    }

    /**
     * True only when the PowerManager reports the screen on and the keyguard is not restricting
     * input. Any exception gives false.
     */
    public static boolean IsScreenOnAndUnlocked() {
        boolean isScreenOnAndUnlocked = false;
        try {
            final PowerManager pm = (PowerManager) mCtx.getSystemService(Context.POWER_SERVICE);
            if (null != pm) {
                isScreenOnAndUnlocked = pm.isScreenOn();
                if (isScreenOnAndUnlocked) {
                    if (IsScreenLocked())
                        isScreenOnAndUnlocked = false;
                }
            }
        } catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils ScreenReceiver IsScreenOn exception: " + ex.getMessage());
        }
        return isScreenOnAndUnlocked;
    }

    /**
     * An exception is logged and reported as not locked.
     */
    private static boolean IsScreenLocked() {
        boolean isScreenLocked = false;

        try {
            KeyguardManager keyguardManager = (KeyguardManager) mCtx.getSystemService(Context.KEYGUARD_SERVICE);
            if (null != keyguardManager)
                isScreenLocked = keyguardManager.inKeyguardRestrictedInputMode();
        }
        catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils ScreenReceiver IsScreenLocked exception: " + ex.getMessage());
            isScreenLocked = false;
        }
        return isScreenLocked;
    }

    /**
     * Uses the same chunking as the two-argument form, but logs under the caller's tag with
     * strLabel as prefix, and ignores MNDLog.mLogLevel. For example, a 24-character label gives
     * parts of 1024-24-24 = 976 characters.
     */
    public static void logLargeString(String strLogTag, String strLabel, String strLog) {
        try {
            final int maxlengthlimit = 1024;
            if (strLabel.length() + strLog.length() < maxlengthlimit) {
                MNDLog.i(strLogTag, strLabel + " " + strLog);
            } else {
                final int maxpartlength = maxlengthlimit - 24 - strLabel.length();
                final int nParts = (strLog.length() / maxpartlength) + ((strLog.length() % maxpartlength > 0) ? 1 : 0);
                int i = 0;
                for (i = 0; i < nParts - 1; i++) {
                    MNDLog.i(strLogTag, strLabel + " Part " + i + "..." + strLog.substring(i * maxpartlength, (i + 1) * maxpartlength));
                }

                MNDLog.i(strLogTag, strLabel + " Part " + i + "..." + strLog.substring(i * maxpartlength));

            }
        } catch (Exception ex) {
            MNDLog.e(strLogTag, "logLargeString: " + ex.getMessage());
        }
    }

    /**
     * True when either the network or the GPS location provider is enabled. Any exception is
     * logged and gives false.
     */
    public static boolean IsLocationServicesEnabled() {
        boolean bRetVal = false;

        try {
            LocationManager lm = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
            if (lm.isProviderEnabled(lm.NETWORK_PROVIDER) || lm.isProviderEnabled(lm.GPS_PROVIDER))
                bRetVal = true;
        } catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils IsLocationServicesEnabled: " + ex.getMessage());
        }

        MNDLog.i(LOG_TAG, "SmartUtils IsLocationServicesEnabled returning " + bRetVal);

        return bRetVal;
    }

    /**
     * @brief     Binds the current process to the first network of the given type, or to no specific network
     *            when networkType is negative or no such network is found. Only supported on Android >= LOLLIPOP
     * @param networkType
     */
    @SuppressLint("NewApi")
    public static boolean BindProcessToNetwork(int networkType) {
        boolean retVal = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network foundNet = null;
                // Scans the networks in order and keeps the first whose NetworkInfo type equals
                // networkType. Networks with null info are skipped. When the type is negative or
                // nothing matches, foundNet stays null.
                if (networkType >= 0) {
                    Network[] allnet = UtilityFuncs.GetAllNetworks(mCtx);
                    Network curnet = null;
                    NetworkInfo ni = null;
                    for (int i = 0; i < allnet.length; i++) {
                        curnet = allnet[i];
                        ni = UtilityFuncs.GetNetworkInfo(mCtx, curnet);
                        if (ni != null) {
                            if (ni.getType() == networkType) {
                                foundNet = curnet;
                                break;
                            }
                        }
                    }
                }
                // From Marshmallow the per-context bind call is used, and on Lollipop up to
                // Marshmallow the process-wide default-network call is used. The result of that
                // call is returned, while older systems return false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MNDLog.i(LOG_TAG, "[NWD-2200][NWD-1293] SmartUtils bindProcessToNetwork(" + foundNet + ")");
                    retVal = UtilityFuncs.BindProcessToNetwork(mCtx, foundNet);
                } else {
                    MNDLog.i(LOG_TAG, "[NWD-2200][NWD-1293] SmartUtils setProcessDefaultNetwork(" + foundNet + ")");
                    retVal = UtilityFuncs.SetProcessDefaultNetwork(foundNet);
                }
            } else {
                MNDLog.i(LOG_TAG, "[NWD-2200][NWD-1293] SmartUtils BindProcessToNetwork nothing to do due to OS < LOLLIPOP");
            }
        } catch (Exception ex) {
            MNDLog.e(LOG_TAG, "SmartUtils BindProcessToNetwork exception: " + ex.getMessage());
        }

        MNDLog.i(LOG_TAG, "[NWD-2200][NWD-1293] SmartUtils BindProcessToNetwork returning " + retVal);

        return retVal;
    }

    /**
     * @brief     Reports connectivity for network of given type. Only available for Android >= Marshmallow 6.0.
     * @param networkType
     * @param hasConnectivity
     */
    @SuppressLint("NewApi")
    public static void ReportNetworkConnectivity(int networkType, boolean hasConnectivity) {
        // Finds the network with the same first-match scan as BindProcessToNetwork. A null
        // foundNet, from a negative type or no match, is still passed to UtilityFuncs. Below
        // Marshmallow it only logs.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network foundNet = null;
                if (networkType >= 0) {
                    Network[] allnet = UtilityFuncs.GetAllNetworks(mCtx);
                    Network curnet = null;
                    NetworkInfo ni = null;
                    for (int i = 0; i < allnet.length; i++) {
                        curnet = allnet[i];
                        ni = UtilityFuncs.GetNetworkInfo(mCtx, curnet);
                        if (ni != null) {
                            if (ni.getType() == networkType) {
                                foundNet = curnet;
                                break;
                            }
                        }
                    }
                }
        		MNDLog.i(LOG_TAG,"SmartUtils ReportNetworkConnectivity(" + foundNet + "," + hasConnectivity + ")");
        		UtilityFuncs.ReportNetworkConnectivity(mCtx, foundNet, hasConnectivity);
            }		
            else {
        		MNDLog.i(LOG_TAG, "[NWD-2200][NWD-1293] SmartUtils ReportNetworkConnectivity nothing to do due to OS < M");
            }
		} catch ( Exception ex ) {
            MNDLog.e(LOG_TAG, "SmartUtils ReportNetworkConnectivity exception: " + ex.getMessage());
		}		
    }
}
