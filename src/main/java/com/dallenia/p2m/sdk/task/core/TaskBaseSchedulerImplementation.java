/*
 * JobService backend used from Android N. A static TaskBaseManager is built on the first onCreate
 * once P2M is enabled and initialized, and later instances only rebind it to themselves. Each
 * started job is forwarded to startCommand with its job id as the start id. Only the first job is
 * held open, until allWorkFinished calls jobFinished.
 */
package com.dallenia.p2m.sdk.task.core;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.plugin.StaticPluginInit;
import com.dallenia.p2m.util.Logger;

@TargetApi(Build.VERSION_CODES.N)
public class TaskBaseSchedulerImplementation extends JobService implements TaskBaseHandler.ServiceImplementation {
    private static final String TAG = "P2M_TASK_BASE_JOB";
    /**
     * Static, so it outlives service instances in the process; it stays null while P2M is disabled
     * or uninitialized at onCreate, and then onStartJob refuses every job.
     */
    private static TaskBaseManager taskManager = null;
    private JobParameters runningJob = null;
    /**
     * Guards runningJob so that claiming a job in onStartJob and finishing it in allWorkFinished
     * cannot interleave.
     */
    private final Object lock = new Object();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate()");
        super.onCreate();

        if (P2MSDK.isP2MDisabled(this)) {
            Logger.d(TAG, "OnCreate: P2M is disabled, ignore received intent");
        } else if (!StaticPluginInit.isInitialized()) {
            Logger.d(TAG, "onCreate: P2M is not initialized, ignore received intent");
        } else if (taskManager == null) {
            taskManager = new TaskBaseManager(this);
            taskManager.initializeModule();
        } else {
            taskManager.setServiceImplementation(this);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.d(TAG, "onStartJob(), jobID = " + jobParameters.getJobId());

        if (taskManager == null) {
            Logger.e(TAG, "Cannot run task " + jobParameters.getJobId() + ", kTaskBaseManager not initialized!");
            return false;
        }

        synchronized (lock) {
            // Every job is forwarded to the manager, but only one claimed while none is held
            // returns true and stays open; the rest return false, which tells the system that job
            // is already finished.
            int startId = jobParameters.getJobId();
            taskManager.startCommand(new Intent(), startId);
            if (runningJob == null) {
                runningJob = jobParameters;
                Logger.d(TAG, "onStartJob end");
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "onStopJob: jobid = " + jobParameters.getJobId());
        taskManager.stopCurrentJob();
        // Returning true asks JobScheduler to reschedule the stopped job.
        return true;
    }

    @Override
    public boolean isAlarmActive() {
        // Always reported as active in this backend, where retries are scheduled as jobs rather
        // than alarms.
        return true;
    }

    @Override
    public void allWorkFinished(int startId) {
        synchronized (lock) {
            Logger.d(TAG, "allWorkFinished()");
            if (runningJob != null) {
                Logger.d(TAG, "jobFinished()");
                jobFinished(runningJob, false);
                runningJob = null;
            }
        }
    }

    @Override
    public Context getServiceContext() {
        return this;
    }

    @Override
    public void scheduleRetry(int delayInSeconds, long absoluteTimeInMilliseconds) {
        // Only the relative delay is used: for example, 30 seconds becomes a 30000 ms minimum
        // latency, and the absolute time is ignored.
        long delayInMilliseconds = delayInSeconds * 1_000;
        TaskJobScheduler.scheduleRetryJob(this, delayInMilliseconds);
    }
}
