/*
 * Executes JSON-RPC requests delivered in an intent and sends the results back. processJson checks
 * the intent, the JSON and the operations URL, then runs either one request or an array of
 * requests through P2MJsonExecutor and keeps the serialized results. doWork broadcasts the outcome
 * through PollTask once processJson returns. nextTask queues a SendResultsTask to the operations
 * URL whenever results exist, whatever result it is given.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.core.P2MJsonExecutor;
import com.dallenia.p2m.sdk.plugin.config.IConfigPluginApi;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.fileUpload.SendResultsTask;
import com.dallenia.p2m.sdk.transport.json.JsonRpcParser;
import com.dallenia.p2m.sdk.transport.json.MalformedJsonException;
import com.dallenia.p2m.util.Logger;

public final class RequestExecTask extends TaskBase {

   private static final String logTag = "P2M_RequestExecTask";

   public static final String ACTION = "RequestExecTaskAction";
   public static final String EXTRA_JSON = "EXTRA_JSON";

   private Intent intent = null;
   private String executionResult = null;
   private String operationsUrl = null;

   public RequestExecTask() {
   }

   public RequestExecTask(Intent intent) {
      this.intent = intent;
   }

   public static Intent getStartIntent(String json) {
      Intent intent = new Intent(ACTION);
      intent.putExtra(EXTRA_JSON, json);
      return intent;
   }

   /**
    * The operations URL is fetched before parsing, so requests are executed only when a
    * destination exists; each failing check returns ERROR with executionResult still null.
    */
   private TaskResult processJson() {
      if (intent == null) {
         Logger.d(logTag, "mIntent is null");
         return TaskResult.ERROR;
      }

      String json = intent.getStringExtra(EXTRA_JSON);
      if (TextUtils.isEmpty(json)) {
         Logger.e(logTag, "Json is empty");
         return TaskResult.ERROR;
      }

      operationsUrl = fetchOperationsUrl();
      if (operationsUrl == null) {
         Logger.e(logTag, "Op url is null");
         return TaskResult.ERROR;
      }

      Logger.d(logTag, "Processing JSON: " + json);

      JsonRpcParser parser = new JsonRpcParser();
      P2MJsonExecutor executor = new P2MJsonExecutor(mContext);

      try {
         // A JSON array is parsed into a list of requests and a single object into one request;
         // both go through the same executor and serializer.
         if (parser.isJsonArray(json)) {
            executionResult = parser.stringify(executor.executeJson(parser.parseRequests(json)));
         } else {
            executionResult = parser.stringify(executor.executeJson(parser.parseRequest(json)));
         }

         return TaskResult.SUCCESS;
      } catch (MalformedJsonException e) {
         Logger.e(logTag, "Could not parse JSON-RPC request: " + json);
         Logger.e(logTag, e);
         return TaskResult.ERROR;
      }
   }

   @Override
   public TaskResult doWork() {
      TaskResult result = processJson();

      // report the outcome through PollTask
      PollTask.sendPollFinishedBroadcast(mContext, result.ordinal());
      return result;
   }

   @Override
   public TaskBase nextTask(TaskResult result) {
      // The result argument is not consulted; only a non-empty executionResult, which is set only
      // on the success path, leads to a send.
      if (!TextUtils.isEmpty(executionResult)) {
         Bundle nextTaskBundle = new Bundle();
         // Like the other tasks, the bundle passes an action under the SendResultsTaskAction key;
         // here it is this task's own action.
         nextTaskBundle.putString("SendResultsTaskAction", ACTION);

         Intent nextIntent = SendResultsTask.getStartIntent(operationsUrl, executionResult,
               nextTaskBundle, 0);
         return TaskFactory.create(mContext, nextIntent);
      } else {
         return null;
      }
   }

   private String fetchOperationsUrl() {
      IConfigPluginApi configPluginApi = P2MCore.instance(mContext).getUniquePluginAPI(
            IConfigPluginApi.class);
      if (configPluginApi == null) {
         Logger.e(logTag, "configPluginApi is null");
         return null;
      }

      return configPluginApi.getOperationsUrl();
   }
}
