/*
 * Runs queued activity intents one at a time. Only the head of the queue is started, and the next
 * one starts when handleActivityFinished reports that the head's action has finished. An intent's
 * identity is its string extra "PluginActionActivity", which is used both to drop duplicate
 * enqueues and to match finish notifications. Broadcasts are handed to a background thread that
 * checks once a second and sends once the queue is empty, or straight away if the thread is
 * interrupted. Every access to the queue synchronizes on the queue itself.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

public final class ActivityQueueManager {

    private static final String TAG = "P2M_ActivityQueueManager";

    /**
     * Guarded by its own monitor.
     */
    private final Queue<Intent> pendingActivities = new LinkedList<Intent>();

    /**
     * Only a finish whose action matches the head removes it; any other finish is logged and
     * ignored. For example, with queue [A, B], finishing "A" removes A and starts B, while
     * finishing "B" leaves the queue unchanged.
     */
    public void handleActivityFinished(final Context context,
                                       final String finishedActivityAction) {

        Logger.d(TAG, "handleActivityFinished called for action: "
                + finishedActivityAction);
        // A null action never matches, so it returns before taking the lock.
        if (finishedActivityAction == null)
            return;

        synchronized (pendingActivities) {
            if (!pendingActivities.isEmpty()) {
                // peek at the next activity

                final boolean actionMatch = finishedActivityAction
                        .equals(getActivityAction(pendingActivities.peek()));
                if (actionMatch) {
                    Logger.d(
                            TAG,
                            "Removing from activityQueue: "
                                    + getActivityAction(pendingActivities.peek()));
                    pendingActivities.remove();
                    if (!pendingActivities.isEmpty()) {
                        Logger.d(
                                TAG,
                                "Starting next activity, action: "
                                        + getActivityAction(pendingActivities
                                        .peek()));
                        // The new head stays queued while it runs, so it is removed only when its
                        // own finish is reported.
                        context.startActivity(pendingActivities.peek());
                    }
                } else {
                    Logger.d(TAG, "Different actions, do nothing: "
                            + finishedActivityAction + ", "
                            + getActivityAction(pendingActivities.peek()));
                }
            }
        }
    }

    /**
     * An intent whose action is already queued is dropped when no discardable extras are given.
     * Otherwise it is dropped only if at least one listed extra is equal in both intents or absent
     * from both. For example, with extras {"id"}, a queued id=1 and a new id=2 means the new
     * intent is added, while a new id=1 means it is dropped.
     */
    public void enqueueActivity(Context context, Intent activityIntent,
                                String[] discardableExtras) {

        Logger.d(TAG, "enqueueActivity called");
        // do nothing if the activity is already queued
        synchronized (pendingActivities) {
            for (Intent currIntent : pendingActivities) {
                if (getActivityAction(currIntent).equals(
                        getActivityAction(activityIntent))) {
                    if (discardableExtras != null
                            && discardableExtras.length > 0) {
                        // check if this duplicate action is discardable
                        boolean _break = false;
                        for (String discardableExtra : discardableExtras) {
                            Object o1 = currIntent.getExtras().get(
                                    discardableExtra);
                            Object o2 = activityIntent.getExtras().get(
                                    discardableExtra);
                            if ((o1 == null && o2 == null)
                                    || (o1 != null && o1.equals(o2))) {
                                _break = true;
                                break;
                            }
                        }
                        if (_break) {
                            Logger.d(TAG, "Activity is already queued!");
                            return;
                        }
                    } else {
                        Logger.d(TAG, "Activity is already queued!");
                        return;
                    }
                }
            }

            pendingActivities.add(activityIntent);
            Logger.d(TAG,
                    "added " + getActivityAction(activityIntent)
                            + " to activityQueue");
            // A size of 1 means the queue was empty before this add, so nothing is running and
            // this intent starts now; otherwise it waits for handleActivityFinished.
            if (pendingActivities.size() == 1) {
                Logger.d(TAG, "Queue contains only one activity. Starting "
                        + getActivityAction(activityIntent));

                context.startActivity(activityIntent);
            }
        }

    }

    /**
     * Returns at once, and each call starts its own waiting thread.
     */
    public void enqueueBroadcast(final Context context,
                                 final Intent broadcastIntent) {
        new SendBroadcastThread(context, broadcastIntent).start();
    }

    private static String getActivityAction(final Intent activityIntent) {
        return activityIntent
                .getStringExtra("PluginActionActivity");
    }

    private class SendBroadcastThread extends Thread {
        private static final long SLEEP_INTERVAL_MS = 1000;

        private final Context context;
        private final Intent broadcastIntent;

        private SendBroadcastThread(final Context context,
                                    final Intent broadcastIntent) {

            this.context = context;
            this.broadcastIntent = broadcastIntent;
        }

        /**
         * Takes the lock only for each check, so a waiting thread never blocks enqueueing or
         * finishing.
         */
        private boolean isQueueEmpty() {
            synchronized (pendingActivities) {
                return pendingActivities.isEmpty();
            }
        }

        @Override
        public void run() {
            Logger.d(TAG, "SendBroadcastThread.run() called");
            // wait until the activity queue is empty and then send the
            // broadcast
            boolean _break = false;
            while (!isQueueEmpty()) {
                try {
                    Thread.sleep(SLEEP_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the broadcast is still sent even if
                    // activities remain queued.
                    _break = true;
                    Logger.d(TAG,
                            "SendBroadcastThread interrupted: " + e.getMessage());
                } finally {
                    if (_break)
                        break;
                }
            }
            Logger.d(
                    TAG,
                    "SendBroadcastThread activityQueue.isEmpty() ="
                            + Boolean.toString(isQueueEmpty()));
            Logger.d(TAG, "SendBroadcastThread sending broadcast");
            context.sendBroadcast(broadcastIntent);
        }
    }

}
