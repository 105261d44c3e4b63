/*
 * Sends pending notifications to server 0 by taking a bounded batch from P2MNotificationManager,
 * encoding it into NotifyTask items and starting a NotifyTask. When notifyTaskResult arrives, the
 * batch is confirmed with that result and processNotifications runs again, so sending loops until
 * nothing is left. Two flags guarded by this object's monitor hold the shared state: busy marks a
 * batch that is out and awaiting its result, and processing marks a take in progress; calls into
 * the manager run outside the lock. setNotificationManager must come before any notification work,
 * because the taking path uses the manager without a null check. Wake-up alarms are set and
 * cancelled through AlarmManager, and notificationAlarm forwards alarm events to the manager.
 */
package com.dallenia.p2m.sdk.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MResourceNotification;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.tasks.NotifyTask;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue;
import com.dallenia.p2m.sdk.transport.json.P2MJsonTranscoder;
import com.dallenia.p2m.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The state machine component of the client.
 *
 * The state machine acts when any notifications become available, or when an operation such as
 * notification gathering is completed. It is designed so that all of the events will be handled
 * appropriately.
 *
 * Internal implementation doc:
 * On newNotificationsAvailable, if the client is not busy processing a previous notification
 * package or the busy flag is not reset due to error (which is false at constructor), the
 * state machine will start taking notifications and start an outgoing notification task if
 * notifications exists in the database.
 * Upon notifyTaskResult, the busy flag will be reset and the existence of more notifications
 * will be checked. If there are more notifications, the client sets the busy flag true and start
 * an outgoing notification task to send the remaining notifications.
 *
 */

public final class P2MServerState {

    /**
     * Pending notification count at which a busy server state is considered stuck.
     */
    private static final int STUCK_NOTIFICATION_COUNT = 500;
    /**
     * Per-batch caps passed to takeNotifications for instance and resource packets.
     */
    private static final int MAX_INSTANCE_NOTIFICATIONS = 50;
    private static final int MAX_RESOURCE_NOTIFICATIONS = 250;
    private static final String LOG_TAG = "P2M_ServerState";
    /**
     * setNotificationAlarm and clearNotificationAlarm use the same value and Intent, so the cancel
     * matches the alarm that was set.
     */
    private static final int REQUEST_CODE = 8433466;
    /**
     * If isAnyTaskQueued finds any of these actions queued, a busy state is not treated as stuck,
     * whatever the pending count.
     */
    private static final String [] TASK_ACTIONS = {
        "NotifyTaskAction",
        "SendTaskTaskAction",
        "PostNotifyTaskAction",
    };

    private final Context context;
    private final AlarmManager alarmManager;
    /**
     * Null until setNotificationManager is called; the public paths check for null, but
     * processNotifications does not.
     */
    private P2MNotificationManager notificationManager = null;
    /**
     * Set once a batch is taken, and cleared by a result, by clear, by the stuck check, or when
     * nothing was pending.
     */
    private boolean busy = false;
    /**
     * Keeps two threads from taking at once: a caller arriving while it is set returns without
     * doing anything.
     */
    private boolean processing = false;

    public P2MServerState(Context applicationContext) {
        context = applicationContext;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public synchronized void setNotificationManager(P2MNotificationManager nm) {
        notificationManager = nm;
    }

    /**
     * Only server 0 counts, and busy is only ever set here, so a restored busy state waits for a
     * result or for the stuck check.
     */
    public synchronized void initializeBusyServers(Set<Integer> busyServers) {
        if (busyServers.contains(0)) {
            busy = true;
        }
    }

    /**
     * Ids other than 0 are ignored.
     */
    public void newNotificationsAvailable(Set<Integer> serverIds) {
        if (serverIds.contains(0)) {
            processNotifications();
        }
    }

    // process notifications that has a completed aggregation
    private void processNotifications() {
        // The decision is made under the lock, but the taking itself runs outside it so manager
        // work does not hold the monitor.
        synchronized(this) {
            if (busy) {
                int nsof = notificationManager.getNotificationCount(0);
                // Example: busy with 120 pending returns; with 600 pending and a NotifyTask still
                // queued it also returns; with 600 pending and nothing queued the batch is treated
                // as stuck.
                if (nsof < STUCK_NOTIFICATION_COUNT || TaskBaseManager.isAnyTaskQueued(context, TASK_ACTIONS)) {
                    return;
                }
                Logger.w(LOG_TAG, "Notifications seem stuck, resetting send flag. Current count: " + nsof);
                // Confirms the stuck batch with an error so its notifications are released before
                // a new take.
                notificationManager.confirmNotifications(0, P2MError.P2M_500_INTERNAL_SERVER_ERROR);
                busy = false;
            }
            if (processing) {
                return;
            }
            processing = true;
        }

        try {
            boolean sent = takeAndStartNotifyTask();
            synchronized(this) {
                // busy is set before a batch goes out; it is cleared here when nothing was
                // pending.
                if (!sent) {
                    busy = false;
                }
                processing = false;
            }
        } catch(Throwable e) {
            // Both flags are reset before the rethrow so a failed take cannot block every later
            // call.
            synchronized(this) {
                busy = false;
                processing = false;
            }
            throw e;
        }
    }

    // return true if a notify task is created
    /**
     * take locked notifications and send them to server
     */
    private boolean takeAndStartNotifyTask() {
        ArrayList<P2MNotificationManager.InstanceNotificationPacket> instancePackets = new ArrayList<P2MNotificationManager.InstanceNotificationPacket>();
        ArrayList<P2MNotificationManager.ResourceNotificationPacket> res = new ArrayList<P2MNotificationManager.ResourceNotificationPacket>();

        // The state decides the outcome: NO_NOTI sends nothing, TAKEN means a batch is already
        // out, and any other state means this call took new packets.
        P2MObserveService.NotificationTakingState state = notificationManager
                .takeNotifications(0, instancePackets, res,
                        MAX_INSTANCE_NOTIFICATIONS,
                        MAX_RESOURCE_NOTIFICATIONS);
        if (state == P2MObserveService.NotificationTakingState.NO_NOTI) {
            return false;
        }
        // busy is set before the task starts, so a fast notifyTaskResult is not rejected as "not
        // currently sending".
        synchronized (this) {
            busy = true;
        }
        // The batch is already out, so busy stays set and true is returned, which keeps the caller
        // from clearing busy; no new task is started.
        if (state == P2MObserveService.NotificationTakingState.TAKEN) {
            Logger.e(LOG_TAG,
                    "Notification is already taken");
            return true;
        }

        ArrayList<NotifyTask.Item> items = new ArrayList<NotifyTask.Item>(
                instancePackets.size() + res.size()
                );
        // Each packet is encoded in its own try, so a failure drops only that packet; the task is
        // started even if every packet was dropped.
        for (P2MNotificationManager.InstanceNotificationPacket p : instancePackets) {
            try {
                IP2MObject object = P2MCore.instance(context).getObjectById(p.uri.getObjectId());
                addInstanceItem(items, p.uri, p.token, object, p.data);
            } catch(Throwable e) {
                Logger.e(LOG_TAG, "Discarding notification for " + p.uri, e);
            }
        }
        for (P2MNotificationManager.ResourceNotificationPacket p : res) {
            try {
                IP2MObject object = P2MCore.instance(context).getObjectById(p.uri.getObjectId());
                // A missing object or resource throws on use, and the packet is logged and
                // discarded.
                @SuppressWarnings("rawtypes")
                IP2MResource rsc = object.getResources().get(p.uri.getResourceId());
                IP2MResourceDesc desc = rsc.getDesc();
                addResourceItem(items, p.uri, p.token, desc, p.data);
            } catch(Throwable e) {
                Logger.e(LOG_TAG, "Discarding notification for " + p.uri, e);
            }
        }
        NotifyTask.startNotifyTask(context, items);
        Logger.d(LOG_TAG, "Notify task created");
        return true;
    }

    // NOTE, may return null or empty list
    private List<NotifyTask.Item> peekLeftoverItems() {
        ArrayList<P2MNotificationManager.InstanceNotificationPacket> instancePackets = new ArrayList<P2MNotificationManager.InstanceNotificationPacket>();
        ArrayList<P2MNotificationManager.ResourceNotificationPacket> res = new ArrayList<P2MNotificationManager.ResourceNotificationPacket>();

        boolean found = notificationManager.peekNotifications(0, instancePackets, res);
        if (found == false) {
            return null;
        }

        ArrayList<NotifyTask.Item> items = new ArrayList<NotifyTask.Item>(
                instancePackets.size() + res.size()
                );
        for (P2MNotificationManager.InstanceNotificationPacket p : instancePackets) {
            try {
                IP2MObject object = P2MCore.instance(context).getObjectById(p.uri.getObjectId());
                addInstanceItem(items, p.uri, p.token, object, p.data);
            } catch(Throwable e) {
                Logger.e(LOG_TAG, "Discarding notification for " + p.uri, e);
            }
        }
        for (P2MNotificationManager.ResourceNotificationPacket p : res) {
            try {
                IP2MObject object = P2MCore.instance(context).getObjectById(p.uri.getObjectId());
                @SuppressWarnings("rawtypes")
                IP2MResource rsc = object.getResources().get(p.uri.getResourceId());
                IP2MResourceDesc desc = rsc.getDesc();
                addResourceItem(items, p.uri, p.token, desc, p.data);
            } catch(Throwable e) {
                Logger.e(LOG_TAG, "Discarding notification for " + p.uri, e);
            }
        }

        return items;
    }

    /**
     * An instance notification is encoded against the descriptions of all the object's resources.
     */
    private void addInstanceItem(ArrayList<NotifyTask.Item> items, P2MUri uri, String token, IP2MObject object, P2MInstanceNotification data) {
        AndroidJSONValue val = P2MJsonTranscoder.encodeInstanceNotification(
                P2MObjects.extractDescriptions(object.getResources()), data);
        items.add(new NotifyTask.Item(uri, token, val));
    }

    private void addResourceItem(ArrayList<NotifyTask.Item> items, P2MUri uri, String token, IP2MResourceDesc desc, P2MResourceNotification data) {
        AndroidJSONValue val = P2MJsonTranscoder.encodeResourcesNotification(
                desc, data);
        items.add(new NotifyTask.Item(uri, token, val));
    }

    // got a notify response from server, confirm locked notifications
    public void notifyTaskResult(int serverId, P2MError result) {
        Logger.d(LOG_TAG, "Notify task result: " + result);
        P2MNotificationManager nm = null;
        synchronized (this) {
            if (serverId != 0) {
                throw new IllegalArgumentException("Only one server supported");
            }
            // A result that arrives while not busy is logged and dropped, and nothing is
            // confirmed.
            if (busy == false) {
                Logger.e(LOG_TAG, "Corrupted server state, not currently sending");
                return;
            }
            nm = notificationManager;
        }
        if (nm != null) {
            nm.confirmNotifications(serverId, result);
        }
        synchronized(this) {
            busy = false;
        }
        processNotifications();
    }

    /**
     * Leftovers are peeked before clearServerState so they are read before the state is wiped. The
     * result is null when not requested, when there is no manager, or when peek found nothing;
     * busy is cleared in every case, but processing is left as it is.
     */
    public List<NotifyTask.Item> clear(int serverId, boolean requestLeftoverNotifications) {
        P2MNotificationManager nm;
        synchronized (this) {
            if (serverId != 0) {
                throw new IllegalArgumentException("Only one server supported");
            }
            nm = notificationManager;
        }

        List<NotifyTask.Item> leftovers = null;
        if (requestLeftoverNotifications && nm != null) {
            leftovers = peekLeftoverItems();
        }

        if (nm != null) {
            nm.clearServerState(serverId);
        }

        synchronized (this) {
            busy = false;
        }

        return leftovers;
    }

    /**
     * RTC uses wall-clock milliseconds and does not wake the device. On API 23 and above,
     * setAndAllowWhileIdle lets the alarm fire in idle mode, and FLAG_CANCEL_CURRENT replaces any
     * earlier PendingIntent for the same request.
     */
    public void setNotificationAlarm(long wakeTime) {
        Intent alarmIntent = new Intent(context, NotificationAlarmReceiver.class);
        PendingIntent in = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, wakeTime, in);
        } else {
            alarmManager.set(AlarmManager.RTC, wakeTime, in);
        }
    }

    public void clearNotificationAlarm() {
        Intent alarmIntent = new Intent(context, NotificationAlarmReceiver.class);
        PendingIntent in = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(in);
    }

    /**
     * Reads the manager under the lock, then forwards the alarm outside it.
     */
    public void notificationAlarm() {
        P2MNotificationManager nm;
        synchronized (this) {
            nm = notificationManager;
        }
        if (nm != null) {
            nm.notificationAlarm();
        }
    }

    /**
     * Only a successful connect acts. If busy, a batch is already out and its result drives the
     * next send; otherwise pending notifications are tried again.
     */
    public void connectionStateChanged(boolean connectSucceeded) {
        if (connectSucceeded) {
            synchronized (this) {
                if (busy) {
                    return;
                }
            }
            processNotifications();
        }
    }
}
