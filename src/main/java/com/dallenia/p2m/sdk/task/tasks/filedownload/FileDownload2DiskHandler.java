/*
 * Saves a downloaded InputStream to disk, either at the path given to the two-argument constructor
 * (direct write) or under a generated name in the app's files directory. Downloads resume by file
 * length: getDownloadOffset reports the bytes already on disk, and downloadFile appends when given
 * a positive offset. In files-directory mode, getDownloadOffset and clearDownloadedFile can reset
 * fileName to the default, so the next prepareTarget builds a new name. Only fileName and
 * directWrite are written by writeExternal, so a restored handler finds the same file but has no
 * listener or open stream.
 */
package com.dallenia.p2m.sdk.task.tasks.filedownload;

import android.content.Context;

import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FileDownload2DiskHandler implements IFileDownloadHandler {

    private static final String logTag = "P2M_FileDownload2DiskHandler";
    private static final String DEFAULT_FILE_NAME = "tmp.apk";

    private String fileName = DEFAULT_FILE_NAME;
    private FileOutputStream outputStream = null;
    private boolean directWrite = false;
    private IProgressReport progressListener = null;

    public FileDownload2DiskHandler() {
    }

    public FileDownload2DiskHandler(String fileName , IProgressReport progressListener){
        this.fileName = fileName;
        directWrite = true;
        this.progressListener = progressListener;
    }

    @Override
    public void setProgressListener(IProgressReport progressListener){
        this.progressListener = progressListener;
    }

    @Override
    public boolean prepareTarget(Context ctx, String tempFileName, boolean useDownloadTempLocation) {
        boolean prepared = true;

        if(!directWrite) {
            if (fileName.equals(DEFAULT_FILE_NAME)) {
                fileName = tempFileName + System.currentTimeMillis() + DEFAULT_FILE_NAME;
            }

            File file = (useDownloadTempLocation) ? getReadTempLocation(ctx, fileName) : getWriteTempLocation(ctx, fileName);
            if (file == null) {
                prepared = false;
            }
        }

        return prepared;
    }

    @Override
    public boolean downloadFile(Context ctx, FileDownloadControl ctrl, InputStream is, long offset) throws IOException {
        int n = 0;
        byte[] bytes = new byte[1024];
        boolean canceled = true;
        int batchLimit = 512;
        int batchCount = 0;
        File tmp = null;
        boolean closed = true;

        if(directWrite){
            tmp = new File(fileName);
        } else {
            tmp = getReadTempLocation(ctx, fileName);
        }

        Logger.d(logTag, "Downloading file to tmp location : " + tmp.getAbsolutePath());

        try {

            if(outputStream == null) {
                outputStream = new FileOutputStream(tmp, (offset > 0));
            }

            do {
                n = is.read(bytes);
                if (n > 0){
                    writeChunk(offset, bytes, n);
                    offset += n;
                    batchCount++;
                    // With 1024-byte reads, every 512th chunk (up to 512 KiB of data) is flushed
                    // and synced to the device.
                    if(batchCount % batchLimit == 0){
                        outputStream.flush();
                        outputStream.getFD().sync();
                    }
                    if(ctrl.isCanceled()){
                        Logger.w(logTag, "Downloading file canceled");
                        canceled = false;
                        break;
                    }
                }
            } while (n > 0);

        } finally {
            // Both streams are closed on every path; a close failure becomes an IOException only
            // when the loop ended without an exception.
            closed = closeOutput();
            try {
                is.close();
            } catch (IOException e) {
                Logger.e(logTag, "Cannot close stream " + e.getMessage());
            }
        }

        if(!closed) {
            throw new IOException("Cannot close file " + tmp.getAbsolutePath());
        }

        return canceled;
    }

    private boolean writeChunk(long offset, byte[] bytes, int n) throws IOException {
        // The listener gets the offset where this chunk starts, not the position after it.
        outputStream.write(bytes, 0, n);
        if(progressListener != null) { progressListener.onProgress(offset); }
        return true;
    }

    /**
     * Flushes and syncs before closing and returns false if either step fails. outputStream is
     * always set to null, so the next downloadFile opens a new stream.
     */
    private boolean closeOutput(){
        boolean closed = true;
        try {
            Logger.d(logTag, "Trying to close the file");
            if(outputStream != null) {
                outputStream.flush();
                outputStream.getFD().sync();
            }
        } catch (IOException e) {
            Logger.e(logTag, "Cannot close file " + e.getMessage());
            closed = false;
        } finally {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.e(logTag, "Cannot close file " + e.getMessage());
                    closed = false;
                }
            }
            outputStream = null;
        }

        return closed;
    }

    @Override
    public long getDownloadOffset(Context ctx) {
        Long fileSize = null;
        String filePath = ctx.getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File((directWrite) ? fileName : filePath);

        if (file != null && file.exists()) {
            fileSize = Long.valueOf(file.length());
        } else {
            if(!directWrite){
                fileName = DEFAULT_FILE_NAME;
            }
            fileSize = 0l;
        }

        return fileSize;
    }

    @Override
    public boolean clearDownloadedFile(Context ctx) {
        boolean cleaned = true;

        String filePath = ctx.getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File((directWrite) ? fileName : filePath);

        if (file != null && file.exists()) {
            Logger.d(logTag, "CleanUp called for temp file:" + file);
            cleaned = file.delete();
        }

        if(!directWrite) {
            fileName = DEFAULT_FILE_NAME;
        }

        return cleaned;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        fileName = (String) in.readObject();
        directWrite = in.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fileName);
        out.writeBoolean(directWrite);
    }

    public String getFileDownloadName() {
        return fileName;
    }


    /**
     * Only builds the path; nothing is created or checked on disk.
     */
    public static File getReadTempLocation(Context context, String fileName) {
        String filePath = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
        File file = new File(filePath);

        return file;
    }

    public static File getWriteTempLocation(Context context, String fileName) {
        File file = null;
        String filePath = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
        file = new File(filePath);
        try {
            // createNewFile returns false for a file that already exists, which still counts as
            // success here.
            file.createNewFile();
        } catch (IOException e) {
            Logger.e(logTag, e);
            file = null;
        }

        return file;
    }

    public boolean isDirectWrite() {
        return directWrite;
    }
}
