/*
 * Started-Service backend used below Android N. Each created instance builds its own
 * TaskBaseManager and destroys it in onDestroy. Each start command is passed to that manager
 * unless P2M is disabled or not initialized, in which case the service stops itself. Retries are
 * set as an AlarmManager alarm that restarts this service, and isAlarmActive checks whether that
 * alarm is still pending.
 */
package com.dallenia.p2m.sdk.task.core;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.plugin.StaticPluginInit;
import com.dallenia.p2m.util.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TaskBaseServiceImplementation extends Service implements TaskBaseHandler.ServiceImplementation {
    private static final String TAG = "P2M_TASK_BASE_IMPL";
    /**
     * A fixed request code makes scheduleRetry and isAlarmActive build matching PendingIntents, so
     * both refer to the same alarm.
     */
    private static final int ALARM_REQUEST_CODE = 8433454;
    private TaskBaseManager taskManager;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind()");
        return null;
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate()");
        super.onCreate();

        if (P2MSDK.isP2MDisabled(this)) {
            Logger.d(TAG, "OnCreate: P2M is disabled, ignore received intent");
            stopSelf();
        } else {
            taskManager = new TaskBaseManager(this);
            taskManager.initializeModule();
        }
    }


    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        // taskManager is not created when P2M was disabled in onCreate
        if (taskManager != null) {
            taskManager.destroy();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand()");
        Log.v(TAG, "onStartCommand, startId: " + startId + ", action:" + (intent == null ? null : intent.getAction()));
        if (P2MSDK.isP2MDisabled(this)) {
            Logger.d(TAG, "onStartCommand: P2M is disabled, ignore received intent");
            stopSelf();
        } else if (!StaticPluginInit.isInitialized()) {
            Log.d(TAG, "onStartCommand: P2M is not initialized, ignore received intent");
            stopSelf();
        } else {
            taskManager.startCommand(intent, startId);
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until a new start arrives, such as the retry alarm.
        return START_NOT_STICKY;
    }

    @Override
    public void allWorkFinished(int startId) {
        // stopSelf(startId) stops only when startId is the latest start received, so a newer
        // pending start keeps the service alive; -1 stops it regardless.
        if (startId != -1) {
            stopSelf(startId);
        } else {
            stopSelf();
        }
    }

    @Override
    public Context getServiceContext() {
        return this;
    }

    @Override
    public void scheduleRetry(int delayInSeconds, long absoluteTimeInMilliseconds) {
        Logger.d(TAG, "scheduleRetry(), delayInSeconds: " + delayInSeconds + ", absoluteTimeInMilliseconds" + absoluteTimeInMilliseconds);
        PendingIntent pending = PendingIntent.getService(this, ALARM_REQUEST_CODE, new Intent(this, TaskBaseServiceImplementation.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancelling and then setting with the same PendingIntent leaves a single alarm at the
        // newest time. RTC uses wall-clock time and does not wake a sleeping device; the alarm is
        // delivered on the next wake.
        alarmManager.cancel(pending);
        alarmManager.set(AlarmManager.RTC, absoluteTimeInMilliseconds, pending);
    }

    @Override
    public boolean isAlarmActive() {
        Logger.d(TAG, "isAlarmActive()");
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no matching one
        // exists.
        boolean isIntentExist = PendingIntent.getService(this, ALARM_REQUEST_CODE, new Intent(this, TaskBaseServiceImplementation.class), PendingIntent.FLAG_NO_CREATE) != null;
        if (isIntentExist) {
            // Reported active only while the stored CURRENT_RETRY_TIMEOUT is later than
            // TaskBaseManager.calcAbsoluteTime(0).
            isIntentExist = TaskBaseDataHolder.instance(this).getLong(TaskBaseDataHolder.CURRENT_RETRY_TIMEOUT, -1) > TaskBaseManager.calcAbsoluteTime(0);
        }
        return isIntentExist;
    }
}
