/*
 * Exposes logging settings as a remotely managed object whose readable and writable resources are
 * backed one-to-one by shared preferences, and drives PluginLog from those stored values.
 * getObjects must run first: it builds the object and opens the preferences that every callback
 * reads. Reads and writes, whether of the whole instance through objectOperations or of one
 * resource through resourceOperations, only read or commit preference values. Nothing reaches the
 * logger until the Start resource runs applyLogSettings. Stop turns file logging off, and Upload
 * zips and sends the file log, older archives and a logcat dump, using the uploadFailed field to
 * pass the outcome back to onExec.
 */
package com.dallenia.p2m.sdk.plugin.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.sdk.plugin.framework.PluginLog;
import com.dallenia.p2m.sdk.transport.TransportUtil;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * P2M plugin, which makes P2M logging adjustable from the server side.
 */
public class LoggingMOPlugin extends AbstractPlugin {

    /**
     * Preference keys for the stored settings, together with the four further down. A new setting
     * needs its key handled in both read paths, both write paths, applyLogSettings and the removal
     * list in unregister.
     */
    private static final String FILE_LIMIT_PREF_KEY = "com.dallenia.p2m.sdk.plugin.logging.PREF_FILE_LIMIT";
    private static final String FILES_COUNT_PREF_KEY = "com.dallenia.p2m.sdk.plugin.logging.PREF_FILES_COUNT";
    private static final String UPLOAD_URL_PREF_KEY = "com.dallenia.p2m.sdk.plugin.logging.PREF_UPLOAD_URL";
    private static final boolean FILE_ENABLED_DEFAULT = true;
    private static final int DEFAULT_TYPE = 3;
    private static final String DEFAULT_LOG_PREFIX = "P2M_";
    private static final int DEFAULT_MIN_LEVEL = 1;
    /**
     * Equals 4 × 1024 × 1024 and is passed unchanged to setFileLimit when no limit has been
     * stored.
     */
    private static final int DEFAULT_FILE_LIMIT = 4194304;
    private static final int DEFAULT_FILES_COUNT = 5;
    private static final String DEFAULT_UPLOAD_URL = "http://203.0.113.10:8080/logging/logs/upload";
    /**
     * The type is treated as a bit mask: TYPE_BOTH is 1 | 2 = 3, which equals DEFAULT_TYPE, so
     * with no stored type an upload sends both the file archives and the logcat archive.
     */
    private static final int TYPE_LOGCAT = 1;
    private static final int TYPE_FILE = 2;
    private static final int TYPE_BOTH = TYPE_LOGCAT | TYPE_FILE;
    private static final boolean DISABLED_FLAG = false;
    private static final boolean ENABLED_FLAG = true;
    private static final int UPLOAD_TIMEOUT = 10;
    private static final String LOG_TAG = "LoggingPlugin";

    // Plugin specific constants
    private static final String PLUGIN_LOG_TAG = "LoggingPlugin";
    /**
     * Object id passed to createObject in getObjects.
     */
    private static final int OBJECT_ID = 51;

    // Resources definitions
    private static final int START_RESOURCE_ID = 0;
    private static final int STOP_RESOURCE_ID = 1;
    private static final int STATUS_RESOURCE_ID = 2;
    private static final int TYPE_RESOURCE_ID = 3;
    private static final int TAG_RESOURCE_ID = 4;
    private static final int MIN_LEVEL_RESOURCE_ID = 5;
    private static final int FILE_LIMIT_RESOURCE_ID = 6;
    private static final int FILES_COUNT_RESOURCE_ID = 7;
    private static final int UPLOAD_URL_RESOURCE_ID = 8;
    /**
     * The resource ids are both the keys of object.getResources() and the values the callbacks
     * compare with uri.getResourceId(), so each id must stay unique.
     */
    private static final int UPLOAD_RESOURCE_ID = 9;

    private static final int LEVEL_1 = 1;
    private static final int LEVEL_2 = 2;
    private static final int LEVEL_3 = 3;
    private static final int LEVEL_4 = 4;
    private static final int LEVEL_5 = 5;


    private static final String STATUS_PREF_KEY = "com.dallenia.p2m.sdk.plugin.logging.PREF_STATUS";
    private static final String TYPE_PREF_KEY = "com.dallenia.p2m.sdk.plugin.logging.PREF_TYPE";
    private static final String TAG_PREF_KEY = "com.dallenia.p2m.sdk.plugin.logging.TAG";
    private static final String MIN_LEVEL_PREF_KEY = "com.dallenia.p2m.sdk.plugin.logging.PREF_MIN_LEVEL";

    /**
     * Created lazily by getObjects and cleared by unregister; onWriteInst reads its resource map,
     * so it must exist before any instance write.
     */
    private IP2MObject object;

    /**
     * Cached by createResources so the list is built only once per registration.
     */
    private List<IP2MResource> resourceList = null;

    private PluginRegistry pluginRegistry = null;

    /**
     * Assigned only in getObjects; every callback, applyLogSettings, disableLogging and unregister
     * dereference it.
     */
    private SharedPreferences preferences;

    /**
     * Reset to false at the start of uploadLogs and read by onExec right after the call. Only an
     * IOException in the file-archive branch sets it to true.
     */
    private boolean uploadFailed;

    @Override
    public List<IP2MObject> getObjects() {
        // Lazy creation means repeated calls return the same object, and the preferences are
        // opened in the same step.
        if (object == null) {
            object = P2MImmutableObjectFactory.createObject(OBJECT_ID, PLUGIN_LOG_TAG, createResources(), objectOperations);
            preferences = p2mApi().getContext().getSharedPreferences("smsi_p2m_preferences", Context.MODE_PRIVATE);
        }
        return Collections.singletonList(object);
    }

    @Override
    public void unregister() {
        // disableLogging needs preferences, so it must run before preferences is nulled below. The
        // removal then also drops the status it just wrote, so a later Status read reports the
        // default true.
        super.unregister();
        disableLogging();
        preferences.edit()
                .remove(FILE_LIMIT_PREF_KEY)
                .remove(FILES_COUNT_PREF_KEY)
                .remove(MIN_LEVEL_PREF_KEY)
                .remove(STATUS_PREF_KEY)
                .remove(TAG_PREF_KEY)
                .remove(TYPE_PREF_KEY)
                .remove(UPLOAD_URL_PREF_KEY)
                .commit();
        object = null;
        pluginRegistry = null;
        resourceList = null;
        preferences = null;
        // Runs after disableLogging has already closed the file stream.
        PluginLog.clearInstance();
    }

    private List<IP2MResource> createResources() {
        // Built once. The executable, read-only and read/write factory methods decide which
        // operations the framework will route to resourceOperations for each id.
        if (resourceList == null) {
            resourceList = new ArrayList<IP2MResource>();

            // Executable
            resourceList.add(P2MResourceFactory.createExecutableResource(START_RESOURCE_ID, "Start",
                    P2MType.NONE, resourceOperations));
            resourceList.add(P2MResourceFactory.createExecutableResource(STOP_RESOURCE_ID, "Stop",
                    P2MType.NONE, resourceOperations));
            // Read only
            resourceList.add(P2MResourceFactory.createReadOnlyResource(STATUS_RESOURCE_ID, "Status", P2MType.BOOLEAN,
                    resourceOperations));
            // Read/Write
            resourceList.add(P2MResourceFactory.createReadWriteResource(TYPE_RESOURCE_ID, "Type", P2MType.INTEGER, false,
                    resourceOperations));
            resourceList.add(P2MResourceFactory.createReadWriteResource(TAG_RESOURCE_ID, "Tag", P2MType.STRING, false,
                    resourceOperations));
            resourceList.add(P2MResourceFactory.createReadWriteResource(MIN_LEVEL_RESOURCE_ID, "MinLevel",
                    P2MType.INTEGER, false, resourceOperations));
            resourceList.add(P2MResourceFactory.createReadWriteResource(FILE_LIMIT_RESOURCE_ID, "Log file limit",
                    P2MType.INTEGER, false, resourceOperations));
            resourceList.add(P2MResourceFactory.createReadWriteResource(FILES_COUNT_RESOURCE_ID, "Log files count",
                    P2MType.INTEGER, false, resourceOperations));
            resourceList.add(P2MResourceFactory.createReadWriteResource(UPLOAD_URL_RESOURCE_ID, "Upload URL",
                    P2MType.STRING, false, resourceOperations));
            // Executable
            resourceList.add(P2MResourceFactory.createExecutableResource(UPLOAD_RESOURCE_ID, "Upload",
                    P2MType.NONE, resourceOperations));
        }

        return resourceList;
    }

    /**
     * Whole-instance callbacks. They use the same preference keys and defaults as the per-resource
     * callbacks, so both paths report and store identical values.
     */
    IP2MImmutableObjectOperations objectOperations = new IP2MImmutableObjectOperations() {

        @Override
        public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
            P2MObjInstanceValue obj = new P2MObjInstanceValue();

            // Start, Stop and Upload are not included because they are executable. Status defaults
            // to true, so it reads enabled even before Start has ever run.
            obj.resources.put(STATUS_RESOURCE_ID, new P2MValue(preferences.getBoolean(STATUS_PREF_KEY, ENABLED_FLAG)));
            obj.resources.put(TYPE_RESOURCE_ID, new P2MValue(preferences.getInt(TYPE_PREF_KEY, DEFAULT_TYPE)));
            obj.resources.put(TAG_RESOURCE_ID, new P2MValue(preferences.getString(TAG_PREF_KEY, DEFAULT_LOG_PREFIX)));
            obj.resources.put(MIN_LEVEL_RESOURCE_ID, new P2MValue(preferences.getInt(MIN_LEVEL_PREF_KEY, DEFAULT_MIN_LEVEL)));
            obj.resources.put(FILE_LIMIT_RESOURCE_ID, new P2MValue(preferences.getInt(FILE_LIMIT_PREF_KEY,DEFAULT_FILE_LIMIT)));
            obj.resources.put(FILES_COUNT_RESOURCE_ID, new P2MValue(preferences.getInt(FILES_COUNT_PREF_KEY,DEFAULT_FILES_COUNT)));
            obj.resources.put(UPLOAD_URL_RESOURCE_ID, new P2MValue(preferences.getString(UPLOAD_URL_PREF_KEY,DEFAULT_UPLOAD_URL)));

            return new ReadResult<P2MObjInstanceValue>(P2MError.P2M_205_CONTENT, obj);
        }

        @Override
        public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue instance) {
            P2MError result = null;

            // Incoming keys are checked against the object's own resource map before anything is
            // stored.
            Map<Integer, IP2MResource> resources = object.getResources();

            for (Map.Entry<Integer, P2MValue> i : instance.resources.entrySet()) {
                int key = i.getKey();
                P2MValue value = i.getValue();

                IP2MResource resource;
                // A known id that is not one of the six writable ones, such as Status or Start,
                // passes this check, matches no branch below and is skipped without error.
                if ((resource = resources.get(key)) != null) {

                    if (TYPE_RESOURCE_ID == key) {
                        // Modify data in preferences
                        preferences.edit().putInt(TYPE_PREF_KEY, value.asInteger()).commit();
                    }

                    if (TAG_RESOURCE_ID == key) {
                        // Modify data in preferences
                        preferences.edit().putString(TAG_PREF_KEY, value.asString()).commit();
                    }

                    if (MIN_LEVEL_RESOURCE_ID == key) {
                        // Modify data in preferences
                        preferences.edit().putInt(MIN_LEVEL_PREF_KEY, value.asInteger()).commit();
                    }

                    if (FILE_LIMIT_RESOURCE_ID == key) {
                        // Modify data in preferences
                        preferences.edit().putInt(FILE_LIMIT_PREF_KEY, value.asInteger()).commit();
                    }

                    if (FILES_COUNT_RESOURCE_ID == key) {
                        // Modify data in preferences
                        preferences.edit().putInt(FILES_COUNT_PREF_KEY, value.asInteger()).commit();
                    }

                    if (UPLOAD_URL_RESOURCE_ID == key) {
                        // Modify data in preferences
                        preferences.edit().putString(UPLOAD_URL_PREF_KEY, value.asString()).commit();
                    }



                } else {
                    // Entries visited before the unknown key have already been committed, so the
                    // write can be partly applied. Map iteration order decides which entries those
                    // are. An empty instance stores nothing and returns 204.
                    pluginLog().e(LOG_TAG, "onWriteInst, key " + key + " does not exist");

                    result = P2MError.P2M_402_BAD_OPTION;
                    return result;
                }
            }

            result = P2MError.P2M_204_CHANGED;

            return result;
        }

    };

    /**
     * Single-resource callbacks. Unlisted ids fall back to P2MDefaultResourceOperations for reads
     * and get 500 for writes.
     */
    IP2MResourceOperations resourceOperations = new P2MDefaultResourceOperations() {

        @Override
        public ReadResult<P2MValue> onRead(P2MUri uri) {
            P2MError error = P2MError.P2M_205_CONTENT;
            ReadResult<P2MValue> result;

            // Every branch reads the same key with the same default as onReadInst.
            if (STATUS_RESOURCE_ID == uri.getResourceId()) {
                P2MValue value = new P2MValue(preferences.getBoolean(STATUS_PREF_KEY, ENABLED_FLAG));
                result = new ReadResult<P2MValue>(error, value);
            } else if (TYPE_RESOURCE_ID == uri.getResourceId()) {
                P2MValue value = new P2MValue(preferences.getInt(TYPE_PREF_KEY, DEFAULT_TYPE));
                result = new ReadResult<P2MValue>(error, value);
            } else if (TAG_RESOURCE_ID == uri.getResourceId()) {
                P2MValue value = new P2MValue(preferences.getString(TAG_PREF_KEY, DEFAULT_LOG_PREFIX));
                result = new ReadResult<P2MValue>(error, value);
            } else if (MIN_LEVEL_RESOURCE_ID == uri.getResourceId()) {
                P2MValue value = new P2MValue(preferences.getInt(MIN_LEVEL_PREF_KEY, DEFAULT_MIN_LEVEL));
                result = new ReadResult<P2MValue>(error, value);
            } else if (FILE_LIMIT_RESOURCE_ID == uri.getResourceId()) {
                P2MValue value = new P2MValue(preferences.getInt(FILE_LIMIT_PREF_KEY, DEFAULT_FILE_LIMIT));
                result = new ReadResult<P2MValue>(error, value);
            } else if (FILES_COUNT_RESOURCE_ID == uri.getResourceId()) {
                P2MValue value = new P2MValue(preferences.getInt(FILES_COUNT_PREF_KEY, DEFAULT_FILES_COUNT));
                result = new ReadResult<P2MValue>(error, value);
            } else if (UPLOAD_URL_RESOURCE_ID == uri.getResourceId()) {
                P2MValue value = new P2MValue(preferences.getString(UPLOAD_URL_PREF_KEY, DEFAULT_UPLOAD_URL));
                result = new ReadResult<P2MValue>(error, value);
            } else {
                // Reached for the executable ids 0, 1 and 9, which have no stored value.
                result = super.onRead(uri);
            }

            return result;
        }

        @Override
        public P2MError onWrite(P2MUri uri, P2MValue newValue) {
            P2MError result = P2MError.P2M_204_CHANGED;

            // Values are only committed here; the logger picks them up on the next Start.
            if (TYPE_RESOURCE_ID == uri.getResourceId()) {
                preferences.edit().putInt(TYPE_PREF_KEY, newValue.asInteger()).commit();
            } else if (TAG_RESOURCE_ID == uri.getResourceId()) {
                preferences.edit().putString(TAG_PREF_KEY, newValue.asString()).commit();
            } else if (MIN_LEVEL_RESOURCE_ID == uri.getResourceId()) {
                preferences.edit().putInt(MIN_LEVEL_PREF_KEY, newValue.asInteger()).commit();
            } else if (FILE_LIMIT_RESOURCE_ID == uri.getResourceId()) {
                preferences.edit().putInt(FILE_LIMIT_PREF_KEY, newValue.asInteger()).commit();
            } else if (FILES_COUNT_RESOURCE_ID == uri.getResourceId()) {
                preferences.edit().putInt(FILES_COUNT_PREF_KEY, newValue.asInteger()).commit();
            } else if (UPLOAD_URL_RESOURCE_ID == uri.getResourceId()) {
                preferences.edit().putString(UPLOAD_URL_PREF_KEY, newValue.asString()).commit();
            } else {
                // Status and the executable ids end here, as does any unknown id.
                result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }

            return result;
        }

        @Override
        public P2MError onExec(P2MUri uri, P2MValue value) {
            P2MError result;

            // Start applies every stored setting and reports 205 rather than 204.
            if (uri.getResourceId() == START_RESOURCE_ID) {
                applyLogSettings();
                result = P2MError.P2M_205_CONTENT;
            } else if (STOP_RESOURCE_ID == uri.getResourceId()) {
                disableLogging();
                result = P2MError.P2M_204_CHANGED;
            } else if (UPLOAD_RESOURCE_ID == uri.getResourceId()) {
                // uploadLogs runs synchronously on the calling thread, so uploadFailed already
                // holds its result when checked below.
                uploadLogs();
                if (uploadFailed) {
                    result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
                } else {
                    // Local log files are deleted only when no file-branch IOException occurred. A
                    // stored type other than 1, 2 or 3 uploads nothing, yet still reaches this
                    // branch.
                    PluginLog.deleteLogFiles();
                    result = P2MError.P2M_204_CHANGED;
                }
            } else {
                result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }

            return result;
        }

    };

    @Override
    public PluginRegistry getRegistry() {
        // Created on first request and nulled by unregister, so a re-registered plugin gets a new
        // registry.
        if (pluginRegistry == null) {
            pluginRegistry = new PluginRegistry();
        }
        return pluginRegistry;
    }

    @Override
    public IGenericActivity<? extends AbstractPlugin> getPluginActivity() {
        // The plugin supplies no activity, receiver or service; each getter returns null.
        return null;
    }

    @Override
    public IGenericReceiver<? extends AbstractPlugin> getPluginReceiver() {
        return null;
    }

    @Override
    public IGenericService<? extends AbstractPlugin> getPluginService() {
        return null;
    }

    /**
     * All three API version getters return 0.
     */
    @Override
    public int getAPIMajorVersion() {
        return 0;
    }

    @Override
    public int getAPITargetMinorVersion() {
        return 0;
    }

    @Override
    public int getAPIRequiredMinorVersion() {
        return 0;
    }

    @Override
    public String pluginVersion() {
        return "1.0.1";
    }

    @Override
    public String pluginName() {
        return "LoggingMO Plugin";
    }

    /**
     * Pushes each stored value into the PluginLog instance. The min level is shifted by
     * adjustMinLevel, file output is switched on regardless of type, and the status is marked
     * enabled. The log file is opened last, after all settings are in place.
     */
    private void applyLogSettings() {
        PluginLog log = PluginLog.getInstance(p2mApi());

        log.setType(preferences.getInt(TYPE_PREF_KEY, DEFAULT_TYPE));
        log.setFileLimit(preferences.getInt(FILE_LIMIT_PREF_KEY, DEFAULT_FILE_LIMIT));
        log.setLogPrefix(preferences.getString(TAG_PREF_KEY, DEFAULT_LOG_PREFIX));
        log.setMinLevel(adjustMinLevel(preferences.getInt(MIN_LEVEL_PREF_KEY, DEFAULT_MIN_LEVEL)));
        log.setNumZipFiles(preferences.getInt(FILES_COUNT_PREF_KEY, DEFAULT_FILES_COUNT));
        log.setFileEnabled(FILE_ENABLED_DEFAULT);
        preferences.edit().putBoolean(STATUS_PREF_KEY, ENABLED_FLAG).commit();

        PluginLog.createAndOpenLogFile(p2mApi().getContext());
    }

    /**
     * Marks the status disabled first, then stops file output before closing the stream, so no
     * write targets a closed stream.
     */
    private void disableLogging() {
        preferences.edit().putBoolean(STATUS_PREF_KEY, DISABLED_FLAG).commit();
        PluginLog.getInstance(p2mApi()).setFileEnabled(DISABLED_FLAG);
        PluginLog.closeFileStream();
    }

    /**
     * Sends archives as byte arrays to the stored upload URL with a Client-ID header. The file and
     * logcat branches are independent and selected by bits of the stored type.
     */
    private void uploadLogs() {
        uploadFailed = false;
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Client-ID", TransportUtil.getClientId(p2mApi().getContext()));

        int type = preferences.getInt(TYPE_PREF_KEY, DEFAULT_TYPE);
        String uploadUrl = preferences.getString(UPLOAD_URL_PREF_KEY, DEFAULT_UPLOAD_URL);

        // Runs for type 2 or 3.
        if (type == TYPE_FILE || type == TYPE_BOTH) {
            File dir = p2mApi().getContext().getDir("p2m_logs", Context.MODE_PRIVATE);
            BufferedInputStream fiStream = null;
            File logFile = new File(dir, "logP2M.txt");
            pluginLog().e(LOG_TAG, "Current log file size: " + logFile.length());
            // The archive is named from the current date via PluginLog's formatter. flushLog runs
            // before zipping so buffered entries reach logP2M.txt first.
            File zipFile = new File(dir, PluginLog.LOG_ARCHIVE_FILENAME_DATE_FORMATER.format(new Date()) + ".zip");
            PluginLog.getInstance(p2mApi()).flushLog();
            PluginLog.zippFile(logFile, zipFile);
            byte[] buffer = null;

            try {
                // The buffer is sized to the zip's length and filled by a single read call.
                buffer = new byte[(int) zipFile.length()];
                fiStream = new BufferedInputStream(new FileInputStream(zipFile));
                fiStream.read(buffer);
                fiStream.close();

                p2mApi().getUtils().uploadData(p2mApi().getContext(), uploadUrl, buffer, UPLOAD_TIMEOUT, headerMap, null, null, 0l);

                // The fresh zip is deleted before listArchives runs, so it is not sent a second
                // time. The loop then uploads every other .zip file left in the log directory.
                zipFile.delete();

                // Upload the archives remaining in the log directory
                List<String> zips = listArchives();
                for (String archName : zips) {
                    File archFile = new File(dir, archName);
                    buffer = new byte[(int) archFile.length()];
                    fiStream = new BufferedInputStream(new FileInputStream(archFile));
                    fiStream.read(buffer);
                    fiStream.close();

                    // Empty archives are skipped.
                    if (buffer.length > 0) {
                        p2mApi().getUtils().uploadData(p2mApi().getContext(), uploadUrl, buffer, UPLOAD_TIMEOUT, headerMap,
                                null, null, 0l);
                    }
                }
            } catch (IOException e) {
                // Any IOException stops the remaining uploads. Archives already sent stay on disk
                // because onExec skips deleteLogFiles when uploadFailed is true.
                pluginLog().e(LOG_TAG, "Uploading log archives failed", e);
                uploadFailed = true;
                if (zipFile != null) {
                    zipFile.delete();
                }
            } finally {
                // Closes the stream when a read or upload threw before the stream's own close call
                // was reached.
                if (fiStream != null) {
                    try {
                        fiStream.close();
                    } catch (IOException e) {
                        pluginLog().e(LOG_TAG, e.toString());
                    }
                }
            }
        }
        // Runs for type 1 or 3.
        if (type == TYPE_LOGCAT || type == TYPE_BOTH) {
            File logcatFile = createLogcatArchive();
            // If createLogcatArchive failed, the zip may be empty. The buffer then has length 0
            // and the upload is skipped.
            byte[] buffer = new byte[(int) logcatFile.length()];
            BufferedInputStream fiStream = null;

            try {
                fiStream = new BufferedInputStream(new FileInputStream(logcatFile));
                fiStream.read(buffer, 0, buffer.length);
                fiStream.close();

                if (buffer.length > 0) {
                    p2mApi().getUtils().uploadData(p2mApi().getContext(), uploadUrl, buffer, UPLOAD_TIMEOUT, headerMap, null, null, 0l);
                }
                // Deleted only after a successful read.
                logcatFile.delete();
            } catch (IOException e) {
                // Errors here go to Logger rather than pluginLog and leave uploadFailed unchanged,
                // so onExec still reports success.
                Logger.e(LOG_TAG, e.toString());
            } finally {
                if (fiStream != null) {
                    try {
                        fiStream.close();
                    } catch (IOException e) {
                        Logger.e(LOG_TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Dumps logcat to a text file in the log directory, zips it into logcat.zip and returns the
     * zip.
     */
    private File createLogcatArchive() {
        File dir = p2mApi().getContext().getDir("p2m_logs", Context.MODE_PRIVATE);
        File logcatFile = new File(dir.getPath() + File.separatorChar + "logcat.txt");
        File zipFile = new File(dir.getPath() + File.separatorChar + "logcat.zip");

        try {
            logcatFile.setReadable(true, false);
            zipFile.createNewFile();
            zipFile.setReadable(true, false);

            // "-d" makes logcat dump its buffer and exit. waitFor blocks until it finishes, so the
            // text file is complete before it is zipped.
            Runtime.getRuntime().exec("logcat -d -f" + logcatFile.getAbsolutePath()).waitFor();
            PluginLog.zippFile(logcatFile, zipFile);
        } catch (IOException | InterruptedException e) {
            Logger.e(LOG_TAG, e.toString());
        }

        // The text dump is removed in every case, and the zip is returned even after an exception.
        // In that case it may be the empty file made by createNewFile.
        logcatFile.delete();
        return zipFile;
    }

    /**
     * Adds one to the stored level, so the default 1 is passed to setMinLevel as 2.
     */
    private static int adjustMinLevel(int level){
        return level+1;
    }

    /**
     * Returns bare file names, not paths, of the .zip entries in the log directory, in the order
     * File.list gives them; callers rebuild the File against the same directory.
     */
    private LinkedList<String> listArchives(){
        String[] pathNames;
        File f = p2mApi().getContext().getDir("p2m_logs", Context.MODE_PRIVATE);
        pathNames = f.list();

        LinkedList<String> archives = new LinkedList<String>();
        for(String path : pathNames){
            if (path.endsWith(".zip")){
                archives.add(path);
            }
        }

        return archives;
    }
}
