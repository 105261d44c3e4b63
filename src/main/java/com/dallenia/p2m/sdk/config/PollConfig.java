/*
 * Holds two polling settings, whether polling is on and the interval in seconds, loaded from the
 * shared preferences file when constructed. Setters commit synchronously, update the in-memory
 * copy only if the commit succeeds, and then restart the poll task. The restart gets the poll URL
 * from the config plugin API registered with P2MCore and passes the current values in an intent.
 * Reset methods remove the stored key and restore the default without restarting the task. Each
 * instance holds its own copy, so two PollConfig objects can disagree after one changes a value.
 */
package com.dallenia.p2m.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.config.IConfigPluginApi;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.tasks.PollTask;
import com.dallenia.p2m.util.Logger;

public final class PollConfig {

    public static final String MyLog = "P2M_PollConfig";

    public static class Keys {
        public static final String PollEnabled = "PollConfig_pollEnabled";
        public static final String PollTimeout = "PollConfig_pollTimeout";
    }

    private static class Defaults {
        public static final boolean defaultPollEnabled = true;
        /**
         * 86400 seconds is 24 × 60 × 60, one day.
         */
        public static final int defaultPollTimeout = 86400; // 24h
    }

    private final SharedPreferences preferences;
    private final Context context;

    public PollConfig(Context ctx) {
        this.context = ctx;
        preferences = context.getSharedPreferences("smsi_p2m_preferences", Context.MODE_PRIVATE);
        pollEnabled = preferences.getBoolean(Keys.PollEnabled, Defaults.defaultPollEnabled);
        // Keys that are absent fall back to the defaults.
        pollTimeout = preferences.getInt(Keys.PollTimeout, Defaults.defaultPollTimeout);
    }

    /**
     * Field initializers run before the constructor body even though they are declared after it,
     * so the values read from preferences overwrite these defaults.
     */
    private boolean pollEnabled = Defaults.defaultPollEnabled;
    private int pollTimeout = Defaults.defaultPollTimeout;


    public boolean isPollEnabled() {
        return pollEnabled;
    }

    public int pollTimeout() {
        return pollTimeout;
    }

    public boolean setPollEnabled(boolean newValue) {
        // An unchanged value returns true without touching storage or restarting the task.
        if (pollEnabled == newValue) {
            return true;
        }
        boolean data = preferences.edit().putBoolean(Keys.PollEnabled, newValue).commit();
        if (data) {
            pollEnabled = newValue;
            Logger.d(MyLog, "New poll state: " + (newValue ? "enabled" : "disabled"));
            // The task is restarted on both enabling and disabling, so a disable reaches the task
            // as pollEnabled false.
            restartPollTask();
        }
        return data;
    }

    /**
     * Restores the default but does not restart the task, so a running task keeps its old state
     * until the next setter call.
     */
    public void resetPollEnabled() {
        if (preferences.edit().remove(Keys.PollEnabled).commit()) {
            pollEnabled = Defaults.defaultPollEnabled;
        } else {
            Logger.e(MyLog, "Could not reset Poll enabled");
        }
    }

    /**
     * @param newValue to set, in seconds. Must be positive number.
     */
    public boolean setPollTimeout(int newValue) {
        // Zero and negative values are rejected before any comparison or write; for example,
        // setPollTimeout(0) throws.
        if (newValue < 1) {
            throw new IllegalArgumentException("Invalid timeout: " + newValue
                    + ". Must be positive number.");
        }
        if (pollTimeout == newValue) {
            return true;
        }

        boolean data = preferences.edit().putInt(Keys.PollTimeout, newValue).commit();
        if (data) {
            pollTimeout = newValue;
            Logger.d(MyLog, "New poll timeout: " + newValue + " seconds");
            // A timeout change restarts the task only while polling is enabled. A disabled poller
            // receives the new timeout when it is next enabled, because restartPollTask reads the
            // current fields.
            if (pollEnabled) {
                restartPollTask();
            }
        }
        return data;
    }

    public void resetPollTimeout() {
        if (preferences.edit().remove(Keys.PollTimeout).commit()) {
            pollTimeout = Defaults.defaultPollTimeout;
        } else {
            Logger.e(MyLog, "Could not reset Poll timeout");
        }
    }

    /**
     * getUniquePluginAPI throws IllegalArgumentException when more than one IConfigPluginApi is
     * registered, and that exception leaves through the calling setter after the value is already
     * committed.
     */
    private void restartPollTask() {
        IConfigPluginApi securityPluginApi = P2MCore
                .instance(context).getUniquePluginAPI(IConfigPluginApi.class);
        if (securityPluginApi == null) {
            Logger.e(MyLog, "securityPluginApi is null");
        } else {
            Intent intent = PollTask
                    .getIdleIntent(securityPluginApi.getPollUrl(), pollEnabled, pollTimeout);
            TaskBaseManager.startTask(context, intent);
        }
    }
}
