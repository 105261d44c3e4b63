/*
 * Exposes the LWM2M Security object (object 0) to the plugin framework and answers
 * ISecurityPluginApi lookups over its instances. onInit builds seven stored, write-only resources
 * and a mutable object whose callbacks turn storage results into status codes. On a first run,
 * onInitFinished then seeds a bootstrap instance at instance 0. The API methods walk the object's
 * instance ids and read the server ID resource from storage, treating server ID 10 as the
 * bootstrap instance. They dereference securityObject, so they need onInit to have run and must
 * not run after unregister, which deletes every instance and sets that field to null.
 */
package com.dallenia.p2m.sdk.plugin.security;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MMutableObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.transport.TransportUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SecurityPlugin implements the LWM2M Security object and its resources.
 *
 * The LWM2M Security object is a mandatory LWM2M object required to be able to handle
 * Boostrapping, Client Registration and DTLS handshakes with an LWM2M Server. It is
 * defined to have Object ID equal to zero.
 * The SecurityPlugin manages the persistence of this object and its resources.
 * It also creates and updates the security-related data on a need-basis.
 *
 */
public class SecurityPlugin extends AbstractPlugin implements ISecurityPluginApi {
    /**
     * Server ID written into the bootstrap instance. deleteNonBootstrapInstances and
     * isBootstrapped tell the bootstrap instance apart by this value, not by the Bootstrap server
     * resource.
     */
    public static final int BOOTSTRAP_SERVER_ID = 10;
    public static final int DEFAULT_INSTANCE_ID = 0;
    public static final int ID_SECURITY_OBJECT = 0;

    /**
     * Resource IDs within the Security object. They are package-private so SecurityInstance reads
     * storage with the same keys. Server ID sits at 10, so 6 to 9 are not defined here.
     */
    static final int SERVER_URL_RESOURCE_ID = 0;
    static final int BOOTSTRAP_SERVER_RESOURCE_ID = 1;
    static final int SECURITY_MODE_RESOURCE_ID = 2;
    static final int CLIENT_IDENTITY_RESOURCE_ID = 3;
    static final int SERVER_IDENTITY_RESOURCE_ID = 4;
    static final int PRIVATE_KEY_RESOURCE_ID = 5;
    static final int SERVER_ID_RESOURCE_ID = 10;

    static final String SECURITY_OBJECT_NAME = "Security";
    private static final String LOG_TAG = "P2M_Security_Plugin";
    /**
     * Encodes the client identity and key bytes built in createBootstrapInstanceValue.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    private IP2MObject securityObject;
    /**
     * Backing list for getObjects. After onInit it holds only securityObject, and unregister
     * empties it.
     */
    private List<IP2MObject> objects = new ArrayList<>();

    @Override
    protected void onInit(boolean isFirstRun, boolean isRebootstrapScheduled) {
        super.onInit(isFirstRun, isRebootstrapScheduled);

        final List securityResources = new ArrayList<>();
        // Each resource is persisted through p2mApi(), so SecurityInstance and the lookups below
        // can read values back with readFromStorage using these same object and resource IDs.
        securityResources.add(P2MResourceFactory.createWriteOnlyStoredResource(SERVER_URL_RESOURCE_ID,
                "Server URL", P2MType.STRING, p2mApi()));
        securityResources.add(P2MResourceFactory.createWriteOnlyStoredResource(BOOTSTRAP_SERVER_RESOURCE_ID,
                "Bootstrap server", P2MType.BOOLEAN, p2mApi()));
        securityResources.add(P2MResourceFactory.createWriteOnlyStoredResource(SECURITY_MODE_RESOURCE_ID,
                "Security mode", P2MType.INTEGER, p2mApi()));
        securityResources.add(P2MResourceFactory.createWriteOnlyStoredResource(CLIENT_IDENTITY_RESOURCE_ID,
                "Client identity", P2MType.OPAQUE, p2mApi()));
        securityResources.add(P2MResourceFactory.createWriteOnlyStoredResource(SERVER_IDENTITY_RESOURCE_ID,
                "Server identity", P2MType.OPAQUE, p2mApi()));
        securityResources.add(P2MResourceFactory.createWriteOnlyStoredResource(PRIVATE_KEY_RESOURCE_ID,
                "Private key", P2MType.OPAQUE, p2mApi()));
        securityResources.add(P2MResourceFactory.createWriteOnlyStoredResource(SERVER_ID_RESOURCE_ID,
                "Server ID", P2MType.INTEGER, p2mApi()));

        // Callbacks the mutable object invokes for create, delete, read and write. Each forwards
        // to plugin storage and maps its boolean result to a status; for example, a failed
        // writeToStorage gives 500 and a successful one gives 204.
        IP2MMutableObjectOperations objectOperations = new IP2MMutableObjectOperations() {

            @Override
            public CreateResult onInstCreated(P2MUri uri, P2MObjInstanceValue instanceData) {
                if (!p2mApi().createInStorage(uri.getObjectId(), uri.getInstanceId(), instanceData)) {
                    return new CreateResult(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
                } else {
                    return new CreateResult(P2MError.P2M_201_CREATED, uri);
                }
            }

            // Reads the instance's server ID using object id 0, the same value as
            // ID_SECURITY_OBJECT. If one is stored, the core clears every observation held for
            // that server. Both branches yield 202, so onInstDeleted always goes on to the storage
            // delete.
            private P2MError cancelObservations(long instanceId) {
                P2MError result;
                // remove any observations on this object; done in P2M core, where the actual observations are handled
                P2MValue serverIdValue = p2mApi().readFromStorage(0, instanceId, SERVER_ID_RESOURCE_ID);
                if (serverIdValue.isEmpty()) {
                    result = P2MError.P2M_202_DELETED;
                } else {
                    int serverId = serverIdValue.asInteger();
                    pluginLog().d(LOG_TAG, "Removing all observations for server: " + serverId);
                    P2MCore.instance(p2mApi().getContext()).getP2MObjects()
                            .cancelAllObservationsByServerAndClearState(serverId);
                    result = P2MError.P2M_202_DELETED;
                }
                return result;
            }

            @Override
            public P2MError onInstDeleted(P2MUri uri) {
                // Observations are cleared before the stored data is removed, because
                // cancelObservations needs the server ID that is still in storage.
                P2MError result = cancelObservations(uri.getInstanceId());
                if (result == P2MError.P2M_202_DELETED) {
                    // clean up from plugin storage
                    if (!p2mApi().deleteFromStorage(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId())) {
                        result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
                    }
                }
                return result;
            }

            @Override
            public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
                // Reports 205 with whatever storage returns; no empty check is made here.
                P2MObjInstanceValue objectInstance = p2mApi().readFromStorage(uri.getObjectId(), uri.getInstanceId());
                return new ReadResult<>(P2MError.P2M_205_CONTENT, objectInstance);
            }

            @Override
            public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue instanceData) {
                if (!p2mApi().writeToStorage(uri.getObjectId(), uri.getInstanceId(), instanceData)) {
                    return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
                }
                return P2MError.P2M_204_CHANGED;
            }
        };

        securityObject = P2MMutableObjectFactory.createObject(ID_SECURITY_OBJECT, SECURITY_OBJECT_NAME,
                securityResources, p2mApi(), objectOperations);
        objects.add(securityObject);
    }

    @Override
    public void unregister() {
        super.unregister();
        // Iterates over a copy of the id collection, since onDeleteInst can change the collection
        // it came from. A failed delete is logged and the loop continues, so one bad instance does
        // not stop the rest.
        for (Long instanceId : new ArrayList<>(securityObject.getOperations().getInstances())) {
            P2MUri uri = new P2MUri(ID_SECURITY_OBJECT, instanceId);
            if (!securityObject.getOperations().onDeleteInst(uri).isSuccess()) {
                pluginLog().e(LOG_TAG, "Could not delete Security instance " + instanceId);
            }
        }
        objects.clear();
        securityObject = null;
    }

    @Override
    public void onInitFinished(boolean isFirstRun) {
        // Only a first run seeds the bootstrap instance. A restart therefore keeps the instances
        // already in storage instead of recreating instance 0.
        if (isFirstRun) {
            createBootstrapInstance();
        }
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry apiRegistrator) {
        // Callers reach this plugin through the registry by the ISecurityPluginApi interface, not
        // by the concrete class.
        apiRegistrator.registerPluginAPI(ISecurityPluginApi.class, this);
    }

    private void createBootstrapInstance() {
        P2MObjInstanceValue bootstrapInstance = createBootstrapInstanceValue();
        P2MUri uri = new P2MUri(ID_SECURITY_OBJECT, DEFAULT_INSTANCE_ID);
        // A failure is only logged; initialisation continues with no bootstrap instance in place.
        CreateResult result = securityObject.getOperations().onCreateInst(uri, bootstrapInstance);
        if (result.getStatus().isSuccess()) {
            pluginLog().i(LOG_TAG, "Bootstrap security instance created successfully at uri " + uri);
        } else {
            pluginLog().e(LOG_TAG, "Could not create bootstrap security instance. Error: " + result.getStatus());
        }
    }

    /**
     * Builds the bootstrap instance with Bootstrap server set to true and server ID 10. The
     * security mode is stored as PSK.ordinal(), which is 0, and SecurityMode.fromInt(0) indexes
     * values() to give PSK back. No server identity resource is set, so getServerIdentity on this
     * instance returns null.
     */
    private P2MObjInstanceValue createBootstrapInstanceValue() {
        P2MObjInstanceValue instance = new P2MObjInstanceValue();
        instance.resources.put(SERVER_URL_RESOURCE_ID, new P2MValue(""));
        instance.resources.put(BOOTSTRAP_SERVER_RESOURCE_ID, new P2MValue(true));
        instance.resources.put(SECURITY_MODE_RESOURCE_ID, new P2MValue(SecurityMode.PSK.ordinal()));

        // identity is the transport client id
        byte[] value = TransportUtil.getClientId(p2mApi().getContext()).getBytes(UTF_8);
        instance.resources.put(CLIENT_IDENTITY_RESOURCE_ID,
                new P2MValue(value));

        // bootstrap password is a hard coded value
        value = "BOOTSTRAP_PSK_PLACEHOLDER".getBytes(UTF_8);
        instance.resources.put(PRIVATE_KEY_RESOURCE_ID,
                new P2MValue(value));

        // bootstrap server id
        instance.resources.put(SERVER_ID_RESOURCE_ID, new P2MValue(BOOTSTRAP_SERVER_ID));

        return instance;
    }

    @Override
    public List<IP2MObject> getObjects() {
        // Read-only view, so callers cannot add objects, but it reflects later changes to the
        // list, such as the clear in unregister.
        return Collections.unmodifiableList(objects);
    }

    @Override
    public List<SecurityInstance> findAllInstances() {
        List<SecurityInstance> userSecurityInstanceList = new ArrayList<>();
        // Creates a fresh SecurityInstance for each id on every call. Their cached fields start
        // empty, so each value is read from storage on first access.
        for (long instanceId : securityObject.getOperations().getInstances()) {
            SecurityInstance securityInstance = new SecurityInstance(instanceId, p2mApi());
            userSecurityInstanceList.add(securityInstance);
        }
        return userSecurityInstanceList;
    }

    @Override
    public SecurityInstance findInstanceByServerId(int serverId) {
        long instanceId = findInstanceIdByServerId(serverId);
        SecurityInstance securityInstance = null;
        // Logs at error level and returns null when no instance carries this server ID.
        if (instanceId == INSTANCE_NOT_FOUND) {
            pluginLog().e(LOG_TAG, "findInstanceIdByServerId(" + serverId + ") returning null.");
        } else {
            securityInstance = findInstanceByInstanceId(instanceId);
        }

        return securityInstance;
    }

    @Override
    public SecurityInstance findInstanceByInstanceId(long instanceId) {
        // No existence check is made, so any id yields an object. Its getters then return null
        // wherever storage reports an empty value for that id.
        return new SecurityInstance(instanceId, p2mApi());
    }

    @Override
    public long findInstanceIdByServerId(long serverId) {
        long instanceId = INSTANCE_NOT_FOUND;
        // Returns the first instance whose stored server ID equals serverId; the stored int is
        // widened to long for the comparison, so serverId 10 matches a stored 10. Instances with
        // no server ID are skipped.
        for (Long id : securityObject.getOperations().getInstances()) {
            P2MValue serverIdValue = p2mApi().readFromStorage(ID_SECURITY_OBJECT, id, SERVER_ID_RESOURCE_ID);
            if (!serverIdValue.isEmpty() && serverId == serverIdValue.asInteger()) {
                instanceId = id;
                break;
            }
        }

        return instanceId;
    }

    @Override
    public boolean updateServerCertificate(long instanceId, byte[] serverCertificate) {
        P2MValue p2MValue = new P2MValue(serverCertificate);
        // Writes resource 4 straight to storage without going through onWriteInst. A
        // SecurityInstance built earlier keeps its cached serverIdentity, so callers need a new
        // one from findInstanceByInstanceId to see the change.
        return p2mApi().writeToStorage(ID_SECURITY_OBJECT, instanceId, SERVER_IDENTITY_RESOURCE_ID, p2MValue);
    }

    @Override
    public boolean updateServerUrl(long instanceId, String newServerUrl) {
        P2MValue p2MValue = new P2MValue(newServerUrl);
        // Same storage write as updateServerCertificate, aimed at resource 0. Earlier
        // SecurityInstance objects keep their cached serverUrl.
        return p2mApi().writeToStorage(ID_SECURITY_OBJECT, instanceId, SERVER_URL_RESOURCE_ID, p2MValue);
    }

    @Override
    public void deleteNonBootstrapInstances() {
        pluginLog().d(LOG_TAG, "Deleting non-bootstrap security instances");
        // Ids are collected first and deleted in a second loop, so deletion does not alter the
        // collection while it is being iterated. An instance with no stored server ID counts as
        // non-bootstrap and is deleted. The result of onDeleteInst is not used.
        List<Long> instancesToBeDeleted = new ArrayList<>();
        for (Long instanceId : securityObject.getOperations().getInstances()) {
            P2MValue serverIdValue = p2mApi().readFromStorage(ID_SECURITY_OBJECT, instanceId, SERVER_ID_RESOURCE_ID);
            // If it is bootstrap instance, don't delete it
            if (serverIdValue.isEmpty() || serverIdValue.asInteger() != SecurityPlugin.BOOTSTRAP_SERVER_ID) {
                instancesToBeDeleted.add(instanceId);
            }
        }
        for (Long instanceId : instancesToBeDeleted) {
            P2MUri uri = new P2MUri(ID_SECURITY_OBJECT, instanceId);
            securityObject.getOperations().onDeleteInst(uri);
        }
    }

    @Override
    public boolean isBootstrapped() {
        // Uses the same test as deleteNonBootstrapInstances and returns true at the first instance
        // whose server ID is missing or differs from 10. With only the bootstrap instance, or no
        // instances at all, it returns false.
        for (Long instanceId : securityObject.getOperations().getInstances()) {
            P2MValue serverIdValue = p2mApi().readFromStorage(ID_SECURITY_OBJECT, instanceId, SERVER_ID_RESOURCE_ID);
            // If it is non-bootstrap instance, we're bootstrapped
            if (serverIdValue.isEmpty() || serverIdValue.asInteger() != SecurityPlugin.BOOTSTRAP_SERVER_ID) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PluginRegistry getRegistry() {
        // This plugin supplies no registry, activity, receiver, service or callback, so each of
        // these hooks returns null.
        return null;
    }

    @Override
    public IGenericActivity<?> getPluginActivity() {
        return null;
    }

    @Override
    public IGenericReceiver<SecurityPlugin> getPluginReceiver() {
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

    @Override
    public int getAPIMajorVersion() {
        // The plugin declares API major version 1 and target minor version 1, and requires at
        // least minor version 0.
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
        // Same text as SECURITY_OBJECT_NAME, but kept as a separate literal.
        return "Security";
    }

    @Override
    public String pluginVersion() {
        return "1.1.0";
    }
}
