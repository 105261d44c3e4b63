/*
 * Outcomes a task's doWork reports, deciding retry, skip or completion handling.
 */
package com.dallenia.p2m.sdk.task.core;

public enum TaskResult {
    SUCCESS,
    ERROR,
    SKIP,
    RETRY,
    REPEAT_ONCE,
    ASYNC,
    RETRY_ALL,
    CLEAR_ALL,
    FORCE_RETRY
}
