package com.dallenia.p2m.sdk.task.tasks.filedownload;

import android.content.Context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for file download handler
 * - The implementation specifies where the downloaded data is written.
 */
public interface IFileDownloadHandler extends Externalizable {

    /**
     * Progress callback registered through setProgressListener. FileDownloadBase uses
     * getDownloadOffset as the resume start offset, and a false return from prepareTarget ends the
     * download with ERROR.
     */
    interface IProgressReport {
        void onProgress(long fileLength);
    }

    /**
     * Prepare target for writing
     * @param objectVersion   version of downloaded object
     * @param resumePreviousDownload  whether a previous download is resumed
     */
    boolean prepareTarget(Context context, String objectVersion, boolean resumePreviousDownload);

    /**
     * Download file
     * @param dis          input stream of downloaded object
     * @param startOffset  offset from which to start writing the file
     */
    boolean downloadFile(Context context, FileDownloadControl control, InputStream dis, long startOffset) throws IOException;

    /**
     * Clear downloaded file
     */
    boolean clearDownloadedFile(Context context);

    /**
     * Get offset in the file
     * @return offset of the already downloaded data
     */
    long getDownloadOffset(Context context);

    /**
     * Set progress listener
     */
    void setProgressListener(IProgressReport progressListener);
}
