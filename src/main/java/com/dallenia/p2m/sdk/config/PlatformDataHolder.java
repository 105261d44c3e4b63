/*
 * Keeps three string settings (app id, app version and bootstrap URL) in memory and persists them
 * in a private SharedPreferences file. A single instance is created lazily for the process. Each
 * getter reads from preferences only while its cached field is null. Each saver writes
 * synchronously with commit, and only when the new value differs from the cached one.
 */
package com.dallenia.p2m.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores platform data like url and application Id.
 */

public class PlatformDataHolder {

    private final static String applicationNameKey = PlatformDataHolder.class.getName() + ".PREF_APPLICATION_NAME";
    private static final String appIdKey = PlatformDataHolder.class.getName() + ".PREF_APP_ID";
    private static final String appVersionKey = PlatformDataHolder.class.getName() + ".PREF_APP_VERSION";
    /**
     * Keys are prefixed with the class name so they stay apart from other entries in the same
     * preferences file, such as the "PollConfig_" keys.
     */
    private static final String bootstrapUrlKey = PlatformDataHolder.class.getName() + ".PREF_BOOTSTRAP_URL";
    private final SharedPreferences preferences;
    private String bootstrapUrl;
    private String appVersion;
    private String appId;
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile PlatformDataHolder instance = null;

    private PlatformDataHolder(Context ctx) {
        // PollConfig opens this same file name, so both classes store their values in one
        // preferences file.
        preferences = ctx.getSharedPreferences("smsi_p2m_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The context is used only on the first call; later calls ignore their argument and return the
     * existing instance.
     */
    public static PlatformDataHolder getInstance(Context ctx) {
        if (instance == null) {
            synchronized (PlatformDataHolder.class) {
                if (instance == null) {
                    instance = new PlatformDataHolder(ctx);
                }
            }
        }
        return instance;
    }

/** Save App id  */
    public void saveAppId(String appIdPar) {
        // The comparison is against the in-memory copy only, so a value is written even if it
        // equals the stored one whenever the field is still null. A null argument against a
        // non-null cache also counts as a change.
        if (appId == null || !appId.equals(appIdPar)) {
              // commit writes synchronously before the cache is updated, so a later getter in
              // another process run reads the same value.
              preferences.edit().putString(appIdKey, appIdPar).commit();
              appId = appIdPar;
        }
    }
 /** Get stored App id */
    public String getAppId() {
        if (appId != null) {
            return appId;
        } else {
            // A missing key yields null and leaves the field null, so the next call reads
            // preferences again.
            appId = preferences.getString(appIdKey, null);
            return appId;
        }
    }

    /** Save app version */
    public void saveAppVersion(String versionPar) {
        if (appVersion == null || !appVersion.equals(versionPar)) {
             preferences.edit().putString(appVersionKey, versionPar).commit();
             appVersion= versionPar;
        }
    }

    /** Get saved app version */
    public String getAppVersion() {
        if (appVersion != null) {
            return appVersion;
        } else {
            appVersion = preferences.getString(appVersionKey, null);
            return appVersion;
        }
    }

    /** Save bootstrap url */
    public void saveBootstrapURL(String urlPar) {
        if (bootstrapUrl == null || !bootstrapUrl.equals(urlPar)) {
             preferences.edit().putString(bootstrapUrlKey, urlPar).commit();
             bootstrapUrl = urlPar;
        }
    }
    /** Get saved bootstrap url */
    public String getBootstrapURL(){
        if (bootstrapUrl != null) {
            return bootstrapUrl;
        } else {
            bootstrapUrl = preferences.getString(bootstrapUrlKey, null);
            return bootstrapUrl;
        }
    }

}
