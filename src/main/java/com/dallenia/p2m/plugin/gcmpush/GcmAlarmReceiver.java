/*
 * Handles the retry alarm broadcast scheduled by GcmPushPlugin.scheduleRetry. When the plugin is
 * still enabled and the intent carries the retry action, it restarts registration through
 * registerWithGcm, which may in turn schedule the next retry.
 */
package com.dallenia.p2m.plugin.gcmpush;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.util.Logger;

class GcmAlarmReceiver implements IGenericReceiver {
    /**
     * The plugin's registry declares this action and scheduleRetry's broadcast intent carries it;
     * onReceive acts only when they match.
     */
    static final String retryAlarmAction = "com.dallenia.p2m.plugin.gcmpush.intent.action.RETRY_ALARM";

    private static final String LOG_TAG = "P2M_GCM_AR";

    private GcmPushPlugin plugin;

    @Override
    public AbstractPlugin getPlugin() {
        return getGcmPlugin();
    }

    GcmAlarmReceiver(GcmPushPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (plugin.isEnabled() && retryAlarmAction.equals(intent.getAction())) {
            Logger.i(LOG_TAG, "Retrying GCM Register");
            plugin.registerWithGcm(context);
        }
    }

    public GcmPushPlugin getGcmPlugin() {
        return plugin;
    }
}
