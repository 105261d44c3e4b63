/*
 * Background task that tells the shared server state from P2MCore that a notification alarm fired.
 * startNotificationAlarmTask queues it by handing TaskBaseManager an intent carrying ACTION. The
 * task holds no data, doWork always reports SUCCESS, and nextTask returns null, so no further task
 * runs.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.core.TaskResult;

public final class NotificationAlarmTask extends TaskBase {

    public static final String ACTION = "NotificationAlarmTaskAction";

    public NotificationAlarmTask() {
        super();
    }

    public NotificationAlarmTask(Intent intent) {
    }

    @Override
    public TaskBase nextTask(TaskResult taskResult) {
        return null;
    }

    public static void startNotificationAlarmTask(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION);
        TaskBaseManager.startTask(context, intent);
    }

    @Override
    public TaskResult doWork() {
        P2MCore.instance(mContext).getServerState().notificationAlarm();
        return TaskResult.SUCCESS;
    }
}
