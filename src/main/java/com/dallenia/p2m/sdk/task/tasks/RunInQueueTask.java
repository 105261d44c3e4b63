/*
 * Lets the core work through its task queue and asks to run again while the core reports that room
 * may have opened. execute returns RETRY on that signal and SUCCESS otherwise; retrying is left to
 * TaskRetryBase, and no task follows.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.core.TaskRetryBase;
import com.dallenia.p2m.util.Logger;

/**
 * Asks the core to handle the task queue and is retried while the core reports potential free space.
 *
 */
public final class RunInQueueTask extends TaskRetryBase {

   private static final long serialVersionUID = 1L;

   public static final String ACTION = "RunInQueueTaskAction";

   private static final String logTag = "P2M_RunInQueueTask";

   public static void startRunInQueueTask(Context context) {
      Intent intent = new Intent();
      intent.setAction(ACTION);
      TaskBaseManager.startTask(context, intent);
   }

   public static Intent getStartIntent() {
      return new Intent(ACTION);
   }

   @Override
   public boolean isUnique() {
      return true;
   }

   @Override
   public TaskResult execute() {
      Logger.d(logTag, "Execute RunInQueueTask");

      P2MCore instance = P2MCore.instance(mContext);

      // A true return means the core may have room for more queued work, so another round is
      // requested instead of finishing.
      boolean potentialFreeSpace = instance.handleTaskQueue();
      if (potentialFreeSpace) {
         return TaskResult.RETRY;
      }

      return TaskResult.SUCCESS;
   }

   @Override
   public TaskBase nextTask(TaskResult result) {
      return null;
   }
}
