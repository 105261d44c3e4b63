package com.dallenia.p2m.sdk.task.tasks.filedownload;

/**
 * Lets a running download check whether it was canceled
 */
public interface FileDownloadControl {
    /**
     * True once the owning task's shouldContinue() returns false.
     */
    boolean isCanceled();
}
