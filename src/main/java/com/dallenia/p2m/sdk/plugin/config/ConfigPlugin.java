/*
 * Publishes device configuration as one P2M object with id 1002 and seven resources. Poll enabled
 * and poll timeout live as named parameters in the utils parameter store. Server ID, operations
 * URL, poll URL, notification URL and GCM sender ID live in object storage under instance 0.
 * onInit builds the resources and the object, whose whole-instance read and write callbacks use
 * the same getters and setters as the public IConfigPluginApi methods. getObjects is empty until
 * onInit runs, and unregister resets the parameters, deletes the stored instance and empties the
 * list again.
 */
package com.dallenia.p2m.sdk.plugin.config;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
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
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConfigPlugin extends AbstractPlugin implements
        IConfigPluginApi {

    /**
     * The poll timeout is stored in seconds but read and written in minutes, and this constant
     * converts in both directions.
     */
    private static final int SECONDS_PER_MINUTE = 60;

    /**
     * The same id keys every storage read and write below and the delete in unregister.
     */
    private static final int CONFIG_OBJECT_ID = 1002;
    private static final String CONFIG_OBJECT_NAME = "Configuration";

    private static final int SERVER_ID_RESOURCE = 0;
    private static final String SERVER_ID_NAME = "Server ID";

    private static final int OPERATIONS_URL_RESOURCE = 1;
    private static final String OPERATIONS_URL_NAME = "Operations URL";

    private static final int POLL_URL_RESOURCE = 2;
    private static final String POLL_URL_NAME = "Poll URL";

    private static final int NOTIFICATION_URL_RESOURCE = 3;
    private static final String NOTIFICATION_URL_NAME = "Notification URL";

    private static final int GCM_SENDER_ID_RESOURCE = 4;
    private static final String GCM_SENDER_ID_NAME = "GCM Sender ID";

    /**
     * Ids 10 and 11 are backed by parameters rather than object storage, unlike ids 0 to 4.
     */
    private static final int POLL_ENABLED_RESOURCE = 10;
    private static final String POLL_ENABLED_NAME = "Poll enabled";

    private static final int POLL_TIMEOUT_RESOURCE = 11;
    private static final String POLL_TIMEOUT_NAME = "Poll timeout (sec)";

    /**
     * Filled by onInit and emptied by unregister; callers only ever get the read-only view from
     * getObjects.
     */
    private List<IP2MObject> objects = new ArrayList<IP2MObject>();

    @Override
    protected void onInit(boolean isFirstRun, boolean isRebootstrapScheduled) {

        super.onInit(isFirstRun, isRebootstrapScheduled);

        List resources = new ArrayList();
        // Reads and writes of this resource go to the poll-enabled parameter, not to object
        // storage.
        resources.add(P2MResourceFactory.createReadWriteResource(
                POLL_ENABLED_RESOURCE, POLL_ENABLED_NAME, P2MType.BOOLEAN,
                true, new P2MDefaultResourceOperations() {
                    @Override
                    public ReadResult<P2MValue> onRead(P2MUri uri) {
                        return new ReadResult<P2MValue>(P2MError.P2M_205_CONTENT,
                                new P2MValue(isPollEnabled()));
                    }

                    @Override
                    public P2MError onWrite(P2MUri uri, P2MValue newValue) {

                        // This always yields 204, because setPollEnabled does no validation.
                        return setPollEnabled(newValue.asBoolean());
                    }
                }));
        // Reads report whole minutes; writes below 1 minute are refused with 400 by
        // setPollTimeoutMinutes.
        resources.add(P2MResourceFactory.createReadWriteResource(
                POLL_TIMEOUT_RESOURCE, POLL_TIMEOUT_NAME, P2MType.INTEGER,
                true, new P2MDefaultResourceOperations() {
                    @Override
                    public ReadResult<P2MValue> onRead(P2MUri uri) {
                        return new ReadResult<P2MValue>(P2MError.P2M_205_CONTENT,
                                new P2MValue(getPollTimeoutMinutes()));
                    }

                    @Override
                    public P2MError onWrite(P2MUri uri, P2MValue newValue) {
                        return setPollTimeoutMinutes(newValue.asInteger());
                    }
                }));
        // The string settings use the stored-resource factory with the API handle; the public
        // getters and setters reach them in storage under CONFIG_OBJECT_ID and instance 0.
        resources.add(P2MResourceFactory.createReadWriteStoredResource(
                SERVER_ID_RESOURCE, SERVER_ID_NAME, P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredResource(
                OPERATIONS_URL_RESOURCE, OPERATIONS_URL_NAME, P2MType.STRING,
                p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredResource(
                POLL_URL_RESOURCE, POLL_URL_NAME, P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredResource(
                NOTIFICATION_URL_RESOURCE, NOTIFICATION_URL_NAME,
                P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredResource(
                GCM_SENDER_ID_RESOURCE, GCM_SENDER_ID_NAME, P2MType.STRING,
                p2mApi()));

        final IP2MObject obj = P2MImmutableObjectFactory.createObject(
                CONFIG_OBJECT_ID, CONFIG_OBJECT_NAME, resources,
                new IP2MImmutableObjectOperations() {

                    @Override
                    public ReadResult<P2MObjInstanceValue> onReadInst(
                            P2MUri uri) {
                        // A whole-instance read returns a snapshot holding all seven resources at
                        // once.
                        P2MObjInstanceValue data = new P2MObjInstanceValue();
                        data.resources.put(POLL_ENABLED_RESOURCE, new P2MValue(
                                isPollEnabled()));
                        data.resources.put(POLL_TIMEOUT_RESOURCE, new P2MValue(
                                getPollTimeoutMinutes()));
                        // A missing value (nothing stored, or no API handle) is sent as an empty
                        // string so every resource still appears in the snapshot; the same applies
                        // to each string below.
                        String pollUrl = getPollUrl();
                        if (pollUrl == null) {
                            pollUrl = "";
                        }
                        data.resources.put(POLL_URL_RESOURCE,
                                new P2MValue(pollUrl));
                        String gcmSenderId = getGcmSenderId();
                        if (gcmSenderId == null) {
                            gcmSenderId = "";
                        }
                        data.resources.put(GCM_SENDER_ID_RESOURCE,
                                new P2MValue(gcmSenderId));
                        String operationsUrl = getOperationsUrl();
                        if (operationsUrl == null) {
                            operationsUrl = "";
                        }
                        data.resources.put(OPERATIONS_URL_RESOURCE,
                                new P2MValue(operationsUrl));
                        String notificationUrl = getNotificationUrl();
                        if (notificationUrl == null) {
                            notificationUrl = "";
                        }
                        data.resources.put(NOTIFICATION_URL_RESOURCE,
                                new P2MValue(notificationUrl));
                        String serverId = getServerId();
                        if (serverId == null) {
                            serverId = "";
                        }
                        data.resources.put(SERVER_ID_RESOURCE,
                                new P2MValue(serverId));
                        return new ReadResult<P2MObjInstanceValue>(
                                P2MError.P2M_205_CONTENT, data);
                    }

                    @Override
                    public P2MError onWriteInst(P2MUri uri,
                                                P2MObjInstanceValue data) {
                        // Only resources present in the incoming data are written. If none are
                        // present, the default status reports 204 without changing anything.
                        P2MError status = P2MError.P2M_204_CHANGED;
                        if (data.resources.containsKey(POLL_ENABLED_RESOURCE)) {
                            status = setPollEnabled(data.resources.get(
                                    POLL_ENABLED_RESOURCE).asBoolean());
                        }
                        // Writes stop at the first failed status, and order matters. A timeout of
                        // 0 minutes returns 400 and skips every string setting, but a poll-enabled
                        // value in the same request has already been stored.
                        if (status.isSuccess()) {
                            if (data.resources
                                    .containsKey(POLL_TIMEOUT_RESOURCE)) {
                                status = setPollTimeoutMinutes(data.resources
                                        .get(POLL_TIMEOUT_RESOURCE)
                                        .asInteger());
                            }
                            if (status.isSuccess()) {
                                // The string setters return nothing, so they never change the
                                // status that is returned.
                                if (data.resources.containsKey(POLL_URL_RESOURCE)) {
                                    setPollUrl(data.resources.get(
                                            POLL_URL_RESOURCE).asString());
                                }
                                if (data.resources
                                        .containsKey(GCM_SENDER_ID_RESOURCE)) {
                                    setGcmSenderId(data.resources.get(
                                            GCM_SENDER_ID_RESOURCE)
                                            .asString());
                                }
                                if (data.resources
                                        .containsKey(OPERATIONS_URL_RESOURCE)) {
                                    setOperationsUrl(data.resources
                                            .get(OPERATIONS_URL_RESOURCE)
                                            .asString());
                                }
                                if (data.resources
                                        .containsKey(NOTIFICATION_URL_RESOURCE)) {
                                    setNotificationUrl(data.resources
                                            .get(NOTIFICATION_URL_RESOURCE)
                                            .asString());
                                }
                                if (data.resources
                                        .containsKey(SERVER_ID_RESOURCE)) {
                                    setServerId(data.resources
                                            .get(SERVER_ID_RESOURCE)
                                            .asString());
                                }
                            }
                        }

                        return status;
                    }
                });
        objects.add(obj);
    }

    @Override
    public void unregister() {

        super.unregister();

        // Clears both poll parameters and the stored instance 0. After objects.clear(), getObjects
        // returns an empty list until onInit runs again.
        p2mApi().getUtils().resetParameterValue(
                p2mApi().getContext(),
                ParameterNames.POLL_ENABLED_PARAM);
        p2mApi().getUtils().resetParameterValue(
                p2mApi().getContext(),
                ParameterNames.POLL_TIMEOUT_PARAM);
        p2mApi().deleteFromStorage(CONFIG_OBJECT_ID, 0L);
        objects.clear();
    }

    @Override
    public List<IP2MObject> getObjects() {
        // This is a read-only view of the live list, so it reflects later onInit or unregister
        // calls.
        return Collections.unmodifiableList(objects);
    }

    /**
     * The plugin supplies no registry, activity, receiver, service or callback; each of these
     * getters returns null.
     */
    @Override
    public PluginRegistry getRegistry() {
        return null;
    }

    @Override
    public IGenericActivity<?> getPluginActivity() {
        return null;
    }

    @Override
    public IGenericReceiver<ConfigPlugin> getPluginReceiver() {
        return null;
    }

    @Override
    public IGenericService<?> getPluginService() {
        return null;
    }

    @Override
    public IPluginCallback<?> getPluginCallback() {
        return null;
    }

    /**
     * The plugin declares API major version 1, target minor version 1 and required minor version
     * 0.
     */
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
    public String pluginName() {
        return "Configuration";
    }

    @Override
    public String pluginVersion() {
        return "1.2.0";
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry registry) {

        // Other components look up the configuration accessors through this registration under
        // IConfigPluginApi.
        registry.registerPluginAPI(IConfigPluginApi.class, this);
    }

    /**
     * Converts the stored seconds to whole minutes by rounding down, with anything under 60
     * reported as 1. For example, 150 s gives 2, and 30 s or 0 s gives 1.
     */
    private int getPollTimeoutMinutes() {
        int timeout = p2mApi().getUtils().getParameterValue(
                p2mApi().getContext(), ParameterNames.POLL_TIMEOUT_PARAM,
                Integer.class);
        return (timeout < SECONDS_PER_MINUTE) ? 1 : (timeout / SECONDS_PER_MINUTE);
    }

    private boolean isPollEnabled() {
        // Reports polling as disabled when no API handle is available.
        if (p2mApi() == null) {
            return false;
        }

        return p2mApi().getUtils().getParameterValue(
                p2mApi().getContext(), ParameterNames.POLL_ENABLED_PARAM,
                Boolean.class);
    }

    /**
     * Converts minutes to seconds before storing, so 5 becomes 300. Values below 1 are refused
     * with 400 and leave the stored parameter unchanged.
     */
    private P2MError setPollTimeoutMinutes(int timeout) {
        P2MError status;
        if (timeout < 1) {
            status = P2MError.P2M_400_BAD_REQUEST;
        } else {
            p2mApi().getUtils().setParameterValue(
                    p2mApi().getContext(),
                    ParameterNames.POLL_TIMEOUT_PARAM,
                    timeout * SECONDS_PER_MINUTE);
            status = P2MError.P2M_204_CHANGED;
        }
        return status;
    }

    /**
     * Stores the flag as given and always reports 204.
     */
    private P2MError setPollEnabled(Boolean isEnabled) {
        p2mApi().getUtils().setParameterValue(
                p2mApi().getContext(), ParameterNames.POLL_ENABLED_PARAM,
                isEnabled);
        return P2MError.P2M_204_CHANGED;
    }

    /**
     * Each getter returns null when there is no API handle or nothing is stored for its resource.
     * Only instance 0 is ever used.
     */
    @Override
    public String getServerId() {
        return p2mApi() != null ? p2mApi().readFromStorage(CONFIG_OBJECT_ID, 0L,
                SERVER_ID_RESOURCE).getOrElse(
                (String) null) : null;
    }

    @Override
    public String getOperationsUrl() {
        return p2mApi() != null ? p2mApi().readFromStorage(CONFIG_OBJECT_ID, 0L,
                OPERATIONS_URL_RESOURCE).getOrElse((String) null) : null;
    }

    @Override
    public String getPollUrl() {
        return p2mApi() != null ? p2mApi().readFromStorage(CONFIG_OBJECT_ID, 0L,
                POLL_URL_RESOURCE).getOrElse((String) null) : null;
    }

    @Override
    public String getNotificationUrl() {
        return p2mApi() != null ? p2mApi().readFromStorage(CONFIG_OBJECT_ID, 0L,
                NOTIFICATION_URL_RESOURCE).getOrElse((String) null) : null;
    }

    @Override
    public String getGcmSenderId() {
        return p2mApi() != null ? p2mApi().readFromStorage(CONFIG_OBJECT_ID, 0L,
                GCM_SENDER_ID_RESOURCE).getOrElse((String) null) : null;
    }

    /**
     * Unlike the getters, the setters call p2mApi() without a null check, so they need the API
     * handle to be available.
     */
    @Override
    public void setServerId(String param) {
        p2mApi().writeToStorage(CONFIG_OBJECT_ID, 0L, SERVER_ID_RESOURCE,
                new P2MValue(param));
    }

    @Override
    public void setOperationsUrl(String param) {
        p2mApi().writeToStorage(CONFIG_OBJECT_ID, 0L, OPERATIONS_URL_RESOURCE,
                new P2MValue(param));
    }

    @Override
    public void setPollUrl(String param) {
        p2mApi().writeToStorage(CONFIG_OBJECT_ID, 0L, POLL_URL_RESOURCE,
                new P2MValue(param));
    }

    @Override
    public void setNotificationUrl(String param) {
        p2mApi().writeToStorage(CONFIG_OBJECT_ID, 0L, NOTIFICATION_URL_RESOURCE,
                new P2MValue(param));
    }

    @Override
    public void setGcmSenderId(String param) {
        p2mApi().writeToStorage(CONFIG_OBJECT_ID, 0L, GCM_SENDER_ID_RESOURCE,
                new P2MValue(param));
    }

    /**
     * These are the keys in the utils parameter store; the timeout value stored under its key is
     * in seconds.
     */
    private static class ParameterNames {
        public static final String POLL_TIMEOUT_PARAM = "PollConfig_pollTimeout";
        public static final String POLL_ENABLED_PARAM = "PollConfig_pollEnabled";
    }
}
