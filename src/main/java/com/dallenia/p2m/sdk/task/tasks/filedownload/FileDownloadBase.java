package com.dallenia.p2m.sdk.task.tasks.filedownload;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dallenia.DM.fumo.platform.NetworkErrorDetails;
import com.dallenia.p2m.sdk.task.core.TaskAsyncBase;
import com.dallenia.p2m.sdk.task.core.TaskResult;
import com.dallenia.p2m.sdk.task.tasks.SecurityHelper;
import com.dallenia.p2m.sdk.util.NetworkUtil;
import com.dallenia.p2m.util.HexUtil;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Base Task for downloading file (standard Java HTTP implementation)
 */
public abstract class FileDownloadBase extends TaskAsyncBase {

    private static final String LOG_TAG = "P2M_FileDownloadBase";

    private static final long serialVersionUID = 1L;

    private static final String EMPTY_STRING = "";
    private static final String HEADER_RANGE = "Range";
    private static final String HEADER_IF_RANGE = "If-Range";
    private static final String HEADER_ETAG = "ETag";
    private static final String HEADER_DATE = "Date";
    private static final String PREFS_NAME = "FDB";
    /**
     * The file size is stored under the object URI plus this suffix, next to the ETag, which is
     * stored under the bare object URI.
     */
    private static final String FILESIZE_KEY_SUFFIX = "/FILESIZE";

    protected String errorMessage; // Error message
    protected String reportUri;    // Uri for custom success/failure report
    protected NetworkErrorDetails errorDetails = NetworkErrorDetails.TEMPORARY_ERROR; // Download result
    protected String objectUri; // Uri of file to be downloaded (Http)
    protected String action;
    protected Date requestDate = null;
    protected String eTag = EMPTY_STRING;
    /**
     * Total size taken from a full response. Zero or less means unknown, and execute() then
     * reloads it from preferences.
     */
    protected long fileSize;

    /**
     * Must be implemented in derived classes
     */
    protected abstract IFileDownloadHandler getFileDownloadHandler();
    /**
     * Returning false makes the running copy see itself as canceled, through
     * FileDownloadControl.isCanceled().
     */
    protected abstract boolean shouldContinue();

    @Override
    public void doSyncWork() {
        // Nothing to do - all work is done in execute()
    }

    @Override
    public TaskResult execute() {
        Logger.d(LOG_TAG, "EXECUTE FileDownloadBase - objectUri:" + objectUri + ", retryCount:" + this.getCurrentRetryCount());
        HttpURLConnection connection = null;
        // Stays ERROR for a malformed URL, an illegal state and any unexpected exception, so only
        // IO failures and non-2xx statuses are retried.
        TaskResult result = TaskResult.ERROR;
        try {
            final URL url = new URL(objectUri);
            connection = (HttpURLConnection) (url.openConnection());
            NetworkUtil.addRequestTimeouts(connection);

            // Add common headers
            SecurityHelper requestSecurityHelper = new SecurityHelper(mContext, 0);
            NetworkUtil.addCommonRequestHeader(connection, mContext, requestSecurityHelper);

            // Get the size of previously downloaded file part
            Long fileLength = getFileDownloadHandler().getDownloadOffset(mContext);

            // getDownloadOffset returns a primitive long that is autoboxed here, so fileLength is
            // never null.
            Logger.d(LOG_TAG, "continue from: " + fileLength + ", saved ETag: " + eTag);

            boolean etagsAreEqual = false;
            // Load saved ETag if none is set
            if (TextUtils.isEmpty(eTag)) {
                eTag = loadSavedETag();
                Logger.d(LOG_TAG, "load temp ETag: " + eTag);
            }

            if (fileSize <= 0) {
                fileSize = loadSavedFileSize();
                Logger.d(LOG_TAG, "load temp file size: " + fileSize);
            }

            // Check if resume is possible
            if ((eTag != null) && (eTag.length() > 0)) {
                // A Range header is sent only when data already exists on disk. With a zero offset
                // the ETag is dropped, so the response is handled as a fresh download.
                if (fileLength > 0) {
                    // Check that current fileLength is not greater than the file size
                    // In that case, should fall back to full download (i.e. download file from beginning)
                    if (fileLength > fileSize) {
                        // With no saved size (0), any nonzero offset lands here and forces a
                        // restart from zero.
                        Logger.e(LOG_TAG, "fileLength is greater that fileSize! ");
                        // Delete the content that is already downloaded and download file from beginning
                        getFileDownloadHandler().clearDownloadedFile(mContext);
                        eTag = EMPTY_STRING;
                    } else {
                        // With 4096 bytes already on disk this is "bytes=4096-". If-Range makes
                        // the server return 206 only if the entity still matches, and the full
                        // body otherwise.
                        String headerRangeValue = "bytes=" + fileLength.toString() + "-";
                        Logger.d(LOG_TAG, "add HTTP header " + HEADER_RANGE + ": " + headerRangeValue + ", " + HEADER_IF_RANGE + ": " + eTag);
                        connection.addRequestProperty(HEADER_RANGE, headerRangeValue);
                        connection.addRequestProperty(HEADER_IF_RANGE, eTag);
                    }
                }
                else {
                    // Since we do not add Range header - reset eTag so that we do not need to check later on
                    eTag = EMPTY_STRING;
                }
            }
            else {
                // Check if resume is possible based on date
                if (requestDate != null) {
                    if (fileLength > 0) {
                        // Check that current fileLength is not greater than the file size
                        // In that case, should fall back to full download (i.e. download file from beginning)
                        if (fileLength > fileSize) {
                            Logger.e(LOG_TAG, "fileLength is greater that fileSize! ");
                            // Delete the content that is already downloaded and download file from beginning
                            getFileDownloadHandler().clearDownloadedFile(mContext);
                            requestDate = null;
                        } else {
                            String headerRangeValue = "bytes=" + fileLength.toString() + "-";
                            connection.addRequestProperty(HEADER_RANGE, headerRangeValue);

                            // If-Range also accepts an HTTP date, which must be given in GMT.
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                            String requestDateStr = sdf.format(requestDate);

                            Logger.d(LOG_TAG, "add requestDate: " + requestDateStr);
                            connection.addRequestProperty(HEADER_IF_RANGE, requestDateStr);
                        }
                    } else {
                        // Since we do not add Range header - reset requestDate so that we do not need to check later on
                        requestDate = null;
                    }
                }
            }

            // These headers are added after Range and If-Range. addRequestProperty appends, so a
            // subclass adds values rather than replacing those headers.
            Map<String, String> requestHeaderFields = getAdditionalRequestHeaderFields();
            if (requestHeaderFields != null) {
                for (String key : requestHeaderFields.keySet()) {
                    connection.addRequestProperty(key, requestHeaderFields.get(key));
                }
            }
            // All request headers must be set before this call, because it sends the request.
            int status = connection.getResponseCode();
            // A non-2xx answer carries its body on the error stream.
            final BufferedInputStream input = new BufferedInputStream(status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());

            // Any 2xx status is handled as a successful response.
            if (status / 100 == 2) {
                // Remember the server date (or the local time if missing) for a later If-Range request
                if (requestDate == null) {
                    // Returns 0 when the Date header is absent or cannot be parsed, so local time
                    // is used instead.
                    long serverDateLong = connection.getHeaderFieldDate(HEADER_DATE, 0);
                    Logger.d(LOG_TAG, "server date: " + serverDateLong);
                    if (serverDateLong == 0) {
                        serverDateLong = System.currentTimeMillis();
                    }
                    requestDate = new Date(serverDateLong);
                }

                String newETag = connection.getHeaderField(HEADER_ETAG);
                // The ETag is persisted only when none was held before this request, so a resumed
                // download keeps its first stored ETag.
                saveETag(newETag);
                Logger.d(LOG_TAG, "Response status: " + status + ", Partial download ETag: " + newETag);
                // A 206 status means the server honored the Range request.
                if (status == HttpURLConnection.HTTP_PARTIAL) {
                    // Partial download
                    if ((eTag != null) && (eTag.length() > 0)) {
                        if (eTag.equals(newETag)) {
                            etagsAreEqual = true;
                            Logger.d(LOG_TAG, "resuming download! offset: " + fileLength);
                        } else {
                            // The server returned a different version, so the bytes on disk belong
                            // to another file and writing restarts at offset 0.
                            getFileDownloadHandler().clearDownloadedFile(mContext);
                            fileLength = (long) 0;
                            Logger.d(LOG_TAG, "eTag from different file, downloading should start from beginning! ");
                        }
                    } else {
                        // No ETag was sent (date-based If-Range), so the 206 is taken as proof
                        // that resuming is valid.
                        etagsAreEqual = true;
                        Logger.d(LOG_TAG, "resuming download! offset: " + fileLength);
                    }
                    // In later calls we are going to check this field to determine whether resuming is supported
                    eTag = newETag;
                } else if ((newETag != null) && (newETag.length() > 0)) {
                    // Full download (etag is received)
                    fileSize = connection.getContentLength();
                    // getContentLength returns -1 when the length is unknown. Any later nonzero
                    // offset then exceeds it and forces a full restart.
                    saveFileSize(fileSize);

                    // In later calls we are going to check this field to determine whether resuming is supported
                    eTag = newETag;
                    // We have fresh etag- download starts from beginning
                    fileLength = (long) 0;

                    Logger.d(LOG_TAG, "File etag: " + eTag + " filesize:" + fileSize);
                } else {
                    // We did not get ETag in the response - resuming download is not possible
                    eTag = EMPTY_STRING;
                    fileSize = connection.getContentLength();
                    saveFileSize(fileSize);
                    // Without an ETag, a resume cannot be verified, so writing starts from the
                    // beginning.
                    fileLength = (long) 0;
                    etagsAreEqual = false;
                }

                // Generate version hash from ETag
                String versionHash = null;
                // versionHash stays null when there is no ETag. Otherwise it is the 64-character
                // hex form of the SHA-256 digest.
                if (newETag != null) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] hash = digest.digest(newETag.getBytes());
                    versionHash = HexUtil.bytesToHexString(hash, false);
                }

                // The handler keeps existing data only when etagsAreEqual is true. A false return
                // ends the task with ERROR.
                if (getFileDownloadHandler().prepareTarget(mContext, versionHash, etagsAreEqual)) {
                    final FileDownloadControl control = new FileDownloadControl() {
                        @Override
                        public boolean isCanceled() {
                            // Each cancel check asks the subclass again, so cancellation can take
                            // effect mid-copy.
                            return !shouldContinue();
                        }
                    };
                    DataInputStream dis = new DataInputStream(input);
                    // The offset is 0 for a fresh start and the previous on-disk length for a
                    // resume.
                    boolean success = getFileDownloadHandler().downloadFile(mContext, control, dis, fileLength);
                    if (success) {
                        Logger.d(LOG_TAG, "Copy file success");
                        result = TaskResult.SUCCESS;
                    } else {
                        Logger.d(LOG_TAG, "Copy file retry");
                        result = TaskResult.RETRY;
                    }
                } else {
                    Logger.e(LOG_TAG, "Couldn't prepareTarget! ");
                    result = TaskResult.ERROR;
                }
            } else if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
                // Read time of next retry from response
                Logger.e(LOG_TAG, "Read new timeout and retry! Response status: " + status);
                // The body is expected to be a bare integer passed to AddToRetryTimeouts. A
                // non-numeric body leaves the result ERROR, although errorDetails is still
                // SERVER_UNAVAILABLE.
                String timeoutString = NetworkUtil.readStringFromStream(input);

                try {
                    int timeoutValue = Integer.parseInt(timeoutString);
                    AddToRetryTimeouts(timeoutValue);
                    result = TaskResult.RETRY;
                } catch (NumberFormatException ne) {
                    Logger.e(LOG_TAG, "Error reading timeout! Response status: " + status);
                }

                errorDetails = NetworkErrorDetails.SERVER_UNAVAILABLE;
            } else {
                Logger.e(LOG_TAG, "Error downloading file! Response status: " + status);
                errorMessage = String.valueOf(status);
                result = TaskResult.RETRY;
                errorDetails = NetworkErrorDetails.TEMPORARY_ERROR;
            }
        } catch (MalformedURLException e) {
            Logger.e(LOG_TAG, "Error downloading file! " + e.toString());
            errorDetails = NetworkErrorDetails.PERMANENT_ERROR;
        } catch (IOException e) {
            // IO failures are retried in both cases; only errorDetails differs by network state.
            if (!NetworkUtil.isNetworkAlive(mContext)) {
                // Cannot connect to Internet. Try later.
                Logger.e(LOG_TAG, "Error downloading file! No network!" + e);
                result = TaskResult.RETRY;
                errorDetails = NetworkErrorDetails.NO_NETWORK;
            } else {
                Logger.e(LOG_TAG, "Error downloading file! ", e);
                result = TaskResult.RETRY;
                errorDetails = NetworkErrorDetails.TEMPORARY_ERROR;
            }
        } catch (IllegalStateException e) {
            Logger.e(LOG_TAG, "Illegal state! " + e.toString());
            errorDetails = NetworkErrorDetails.PERMANENT_ERROR;
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error downloading file! " + e.toString());
            Logger.e(LOG_TAG, e);
            errorDetails = NetworkErrorDetails.PERMANENT_ERROR;
        } finally {
            if (connection != null) {
                // connection is null only when URL parsing or openConnection failed.
                connection.disconnect();
            }
        }

        return result;
    }

    // Save eTag to shared preferences
    // This value will be used for next resume request
    private void saveETag(String newETag) {
        // Writes only when no ETag was held before the request and the response carried one.
        if ((TextUtils.isEmpty(eTag)) && (!TextUtils.isEmpty(newETag))) {
            SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, 0).edit();
            editor.putString(objectUri, newETag);
            editor.apply();
        }
    }

    // Save only file size to shared preferences
    // These values will be used for next resume request
    private void saveFileSize(long fileSize) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putLong(objectUri + FILESIZE_KEY_SUFFIX, fileSize);
        editor.apply();
    }

    /**
     * Removes both resume keys for this object URI.
     */
    private void clearSavedState() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.remove(objectUri);
        editor.remove(objectUri + FILESIZE_KEY_SUFFIX);
        editor.apply();
    }

    // This will restore eTag
    private String loadSavedETag() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(objectUri, null);
    }

    // This will restore file size
    private long loadSavedFileSize() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        return settings.getLong(objectUri + FILESIZE_KEY_SUFFIX, 0);
    }

    @Override
    protected void taskDone(TaskResult result) {
        super.taskDone(result);
        // Once the task is done, the saved ETag and size are dropped, so a later download of the
        // same URI starts fresh.
        clearSavedState();
    }

    @Override
    public void cleanUp(boolean taskSuccessfullyFinished) {
        // Delete the content that we are trying to download if failed to download
        if (!taskSuccessfullyFinished) {
            // Partial data is removed only on failure; the saved resume state is cleared in both
            // cases.
            getFileDownloadHandler().clearDownloadedFile(mContext);
        }
        clearSavedState();
    }

    /**
     * Optional request header fields which may be added in subclasses
     *
     * @return additional header items or null if nothing special
     */
    protected Map<String, String> getAdditionalRequestHeaderFields() {
        return null;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal exactly.
        super.writeExternal(out);

        out.writeObject(reportUri);
        out.writeObject(errorMessage);
        out.writeObject(objectUri);
        out.writeObject(action);
        out.writeObject(eTag);
        out.writeLong(fileSize);
        if (requestDate != null) {
            out.writeLong(requestDate.getTime());
        } else {
            // -1 marks "no date". readExternal keeps only positive values, so requestDate stays
            // unset.
            out.writeLong(-1);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        reportUri = (String) in.readObject();
        errorMessage = (String) in.readObject();
        objectUri = (String) in.readObject();
        action = (String) in.readObject();
        eTag = (String) in.readObject();
        fileSize = in.readLong();
        long dateRead = in.readLong();
        if (dateRead > 0) {
            requestDate = new Date(dateRead);
        }
    }
}
