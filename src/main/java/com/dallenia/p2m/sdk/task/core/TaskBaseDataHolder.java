/*
 * Keeps task bookkeeping in one private SharedPreferences file, reached through a lazily built,
 * process-wide instance. Every setter writes with commit, so it blocks until the value is on disk.
 * Strings pass through AesWrapper on the way in and out, while booleans, ints and longs are stored
 * as plain values. The key constants are shared names: TaskRetryBase reads
 * SHOULD_FORCE_TASK_EXECUTION, and the legacy service reads CURRENT_RETRY_TIMEOUT.
 */
package com.dallenia.p2m.sdk.task.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.p2m.sdk.util.AesWrapper;

/**
 * Class encapsulates persistent data manipulating:)
 */
public final class TaskBaseDataHolder {
    private static final String PREFS_NAME = "TaskBaseData";
    private static TaskBaseDataHolder instance;
    private Context context;
    private SharedPreferences preferences;

    public static final String CURRENT_RETRY_COUNT = "RETRY_COUNT";
    public static final String CURRENT_RETRY_TIMEOUT = "RETRY_TIMEOUT";
    public static final String CURRENT_MAX_RETRY = "MAX_RETRY";
    /**
     * When true, TaskRetryBase.prepareTaskRetry clears a pending retry timeout and runs the task
     * instead of returning SKIP.
     */
    public static final String SHOULD_FORCE_TASK_EXECUTION = "SHOULD_FORCE_";
    public static final String POLL_REASON = "POLL_REASON";
    public static final String POLL_STATE = "POLL_STATE";

    /**
     * The first caller's context is kept for the life of the instance, so the ctx passed by later
     * callers is ignored.
     */
    public static TaskBaseDataHolder instance(Context ctx) {
        if (instance == null) {
            instance = new TaskBaseDataHolder(ctx);
        }
        return instance;
    }

    public TaskBaseDataHolder(Context ct) {
        context = ct;
        preferences = context.getSharedPreferences(PREFS_NAME, 0);
    }

    public void clear() {
        preferences.edit().clear().commit();
    }

    /**
     * A missing key gives null from getString, and that null is still handed to decryptValue;
     * whenever decryption yields null, the caller's default is returned instead.
     */
    private String getDecryptedString(String key, String defaultValue) {
        String encryptedValue = preferences.getString(key, null);
        String unencryptedKey = decryptValue(encryptedValue);
        if (unencryptedKey == null) {
            return defaultValue;
        } else {
            return unencryptedKey;
        }
    }

    public boolean setString(String key, String input) {
        return preferences.edit().putString(key, encryptValue(input)).commit();
    }

    private String decryptValue(String encryptedValue) {
        return AesWrapper.getInstance(context).decrypt(encryptedValue);
    }

    private String encryptValue(String input) {
        return AesWrapper.getInstance(context).encrypt(input);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
