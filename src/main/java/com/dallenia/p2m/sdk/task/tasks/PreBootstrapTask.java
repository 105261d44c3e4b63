/*
 * Prepares a bootstrap request for one server and hands it to SendResultsTask. The static starter
 * queues the task with a clear-all-tasks flag, and isResetTask marks it as a reset task. The
 * constructor copies the server ID, an optional replacement URL and an optional certificate out of
 * the intent. doWork looks up that server's security instance, applies any new certificate or URL
 * to it and builds the request JSON. nextTask then sends that JSON to the chosen URL, naming the
 * post-bootstrap action as the follow-up and passing the server ID along.
 */
package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.MalformedJsonException;

import com.dallenia.p2m.sdk.config.PlatformDataHolder;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.security.ISecurityPluginApi;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstance;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.fileUpload.SendResultsTask;
import com.dallenia.p2m.sdk.transport.TransportUtil;
import com.dallenia.p2m.sdk.transport.json.BootstrapRequest;
import com.dallenia.p2m.sdk.transport.json.JsonRpcParser;
import com.dallenia.p2m.util.Logger;

public final class PreBootstrapTask extends TaskBase {

   static final String preBootstrapAction = "com.dallenia.p2m.sdk.task.ACTION_PRE_BOOTSTRAP_TASK";

   /**
    * Both extras are optional: an empty URL keeps the stored one, and an empty or missing
    * certificate leaves the stored certificate unchanged.
    */
   private static final String extraNewBootstrapUrl = "com.dallenia.p2m.sdk.task.EXTRA_NEW_BOOTSTRAP_URL";
   private static final String extraCertificate = "com.dallenia.p2m.sdk.task.EXTRA_CERTIFICATE";

   /**
    * The same string as PreRegisterTask's private server ID key, so the server ID can be read
    * under either constant.
    */
   public static final String EXTRA_SERVER_ID = "com.dallenia.p2m.sdk.task.EXTRA_SERVER_ID";

   private static final String logTag = "P2M_PreBootstrapTask";

   private Intent intent;
   private int serverId;
   private String serverUrl;
   private String newBootstrapUrl;
   private byte[] certificate;
   private String bootstrapRequestJson;

   public PreBootstrapTask() {
   }

   public PreBootstrapTask(Intent intent) {
      if (intent == null) {
         throw new IllegalArgumentException(
               "PreBootstrapTask constructor needs a non-null Intent parameter.");
      }
      this.intent = intent;
      // This check runs only when assertions are enabled; otherwise a missing extra yields server
      // ID 0.
      assert intent.hasExtra(EXTRA_SERVER_ID);
      serverId = intent.getIntExtra(EXTRA_SERVER_ID, 0);
      newBootstrapUrl = intent.getStringExtra(extraNewBootstrapUrl);
      certificate = intent.getByteArrayExtra(extraCertificate);
   }

   public static void startPreBootstrapTask(Context context, int serverId, String newBootstrapUrl, byte[] serverCertificate) {
      Intent intent = new Intent();
      intent.setAction(preBootstrapAction);
      intent.putExtra(EXTRA_SERVER_ID, serverId);
      intent.putExtra(extraNewBootstrapUrl, newBootstrapUrl);
      intent.putExtra(extraCertificate, serverCertificate);
      intent.putExtra("CLEAR_ALL_TASKS_EXTRA", true);
      TaskBaseManager.startTask(context, intent);
   }

   @Override
   public boolean isResetTask() {
      return true;
   }

   @Override
   public TaskResult doWork() {
      // Reached only after the no-argument constructor, since the other constructor rejects a null
      // intent.
      if (intent == null) {
         Logger.e(logTag, "PreBootstrapTask: intent member field is null");
         return TaskResult.ERROR;
      }

      ISecurityPluginApi securityApi = P2MCore.instance(mContext).getUniquePluginAPI(
            ISecurityPluginApi.class);

      if (securityApi == null) {
         Logger.e(logTag, "Could not get security plugin API. Is SDK properly initialized?");
         return TaskResult.ERROR;
      }

      // The instance found for this server ID supplies the instance ID used as the key for the
      // certificate and URL updates below.
      SecurityInstance instance = securityApi.findInstanceByServerId(serverId);
      if (instance == null) {
         Logger.e(logTag, "Security instance for server ID " + serverId + " not found");
         return TaskResult.ERROR;
      }

      long instanceId = instance.getInstanceId();

      // A zero-length array is treated like no certificate, so an empty extra cannot replace the
      // stored one.
      if ((certificate != null) && (certificate.length > 0)) {
         securityApi.updateServerCertificate(instanceId, certificate);
      }

      // serverUrl is where nextTask sends the request. A new URL is written to the security
      // instance and saved as the bootstrap URL before anything is sent, so it stays stored even
      // if sending later fails.
      if (TextUtils.isEmpty(newBootstrapUrl)) {
         serverUrl = instance.getServerUrl();
      } else {
         serverUrl = newBootstrapUrl;
         securityApi.updateServerUrl(instanceId, newBootstrapUrl);
         PlatformDataHolder.getInstance(mContext).saveBootstrapURL(newBootstrapUrl);
      }

      // Each request gets a fresh request ID, and the client ID identifies this device to the
      // server.
      final BootstrapRequest request = new BootstrapRequest(TransportUtil.nextRequestId(),
            TransportUtil.getClientId(mContext));

      JsonRpcParser parser = new JsonRpcParser();
      try {
         bootstrapRequestJson = parser.stringify(request);
      } catch (MalformedJsonException e) {
         Logger.e(logTag, e);
         return TaskResult.ERROR;
      }

      // serverUrl and bootstrapRequestJson are both set only on this path, and nextTask uses them
      // only after SUCCESS.
      return TaskResult.SUCCESS;
   }

   @Override
   public TaskBase nextTask(TaskResult result) {
      if (result == TaskResult.SUCCESS) {
         Bundle nextTaskBundle = new Bundle();
         nextTaskBundle.putString("SendResultsTaskAction", "com.dallenia.p2m.sdk.task.ACTION_POST_BOOTSTRAP_TASK");

         // The JSON is passed as bytes encoded with the shared crypto charset; the server ID is
         // given both as a SendResultsTask argument and as an extra on the resulting intent.
         Intent nextIntent = SendResultsTask.getStartIntent(serverUrl,
               bootstrapRequestJson.getBytes(SecurityHelper.CRYPTO_CHARSET),
               nextTaskBundle, serverId);
         nextIntent.putExtra(EXTRA_SERVER_ID, serverId);

         return TaskFactory.create(mContext, nextIntent);
      }
      return null;
   }
}
