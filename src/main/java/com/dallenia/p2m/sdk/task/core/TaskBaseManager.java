/*
 * Runs a persisted task queue for a service. startTask appends each start intent, with an
 * increasing timestamp, to an intent queue file and starts the service. startCommand then posts
 * work to one background HandlerThread. There, doWork loads the saved task queue, merges intents
 * newer than the queue's stored timestamp, runs each task's doWork in rounds and rewrites the
 * queue file after every task. Tasks that answer ASYNC go to DispatchHandler, which starts an
 * AsyncTaskRunner that posts the task back to the work thread when it ends. pendingCount counts
 * outstanding work and reports the last start id once it drops to zero. initializeModule must run
 * before startCommand.
 */
package com.dallenia.p2m.sdk.task.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.StaticPluginInit;
import com.dallenia.p2m.sdk.task.tasks.PollTask;
import com.dallenia.p2m.sdk.task.tasks.TaskFactory;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.sdk.util.ExceptionHandler;
import com.dallenia.p2m.sdk.util.SQLiteWrapper;
import com.dallenia.p2m.sdk.util.SerializablePair;
import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Owns the two handlers, the work thread's looper and the queue files. Both queue files use the
 * same layout: a version code long, a timestamp long, then the serialized list. On SDK levels
 * above 17 that layout is wrapped in an AesWrapper encryption stream.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TaskBaseManager {
    private static final String LOG_TAG = "P2M_TASK_BASE_MANAGER";

    /**
     * Queue files are written to the .tmp name first and then renamed over the .enc name, so
     * readers only see a finished file.
     */
    private static final String TASK_QUEUE_FILE = "base_task_queue.enc";
    private static final String TASK_QUEUE_TMP_FILE = "base_task_queue.tmp";

    private static final String INTENT_QUEUE_FILE = "base_intent_queue.enc";
    private static final String INTENT_QUEUE_TMP_FILE = "base_intent_queue.tmp";
    /**
     * Holds notifications returned by the server state when a clear-all intent is handled, saved
     * encrypted for sending later.
     */
    public static final String NOTIFICATIONS_TO_SEND_FILE = "p2m_notifications_outstanding.enc";

    /**
     * Bundle key carrying the async task id back from AsyncTaskRunner to WorkHandler, so the id
     * can be removed from activeAsyncTasks.
     */
    private static final String ASYNC_TASK_ID_EXTRA = "asyncTask_id";

    /**
     * A boolean extra on a start intent; when true, WorkHandler.clearAllTasks wipes queues,
     * pending messages, runners and server state before the task is built.
     */
    public static final String CLEAR_ALL_TASKS_EXTRA = "CLEAR_ALL_TASKS_EXTRA";
    /**
     * Task queue files whose stored version code is below this value have no timestamp long, so
     * loadTaskQueue reads the timestamp only at or above it and otherwise uses 0.
     */
    private static final long MIN_TIMESTAMP_VERSION = 10007000L;

    // cached
    private static long lastVersionCode = -1;

    /**
     * Created in initializeModule and read from other threads, hence volatile; null until then,
     * which notifyAsyncDone checks.
     */
    private volatile WorkHandler workHandler;
    /**
     * Bound to the looper of the thread that calls initializeModule. It receives both async starts
     * and work-finished messages.
     */
    private volatile DispatchHandler dispatchHandler;
    private volatile Looper looper;
    /**
     * Raised by startCommand and by each async start, lowered by each MSG_WORK_FINISHED. At zero
     * or below, the service is told all work is done.
     */
    private volatile int pendingCount = 0;

    private TaskBaseHandler.ServiceImplementation serviceImplementation = null;
    private boolean initialized = false;

    /**
     * Maps task id to its running AsyncTaskRunner. It is static and replaced by initializeModule,
     * and every access locks on the map because both handlers' threads use it.
     */
    private static LongSparseArray<Object> activeAsyncTasks;
    /**
     * Only the most recent start id is kept, and that is the one passed to allWorkFinished.
     */
    private int lastStartId = -1;

    /**
     * These four values only serve as distinct Message.what codes; each handler switches on them.
     */
    private static int MSG_START_ASYNC_TASK = 6554665;
    private static int MSG_WORK_FINISHED = 9983454;
    private static int MSG_SEQUENCE_INTENT = 903562;
    private static int MSG_SEQUENCE_ASYNC_TASK = 133579;

    /**
     * Set by a runner when its background work begins and cleared when it ends. stopCurrentJob
     * waits on whichever runner it holds.
     */
    private static volatile AsyncTaskRunner currentAsyncTask = null;

    /**
     * Makes a Bundle writable with Java serialization. Serializable values are kept as they are,
     * nested Bundles are wrapped recursively, and any other value type throws
     * IllegalArgumentException.
     */
    private final static class SerializedBundle implements Serializable {
        private static final long serialVersionUID = 1744427884726428404L;

        Map<String, Serializable> values;

        /**
         * Capacity example: 6 keys give 6*4/3+1 = 9 slots, and 9 at the default 0.75 load factor
         * holds 6.75 entries, so 6 fit without a resize.
         */
        SerializedBundle(Bundle bundle) {
            // sized so that it will not typically need rehashing
            values = new HashMap<String, Serializable>(bundle.size() * 4 / 3 + 1);
            for (String key : bundle.keySet()) {
                Object object = bundle.get(key);
                // Null values pass the cast and are restored by toBundle through putSerializable
                // with a null value.
                if (object == null || object instanceof Serializable) {
                    values.put(key, (Serializable) object);
                } else {
                    if (object instanceof Bundle) {
                        values.put(key, new SerializedBundle((Bundle) object));
                    } else {
                        throw new IllegalArgumentException("Intent used to start task contains non-serializable extra: " + key);
                    }
                }
            }
        }

        /**
         * Rebuilds a Bundle, unwrapping nested SerializedBundle values back into Bundles at any
         * depth.
         */
        Bundle toBundle() {
            Bundle bundle = new Bundle(values.size());
            for (Map.Entry<String, Serializable> e : values.entrySet()) {
                String key = e.getKey();
                Serializable value = e.getValue();
                if (value instanceof SerializedBundle) {
                    bundle.putBundle(key, ((SerializedBundle) value).toBundle());
                } else {
                    bundle.putSerializable(key, value);
                }
            }
            return bundle;
        }
    }

    /**
     * Keeps only an intent's action and extras. toIntent builds a new Intent from the action, so
     * data, categories, flags and components are not carried through the file.
     */
    private final static class SerializedIntent implements Serializable {
        private static final long serialVersionUID = 2203276369284135871L;

        String action;
        SerializedBundle extras;

        SerializedIntent(Intent intent) {
            action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                extras = new SerializedBundle(bundle);
            }
        }

        Intent toIntent() {
            Intent intent = new Intent(action);
            if (extras != null) {
                intent.replaceExtras(extras.toBundle());
            }
            return intent;
        }
    }

    // Binds between WORK_HANDLER and DISPATCH_HANDLER
    private static final class WorkHandler extends Handler {
        TaskBaseManager manager;

        public WorkHandler(Looper looper, TaskBaseManager instance) {
            super(looper);
            manager = instance;
        }

        /**
         * Runs on the work thread. A start intent first gets the clear-all check and then becomes
         * a task through TaskFactory. A returning async task is passed straight to doWork. Its id
         * is removed from activeAsyncTasks only after doWork, so doWork still sees it as active
         * and takes the replace-if-queued branch. Every message ends with one MSG_WORK_FINISHED;
         * its payload is null when doWork stopped because P2M is disabled.
         */
        @Override
        public void handleMessage(Message msg) {
            TaskBase task = null;
            if (msg.what == MSG_SEQUENCE_INTENT) {
                Logger.d(LOG_TAG, "TaskBaseManager handle message: SEQUENCE_INTENT");
                Intent intent = (Intent) msg.obj;
                clearAllTasks(intent);
                task = TaskFactory.create(manager.getContext(), intent);
            } else if (msg.what == MSG_SEQUENCE_ASYNC_TASK) {
                Logger.d(LOG_TAG, "TaskBaseManager handle message: SEQUENCE_ASYNC_TASK");
                task = (TaskBase) msg.obj;
            }

            List<TaskBase> queue = manager.doWork(task);

            if (msg.what == MSG_SEQUENCE_ASYNC_TASK) {
                Bundle msg_data = msg.getData();
                if (msg_data != null) {
                    long asyncTaskID = msg_data.getLong(ASYNC_TASK_ID_EXTRA);
                    boolean isInMap;

                    synchronized (activeAsyncTasks) {
                        isInMap = activeAsyncTasks.get(asyncTaskID) != null;
                        if (isInMap) {
                            activeAsyncTasks.remove(asyncTaskID);
                        }
                    }
                    Logger.d(LOG_TAG, "asyncTask with id: " + asyncTaskID + " removed from activeAsyncTasks: " + isInMap);
                }
            }

            // This matches the increment made by startCommand or by the async start, so
            // pendingCount stays balanced.
            Message done_msg = manager.dispatchHandler.obtainMessage();
            done_msg.what = MSG_WORK_FINISHED;
            done_msg.obj = queue;
            manager.dispatchHandler.sendMessage(done_msg);
        }

        /**
         * Does nothing unless CLEAR_ALL_TASKS_EXTRA is true. Otherwise it writes an empty task
         * queue and an empty intent queue with timestamp 0, drops this handler's queued messages,
         * cancels each registered runner with interruption, and empties the map before clearing
         * the server state.
         */
        private void clearAllTasks(Intent intent) {

            if (intent.getBooleanExtra(CLEAR_ALL_TASKS_EXTRA, false)) {

                Logger.d(LOG_TAG, "TaskBaseManager handle message: clearing all tasks, messages and notifications");
                manager.clearQueue();
                saveIntentQueue(manager.getContext(), null, 0);
                removeMessages(MSG_SEQUENCE_INTENT);
                removeMessages(MSG_SEQUENCE_ASYNC_TASK);
                removeMessages(MSG_START_ASYNC_TASK);
                removeMessages(MSG_WORK_FINISHED);
                synchronized (activeAsyncTasks) {
                    long asyncTaskID;
                    AsyncTaskRunner anAsyncTask;
                    for (int i = 0; i < activeAsyncTasks.size(); i++) {
                        asyncTaskID = activeAsyncTasks.keyAt(i);
                        anAsyncTask = (AsyncTaskRunner) activeAsyncTasks.get(asyncTaskID);

                        if (anAsyncTask != null) {
                            anAsyncTask.cancel(true);
                        }
                    }
                    activeAsyncTasks.clear();
                }

                // Notifications that the server state still has to send are written to
                // NOTIFICATIONS_TO_SEND_FILE rather than lost. Nothing is written when the list is
                // null or empty.
                List notificationsToSend = P2MCore.instance(manager.getContext().getApplicationContext()).getServerState().clear(0, true);
                if (notificationsToSend != null && notificationsToSend.size() > 0) {
                    Logger.i(LOG_TAG, "Saving " + notificationsToSend.size() + " notification(s) for sending after (re)bootstrap");

                    // saving notifications
                    AesWrapper.encryptAndSerializeObjectToFile(manager.getContext().getApplicationContext(),
                            notificationsToSend, NOTIFICATIONS_TO_SEND_FILE);
                }
            }
        }
    }

    /**
     * Runs one TaskAsyncBase's runAsync on an AsyncTask worker thread and hands the task back to
     * the work thread. As the task's CancellationCheck, it lets runAsync poll for cancellation.
     */
    private static final class AsyncTaskRunner extends AsyncTask
            implements CancellationCheck {

        TaskBaseManager manager;

        public AsyncTaskRunner(TaskBaseManager instance) {
            manager = instance;
        }

        /**
         * Per AsyncTask, this runs off the main thread, while onPostExecute and onCancelled run on
         * the main thread after it returns.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runAsyncTask((TaskAsyncBase[]) params);
        }

        @Override
        protected void onCancelled(Object task) {
            onCancelledTask((TaskAsyncBase) task);
        }

        @Override
        protected void onPostExecute(Object task) {
            notifyAsyncDone((TaskAsyncBase) task);
        }

        /**
         * The task is returned whether runAsync finished or threw. Exceptions are only logged, so
         * the task still goes back through onPostExecute or onCancelled.
         */
        protected TaskAsyncBase runAsyncTask(TaskAsyncBase... tasks) {
            // only the first passed task is run
            TaskAsyncBase task = tasks[0];

            Logger.d(LOG_TAG, "Run parallel task:" + task.getClass().toString() +
                    " , id:" + task.id());

            // Must come before runAsync so the task can ask isJobCanceled while it runs.
            task.setCheckIfJobIsCanceled(this);

            currentAsyncTask = this;

            try {
                task.runAsync();
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Parallel task threw exception: ", e);
            }
            //in case we canceled by stopCurrentJob - leave the task now
            // Cleared before the notify under the waiter's lock, so stopCurrentJob stops waiting.
            synchronized (this) {
                // Done under this runner's monitor, the same lock stopCurrentJob waits on, so its
                // while-loop sees the null and the notify cannot slip in before it waits.
                currentAsyncTask = null;
                notify();
            }

            return task;
        }

        /**
         * Posts the task to the work thread as MSG_SEQUENCE_ASYNC_TASK with its id in the data
         * Bundle. Nothing is posted when the runner was cancelled or the work handler is gone.
         */
        protected void notifyAsyncDone(TaskAsyncBase task) {
            // if task was canceled, we won't be sending it back to worker
            if (!isCancelled() && manager.workHandler != null) {
                Message msg = manager.workHandler.obtainMessage();
                msg.what = MSG_SEQUENCE_ASYNC_TASK;
                msg.obj = task;

                Bundle bundle = new Bundle();
                bundle.putLong(ASYNC_TASK_ID_EXTRA, task.id());
                msg.setData(bundle);

                manager.workHandler.sendMessage(msg);
            }

        }

        /**
         * isCancelled() is always true when onCancelled runs, so the notifyAsyncDone call here
         * posts nothing and the cancel ends with this log line.
         */
        protected void onCancelledTask(TaskAsyncBase task) {

            Logger.d(LOG_TAG, "onCancelled(" + task + ")");
            notifyAsyncDone(task);
        }

        @Override
        public boolean isJobCanceled() {
            return this.isCancelled();
        }
    }

    // MAIN HANDLER ->
    // Work in sequence mode [WORK_HANDLER]
    // Dispatcher mode [DISPATCH_HANDLER]
    private static final class DispatchHandler extends Handler {
        TaskBaseManager manager;

        public DispatchHandler(TaskBaseManager instance) {
            manager = instance;
        }

        /**
         * Runs on the dispatch looper. Example: two startCommand calls make pendingCount 2, and
         * one ASYNC start makes it 3. Two work-finished messages bring it to 1. The async result's
         * doWork then sends a third, which brings it to 0, and the service is stopped with the
         * last start id.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_ASYNC_TASK) {
                manager.pendingCount += 1;

                AsyncTaskRunner newRunner = new AsyncTaskRunner(manager);
                // The runner is registered before execute, so a doWork running concurrently sees
                // the id as active and does not start a second runner for it.
                registerAsyncTask(((TaskAsyncBase) msg.obj).id(), newRunner);
                newRunner.execute(new TaskAsyncBase[]{(TaskAsyncBase) msg.obj});
            } else if (msg.what == MSG_WORK_FINISHED) {
                manager.pendingCount -= 1;
                if (manager.pendingCount <= 0) {
                    manager.onAllWorkersFinished();
                }
            }
        }
    }

    /**
     * The service implementation supplies the Context and takes the stop and alarm calls; most
     * methods need it to be non-null.
     */
    public TaskBaseManager(TaskBaseHandler.ServiceImplementation service) {
        serviceImplementation = service;
    }

    private Context getContext() {
        return serviceImplementation != null
                ? serviceImplementation.getServiceContext() : null;
    }

    public void setServiceImplementation(TaskBaseHandler.ServiceImplementation service) {
        serviceImplementation = service;
    }

    /**
     * Repeated calls do nothing until destroy resets the flag. A new call then starts a fresh
     * HandlerThread and a fresh, empty activeAsyncTasks map.
     */
    public void initializeModule() {
        Logger.d(LOG_TAG, "InitializeModule()");

        if (!initialized) {
            initialized = true;

            ExceptionHandler.setDefaultUncaughtExceptionHandler();

            dispatchHandler = new DispatchHandler(this);
            HandlerThread thread = new HandlerThread("IntentService[TaskBaseManager]");
            thread.start();

            looper = thread.getLooper();
            workHandler = new WorkHandler(looper, this);

            // Replacing the static map forgets runners that a previous instance registered.
            activeAsyncTasks = new LongSparseArray<Object>();
        }
    }

    /**
     * Blocks the caller until the current runner leaves runAsyncTask. cancel(true) interrupts its
     * thread, and wait releases the monitor until runAsyncTask clears currentAsyncTask and
     * notifies on it.
     */
    public void stopCurrentJob() {
        Logger.d(LOG_TAG, "stopCurrentJob()");
        // Read once into a local so that the same runner is cancelled, locked and compared even if
        // a later runner replaces the static field.
        AsyncTaskRunner runner = currentAsyncTask;
        if (runner != null) {
            Logger.d(LOG_TAG, "Stopping currently active async task");

            //Interrupts the currently active job
            synchronized (runner) {
                // cancel(true) is issued while holding the monitor, and wait() releases it so the
                // runner can enter its synchronized block and notify.
                runner.cancel(true);
                try {
                    while (currentAsyncTask == runner) runner.wait();
                } catch (InterruptedException e) {
                    Logger.e(LOG_TAG, "AsyncTask not finished before thread is terminated!", e);
                }
            }
        }
    }

    /**
     * When P2M is disabled or the plugin is not initialized, the service is stopped with id -1 and
     * pendingCount is left unchanged. Otherwise the intent is queued on the work thread and
     * counted as one unit of pending work.
     */
    public void startCommand(Intent intent, int startId) {
        Log.v(LOG_TAG, "startCommand, startId: " + startId);

        if (P2MSDK.isP2MDisabled(getContext())) {
            Logger.d(LOG_TAG, "onStartCommand: P2M is disabled, ignore received intent");
            stopSelf();
            return;
        }

        if (!StaticPluginInit.isInitialized()) {
            Log.d(LOG_TAG, "onStartCommand: P2M is not initialized, ignore received intent");
            stopSelf();
            return;
        }

        // Incremented before sending so the matching MSG_WORK_FINISHED cannot drive the count to
        // zero first.
        pendingCount++;

        Message msg = workHandler.obtainMessage();
        msg.what = MSG_SEQUENCE_INTENT;
        msg.obj = intent;

        lastStartId = startId;

        workHandler.sendMessage(msg);

        Log.v(LOG_TAG, "onStartCommand end");
    }

    /**
     * Forwards the id to the service implementation; stopSelf sends -1 instead of a start id.
     */
    private void stopSelfWithId(int startId) {
        Logger.d(LOG_TAG, "stopSelf(), startId: " + startId);
        serviceImplementation.allWorkFinished(startId);
    }

    private void stopSelf() {
        Logger.d(LOG_TAG, "stopSelf()");
        serviceImplementation.allWorkFinished(-1);
    }

    /**
     * Static and synchronized on the class, sharing the lock with startTask and the intent-queue
     * I/O.
     */
    private static synchronized void startService(Context context) {
        Logger.d(LOG_TAG, "startService(), build: " + Build.VERSION.SDK_INT);

        if (P2MSDK.isP2MDisabled(context)) {
            Logger.d(LOG_TAG, "startService: P2M is disabled, service will not be started");
            return;
        }

        if (!StaticPluginInit.isInitialized()) {
            Log.d(LOG_TAG, "startService: P2M is not initialized, service will not be started");
            return;
        }

        TaskBaseHandler.startTask(context);
    }

    /**
     * The saved tasks get cleanup and the task queue file is deleted only when
     * TaskBaseHandler.stopTask reports true. The intent queue file is left in place.
     */
    public static void stopService(Context context) {
        Logger.d(LOG_TAG, "stopService()");
        if (TaskBaseHandler.stopTask(context)) {
            for (TaskBase task : savedTasks(context)) {
                // Saved tasks are deserialized without a context, so onCreate is called before
                // cleanUp(false).
                task.onCreate(context).cleanUp(false);
            }

            File f = new File(context.getFilesDir(), TASK_QUEUE_FILE);
            if (f.exists()) {
                if (f.delete()) {
                    Logger.d(LOG_TAG, "Removing TASK_QUEUE_FILE");
                } else {
                    Logger.e(LOG_TAG, "Could not remove TASK_QUEUE_FILE");
                }
            }
        }
    }

    /**
     * Intents with an action are appended to the intent queue file before the service is started;
     * intents without one only start the service. Building the SerializedIntent can throw
     * IllegalArgumentException for an unsupported extra, and then nothing is saved or started.
     */
    public synchronized static void startTask(Context ctx, Intent intent) {
        Logger.d(LOG_TAG, "startTask(), Intent: " + intent);
        // persist this start intent for later processing
        if (intent != null && intent.getAction() != null) {
            // A one-element array lets loadIntentQueue return the stored timestamp. It stays 0
            // when no file exists, so the first entry gets timestamp 1.
            long ts[] = new long[1];
            List<SerializablePair<SerializedIntent, Long>> queue = loadIntentQueue(ctx, ts);
            if (queue == null) {
                queue = new LinkedList<SerializablePair<SerializedIntent, Long>>();
            }
            SerializedIntent scopy = new SerializedIntent(intent);
            // Example: the file holds timestamp 5, so the new entry gets 6 and 6 is written back
            // as the file's timestamp. doWork later takes every entry above its own stored
            // timestamp.
            queue.add(new SerializablePair<SerializedIntent, Long>(scopy, ++ts[0]));
            //last element of queue will always have timestamp just higher then TS - make it TS ...
            saveIntentQueue(ctx, queue, ts[0]);
            Logger.d(LOG_TAG, "Saved start task intent: " + intent.getAction());
        } else {
            Logger.d(LOG_TAG, "Poke intent received, not saved in queue");
        }

        startService(ctx);
    }

    /**
     * A null queue is written when doWork has consumed all entries, keeping only the timestamp.
     * Errors are logged and not rethrown, so callers get no failure signal.
     */
    private synchronized static void saveIntentQueue(Context ctx,
                                                     List<SerializablePair<SerializedIntent, Long>> queue,
                                                     long TS) {
        FileOutputStream fos = null;
        ObjectOutputStream os;

        try {
            fos = ctx.openFileOutput(INTENT_QUEUE_TMP_FILE, Context.MODE_PRIVATE);
            // The reader in loadIntentQueue uses the same SDK threshold, so a file is always read
            // with the kind of stream that wrote it.
            if (Build.VERSION.SDK_INT > 17) {
                os = AesWrapper.getInstance(ctx).getEncryptionOutputStream(fos);
            } else {
                os = new ObjectOutputStream(fos);
            }

            // The layout must stay version, timestamp, list, because loadIntentQueue reads the
            // fields in exactly that order.
            os.writeLong(P2MSDK.versionCode());
            os.writeLong(TS);
            os.writeObject(queue);
            os.flush();
            os.close();
            // synced once closed, when the cipher has written its final bytes
            AesWrapper.syncClosedFile(new File(ctx.getFilesDir(), INTENT_QUEUE_TMP_FILE));

            //without encryption the target has to be deleted before renaming
            File fin = new File(ctx.getFilesDir(), INTENT_QUEUE_TMP_FILE);
            File fout = new File(ctx.getFilesDir(), INTENT_QUEUE_FILE);
            if (!SQLiteWrapper.isEncryptionEnabled()) {
                fout.delete();
                Logger.d(LOG_TAG, "Deleting the target before renaming the original");
            }

            //rename temp file
            if (!fin.renameTo(fout)) {
                Logger.e(LOG_TAG, "failed to write to intent queue file");
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Failed to serialize task start intents", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Failed to close stream", e);
                }
            }
        }
    }

    /**
     * Returns the saved list, which is null when the file is missing, unreadable or holds a null
     * list. The file's timestamp goes into ts[0] when ts is given.
     */
    @SuppressWarnings("unchecked")
    private synchronized static List<SerializablePair<SerializedIntent, Long>> loadIntentQueue(Context ctx,
                                                                                               long ts[]) {
        ObjectInputStream os = null;
        FileInputStream fis = null;
        List<SerializablePair<SerializedIntent, Long>> queue = null;
        boolean loaded = false;

        try {
            fis = ctx.openFileInput(INTENT_QUEUE_FILE);
            if (Build.VERSION.SDK_INT > 17) {
                os = AesWrapper.getInstance(ctx).getDecryptionInputStream(fis);
            } else {
                os = new ObjectInputStream(fis);
            }

            // The version code is read only to advance past it; unlike loadTaskQueue, this method
            // does no version-dependent parsing.
            os.readLong();
            if (ts != null) {
                ts[0] = os.readLong();
            } else {
                os.readLong();
            }
            queue = (List<SerializablePair<SerializedIntent, Long>>) os.readObject();
            Logger.d(LOG_TAG, queue != null ? "TaskBaseManager loadTaskStartIntents SIZE=" + queue.size()
                    : "TaskBaseManager loadTaskStartIntents is NULL");
            os.close();
            loaded = true;
        } catch (FileNotFoundException e) {
            Logger.d(LOG_TAG, "TaskBaseManager CANNOT LOAD INTENT QUEUE FILE");
            queue = null;
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Loading intent queue failed", e);
            queue = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Closing input stream exception", e);
                }
            }
        }

        // loaded stays false on any exception, and the log line is the only extra effect.
        if (!loaded) {
            Logger.d(LOG_TAG, "TaskBaseManager no saved intent queue");
        }

        return queue;
    }

    private void onAllWorkersFinished() {
        Logger.d(LOG_TAG, "allWorkersFinished()");
        stopSelfWithId(lastStartId);
    }

    /**
     * Quitting the looper ends the HandlerThread. Messages still queued on it are not handled, and
     * initializeModule may run again afterwards.
     */
    public void destroy() {
        Logger.d(LOG_TAG, "destroy()");

        if (looper != null) {
            looper.quit();
        }
        initialized = false;
    }

    /**
     * Returns the list and timestamp, or a pair of two nulls on any failure. Reading a file also
     * updates the static lastVersionCode.
     */
    @SuppressWarnings("unchecked")
    private static Pair<List<TaskBase>, Long> loadTaskQueue(Context ctx) {
        ObjectInputStream os = null;
        // last timestamp - will restore when loading queue from file
        long TS = 0;
        try {
            FileInputStream fis = ctx.openFileInput(TASK_QUEUE_FILE);
            if (Build.VERSION.SDK_INT > 17) {
                os = AesWrapper.getInstance(ctx).getDecryptionInputStream(fis);
            } else {
                os = new ObjectInputStream(fis);
            }
            lastVersionCode = os.readLong();
            if (lastVersionCode >= MIN_TIMESTAMP_VERSION) {
                TS = os.readLong();
            }
            ArrayList<TaskBase> list = (ArrayList<TaskBase>) os.readObject();
            return new Pair<List<TaskBase>, Long>(list, TS);
        } catch (FileNotFoundException e) {
            Logger.d(LOG_TAG, "TaskBaseManager CANNOT LOAD QUEUE FILE");
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Loading queue failed", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Closing input stream exception", e);
                }
            }
        }
        // Both values are null here, so callers must test first before unboxing second.
        return Pair.create(null, null);
    }

    /**
     * The whole pair is replaced when the list is null, which gives an empty list with timestamp 0
     * and avoids unboxing a null timestamp in doWork.
     */
    private Pair<List<TaskBase>, Long> loadQueue() {
        Pair<List<TaskBase>, Long> p = loadTaskQueue(getContext());

        List<TaskBase> queue = p.first;
        if (queue != null) {
            int i = 0;
            Logger.d(LOG_TAG, "TaskBaseManager loadQueue SIZE=" + queue.size() + " :");
            for (TaskBase task : queue) {
                // Deserialized tasks get the service context before doWork runs them.
                task.onCreate(getContext());
                Logger.d(LOG_TAG, "QUEUED TASK [" + i + "] " + task.toString());
                ++i;
            }
        } else {
            Logger.d(LOG_TAG, "TaskBaseManager CREATED EMPTY QUEUE");
            p = new Pair<List<TaskBase>, Long>(new ArrayList<TaskBase>(), 0L);
        }
        return p;
    }

    /**
     * Writes an empty list with timestamp 0, so every entry still in the intent queue counts as
     * new to the next doWork.
     */
    private void clearQueue() {
        saveQueue(new ArrayList<TaskBase>(0), 0L);
    }

    /**
     * Nothing is written when P2M is disabled: the queue file is removed and the service is
     * stopped, and this happens on each such call. Otherwise the file is written with the same
     * temp-then-rename steps as saveIntentQueue.
     */
    private void saveQueue(List<TaskBase> queue, long TS) {
        Logger.d(LOG_TAG, "TaskBaseManager saveQueue SIZE=" + queue.size());
        ObjectOutputStream os = null;

        if (P2MSDK.isP2MDisabled(getContext())) {
            Logger.d(LOG_TAG, "saveQueue: P2M is disabled, clear queue");
            File f = new File(getContext().getFilesDir(), TASK_QUEUE_FILE);
            if (f.exists()) {
                Logger.d(LOG_TAG, "Removing TASK_QUEUE_FILE");
                f.delete();
            }
            stopSelf();

            return;
        }

        try {
            FileOutputStream fos = getContext().openFileOutput(TASK_QUEUE_TMP_FILE,
                    Context.MODE_PRIVATE);
            if (Build.VERSION.SDK_INT > 17) {
                os = AesWrapper.getInstance(getContext()).getEncryptionOutputStream(fos);
            } else {
                os = new ObjectOutputStream(fos);
            }
            os.writeLong(P2MSDK.versionCode());
            os.writeLong(TS);
            os.writeObject(queue);
            os.flush();
            os.close();
            // Cleared after a successful close so the finally block does not close the stream a
            // second time.
            os = null;
            // synced once closed, when the cipher has written its final bytes
            AesWrapper.syncClosedFile(new File(getContext().getFilesDir(), TASK_QUEUE_TMP_FILE));

            //without encryption the target has to be deleted before renaming
            File fin = new File(getContext().getFilesDir(), TASK_QUEUE_TMP_FILE);
            File fout = new File(getContext().getFilesDir(), TASK_QUEUE_FILE);
            if (!SQLiteWrapper.isEncryptionEnabled()) {
                fout.delete();
                Logger.d(LOG_TAG, "Deleting the target before renaming the original");
            }

            //rename temp file
            if (!fin.renameTo(fout)) {
                Logger.e(LOG_TAG, "failed to rename saved queue file");
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Failed to serialize task queue to file", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    Logger.w(LOG_TAG, "Failed to close ObjectOutputStream", e);
                }
            }
        }
    }

    /**
     * The returned tasks have not had onCreate called. When nothing could be loaded the result is
     * an immutable empty list.
     */
    public static List<TaskBase> savedTasks(Context ctx) {
        Pair<List<TaskBase>, Long> p = loadTaskQueue(ctx);

        return p.first == null ? Collections.<TaskBase>emptyList() : p.first;
    }

    public static boolean isTaskQueued(Context ctx, String action) {
        return isAnyTaskQueued(ctx, new String[]{action});
    }

    /**
     * Searches the saved tasks first and then the intents not yet consumed, returning on the first
     * action equal to any entry in actions. Tasks with a null action are skipped.
     */
    public static boolean isAnyTaskQueued(Context ctx, String[] actions) {
        for (TaskBase task : savedTasks(ctx)) {
            if (task.getAction() != null) {
                for (String action : actions) {
                    if (task.getAction().equals(action)) {
                        return true;
                    }
                }
            }
        }

        List<SerializablePair<SerializedIntent, Long>> intentQueue = loadIntentQueue(ctx, null);
        if (intentQueue != null) {
            for (SerializablePair<SerializedIntent, Long> pair : intentQueue) {
                String action = pair.getFirst().action;
                if (action != null) {
                    for (String testAction : actions) {
                        if (action.equals(testAction)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    // MAIN WORK FUNCTION
    private List<TaskBase> doWork(TaskBase meWork) {
        // Loads the queue, merges new start intents and places meWork, then runs tasks in rounds.
        // Each round handles every task's result, rewrites the queue file and builds the list for
        // the next round. The result is the remaining queue, or null when P2M becomes disabled
        // during a run.
        boolean qDirty = false;

        Logger.d(LOG_TAG, "Worker entered work method, new_task: " + meWork);
        // LOAD EXISTING QUEUE
        Pair<List<TaskBase>, Long> p = loadQueue();
        List<TaskBase> work_queue = p.first;
        long oldTS = p.second;

        // First consume saved start task intents
        long tsLocal[] = new long[1];
        // Loading, merging and the empty rewrite happen under the class lock that startTask also
        // holds, so an intent appended concurrently is neither lost nor merged twice.
        List<SerializablePair<SerializedIntent, Long>> intentQueue;
        synchronized (TaskBaseManager.class) {
            intentQueue = loadIntentQueue(getContext(), tsLocal);
            if (intentQueue != null) {
                for (SerializablePair<SerializedIntent, Long> pair : intentQueue) {
                    // Example: the task queue holds timestamp 4 and the intent file has entries 5
                    // and 6 with file timestamp 6. Both entries are added, oldTS becomes 6, and
                    // the intent file is rewritten empty with timestamp 6.
                    if (pair.getSecond() > oldTS) {
                        SerializedIntent intent = pair.getFirst();
                        //Clear all existing tasks if the intent asks for it
                        workHandler.clearAllTasks(intent.toIntent());
                        // toIntent is called a second time here, so the clear-all check and the
                        // factory each get their own Intent.
                        TaskBase task = TaskFactory.create(getContext(), intent.toIntent());
                        // in case that new task is of same type as an active (pending) task in the LOCAL
                        // than we need to remove it
                        dropMatchingTasks(task, work_queue);
                        work_queue.add(task);
                        qDirty = true;
                        Logger.d(LOG_TAG, "Added task from saved start intent: " + task.getAction() + ", from action: " + intent.action);
                    }
                }
                // also save last timestamp
                oldTS = tsLocal[0];
                // The consumed intent file keeps the timestamp, and the same timestamp is later
                // saved with the task queue, so the two stay in step.
                saveIntentQueue(getContext(), null, oldTS);
            }
        }

        if (meWork != null) {
            // A task that just came back from its runner is still registered at this point, so
            // this branch holds for async results.
            if (isAsyncTaskActive(meWork.id())) {
                //asynch task thats not finished ...
                //if a task with the same id is already queued, replace it,
                //otherwise ignore it
                for (TaskBase task : work_queue) {
                    // Async results are re-added only if a task with their id is still queued, so
                    // a task dropped meanwhile (for example by CLEAR_ALL) is not revived.
                    if (task.id() == meWork.id()) {
                        dropMatchingTasks(meWork, work_queue);
                        // but we put the newId to the front
                        work_queue.add(0, meWork);
                        qDirty = true;
                        // The loop exits right after changing work_queue, which keeps the for-each
                        // iterator from throwing ConcurrentModificationException.
                        break;
                    }
                }

            } else {
                // in case that new task is of same type as an active (pending) task in the QUEUE
                // than we have to remove it from the QUEUE and replace it with a new one
                dropMatchingTasks(meWork, work_queue);
                // New tasks go to the front, after any task they replace has been dropped.
                work_queue.add(0, meWork);
                qDirty = true;
            }
        }

        if (qDirty) {
            saveQueue(work_queue, oldTS);
        }

        // when receiving undefined(meWork)
        // will make sure POLL task exists and it will start chain of polls.
        ensurePollTask(work_queue);

        // With work queued and no alarm set, a one-hour alarm is set as a fallback so the queue is
        // looked at again.
        if (work_queue.size() > 0 && !isAlarmActive()) {
            Logger.d(LOG_TAG, "Initializing TaskBaseManager verifier alarm");
            scheduleRetryIn(3600);
        }

        // Each round iterates a copy, so the adds and removes below on work_queue cannot disturb
        // the iteration.
        ArrayList<TaskBase> working_tasks = new ArrayList<TaskBase>(work_queue);
        ArrayList<TaskBase> next_round_tasks = new ArrayList<TaskBase>();

        while (working_tasks.size() > 0) {
            // A break ends only the current round; tasks already collected in next_round_tasks
            // still run in the next round.
            boolean breakWorkOut = false;
            for (TaskBase task : working_tasks) {
                // RUN TASK
                TaskResult result = task.doWork();
                Logger.d(LOG_TAG, "TaskBaseManager RESULT: " + result.toString()
                        + ", Task:" + task.toString());

                // Checked after every task so that a disable taking effect mid-run stops work at
                // once, with the service stopped and null returned.
                if (P2MSDK.isP2MDisabled(getContext())) {
                    Logger.d(LOG_TAG, "work: P2M is disabled, ignore received intent");
                    stopSelf();

                    return null;
                }

                // this heavily depends on particular implementation of doWork methods
                if ((result == TaskResult.FORCE_RETRY) || (task.isPriorityTask() && !(result == TaskResult.ERROR || result == TaskResult.SUCCESS))) {
                    // The task stays queued for a later doWork call but leaves this run, and it is
                    // placed at the front.
                    work_queue.remove(task);
                    // move task to position 0 to avoid existance of another task calculated based on previous results.
                    // (ex: dropMatchingTasks)
                    work_queue.add(0, task);
                    breakWorkOut = true;
                } else if (result == TaskResult.RETRY_ALL) {
                    // we should retry this task but also
                    // other tasks from oldWorkQueue
                    work_queue.add(task);
                    // remove(Object) drops the first occurrence, so adding and then removing moves
                    // the task to the end of the queue.
                    work_queue.remove(task);
                    dropMatchingTasks(task, next_round_tasks);

                    // The task runs again in the next round, with any earlier copy of it in that
                    // list dropped first.
                    next_round_tasks.add(task);
                } else if (result == TaskResult.SKIP || result == TaskResult.REPEAT_ONCE) {
                    // nothing, task report that it is still working
                } else if (result == TaskResult.RETRY) {
                    // For RETRY the task itself stays queued, and only its successor, if any, is
                    // queued and run in the next round.
                    TaskBase new_task = task.nextTask(result);
                    if (new_task != null) {
                        dropMatchingTasks(new_task, work_queue);
                        dropMatchingTasks(new_task, next_round_tasks);
                        next_round_tasks.add(new_task);
                        work_queue.add(new_task);
                    }
                } else if (result == TaskResult.ASYNC) {
                    // The task stays queued while its runner works. A runner is started only when
                    // none is registered for this id.
                    boolean isActive = isAsyncTaskActive(task.id());

                    Logger.d(LOG_TAG, "TaskBaseManager asyncTaskActive: " + isActive);
                    if (!isActive) {
                        // no active thread, start it
                        sendStartAsyncTask(task);
                    }
                } else if (result == TaskResult.CLEAR_ALL) {
                    // Emptying both lists and breaking ends the whole run, because the next round
                    // has nothing left to run.
                    Logger.d(LOG_TAG, "CLEAR_ALL tasks");
                    work_queue.clear();
                    next_round_tasks.clear();
                    breakWorkOut = true;
                } else {
                    // Covers SUCCESS, ERROR and any other result. The successor replaces matching
                    // tasks and runs next round, and the finished task is cleaned up and removed.
                    TaskBase new_task = task.nextTask(result);
                    if (new_task != null) {
                        // add it to queue in order to have next_task overwrite others
                        dropMatchingTasks(new_task, work_queue);
                        dropMatchingTasks(new_task, next_round_tasks);

                        next_round_tasks.add(new_task);
                        work_queue.add(new_task);
                    }

                    task.cleanUp(result == TaskResult.SUCCESS);

                    work_queue.remove(task);
                }
                // Saved after every task so that work already done survives if the process stops
                // mid-run.
                saveQueue(work_queue, oldTS);

                if (breakWorkOut) {
                    break;
                }
            }

            // prepare for next round
            working_tasks.clear();
            // The loop ends once a round adds nothing for the next one.
            working_tasks.addAll(next_round_tasks);
            next_round_tasks.clear();
        }

        // TaskBaseManager scheduling of alarm
        scheduleRetry(work_queue);

        //reset
        TaskBaseDataHolder.instance(getContext()).setBoolean("SHOULD_FORCE_", false);

        // Returned as the MSG_WORK_FINISHED payload.
        return work_queue;
    }

    /**
     * A missing poll task is not added straight to work_queue. It goes through startTask into the
     * intent file, so the next doWork call picks it up.
     */
    private void ensurePollTask(List<TaskBase> work_queue) {
        boolean existsPoll = false;
        for (TaskBase task : work_queue) {
            if (task.getAction().equals("com.dallenia.p2m.PollTask")) {
                existsPoll = true;
                break;
            }
        }

        if (!existsPoll) {
            Logger.d(LOG_TAG, "poll doesn't exist, but it should, create it.");

            Intent intent = PollTask.getStartIntent(null, 0);
            startTask(getContext(), intent);
        }
    }

    /**
     * Reset tasks empty the list. Tasks whose id is not 1 replace every entry with the same id,
     * without cleanup. Tasks with id 1 replace equal tasks, cleaning each one up, only when they
     * are unique; otherwise nothing is dropped. Example: a new id 7 task removes both queued id 7
     * tasks.
     */
    private void dropMatchingTasks(TaskBase newTask, List<TaskBase> list_to_work_on) {
        if (newTask.isResetTask()) {
            Logger.d(LOG_TAG, "DROP ALL tasks from queue!");
            list_to_work_on.clear();
        } else if (newTask.id() != 1) {
            // Matches are collected first and removed afterwards with removeAll, so the list is
            // not changed while it is being iterated.
            List<TaskBase> forRemoval = new ArrayList<TaskBase>();
            for (TaskBase task : list_to_work_on) {
                if (task.id() == newTask.id()) {
                    forRemoval.add(task);
                }
            }

            Logger.d(LOG_TAG, "DROP ALL tasks with id " + newTask.id() + " FROM QUEUE");
            Logger.d(LOG_TAG, "DROP ALL tasks with id result: " + list_to_work_on.removeAll(forRemoval));

        } else if (newTask.isUnique()) {
            List<TaskBase> forRemoval = new ArrayList<TaskBase>();
            for (TaskBase task : list_to_work_on) {
                if (task.isEqualTask(newTask)) {
                    forRemoval.add(task);
                    //before removing it, cleanup task
                    task.cleanUp(false);
                }
            }
            Logger.d(LOG_TAG, "DROP ALL " + newTask.getClass().toString()
                    + " FROM QUEUE, forRemoval size: " + forRemoval.size());
            Logger.d(LOG_TAG, "DROP ALL result: " + list_to_work_on.removeAll(forRemoval));
        }
    }

    /**
     * Posts the task to DispatchHandler, which registers and runs it on its own thread. false
     * means sendMessage refused the message, as Handler does once its looper is quitting.
     */
    private boolean sendStartAsyncTask(TaskBase asyncTask) {
        boolean isOK = false;
        Message msg = dispatchHandler.obtainMessage();
        msg.what = MSG_START_ASYNC_TASK;
        msg.obj = asyncTask;

        if (!dispatchHandler.sendMessage(msg)) {
            Logger.e(LOG_TAG, "Handler couldn't send message!!!");
        } else {
            isOK = true;
        }
        return isOK;
    }

    /**
     * Returns false before initializeModule has created the map, and false when the id is not
     * registered.
     */
    public static boolean isAsyncTaskActive(long asyncTaskID) {
        boolean isActive = false;
        if (activeAsyncTasks != null) {
            synchronized (activeAsyncTasks) {
                isActive = activeAsyncTasks.get(asyncTaskID) != null;
            }
        }

        return isActive;
    }

    private static void registerAsyncTask(long asyncTaskID, AsyncTaskRunner asyncTaskRunner) {

        synchronized (activeAsyncTasks) {
            activeAsyncTasks.put(asyncTaskID, asyncTaskRunner);
        }
    }

    /**
     * Picks the retry task with the smallest positive retry timeout, in seconds, and records its
     * retry counts. An alarm is set if none is active, or if the new time is earlier than the
     * stored one, or if the stored time is unset or already past.
     */
    private void scheduleRetry(List<TaskBase> taskBaseList) {

        Logger.d(LOG_TAG, "scheduleRetry()");
        int minRetryTimeout = Integer.MAX_VALUE;
        TaskRetryBase retryTask = null;
        for (TaskBase task : taskBaseList) {
            if (task instanceof TaskRetryBase) {
                TaskRetryBase retryTaskTmp = (TaskRetryBase) task;
                int timeout = retryTaskTmp.getRetryTimeout();
                if (minRetryTimeout > timeout && timeout > 0) {
                    minRetryTimeout = timeout;
                    retryTask = retryTaskTmp;
                }
            }
        }

        // No candidate found: the stored retry data is reset to -1 and the timeout is set to 0, so
        // nothing is scheduled.
        if (minRetryTimeout == Integer.MAX_VALUE) {
            TaskBaseDataHolder.instance(getContext()).setInt("RETRY_COUNT", -1);
            TaskBaseDataHolder.instance(getContext()).setInt("MAX_RETRY", -1);
            TaskBaseDataHolder.instance(getContext()).setLong("RETRY_TIMEOUT", -1L);
            minRetryTimeout = 0;
        }

        if (minRetryTimeout > 0) {
            Logger.d(LOG_TAG, "minRetryTimeout for all tasks, in seconds: " + minRetryTimeout);
            Logger.d(LOG_TAG, "absoluteRetryTimeout should be: " + calcAbsoluteTime(minRetryTimeout));

            TaskBaseDataHolder.instance(getContext()).setInt("RETRY_COUNT", retryTask.getCurrentRetryCount());
            TaskBaseDataHolder.instance(getContext()).setInt("MAX_RETRY", retryTask.getMaxRetryCount());

            if (isAlarmActive()) {
                long retryTimeout = TaskBaseDataHolder.instance(getContext()).getLong("RETRY_TIMEOUT", -1L);
                Logger.d(LOG_TAG, "TaskBaseManager, alarm is already active and scheduled to " + retryTimeout);

                // if new timeout is smaller than current alarm timeout, redefine it,
                long absoluteRetryTimeout = calcAbsoluteTime(minRetryTimeout);
                long currentAbsoluteTime = calcAbsoluteTime(0);

                // Example: the stored alarm is due 600 s from now and the new minimum is 300 s, so
                // 300 s is earlier and the alarm is rescheduled. A 900 s minimum keeps the
                // existing alarm.
                if (retryTimeout == -1L || absoluteRetryTimeout < retryTimeout ||
                        retryTimeout < currentAbsoluteTime) {
                    Logger.d(LOG_TAG, "TaskBaseManager, ScheduleRetry in seconds:" + minRetryTimeout
                            + ", in absolute time: " + absoluteRetryTimeout);
                    scheduleRetryIn(minRetryTimeout);
                }
            } else {
                Logger.d(LOG_TAG, "TaskBaseManager, no active alarms, ScheduleRetry in seconds:" + minRetryTimeout);
                scheduleRetryIn(minRetryTimeout);
            }
        }

    }

    /**
     * The absolute due time is stored as RETRY_TIMEOUT before the service schedules the alarm, so
     * scheduleRetry can later compare against it.
     */
    private void scheduleRetryIn(int retryTimeoutInSeconds) {
        Logger.d(LOG_TAG, "scheduleRetryIn(), retryTimeoutInSeconds: " + retryTimeoutInSeconds);
        long absoluteTime = calcAbsoluteTime(retryTimeoutInSeconds);
        TaskBaseDataHolder.instance(getContext()).setLong("RETRY_TIMEOUT", absoluteTime);

        serviceImplementation.scheduleRetry(retryTimeoutInSeconds, absoluteTime);
    }

    private boolean isAlarmActive() {
        Logger.d(LOG_TAG, "isAlarmActive()");

        return serviceImplementation.isAlarmActive();
    }

    /**
     * Returns the current time plus the given seconds, in epoch milliseconds; 3600 gives one hour
     * from now.
     */
    static long calcAbsoluteTime(int seconds) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, seconds);
        return now.getTimeInMillis();
    }

    /**
     * Returns -1 until loadTaskQueue has read a queue file header in this process.
     */
    public static long getLastVersionCode() {
        return lastVersionCode;
    }
}
