/*
 * Variant of NotifyTask that keeps its doWork, which builds the JSON-RPC notify payload, but
 * replaces the follow-up step. After a SUCCESS result, nextTask builds a send task for the config
 * plugin's notifications URL with no callback extras, server id 0 and MAX_RETRIES of 10. A missing
 * URL is only logged, and no 503 is reported the way NotifyTask reports one.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.fileUpload.SendTask;
import com.dallenia.p2m.util.Logger;

import java.io.Serializable;
import java.util.List;

/**
 * Alternative notify task: sends the notify items to the notifications URI with retries and
 * without a post-notify callback.
 */
public class NotifyAltTask extends NotifyTask {

    public static final String ACTION = "NotifyAltTaskAction";
    /**
     * Hides NotifyTask.MAX_RETRIES (0); because nextTask here names it unqualified, 10 is the
     * value that reaches the send task.
     */
    protected static final int MAX_RETRIES = 10;

    public NotifyAltTask() {
        super();
    }

    public NotifyAltTask(Intent intent) {
        super(intent);
    }

    /**
     * Starts the notify alternative task.
     *
     * @param context the context.
     * @param items   the items to notify.
     */
    public static void startTask(Context context, List<Item> items) {
        Intent intent = new Intent();
        intent.setAction(NotifyAltTask.ACTION);
        intent.putExtra(EXTRA_ITEMS, (Serializable) items);
        TaskBaseManager.startTask(context, intent);
    }

    /**
     * Returns this class's own action, so the variant is not confused with a plain NotifyTask.
     */
    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    public TaskBase nextTask(TaskResult taskResult) {
        TaskBase result = null;
        // The gate is the task result rather than whether a payload exists; any result other than
        // SUCCESS ends the chain with null.
        if (taskResult.equals(TaskResult.SUCCESS)) {
            String url = getNotificationsUrl();
            if (url == null) {
                Logger.d("P2M_", "NotifyAltTask: no noti url");
            } else {
                // Null extras mean no post-notify callback action is passed, and the fourth
                // argument is server id 0.
                Intent sendIntent = SendTask.getStartIntent(url, mResponseData.getBytes(
                        SecurityHelper.CRYPTO_CHARSET), null, 0, MAX_RETRIES);
                result = TaskFactory.create(mContext, sendIntent);
            }
        }
        return result;
    }
}
