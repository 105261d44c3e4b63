package com.dallenia.p2m.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MResourceNotification;
import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MObserveRegistry.AbstractObservationVisitor;
import com.dallenia.p2m.sdk.core.P2MObserveRegistry.InstanceNotificationData;
import com.dallenia.p2m.sdk.core.P2MObserveRegistry.InstanceObservation;
import com.dallenia.p2m.sdk.core.P2MObserveRegistry.Observation;
import com.dallenia.p2m.sdk.core.P2MObserveRegistry.ResourceObservation;
import com.dallenia.p2m.sdk.core.P2MObserveRegistry.ServerInfo;
import com.dallenia.p2m.sdk.core.P2MObserveRegistry.Transaction;
import com.dallenia.p2m.sdk.core.P2MObserveRegistry.VisitorResult;
import com.dallenia.p2m.sdk.util.option.Option;
import com.dallenia.p2m.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements P2MNotificationManager and registers itself with serverState in the constructor, so
 * peek, take, confirm and notificationAlarm are the calls that manager makes on it.
 */
public final class P2MObserveService implements P2MNotificationManager
{
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "P2M_ObserveService";
    /**
     * Retry delays in seconds after a failed send, indexed by the server's consecutive error count
     * and capped at the last entry: errorCount 0 waits 60 s, 2 waits 300 s, and any count of 7 or
     * more waits 240 minutes (14400 s).
     */
    private static final long[] BACKOFF_SECONDS = {
        1 * 60,
        5 * 60,
        5 * 60,
        10 * 60,
        30 * 60,
        60 * 60,
        120 * 60,
        240 * 60,
    };
    /**
     * Formats wall-clock times for log lines; every use is inside code running on the service
     * thread.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS"); // only for debug

    /**
     * Source of current object values, read when a change is turned into notification payloads.
     */
    private final P2MObjects objects;
    /**
     * Receives alarm times, the busy servers found at startup and the sets of servers with due
     * notifications; it holds this service as its notification manager.
     */
    private final P2MServerState serverState;
    /**
     * Persistent store of observations, queued notifications, server info and the alarm time; each
     * transaction runnable opens one transaction on it with begin().
     */
    private final P2MObserveRegistry registry;
    private final HandlerThread thread;
    /**
     * Single looper thread and its handler: every runnable executes here in posting order, and
     * internal alarm posts are tagged with ALARM_LOCK on this same handler.
     */
    private final Handler handler;

    /**
     * Token that marks internal alarm posts, so rescheduling can cancel exactly those with
     * removeCallbacksAndMessages and leave other queued work in place.
     */
    private static final Object ALARM_LOCK = new Object();
    /**
     * In-memory copy of the alarm time stored in the registry, inactive meaning no alarm. Changed
     * by initializeService, by handleAlarm, and by ChangesRunnable after a run whose SystemChanges
     * carries a new alarm state.
     */
    private final AlarmState alarmState = new AlarmState();
    /**
     * Set once by startService; until then alarm updates are still stored in the registry but not
     * scheduled on the handler or with serverState.
     */
    private boolean started = false;

    public P2MObserveService(
        P2MObjects core,
        P2MServerState serverState,
        P2MObserveRegistry observeRegistry)
    {
        this.objects = core;
        this.registry = observeRegistry;
        this.serverState = serverState;

        // start thread

        this.thread = new HandlerThread("P2MObserveService");
        this.thread.start();
        // The thread must be started before getLooper is read because the handler binds to that
        // looper; the initialization posted next is thus the first runnable queued, ahead of
        // anything later calls post.
        this.handler = new Handler(this.thread.getLooper());

        // initialize service

        postTransactionAction(new TransactionAction() {
            @Override
            public void applyTransaction(Transaction transaction) {
                initializeService(transaction);
            }
        });

        // register notification manager

        this.serverState.setNotificationManager(this);
    }

    /**
     * Wipes all registry data and waits for it. This goes through postBlockingTransaction, so the
     * function runs with no registry transaction and calls registry.clearData directly; in-memory
     * server statuses and alarm state are left as they are.
     */
    public void clearData()
    {
        postBlockingTransaction(new TransactionFunction<Object>() {
            @Override
            public Object computeWithTransaction(Transaction transaction) {
                registry.clearData();
                return null;
            }
        });
    }

    /**
     * Queues startService without waiting, so the caller returns before any due alarm is handled;
     * a second call has no effect because startService checks started.
     */
    public void start()
    {
        postChangesAction(new ChangesAction() {
            @Override
            public void applyChanges(
                SystemChanges changes, Transaction transaction) {
                startService(changes, transaction);
            }
        });
    }

    /**
     * No server is excluded, so every matching instance observation gets a notification holding a
     * fresh read of the whole instance.
     */
    public void instanceChangedInternally(final int objId, final long instId)
    {
        notifyInstanceChange(objId, instId, Option.none());
    }

    /**
     * The server with serverId made the change itself, so its own observations are skipped while
     * those of other servers are still notified.
     */
    public void instanceChangedByServer(final int objId, final long instId,
                                        final int serverId)
    {
        notifyInstanceChange(objId, instId, Option.of(serverId));
    }

    /**
     * Resource change with no originating server; both instance observations covering the instance
     * and resource observations on the listed ids are notified.
     */
    public void resourcesChangedInternally(final int objId, final long instId,
                                           final Set<Integer> resIdSet)
    {
        notifyResourcesChange(objId, instId, resIdSet, Option.<Integer>none());
    }

    public void resourcesChangedByServer(final int objId, final long instId,
                                         final Set<Integer> resIdSet,
                                         final int serverId)
    {
        notifyResourcesChange(objId, instId, resIdSet, Option.of(serverId));
    }

    private void notifyInstanceChange(final int objId, final long instId,
                                      final Option<Integer> serverOption)
    {
        notifyChange(objId, instId, Option.<Set<Integer>>none(), serverOption);
    }

    private void notifyResourcesChange(final int objId, final long instId,
                                       final Set<Integer> resIdSet,
                                       final Option<Integer> serverOption)
    {
        // Wrapping the set marks this as a resource change, so notifyDataChanged builds instance
        // payloads from just these resources instead of reading the whole instance. An empty set
        // matches no resource observation but still gives instance observations a notification
        // with an empty resource map.
        final Option<Set<Integer>> resIdOption = Option.of(resIdSet);

        notifyChange(objId, instId, resIdOption, serverOption);
    }

    private void notifyChange(
        final int objId,
        final long instId,
        final Option<Set<Integer>> resIdOption,
        final Option<Integer> serverOption)
    {
        // Runs synchronously: a caller on another thread blocks until the notifications are queued
        // and serverState has been told of any server that is now due.
        runChangesAction(new ChangesAction() {
            @Override
            public void applyChanges(
                SystemChanges changes, Transaction transaction) {
                notifyDataChanged(
                    changes, transaction,
                    objId, instId, resIdOption, serverOption);
            }
        });
    }

    public void addObservable(final P2MUri uri, final int serverId,
                              final String token)
    {
        Logger.d(LOG_TAG, "Adding observable " + uri + " with token " + token);
        // Blocks until the observation is stored. The IllegalArgumentException for an unobservable
        // URI is raised on the service thread and rethrown here by awaitResult, with setSuccessful
        // never called on that transaction.
        runChangesAction(new ChangesAction() {
            @Override
            public void applyChanges(
                SystemChanges changes, Transaction transaction) {
                addObservation(changes, transaction, uri, serverId, token);
            }
        });
    }

    public void removeByUri(final P2MUri uri, final int serverId)
    {
        Logger.d(LOG_TAG, "Removing observable " + uri);
        // Plain transaction run, so a removal triggers no alarm or server-availability change; a
        // missing observation reaches the caller as IllegalArgumentException.
        runTransactionAction(new TransactionAction() {
            @Override
            public void applyTransaction(Transaction transaction) {
                removeObservationByUri(transaction, uri, serverId);
            }
        });
    }

    public void clearServer(final int serverId)
    {
        Logger.d(LOG_TAG, "Clearing server info");
        // Resets the in-memory status of this server to not busy, no errors and no delay, which
        // also deletes its stored server info; its observations are kept.
        runTransactionAction(new TransactionAction() {
            @Override
            public void applyTransaction(Transaction transaction) {
                resetServerState(transaction, serverId);
            }
        });
    }

    public void removeAllWithServer(final int serverId)
    {
        Logger.d(LOG_TAG, "Removing all observables for server");
        // Deletes every observation owned by the server in one registry call; the server's status
        // is left unchanged.
        runTransactionAction(new TransactionAction() {
            @Override
            public void applyTransaction(Transaction transaction) {
                removeObservationsForServer(transaction, serverId);
            }
        });
    }

    public void removeByToken(final int serverId, final String token,
                              final Option<P2MUri> uri)
    {
        Logger.d(LOG_TAG, "Removing observables with token " + token);
        // Removes the one observation stored under this server and token; when uri is given it
        // must equal that observation's own URI, or nothing is removed and
        // IllegalArgumentException is thrown.
        runTransactionAction(new TransactionAction() {
            @Override
            public void applyTransaction(Transaction transaction) {
                removeObservationByToken(transaction, serverId, token, uri);
            }
        });
    }

    public void setObserveAttributes(final int serverId,
                                     final P2MUri uri,
                                     final P2MObserveAttributes attributes)
    {
        // Stores the new attributes and reapplies the merged result to every observation uri
        // matches, which can move alarm deadlines and make pending notifications due at once.
        runChangesAction(new ChangesAction() {
            @Override
            public void applyChanges(
                SystemChanges changes, Transaction transaction) {
                applyObserveAttributes(changes, transaction, serverId, uri, attributes);
            }
        });
    }

    /**
     * Read-only preview: returns every queued notification of the server whatever its pmin, busy
     * or backoff state, and marks nothing as sending. The lists are cleared first, so their
     * earlier contents are lost.
     */
    @Override
    public boolean peekNotifications(
        final int serverId,
        final List<InstanceNotificationPacket> instNotiList,
        final List<ResourceNotificationPacket> resNotiList)
    {
        Logger.d(LOG_TAG, "Peeking notifications for server " + serverId);
        boolean contains = runTransactionFunction(new TransactionFunction<Boolean>() {
            @Override
            public Boolean computeWithTransaction(Transaction transaction) {
                return collectPendingNotifications(
                    transaction, serverId, instNotiList, resNotiList);
            }
        });
        if (contains) {
            Logger.d(LOG_TAG, "Notifications peeked: " + (instNotiList.size() + resNotiList.size()));
        } else {
            Logger.d(LOG_TAG, "No notifications peeked");
        }
        return contains;
    }

    /**
     * Takes a batch for the server and marks it busy. Returns TAKEN, leaving the lists untouched,
     * while an earlier batch is unconfirmed; NO_NOTI when nothing is due or backoff lasts;
     * YES_NOTI otherwise. A YES_NOTI must be followed by confirmNotifications, since until then
     * every take for this server returns TAKEN.
     */
    @Override
    public NotificationTakingState takeNotifications(
        final int serverId,
        final List<InstanceNotificationPacket> instNotiList,
        final List<ResourceNotificationPacket> resNotiList,
        final int maxNotifications,
        final int maxItems)
    {
        Logger.d(LOG_TAG, "Taking notifications for server " + serverId);
        NotificationTakingState result = runTransactionFunction(new TransactionFunction<NotificationTakingState>() {
            @Override
            public NotificationTakingState computeWithTransaction(Transaction transaction) {
                return takeNotificationsForServer(
                    transaction, serverId, instNotiList, resNotiList,
                    maxNotifications, maxItems);
            }
        });
        if (result == NotificationTakingState.YES_NOTI) {
            Logger.d(LOG_TAG, "Notifications taken: " + (instNotiList.size() + resNotiList.size()));
        }
        else if (result == NotificationTakingState.NO_NOTI) {
            Logger.d(LOG_TAG, "No notifications taken");
        }
        else {
            Logger.d(LOG_TAG, "Notification already taken");
        }
        return result;
    }

    /**
     * Ends the take/confirm cycle. Success drops the sent entries; a failed status keeps them and
     * can start a backoff. With no batch taken it throws IllegalStateException, except for a
     * status whose code is that of P2M_500_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void confirmNotifications(final int serverId,
                                     final P2MError status)
    {
        Logger.d(LOG_TAG, "Confirming notifications for server " + serverId +
            " with status " + status);
        runChangesAction(new ChangesAction() {
            @Override
            public void applyChanges(
                SystemChanges changes, Transaction transaction) {
                confirmNotificationsForServer(
                    changes, transaction, serverId, status);
            }
        });
        // Logged after the blocking run returns, so an exception from the run skips these lines.
        if (status.isSuccess()) {
            Logger.d(LOG_TAG, "Notifications confirmed");
        }
        else {
            Logger.d(LOG_TAG, "Notifications released");
        }
    }

    @Override
    public void clearServerState(final int serverId)
    {
        Logger.d(LOG_TAG, "Clearing server " + serverId);
        // Two separate transactions: observations are removed first and the status reset second,
        // so a failure in the reset leaves the observations already deleted.
        removeAllWithServer(serverId);
        clearServer(serverId);
    }

    @Override
    public void notificationAlarm()
    {
        Logger.d(LOG_TAG, "Got external alarm");
        // Entry point for the external alarm set through serverState; handleAlarm does nothing
        // unless the alarm time has been reached, so an early or repeated delivery changes
        // nothing.
        runChangesAction(new ChangesAction() {
            @Override
            public void applyChanges(
                SystemChanges changes, Transaction transaction) {
                handleAlarm(changes, transaction);
            }
        });
    }

    @Override
    public int getNotificationCount(final int serverId)
    {
        return runTransactionFunction(new TransactionFunction<Integer>() {
            @Override
            public Integer computeWithTransaction(Transaction transaction) {
                // Sums queued counts over this server's observations, including entries marked as
                // sending, which stay queued until a successful confirm. The one-element array
                // lets the anonymous visitor add to a local total.
                final int[] total = {0};
                transaction.visitObservations(new AbstractObservationVisitor() {
                    @Override
                    public VisitorResult visitInst(Transaction tx, InstanceObservation obs) {
                        total[0] += obs.getNotificationCount();
                        return VisitorResult.CONTINUE;
                    }

                    @Override
                    public VisitorResult visitRes(Transaction tx, ResourceObservation obs) {
                        total[0] += obs.getNotificationCount();
                        return VisitorResult.CONTINUE;
                    }
                }, Option.of(serverId), 0);
                return total[0];
            }
        });
    }

    // ===== ALARM =====

    private void rescheduleAlarm(AlarmState state)
    {
        // Applies a committed alarm state to the timers. Any pending internal alarm is cancelled
        // first so at most one stays queued. Times up to 30 s ahead run through the handler with
        // an external alarm 2 s later as backup, which the internal run clears before handling;
        // later times use only the external alarm. Example: now 100000 and timestamp 120000 give
        // an internal alarm at 120000 and an external one at 122000.
        if (state.active)
        {
            long now = System.currentTimeMillis();

            cancelCallbacks(ALARM_LOCK);
            // A timestamp already past gives a negative difference and also takes this path, so an
            // overdue alarm is posted to run right away.
            if (state.timestamp - now <= 30000) {
                // less than 30 seconds, generate an alarm using own scheduler
                postChangesAtTime(state.timestamp, ALARM_LOCK, new ChangesAction() {
                    @Override
                    public void applyChanges(
                        SystemChanges changes, Transaction transaction) {
                        serverState.clearNotificationAlarm();
                        handleAlarm(changes, transaction);
                    }
                });
                // set up backup alarm
                serverState.setNotificationAlarm(state.timestamp + 2000);
                Logger.d(LOG_TAG, "Internal alarm set to "
                    + DATE_FORMAT.format(new Date(state.timestamp)));
            }
            else {
                // longer than 30 seconds, use external alarm
                serverState.setNotificationAlarm(state.timestamp);
                Logger.d(LOG_TAG, "External alarm set to "
                    + DATE_FORMAT.format(new Date(state.timestamp)));
            }
        }
        else {
            // no alarm, clear any scheduled one
            cancelCallbacks(ALARM_LOCK);
            serverState.clearNotificationAlarm();
            Logger.d(LOG_TAG, "Alarm cleared");
        }
    }

    // ===== LOADING AND SAVING STATE =====

    private void initializeService(Transaction transaction)
    {
        // Runs as the first runnable on the service thread. Stored server statuses are loaded into
        // serverStates, servers stored as busy are reported to serverState, and the stored alarm
        // time is copied into alarmState, where 0 means no alarm. Nothing is scheduled here;
        // startService later handles or reschedules the alarm.
        Logger.d(LOG_TAG, "Initializing observe service");

        transaction.initializeDatabase();

        // load server status

        loadServerStates(transaction);

        // A server stored as busy has a batch that was taken but never confirmed; it stays busy
        // until confirmNotifications or clearServerState resets it.
        Set<Integer> busyServerSet = new HashSet<Integer>();
        for (Map.Entry<Integer, ServerStatus> entry : this.serverStates.entrySet()) {
            int serverId = entry.getKey();
            ServerStatus status = entry.getValue();
            if (status.busy) {
                busyServerSet.add(serverId);
            }
        }
        Logger.d(LOG_TAG, "Servers busy on initialization: " + busyServerSet);

        this.serverState.initializeBusyServers(busyServerSet);

        // load backend state

        long alarmTime = transaction.getAlarmTime();
        if (alarmTime == 0) {
            this.alarmState.timestamp = 0;
            this.alarmState.active = false;
        }
        else {
            this.alarmState.timestamp = alarmTime;
            this.alarmState.active = true;
        }
    }

    private void startService(SystemChanges changes, Transaction transaction)
    {
        if (!this.started) {
            Logger.d(LOG_TAG, "Starting observe service");
            long now = System.currentTimeMillis();
            // isEarlierAlarm(alarmState, now) is false only when an alarm is active and its time
            // is at or before now, so a due alarm is handled at once. Otherwise the current state
            // is copied into the update so ChangesRunnable, which checks started after this
            // function returns, stores it and passes it to rescheduleAlarm; an inactive state
            // thereby clears any timer.
            if (!isEarlierAlarm(this.alarmState, now)) {
                handleAlarm(changes, transaction);
            }
            else {
                changes.alarmUpdate.state = new AlarmState();
                copyAlarmState(changes.alarmUpdate.state, this.alarmState);
            }
            this.started = true;
        }
    }

    // ===== PROCESSING CHANGES/ACTIONS =====

    private void addObservation(
        final SystemChanges changes,
        final Transaction transaction,
        final P2MUri uri,
        final int serverId,
        final String token)
    {
        // Builds a resource or instance observation from the URI and stores it. lastNotification,
        // lastSent and priority all start at now, so the first pmin window and the pmax deadline
        // count from creation. pmin falls back to 1 second when no merged attribute sets it; pmax
        // may stay null, and then no maximum-interval deadline is ever produced.
        final long now = System.currentTimeMillis();
        P2MObserveAttributes observeAttributes = mergeAttributes(transaction, serverId, uri);

        // A resource URI without an instance id is rejected; instance and object URIs take the
        // other branch, where a missing instance id leaves instId null and observationUri later
        // rebuilds an object-only URI from it.
        if (uri.isResourceSet()) {
            if (!uri.isInstanceSet()) {
                throw new IllegalArgumentException("URI not observable");
            }

            ResourceObservation observation = new ResourceObservation();
            observation.serverId = serverId;
            observation.token = token;
            observation.objId = uri.getObjectId();
            observation.instId = uri.getInstanceId();
            observation.resId = uri.getResourceId();
            observation.lastNotification = now;
            observation.lastSent = now;
            observation.priority = now;
            observation.pmin = (observeAttributes.pmin != null)? observeAttributes.pmin : 1;
            observation.pmax = observeAttributes.pmax;
            observation.attrGt = observeAttributes.gt;
            observation.attrLt = observeAttributes.lt;
            observation.attrStep = observeAttributes.step;

            transaction.addResourceObservation(observation);

            // Example: pmax 60 and now 1000000 give a deadline of 1060000, which becomes the
            // pending alarm if it is earlier than the current one.
            updateAlarmUpdate(changes.alarmUpdate, this.alarmState, computeMaxIntervalDeadline(observation));
        }
        else {
            InstanceObservation observation = new InstanceObservation();
            observation.serverId = serverId;
            observation.token = token;
            observation.objId = uri.getObjectId();
            observation.instId = uri.isInstanceSet()? uri.getInstanceId() : null;
            observation.lastNotification = now;
            observation.lastSent = now;
            observation.priority = now;
            observation.pmin = (observeAttributes.pmin != null)? observeAttributes.pmin : 1;
            observation.pmax = observeAttributes.pmax;

            transaction.addInstanceObservation(observation);

            updateAlarmUpdate(changes.alarmUpdate, this.alarmState, computeMaxIntervalDeadline(observation));
        }
    }

    /**
     * Of several matches only the last in the returned list is removed, so repeated calls remove
     * them one at a time; no match throws IllegalArgumentException and the transaction is never
     * marked successful.
     */
    private void removeObservationByUri(Transaction transaction, P2MUri uri, int serverId)
    {
        List<Observation> observationList =
            transaction.matchObservations(Option.of(serverId), uri, false);
        if (observationList.isEmpty()) {
            throw new IllegalArgumentException("Observable not found for server: " + serverId
                + " uri: " + uri);
        }
        Observation observation = observationList.get(observationList.size() - 1);
        transaction.removeObservation(observation);
    }

    private void removeObservationByToken(Transaction transaction, int serverId, String token,
                                          Option<P2MUri> uriOption)
    {
        Observation observation =
            transaction.getObservationOrNull(serverId, token);
        if (observation == null) {
            throw new IllegalArgumentException("Observable not found for server: " + serverId
                + " token: " + token);
        }
        // The URI is rebuilt from the stored observation, so an object URI only matches an
        // observation whose instId is null.
        if (uriOption.nonEmpty() && !observationUri(observation).equals(uriOption.get())) {
            throw new IllegalArgumentException("Observable not found for server: " + serverId
                + " token: " + token + " uri: " + uriOption.get());
        }
        transaction.removeObservation(observation);
    }

    private void removeObservationsForServer(Transaction transaction, int serverId)
    {
        transaction.removeObservationsForServer(serverId);
    }

    /**
     * The new attributes are stored first, then read back merged, so the values applied are the
     * effective ones, not just those passed in. Each matched observation gets pmin (default 1) and
     * pmax, resource observations also gt, lt and step; then its pmax deadline and pmin schedule
     * are recomputed, and a server whose queued entries are now past pmin is flagged as due.
     */
    private void applyObserveAttributes(SystemChanges changes, Transaction transaction,
                                        int serverId, P2MUri uri,
                                        P2MObserveAttributes observeAttributes)
    {
        final long now = System.currentTimeMillis();

        transaction.setObserveAttributes(serverId, uri, observeAttributes);
        observeAttributes = mergeAttributes(transaction, serverId, uri);

        List<Observation> observationList =
            transaction.matchObservations(Option.of(serverId), uri, true);
        for (Observation observation : observationList) {
            observation.pmin = (observeAttributes.pmin != null)? observeAttributes.pmin : 1;
            observation.pmax = observeAttributes.pmax;
            if (observation instanceof InstanceObservation) {
                InstanceObservation instanceObservation =
                    (InstanceObservation) observation;
                transaction.updateInstanceObservation(instanceObservation, true);
            }
            else if (observation instanceof ResourceObservation) {
                ResourceObservation resourceObservation =
                    (ResourceObservation) observation;
                resourceObservation.attrGt = observeAttributes.gt;
                resourceObservation.attrLt = observeAttributes.lt;
                resourceObservation.attrStep = observeAttributes.step;
                transaction.updateResourceObservation(resourceObservation, true);
            }
            else {
                throw new InternalError("Invalid observation type");
            }

            updateAlarmUpdate(changes.alarmUpdate, this.alarmState, computeMaxIntervalDeadline(observation));

            scheduleObservation(changes, observation, now);
        }
    }

    /**
     * Matches instance observations for the instance and, for a non-empty resource set, resource
     * observations on those ids, returning early when neither exists so nothing is read. Values
     * read on the way are cached in instanceValue; instance observations are handled first, so
     * resource observations usually find their values there instead of reading again.
     */
    private void notifyDataChanged(
        SystemChanges changes,
        Transaction transaction,
        int objId, long instId,
        Option<Set<Integer>> resIdOption,
        Option<Integer> serverOption)
    {
        List<InstanceObservation> instanceObservationList =
            transaction.matchInstanceObservations(objId, instId);
        List<ResourceObservation> resourceObservationList =
            resIdOption.nonEmpty() && !resIdOption.get().isEmpty()
                ? transaction.matchResourceObservations(objId, instId, resIdOption.get())
                : Collections.<ResourceObservation>emptyList();

        if (instanceObservationList.isEmpty() && resourceObservationList.isEmpty()) {
            return;
        }

        final long now = System.currentTimeMillis();
        Logger.d(LOG_TAG, "Data changed for /" + objId + "/" + instId + (resIdOption.isEmpty() ? "" : resIdOption.get()));

        P2MObjInstanceValue instanceValue = new P2MObjInstanceValue();
        if (!instanceObservationList.isEmpty()) {
            if (resIdOption.isEmpty()) {
                collectInstanceNotifications(changes, transaction, now, objId, instId,
                    instanceObservationList, serverOption, instanceValue);
            }
            else {
                collectInstanceNotificationsWithResources(changes, transaction, now, objId, instId, resIdOption.get(),
                    instanceObservationList, serverOption, instanceValue);
            }
        }

        if (!resourceObservationList.isEmpty()) {
            collectResourceNotifications(changes, transaction, now, resourceObservationList, false, serverOption, instanceValue);
        }

        if (changes.newNotifications) {
            Logger.d(LOG_TAG, "Current notification count: " + transaction.getNotificationCount());
        }
    }

    /**
     * Reads the whole instance once and queues the same value object for every matching
     * observation except those of the originating server. Any read status other than
     * P2M_205_CONTENT drops the change for all of them. priority is reset only when the queue was
     * empty, so it keeps the time of the oldest pending entry, while lastNotification always moves
     * to now, restarting the pmax deadline.
     */
    private void collectInstanceNotifications(
        SystemChanges changes,
        Transaction transaction,
        long now,
        int objId, long instId,
        List<InstanceObservation> instanceObservationList,
        Option<Integer> serverOption,
        P2MObjInstanceValue instanceValue)
    {
        ReadResult<P2MObjInstanceValue> result = this.objects.readIntance(objId, instId);
        if (result.getStatus() != P2MError.P2M_205_CONTENT) {
            return;
        }
        P2MObjInstanceValue newValue = result.getValue();

        // Fills the shared cache so resource observations handled afterwards reuse these values.
        if (instanceValue != null) {
            instanceValue.resources.putAll(newValue.resources);
        }

        for (InstanceObservation observation : instanceObservationList) {
            // skip the server which caused the change
            if (serverOption.nonEmpty() && serverOption.get() == observation.serverId) {
                continue;
            }

            observation.lastNotification = now;
            if (observation.getNotificationCount() == 0) {
                observation.priority = now;
            }

            P2MInstanceNotification notification = new P2MInstanceNotification();
            notification.timestamp = now;
            notification.instance = newValue;
            transaction.addInstanceNotifications(
                observation, Collections.singletonList(
                new InstanceNotificationData(instId, notification)));

            transaction.updateInstanceObservation(observation, false);

            updateAlarmUpdate(changes.alarmUpdate, this.alarmState, computeMaxIntervalDeadline(observation));

            scheduleObservation(changes, observation, now);

            changes.newNotifications = true;
        }
    }

    /**
     * Builds a partial instance value holding only the changed resources, each taken from the
     * cache when present or else read and added to the cache. A resource whose read does not
     * return P2M_205_CONTENT is left out while the others are still sent, so the payload can hold
     * fewer resources than resIdSet.
     */
    private void collectInstanceNotificationsWithResources(
        SystemChanges changes,
        Transaction transaction,
        long now,
        int objId, long instId, Set<Integer> resIdSet,
        List<InstanceObservation> instanceObservationList,
        Option<Integer> serverOption,
        P2MObjInstanceValue instanceValue)
    {
        P2MObjInstanceValue newValue = new P2MObjInstanceValue();

        for (int resId : resIdSet) {
            if (instanceValue != null && instanceValue.resources.containsKey(resId)) {
                newValue.resources.put(resId, instanceValue.resources.get(resId));
            }
            else {
                ReadResult<P2MValue> result =
                    this.objects.readResource(objId, instId, resId);
                if (result.getStatus() != P2MError.P2M_205_CONTENT) {
                    continue;
                }
                newValue.resources.put(resId, result.getValue());
                if (instanceValue != null) {
                    instanceValue.resources.put(resId, result.getValue());
                }
            }
        }

        for (InstanceObservation observation : instanceObservationList) {
            // skip the server which caused the change
            if (serverOption.nonEmpty() && serverOption.get() == observation.serverId) {
                continue;
            }

            observation.lastNotification = now;
            if (observation.getNotificationCount() == 0) {
                observation.priority = now;
            }

            P2MInstanceNotification notification = new P2MInstanceNotification();
            notification.timestamp = now;
            notification.instance = newValue;
            transaction.addInstanceNotifications(
                observation, Collections.singletonList(
                new InstanceNotificationData(instId, notification)));

            transaction.updateInstanceObservation(observation, false);

            updateAlarmUpdate(changes.alarmUpdate, this.alarmState, computeMaxIntervalDeadline(observation));

            scheduleObservation(changes, observation, now);

            changes.newNotifications = true;
        }
    }

    /**
     * Queues one item per resource observation unless its value fails the attribute filter. Values
     * come from the cache when present, else from a read whose failure skips only that
     * observation. Only single numeric values, integer or double, are filtered; multi-instance or
     * non-numeric values always produce an item. With ignoreAttributes true, as for pmax expiry,
     * numeric values still update lastValue but are never skipped.
     */
    private void collectResourceNotifications(
        SystemChanges changes,
        Transaction transaction,
        long now,
        List<ResourceObservation> resourceObservationList,
        boolean ignoreAttributes,
        Option<Integer> serverOption,
        P2MObjInstanceValue instanceValue)
    {
        for (ResourceObservation observation : resourceObservationList) {
            // skip the server which caused the change
            if (serverOption.nonEmpty() && serverOption.get() == observation.serverId) {
                continue;
            }

            // get resource value
            P2MValue value;
            if (instanceValue != null && instanceValue.resources.containsKey(observation.resId)) {
                value = instanceValue.resources.get(observation.resId);
            }
            else {
                ReadResult<P2MValue> result =
                    this.objects.readResource(observation.objId, observation.instId, observation.resId);
                if (!result.getStatus().isSuccess()) {
                    continue;
                }
                value = result.getValue();
                if (instanceValue != null) {
                    instanceValue.resources.put(observation.resId, result.getValue());
                }
            }
            Logger.d(LOG_TAG, "updated resource: " + observation.objId + "/" + observation.instId + "/" + observation.resId + "  = " + value.toString());

            // check observe attributes
            boolean skipUpdate = false;
            if (!value.isMulti() && (value.isDouble() || value.isInteger())) {
                double currentValue = (value.isDouble())
                    ? value.asDouble() : (double) value.asLong();
                if (!ignoreAttributes) {
                    // Checks run in order and the first match wins: lt skips values at or above
                    // it, gt skips values at or below it, step skips values closer than step to
                    // the last reported value. Example: lt 10 skips 12; gt 5 skips 3; step 2 with
                    // lastValue 7 skips 8 but not 9.5. With no lastValue yet the step check never
                    // skips.
                    if (observation.attrLt != null && currentValue >= observation.attrLt) {
                        skipUpdate = true;
                    }
                    else if (observation.attrGt != null && currentValue <= observation.attrGt) {
                        skipUpdate = true;
                    }
                    else if (observation.attrStep != null && observation.lastValue != null &&
                        (Math.abs(observation.lastValue - currentValue) < observation.attrStep)) {
                        skipUpdate = true;
                    }
                }
                if (!skipUpdate) {
                    // lastValue records only values that produced an item, so step is measured
                    // from the last reported value, not from the last read.
                    observation.lastValue = currentValue;
                }
            }

            if (!skipUpdate) {
                observation.lastNotification = now;
                if (observation.getNotificationCount() == 0) {
                    observation.priority = now;
                }

                P2MResourceNotificationItem notification = new P2MResourceNotificationItem();
                notification.timestamp = now;
                notification.value = value;
                transaction.addResourceNotificationItems(observation, Collections.singletonList(notification));

                transaction.updateResourceObservation(observation, false);

                updateAlarmUpdate(changes.alarmUpdate, this.alarmState, computeMaxIntervalDeadline(observation));

                scheduleObservation(changes, observation, now);

                changes.newNotifications = true;
            }
        }
    }

    private P2MObserveAttributes mergeAttributes(
        Transaction transaction, int serverId, P2MUri uri)
    {
        // Asks P2MObserveAttributesUtils for the attributes in effect for uri on this server.
        return P2MObserveAttributesUtils.getMergedAttributes(transaction, serverId, uri);
    }

    /**
     * Decides when an observation with queued entries may next be sent. A deadline already reached
     * puts its server in newNotificationsForServers, so serverState is told after the transaction;
     * a future one is offered as the next alarm. Nothing happens while the deadline is null, which
     * computeMinIntervalDeadline returns for an empty queue or a batch still out.
     */
    private void scheduleObservation(
        SystemChanges changes, Observation observation, long now)
    {
        Long scheduledTable = computeMinIntervalDeadline(observation);
        if (scheduledTable != null) {
            if (scheduledTable <= now) {
                changes.newNotificationsForServers.add(observation.serverId);
            }
            else {
                updateAlarmUpdate(changes.alarmUpdate, this.alarmState, scheduledTable);
            }
        }
    }

    /**
     * Acts only when the active alarm time has been reached. The in-memory alarm is cleared before
     * maintenance, so every deadline found is compared against no alarm and the earliest becomes
     * the new one through changes.alarmUpdate. On a RuntimeException the old state is put back
     * before rethrowing, and the registry transaction then ends without setSuccessful.
     */
    private void handleAlarm(SystemChanges changes, Transaction transaction)
    {
        long now = System.currentTimeMillis();
        if (!isEarlierAlarm(this.alarmState, now)) {
            // detected current alarm
            Logger.d(LOG_TAG, "Handling alarm");

            AlarmState prevAlarmState = new AlarmState();
            copyAlarmState(prevAlarmState, this.alarmState);
            clearAlarmState(this.alarmState);

            try {
                // mark servers which can be tried again

                markRetryServers(changes, now);

                // run notification maintenance

                runNotificationMaintenance(changes, transaction, now);
            }
            catch (RuntimeException e) {
                // rollback alarm state in case of any error during alarm handling
                copyAlarmState(this.alarmState, prevAlarmState);
                throw e;
            }
        }
    }

    /**
     * Servers whose backoff time has passed are flagged as having notifications available. delayed
     * stays set until a later successful confirm, but a delayedUntil in the past no longer blocks
     * takes or pushes computeMinIntervalDeadline later.
     */
    private void markRetryServers(SystemChanges changes, long now)
    {
        for (Map.Entry<Integer, ServerStatus> entry : this.serverStates.entrySet()) {
            int serverId = entry.getKey();
            ServerStatus status = entry.getValue();
            if (status.delayed && status.delayedUntil <= now) {
                Logger.d(LOG_TAG, "Server " + serverId + " will be tried again");
                changes.newNotificationsForServers.add(serverId);
            }
        }
    }

    /**
     * Walks every observation of every server, so expired pmax intervals generate notifications
     * and all pmin and pmax deadlines feed the next alarm.
     */
    private void runNotificationMaintenance(SystemChanges changes, Transaction transaction, long now)
    {
        Logger.d(LOG_TAG, "Notification maintenance");
        transaction.visitObservations(
            new MaintenanceVisitor(changes, now),
            Option.<Integer>none(),
            0);

        if (changes.newNotifications) {
            Logger.d(LOG_TAG, "Current notification count: " + transaction.getNotificationCount());
        }
    }

    /**
     * Instance observations only get their pmin schedule here, so pmax expiry generates
     * notifications for resource observations alone.
     */
    private class MaintenanceVisitor extends AbstractObservationVisitor
    {
        private final SystemChanges changes;
        private final long now;

        public MaintenanceVisitor(SystemChanges changes, long now) {
            this.changes = changes;
            this.now = now;
        }

        @Override
        public VisitorResult visitInst(Transaction tx, InstanceObservation obs) {
            scheduleObservation(changes, obs, this.now);
            return VisitorResult.CONTINUE;
        }

        @Override
        public VisitorResult visitRes(Transaction tx, ResourceObservation obs) {
            // An expired pmax deadline produces a notification with attributes ignored;
            // lastNotification then moves to now, so the recomputed deadline lies a full interval
            // ahead and becomes an alarm candidate. Example: pmax 30, lastNotification 0 and now
            // 31000: the deadline 30000 has passed, and afterwards it is 61000.
            Long scheduledTable = computeMaxIntervalDeadline(obs);
            if (scheduledTable != null && scheduledTable <= this.now) {
                Logger.d(LOG_TAG, "Interval pmax expired - generating notification");
                generateResourceNotification(this.changes, tx, this.now, obs);
                scheduledTable = computeMaxIntervalDeadline(obs);
            }
            if (scheduledTable != null) {
                updateAlarmUpdate(this.changes.alarmUpdate, alarmState, scheduledTable);
            }
            scheduleObservation(this.changes, obs, this.now);
            return VisitorResult.CONTINUE;
        }
    }

    /**
     * Runs the normal resource path for one observation with ignoreAttributes true, no excluded
     * server and no cache, so the value is always read fresh.
     */
    private void generateResourceNotification(
        SystemChanges changes,
        Transaction transaction,
        long now,
        final ResourceObservation observation)
    {
        final List<ResourceObservation> singleton =
            Collections.singletonList(observation);

        collectResourceNotifications(changes, transaction, now, singleton, true,
            Option.<Integer>none(), null);
    }

    private void onInstanceSent(InstanceObservation instanceObservation)
    {
        // no-op
    }

    private void onResourceSent(ResourceObservation resourceObservation)
    {
        // no-op
    }

    // ===== HELPERS =====

    private static Long computeMaxIntervalDeadline(Observation observation)
    {
        // pmax seconds after lastNotification, but never less than 10 s; null when pmax is unset.
        // Example: pmax 5 with lastNotification 1000 gives 11000 because of the 10 s floor, while
        // pmax 60 gives 61000.
        return (observation.pmax != null)
            ? Math.max(observation.pmax * 1000L, 10000L) + observation.lastNotification
            : null;
    }

    /**
     * Earliest time the next batch may go out: pmin seconds after lastSent, pushed to delayedUntil
     * while the server is in backoff. Example: pmin 1 and lastSent 1000 give 2000; with the server
     * delayed until 5000 it becomes 5000.
     */
    private Long computeMinIntervalDeadline(Observation observation)
    {
        Long result = null;
        // for min interval it makes sense only if
        // observation is not sending and has some notifications waiting
        if (observation.notificationCount != 0 && observation.sendingCount == 0) {
            long timestamp = (observation.pmin * 1000L);
            timestamp += observation.lastSent;
            ServerStatus status = this.serverStates.get(observation.serverId);
            result = (status != null && status.delayed)
                ? Math.max(timestamp, status.delayedUntil)
                : timestamp;
        }
        return result;
    }

    /**
     * Rebuilds the URI an observation was made for, used to check the optional URI when removing
     * by token; an instance observation without an instance id maps to an object-only URI.
     */
    private static P2MUri observationUri(final Observation observation)
    {
        if (observation instanceof InstanceObservation) {
            final InstanceObservation instanceObservation =
                (InstanceObservation) observation;
            return instanceObservation.instId == null
                ? new P2MUri(instanceObservation.objId)
                : new P2MUri(instanceObservation.objId, instanceObservation.instId);
        }
        else if (observation instanceof ResourceObservation) {
            final ResourceObservation resourceObservation =
                (ResourceObservation) observation;
            return new P2MUri(
                resourceObservation.objId,
                resourceObservation.instId,
                resourceObservation.resId);
        }
        else {
            throw new InternalError("Invalid observation type");
        }
    }

    // ===== SERVER STATE =====

    private void resetServerState(
        Transaction transaction, int serverId)
    {
        // A server with no status entry is left alone; otherwise the reset status is neutral, so
        // saveServerState deletes its stored info instead of writing defaults.
        ServerStatus status = this.serverStates.get(serverId);
        if (status != null) {
            status.busy = false;
            status.errorCount = 0;
            status.delayed = false;
            status.delayedUntil = 0;

            saveServerState(transaction, serverId, status);
        }
    }

    private boolean collectPendingNotifications(
        Transaction transaction,
        int serverId,
        List<InstanceNotificationPacket> instNotiList,
        List<ResourceNotificationPacket> resNotiList)
    {
        instNotiList.clear();
        resNotiList.clear();

        transaction.visitObservations(
            new PeekVisitor(instNotiList, resNotiList),
            Option.of(serverId),
            0);

        // True when either list received at least one packet.
        return !instNotiList.isEmpty() || !resNotiList.isEmpty();
    }

    /**
     * Copies all queued entries without limits: each pending instance notification becomes its own
     * packet, while all items of one resource observation are merged into a single packet.
     */
    private class PeekVisitor extends AbstractObservationVisitor
    {
        private final List<InstanceNotificationPacket> instPackets;
        private final List<ResourceNotificationPacket> resPackets;

        private PeekVisitor(List<InstanceNotificationPacket> instPackets,
                            List<ResourceNotificationPacket> resPackets)
        {
            this.instPackets = instPackets;
            this.resPackets = resPackets;
        }

        @Override
        public VisitorResult visitInst(Transaction transaction, InstanceObservation obs)
        {
            if (obs.getNotificationCount() != 0) {
                List<InstanceNotificationData> notifications =
                    transaction.getInstanceNotifications(
                        obs, Integer.MAX_VALUE);
                for (InstanceNotificationData data : notifications) {
                    InstanceNotificationPacket packet =
                        new InstanceNotificationPacket(
                            new P2MUri(obs.objId, data.instId), obs.token, data.notification);
                    this.instPackets.add(packet);
                }
            }
            return VisitorResult.CONTINUE;
        }

        @Override
        public VisitorResult visitRes(Transaction transaction, ResourceObservation obs)
        {
            if (obs.getNotificationCount() != 0) {
                P2MResourceNotification notification = new P2MResourceNotification();
                List<P2MResourceNotificationItem> items =
                    transaction.getResourceNotificationItems(
                        obs, Integer.MAX_VALUE);

                notification.items.addAll(items);

                P2MUri uri = new P2MUri(obs.objId, obs.instId, obs.resId);
                ResourceNotificationPacket packet =
                    new ResourceNotificationPacket(uri, obs.token, notification);
                this.resPackets.add(packet);
            }
            return VisitorResult.CONTINUE;
        }
    }

    /**
     * An unknown server gets a fresh neutral status so busy can be tracked; it is only stored once
     * a batch is actually taken. The busy check runs before the lists are cleared, so TAKEN leaves
     * the caller's lists as they were. While backoff lasts the result is NO_NOTI even with entries
     * queued.
     */
    private NotificationTakingState takeNotificationsForServer(
        Transaction transaction,
        int serverId,
        List<InstanceNotificationPacket> instNotiList,
        List<ResourceNotificationPacket> resNotiList,
        int maxNotificationCount,
        int maxItemCount)
    {
        ServerStatus status = this.serverStates.get(serverId);
        if (status == null) {
            status = new ServerStatus();
            this.serverStates.put(serverId, status);
        }

        if (status.busy) {
            Logger.e(LOG_TAG, "Already taken notifications for server: " + serverId);
            return NotificationTakingState.TAKEN;
        }

        instNotiList.clear();
        resNotiList.clear();

        long now = System.currentTimeMillis();

        if (status.delayed && status.delayedUntil > now) {
            return NotificationTakingState.NO_NOTI;
        }

        transaction.visitObservations(
            new TakeVisitor(now, instNotiList, resNotiList,
                maxNotificationCount, maxItemCount),
            Option.of(serverId),
            20);

        boolean hasNotifications = !instNotiList.isEmpty() || !resNotiList.isEmpty();
        // busy stays set, in memory and in the registry, until confirmNotifications or
        // clearServerState clears it; initializeService reports stored busy servers when loading.
        if (hasNotifications) {
            // notifications taken for server
            status.busy = true;
            saveServerState(transaction, serverId, status);
        }

        return hasNotifications
            ? NotificationTakingState.YES_NOTI
            : NotificationTakingState.NO_NOTI;
    }

    /**
     * Collects due entries within two budgets: remainingNotifications counts instance
     * notifications and resource packets, remainingItems counts resource values. Observations
     * already sending, with an empty queue or before their pmin deadline are passed over, and the
     * walk ends with DONE once either budget runs out.
     */
    private class TakeVisitor extends AbstractObservationVisitor
    {
        private final long timestamp;
        private final List<InstanceNotificationPacket> instPackets;
        private final List<ResourceNotificationPacket> resPackets;
        private int remainingNotifications;
        private int remainingItems;

        public TakeVisitor(long timestamp,
                           List<InstanceNotificationPacket> instPackets,
                           List<ResourceNotificationPacket> resPackets,
                           int remainingNotifications, int remainingItems)
        {
            this.timestamp = timestamp;
            this.instPackets = instPackets;
            this.resPackets = resPackets;
            this.remainingNotifications = remainingNotifications;
            this.remainingItems = remainingItems;
        }

        @Override
        public VisitorResult visitInst(Transaction tx, InstanceObservation obs)
        {
            if (this.remainingNotifications <= 0 || this.remainingItems <= 0) {
                // nothing else to fetch
                return VisitorResult.DONE;
            }

            if (obs.sendingCount > 0) {
                // instance observation is sending notifications
                return VisitorResult.CONTINUE;
            }

            if (obs.getNotificationCount() == 0) {
                // instance observation has no notifications
                return VisitorResult.CONTINUE;
            }

            Long scheduledTable = computeMinIntervalDeadline(obs);
            if (scheduledTable == null || scheduledTable > this.timestamp) {
                // not due yet
                return VisitorResult.CONTINUE;
            }

            // Up to remainingNotifications entries are fetched, and each one taken costs the
            // number of resources in its instance value. The item budget is checked before each
            // packet, so the last one can drive it below zero. Example: three entries of 4
            // resources each with remainingItems 6: two are taken and remainingItems ends at -2.
            int count = Math.min(this.remainingNotifications, obs.getNotificationCount());
            List<InstanceNotificationData> dataList =
                tx.getInstanceNotifications(obs, count);
            int taken = 0;
            for (InstanceNotificationData data : dataList) {
                if (this.remainingItems <= 0) {
                    break;
                }
                InstanceNotificationPacket packet =
                    new InstanceNotificationPacket(
                        new P2MUri(obs.objId, data.instId), obs.token, data.notification);
                this.instPackets.add(packet);
                this.remainingItems -= packet.data.instance.resources.size();
                taken++;
            }

            // sendingCount records how many queued entries this batch holds, so ConfirmVisitor
            // removes exactly that many on success, and further takes skip the observation until
            // the confirm.
            obs.sendingCount = taken;
            tx.updateInstanceObservation(obs, false);

            this.remainingNotifications -= taken;

            Logger.d(LOG_TAG,
                "Taken instance notifications: serverId=" + obs.serverId +
                    " token=" + obs.token + " objId=" + obs.objId +
                    " count=" + count);

            return this.remainingNotifications > 0 && this.remainingItems > 0
                ? VisitorResult.CONTINUE
                : VisitorResult.DONE;
        }

        @Override
        public VisitorResult visitRes(Transaction tx, ResourceObservation obs)
        {
            if (this.remainingNotifications <= 0 || this.remainingItems <= 0) {
                // nothing else to fetch
                return VisitorResult.DONE;
            }

            if (obs.sendingCount > 0) {
                // resource observation is sending notifications
                return VisitorResult.CONTINUE;
            }

            if (obs.getNotificationCount() == 0) {
                // resource observation has no notifications
                return VisitorResult.CONTINUE;
            }

            Long scheduledTable = computeMinIntervalDeadline(obs);
            if (scheduledTable == null || scheduledTable > this.timestamp) {
                // not due yet
                return VisitorResult.CONTINUE;
            }

            // All items of a resource observation go into one packet, limited by the item budget,
            // and the packet uses a single unit of remainingNotifications. Example: 5 queued items
            // with remainingItems 3 send 3 items and leave 2 queued.
            int count = Math.min(this.remainingItems, obs.getNotificationCount());
            P2MResourceNotification notification = new P2MResourceNotification();
            List<P2MResourceNotificationItem> items =
                tx.getResourceNotificationItems(obs, count);

            notification.items.addAll(items);

            P2MUri uri = new P2MUri(obs.objId, obs.instId, obs.resId);
            ResourceNotificationPacket packet =
                new ResourceNotificationPacket(uri, obs.token, notification);
            this.resPackets.add(packet);

            obs.sendingCount = count;
            tx.updateResourceObservation(obs, false);

            this.remainingItems -= count;
            this.remainingNotifications--;

            Logger.d(LOG_TAG,
                "Taken resource notifications: serverId=" + obs.serverId +
                    " token=" + obs.token + " uri=" + uri + " count=" + count);

            return this.remainingNotifications > 0 && this.remainingItems > 0
                ? VisitorResult.CONTINUE
                : VisitorResult.DONE;
        }
    }

    /**
     * Clears busy and applies the outcome. Without a taken batch a 500 status is still accepted,
     * so observations left marked as sending are released; other statuses throw. Success zeroes
     * errorCount and ends any backoff. A retryable error delays the server by
     * BACKOFF_SECONDS[errorCount] and raises errorCount, and the end of the delay becomes an alarm
     * candidate. ConfirmVisitor then settles every observation of the server before the status is
     * saved.
     */
    private void confirmNotificationsForServer(
        SystemChanges changes,
        Transaction transaction,
        int serverId,
        P2MError status)
    {
        ServerStatus serverStatus = this.serverStates.get(serverId);
        if (serverStatus == null || !serverStatus.busy) {
            // Compared by code, so any P2MError carrying the 500 code takes this path.
            if (status.getCode() == P2MError.P2M_500_INTERNAL_SERVER_ERROR.getCode()) {
                // If status code is 500, reset notifications regardless of server status
                Logger.e(LOG_TAG, "RESET NOTIFICATIONS, SERVER NOT BUSY");
                if (serverStatus == null) {
                    serverStatus = new ServerStatus();
                    this.serverStates.put(serverId, serverStatus);
                }
            }
            else {
                // notifications not taken for this server
                throw new IllegalStateException("Not taken notifications for server: " + serverId);
            }
        }

        // busy is cleared whatever the outcome, so after a failure the server can take again once
        // its backoff ends.
        serverStatus.busy = false;

        final long now = System.currentTimeMillis();
        final boolean allDone = status.isSuccess();

        if (allDone) {
            // notifications were sent successfully
            serverStatus.errorCount = 0;

            if (serverStatus.delayed) {
                Logger.d(LOG_TAG, "Notifications successfully sent to server "
                    + serverId + ", and it will be used again");
                serverStatus.delayed = false;
                serverStatus.delayedUntil = 0;
            }
        }
        else
        if (isRetryableError(status)) {
            // notifications not sent due to retryable error
            int delayIndex = Math.min(serverStatus.errorCount, BACKOFF_SECONDS.length - 1);
            long delaySeconds = BACKOFF_SECONDS[delayIndex];
            long delayUntil = now + delaySeconds * 1000;

            Logger.d(LOG_TAG, "Server " + serverId + " will be delayed until "
                + DATE_FORMAT.format(new Date(delayUntil)));

            serverStatus.errorCount++;
            serverStatus.delayed = true;
            serverStatus.delayedUntil = delayUntil;

            updateAlarmUpdate(changes.alarmUpdate, this.alarmState, delayUntil);
        }
        // else - notifications not sent due to non-retryable error

        transaction.visitObservations(
            new ConfirmVisitor(changes, now, allDone),
            Option.of(serverId),
            16);

        saveServerState(transaction, serverId, serverStatus);

        Logger.d(LOG_TAG, "Current notification count: " + transaction.getNotificationCount());
    }

    private static boolean isRetryableError(P2MError error)
    {
        int status = error.getCode();
        return true;
    }

    /**
     * For an observation with a batch out, sendingCount returns to 0 and lastSent to the confirm
     * time, so the next pmin window starts then whatever the outcome. Only on success are the sent
     * entries removed; priority then becomes the first remaining entry's timestamp, or the confirm
     * time if the queue emptied, which also moves lastNotification and restarts pmax. Observations
     * with nothing out but entries queued are rescheduled so their server can be flagged due.
     */
    private class ConfirmVisitor extends AbstractObservationVisitor
    {
        private final SystemChanges changes;
        private final long timestamp;
        private final boolean success;

        public ConfirmVisitor(SystemChanges changes, long timestamp, boolean success) {
            this.changes = changes;
            this.timestamp = timestamp;
            this.success = success;
        }

        @Override
        public VisitorResult visitInst(Transaction transaction, InstanceObservation obs)
        {
            if (obs.sendingCount != 0) {
                final int count = obs.sendingCount;
                obs.sendingCount = 0;
                obs.lastSent = this.timestamp;
                if (this.success) {
                    transaction.removeInstanceNotifications(obs, count);
                    if (obs.getNotificationCount() == 0) {
                        obs.lastNotification = this.timestamp;
                        obs.priority = this.timestamp;
                    }
                    else {
                        List<InstanceNotificationData> notifications =
                            transaction.getInstanceNotifications(obs, 1);
                        obs.priority = notifications.get(0).notification.timestamp;
                        scheduleObservation(this.changes, obs, this.timestamp);
                    }
                }
                onInstanceSent(obs);
                transaction.updateInstanceObservation(obs, false);
            }
            else if (obs.notificationCount != 0) {
                scheduleObservation(this.changes, obs, this.timestamp);
            }
            return VisitorResult.CONTINUE;
        }

        @Override
        public VisitorResult visitRes(Transaction transaction, ResourceObservation obs)
        {
            if (obs.sendingCount != 0) {
                final int count = obs.sendingCount;
                obs.sendingCount = 0;
                obs.lastSent = this.timestamp;
                if (this.success) {
                    transaction.removeResourceNotificationItems(obs, count);
                    if (obs.getNotificationCount() == 0) {
                        obs.lastNotification = this.timestamp;
                        obs.priority = this.timestamp;
                    }
                    else {
                        List<P2MResourceNotificationItem> items =
                            transaction.getResourceNotificationItems(obs, 1);
                        obs.priority = items.get(0).timestamp;
                        scheduleObservation(this.changes, obs, this.timestamp);
                    }
                }
                onResourceSent(obs);
                transaction.updateResourceObservation(obs, false);
            }
            else if (obs.notificationCount != 0) {
                scheduleObservation(this.changes, obs, this.timestamp);
            }
            return VisitorResult.CONTINUE;
        }
    }

    /**
     * Stores the alarm in the same transaction as the changes that produced it; an inactive state
     * is stored as 0, which initializeService reads back as no alarm.
     */
    private void applyAlarmUpdate(Transaction transaction, AlarmUpdate updates)
    {
        if (updates.state != null) {
            long time = updates.state.active
                ? updates.state.timestamp
                : 0;
            transaction.updateAlarmTime(time);
        }
    }

    /**
     * Neutral statuses are not stored; saveServerState deletes their record instead.
     */
    private static boolean isNeutral(ServerStatus status)
    {
        return !status.busy && status.errorCount == 0 && !status.delayed;
    }

    /**
     * A null delayedUntil in stored info means not delayed, and delayedUntil is then held as 0.
     */
    private void loadServerStates(Transaction transaction)
    {
        List<ServerInfo> infoList = transaction.getServerInfoList();
        for (ServerInfo info : infoList) {
            ServerStatus status = new ServerStatus();
            status.busy = info.busy;
            status.errorCount = info.errorCount;
            status.delayed = info.delayedUntil != null;
            status.delayedUntil = info.delayedUntil != null ? info.delayedUntil : 0;

            if (status.delayed) {
                Logger.d(LOG_TAG, "Server " + info.serverId +
                    " delayed after " + status.errorCount +
                    " errors until " + DATE_FORMAT.format(new Date(status.delayedUntil)));
            }
            else if (status.busy) {
                Logger.d(LOG_TAG, "Server " + info.serverId + " is busy sending notifications");
            }
            else {
                Logger.d(LOG_TAG, "Server " + info.serverId + " is active");
            }

            this.serverStates.put(info.serverId, status);
        }
    }

    /**
     * Writes non-neutral statuses with delayedUntil only while delayed, in the form
     * loadServerStates reads back.
     */
    private void saveServerState(
        Transaction transaction,
        int serverId,
        ServerStatus serverState)
    {
        if (isNeutral(serverState)) {
            transaction.removeServerInfo(serverId);
        }
        else {
            ServerInfo info = new ServerInfo();
            info.serverId = serverId;
            info.busy = serverState.busy;
            info.errorCount = serverState.errorCount;
            info.delayedUntil = serverState.delayed ? serverState.delayedUntil : null;

            transaction.updateServerInfo(serverId, info);
        }
    }

    private static void copyAlarmState(AlarmState target, AlarmState source)
    {
        target.active = source.active;
        target.timestamp = source.timestamp;
    }

    private static void clearAlarmState(AlarmState target)
    {
        target.active = false;
        target.timestamp = 0;
    }

    /**
     * Two inactive states count as equal whatever their timestamps; active ones must share the
     * timestamp.
     */
    private static boolean isSameAlarm(AlarmState state1, AlarmState state2)
    {
        boolean result = true;
        if (state1.active != state2.active) {
            result = false;
        }
        else
        if (state1.active) {
            if (state1.timestamp != state2.timestamp) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True when scheduledTable would move the alarm earlier: no alarm is active, or it lies before
     * the active time; null is never earlier. Called with now, false means an active alarm is due.
     */
    private static boolean isEarlierAlarm(AlarmState alarmState, Long scheduledTable)
    {
        return scheduledTable != null &&
            (!alarmState.active || scheduledTable < alarmState.timestamp);
    }

    private static void setEarlierAlarm(AlarmState alarmState, Long scheduledTable)
    {
        if (scheduledTable != null && isEarlierAlarm(alarmState, scheduledTable)) {
            alarmState.timestamp = scheduledTable;
            alarmState.active = true;
        }
    }

    /**
     * Folds one candidate deadline into the run's pending alarm change; null and 0 are ignored.
     * Without a pending change, one is created only if the candidate beats the current alarm; with
     * one, the earlier time is kept, and the change is dropped if it then equals the current
     * alarm. Example: current alarm 5000 and candidates 7000, 3000, 4000 leave a pending alarm of
     * 3000.
     */
    private static void updateAlarmUpdate(AlarmUpdate alarmUpdate, AlarmState alarmState,
                                          Long scheduledTable)
    {
        if (scheduledTable != null && scheduledTable != 0) {
            if (alarmUpdate.state != null) {
                setEarlierAlarm(alarmUpdate.state, scheduledTable);
                if (isSameAlarm(alarmUpdate.state, alarmState)) {
                    alarmUpdate.state = null;
                }
            }
            else if (isEarlierAlarm(alarmState, scheduledTable)) {
                alarmUpdate.state = new AlarmState();
                alarmUpdate.state.active = true;
                alarmUpdate.state.timestamp = scheduledTable;
            }
        }
    }

    // ===== HELPER STRUCTURES =====

    private final HashMap<Integer, ServerStatus> serverStates =
        new HashMap<Integer, ServerStatus>();

    /**
     * Per-server sending status, kept in serverStates and used only by code on the service thread.
     * busy marks an unconfirmed batch, errorCount counts failed confirms since the last success or
     * reset, and delayedUntil is a wall-clock time in ms that only matters while delayed is set.
     */
    private static final class ServerStatus
    {
        public boolean busy = false;
        public int errorCount = 0;
        public boolean delayed = false;
        public long delayedUntil = 0;
    }

    /**
     * Filled during one changes run and applied by ChangesRunnable once its transaction has ended.
     */
    public static final class SystemChanges
    {
        /**
         * Servers that now have entries due; passed to serverState.newNotificationsAvailable after
         * the transaction.
         */
        public final HashSet<Integer> newNotificationsForServers = new HashSet<Integer>();
        public final AlarmUpdate alarmUpdate = new AlarmUpdate();
        /**
         * Set when any notification was queued; it only decides whether the total count is logged.
         */
        public boolean newNotifications = false;
    }

    public static final class AlarmUpdate
    {
        /**
         * null means the run leaves the alarm as it is; otherwise the alarm to store and schedule.
         */
        public AlarmState state = null;
    }

    /**
     * Alarm time in wall-clock milliseconds; timestamp only counts while active is true.
     */
    public static final class AlarmState
    {
        public boolean active = false;
        public long timestamp = 0;
    }

    // ===== TASK RUNNABLES =====

    private static interface TransactionFunction<Result>
    {
        /**
         * Work done inside one registry transaction, whose result is handed back to the waiting
         * caller.
         */
        public Result computeWithTransaction(Transaction transaction);
    }

    private static interface TransactionAction
    {
        public void applyTransaction(Transaction transaction);
    }

    private static interface ChangesFunction<Result>
    {
        /**
         * Like TransactionFunction, but also receives the SystemChanges collected for the run.
         */
        public Result computeWithChanges(SystemChanges changes, Transaction transaction);
    }

    private static interface ChangesAction
    {
        public void applyChanges(SystemChanges changes, Transaction transaction);
    }

    /**
     * Adapts a TransactionAction to a TransactionFunction that returns null.
     */
    private static final class TransactionTask
        implements TransactionFunction<Void>
    {
        private final TransactionAction action;

        public TransactionTask(TransactionAction action) {
            this.action = action;
        }

        @Override
        public Void computeWithTransaction(Transaction transaction) {
            this.action.applyTransaction(transaction);
            return null;
        }
    }

    /**
     * Adapts a ChangesAction to a ChangesFunction that returns null.
     */
    private static final class SystemChangesTask
        implements ChangesFunction<Void>
    {
        private final ChangesAction action;

        public SystemChangesTask(ChangesAction action) {
            this.action = action;
        }

        @Override
        public Void computeWithChanges(SystemChanges changes, Transaction transaction) {
            this.action.applyChanges(changes, transaction);
            return null;
        }
    }

    /**
     * Runs inline when already on the service thread, since posting and then waiting there would
     * block the looper behind its own queue forever; otherwise posts and blocks the caller until
     * the run ends, rethrowing any exception it raised.
     */
    private <Result> Result runTransactionFunction(final TransactionFunction<Result> function)
    {
        TransactionRunnable<Result> runnable = new TransactionRunnable<Result>(function);
        if (isOnServiceThread()) {
            runnable.run();
        }
        else {
            this.handler.post(runnable);
        }
        return runnable.awaitResult();
    }

    private void runTransactionAction(TransactionAction action)
    {
        runTransactionFunction(new TransactionTask(action));
    }

    /**
     * Same dispatch as runTransactionFunction, but the function gets a null transaction with no
     * begin or end, so it must not use the transaction.
     */
    private <Result> Result postBlockingTransaction(final TransactionFunction<Result> function)
    {
        FreeRunnable<Result> runnable = new BlockingTransactionFreeTask<Result>(function);
        if (isOnServiceThread()) {
            runnable.run();
        }
        else {
            this.handler.post(runnable);
        }
        return runnable.awaitResult();
    }

    /**
     * Queues the runnable without awaiting it, so an exception it raises is caught inside run and
     * goes nowhere.
     */
    private void postTransactionAction(TransactionAction action)
    {
        FreeRunnable<Void> runnable = new TransactionRunnable<Void>(new TransactionTask(action));
        this.handler.post(runnable);
    }

    private void postTransactionAtTime(long atTimestamp, Object token, TransactionAction action)
    {
        long timestampMillis = atTimestamp - System.currentTimeMillis();
        long uptimeMillis = SystemClock.uptimeMillis() + timestampMillis;
        FreeRunnable<Void> runnable = new TransactionRunnable<Void>(new TransactionTask(action));
        this.handler.postAtTime(runnable, token, uptimeMillis);
    }

    /**
     * Same inline-or-post dispatch as runTransactionFunction, for runs that also apply
     * SystemChanges.
     */
    private <Result> Result runChangesFunction(final ChangesFunction<Result> function)
    {
        ChangesRunnable<Result> runnable = new ChangesRunnable<Result>(function);
        if (isOnServiceThread()) {
            runnable.run();
        }
        else {
            this.handler.post(runnable);
        }
        return runnable.awaitResult();
    }

    private void runChangesAction(final ChangesAction action)
    {
        runChangesFunction(new SystemChangesTask(action));
    }

    /**
     * Queues a changes run without waiting; its alarm and server notices still happen inside the
     * runnable after the transaction.
     */
    private void postChangesAction(final ChangesAction action)
    {
        FreeRunnable<Void> runnable = new ChangesRunnable<Void>(new SystemChangesTask(action));
        this.handler.post(runnable);
    }

    /**
     * Converts the wall-clock target to the uptime base postAtTime uses, tagged with token for
     * cancelling. Example: a target 5000 ms ahead with uptime 200000 posts at 205000; a past
     * target gives an uptime already reached, so it runs as soon as the queue allows. Uptime does
     * not advance in deep sleep, so the post can run later than the wall-clock target.
     */
    private void postChangesAtTime(long atTimestamp, Object token, ChangesAction action)
    {
        long timestampMillis = atTimestamp - System.currentTimeMillis();
        long uptimeMillis = SystemClock.uptimeMillis() + timestampMillis;
        FreeRunnable<Void> runnable = new ChangesRunnable<Void>(new SystemChangesTask(action));
        this.handler.postAtTime(runnable, token, uptimeMillis);
    }

    /**
     * Runnable a caller can wait on; awaitResult returns the result or rethrows the failure that
     * run captured.
     */
    private static interface FreeRunnable<Result>
        extends Runnable
    {
        public Result awaitResult();
    }

    /**
     * Waitable runnable that opens no registry transaction, used by postBlockingTransaction.
     */
    private final class BlockingTransactionFreeTask<Result>
        implements FreeRunnable<Result>
    {
        private final TransactionFunction<Result> function;
        private boolean done = false;
        private Result result = null;
        private RuntimeException error = null;

        public BlockingTransactionFreeTask(TransactionFunction<Result> function) {
            this.function = function;
        }

        /**
         * Waits on this object's monitor until run sets done; an interrupt while waiting is turned
         * into InternalError.
         */
        @Override
        public synchronized Result awaitResult() {
            try {
                while (!this.done) {
                    wait();
                }
                if (this.error != null) {
                    throw this.error;
                }
                return this.result;
            } catch (InterruptedException ex) {
                throw new InternalError();
            }
        }

        /**
         * Every outcome, including a non-runtime throwable wrapped in RuntimeException, sets done
         * and wakes waiters, so awaitResult never keeps waiting after a failed run.
         */
        @Override
        public void run() {
            try {
                Result result = this.function.computeWithTransaction(null);
                synchronized (this) {
                    this.result = result;
                    this.done = true;
                    notifyAll();
                }
            }
            catch (RuntimeException ex) {
                synchronized (this) {
                    this.error = ex;
                    this.done = true;
                    notifyAll();
                }
            }
            catch (Throwable ex) {
                synchronized (this) {
                    this.error = new RuntimeException(ex);
                    this.done = true;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Runs its function in one registry transaction, calls setSuccessful only if the function
     * returns, and ends the transaction in every case before handing the outcome to awaitResult.
     */
    private final class TransactionRunnable<Result>
        implements FreeRunnable<Result>
    {
        private final TransactionFunction<Result> function;
        private boolean done = false;
        private Result result = null;
        private RuntimeException error = null;

        public TransactionRunnable(TransactionFunction<Result> function) {
            this.function = function;
        }

        @Override
        public synchronized Result awaitResult() {
            try {
                while (!this.done) {
                    wait();
                }
                if (this.error != null) {
                    throw this.error;
                }
                return this.result;
            } catch (InterruptedException ex) {
                throw new InternalError();
            }
        }

        @Override
        public void run() {
            try {
                Result result;
                // If begin itself throws there is no transaction to end, and the failure goes
                // straight to the catch blocks.
                Transaction transaction = registry.begin();
                try {
                    result = this.function.computeWithTransaction(transaction);
                    transaction.setSuccessful();
                } finally {
                    transaction.endTransaction();
                }
                synchronized (this) {
                    this.result = result;
                    this.done = true;
                    notifyAll();
                }
            }
            catch (RuntimeException ex) {
                synchronized (this) {
                    this.error = ex;
                    this.done = true;
                    notifyAll();
                }
            }
            catch (Throwable ex) {
                synchronized (this) {
                    this.error = new RuntimeException(ex);
                    this.done = true;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Like TransactionRunnable, but passes a fresh SystemChanges through the function and applies
     * it in the order below.
     */
    private final class ChangesRunnable<Result>
        implements FreeRunnable<Result>
    {
        private final ChangesFunction<Result> function;
        private boolean done = false;
        private Result result = null;
        private RuntimeException error = null;

        public ChangesRunnable(ChangesFunction<Result> function) {
            this.function = function;
        }

        @Override
        public synchronized Result awaitResult() {
            try {
                while (!this.done) {
                    wait();
                }
                if (this.error != null) {
                    throw this.error;
                }
                return this.result;
            } catch (InterruptedException ex) {
                throw new InternalError();
            }
        }

        @Override
        public void run() {
            // New for each run, so alarm changes and due servers never carry over between runs.
            SystemChanges systemChanges = new SystemChanges();
            try {
                Result result;
                Transaction transaction = registry.begin();
                try {
                    result = this.function.computeWithChanges(systemChanges, transaction);
                    // The new alarm time is written in the same transaction as the changes that
                    // produced it, before setSuccessful.
                    if (systemChanges.alarmUpdate.state != null) {
                        applyAlarmUpdate(transaction, systemChanges.alarmUpdate);
                    }
                    transaction.setSuccessful();
                    // alarmState changes only after setSuccessful, so a function that throws
                    // leaves the in-memory alarm as it was.
                    if (systemChanges.alarmUpdate.state != null) {
                        copyAlarmState(alarmState, systemChanges.alarmUpdate.state);
                    }
                } finally {
                    transaction.endTransaction();
                }
                // Timers are only touched after the transaction ends; before start, only the
                // stored alarm time changes, and startService later schedules from alarmState.
                if (started && systemChanges.alarmUpdate.state != null) {
                    rescheduleAlarm(systemChanges.alarmUpdate.state);
                }
                // Runs on the service thread after endTransaction and before waiters are woken.
                if (!systemChanges.newNotificationsForServers.isEmpty()) {
                    serverState.newNotificationsAvailable(systemChanges.newNotificationsForServers);
                }
                synchronized (this) {
                    this.result = result;
                    this.done = true;
                    notifyAll();
                }
            }
            catch (RuntimeException ex) {
                synchronized (this) {
                    this.error = ex;
                    this.done = true;
                    notifyAll();
                }
            }
            catch (Throwable ex) {
                synchronized (this) {
                    this.error = new RuntimeException(ex);
                    this.done = true;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Removes every pending post tagged with token; only internal alarms use ALARM_LOCK.
     */
    private void cancelCallbacks(Object token)
    {
        this.handler.removeCallbacksAndMessages(token);
    }

    /**
     * Compares the current thread with the service HandlerThread; this decides whether blocking
     * calls run inline or are posted.
     */
    private boolean isOnServiceThread()
    {
        boolean result = false;
        result = this.thread.equals(Thread.currentThread());
        return result;
    }

    /**
     * Result of takeNotifications: TAKEN means a batch is still unconfirmed, NO_NOTI that nothing
     * is due or backoff lasts, YES_NOTI that a batch was filled.
     */
    enum NotificationTakingState
    {
        TAKEN, NO_NOTI, YES_NOTI,
    }
}
