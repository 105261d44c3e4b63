package com.dallenia.p2m.sdk.task.core;

/**
 * interface provide a way to check if kTask had been cancelled between being queued or running
 */
interface CancellationCheck {
    /**
     * @return true if kTask should be cancelled.
     */
    boolean isJobCanceled();
}
