package com.dallenia.p2m.sdk.plugin.security;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.plugin.framework.IP2MApi;

/**
 * This class represents a Security object instance. It contains the security-related data required to establish
 * a secure connection with a given LWM2M Bootstrap Server or LWM2M Server.
 *
 * Properties in this class are read from persistent storage, and cached for future access. This cached data is NOT expected
 * to be updated again.
 *
 */
public class SecurityInstance {
    /**
     * Each field stays null until its getter reads a non-empty stored value. An empty read is not
     * cached, so the next call reads storage again. Values written later through SecurityPlugin
     * are not seen once cached; a new SecurityInstance reads them afresh.
     */
    private IP2MApi p2mApi;
    private long instanceId;

    private String serverUrl;
    private SecurityMode securityMode;
    private Boolean bootstrapServer;
    private byte[] clientIdentity;
    private byte[] serverIdentity;
    private byte[] privateKey;
    private Integer serverId;

    /**
     * Nothing is read here; storage is read lazily by the getters.
     */
    public SecurityInstance(long instanceId, IP2MApi p2mApi) {
        this.p2mApi = p2mApi;
        this.instanceId = instanceId;
    }

    /**
     * @return the underlying {@link com.dallenia.p2m.plugin.framework.IP2MApi} implementation.
     */
    public IP2MApi p2mApi() {
        return p2mApi;
    }

    /**
     * @return the instance id of this object instance.
     */
    public long getInstanceId() {
        return instanceId;
    }

    /**
     * @return the LWM2M Server URL, e.g. coaps://server.example.
     */
    public String getServerUrl() {
        if (serverUrl == null) {
            P2MValue value = p2mApi.readFromStorage(SecurityPlugin.ID_SECURITY_OBJECT, instanceId,
                    SecurityPlugin.SERVER_URL_RESOURCE_ID);
            if (!value.isEmpty()) {
                serverUrl = value.asString();
            }
        }
        return serverUrl;
    }

    /**
     *
     * @return the {@link SecurityMode} being used for this instance.
     */
    public SecurityMode getSecurityMode() {
        if (securityMode == null) {
            P2MValue value = p2mApi.readFromStorage(SecurityPlugin.ID_SECURITY_OBJECT, instanceId,
                    SecurityPlugin.SECURITY_MODE_RESOURCE_ID);

            if (!value.isEmpty()) {
                // fromInt gives null for out-of-range numbers, so an unknown stored mode leaves
                // securityMode null and is read again on each call.
                securityMode = SecurityMode.fromInt(value.asInteger());
            }
        }

        return securityMode;
    }

    /**
     *
     * @return true if the LWM2M Server of this instance is a Bootstrap Server.
     */
    public boolean isBootstrapServer() {
        if (bootstrapServer == null) {
            P2MValue value = p2mApi.readFromStorage(SecurityPlugin.ID_SECURITY_OBJECT, instanceId,
                    SecurityPlugin.BOOTSTRAP_SERVER_RESOURCE_ID);
            if (!value.isEmpty()) {
                bootstrapServer = value.asBoolean() ? Boolean.TRUE : Boolean.FALSE;
            }
        }

        return Boolean.TRUE.equals(bootstrapServer);
    }

    /**
     * @return the client identity of this instance. The client identity is used during the DTLS handshake.
     */
    public byte[] getClientIdentity() {
        if (clientIdentity == null) {
            P2MValue value = p2mApi.readFromStorage(SecurityPlugin.ID_SECURITY_OBJECT, instanceId,
                    SecurityPlugin.CLIENT_IDENTITY_RESOURCE_ID);
            if (!value.isEmpty()) {
                // The cached array itself is returned, so changes a caller makes to it are seen by
                // later calls on this instance.
                clientIdentity = value.asOpaque();
            }
        }

        return clientIdentity;
    }

    /**
     * @return the server identity to be used for this instance. The server identity is used during the DTLS handshake.
     */
    public byte[] getServerIdentity() {
        if (serverIdentity == null) {
            P2MValue value = p2mApi.readFromStorage(SecurityPlugin.ID_SECURITY_OBJECT, instanceId,
                    SecurityPlugin.SERVER_IDENTITY_RESOURCE_ID);
            if (!value.isEmpty()) {
                // Same caching as the client identity: the array is kept after the first non-empty
                // read.
                serverIdentity = value.asOpaque();
            }
        }
        return serverIdentity;
    }

    /**
     * @return the private key being used for this instance. The private key is used during the DTLS handshake.
     */
    public byte[] getPrivateKey() {
        if (privateKey == null) {
            P2MValue value = p2mApi.readFromStorage(SecurityPlugin.ID_SECURITY_OBJECT, instanceId,
                    SecurityPlugin.PRIVATE_KEY_RESOURCE_ID);

            if (!value.isEmpty()) {
                privateKey = value.asOpaque();
            }
        }

        return privateKey;
    }

    /**
     * @return the server ID of this instance. The server ID is a unique ID for the LWM2M server.
     */
    public int getServerId() {
        if (serverId == null) {
            P2MValue value = p2mApi.readFromStorage(SecurityPlugin.ID_SECURITY_OBJECT, instanceId,
                    SecurityPlugin.SERVER_ID_RESOURCE_ID);

            if (!value.isEmpty()) {
                // The boxed value is cached, so storage is read at most once after a server ID has
                // been stored.
                serverId = value.asInteger();
            }
        }

        return serverId;
    }
}
