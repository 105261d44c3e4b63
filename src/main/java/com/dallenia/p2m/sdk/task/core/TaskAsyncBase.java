package com.dallenia.p2m.sdk.task.core;

import com.dallenia.p2m.util.Logger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * ASYNC marks a run whose final result runAsync has not yet stored.
 */
public abstract class TaskAsyncBase extends TaskRetryBase implements CancellationCheck {
    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = "P2M_TaskAsyncBase";
    private static int idCounter = 1;
    private CancellationCheck cancelCheck = null;
    private TaskResult kTaskResult = TaskResult.ASYNC;
    private long jobId = DEFAULT_ID;
    /**
     * Method to do the actual work of this kTask. Make sure that this method is thread safe!
     */
    public abstract void doSyncWork();

    /**
     * This method provides a way to check if this kTask was canceled. It should only be called from within `doSyncWork`
     * @return true if kTask is canceled and should probably return of `doSyncWork` asap without any final result, otherwise false
     */
    @Override
    public boolean isJobCanceled() {
        return cancelCheck != null && cancelCheck.isJobCanceled();
    }

    @Override
    public long id() {
        return jobId;
    }

    @Override
    public TaskResult doWork() {
        TaskResult taskRetryResult = kTaskResult;
        // After RETRY or SKIP the wait is re-evaluated; SUCCESS becomes ASYNC, since runAsync
        // gives the final result.
        if (kTaskResult == TaskResult.RETRY || kTaskResult == TaskResult.SKIP) {
            taskRetryResult = prepareTaskRetry();
            Logger.d(LOG_TAG, "prepareTaskRetryResult: " + taskRetryResult);
            if (taskRetryResult == TaskResult.SUCCESS) {
                taskRetryResult = TaskResult.ASYNC;
            }
            synchronized (this) {
                kTaskResult = taskRetryResult;
            }
        }

        // Starts doSyncWork on the first run, or again once the manager no longer reports this id
        // as active.
        if (jobId == DEFAULT_ID || !TaskBaseManager.isAsyncTaskActive(jobId)) {
            if (jobId == DEFAULT_ID) {
                jobId = nextJobId();
            }
            doSyncWork();
        }

        synchronized (this) {
            return kTaskResult;
        }
    }

    public void setCheckIfJobIsCanceled(CancellationCheck cancelCheck) {
        this.cancelCheck = cancelCheck;
    }

    public void runAsync() {
        // Runs prepare, execute and retry handling; an ASYNC still left afterwards becomes ERROR.
        TaskResult taskRetryResult = super.doWork();

        synchronized (this) {
            kTaskResult = taskRetryResult;
            if (kTaskResult == TaskResult.ASYNC) {
                kTaskResult = TaskResult.ERROR;
            }
        }
    }

    private long nextJobId() {
        // Wall clock plus a static counter: 1,700,000,000,000 ms with counter 3 gives
        // 1,700,000,000,003.
        return System.currentTimeMillis() + idCounter++;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        synchronized (this) {
            out.writeLong(jobId);
            // Stored by constant name and read back in the same order in readExternal.
            out.writeObject(kTaskResult.name());
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        jobId = in.readLong();
        kTaskResult = TaskResult.valueOf((String) in.readObject());
    }
}
