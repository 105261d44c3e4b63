/*
 * Sends task start and stop requests to one of two backends by platform level: a started Service
 * below Android N, and JobScheduler jobs from N on. ServiceImplementation lists the callbacks that
 * both backend classes implement.
 */
package com.dallenia.p2m.sdk.task.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class TaskBaseHandler {
    private static final boolean useLegacyService = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;

    public interface ServiceImplementation {
        Context getServiceContext();

        void allWorkFinished(int startId);

        void scheduleRetry(int seconds, long timeInMillis);

        boolean isAlarmActive();
    }

    static void startTask(Context context) {
        if (useLegacyService) {
            context.startService(new Intent(context, TaskBaseServiceImplementation.class));
        } else {
            TaskJobScheduler.scheduleJob(context);
        }
    }

    static boolean stopTask(Context context) {
        if (useLegacyService) {
            return context.stopService(new Intent(context, TaskBaseServiceImplementation.class));
        } else {
            // stopService reports whether a running service was stopped, but this branch always
            // reports true.
            return TaskJobScheduler.cancelAllJobs(context);
        }
    }
}
