/*
 * Exposes FCM push registration as stored object 122, with resources for status, sender ID, token
 * and an executable Register. Writing a sender ID, executing Register, a token refresh or a retry
 * alarm all lead to registerWithGcm. It checks Play services and then either starts
 * FcmRegisterTask or records a failure status and schedules a backoff alarm. Status, token and
 * retry bookkeeping live in the SDK's storage, while the pending token reset flag lives in
 * SharedPreferences. A static instance lets the Firebase services reach the plugin.
 */
package com.dallenia.p2m.plugin.gcmpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseArray;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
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
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.util.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GcmPushPlugin extends AbstractPlugin {
    static final String TAG = "P2M_GCM_PUSH";

    /**
     * Every stored value, including the retry bookkeeping keys, is read and written under this
     * object ID.
     */
    static final int OBJECT_ID = 122;
    static final String PREFS_NAME = "GcmPush";

    static final int RESOURCE_STATUS = 0;
    static final int RESOURCE_SENDER_ID = 1;
    static final int RESOURCE_TOKEN = 2;
    static final int RESOURCE_REGISTER = 3;

    /**
     * SharedPreferences flag set by the token refresh service when no plugin instance exists;
     * onInitFinished consumes it.
     */
    static final String PREF_TOKEN_RESET = "TOKEN_RESET";

    /**
     * These keys hold the last retry's status value, its delay in milliseconds and when it was
     * scheduled, kept in storage between alarms.
     */
    private static final String KEY_RETRY_TYPE = "LRE_TYPE";
    private static final String KEY_RETRY_TIMEOUT = "LRE_TIMEOUT";
    private static final String KEY_RETRY_TIMESTAMP = "LRE_TIMESTAMP";

    /**
     * Backoff bounds in milliseconds: REGISTER_FAILED starts at 5 minutes and grows to at most 12
     * hours, GCM_NOT_READY starts at 1 hour and grows to at most 24 hours, and GCM_NOT_AVAILABLE
     * always waits 24 hours.
     */
    private static final long RETRY_DELAY_SHORT = 5 * 60 * 1000;

    private static final long RETRY_DELAY_NOT_READY = 60 * 60 * 1000;
    private static final long MAX_DELAY_NOT_READY = 24 * 60 * 60 * 1000;

    private static final long MAX_DELAY_REGISTER_FAILED = 12 * 60 * 60 * 1000;

    private static final long GCM_NOT_AVAILABLE_DELAY = 24 * 60 * 60 * 1000;

    /**
     * Delays below 15 minutes use an exact alarm where the platform offers one; longer delays
     * accept inexact delivery.
     */
    private static final long EXACT_ALARM_THRESHOLD = 15 * 60 * 1000;

    /**
     * A fixed request code maps every retry to the same PendingIntent, so a new alarm replaces the
     * pending one.
     */
    private static final int RETRY_REQUEST_CODE = 424242;

    /**
     * FCMService and FCMInstanceIdService read this handle; it is set on construction and on init,
     * and cleared by unregister.
     */
    private static GcmPushPlugin instance = null;
    private IP2MObject storedObject = null;
    private List<IP2MResource> resources = null;
    /**
     * Volatile because GcmAlarmReceiver reads it without taking the plugin's lock; only unregister
     * sets it to false.
     */
    private volatile boolean enabled = true;

    private P2MDefaultResourceOperations resourceOperations =
            new P2MDefaultResourceOperations() {
                @Override
                public P2MError onExec(P2MUri uri, P2MValue value) {
                    // Only Register is executable. It returns 204 when registration started or a
                    // Play services failure was recorded, 400 when no sender ID is stored, and 405
                    // for any other resource.
                    return uri.getResourceId() == RESOURCE_REGISTER
                            ? registerWithGcm(GcmPushPlugin.this.p2mApi().getContext())
                                    ? P2MError.P2M_204_CHANGED
                                    : P2MError.P2M_400_BAD_REQUEST
                            : P2MError.P2M_405_METHOD_NOT_ALLOWED;
                }
            };

    public GcmPushPlugin() {
        instance = this;
    }

    static GcmPushPlugin getInstance() {
        return instance;
    }

    IP2MApi getApi() {
        return p2mApi();
    }

    @Override
    public List<IP2MObject> getObjects() {
        // Built once on first request and reused afterwards.
        if (storedObject == null)
            storedObject = P2MImmutableObjectFactory.createStoredObject(
                    OBJECT_ID, PREFS_NAME, getResources(), p2mApi());

        return Collections.singletonList(storedObject);
    }

    private List<IP2MResource> getResources() {
        if (resources == null) {
            resources = Arrays.asList(new IP2MResource[] {
                P2MResourceFactory.createReadOnlyStoredResource(
                        RESOURCE_STATUS, "Status", P2MType.INTEGER, p2mApi()),

                P2MResourceFactory.createReadWriteResource(
                        RESOURCE_SENDER_ID, "Sender ID", P2MType.STRING, false,
                        new P2MResourceFactory.StoredResourceOperations(p2mApi()) {
                            @Override
                            public P2MError onWrite(P2MUri uri, P2MValue newValue) {
                                // Registration restarts only when the stored write returns 204
                                // Changed; any other result is passed back with no registration.
                                P2MError error = super.onWrite(uri, newValue);
                                if (P2MError.P2M_204_CHANGED.equals(error)) {
                                    registerWithGcm(GcmPushPlugin.this.p2mApi().getContext());
                                }

                                return error;
                            }
                        }),

                P2MResourceFactory.createReadOnlyStoredResource(
                        RESOURCE_TOKEN, "GCM token", P2MType.STRING, p2mApi()),

                P2MResourceFactory.createExecutableResource(
                        RESOURCE_REGISTER, "Register", P2MType.NONE, resourceOperations)
            });
        }
        return resources;
    }

    @Override
    public PluginRegistry getRegistry() {
        // Declares the retry alarm action that scheduleRetry's broadcast intent carries and
        // GcmAlarmReceiver checks.
        return new PluginRegistry()
                .withReceiver(GcmAlarmReceiver.retryAlarmAction);
    }

    @Override
    public IGenericActivity<? extends AbstractPlugin> getPluginActivity() {
        return null;
    }

    @Override
    public IGenericReceiver<? extends AbstractPlugin> getPluginReceiver() {
        return new GcmAlarmReceiver(this);
    }

    @Override
    public IGenericService<? extends AbstractPlugin> getPluginService() {
        return null;
    }

    @Override
    public int getAPIMajorVersion() {
        return 1;
    }

    @Override
    public int getAPITargetMinorVersion() {
        return 1;
    }

    @Override
    public int getAPIRequiredMinorVersion() {
        return 0;
    }

    @Override
    public String pluginVersion() {
        return "1.2.2";
    }

    @Override
    public String pluginName() {
        return "GCM Push plugin";
    }

    @Override
    protected void onInit(boolean isBootstrapping, boolean isRebooting) {
        instance = this;
    }

    @Override
    public void onInitFinished(boolean bootstrapping) {
        super.onInitFinished(bootstrapping);

        // initialize storage if needed
        if (p2mApi().readFromStorage(OBJECT_ID, 0L, RESOURCE_STATUS).isEmpty()) {
            p2mApi().writeToStorage(OBJECT_ID, 0L, RESOURCE_STATUS,
                    new P2MValue(Status.IDLE.value));
            p2mApi().writeToStorage(OBJECT_ID, 0L, RESOURCE_SENDER_ID, new P2MValue(""));
            p2mApi().writeToStorage(OBJECT_ID, 0L, RESOURCE_TOKEN, new P2MValue(""));
        }

        SharedPreferences prefs = p2mApi().getContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        // retry GCM Register if a token reset is pending or Register wasn't completed
        String senderID = getSenderId();
        boolean reset = prefs.getBoolean(PREF_TOKEN_RESET, false) == true;

        // A REGISTERING status read at init means the previous token fetch never stored a result.
        // Both this and a pending reset restart registration; without a sender ID they instead
        // record REGISTER_FAILED with an empty token and a retry.
        if (reset || getStatus() == Status.REGISTERING) {
            // if we already have the sender ID, complete Register operation
            // otherwise set Register Failed state and schedule retry
            if (senderID != null) {
                registerWithGcm(p2mApi().getContext());
            } else {
                setToken("");
                setStatus(Status.REGISTER_FAILED);
                scheduleRetry(Status.REGISTER_FAILED);
            }
        }

        // The flag is cleared only after registration was restarted or a retry was scheduled, so
        // it is handled once.
        if (reset) {
            prefs.edit().putBoolean(PREF_TOKEN_RESET, false).apply();
        }
    }

    /** Plugin is disabled upon unbootstrapping to discard possible late asynchronous results. */
    boolean isEnabled() {
        return enabled;
    }

    @Override
    public void unregister() {
        // This takes the same lock as FcmRegisterTask.handleToken, so a fetch that finishes later
        // sees enabled as false and deletes its token instead of storing it.
        synchronized (this) {
            enabled = false;
            String token = p2mApi().readFromStorage(OBJECT_ID, 0L, RESOURCE_TOKEN)
                    .getOrElse("");
            String senderID = getSenderId();
            // A token is deleted only when one is stored and the sender ID needed to delete it is
            // known.
            if (token.length() > 0 && senderID != null) {
                deleteToken(senderID);
            }

            // commit writes synchronously, so the cleared preferences are on disk before
            // unregister returns.
            p2mApi().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().clear().commit();

            instance = null;
        }
    }

    /** Deletes FCM token asynchronously. */
    static void deleteToken(final String senderID) {
        // The blocking Firebase call runs on a new thread, off the caller's thread; any exception
        // is only logged and the delete is not retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteToken(senderID, "FCM");
                } catch (Exception e) {
                    Logger.e(TAG, e);
                }
            }
        }).start();
    }

    void setStatus(Status newState) {
        int value = newState.value;
        // save new status, ensure status update
        if (!p2mApi().writeToStorage(OBJECT_ID, 0L, RESOURCE_STATUS, new P2MValue(value))) {
            pluginLog().e(TAG, "Failed to save new status");
        }

        p2mApi().getObjectCore().asyncResourceChange(OBJECT_ID, 0L, RESOURCE_STATUS);
    }

    Status getStatus() {
        // A missing value reads as IDLE; a stored number that matches no Status gives null from
        // fromValue.
        return Status.fromValue(p2mApi().readFromStorage(OBJECT_ID, 0L, RESOURCE_STATUS)
                .getOrElse(Status.IDLE.value));
    }

    void setToken(String token) {
        String oldToken = p2mApi().readFromStorage(OBJECT_ID, 0L, RESOURCE_TOKEN)
                .getOrElse("");
        p2mApi().writeToStorage(OBJECT_ID, 0L, RESOURCE_TOKEN, new P2MValue(token));
        // Unlike setStatus, this notifies observers only when the new token differs from the
        // stored one.
        if (!oldToken.equals(token)) {
            p2mApi().getObjectCore().asyncResourceChange(OBJECT_ID, 0L, RESOURCE_TOKEN);
        }
    }

    String getSenderId() {
        String v = p2mApi().readFromStorage(OBJECT_ID, 0L, RESOURCE_SENDER_ID)
                .getOrElse((String) null);
        // Absent and empty values both become null, so callers test only for null.
        return v == null || v.length() == 0 ? null : v;
    }

    boolean registerWithGcm(Context context) {
        String senderID = getSenderId();
        // Returns false only when no sender ID is stored, and onExec turns that into 400.
        if (senderID == null) {
            return false;
        }

        int result = GcmHelper.checkPlayServices(context);
        // Any Play services problem clears the token and still returns true. A negative
        // (user-resolvable) result retries on the growing not-ready schedule, and a positive
        // result waits a fixed 24 hours.
        if (result != 0) {
            setToken("");
            if (result < 0) {
                setStatus(Status.GCM_NOT_READY);
                scheduleRetry(Status.GCM_NOT_READY);
            } else {
                setStatus(Status.GCM_NOT_AVAILABLE);
                scheduleRetry(Status.GCM_NOT_AVAILABLE);
            }

            pluginLog().w(TAG, "GCM unavailable, error: " + result);

            return true;
        }

        // REGISTERING is stored before the task starts, so if no result is ever handled,
        // onInitFinished finds this status and retries.
        setStatus(Status.REGISTERING);
        GcmHelper.requestToken(context, this, senderID);

        return true;
    }

    void scheduleRetry(Status newState) {
        int storedState = p2mApi().readFromStorage(OBJECT_ID,
                KEY_RETRY_TYPE, P2MValueType.forSingle(P2MType.INTEGER)).getOrElse(-1);
        long timeout = p2mApi().readFromStorage(OBJECT_ID,
                KEY_RETRY_TIMEOUT, P2MValueType.forSingle(P2MType.INTEGER)).getOrElse(-1L);
        // Absent values read as -1 and count as a first retry, and so does a change of failure
        // type. A repeat of the same type grows the delay by half. For example, REGISTER_FAILED
        // gives 300000, 450000, 675000 and 1012500 ms, capped at 43200000.
        boolean isFirstRetry = (storedState != newState.value || timeout <= 0);

        switch (newState) {
            case REGISTER_FAILED:
                timeout = isFirstRetry ? RETRY_DELAY_SHORT : timeout + timeout / 2;
                if (timeout > MAX_DELAY_REGISTER_FAILED) {
                    timeout = MAX_DELAY_REGISTER_FAILED;
                }
                break;
            case GCM_NOT_READY:
                timeout = isFirstRetry ? RETRY_DELAY_NOT_READY : timeout + timeout / 2;
                if (timeout > MAX_DELAY_NOT_READY) {
                    timeout = MAX_DELAY_NOT_READY;
                }
                break;
            case GCM_NOT_AVAILABLE:
                timeout = GCM_NOT_AVAILABLE_DELAY;
                break;
            default:
                Logger.w(TAG, "retryRegister called with unexpected status: " + newState);
                return;
        }

        long timestamp = System.currentTimeMillis();
        p2mApi().writeToStorage(OBJECT_ID, KEY_RETRY_TIMEOUT, new P2MValue(timeout));
        // The type is rewritten only when it changes; the timeout and the timestamp are written on
        // every call.
        if (storedState != newState.value) {
            p2mApi().writeToStorage(OBJECT_ID, KEY_RETRY_TYPE, new P2MValue(newState.value));
        }
        p2mApi().writeToStorage(OBJECT_ID, KEY_RETRY_TIMESTAMP, new P2MValue(timestamp));

        AlarmManager am = (AlarmManager) p2mApi().getContext()
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(p2mApi().getContext(),
                RETRY_REQUEST_CODE,
                p2mApi().getPluginBroadcastIntent(GcmAlarmReceiver.retryAlarmAction),
                PendingIntent.FLAG_UPDATE_CURRENT);

        long triggerAtMillis = System.currentTimeMillis() + timeout;
        Logger.i(TAG, "Retrying GCM register in " + timeout / 1000 + " seconds!");

        // With the 15-minute threshold, REGISTER_FAILED's first three delays (5, 7.5 and 11.25
        // minutes) use setExact. Delays from 16.875 minutes on, and every not-ready or
        // not-available delay, use set.
        if (timeout < EXACT_ALARM_THRESHOLD && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent);
        }
    }

    /**
     * Each value is the integer kept in RESOURCE_STATUS and compared with the stored retry type;
     * scheduleRetry accepts only the three values from 20 to 22.
     */
    enum Status {
        IDLE(0),
        REGISTERING(1),
        REGISTERED_SUCCESSFULLY(10),
        REGISTER_FAILED(20),
        GCM_NOT_AVAILABLE(21),
        GCM_NOT_READY(22);

        private int value;
        static SparseArray<Status> valueLookup = null;

        public boolean isRegistering() {
            return this == Status.REGISTERING;
        }

        public boolean isNotRegistering() {
            return !isRegistering();
        }

        Status(int value) {
            this.value = value;
        }

        public static SparseArray<Status> buildValueLookup() {
            SparseArray<Status> lookup = new SparseArray<>();
            for (Status status: Status.values()) {
                lookup.put(status.value, status);
            }
            return lookup;
        }

        public static Status fromValue(int value) {
            // The lookup is built on the first call and kept for later ones.
            if (valueLookup == null) {
                valueLookup = buildValueLookup();
            }

            return valueLookup.get(value);
        }
    }

}
