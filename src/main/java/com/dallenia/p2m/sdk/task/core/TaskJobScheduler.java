/*
 * Builds JobScheduler jobs that target TaskBaseSchedulerImplementation. Immediate jobs use a zero
 * override deadline, and delayed retries use a minimum latency; both require some network
 * connection.
 */
package com.dallenia.p2m.sdk.task.core;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.dallenia.p2m.util.Logger;

@TargetApi(Build.VERSION_CODES.N)
class TaskJobScheduler {
    private static final String TAG = "P2M_JOB_FACTORY";
    /**
     * Incremented on each schedule so every job gets a new id within the process, since
     * JobScheduler replaces a pending job that has the same id.
     */
    private static int jobIdCounter = 0;

    static void scheduleJob(Context context) {
        final ComponentName mServiceComponent = new ComponentName(context, TaskBaseSchedulerImplementation.class);
        final int jobID = ++jobIdCounter;

        JobInfo.Builder builder = new JobInfo.Builder(jobID, mServiceComponent);
        // A zero deadline lets the job run right away even if the network requirement is not yet
        // met.
        builder.setOverrideDeadline(0);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());

        Logger.d(TAG, "scheduleJob(), jobID = " + jobID);
    }

    static void scheduleRetryJob(Context context, long jobDelayInMilliseconds) {
        final ComponentName mServiceComponent = new ComponentName(context, TaskBaseSchedulerImplementation.class);
        final int jobID = ++jobIdCounter;

        JobInfo.Builder builder = new JobInfo.Builder(jobID, mServiceComponent);
        builder.setMinimumLatency(jobDelayInMilliseconds);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());

        Logger.d(TAG, "scheduleRetryJob(), jobID = " + jobID);
    }

    static boolean cancelAllJobs(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // Cancels every job scheduled by this app's package, not only those built here, and always
        // reports true.
        jobScheduler.cancelAll();

        return true;
    }
}
