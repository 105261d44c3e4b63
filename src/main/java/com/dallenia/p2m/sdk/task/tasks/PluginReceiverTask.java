/*
 * Task that forwards an intent to each plugin registered for the plugin action carried in that
 * intent. The constructor stores the intent. doWork returns ERROR when there is none; otherwise it
 * calls sendToPlugin, which rewrites the intent's action to the extracted plugin action, asks
 * PluginManager for matching plugins and calls each non-null receiver. An exception thrown by one
 * receiver is logged, and the remaining receivers still run.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.sdk.plugin.framework.PluginManager;
import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.util.Logger;

public class PluginReceiverTask extends TaskBase {

    public static final String ACTION = "PluginReceiverTaskAction";
    private static final String TAG = "P2M_PluginReceiverTask";

    /**
     * Set only by the intent constructor; the no-arg constructor leaves it null, and doWork then
     * returns ERROR.
     */
    private Intent intent = null;

    public PluginReceiverTask() {
        super();
    }

    public PluginReceiverTask(Intent intent) {
        this.intent = intent;
    }

    @Override
    public TaskBase nextTask(TaskResult taskResult) {
        // No follow-up task, whatever the result.
        return null;
    }

    @Override
    public TaskResult doWork() {
        TaskResult result;
        if (intent == null) {
            Logger.d(TAG, "mIntent is null");
            result = TaskResult.ERROR;
        } else {
            sendToPlugin(intent, mContext);
            result = TaskResult.SUCCESS;
        }
        return result;
    }

    public static void sendToPlugin(Intent mIntent, Context mContext) {
        // get the plugin action from the original intent
        String action = ClientApiDbImpl.extractPluginActionStatic(mIntent, "PluginAction");
        // Changes the caller's intent in place, so the new action stays after this method returns.
        mIntent.setAction(action);
        Logger.d(TAG, "mIntent action: " + mIntent.getAction());

        // Plugins are matched on the rewritten action, so an intent whose extracted action matches
        // no plugin reaches no receiver.
        for (AbstractPlugin plugin : PluginManager.instance().getPluginsForReceiverAction(mContext, action)) {
            IGenericReceiver receiver = plugin.getPluginReceiver();
            if (receiver != null) {
                Logger.d(TAG, "call onReceive");
                try {
                    receiver.onReceive(mContext, mIntent);
                } catch (Exception e) {
                    // Catching here keeps one failing plugin from stopping delivery to the rest,
                    // and doWork still reports SUCCESS.
                    Logger.e("Plugin threw exception", e);
                }
            }
        }
    }

}
