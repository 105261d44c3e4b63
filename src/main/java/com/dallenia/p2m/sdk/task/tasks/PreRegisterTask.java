/*
 * Builds the device registration request and queues it for sending. doWork reads the target URL
 * and server ID from the intent and fills the request with device identity, the client ID and the
 * core's P2M objects. nextTask hands the JSON to SendResultsTask with PostRegisterTask's action as
 * the follow-up, so the server's reply feeds the post-registration step.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.fileUpload.SendResultsTask;
import com.dallenia.p2m.sdk.transport.TransportUtil;
import com.dallenia.p2m.sdk.transport.json.JsonRpcParser;
import com.dallenia.p2m.sdk.transport.json.RegisterRequest;
import com.dallenia.p2m.util.Logger;

/**
 * Task which builds the registration request and hands it to SendResultsTask for sending to the server.
 *
 */
public final class PreRegisterTask extends TaskBase {

   private static final String logTag = "P2M_PreRegisterTask";

   public static final String EXTRA_URL = "REG_EXTRA_URL";
   public static final String ACTION = "PreRegisterTaskAction";
   /**
    * Same string as PreBootstrapTask.EXTRA_SERVER_ID, so the server ID travels through both the
    * bootstrap and registration chains under one key.
    */
   private static final String serverIdExtra = "com.dallenia.p2m.sdk.task.EXTRA_SERVER_ID";

   private Intent intent = null;
   private String registerRequestJson = null;
   private String registrationUrl = null;
   private int serverId;

   public PreRegisterTask() {

   }

   /**
    * Create a task which is executed later on the task queue.
    */
   public PreRegisterTask(Intent intent) {
      this.intent = intent;
   }

   public static Intent getStartIntent(Context context, String postUrl, int serverId) {
      Intent intent = new Intent();
      intent.setAction(ACTION);
      intent.putExtra(EXTRA_URL, postUrl);
      intent.putExtra(serverIdExtra, serverId);
      return intent;
   }

   private boolean isAlreadyRegistered() {
      // registration state is not checked; always reports not registered
      return false;
   }

   @Override
   public TaskResult doWork() {
      if (intent == null) {
         Logger.d(logTag, "mIntent is null");
         return TaskResult.ERROR;
      }

      if (isAlreadyRegistered()) {
         return TaskResult.SUCCESS;
      }

      // The URL is not validated here; whatever the intent carries, including null, becomes the
      // send target in nextTask.
      registrationUrl = intent.getStringExtra(EXTRA_URL);

      Logger.i("ClientID: " + TransportUtil.getClientId(mContext));
      // The request combines manufacturer, model, device name, serial and client ID with the
      // core's current P2M objects, and takes a fresh request ID.
      final RegisterRequest request = new RegisterRequest.Builder().requestId(
            TransportUtil.nextRequestId()).manufacturer(TransportUtil.getDeviceManufacturer())
            .modelNumber(TransportUtil.getDeviceModel())
            .name(TransportUtil.getDeviceName())
            .serialNumber(TransportUtil.getDeviceSerial())
            .clientId(TransportUtil.getClientId(mContext))
            .objects(P2MCore.instance(mContext).getP2MObjects().getObjects()).build();

      JsonRpcParser parser = new JsonRpcParser();
      registerRequestJson = parser.stringify(request);

      Logger.i("regData: " + registerRequestJson);

      // Assertions are usually off at run time, so a missing server ID falls back to 0.
      assert intent.hasExtra(serverIdExtra);
      serverId = intent.getIntExtra(serverIdExtra, 0);
      return TaskResult.SUCCESS;
   }

   @Override
   public TaskBase nextTask(TaskResult result) {
      if (result == TaskResult.SUCCESS) {
         Bundle nextTaskBundle = new Bundle();
         nextTaskBundle.putString("SendResultsTaskAction", PostRegisterTask.ACTION);

         Intent nextIntent = SendResultsTask.getStartIntent(registrationUrl, registerRequestJson,
               nextTaskBundle, serverId);
         // The server ID is also put on the send intent under the shared key, in addition to the
         // argument passed to SendResultsTask.
         nextIntent.putExtra(serverIdExtra, serverId);

         return TaskFactory.create(mContext, nextIntent);
      }
      return null;
   }
}
