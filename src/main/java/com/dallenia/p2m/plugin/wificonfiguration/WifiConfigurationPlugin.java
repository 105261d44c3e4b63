/*
 * Exposes a Wi-Fi configuration object (id 400) to the P2M framework, and publishes a Java API
 * that other plugins use. Each instance holds a type, credential status, failure counters, SSID,
 * security, username and password. Server-side writes, creates, reads and deletes arrive through
 * resourceOperations and instanceOperations. These check the data with ValidateData and
 * ValidateInstance, persist it through p2mApi() storage, and notify the static listener list with
 * before and after snapshots. Other plugins report connection outcomes through
 * updateCredentialStatus, which counts failures for USER-type instances and sets the status to
 * FAILED once the count passes the allowed limit. The object field is set only in getObjects, so
 * getObjects must run before updateCredentialStatus or getWifiConfigurationList, which read
 * object.
 */
package com.dallenia.p2m.plugin.wificonfiguration;

import android.content.Context;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MMutableObjectOperations;
import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.wificonfiguration.api.OnWifiConfigurationListener;
import com.dallenia.p2m.plugin.wificonfiguration.api.WifiConfigurationData;
import com.dallenia.p2m.plugin.wificonfiguration.api.WifiConfigurationData.CREDENTIAL_STATUS;
import com.dallenia.p2m.plugin.wificonfiguration.api.WifiConfigurationData.SECURITY;
import com.dallenia.p2m.plugin.wificonfiguration.api.WifiConfigurationData.TYPE;
import com.dallenia.p2m.plugin.wificonfiguration.api.WifiConfigurationPluginAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/*
 * This is the WifiConfiguration plugin.
 */
public class WifiConfigurationPlugin extends AbstractPlugin implements WifiConfigurationPluginAPI {
    /**
     * Used both as the log tag and as the directory name under the app's files directory;
     * onInstDeleted removes per-instance data from that directory.
     */
    static final String LOG_TAG = "WIFICONFIGURATION";

    /** Plugin name */
    public static final String PLUGIN_NAME = "WifiConfiguration";

    /**
     * Object id given to the factory in getObjects; getWifiConfigurationList reads storage with
     * this id directly, while the other paths use object.getId() or the URI's object id.
     */
    public static final int ID_PLUGIN = 400;

    /**
     * Resource ids within an instance; they are the keys of P2MObjInstanceValue.resources and of
     * the single-resource storage writes. ValidateData checks only ID_TYPE, ID_SSID and
     * ID_SECURITY; every other id is accepted as written.
     */
    public static final int ID_TYPE = 0;
    public static final int ID_CRED_STATUS = 1;
    public static final int ID_CRED_USER_FAILED_COUNT = 2;
    public static final int ID_CRED_USER_ALLOWED_AUTH_FAILURES = 3;
    public static final int ID_SSID = 20;
    public static final int ID_SECURITY = 21;
    public static final int ID_USERNAME = 23;
    public static final int ID_PASSWORD = 22;

    // There are 8 security choices; 0x00 - 0x07
    private static final int MAX_SECURITY_VALUE = 7;

    /**
     * Values applyDefaults puts in for resources missing from a stored instance; enum defaults are
     * stored as their ordinal integers, not as enum objects.
     */
    public static final String DEFAULT_SSID = "";
    public static final TYPE DEFAULT_TYPE = TYPE.OPERATOR;
    public static final CREDENTIAL_STATUS DEFAULT_CRED_STATUS = CREDENTIAL_STATUS.UNKNOWN;
    public static final int DEFAULT_CRED_USER_FAILED_COUNT = 0;
    /**
     * With the default limit 5, counting starts at 0 and each USER failure adds 1, so failures 1
     * to 5 leave the status alone and the sixth (6 > 5) sets FAILED.
     */
    public static final int DEFAULT_CRED_USER_ALLOWED_AUTH_FAILURES = 5;
    public static final SECURITY DEFAULT_SECURITY = SECURITY.UNKNOWN;
    public static final String DEFAULT_USERNAME = "";
    public static final String DEFAULT_PASSWORD = "";

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------
    private static List<OnWifiConfigurationListener> listeners = new ArrayList<OnWifiConfigurationListener>();

    /**
     * Created lazily by getRegistry and reused afterwards.
     */
    private PluginRegistry registry = null;

    /** The my object. */
    private IP2MObject object = null;

    /** The my resources. */
    private List<IP2MResource> resources = null;

    // ---------------------------------------------------------------------
    // Methods -- Public
    // ---------------------------------------------------------------------

    @Override
    public List<IP2MObject> getObjects() {
        // Created once and cached; buildResources is cached too, so repeated calls return the same
        // object and resource list. resourceOperations handles single-resource access and
        // instanceOperations handles whole-instance create, read, write and delete.
        if (object == null) {
            object = P2MMutableObjectFactory.createObject(ID_PLUGIN, PLUGIN_NAME, buildResources(),
                    p2mApi(), instanceOperations);
        }

        // One-element list; getObject depends on the object being at index 0.
        return Arrays.asList(object);
    }

    /**
     * Shortcut to the single object, which also triggers the lazy creation in getObjects.
     */
    public IP2MObject getObject() {
        return getObjects().get(0);
    }

    /**
     * build resources
     */
    private List<IP2MResource> buildResources() {
        // Type, allowed failure count, SSID, security, username and password are read-write and
        // routed through resourceOperations. Credential status and failure count are read-only
        // stored resources served from storage via p2mApi(). In the shown code,
        // updateCredentialStatus and onWriteInst write those two.
        if (resources == null) {
            resources = Arrays.asList(
                    P2MResourceFactory.createReadWriteResource(ID_TYPE, "Type", P2MType.INTEGER,
                            true, resourceOperations),
                    P2MResourceFactory.createReadOnlyStoredResource(ID_CRED_STATUS,
                            "Credential Status", P2MType.INTEGER, p2mApi()),
                    P2MResourceFactory.createReadOnlyStoredResource(ID_CRED_USER_FAILED_COUNT,
                            "Credential Failure Count", P2MType.INTEGER, p2mApi()),
                    P2MResourceFactory.createReadWriteResource(ID_CRED_USER_ALLOWED_AUTH_FAILURES,
                            "Allowed Credential Failure Count", P2MType.INTEGER, true,
                            resourceOperations),
                    P2MResourceFactory.createReadWriteResource(ID_SSID, "SSID", P2MType.STRING,
                            true, resourceOperations),
                    P2MResourceFactory.createReadWriteResource(ID_SECURITY, "Security",
                            P2MType.INTEGER, true, resourceOperations),
                    P2MResourceFactory.createReadWriteResource(ID_USERNAME, "Username",
                            P2MType.STRING, true, resourceOperations),
                    P2MResourceFactory.createReadWriteResource(ID_PASSWORD, "Password",
                            P2MType.STRING, true, resourceOperations));
        }
        return resources;
    }

    @Override
    protected void onInit(boolean isFirstRun, boolean isRebootstrapScheduled) {
        super.onInit(isFirstRun, isRebootstrapScheduled);

        p2mApi().getContext();
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
        // Registers this instance under WifiConfigurationPluginAPI, which gives other plugins
        // access to updateCredentialStatus, the listener methods and getWifiConfigurationList.
        registry.registerPluginAPI(WifiConfigurationPluginAPI.class, this);
    }

    @Override
    public PluginRegistry getRegistry() {
        // Lazily created on first request and then reused.
        if (registry == null) {
            registry = new PluginRegistry();
        }

        return registry;
    }

    /**
     * The plugin supplies no activity, receiver, service or callback component; each of these four
     * getters returns null.
     */
    @Override
    public IGenericActivity<WifiConfigurationPlugin> getPluginActivity() {
        return null;
    }

    @Override
    public IGenericReceiver<WifiConfigurationPlugin> getPluginReceiver() {
        return null;
    }

    @Override
    public IGenericService<WifiConfigurationPlugin> getPluginService() {
        return null;
    }

    @Override
    public IPluginCallback<WifiConfigurationPlugin> getPluginCallback() {
        return null;
    }

    /**
     * Declares plugin API 1.1: major 1, with target and required minor both 1.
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
        return 1;
    }

    @Override
    public String pluginName() {
        return "WiFi Configuration";
    }

    @Override
    public String pluginVersion() {
        return "1.0.2";
    }

    /**
     * Apply defaults to the instances resources if needed.
     * 
     * @param result
     *            The instance data to process
     */
    void applyDefaults(P2MObjInstanceValue result) {
        // Fills only entries that are absent, in place, so values already present are kept. A null
        // instance or a null resource map is left untouched. A key mapped to null counts as
        // absent, because get returns null in both cases.
        if ((result != null) && (result.resources != null)) {

            // Initialize the resource values
            if (result.resources.get(ID_TYPE) == null) {
                result.resources.put(ID_TYPE, new P2MValue(DEFAULT_TYPE.ordinal()));
            }

            if (result.resources.get(ID_CRED_STATUS) == null) {
                result.resources.put(ID_CRED_STATUS, new P2MValue(DEFAULT_CRED_STATUS.ordinal()));
            }

            if (result.resources.get(ID_CRED_USER_FAILED_COUNT) == null) {
                result.resources.put(ID_CRED_USER_FAILED_COUNT, new P2MValue(
                        DEFAULT_CRED_USER_FAILED_COUNT));
            }

            if (result.resources.get(ID_CRED_USER_ALLOWED_AUTH_FAILURES) == null) {
                result.resources.put(ID_CRED_USER_ALLOWED_AUTH_FAILURES, new P2MValue(
                        DEFAULT_CRED_USER_ALLOWED_AUTH_FAILURES));
            }

            if (result.resources.get(ID_SSID) == null) {
                result.resources.put(ID_SSID, new P2MValue(DEFAULT_SSID));
            }
            if (result.resources.get(ID_SECURITY) == null) {
                result.resources.put(ID_SECURITY, new P2MValue(DEFAULT_SECURITY.ordinal()));
            }
            if (result.resources.get(ID_USERNAME) == null) {
                result.resources.put(ID_USERNAME, new P2MValue(DEFAULT_USERNAME));
            }
            if (result.resources.get(ID_PASSWORD) == null) {
                result.resources.put(ID_PASSWORD, new P2MValue(DEFAULT_PASSWORD));
            }
        }
    }

    /**
     * Depth-first recursive delete: children go before their directory, because File.delete cannot
     * remove a non-empty directory.
     */
    public static void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (File f : files) {
                deleteFolder(f);
            }
        }

        // If the delete fails now, deleteOnExit schedules another attempt for when the JVM exits
        // normally.
        if (folder.delete() == false) {

            // If at first you don't succeed...
            folder.deleteOnExit();
        }
    }

    /**
     * Validate data for a resource.
     * 
     * @param resourceId
     * @param data
     */
    protected boolean ValidateData(int resourceId, P2MValue data) {
        // Returns false, after a warning, when the value has the wrong type or is out of range.
        // Any id not listed reaches default and passes, including username, password and both
        // counters.
        switch (resourceId) {
            case ID_TYPE:
                if (!data.isInteger()) {
                    pluginLog().w(LOG_TAG, "Error - ID_TYPE invalid type");
                    return false;
                }
                // Only the integers 0 and 1 pass; for example, 2 or -1 is rejected.
                if ((data.asInteger() != 0)
                        && (data.asInteger() != 1)) {
                    pluginLog().w(LOG_TAG, "Error - ID_TYPE invalid value");
                    return false;
                }
                break;

            case ID_SSID:
                if (!data.isString()) {
                    pluginLog().w(LOG_TAG, "Error - ID_SSID invalid type");
                    return false;
                }
                // The SSID must be 1 to 32 characters long; a 33-character string fails, and so
                // does a zero-length one.
                if ((data.asString().length() == 0) || (data.asString().length() > 32)) {
                    pluginLog().w(LOG_TAG, "Error - ID_SSID invalid value");
                    return false;
                }
                break;

            case ID_SECURITY:
                if (!data.isInteger()) {
                    pluginLog().w(LOG_TAG, "Error - ID_SECURITY invalid type");
                    return false;
                }
                // Inclusive range 0..MAX_SECURITY_VALUE, so 7 passes and 8 or -1 fails.
                if ((data.asInteger() < 0) || (data.asInteger() > MAX_SECURITY_VALUE)) {
                    pluginLog().w(LOG_TAG, "Error - ID_SECURITY invalid value");
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Validate data for an entire instance.
     * 
     * @param instanceData
     */
    protected boolean ValidateInstance(P2MObjInstanceValue instanceData) {
        // Checks TYPE, then SSID, then SECURITY; each must be present and pass ValidateData, and
        // the first failure returns false. Other resources may be missing.
        if (instanceData.resources.containsKey(ID_TYPE) == false) {
            pluginLog().w(LOG_TAG, "Error - ID_TYPE missing");
            return false;
        }

        if (ValidateData(ID_TYPE, instanceData.resources.get(ID_TYPE)) == false) {
            return false;
        }

        if (instanceData.resources.containsKey(ID_SSID) == false) {
            pluginLog().w(LOG_TAG, "Error - ID_SSID missing");
            return false;
        }

        if (ValidateData(ID_SSID, instanceData.resources.get(ID_SSID)) == false) {
            return false;
        }

        if (instanceData.resources.containsKey(ID_SECURITY) == false) {
            pluginLog().w(LOG_TAG, "Error - ID_SECURITY missing");
            return false;
        }

        if (ValidateData(ID_SECURITY, instanceData.resources.get(ID_SECURITY)) == false) {
            return false;
        }

        return true;
    }

    @Override
    public boolean updateCredentialStatus(long instanceId, CREDENTIAL_STATUS status) {
        // Returns true when the reported state was handled, whether stored or deliberately
        // ignored. Returns false when a storage write fails or the stored status value is empty.
        pluginLog().d(LOG_TAG, "updateCredentialStatus(" + instanceId + ", " + status + ")");

        // read instance
        P2MObjInstanceValue instanceData = p2mApi().readFromStorage(object.getId(), instanceId);
        // When the instance is missing or empty there is nothing to update; only a REMOVED report
        // counts as success here, so removing an already-deleted instance is not an error.
        if ((instanceData == null) || instanceData.resources.isEmpty()) {
            pluginLog().d(LOG_TAG, "updateCredentialStatus - instance deleted");
            return status == CREDENTIAL_STATUS.REMOVED;
        }

        // Fills defaults into this local copy so the getOrElse reads below always find a value,
        // even for resources never stored. The defaults are not written back to storage.
        applyDefaults(instanceData);
        int currentType = instanceData.resources.get(ID_TYPE).getOrElse(DEFAULT_TYPE.ordinal());
        int cred_user_failed_count = instanceData.resources.get(ID_CRED_USER_FAILED_COUNT)
                .getOrElse(DEFAULT_CRED_USER_FAILED_COUNT);
        int cred_user_failed_max = instanceData.resources.get(ID_CRED_USER_ALLOWED_AUTH_FAILURES)
                .getOrElse(DEFAULT_CRED_USER_ALLOWED_AUTH_FAILURES);

        P2MValue currentTypeVal = new P2MValue(currentType);
        P2MValue cred_user_failed_countVal = new P2MValue(cred_user_failed_count);
        P2MValue cred_user_failed_maxVal = new P2MValue(cred_user_failed_max);

        // The counting branch applies only to USER-type instances. A FAILED report for any other
        // type goes to the else branch and is stored directly as the status.
        if ((status == CREDENTIAL_STATUS.FAILED)
                && (currentTypeVal.asInteger() == TYPE.USER.ordinal())) {
            // if  failed authentication and type = user
            //    increment failed authentication count
            //    if count > max allowed
            //       set status to failed
            P2MValue newCountValue = new P2MValue(cred_user_failed_countVal.asInteger() + 1);
            // The incremented count is stored and announced even below the limit. For example,
            // with a stored count of 2 and a limit of 5, the count becomes 3 and the status stays
            // as it was.
            if (!p2mApi().writeToStorage(object.getId(), instanceId, ID_CRED_USER_FAILED_COUNT,
                    newCountValue)) {
                pluginLog()
                        .e(LOG_TAG,
                                "updateCredentialStatus() Failed to writeToStorate: ID_CRED_USER_FAILED_COUNT");
                return false;
            }
            p2mApi()
                    .getObjectCore()
                    .asyncResourceChange(object.getId(), instanceId, ID_CRED_USER_FAILED_COUNT);

            // Past the limit: take a snapshot, write FAILED, take a second snapshot, and notify
            // listeners with both. The first snapshot must be read before the write so oldData
            // shows the previous status.
            if (newCountValue.asInteger() > cred_user_failed_maxVal.asInteger()) {
                // read instance
                P2MObjInstanceValue preUpdateInstance = p2mApi().readFromStorage(object.getId(),
                        instanceId);
                WifiConfigurationData preUpdateData = new WifiConfigurationData(instanceId,
                        preUpdateInstance);

                // credential invalid -- set fail state
                if (!p2mApi().writeToStorage(object.getId(), instanceId, ID_CRED_STATUS,
                        new P2MValue(CREDENTIAL_STATUS.FAILED.ordinal()))) {
                    pluginLog().e(LOG_TAG,
                            "updateCredentialStatus() Failed to writeToStorate: ID_CRED_STATUS");
                    return false;
                }
                p2mApi().getObjectCore().asyncResourceChange(object.getId(), instanceId,
                        ID_CRED_STATUS);

                P2MObjInstanceValue updatedInstance = p2mApi().readFromStorage(object.getId(),
                        instanceId);
                WifiConfigurationData updatedData = new WifiConfigurationData(instanceId,
                        updatedInstance);
                notifyListeners(OPERATION.UPDATED, instanceId, updatedData, preUpdateData);
            }

        } else {
            // PASSED resets the failure count to 0 before the status write below, so the next USER
            // failure counts from 1 again.
            if (status == CREDENTIAL_STATUS.PASSED) {
                // reset failure count
                cred_user_failed_countVal = new P2MValue(0);
                if (!p2mApi().writeToStorage(object.getId(), instanceId, ID_CRED_USER_FAILED_COUNT,
                        cred_user_failed_countVal)) {
                    pluginLog()
                            .e(LOG_TAG,
                                    "updateCredentialStatus() Failed to writeToStorate: ID_CRED_USER_FAILED_COUNT");
                    return false;
                }
                p2mApi().getObjectCore()
                        .asyncResourceChange(object.getId(), instanceId, ID_CRED_USER_FAILED_COUNT);
            }

            // REMOVED never replaces a stored FAILED status, and it is turned into FAILED when
            // failures have been counted. Only when neither case applies does it reach the generic
            // status write.
            if (status == CREDENTIAL_STATUS.REMOVED) {
                // Check the last status
                P2MValue currentStatusVal = instanceData.resources.getOrDefault(ID_CRED_STATUS,
                        new P2MValue(DEFAULT_CRED_STATUS.ordinal()));
                // Without a stored status there is nothing to compare against, so the call reports
                // failure and writes nothing.
                if (currentStatusVal.isEmpty()) {
                    return false;
                }
                pluginLog()
                        .d(LOG_TAG,
                                "updateCredentialStatus(REMOVED) currentStatus: "
                                        + currentStatusVal.asInteger());

                if (currentStatusVal.asInteger() == CREDENTIAL_STATUS.FAILED.ordinal()) {
                    // Previous status was FAILED, don't set REMOVED
                    pluginLog().d(LOG_TAG,
                            "updateCredentialStatus() Ignoring REMOVED state.  Keeping FAILED state");
                    return true;
                } else {
                    // Check to see if we should set FAILED
                    if (cred_user_failed_countVal.asInteger() > 0) {
                        pluginLog()
                                .d(LOG_TAG,
                                        "updateCredentialStatus() Ignoring REMOVED state.  Set FAILED state due to count = "
                                                + cred_user_failed_countVal.asInteger());
                        if (!p2mApi().writeToStorage(object.getId(), instanceId, ID_CRED_STATUS,
                                new P2MValue(CREDENTIAL_STATUS.FAILED.ordinal()))) {
                            pluginLog()
                                    .e(LOG_TAG,
                                            "updateCredentialStatus() Failed to writeToStorate");
                            return false;
                        }
                        p2mApi().getObjectCore().asyncResourceChange(object.getId(), instanceId,
                                ID_CRED_STATUS);

                        return true;
                    }
                }
            }

            // Generic path: the reported status is stored as its ordinal and announced through
            // asyncResourceChange. Listeners are not notified here; within this method they are
            // notified only in the over-limit branch.
            if (!p2mApi().writeToStorage(object.getId(), instanceId, ID_CRED_STATUS,
                    new P2MValue(status.ordinal()))) {
                pluginLog().e(LOG_TAG, "updateCredentialStatus() Failed to writeToStorate");
                return false;
            }
            p2mApi().getObjectCore().asyncResourceChange(object.getId(), instanceId,
                    ID_CRED_STATUS);
        }

        return true;
    }

    @Override
    public void registerWifiConfigurationListener(OnWifiConfigurationListener listener) {
        // A null listener is rejected before registration. The list is static, so every instance
        // of this class shares it. It also accepts duplicates, and a listener registered twice is
        // called twice per notification.
        if (listener == null) {
            throw new IllegalArgumentException(
                    "registerShowListener(): the listener cannot be null.");
        }

        // Add listener
        listeners.add(listener);
    }

    @Override
    public void unregisterWifiConfigurationListener(OnWifiConfigurationListener listener) {
        // Removes one registration; removing a listener that was never registered leaves the list
        // unchanged.
        listeners.remove(listener);
    }

    @Override
    public List<WifiConfigurationData> getWifiConfigurationList() {
        p2mApi();

        List<WifiConfigurationData> result = new ArrayList<WifiConfigurationData>();

        // Builds one entry per instance id that the object's operations report, each from its full
        // stored instance. Unlike onReadInst, this does not fill in defaults.
        for (Long instance : object.getOperations().getInstances()) {
            long instanceId = instance;
            P2MObjInstanceValue instanceData = p2mApi().readFromStorage(ID_PLUGIN, instanceId);
            result.add(new WifiConfigurationData(instanceId, instanceData));
        }

        return result;
    }

    /**
     * Notify listeners of an update.
     * 
     * @param op
     * @param instanceId
     * @param data
     * @param oldData
     */
    private void notifyListeners(OPERATION op, long instanceId, WifiConfigurationData data,
            WifiConfigurationData oldData) {
        pluginLog().d(LOG_TAG, "notifyWifiConfigurationListeners");
        // Listeners are called synchronously on the caller's thread, in registration order; an
        // exception from one listener stops the loop and reaches the caller.
        Iterator<OnWifiConfigurationListener> it = listeners.iterator();
        while (it.hasNext()) {
            OnWifiConfigurationListener listener = it.next();
            pluginLog().d(LOG_TAG, "Calling onWifiConfiguration");
            listener.onWifiConfiguration(op, instanceId, data, oldData);
        }
    }

    // ---------------------------------------------------------------------
    // Resource read operations
    // ---------------------------------------------------------------------

    /** The resource operations */
    private IP2MResourceOperations resourceOperations = new P2MDefaultResourceOperations() {
        // ---------------------------------------------------------------------
        // Methods -- IP2MResourceOperations
        // ---------------------------------------------------------------------

        /**
         * This is called whenever a resource is written to.
         */
        @Override
        public P2MError onWrite(P2MUri uri, P2MValue data) {
            // Single-resource write: validate, take a snapshot, write, read the instance again,
            // and notify listeners with the new and old data.
            pluginLog().d(LOG_TAG, "onWrite(" + uri + ", " + data + ")");

            // Validate the data
            if (!ValidateData(uri.getResourceId(), data)) {
                // A rejected value never reaches storage, and no listener is notified.
                return P2MError.P2M_400_BAD_REQUEST;
            }

            // This snapshot must come before writeToStorage so that listeners can compare old and
            // new values.
            P2MObjInstanceValue preUpdateInstance = p2mApi().readFromStorage(uri.getObjectId(),
                    uri.getInstanceId());
            WifiConfigurationData preUpdateData = new WifiConfigurationData(uri.getInstanceId(),
                    preUpdateInstance);

            // Write back to the storage
            boolean valueWritten = p2mApi().writeToStorage(uri.getObjectId(), uri.getInstanceId(),
                    uri.getResourceId(), data);
            if (valueWritten) {
                pluginLog().d(LOG_TAG, "Written to instance: " + uri.getInstanceId());

                // read instance
                P2MObjInstanceValue updatedInstance = p2mApi().readFromStorage(uri.getObjectId(),
                        uri.getInstanceId());
                WifiConfigurationData updatedData = new WifiConfigurationData(uri.getInstanceId(),
                        updatedInstance);
                notifyListeners(OPERATION.UPDATED, uri.getInstanceId(), updatedData, preUpdateData);

                return P2MError.P2M_204_CHANGED;
            }

            // Storage refused the write, so no listener is notified.
            return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }

        /**
         * This is called whenever a resource is read from.
         */
        @Override
        public ReadResult<P2MValue> onRead(P2MUri uri) {
            // Read from storage
            P2MValue data = p2mApi().readFromStorage(uri.getObjectId(), uri.getInstanceId(),
                    uri.getResourceId());

            // Returns the single resource straight from storage with 205; no defaults are filled
            // in here.
            return new ReadResult<P2MValue>(P2MError.P2M_205_CONTENT, data);
        }
    };

    /** The instance operations */
    private IP2MMutableObjectOperations instanceOperations = new IP2MMutableObjectOperations() {

        // ---------------------------------------------------------------------
        // Methods -- IP2MMutableObjectOperations
        // ---------------------------------------------------------------------

        /**
         * This is called when a new instance is created.
         */
        @Override
        public CreateResult onInstCreated(P2MUri uri, P2MObjInstanceValue instanceData) {
            boolean suppressNotification = false;

            pluginLog().d(LOG_TAG,
                    "onInstCreated(" + uri + ", " + instanceData.resources.toString() + ")");

            // Handle resource specific actions
            if (instanceData.resources.isEmpty()) {
                // An instance with no resources at all is rejected before full validation.
                return new CreateResult(P2MError.P2M_400_BAD_REQUEST);
            }

            // Requires TYPE, SSID and SECURITY. Credential status and the counters may be missing
            // and are not set at creation.
            if (!ValidateInstance(instanceData)) {
                return new CreateResult(P2MError.P2M_400_BAD_REQUEST);
            }

            // Save node
            if (p2mApi().createInStorage(uri.getObjectId(), uri.getInstanceId(), instanceData)) {
                pluginLog().d(LOG_TAG, "Created node for instance: " + uri.getInstanceId());

                // Listeners get data built from the request payload rather than re-read from
                // storage, with null as oldData because nothing existed before.
                WifiConfigurationData updatedData = new WifiConfigurationData(uri.getInstanceId(),
                        instanceData);
                if (!suppressNotification) {
                    notifyListeners(OPERATION.ADDED, uri.getInstanceId(), updatedData, null);
                }

            } else {
                return new CreateResult(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
            }

            // On success, returns 201 with the instance URI.
            return new CreateResult(P2MError.P2M_201_CREATED, uri);
        }

        /**
         * This is called when an instance is deleted. It removes the instance from storage,
         * deletes the instance's files and notifies the listeners.
         */
        @Override
        public P2MError onInstDeleted(P2MUri uri) {
            // Takes a snapshot, deletes the instance from storage, removes its folder
            // <filesDir>/WIFICONFIGURATION/data/<instanceId>, then notifies REMOVED with null new
            // data and the snapshot as old data.
            pluginLog().d(LOG_TAG, "onInstDeleted(" + uri + ")");
            long instanceId = uri.getInstanceId();

            WifiConfigurationData preDeleteData = null;
            P2MObjInstanceValue preDeleteInstance = p2mApi().readFromStorage(uri.getObjectId(),
                    uri.getInstanceId());
            preDeleteData = new WifiConfigurationData(uri.getInstanceId(), preDeleteInstance);

            // If the storage delete fails, the files are kept and no listener is notified.
            if (!p2mApi().deleteFromStorage(uri.getObjectId(), uri.getInstanceId())) {
                return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }

            // Remove files for this instance
            Context context = p2mApi().getContext();
            String filesDir = context.getFilesDir().getPath();
            // Appends a trailing separator so the last directory name is not joined to LOG_TAG
            // when the path is concatenated.
            if (filesDir.charAt(filesDir.length() - 1) != '/') {
                filesDir += "/";
            }
            String folderString = filesDir + LOG_TAG + "/data/" + instanceId;
            File folder = new File(folderString);
            // A missing folder is skipped; the warning below is logged in either case.
            if (folder.isDirectory()) {
                deleteFolder(folder);
            }
            pluginLog().w(LOG_TAG, "Deleted node files for instance: " + instanceId);

            notifyListeners(OPERATION.REMOVED, uri.getInstanceId(), null, preDeleteData);

            return P2MError.P2M_202_DELETED;
        }

        /**
         * This is called on an instance write operation.
         */
        @Override
        public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue instanceData) {
            // Whole-instance write: validate, take a snapshot, write the payload, then reset the
            // credential status to its default and the failure count to 0. This gives the
            // rewritten instance a fresh credential history.
            pluginLog().d(LOG_TAG,
                    "onWriteInst(" + uri + ", " + instanceData.resources.toString() + ")");

            // Validate the data
            if (!ValidateInstance(instanceData)) {
                return P2MError.P2M_400_BAD_REQUEST;
            }

            P2MObjInstanceValue preUpdateInstance = p2mApi().readFromStorage(uri.getObjectId(),
                    uri.getInstanceId());
            WifiConfigurationData preUpdateData = new WifiConfigurationData(uri.getInstanceId(),
                    preUpdateInstance);

            // Write the instance
            if (!p2mApi().writeToStorage(uri.getObjectId(), uri.getInstanceId(), instanceData)) {
                return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }
            if (!p2mApi().writeToStorage(uri.getObjectId(), uri.getInstanceId(), ID_CRED_STATUS,
                    new P2MValue(DEFAULT_CRED_STATUS.ordinal()))) {
                // If a reset write fails, the whole instance is deleted from storage before 500 is
                // returned, and listeners are not notified.
                p2mApi().deleteFromStorage(uri.getObjectId(), uri.getInstanceId());
                return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }
            if (!p2mApi().writeToStorage(uri.getObjectId(), uri.getInstanceId(),
                    ID_CRED_USER_FAILED_COUNT, new P2MValue(DEFAULT_CRED_USER_FAILED_COUNT))) {
                p2mApi().deleteFromStorage(uri.getObjectId(), uri.getInstanceId());
                return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }

            pluginLog().d(LOG_TAG, "onWriteInst: " + uri + " data: " + instanceData);

            // Listeners get the instance as re-read from storage, which includes the reset
            // credential fields.
            P2MObjInstanceValue updatedInstance = p2mApi().readFromStorage(uri.getObjectId(),
                    uri.getInstanceId());
            WifiConfigurationData updatedData = new WifiConfigurationData(uri.getInstanceId(),
                    updatedInstance);
            notifyListeners(OPERATION.UPDATED, uri.getInstanceId(), updatedData, preUpdateData);

            return P2MError.P2M_204_CHANGED;
        }

        /**
         * This is called on an instance read operation.
         */
        @Override
        public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
            // Fills every missing resource with its default in the returned instance, so when a
            // resource map is present, readers see all eight resources.
            P2MObjInstanceValue instanceData = p2mApi().readFromStorage(uri.getObjectId(),
                    uri.getInstanceId());

            applyDefaults(instanceData);

            return new ReadResult<P2MObjInstanceValue>(P2MError.P2M_205_CONTENT, instanceData);
        }
    };
}
