package com.dallenia.p2m.sdk.task.core;

import android.content.Context;

import com.dallenia.p2m.util.Logger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public abstract class TaskRetryBase extends TaskBase {
    private static final long serialVersionUID = 1L;
    /**
     * Marks the count as unset; onCreate replaces it only then, so a count already held is kept.
     */
    private static final int MAX_RETRY_UNSET = -100;
    protected static final String MY_LOG = "P2M_TaskRetryBase";

    protected static final int HOUR = 3600; // 60 min * 60 sec
    protected static final int MINUTE = 60; // 60 sec

    private int currentRetryCount = MAX_RETRY_UNSET;
    private long lastRetryTime = 0;
    private int retryTimeout = 0;

    private List<Integer> scheduledRetries = null;

    /**
     * should do the actual work of this kTask
     */
    public abstract TaskResult execute();

    @Override
    public TaskBase onCreate(final Context ctx) {
        if (currentRetryCount == MAX_RETRY_UNSET) {
            // Counts retries left: with the default 1, one RETRY drops it to 0 and schedules a
            // retry; the next gives -1 and ERROR.
            currentRetryCount = getMaxRetryCount();
        }

        return super.onCreate(ctx);
    }

    @Override
    public String toString() {
        return getClass().toString();
    }

    /**
     * Should return the timeout before next retry
     */
    public int getRetryTimeout() {
        return retryTimeout;
    }

    /**
     * Should return the number of retries left
     */
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    /**
     * Should return the maximum retry count
     */
    protected int getMaxRetryCount() {
        return 1;
    }

    @Override
    public TaskResult doWork() {
        TaskResult kTaskRetryResult = prepareTaskRetry();
        if (kTaskRetryResult == TaskResult.SUCCESS) {
            kTaskRetryResult = execute();
            kTaskRetryResult = postExecuteTaskRetry(kTaskRetryResult);
        }

        return kTaskRetryResult;
    }

    /**
     * Check if task need to be executed or should be skipped (implements using TaskRetry
     * functionality)
     */
    protected TaskResult prepareTaskRetry() {
        if (getRetryTimeout() > 0) {
            // decrease retry timeout
            if (lastRetryTime == 0) {
                // Without a stored timestamp elapsed time cannot be measured, so the wait is
                // dropped.
                retryTimeout = 0;
            } else {
                long now = Calendar.getInstance().getTimeInMillis();
                // Elapsed whole seconds are subtracted: a 60 s wait checked 25 s later leaves 35
                // s; the result never goes below 0.
                retryTimeout -= (now - lastRetryTime) / 1000;
                lastRetryTime = now;
                retryTimeout = retryTimeout < 0 ? 0 : retryTimeout;

                Logger.d(MY_LOG, "before execute, retry was scheduled in " + getRetryTimeout() + " second(s), retryCount:" + getCurrentRetryCount());
            }
        }

        if (getRetryTimeout() > 0) {
            // The forced-execution flag clears the wait; the flag itself is not reset here.
            if (TaskBaseDataHolder.instance(mContext).getBoolean(TaskBaseDataHolder.SHOULD_FORCE_TASK_EXECUTION, false)) {
                Logger.d(MY_LOG, "Task should SKIP, but execution is forced!");
                retryTimeout = 0;
            } else {
                Logger.d(MY_LOG, "SKIP this task, task needs to wait " + getRetryTimeout() + " seconds more!");
                // On SKIP, execute and taskDone do not run and the retry count is unchanged.
                return TaskResult.SKIP;
            }
        }

        return TaskResult.SUCCESS;
    }

    /**
     * Called when execute is performed, no matter if something has gone wrong
     * It can be used to handle event when task is done or to cleanup some resources after task is done
     *
     * @param kTaskRetryResult RETRY result means that execute was done but unsuccessfully and will be
     *                         done next time. ERROR means that some error occurs and task can not be redone next time
     */
    protected void taskDone(TaskResult kTaskRetryResult) {
    }

    /**
     * Determines if the task will be retried (based on kTaskRetryResult and available
     * retryCount). The retry timeout is taken from the scheduled retry timeouts, at least 10 seconds.
     */
    protected TaskResult postExecuteTaskRetry(TaskResult kTaskRetryResult) {
        // decide to retry
        if (kTaskRetryResult == TaskResult.RETRY || kTaskRetryResult == TaskResult.FORCE_RETRY) {
            // Only RETRY and FORCE_RETRY use up a retry; every other result passes through
            // unchanged.
            currentRetryCount--;
            if (currentRetryCount < 0) {
                kTaskRetryResult = TaskResult.ERROR;
            } else {
                // calc next retry timeout
                lastRetryTime = Calendar.getInstance().getTimeInMillis();
                retryTimeout = popNextRetryTimeout();
                if (retryTimeout <= 0) {
                    // An unset schedule or a non-positive entry waits 10 seconds.
                    retryTimeout = 10;
                }

                Logger.d(MY_LOG, "after execute, schedule RETRY in " + getRetryTimeout() + " second(s), retryCount:" + getCurrentRetryCount() + ", max retrycount:" + getMaxRetryCount());
            }
        }

        // Called for every result of execute, but never for SKIP.
        taskDone(kTaskRetryResult);
        return kTaskRetryResult;
    }

    /**
     * The last entry is never removed and repeats: [10, 60, 300] gives 10, 60, 300, 300, and so
     * on.
     */
    private synchronized int popNextRetryTimeout() {
        if (scheduledRetries != null) {
            int retry = scheduledRetries.get(0);
            if (scheduledRetries.size() > 1) {
                scheduledRetries.remove(0);
            }
            return retry;
        }

        return 0;
    }

    // sets the retry timeouts only if none are set yet
    public void SetRetryTimeouts(Integer[] timeouts) {
        if (scheduledRetries == null) {
            // Copied into an ArrayList because the fixed-size list from Arrays.asList cannot take
            // remove or add.
            scheduledRetries = new ArrayList<Integer>(Arrays.asList(timeouts));
        }
    }

    // replaces the retry timeouts even if they were already set
    public void ForceRetryTimeouts(Integer[] timeouts) {
        scheduledRetries = new ArrayList<Integer>(Arrays.asList(timeouts));
    }

    // push a timeout in front of the retry timeouts - for special handling in a retry result e.g. no internet connection
    public synchronized void AddToRetryTimeouts(int newTimeout) {
        if (scheduledRetries != null) {
            // Ignored while no schedule is set; the value is used by the next retry.
            scheduledRetries.add(0, newTimeout);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        synchronized (this) {
            // Read back in this order by readExternal; the schedule may be null.
            out.writeInt(currentRetryCount);
            out.writeLong(lastRetryTime);
            out.writeInt(retryTimeout);
            out.writeObject(scheduledRetries);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        currentRetryCount = in.readInt();
        lastRetryTime = in.readLong();
        retryTimeout = in.readInt();
        scheduledRetries = (List<Integer>) in.readObject();
    }
}
