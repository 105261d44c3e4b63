/*
 * Downloads one file over HTTP for a plugin and then moves it into place. createFileDownloadTask
 * packs the URIs, target path and index into an Intent, and the Intent constructor reads them back
 * into fields. execute lets the base class fetch the data through fdHandler. Unless the handler
 * wrote in place, it then moves the temp file to filePath. On SUCCESS or ERROR, nextTask builds a
 * report task carrying the same values. The task's persisted state is the base fields followed by
 * filePath, instanceIndex and the handler's own state, and readExternal reads them back in that
 * order.
 */
package com.dallenia.p2m.sdk.task.tasks.filedownload;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.p2m.sdk.task.core.TaskBase;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.TaskFactory;
import com.dallenia.p2m.sdk.util.SQLiteWrapper;
import com.dallenia.p2m.util.FileUtils;
import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Task for downloading file to disk
 *
 * After a successful download the temporary file is moved (or copied) to the target path,
 * unless the handler wrote it directly.
 */
public class FileDownloadTask extends FileDownloadBase {

    public static final String ACTION = "com.dallenia.p2m.task.tasks.filedownload.fileDownloadTask";

    protected static final String DOWNLOAD_URI = "downloadUri";
    protected static final String FILE_PATH = "filePath";
    protected static final String INSTANCE_INDEX = "instanceIndex";
    protected static final String REPORT_STATUS = "reportStatus";

    private static final String LOG_TAG = "P2M_FileDownloadTask";

    private static final long serialVersionUID = 1L;

    private static final String STATUS_OK_TEXT = "200";
    private static final String STATUS_ERROR_TEXT = "500";
    private static final String EXTRA_REPORT_URI = "REPORT_URI";
    private static final String EXTRA_REPORT_MESSAGE = "reportMessage";

    private static final int MAX_RETRY_COUNT = 10;
    /**
     * Delays in seconds (60 * 10 is 600 s, or 10 minutes). There are ten entries, one for each of
     * the MAX_RETRY_COUNT retries.
     */
    private static final Integer[] RETRY_TIMEOUTS = {
            60 * 10,        //  10 minutes
            60 * 30,        //  30 minutes
            60 * 30,        //  30 minutes
            60 * 60,        //  1 hour
            60 * 60,        //  1 hour
            2 * 60 * 60,    //  2 hours
            2 * 60 * 60,    //  2 hours
            4 * 60 * 60,    //  4 hours
            4 * 60 * 60,    //  4 hours
            6 * 60 * 60,    //  6 hours
    };

    /*
        This is where the result of File Download goes
        */
    private String filePath;

    /*
        Index of SmartFolder instance
         */
    protected long instanceIndex;

    /**
     * Handed to the base class by getFileDownloadHandler, so the base uses it for the resume
     * offset, prepareTarget, downloadFile and clearing the file. Its state is persisted with the
     * task.
     */
    protected FileDownload2DiskHandler fdHandler = new FileDownload2DiskHandler();

    @Override
    protected int getMaxRetryCount() {
        return MAX_RETRY_COUNT;
    }

    /**
     * Sets nothing itself; the fields are filled by readExternal when a stored task is restored.
     */
    public FileDownloadTask() {
    }

    // Java framework will call this method to create Task from intent.
    // We will just copy attributes from the Intent to the Task object.
    public FileDownloadTask(Intent intent) {
        reportUri = intent.getStringExtra(EXTRA_REPORT_URI);
        objectUri = intent.getStringExtra(DOWNLOAD_URI);
        filePath = intent.getStringExtra(FILE_PATH);
        instanceIndex = intent.getLongExtra(INSTANCE_INDEX, 0);

        // The retry schedule is set only for tasks built from an Intent.
        SetRetryTimeouts(RETRY_TIMEOUTS);
    }

    /**
     * Called by plugins to create File Download task
     */
    public static void createFileDownloadTask(Context context, String downloadUri, String filePath, String reportUri, long instanceIndex) {
        // The extra keys must match those read by the Intent constructor, or the new task starts
        // with null URIs and path.
        final Intent intent = new Intent();

        intent.setAction(FileDownloadTask.ACTION);
        intent.putExtra(DOWNLOAD_URI, downloadUri);
        intent.putExtra(EXTRA_REPORT_URI, reportUri);
        intent.putExtra(FILE_PATH, filePath);
        intent.putExtra(INSTANCE_INDEX, instanceIndex);

        TaskBaseManager.startTask(context, intent);
    }

    @Override
    public TaskResult execute() {
        Logger.d(LOG_TAG, "EXECUTE FileDownloadTask - objectUri:" + objectUri + ", retryCount:" + this.getCurrentRetryCount());
        // The HTTP transfer and all resume logic run in the base class. The move below happens
        // only on SUCCESS and only when the handler did not write straight to the target.
        TaskResult result = super.execute();
        if (result.equals(TaskResult.SUCCESS) && !fdHandler.isDirectWrite()) {
            File tmpFile = FileDownload2DiskHandler.getReadTempLocation(mContext, fdHandler.getFileDownloadName());
            File targetFile = null;
            if (tmpFile != null && tmpFile.exists()) {
                // A null filePath or a file that cannot be created turns a good download into
                // ERROR, and the temp data is removed.
                targetFile = (filePath != null) ? FileUtils.createFile(filePath, null) : null;
                if (targetFile == null) {
                    Logger.e(LOG_TAG, "FileDownloadTask error, target file can't be created!");
                    tmpFile.delete();
                    return TaskResult.ERROR;
                }
                if (targetFile != null && targetFile.exists()) {
                    targetFile.delete();
                }

                if (!SQLiteWrapper.isEncryptionEnabled()==true) {
                    // delete() the target file before trying to rename() the
                    // original, because it seems the latter has no effect
                    // if the target exists (and this means the temp will always
                    // be used, even if the rename would otherwise work)
                    // - the file will be restored (copied) afterwards if the rename
                    //   doesn't work
                    targetFile.delete();
                    Logger.d(LOG_TAG, "Deleting the target before renaming the original");
                }

                // renameTo can fail, for example across storage volumes, so copying is the
                // fallback. Either way the temp file ends up deleted.
                if (!tmpFile.renameTo(targetFile)) {
                    if (FileUtils.copyFile(tmpFile, targetFile)) {
                        tmpFile.delete();
                    } else {
                        // A failed copy is reported as ERROR, so nextTask sends status "500".
                        result = TaskResult.ERROR;
                        tmpFile.delete();
                    }
                }
            } else {
                // SUCCESS with no temp file left on disk is reported as ERROR.
                Logger.e(LOG_TAG, "FileDownloadTask error, downloaded file doesn't exist!");
                result = TaskResult.ERROR;
            }
        }
        return result;
    }

    @Override
    protected IFileDownloadHandler getFileDownloadHandler() {
        return fdHandler;
    }

    @Override
    protected boolean shouldContinue() {
        // Always true, so the control's isCanceled in the base execute is always false and the
        // transfer is never stopped early by this class.
        return true;
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    @Override
    public boolean isEqualTask(TaskBase task) {
        // instanceIndex is not compared, so two requests for the same URIs and path but different
        // indexes count as one unique task.
        if (task instanceof FileDownloadTask) {
            FileDownloadTask status = (FileDownloadTask) task;
            if (equalsNullSafe(reportUri, status.reportUri) && equalsNullSafe(objectUri, status.objectUri)
                    && equalsNullSafe(filePath, status.filePath)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equalsNullSafe(Object left, Object right) {
        // Two nulls compare as equal; a null and a non-null value do not.
        return (left == null) ? right == null : left.equals(right);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal exactly: base fields, then filePath, then
        // instanceIndex as a long, then the handler.
        super.writeExternal(out);

        out.writeObject(filePath);
        out.writeLong(instanceIndex);
        fdHandler.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        filePath = (String) in.readObject();

        // Older serialized tasks stored instanceIndex as int, newer ones as long
        if (in.available() == 4) {
            int index = in.readInt();
            instanceIndex = index;
        } else {
            // Any other remaining byte count is read as a long, which matches what writeExternal
            // now writes.
            instanceIndex = in.readLong();
        }

        // The handler is restored last, mirroring writeExternal, so its saved state reaches the
        // base class's next execute.
        fdHandler.readExternal(in);
    }

    @Override
    public TaskBase nextTask(TaskResult result) {
        Logger.d(LOG_TAG, "FileDownloadTask nextTask - result: " + result);
        // RETRY returns null, so only a final SUCCESS or ERROR sends a report. The report carries
        // "200" or "500" plus errorMessage as the base class left it, which may be null.
        if (result.equals(TaskResult.SUCCESS) || result.equals(TaskResult.ERROR)) {
            // Prepare intent
            Intent intent = new Intent("PluginReceiverTaskAction");
            ClientApiDbImpl.preparePluginActionIntentStatic(intent, "PluginAction", reportUri);
            intent.putExtra(EXTRA_REPORT_MESSAGE, errorMessage);
            intent.putExtra(REPORT_STATUS, result.equals(TaskResult.SUCCESS) ? STATUS_OK_TEXT : STATUS_ERROR_TEXT);
            intent.putExtra(DOWNLOAD_URI, objectUri);
            intent.putExtra(FILE_PATH, filePath);
            intent.putExtra(INSTANCE_INDEX, instanceIndex);
            return TaskFactory.create(mContext, intent);
        }
        return null;
    }

}
