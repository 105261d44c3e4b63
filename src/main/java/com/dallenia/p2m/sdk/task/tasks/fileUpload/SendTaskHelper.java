/*
 * Posts a byte payload over HTTP POST and maps the outcome to a TaskResult, wrapped in SendResult
 * together with the response body, status code and commandsAvailable header flag. The payload can
 * be encrypted and the reply decrypted with a SecurityHelper. createNextTask takes such a result
 * and response, reads an action string from the task's Bundle and builds the follow-up task
 * through TaskFactory. writeBundle and readBundle turn a Bundle into a Map of Serializable values
 * and back, so task data can pass through Java object streams.
 */
package com.dallenia.p2m.sdk.task.tasks.fileUpload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.PollTask;
import com.dallenia.p2m.sdk.task.tasks.PostBootstrapTask;
import com.dallenia.p2m.sdk.task.tasks.PostNotifyTask;
import com.dallenia.p2m.sdk.task.tasks.PostRegisterTask;
import com.dallenia.p2m.sdk.task.tasks.RequestExecTask;
import com.dallenia.p2m.sdk.task.tasks.SecurityHelper;
import com.dallenia.p2m.sdk.task.tasks.TaskFactory;
import com.dallenia.p2m.sdk.util.NetworkUtil;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SendTaskHelper {

    private static final String logTag = "P2M_SendTaskHelper";
    public static final String EXTRA_POST_URL = "EXTRA_POST_URL";

    /**
     * Result of sendReport; its fields are package-private, and statusCode stays -1 whenever no
     * HTTP response code was read.
     */
    public static class SendResult{
        String responseBody = null;
        TaskResult result = TaskResult.ERROR;
        int statusCode = -1;
        boolean moreCommandsAvailable = false;

        SendResult(TaskResult result, String responseBody, int statusCode){
            this.responseBody = responseBody;
            this.result = result;
            this.statusCode = statusCode;
        }

        public SendResult(TaskResult result, String responseBody, int statusCode, boolean moreCommandsAvailable) {
            this(result, responseBody, statusCode);
            this.moreCommandsAvailable = moreCommandsAvailable;
        }
    }

    /**
     * Returns ERROR with status -1 before any connection is opened when data is empty or the
     * certificate check failed. numberOfretires only matters for an IOException while the network
     * is down: above zero it gives RETRY, at zero ERROR.
     */
    static SendResult sendReport(SecurityHelper.CertificateCheckResult certificateCheckResult, int sendRawData,HashMap<String,String> headers, Context context, int numberOfretires, byte[] data, String urlAddress, SecurityHelper securityHelper) {

        if(data.length==0){
            Logger.e(logTag, "Cannot send empty output data");
            return new SendResult(TaskResult.ERROR, null, -1);
        }

        TaskResult res = TaskResult.ERROR;
        HttpURLConnection urlConnection = null;
        int status = -1;
        byte[] encryptedData = null;
        String responseString = null;
        boolean commandsAvailable = false;

        if (!certificateCheckResult.isOk()) {
            Logger.e(logTag, "SendTask: The certificate verification failed.");
            return new SendResult(TaskResult.ERROR, null, -1);
        }

        try {
            URL url;
            url = new URL(urlAddress);
            // The connection is obtained from the certificate check result, so the request runs
            // over the connection it set up.
            urlConnection = certificateCheckResult.getConnection(url);

            // A chunk length of 0 lets HttpURLConnection pick its default chunk size, and the body
            // is streamed without a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            NetworkUtil.addCommonRequestHeader(urlConnection, context, securityHelper);
            NetworkUtil.addRequestTimeouts(urlConnection);


            // Caller headers are set after the common ones, so for a key set by both the caller's
            // value wins, because setRequestProperty replaces an earlier value.
            if (headers!=null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(urlConnection.getOutputStream());

            // Data is encrypted only when sendRawData is 0. A non-zero value sends the plain
            // bytes, and the reply is decrypted under the same condition.
            if(sendRawData==0&&securityHelper.isEncrypting()){
                encryptedData = securityHelper.encrypt(data);
            }

            // Falls back to the plain bytes when encryption is off or sendRawData is non-zero.
            byte[] dataToBeSend = (encryptedData!=null)?encryptedData:data;

            bufferedOutputStream.write(dataToBeSend);
            // Closing the stream ends the chunked body; getResponseCode below then waits for the
            // server's reply.
            bufferedOutputStream.close();

            status = urlConnection.getResponseCode();
            Logger.d(logTag, "Server returned status code: " + status);

            // Integer division picks the status class: 200 or 204 give 2 and SUCCESS, while 404
            // gives 4 and 500 gives 5, both RETRY.
            switch (status / 100) {
                case 2:
                    res = TaskResult.SUCCESS;
                    break;
                default:
                    res = TaskResult.RETRY;
            }

        } catch (EOFException e) {
            Logger.d(logTag, "Try one more time - EOFException:" + e.toString());
            res = TaskResult.REPEAT_ONCE;

        } catch (IOException e) {
            if(!NetworkUtil.isNetworkAlive(context)) {
                Logger.e(logTag, "Error posting report! No network! " + e.toString());
                if(numberOfretires>0){
                    res = TaskResult.RETRY;
                }else{
                    res = TaskResult.ERROR;
                }
            }else{
                Logger.e(logTag, "Error posting report! " + e.toString());
                res = TaskResult.RETRY;
            }

        } catch (Exception e){
            Logger.e(logTag, "Error! Exception while posting report to the server!" + e.toString());
        } finally {
            try {

                // The body is read only after a 2xx status. commandsAvailable stays false unless
                // the header is present and equals "true" ignoring case, as Boolean.parseBoolean
                // requires.
                if(res == TaskResult.SUCCESS ) {

                    String responseStr = urlConnection.getHeaderField("commandsAvailable");
                    commandsAvailable = Boolean.parseBoolean(responseStr);

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());

                    // Decryption follows the same condition as encryption; an empty or null
                    // encrypted body gives an empty string, not null.
                    if(securityHelper.isEncrypting() && sendRawData == 0){

                        byte[] encryptedResponse = NetworkUtil.readBytesFromStream(bufferedInputStream);
                        if(encryptedResponse!=null && encryptedResponse.length > 0){
                            responseString = securityHelper.decrypt(encryptedResponse);
                        } else {
                            responseString = "";
                        }
                    } else {
                        responseString = NetworkUtil.readStringFromStream(bufferedInputStream);
                    }
                } else {
                    Logger.e(logTag, "Error posting report! Response status: " + status);
                    Logger.w(logTag, "Skip getting response from the server");
                }

            } catch (Exception e) {
                Logger.e(logTag, "Error! Exception occurred while trying to get response: " + e.toString());
            } finally {
                // urlConnection is still null if parsing the URL or getConnection failed, hence
                // the check before disconnect.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return new SendResult(res, responseString, status, commandsAvailable);
    }

    /**
     * A null bundle is written as a null object, which readBundle turns back into null. Each value
     * is read with getSerializable, which gives null for a null or non-Serializable value. Any
     * such key aborts with IOException before anything is written to oo.
     */
    static void writeBundle(Bundle bundle, ObjectOutput oo) throws IOException {
        if (bundle == null) {
            oo.writeObject(null);
        } else {
            Set<String> keys = bundle.keySet();
            Map<String, Serializable> serializableMap = new HashMap<String, Serializable>(keys.size());
            for (String key : keys) {
                Serializable value = bundle.getSerializable(key);
                if (value != null) {
                    serializableMap.put(key, value);
                } else {
                    throw new IOException("Could not serialize null or non-serializable value for key: "
                            + key);
                }
            }
            oo.writeObject(serializableMap);
        }
    }

    /**
     * Reads the single object written by writeBundle and copies each entry into a new Bundle sized
     * to the entry count; a stored null map gives a null Bundle.
     */
    static Bundle readBundle(ObjectInput oi) throws IOException, ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Map<String, Serializable> serializableMap = (Map<String, Serializable>) oi.readObject();
        Bundle bundle;
        if (serializableMap == null) {
            bundle = null;
        } else {
            Set<Map.Entry<String, Serializable>> entrySet = serializableMap.entrySet();
            bundle = new Bundle(entrySet.size());
            for (Map.Entry<String, Serializable> entry : entrySet) {
                bundle.putSerializable(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    /**
     * Picks the follow-up task named under nextTaskActionKey. Only SUCCESS or ERROR results chain
     * a task; RETRY and REPEAT_ONCE return null.
     */
    static TaskBase createNextTask(TaskResult result, Bundle taskData, Context context,
                                   String response, String url, String nextTaskActionKey) {

        // Without task data or with an empty action there is no follow-up task.
        if (taskData == null) {
            return null;
        }

        String potentiallyNextTaskAction = taskData.getString(nextTaskActionKey);
        if (TextUtils.isEmpty(potentiallyNextTaskAction)) {
            return null;

        } else if (result == TaskResult.SUCCESS || result == TaskResult.ERROR) {
            if (potentiallyNextTaskAction
                    .equals("PostNotifyTaskAction")) {

                // The boolean tells PostNotifyTask whether the send succeeded, so an ERROR result
                // still chains a notify task.
                return TaskFactory
                        .create(context, PostNotifyTask.getStartIntent(taskData,
                                (result == TaskResult.SUCCESS), response));
            } else if (potentiallyNextTaskAction
                    .equals("PostRegisterTaskAction")) {
                // The registration flag and the posted url travel as extras on the intent from
                // PostRegisterTask.
                Intent startIntent = PostRegisterTask
                        .getStartIntent(response);
                startIntent.putExtra("EXTRA_REGISTERED_SUCCESSFULLY",
                        (result == TaskResult.SUCCESS));
                startIntent.putExtra(EXTRA_POST_URL, url);
                return TaskFactory.create(context, startIntent);
            } else if (potentiallyNextTaskAction
                    .equals("com.dallenia.p2m.sdk.task.ACTION_POST_BOOTSTRAP_TASK")) {
                return TaskFactory.create(context,
                        PostBootstrapTask.getStartIntent(response));
            } else if (potentiallyNextTaskAction
                    .equals("RequestExecTaskAction")) {
                // Without a response no RequestExecTask is created, and the method falls through
                // to null.
                if (!TextUtils.isEmpty(response)) {
                    return TaskFactory.create(context,
                            RequestExecTask.getStartIntent(response));
                }
            } else if (potentiallyNextTaskAction
                    .equals("com.dallenia.p2m.PollTask")) {
                // The poll URL and timeout come from taskData; Bundle.getInt gives 0 when the
                // timeout key is absent.
                return TaskFactory.create(context,
                        PollTask.getStartIntent(taskData.getString("P2MPollUrl"),
                                taskData.getInt("ExtraPollTimeoutSec")));
            }
        }

        // An action string matching none of the cases above also ends here with null.
        return null;

    }

}
