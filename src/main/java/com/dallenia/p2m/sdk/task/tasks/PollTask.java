package com.dallenia.p2m.sdk.task.tasks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.config.PollConfig;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.config.IConfigPluginApi;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseDataHolder;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.core.TaskRetryBase;
import com.dallenia.p2m.sdk.util.NetworkUtil;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * Task for sending the Poll REST call to the server and retrieving the 
 * poll response
 *
 */
public final class PollTask extends TaskRetryBase
{
    /**
     * Only every second run reaches the poll, because POLL_STATE alternates in the shared data
     * holder. Serializing this task keeps only pollUrl, pollEnabled and retryTimeouts, so a
     * restored task has idle false and no response.
     */
    public static final String MY_LOG = "P2M_PollTask";
    
    private static final String POLL_ENABLED_EXTRA = "ExtraPollEnabled";
    private static final String IDLE_EXTRA = "ExtraIdle";

    public static final String ExtraPollUrl = "P2MPollUrl";

    public static final String ExtraPollTimeoutSec = "ExtraPollTimeoutSec";
    
    public static final String ACTION = "com.dallenia.p2m.PollTask";
    public static final int MaxDownloadRetries = Integer.MAX_VALUE;
    
    public static final String HEADER_COMMANDS_AVAILABLE = "commandsAvailable";

    public static final String ACTION_POLL_FINISHED = "com.dallenia.p2m.POLL_FINISHED";

    private static final long serialVersionUID = 1L;
    
    private String pollUrl = "";
    private String response; 
    private boolean pollEnabled = false;
    private boolean idle = false;
    private boolean moreCommandsAvailable;
    private TaskResult lastResult = TaskResult.ERROR;
    private Integer[] retryTimeouts;
    
    private Integer[] errorRetryTimeouts = new Integer[] {1800}; // Retry after 1800s (30m) when a poll fails

    /**
     * Default constructor
     */
    public PollTask() {
        // The default constructor applies a 600 s reschedule. The intent constructor only stores
        // its timeout.
        retryTimeouts = new Integer[] {600};
        this.SetRetryTimeouts(retryTimeouts); 
    }

    /**
     * Constructor with intent
     * 
     * @param i the start intent
     */
    PollTask(Intent i) {
        retryTimeouts = new Integer[] {600};
        this.pollUrl = i.getStringExtra(ExtraPollUrl);
        this.pollEnabled = i.getBooleanExtra(POLL_ENABLED_EXTRA, false);
        
        // A missing timeout extra gives 0. Whichever value is stored, execute replaces it with the
        // PollConfig timeout before applying it.
        retryTimeouts = new Integer[] {i.getIntExtra(ExtraPollTimeoutSec, 0)};
        this.idle = i.getBooleanExtra(IDLE_EXTRA, false);
    }

    /**
     * Get the intent to start this task
     * @param uri the poll URI
     * @param timeout the poll time in seconds.    
     * @return the intent
     * 
     */
    public static Intent getStartIntent(String uri, int timeout) { 
        Intent intent = new Intent(PollTask.ACTION);
        intent.putExtra(ExtraPollUrl, uri);
        intent.putExtra(POLL_ENABLED_EXTRA, true);
        intent.putExtra(PollTask.ExtraPollTimeoutSec, timeout);
        return intent;       
    }
    
    /**
     * Get the intent that updates the state and timeout of this task without polling
     * @param uri the poll URI
     * @param pollEnabled whether polling is enabled
     * @param timeout the poll time in seconds
     * @return the intent
     */
    public static Intent getIdleIntent(String uri, boolean pollEnabled, int timeout) {
        Intent intent = getStartIntent(uri, timeout);
        // This overrides the enabled flag that getStartIntent always sets to true.
        intent.putExtra(IDLE_EXTRA, true);
        intent.putExtra(POLL_ENABLED_EXTRA, pollEnabled);
        return intent;     
    }
    
    
    @Override
    protected int getMaxRetryCount() {
        // Integer.MAX_VALUE means the retry limit is effectively never reached.
        return MaxDownloadRetries;
    }

    /**
     * Sends the Poll http request to the server and reschedules the task
     * according to the result.
     */
    @Override
    public TaskResult execute() {
        String uri = null;

        // A disabled task ends with SUCCESS and makes no request.
        if (!pollEnabled) {
            Logger.d(MY_LOG, "PollTask stopped");
            return TaskResult.SUCCESS;
        } else {
            boolean pollState = TaskBaseDataHolder.instance(mContext).getBoolean("POLL_STATE", false);

            if (pollState == false) {
                TaskBaseDataHolder.instance(mContext).setBoolean("POLL_STATE", true);

                // The first run only marks the poll state and reschedules; the poll happens on the next run.
                return TaskResult.RETRY_ALL;
            } else {

                // This resets the flag so that the next run again only marks the state.
                TaskBaseDataHolder.instance(mContext).setBoolean("POLL_STATE", false);

                PollConfig pollConfig = new PollConfig(mContext);
                retryTimeouts = new Integer[] {pollConfig.pollTimeout()};
                this.SetRetryTimeouts(retryTimeouts);

                // An idle intent only applies the new timeout and reschedules, without a request.
                // The flag above is already reset.
                if (idle) {
                    Logger.d(MY_LOG, "Poll task updated. State: " + (pollEnabled ? "enabled" : "disabled") +
                        ". Timeout: " + retryTimeouts[0] + " seconds");
                    return TaskResult.RETRY;
                }

                // Without a poll URL from the intent, ask the config plugin
                if (pollUrl != null) {
                    // An empty but non-null pollUrl is used as is. poll() then returns ERROR
                    // without a request.
                    uri = pollUrl;
                } else {
                    IConfigPluginApi configPlugin = P2MCore.instance(mContext).getUniquePluginAPI(IConfigPluginApi.class);
                    if (configPlugin == null) {
                        Logger.d(MY_LOG, "uri and config plugin api are null");
                        return TaskResult.ERROR;
                    }
                    uri = configPlugin.getPollUrl();
                    if (uri == null) {
                        Logger.d(MY_LOG, "uri is null");
                        return TaskResult.ERROR;
                    }
                }
                Logger.d(MY_LOG, "execute PollTask");
                TaskResult result = poll(uri);
                
                if (moreCommandsAvailable) {
                    Logger.d(MY_LOG, "More commands available from server, scheduling poll");
                    // When the server reports more commands, the next poll follows after 1 second
                    // instead of the configured timeout.
                    retryTimeouts = new Integer[] {1};
                }
                
                if (result == TaskResult.SUCCESS)
                {
                    // Send broadcast here as there is no more request exec task to send it later
                    if (TextUtils.isEmpty(response)) {
                        sendPollFinishedBroadcast(mContext, result.ordinal());    
                    }
                    // If RequestExecTask is next then send broadcast there 
                    this.ForceRetryTimeouts(retryTimeouts);
                    // SUCCESS becomes RETRY so the task keeps rescheduling itself. nextTask relies
                    // on lastResult, which poll() left as SUCCESS.
                    result = TaskResult.RETRY;
                } else {
                    sendPollFinishedBroadcast(mContext, result.ordinal());
                    // ERROR keeps the timeouts set earlier. RETRY and CLEAR_ALL are rescheduled
                    // after 1800 s.
                    if (result != TaskResult.ERROR) {
                        this.ForceRetryTimeouts(errorRetryTimeouts);
                    }
                }
                
                return result;
            }
        }
    }
    
    /**
     * Send poll finished broadcast. This method is static so it can be called from
     * other tasks that are responsible for sending the broadcast at different times. 
     * @param context the context used to send the broadcast
     * @param result the result returned by the poll
     */
    static void sendPollFinishedBroadcast(Context context, int result) {
        int reason = TaskBaseDataHolder.instance(context).getInt("POLL_REASON", 0);
        Logger.d(MY_LOG, "Sending POLL_FINISHED broadcast, result: " + result);
        Intent broadcast = new Intent(ACTION_POLL_FINISHED);
        broadcast.putExtra("POLL_REASON", reason);
        broadcast.putExtra("RESULT", result);
        context.sendBroadcast(broadcast);
        // A RETRY result keeps POLL_REASON, so the broadcast after the next attempt reports the
        // same reason.
        if (result != TaskResult.RETRY.ordinal()) {
            // Poll is over, the reason can now be set to unknown
            TaskBaseDataHolder.instance(context).setInt("POLL_REASON", 0);
        }
    }
    
    @Override
    public TaskBase nextTask(TaskResult res) {
        // This checks lastResult instead of res, because execute returns RETRY after a successful
        // poll.
        if (lastResult == TaskResult.SUCCESS) {
            logResponse();
            
            // Pass whatever is in the response to RequestExecTask...
            if (!TextUtils.isEmpty(response)) {
                return TaskFactory.create(mContext, RequestExecTask.getStartIntent(response));
            }
        }
        
        return null;
    }
    
    // Logs the poll response; a large response is logged gzip-compressed in Base64
    private void logResponse() {
        // Above 4096 chars the response is logged gzip-compressed. For example, 10000 bytes
        // compressed to 2000 are logged as "5.0x".
        if (response != null && response.length() > 4096) {
            try {
                byte[] uncompressed = response.getBytes();
                ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
                GZIPOutputStream gzipOutStream = new GZIPOutputStream(byteArrayOutStream);
                gzipOutStream.write(uncompressed);
                gzipOutStream.flush();
                // The gzip trailer is written only on close, so close must come before
                // toByteArray.
                gzipOutStream.close();
                byte[] compressed = byteArrayOutStream.toByteArray();
                Logger.d(MY_LOG, "PollTask response is large(" + response.length() + " chars), logging compressed ("
                    + ((float) uncompressed.length / compressed.length) + "x)response in BASE64 format:");
                // NO_WRAP keeps the Base64 output on one log line.
                String responseBase64 = Base64.encodeToString(compressed, Base64.NO_WRAP);
                Logger.d(MY_LOG, responseBase64);
            } catch (Exception e) {
                Logger.e(MY_LOG, "Failed logging large response", e);
            }
        } else {
            Logger.d(MY_LOG, "PollTask response: " + response);
        }
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    /**
     * Sends the Poll http request to the server and reads the response.
     * @param uri the poll URI
     * @return the result of doing the poll. SUCCESS if the request and response were 
     * successful. RETRY if there was a connection problem.
     */
    private TaskResult poll(String uri) {
        HttpURLConnection urlConnection = null;
        TaskResult result = TaskResult.ERROR;
        // The flag is reset on every poll so that a stale value never shortens the next timeout.
        moreCommandsAvailable = false;

        try {
            Logger.d(MY_LOG, "Poll URI: " + uri);
            if (TextUtils.isEmpty(uri)) {
                return result;
            }
            // Certificate checks and common headers use the first helper. The serial header uses
            // the second one.
            SecurityHelper securityPlugin = new SecurityHelper(mContext, 0);
            SecurityHelper serialHelper = new SecurityHelper(mContext, 0, true);

            SecurityHelper.CertificateCheckResult checkResult = securityPlugin.checkCertificate();
            if (!checkResult.isOk()) {
                Logger.e(MY_LOG, "PollTask: The certificate could not be verified.");
                result = TaskResult.RETRY;
                // lastResult is set here because the early return skips the assignment at the end.
                lastResult = result;
                return result;
            }

            urlConnection = checkResult.getConnection(new URL(uri));

            NetworkUtil.addCommonRequestHeader(urlConnection, mContext, securityPlugin);
            NetworkUtil.addDeviceSerialHeader(urlConnection, serialHelper, mContext);
            NetworkUtil.addRequestTimeouts(urlConnection);
            // HttpURLConnection throws IOException from getInputStream on error statuses. A 401
            // therefore usually reaches handleErrorStream, not the branch below.
            BufferedInputStream isw = new BufferedInputStream(urlConnection.getInputStream());
            int status = urlConnection.getResponseCode();

            // Any status from 200 to 299 counts as success.
            if (status / 100 == 2)
            {
                if (securityPlugin.isEncrypting()) {
                    byte[] responseBytes = NetworkUtil.readBytesFromStream(isw);
                    boolean receivedResponse = responseBytes != null && responseBytes.length > 0;
                    // An empty or missing body becomes "" without being decrypted.
                    response = receivedResponse ? securityPlugin.decrypt(responseBytes) : "";
                } else {
                    response = NetworkUtil.readStringFromStream(isw);
                }

                String commandsAvail = urlConnection.getHeaderField(HEADER_COMMANDS_AVAILABLE);
                // A missing header, or any value other than "true" ignoring case, gives false.
                moreCommandsAvailable = Boolean.parseBoolean(commandsAvail);
                if (TextUtils.isEmpty(response)) {
                    Logger.i(MY_LOG, "PollTask Received an empty response string");
                }
                result = TaskResult.SUCCESS;
            } else if (status == 401) {
                Logger.e(MY_LOG, "SERVER REQUESTED REBOOTSTRAP!");
                P2MSDK.reBootstrap(mContext);
                // CLEAR_ALL follows the rebootstrap request.
                result = TaskResult.CLEAR_ALL;
            } else {
                Logger.e(MY_LOG, "Error getting response! Response status: " + status);
                result = TaskResult.RETRY;
            }
        } catch (IOException e) {
            // Only with a live network is the error stream read, since it may carry a 401.
            if(NetworkUtil.isNetworkAlive(mContext)) {
                Logger.e(MY_LOG, "Error getting response! " + e.toString());
                result = handleErrorStream(urlConnection, TaskResult.RETRY);
            } else {
                Logger.e(MY_LOG, "Error getting response! No network!" + e.toString());
                result = TaskResult.RETRY;
            }
        } catch (IllegalStateException e) {
            Logger.e(MY_LOG, "Illegal state! " + e.toString());
            // ERROR skips the forced 1800 s reschedule in execute.
            result = TaskResult.ERROR;
        } catch (Exception e) {
            Logger.e(MY_LOG, "Error getting response! " + e.toString());
            // The fallback is the result reached so far, normally ERROR.
            result = handleErrorStream(urlConnection, result);
            
        } finally {
            if (urlConnection != null) {
                // This runs on every path, including the early returns.
                urlConnection.disconnect();
            }
        }
        lastResult = result;
        return result;
    }

    private TaskResult handleErrorStream(HttpURLConnection urlConnection, TaskResult defaultReturnValue) {
        TaskResult returnValue = defaultReturnValue;
        // The connection is null when the exception came before it was opened, for example a
        // MalformedURLException from new URL. The default result is then returned.
        if (urlConnection == null) {
            Logger.w(MY_LOG, "URL connection is null");
            returnValue = defaultReturnValue;
            return returnValue;
        }
        
        try {
            InputStream errorStream = urlConnection.getErrorStream();
            int responseCode = urlConnection.getResponseCode();
            String error = NetworkUtil.readStringFromStream(errorStream);
            Logger.e("response status: " + responseCode + ", error: " + error);

            // Only a 401 changes the result. Any other status keeps the default.
            if (responseCode == 401) {
                Logger.i(MY_LOG, "SERVER REQUESTED REBOOTSTRAP!");
                P2MSDK.reBootstrap(mContext);
                returnValue = TaskResult.CLEAR_ALL;
            }
        } catch (IOException e) {
            Logger.e("Failed to read error stream: " + e);
        }
        return returnValue;
    }
    
    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        super.writeExternal(objectOutput);
        // The write order must match readExternal.
        objectOutput.writeObject(pollUrl);
        objectOutput.writeBoolean(pollEnabled);
        objectOutput.writeObject(retryTimeouts);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException,
            ClassNotFoundException {
        super.readExternal(objectInput);
        pollUrl = (String) objectInput.readObject();
        pollEnabled = objectInput.readBoolean();
        retryTimeouts = (Integer[]) objectInput.readObject();
    }

    @Override
    public String getAction() {
        return ACTION;
    }
}
