/*
 * Runs the commands carried in a server's registration response, then reports the outcome and
 * picks what runs next. doWork parses the response string stored in the intent, executes its
 * commands through P2MJsonExecutor, keeps the serialized results in executionResult and tells the
 * core the registration was handled. Once an intent is present, a broadcast reports the success
 * flag on every path. nextTask reads that shared executionResult: non-empty results go to
 * SendResultsTask toward the operations URL with polling named as the follow-up; otherwise a
 * PollTask starts directly.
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
import com.dallenia.p2m.sdk.transport.json.RegisterResponse;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.util.Logger;

import java.util.List;

/**
 * Task which is created after a registration to the server has happened. After registration is done, various notifications,
 * commands and operations might have been received from the server. This task executes those offline.
 *
 */
public final class PostRegisterTask extends TaskBase {

   private static final String logTag = "P2M_PostRegisterTask";

   static final String postUrlExtra = "EXTRA_POST_URL";
   public static final String EXTRA_RESPONSE = "EXTRA_RESPONSE";
   /**
    * The intent must already carry this flag as true for doWork to proceed; each failure branch
    * overwrites it with false so the callback broadcast reports the failure.
    */
   public static final String EXTRA_REGISTERED_SUCCESSFULLY = "EXTRA_REGISTERED_SUCCESSFULLY";
   public static final String ACTION = "PostRegisterTaskAction";
   public static final String ACTION_REGISTRATION_SUCCESS_CALLBACK = "ACTION_REGISTRATION_SUCCESS_CALLBACK";

   private Intent intent = null;
   private String executionResult = null;

   public PostRegisterTask() {

   }

   /**
    * Create a task which is executed later on the task queue.
    */
   public PostRegisterTask(Intent intent) {
      this.intent = intent;
   }

   /**
    * Only the response is stored here; doWork proceeds only if EXTRA_REGISTERED_SUCCESSFULLY is
    * also set to true on the intent before the task runs.
    */
   public static Intent getStartIntent(String response) {
      Intent intent = new Intent(ACTION);
      intent.putExtra(EXTRA_RESPONSE, response);
      return intent;
   }

   @Override
   public TaskResult doWork() {
      // Returns before the try block, so no callback broadcast is sent when there is no intent.
      if (intent == null) {
         Logger.d(logTag, "mIntent is null");
         return TaskResult.ERROR;
      }
      try {
         if (!intent.getBooleanExtra(EXTRA_REGISTERED_SUCCESSFULLY, false)) {
            intent.putExtra(EXTRA_REGISTERED_SUCCESSFULLY, false);
            return TaskResult.ERROR;
         }
         final String jsonString = intent.getStringExtra(EXTRA_RESPONSE);
         if (TextUtils.isEmpty(jsonString)) {
            intent.putExtra(EXTRA_REGISTERED_SUCCESSFULLY, false);
            return TaskResult.ERROR;
         }
         JsonRpcParser parser = new JsonRpcParser();
         RegisterResponse response = parser.parseRegisterResponse(jsonString);

         Logger.d("PostRegister_", response.getStatusAsString());

         // The results are kept for nextTask, which chooses between sending them and polling;
         // handleRegister runs only after execution finished without throwing.
         executionResult = parser.stringify(new P2MJsonExecutor(mContext).executeJson(response.getCommands()));
         P2MCore.instance(mContext).handleRegister();
         return TaskResult.SUCCESS;

      } catch (Exception e) {
         // in case of error, the callback broadcast carries the error flag
         intent.putExtra(EXTRA_REGISTERED_SUCCESSFULLY, false);
         return TaskResult.ERROR;
      } finally {
         // Placed in finally so the broadcast follows every outcome inside the try, including
         // exceptions; by then the flag is either the true value present at entry or the false
         // written by a failure branch.
         sendRegistrationCallback();
      }
   }

   private void sendRegistrationCallback() {
      Intent registrationIntent = new Intent(ACTION_REGISTRATION_SUCCESS_CALLBACK);
      registrationIntent.putExtra(EXTRA_REGISTERED_SUCCESSFULLY, intent.getBooleanExtra(EXTRA_REGISTERED_SUCCESSFULLY, true));
      mContext.sendBroadcast(registrationIntent);
   }

   @SuppressWarnings("unchecked")
   @Override
   public TaskBase nextTask(TaskResult result) {

      if (result == TaskResult.SUCCESS) {

         // Outstanding notifications are stored in an encrypted file; a non-empty list is handed
         // to NotifyAltTask.
         List outstandingNotes = (List) AesWrapper.decryptAndDeserializeObjectFromFile(
               mContext, "p2m_notifications_outstanding.enc");

         if ((outstandingNotes != null) && (outstandingNotes.size() > 0)) {
            NotifyAltTask.startTask(mContext, outstandingNotes);
         }

         // Writing null clears the stored list right after it is read, so the same notifications
         // are not started again after a later registration.
         AesWrapper.encryptAndSerializeObjectToFile(mContext, null, "p2m_notifications_outstanding.enc");

         Intent nextIntent;
         if (!TextUtils.isEmpty(executionResult)) {
            Bundle nextTaskBundle = new Bundle();
            // The bundle carries the polling action under the SendResultsTaskAction key, so
            // polling is named as the step after the results are sent.
            nextTaskBundle.putString("SendResultsTaskAction", "com.dallenia.p2m.PollTask");

            IConfigPluginApi configPluginApi = P2MCore.instance(mContext).getUniquePluginAPI(
                  IConfigPluginApi.class);

            // Without the config plugin there is no operations URL, so the chain stops here and
            // the execution results are not sent.
            if (configPluginApi == null) {
               Logger.e(logTag, "PostRegisterTask: configPluginApi is null");
               return null;
            }

            nextIntent = SendResultsTask.getStartIntent(configPluginApi.getOperationsUrl(),
                  executionResult, nextTaskBundle, 0);
         } else {
            // With no results to report, the chain goes straight to polling.
            nextIntent = PollTask.getStartIntent(null, 0);
         }

         return TaskFactory.create(mContext, nextIntent);
      }
      return null;
   }

}
