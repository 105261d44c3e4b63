/*
 * Declares a factory contract that builds a task from an intent.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;

import com.dallenia.p2m.sdk.task.core.TaskBase;

public interface ITaskConstructor {
    public TaskBase createTask(Intent intent);
}
