/*
 * Posts bytes to a server URL as a persisted, retryable asynchronous task. doSyncWork builds the
 * SecurityHelper and certificate result, and execute returns ERROR if that step left the helper
 * null. When the task is serialized, payloads over 4 KiB are written AES-encrypted to a file under
 * the app's files directory and only the file name is stored. execute reloads that file lazily,
 * and cleanUp deletes it. Retry count and timeout schedule come from Intent extras, with defaults
 * otherwise. After SUCCESS or ERROR, nextTask may start a plugin report task and trigger a poll,
 * then chains the next task through SendTaskHelper.
 */
package com.dallenia.p2m.sdk.task.tasks.fileUpload;

import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.p2m.sdk.task.core.TaskAsyncBase;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.SecurityHelper;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.util.FileUtils;
import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Task that posts data to the P2M server, keeping large payloads
 * encrypted on disk while the task is persisted.
 */
public final class SendTask extends TaskAsyncBase {

    /**
     * The tag used when logging this class.
     */
    private final static String LOG_TAG = "P2M_SendTask";
    /**
     * This action is used when starting this task.
     */
    public static final String ACTION = "SendTaskTaskAction";
    /**
     * Used when the start Intent carries no EXTRA_MAX_RETRY.
     */
    private static final int DEFAULT_MAX_RETRIES = 10;
    private static final String EXTRA_DATA = "EXTRA_DATA_OUTPUT";
    /**
     * Instance index used when a caller supplies none; it is still forwarded in the plugin report.
     */
    private static final long DEFAULT_INSTANCE_INDEX = -1;
    /**
     * Payloads longer than 4096 bytes are moved to an encrypted file at serialization time instead
     * of being written inline.
     */
    private static final int MAX_INLINE_DATA_SIZE = 4 * 1024;
    private static final long serialVersionUID = 1L;
    /**
     * Resolved relative to Context.getFilesDir(); getDataDir creates it on demand.
     */
    private static final String DATA_DIR = "p2m" + File.separator + "sendtask_data";
    /**
     * Shared by all instances; supplies the random part of data file names.
     */
    private static SecureRandom secureRandom = new SecureRandom();
    static final String SERVER_ID_EXTRA = "com.dallenia.p2m.sdk.task." + "EXTRA_SERVER_ID";
    public static final String EXTRA_MAX_RETRY = "EXTRA_MAX_RETRY";
    public static final String EXTRA_SEND_RAW_DATA = "EXTRA_SEND_RAW_DATA";
    public static final String EXTRA_HEADERS = "EXTRA_HEADERS";
    public static final String EXTRA_INSTANCE_INDEX = "EXTRA_INSTANCE_INDEX";
    public static final String EXTRA_SCHEDULED_RETRIES = "EXTRA_SCHEDULED_RETRIES";
    public static final String REPORT_STATUS = "reportStatus";
    public static final String UPLOAD_SUCCESS = "200";
    public static final String UPLOAD_ERROR = "500";
    public static final String EXTRA_REPORT_URI = "REPORT_URI";
    // serverId of persistor
    private int serverId;
    SecurityHelper.CertificateCheckResult certificateCheckResult;
    // Task specific members for serialization
    private Bundle nextTaskBundle;
    // Saved fields
    private String postUrl;
    private String reportUri;
    private byte[] data;
    private String dataFileName;
    private HashMap<String, String> headers;
    private int sendRawData;
    private long instanceIndex;
    /**
     * Default schedule of ten entries, matching DEFAULT_MAX_RETRIES, handed to SetRetryTimeouts.
     * It is replaced by EXTRA_SCHEDULED_RETRIES when given and is persisted with the task.
     */
    private Integer[] retryTimeouts = {1800, 1800, 7200, 7200, 7200, 7200, 7200, 7200, 7200, 14400};
    /**
     * Set from the send result's moreCommandsAvailable and read in nextTask. It is not serialized,
     * so it is false after restore until execute runs.
     */
    private boolean hasPendingCommands;
    private String response;
    private int maxRetries = DEFAULT_MAX_RETRIES;
    SecurityHelper securityHelper;

    /**
     * Math.abs returns Long.MIN_VALUE unchanged, so that one value is clamped to Long.MAX_VALUE to
     * keep file names free of a minus sign.
     */
    private static long absoluteValue(long number) {
        if (number < 0) {
            if (number == Long.MIN_VALUE) {
                number = Long.MAX_VALUE;
            } else {
                number = -number;
            }
        }
        return number;
    }

    /**
     * The name joins the current time in milliseconds and a non-negative random long with an
     * underscore, e.g. 123_42.
     */
    private static String generateDataFileName() {
        return System.currentTimeMillis() + "_" + absoluteValue(secureRandom.nextLong());
    }

    /**
     * Encodes with CRYPTO_CHARSET. maxRetry -1 leaves the extra out, so the constructor falls back
     * to DEFAULT_MAX_RETRIES.
     */
    public static Intent getStartIntent(String postUrl, String outputData, Bundle nextTaskBundle, int serverId) {

        return getStartIntent(postUrl, outputData.getBytes(SecurityHelper.CRYPTO_CHARSET), nextTaskBundle, serverId, -1, null, 0, null, null, DEFAULT_INSTANCE_INDEX);
    }

    /**
     * A null payload is rejected with IllegalArgumentException, while an empty array is accepted.
     * Optional extras are set only when present: bundle, headers, reportUri and scheduledRetries
     * when non-null, max retry when 0 or more. Server id, sendRawData and instanceIndex are always
     * written.
     */
    public static Intent getStartIntent(String uri, byte[] outputData, Bundle nextTaskBundle, int serverId, int maxRetry,
                                        HashMap<String, String> headers, int sendRawData, String reportUri,
                                        Integer[] scheduledRetries, long instanceIndex) {

        if (outputData == null) {
            throw new IllegalArgumentException("Data can't be empty");
        }

        Intent result = new Intent(ACTION);

        result.putExtra("EXTRA_POST_URL", uri);
        result.putExtra(EXTRA_DATA, outputData);
        if (nextTaskBundle != null) {
            result.putExtra("EXTRA_NEXT_TASK", nextTaskBundle);
        }

        if (maxRetry >= 0) {
            result.putExtra(EXTRA_MAX_RETRY, maxRetry);
        }

        result.putExtra(SERVER_ID_EXTRA, serverId);

        if (headers != null) {
            result.putExtra(EXTRA_HEADERS, headers);
        }

        result.putExtra(EXTRA_SEND_RAW_DATA, sendRawData);
        result.putExtra(EXTRA_INSTANCE_INDEX, instanceIndex);
        if (reportUri != null) {
            result.putExtra(EXTRA_REPORT_URI, reportUri);
        }
        if (scheduledRetries != null) {
            result.putExtra(EXTRA_SCHEDULED_RETRIES, scheduledRetries);
        }

        return result;
    }

    /**
     * Overload with no headers, sendRawData 0, no report URI, the default timeout schedule and the
     * default instance index.
     */
    public static Intent getStartIntent(String uri, byte[] outputData, Bundle nextTaskBundle, int serverId, int maxRetry) {

        return getStartIntent(uri, outputData, nextTaskBundle, serverId, maxRetry, null, 0, null, null, DEFAULT_INSTANCE_INDEX);
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    protected int getMaxRetryCount() {
        return this.maxRetries;
    }

    /**
     * Sets the bundles parameters to its members.
     * @param startUpIntent the Intent that launched this task.
     */
    public SendTask(Intent startUpIntent) {
        postUrl = startUpIntent.getStringExtra("EXTRA_POST_URL");
        data = startUpIntent.getByteArrayExtra(EXTRA_DATA);
        reportUri = startUpIntent.getStringExtra(EXTRA_REPORT_URI);
        nextTaskBundle = startUpIntent.getBundleExtra("EXTRA_NEXT_TASK");
        maxRetries = startUpIntent.getIntExtra(EXTRA_MAX_RETRY, DEFAULT_MAX_RETRIES);
        serverId = startUpIntent.getIntExtra(SERVER_ID_EXTRA, 0);
        headers = (HashMap<String, String>) startUpIntent.getSerializableExtra(EXTRA_HEADERS);
        sendRawData = startUpIntent.getIntExtra(EXTRA_SEND_RAW_DATA, 0);
        instanceIndex = startUpIntent.getLongExtra(EXTRA_INSTANCE_INDEX, DEFAULT_INSTANCE_INDEX);
        // A custom schedule replaces the default array; either way the schedule is registered with
        // the base class through SetRetryTimeouts.
        Integer[] customRetries = (Integer[]) startUpIntent.getSerializableExtra(EXTRA_SCHEDULED_RETRIES);
        if (customRetries != null) {
            retryTimeouts = customRetries;
        }
        SetRetryTimeouts(retryTimeouts);
    }

    public SendTask() {
    }

    @Override
    public void doSyncWork() {
        // A failed certificate setup is recorded as null fields rather than rethrown, so execute
        // can report ERROR.
        try {
            securityHelper = new SecurityHelper(mContext, serverId);
            certificateCheckResult = securityHelper.checkCertificate();
        } catch (IllegalStateException e) {
            Logger.e(LOG_TAG, "security helper ex: " + e.toString());
            securityHelper = null;
            certificateCheckResult = null;
        }
    }

    @Override
    public TaskResult execute() {
        if (securityHelper == null) {
            Logger.e(LOG_TAG, "securityHelper is null");
            return TaskResult.ERROR;
        }

        // After restore, a payload that went to disk has data null and a file name set, and it is
        // decrypted back into memory only when the send runs.
        if (data == null && dataFileName != null) {
            loadData();
        }

        // Payloads over 10 KiB are not printed in full.
        Logger.d(LOG_TAG, "Execute SendTask uri:" + postUrl + ", output:" + (data.length > 10 * 1024 ? "<too long to print>" : new String(data)));

        SendTaskHelper.SendResult result = SendTaskHelper.sendReport(certificateCheckResult, sendRawData, headers, mContext, maxRetries, data, postUrl, securityHelper);

        // Resends once on REPEAT_ONCE, and a second REPEAT_ONCE becomes RETRY. Unlike
        // SendResultsTask, there is no 401 or forced-retry mapping here, so the result goes to the
        // framework as is.
        if (result.result == TaskResult.REPEAT_ONCE) {
            result = SendTaskHelper.sendReport(certificateCheckResult, sendRawData, headers, mContext, maxRetries, data, postUrl, securityHelper);
            if (result.result == TaskResult.REPEAT_ONCE) {
                result.result = TaskResult.RETRY;
            }
        }

        // Both values are kept for nextTask, which runs after execute returns.
        response = result.responseBody;
        hasPendingCommands = result.moreCommandsAvailable;
        return result.result;
    }

    /**
     * If delete fails, the file is scheduled for deleteOnExit. The log line counts the files still
     * left in the shared data directory.
     */
    private void deleteDataFile() {
        if (dataFileName != null) {
            File dataFile = getDataFile();

            if (dataFile.exists()) {
                if (!dataFile.delete()) {
                    dataFile.deleteOnExit();
                }
            }

            Logger.d(LOG_TAG, "Remaining data files: " + getDataDir().listFiles().length);
        }
    }

    @Override
    public void cleanUp(boolean taskSuccessfullyFinished) {
        // The on-disk payload is removed before base cleanup, whether or not the task succeeded.
        deleteDataFile();

        super.cleanUp(taskSuccessfullyFinished);
    }

    /**
     * data files directory
     *
     * @return return path, fileutils join path, create dirs if necessary
     */
    private File getDataDir() {
        // Built from the app's private files directory plus DATA_DIR and created on first access.
        File dataDir = new File(FileUtils.join(mContext.getFilesDir().getAbsolutePath(), DATA_DIR));
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        return dataDir;
    }

    /**
     * file holding this task's data
     *
     * @return return path
     */
    private File getDataFile() {
        return new File(getDataDir(), dataFileName);
    }

    /**
     * Expects the file to hold a byte array written by saveDataToFile through AesWrapper.
     */
    private void loadData() {
        data = (byte[]) AesWrapper.decryptAndDeserializeObjectFromFilePath(mContext, getDataFile().getAbsolutePath());
    }

    /**
     * The file is written at most once per name: a new name is generated on the first save, and an
     * existing name is rewritten only if its file is missing. Returns false when encryption or
     * writing fails, and writeExternal then writes the data inline.
     */
    private boolean saveDataToFile() {
        boolean success = true;

        boolean dataFileNameFound = (dataFileName != null);

        if (dataFileName == null) {
            dataFileName = generateDataFileName();
        }

        // save data to file if it didn't exist yet
        File dataFile = getDataFile();

        if (!dataFileNameFound || !dataFile.exists()) {
            success = AesWrapper.encryptAndSerializeObjectToFilePath(mContext, data, dataFile.getAbsolutePath());

            if (!success) {
                Logger.e(LOG_TAG, "Writing task data to disk failed");
            }
        }
        return success;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeInt(serverId);

        out.writeObject(postUrl);
        out.writeObject(reportUri);
        // A null object followed by a UTF file name marks the on-disk case, which readExternal
        // detects by reading null. For example, 10,000 bytes that save successfully are stored as
        // null plus the name, while 2,000 bytes, or a failed save, go inline.
        if (data == null || (data.length > MAX_INLINE_DATA_SIZE && saveDataToFile())) {
            out.writeObject(null);
            out.writeUTF(dataFileName);
        } else {
            out.writeObject(data);
        }
        out.writeObject(headers);
        out.writeInt(sendRawData);
        out.writeLong(instanceIndex);
        // Persisting the timeout schedule lets a custom schedule survive restore.
        out.writeObject(retryTimeouts);
        SendTaskHelper.writeBundle(nextTaskBundle, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        serverId = in.readInt();
        postUrl = (String) in.readObject();
        reportUri = (String) in.readObject();
        // A null here means the payload lives in the data file whose name follows.
        data = (byte[]) in.readObject();
        if (data == null) {
            dataFileName = in.readUTF();
        }

        headers = (HashMap<String, String>) in.readObject();
        sendRawData = in.readInt();
        instanceIndex = in.readLong();
        retryTimeouts = (Integer[]) in.readObject();
        nextTaskBundle = SendTaskHelper.readBundle(in);
    }

    @Override
    public TaskBase nextTask(TaskResult result) {
        // Reporting and polling happen only on SUCCESS or ERROR; other results go straight to
        // chaining.
        if (result == TaskResult.SUCCESS || result == TaskResult.ERROR) {
            if (reportUri != null) {
                Intent intent = new Intent();
                intent.setAction("PluginReceiverTaskAction");
                // The plugin report carries reportUri, the instance index and status
                // UPLOAD_SUCCESS (200) or UPLOAD_ERROR (500).
                ClientApiDbImpl.preparePluginActionIntentStatic(intent, "PluginAction", reportUri);
                intent.putExtra(EXTRA_INSTANCE_INDEX, instanceIndex);
                String status = null;
                if (result.equals(TaskResult.SUCCESS)) {
                    status = UPLOAD_SUCCESS;
                } else if (result.equals(TaskResult.ERROR)) {
                    status = UPLOAD_ERROR;
                }
                intent.putExtra(REPORT_STATUS, status);
                TaskBaseManager.startTask(mContext, intent);
            }

            // The server signalled waiting commands, so a poll is triggered right away.
            if (result == TaskResult.SUCCESS && hasPendingCommands) {
                Logger.d(LOG_TAG, "Commands available from server, forcing poll");
                P2MSDK.retry(mContext);
            }
        }

        return SendTaskHelper.createNextTask(result, nextTaskBundle, mContext, response, postUrl, SendTask.ACTION);
    }

    /**
     * Lets callers replace the response body that nextTask forwards.
     */
    public void setResponse(String response) {
        this.response = response;
    }
}
