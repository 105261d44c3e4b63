/*
 * Defines a store for observations, their pending notifications and per-server send state. Reads
 * and writes of observations, notifications, server info, observe attributes and the alarm time
 * are methods of a Transaction obtained from begin(); only the pending count and clearData sit on
 * the registry itself. Observations come in instance and resource kinds that share a base class,
 * and notifications are attached per observation, then read and removed in batches bounded by a
 * limit. visitObservations walks the stored observations with an ObservationVisitor, narrowed by
 * the VISITOR_FLAG bits and steered by each returned VisitorResult.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.util.option.Option;

import java.util.List;
import java.util.Set;

/**
 * Observation registry handling
 */
public interface P2MObserveRegistry {
    /**
     * Start transaction
     */
    public Transaction begin();

    /**
     * Get current number of notifications pending in the registry
     */
    public int getNotificationCount();

    /**
     * Clear all data from the registry
     */
    public void clearData();

    /**
     * Mutable per-server record read through getServerInfoList and written back whole through
     * updateServerInfo; delayedUntil is boxed, so it can be left null.
     */
    static public final class ServerInfo {
        public int serverId;
        public boolean busy;
        public Long delayedUntil;
        public int errorCount;
    }

    /**
     * Fields shared by both observation kinds; the Transaction finds and removes an observation by
     * the pair of serverId and token.
     */
    static public abstract class Observation {
        public long entityId;
        public int serverId;
        public String token;

        public long priority;
        /**
         * Boxed, so pmax stays null until set, while pmin starts at 1.
         */
        public Integer pmax;
        public int pmin = 1;
        /**
         * Unlike sendingCount, this count is not public; outside subclasses it is only read
         * through getNotificationCount.
         */
        protected int notificationCount = 0;
        public int sendingCount = 0;
        public long lastNotification;
        public long lastSent;

        public int getNotificationCount() {
            return notificationCount;
        }
    }

    static public final class InstanceObservation extends Observation {
        public int objId;
        /**
         * Boxed here, so it can be null, whereas ResourceObservation holds a primitive instId.
         */
        public Long instId;
    }

    static public final class ResourceObservation extends Observation {
        public int objId;
        public long instId;
        public int resId;
        public Double attrGt;
        public Double attrLt;
        public Double attrStep;
        /**
         * The numeric attributes and the last value are boxed and may each be null.
         */
        public Double lastValue;
    }

    static public final class InstanceNotificationData {
        public long instId;
        public P2MInstanceNotification notification;

        public InstanceNotificationData() {}
        /**
         * Pairs a notification with the instance id it belongs to, the form used by
         * addInstanceNotifications and getInstanceNotifications.
         */
        public InstanceNotificationData(long instId, P2MInstanceNotification notification) {
            this.instId = instId;
            this.notification = notification;
        }

        @Override
        public String toString() {
            // Requires notification to be set; after the no-argument constructor it is null and
            // the toString call on it throws NullPointerException.
            return "InstanceNotificationData[instId="+instId+", notification="+notification.toString()+"]";
        }
    }

    /**
     * For releasing any resources, like database transaction
     */
    static interface Transaction {
        public void setSuccessful();
        public void endTransaction();
        public boolean isDone();

        public List<ServerInfo> getServerInfoList();
        public void updateServerInfo(int serverId, ServerInfo info);
        public void removeServerInfo(int serverId);

        /**
         * Find {@link Observation} by server ID and token
         */
        public Observation getObservationOrNull(int serverId, String token);

        public void addInstanceObservation(InstanceObservation obs);
        public void addResourceObservation(ResourceObservation obs);
        /**
         * Remove both instance and resource observation
         */
        public void removeObservation(int serverId, String token);
        /**
         * Remove both instance and resource observation
         */
        public void removeObservation(Observation observation);
        /**
         * Remove both instance and resource observation
         */
        public void removeObservationsForServer(int serverId);
        public void updateInstanceObservation(InstanceObservation observation, boolean countUp);
        public void updateResourceObservation(ResourceObservation observation, boolean countUp);

        public List<InstanceObservation> matchInstanceObservations(int objId, long instId);
        public List<ResourceObservation> matchResourceObservations(int objId, long instId, Set<Integer> resourceIds);

        public void addInstanceNotifications(InstanceObservation observation, List<InstanceNotificationData> notifications);
        /**
         * Reading and removing are separate calls, each taking its own limit on how many entries
         * it covers.
         */
        public List<InstanceNotificationData> getInstanceNotifications(InstanceObservation observation, int limit);
        public void removeInstanceNotifications(InstanceObservation observation, int limit);

        public void addResourceNotificationItems(ResourceObservation observation, List<P2MResourceNotificationItem> items);
        public List<P2MResourceNotificationItem> getResourceNotificationItems(ResourceObservation observation, int limit);
        public void removeResourceNotificationItems(ResourceObservation observation, int limit);

        public void resetSendingCounts();
        public void initializeDatabase();

        public List<Observation> matchObservations(Option<Integer> serverId, P2MUri uri, boolean includeSub);

        public P2MObserveAttributes getObserveAttributes(int serverId, P2MUri uri);
        public void setObserveAttributes(int serverId, P2MUri uri, P2MObserveAttributes attrs);

        public long getAlarmTime();
        public void updateAlarmTime(long time);

        /**
         * Visits the observations selected by the flags; the visitor's result decides whether visiting goes on
         */
        public void visitObservations(ObservationVisitor visitor, Option<Integer> serverId, int flags);

        public int getNotificationCount();
    }

    /**
     * Each flag is a distinct bit, so DEFAULT, being 0, sets none of them.
     */
    static public final int VISITOR_FLAG_DEFAULT = 0;
    static public final int VISITOR_FLAG_INSTANCES_ONLY = 1;
    static public final int VISITOR_FLAG_RESOURCES_ONLY = 2;
    static public final int VISITOR_FLAG_READY_ONLY = 4;
    static public final int VISITOR_FLAG_SENDING_ONLY = 8;
    static public final int VISITOR_FLAG_PENDING_ONLY = 16;
    static public final int VISITOR_FLAG_NONPENDING_ONLY = 32;

    static public enum VisitorResult {
        CONTINUE,
        DONE_WITH_TYPE,
        DONE
    }

    /**
     * A visitor has one callback for the base type and one for each observation kind, and every
     * callback gets the running Transaction.
     */
    static public interface ObservationVisitor {
        public VisitorResult visit(Transaction tx, Observation obs);
        public VisitorResult visitInst(Transaction tx, InstanceObservation obs);
        public VisitorResult visitRes(Transaction tx, ResourceObservation obs);
    }

    /**
     * Not abstract despite its name: every callback returns CONTINUE, so a subclass overrides only
     * the callbacks it needs and the rest never stop a visit.
     */
    static public class AbstractObservationVisitor implements ObservationVisitor {
        @Override public VisitorResult visit(Transaction tx, Observation obs) { return VisitorResult.CONTINUE; }
        @Override public VisitorResult visitInst(Transaction tx, InstanceObservation obs) { return VisitorResult.CONTINUE; }
        @Override public VisitorResult visitRes(Transaction tx, ResourceObservation obs) { return VisitorResult.CONTINUE; }
    }
}
