/*
 * Writes plugin log messages to Android logcat and also appends them to a private working log
 * file. Once that file grows past a size limit, it is rotated into timestamped zip archives. All
 * settings, the open stream and the byte counter are static, so every caller of getInstance shares
 * one logger state. getInstance must run before logging because it stores the application context
 * and opens the working file. println then checks the level, prefixes the tag, rotates if needed
 * and writes the line under the class lock before passing it to logcat.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.util.Log;

import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.plugin.framework.IPluginLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PluginLog implements IPluginLog {
    private static final String TAG = "PluginLog";

    /**
     * Sentinel stored in bytesWritten after a failed write; it is so negative that later
     * increments keep the counter below zero until rotation re-reads the real file length.
     */
    private static final long LONG_MIN_VALUE = Long.MIN_VALUE;

    private static boolean logEnabled; // setting for Android logging
    private static boolean fileLogEnabled; // setting for logging to file
    private static File workingLogFile;
    private static Context context;
    private final static String PREF_TYPE_KEY = "com.dallenia.p2m.sdk.plugin.logging.PREF_TYPE";
    private final static String PREF_STATUS_KEY = "com.dallenia.p2m.sdk.plugin.logging.PREF_STATUS";
    public static final String ZIP_EXT = ".zip";
    public static final String WORKING_LOG_FILE_NAME = "logP2M.txt";
    public static final String LOG_FOLDER = "p2m_logs";

    /**
     * Archive names are this timestamp followed by ".zip", so rotations in different milliseconds
     * produce separate files.
     */
    public final static SimpleDateFormat LOG_ARCHIVE_FILENAME_DATE_FORMATER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    private static volatile PluginLog instance = null;
    private static String logPrefix = "P2M_";
    private static FileOutputStream outputStream = null;

    /**
     * Running size of the working log, seeded from the file length on open and increased by every
     * writeBytes; rotation compares it against fileLimit.
     */
    private static long bytesWritten = 0;
    /**
     * Before archiving, older archives are pruned to numZipFiles - 1, so the new archive brings
     * the total back to numZipFiles (5 by default).
     */
    private static int numZipFiles = 5;
    /**
     * Only stored and returned; the logging paths here never read it.
     */
    private static int type = 3;
    /**
     * Messages below this priority are dropped from both the file and logcat; the default VERBOSE
     * (2) lets every standard priority through.
     */
    private static int minLevel = Log.VERBOSE;
    /**
     * threshold to keep a log file, in byte.
     */
    private static int fileLimit = 4 * 1024 * 1024;


    public int getFileLimit() {
        return fileLimit;
    }

    public void setFileLimit(int fileLimit) {
        PluginLog.fileLimit = fileLimit;
    }

    private int getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(int level) {
        PluginLog.minLevel = level;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        PluginLog.type = type;
    }

    public int getNumZipFiles() {
        return numZipFiles;
    }

    public void setNumZipFiles(int t) {
        PluginLog.numZipFiles = t;
    }

    private String getLogPrefix() {
        return logPrefix;
    }

    public void setLogPrefix(String prefix) {
        logPrefix = prefix;
    }

    public void setFileEnabled(boolean fileEnabled) {
        fileLogEnabled = fileEnabled;
    }

    /**
     * The field keeps its reference after closing, so writing again requires openFileStream or
     * createAndOpenLogFile.
     */
    public static synchronized void closeFileStream() {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the file in append mode so earlier lines survive, and resets bytesWritten to the
     * current file size.
     */
    private static synchronized void openFileStream() {
        try {
            outputStream = new FileOutputStream(workingLogFile, true);
            bytesWritten = workingLogFile.length();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    private PluginLog() {

    }

    /**
     * Double-checked creation: only the first call reads the logcat setting from the API, turns
     * file logging on and opens the log file. Later calls return the existing instance and ignore
     * their argument.
     */
    public static PluginLog getInstance(IP2MApi api) {
        if (instance == null) {
            synchronized (PluginLog.class) {
                if (instance == null) {
                    logEnabled = api.getUtils().isLogEnabled();
                    fileLogEnabled = true;
                    context = api.getContext().getApplicationContext();
                    createAndOpenLogFile(context);
                    instance = new PluginLog();
                }
            }
        }
        return instance;
    }

    /**
     * Drops only the instance; static settings and the stream remain, and the next getInstance
     * closes that stream before reopening the file.
     */
    public static void clearInstance() {
        instance = null;
    }

    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS z");


    @Override
    public int d(String myLog, String msg) {
        return println(Log.DEBUG, myLog, msg);
    }

    @Override
    public int i(String myLog, String msg) {
        return println(Log.INFO, myLog, msg);
    }

    @Override
    public int w(String myLog, String msg) {
        return println(Log.WARN, myLog, msg);
    }

    @Override
    public int w(String myLog, String msg, Throwable tr) {
        // The stack trace is appended after a newline, so it travels as part of the same message
        // to both outputs.
        return println(Log.WARN, myLog, msg + "\n" + Log.getStackTraceString(tr));
    }

    @Override
    public int e(String myLog, String msg) {
        return println(Log.ERROR, myLog, msg);
    }

    @Override
    public int e(String myLog, String msg, Throwable tr) {
        return println(Log.ERROR, myLog, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * Indexed by Android priority constants: VERBOSE 2 through ASSERT 7 map to "V/" through "A/".
     * Slots 0 and 1 are padding so that the index equals the priority.
     */
    private static final String[] PRIORITY_PREFIXES = {"V/", "V/", "V/", "D/", "I/", "W/", "E/", "A/"};

    @Override
    public int println(int priority, String myLog, String msg) {
        int res = 0;

        // The return value comes only from Log.println, so it is 0 when the message is filtered or
        // logcat output is off, even if the line went to the file.
        if (priority >= minLevel) {
            // prepend plugin name to log tag if not there
            if (!myLog.startsWith(logPrefix)) {
                // With the default prefix, tag "Net" becomes "P2M_Net", while "P2M_Net" is left
                // unchanged.
                myLog = logPrefix + myLog;
            }
            if (fileLogEnabled) {
                // Rotation and the write share the class lock, so a rotation cannot swap the
                // stream in the middle of a line.
                synchronized (PluginLog.class) {
                    rotateLogIfNeeded();
                    assert priority < PRIORITY_PREFIXES.length;
                    // The array only covers priorities up to 7; a larger value throws
                    // ArrayIndexOutOfBoundsException here when assertions are disabled.
                    writeLogLine(PRIORITY_PREFIXES[priority] + myLog, msg);
                }
            }
            if (logEnabled) {
                res = Log.println(priority, myLog, msg);
            }
        }

        return res;
    }

    @Override
    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    @Override
    public void setLogEnabled(boolean isLogEnabled, boolean isFileLogEnabled, int type) {
        logEnabled = isLogEnabled;
        fileLogEnabled = isFileLogEnabled;
        PluginLog.type = type;
    }

    /**
     * Closes any previous stream, ensures the working file exists in the app's private log folder,
     * then opens it for append; exceptions are only logged.
     */
    public static synchronized void createAndOpenLogFile(Context context) {
        closeFileStream();
        try {
            File logDirectory = context.getDir(LOG_FOLDER, Context.MODE_PRIVATE);
            workingLogFile = new File(logDirectory, WORKING_LOG_FILE_NAME);
            // createNewFile leaves an existing file and its contents alone, so later lines append
            // to the previous log.
            workingLogFile.createNewFile();
            // Readable by the owner only.
            workingLogFile.setReadable(true, true);
            openFileStream();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * If immediate deletion fails, the file is scheduled for removal when the VM exits.
     */
    private static void deleteFile(File file) {
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Keeps the newest logArchivesToKeep zip files and deletes any other file in the folder except
     * the working log. The sort is by last-modified time ascending, so removing from the front
     * drops the oldest; for example, seven archives with a limit of 4 loses the three oldest.
     */
    private void deleteOldArchives(int logArchivesToKeep) {
        if (logArchivesToKeep < 0) {
            throw new IllegalArgumentException("Argument logArchivesToKeep can't be negative");
        }

        final File logDirectory = context.getDir(LOG_FOLDER, Context.MODE_PRIVATE);
        final LinkedList<File> archives = new LinkedList<File>();
        File[] logDirectoryContent = logDirectory.listFiles();
        for (File file : logDirectoryContent) {
            if (WORKING_LOG_FILE_NAME.equals(file.getName())) {
                // skip working log file and who knows what is in the directory...
                continue;
            }

            if (file.getName().endsWith(ZIP_EXT)) {
                archives.add(file);
            } else {
                deleteFile(file); // delete files that have unexpected extensions
            }
        }
        if (archives.size() > logArchivesToKeep) {
            Collections.sort(archives, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareLastModified((File) lhs, (File) rhs);
                }
                private int compareTimes(long x, long y) {
                    // Three-way comparison of the long times, rather than subtracting them and
                    // narrowing to int, keeps the sign correct for far-apart timestamps.
                    return (x < y) ? -1 : ((x == y) ? 0 : 1);
                }
                public int compareLastModified(File lhs, File rhs) {
                    return compareTimes(lhs.lastModified(), rhs.lastModified());
                }
            });
            while (archives.size() > logArchivesToKeep) {
                deleteFile(archives.removeFirst());
            }
        }
    }

    /**
     * Returns the zip result; the working file itself is not touched.
     */
    private boolean archiveWorkingLog() {
        boolean retVal;
        final File logDirectory = context.getDir(LOG_FOLDER, Context.MODE_PRIVATE);
        String time = LOG_ARCHIVE_FILENAME_DATE_FORMATER.format(new Date());
        File archiveFile = new File(logDirectory.getPath(), time + ZIP_EXT);
        retVal = zippFile(workingLogFile, archiveFile);
        return retVal;
    }

    /**
     * Runs before every file write. A counter poisoned by a failed write is replaced with the real
     * file length, so rotation still follows actual size. With the defaults, once the count passes
     * 4194304 the archives are trimmed to 4, the log is zipped as the fifth and deleted, and a
     * fresh file opens with bytesWritten 0.
     */
    private synchronized void rotateLogIfNeeded() {
        if (workingLogFile != null) {
            if (bytesWritten < 0) { // Unexpected write error occurred, know file is corrupted and need a new one
                bytesWritten = workingLogFile.length();
            }
            if (bytesWritten > getFileLimit()) {
                // Clamps to 0 when numZipFiles is zero or negative, because deleteOldArchives
                // rejects negative counts.
                deleteOldArchives((numZipFiles > 0 ? (numZipFiles - 1) : 0));
                // Closed before zipping so the file is not written while it is read and then
                // deleted.
                closeFileStream();
                if (!archiveWorkingLog()) {
                    Log.e(TAG, "Failed to archive working log file");
                }
                // Deleted even when archiving failed, so rotation still proceeds and that log's
                // contents are lost.
                deleteFile(workingLogFile);
                createAndOpenLogFile(context);
            }
        }
    }

    /**
     * Copies inputFile in 4096-byte chunks into a single entry named after the file, overwriting
     * output. Returns true only if the whole copy finished without an IOException; errors while
     * closing are logged but do not change the result.
     */
    public static boolean zippFile(File inputFile, File output) {
        boolean isZipCreated = false;
        ZipOutputStream out = null;
        FileInputStream in = null;

        try {
            out = new ZipOutputStream(new FileOutputStream(output));
            out.putNextEntry(new ZipEntry(inputFile.getName()));
            in = new FileInputStream(inputFile);

            byte[] buffer = new byte[4096];
            int read;

            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            isZipCreated = true;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.closeEntry();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return isZipCreated;
    }

    /**
     * Fixed pieces of each line, encoded with the platform default charset like the rest of the
     * line.
     */
    private final static byte[] SPACE_BYTES = " ".getBytes();
    private final static byte[] SEPARATOR_BYTES = ": ".getBytes();
    private final static byte[] NEWLINE_BYTES = "\n".getBytes();

    private void writeBytes(byte[] bytes) throws IOException {
        outputStream.write(bytes);
        bytesWritten += bytes.length;
    }

    /**
     * Each line is time, a space, the thread id right-aligned in six columns, the prefixed tag, ":
     * ", the message and a newline; thread 2 gives "     2 ". Every piece adds to bytesWritten as
     * it goes, so a partial line still counts.
     */
    private synchronized void writeLogLine(String tag, String text) {
        try {
            final String currentTime = DATE_FORMAT.format(new Date(System.currentTimeMillis()));
            writeBytes(currentTime.getBytes());
            writeBytes(SPACE_BYTES);
            writeBytes(String.format(Locale.ROOT, "%6d ", Thread.currentThread().getId()).getBytes());
            writeBytes(tag.getBytes());
            writeBytes(SEPARATOR_BYTES);
            writeBytes(text.getBytes());
            writeBytes(NEWLINE_BYTES);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write log line to file", e);
            // The negative counter makes the next rotateLogIfNeeded re-read the file length.
            bytesWritten = LONG_MIN_VALUE;
        }
    }

    /**
     * Does nothing when no stream has been opened; flush errors are only logged.
     */
    public synchronized void flushLog() {
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "Failed to flush log file stream", e);
            }
        }
    }

    /**
     * Closes the stream, deletes every entry in the log folder, including the working log and the
     * archives, then reopens. Append mode recreates the working file empty and sets bytesWritten
     * to 0.
     */
    public static synchronized void deleteLogFiles() {
        closeFileStream();
        try {
            File logDirectory = context.getDir(LOG_FOLDER, Context.MODE_PRIVATE);
            if (logDirectory.isDirectory()) {
                String[] children = logDirectory.list();
                for (int i = 0, len = children.length; i < len; ++i) {
                    deleteFile(new File(logDirectory, children[i]));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed deleting log files", e);
        }

        // Reopens even when deletion failed, so logging continues into whatever file remains at
        // that path.
        openFileStream();
    }
}
