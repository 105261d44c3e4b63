/*
 * Process-wide core that owns the server state, the object registry and the registration helper.
 * It forwards object operations (resource changes, attribute writes, execute, observation
 * cancelling) to P2MObjects and keeps plugin APIs keyed by interface class. It also serializes
 * work through a FIFO list of Runnables: callers append, and start a RunInQueueTask when the list
 * was empty. handleTaskQueue runs the head outside the lock, only then removes it and wakes
 * waiters, and reports whether work remains. Because a running entry stays in the list until it
 * finishes, callers see a busy queue and do not start another task for it.
 */
package com.dallenia.p2m.sdk.core;

import android.content.Context;

import com.dallenia.p2m.core.ICore;
import com.dallenia.p2m.core.IP2MExecutorPluginAPI;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.task.tasks.RunInQueueTask;
import com.dallenia.p2m.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class P2MCore implements ICore {

    /**
     * volatile lets the double-checked locking in instance() publish a fully built core to other
     * threads.
     */
    private static volatile P2MCore sharedInstance = null;

    private static final String logTag = "P2M_Core";

    private final Context context;
    private final P2MServerState serverState;
    private final P2MObjects objects;
    private final P2MRegister register;
    private final IdentityHashMap<Class<?>, Set<Object>> pluginAPIs = new IdentityHashMap<>();
    /**
     * The list's own monitor guards every access and is also the monitor used for wait and
     * notifyAll.
     */
    private final LinkedList<Runnable> taskQueue = new LinkedList<>();


    /**
     * serverState is built first because P2MObjects is constructed with it.
     */
    private P2MCore(Context ctx, String serverName) {
        this.context = ctx;
        this.serverState = new P2MServerState(ctx);
        objects = new P2MObjects(ctx, serverState);
        register = new P2MRegister();
    }

    /**
     * Only the first call's context is kept; later calls get the existing core regardless of their
     * argument.
     */
    public static P2MCore instance(Context ctx) {
        if (sharedInstance == null) {
            synchronized (P2MCore.class) {
                if (sharedInstance == null) {
                   sharedInstance = new P2MCore(ctx, "testSrv??");
                }
            }
        }
        return sharedInstance;
    }

    public static void init(Context context){
        instance(context);
    }


    /**
     * Does nothing when no core has been created yet.
     */
    public static final void clearData(){
        if( sharedInstance !=null && sharedInstance.objects != null){
            sharedInstance.objects.clearData();
        }
    }

    /**
     * The next instance() call builds a new core with an empty plugin registry and an empty queue.
     * References already held to the old core keep pointing at it.
     */
    public static void uninit(){
        sharedInstance = null;
    }

    public P2MServerState getServerState() {
        return serverState;
    }

    public boolean registerObject(IP2MObject obj) {
        return objects.addObject(obj);
    }

    /**
     * Stops at the first object that fails, leaving earlier ones registered. A null list returns
     * false, and an empty list returns true.
     */
    public boolean registerObjects(List<IP2MObject> objs) {
        if (objs != null){
            for(IP2MObject obj : objs) {
                if (!objects.addObject(obj)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void unregisterObjects() {
        objects.clearAll();
        serverState.clearNotificationAlarm();
    }

    public IP2MObject getObjectById( int id) {
        return objects.getObject(id);
    }

    public P2MObjects getP2MObjects() {
        return objects;
    }

    public P2MError handleRegister() {
        Logger.d(logTag, "handleRegister");
        return  register.register();
    }

    public void handleUnregister() {
        Logger.d(logTag, "handleUnregister");
        register.unregister();
    }

    @Override
    public void asyncResourceChange(int objInstId, long instId, Set<Integer> resIds) {
        objects.asyncResourceChange(objInstId, instId, resIds);
    }

    @Override
    public void asyncResourceChange(int objInstId, long instId, int resId) {
        // Wrapping the id in a singleton set lets both overloads share the same P2MObjects path.
        objects.asyncResourceChange(objInstId, instId, Collections.singleton(resId));
    }

    @Override
    public void asyncInstanceChange(int objInstId, long instId) {
        objects.asyncInstanceChange(objInstId, instId);
    }

    /** Run Write Attributes operation on received P2MUri and observe attrs. */
    public P2MError handleWriteAttributesRequest(P2MUri uri, Integer pmin, Integer pmax, int srvId) {
        // Only pmin and pmax are set; the other three observe attributes are passed as null.
        P2MObserveAttributes attrs = new P2MObserveAttributes(pmin, pmax, null, null, null);
        return objects.writeAttributes(uri, srvId, attrs);
    }

    @Override
    public P2MError executeUri(P2MUri uri, P2MValue request){
        return objects.objectExecute(uri, request);
    }

    @Override
    public void cancelAllObservationsByServer(int srvId) {
        objects.cancelAllObservationsByServerAndClearState(srvId);
    }

    @Override
    public <T> void registerPluginAPI(Class<T> apiClass, T api) {
        // The set for a class is created on first registration. Being a HashSet, it keeps one
        // entry when the same api object is registered twice.
        Set<Object> apis = pluginAPIs.get(apiClass);
        if (apis == null) {
            apis = new HashSet<>();
            pluginAPIs.put(apiClass, apis);
        }
        apis.add(api);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getUniquePluginAPI( Class<T> apiClass) {
        // Returns null when nothing is registered and the single entry when there is one. Two or
        // more entries throw, since no removal exists and a present set is never empty.
        Set<Object> apis = pluginAPIs.get(apiClass);
        if (apis == null) {
            return null;
        }
        else if (apis.size() > 1) {
            throw new IllegalArgumentException("API class " + apiClass + " not unique");
        }
        else {
            return (T) apis.iterator().next();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Set<T> getPluginAPI( Class<T> apiClass) {
        Set<Object> apis = pluginAPIs.get(apiClass);
        if (apis == null) {
            return Collections.emptySet();
        } else {
            // The returned set is a read-only view of the live set, so later registrations show
            // through it.
            return (Set<T>) Collections.unmodifiableSet(apis);
        }
    }

    @Override
    public IP2MExecutorPluginAPI getExecutorPluginAPI(int objId){
        Set<IP2MExecutorPluginAPI> listExecutorApi = getPluginAPI(IP2MExecutorPluginAPI.class);
        if(listExecutorApi != null) {
            // Returns the first executor whose object id matches. If several match, HashSet
            // iteration order decides which one.
            for (IP2MExecutorPluginAPI executorApi : listExecutorApi) {
                if(executorApi.getObjectID() == objId){
                    return executorApi;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isTaskQueueThread() {
        // Always false, so runNowInTaskQueue never runs its runnable inline and always queues and
        // waits.
        return false;
    }

    /**
     * Run <tt>runnable</tt> in task queue. If not running in the task queue
     * thread, then <tt>runnable</tt> is queued and a blocking wait is used
     * until it has run and been removed from the queue.
     */
    @Override
    public void runNowInTaskQueue(Runnable runnable) {
        if (isTaskQueueThread()) {
            runnable.run();
        } else {
            boolean wasEmpty;
            synchronized(taskQueue) {
                // An empty list means nothing is pending or running, so this caller must start a
                // RunInQueueTask. Otherwise an earlier start is relied on to reach the new entry.
                wasEmpty = taskQueue.isEmpty();
                taskQueue.add(runnable);
            }
            if (wasEmpty) {
                // The task is started outside the lock so the queue stays available to other
                // threads meanwhile.
                RunInQueueTask.startRunInQueueTask(context);
            }
            try {
                synchronized(taskQueue) {
                    // The condition is rechecked after each wake because notifyAll fires for every
                    // finished entry and waits can wake spuriously. contains uses equals, so the
                    // same runnable queued twice keeps the caller waiting until both copies are
                    // gone.
                    while (taskQueue.contains(runnable)) {
                        taskQueue.wait();
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt becomes an unchecked exception, while the runnable stays queued
                // and may still run later.
                throw new RuntimeException(e);
            }
        }
    }

    /** Same as <tt>runNowInTaskQueue</tt> but <tt>runnable</tt>
     * is run later on the task queue thread.
     */
    @Override
    public void runLaterInTaskQueue(Runnable runnable) {
        boolean wasEmpty;
        synchronized(taskQueue) {
            wasEmpty = taskQueue.isEmpty();
            taskQueue.add(runnable);
        }
        if (wasEmpty) {
            RunInQueueTask.startRunInQueueTask(context);
        }
    }

    public boolean handleTaskQueue() {
        Runnable runnable;
        synchronized(taskQueue) {
            if (taskQueue.isEmpty()) {
                return false;
            } else {
                // The head is read but not removed, so producers and waiters still see it while it
                // runs.
                runnable = taskQueue.getFirst();
            }
        }
        try {
            runnable.run();
        } catch (Throwable e) {
            // Any Throwable is logged rather than rethrown, so the entry is still removed and its
            // waiters are released.
            Logger.e(logTag, e);
        }
        synchronized (taskQueue) {
            // The entry removed is the one just run, since new entries are appended at the tail
            // and only this method removes.
            taskQueue.removeFirst();
            taskQueue.notifyAll();
            // For example, with [a, b] queued: a runs, is removed, and true is returned; the next
            // call runs b and returns false.
            return !taskQueue.isEmpty();
        }
    }
}
