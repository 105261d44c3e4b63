/*
 * Background task that reports the device's current network connectivity to the shared server
 * state from P2MCore. A caller queues it with startConnectivityChangedTask, which hands
 * TaskBaseManager an intent carrying ACTION. When the task runs, doWork checks connectivity and
 * passes the result as a boolean, and nextTask returns null, so nothing follows it.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.util.NetworkUtil;

public final class ConnectivityChangedTask extends TaskBase {
    private static final long serialVersionUID = 1L;

    public static final String ACTION = "ConnectivityChangedTaskAction";

    public ConnectivityChangedTask() {
        super();
    }

    /**
     * The intent is not read, so the task carries no data.
     */
    public ConnectivityChangedTask(Intent intent) {
    }

    @Override
    public TaskBase nextTask(TaskResult taskResult) {
        return null;
    }

    public static void startConnectivityChangedTask(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        TaskBaseManager.startTask(context, intent);
    }

    @Override
    public TaskResult doWork() {
        boolean isConnected = NetworkUtil.isNetworkAlive(mContext);
        P2MCore.instance(mContext).getServerState().connectionStateChanged(isConnected);
        return TaskResult.SUCCESS;
    }
}
