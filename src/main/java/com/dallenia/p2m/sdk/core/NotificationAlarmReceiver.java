/*
 * Handles every broadcast delivered to it by starting the notification alarm task with the given
 * context, without examining the intent.
 */
package com.dallenia.p2m.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.task.tasks.NotificationAlarmTask;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationAlarmTask.startNotificationAlarmTask(context);

    }
}
