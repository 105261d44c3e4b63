package com.dallenia.p2m.sdk.plugin.security;

import java.util.List;

/**
 * This interface defines the API for modifying the Security object instances.
 * The Security object instances are used by the Transport to establish the connection
 * with clients and servers.
 */
public interface ISecurityPluginApi {
    /**
     * Returned by {@link #findInstanceIdByServerId(long)} when no instance matches.
     */
    long INSTANCE_NOT_FOUND = Long.MIN_VALUE;

    /**
     * Finds all security instances.
     *
     * @return A list of {@link SecurityInstance}s
     */
    List<SecurityInstance> findAllInstances();

    /**
     * Finds the instance with the specified server ID. The server ID is a unique identifier for the LWM2M Server.
     *
     * @param id The server ID.
     * @return An instance of {@link SecurityInstance} with the specified server ID, if it exists. Otherwise, null.
     */
    SecurityInstance findInstanceByServerId(int id);

    /**
     * @param instanceId
     * @return a SecurityInstance for the requested instanceId.
     */
    SecurityInstance findInstanceByInstanceId(long instanceId);

    /**
     * Finds the instance Id of a {@link SecurityInstance} with a given server ID.
     * The server ID is a unique identifier of an LWM2M Server.
     *
     * @param id
     * @return the instance id, or {@link SecurityPlugin#INSTANCE_NOT_FOUND} if the instance was not found.
     */
    long findInstanceIdByServerId(long id);

    /**
     * Updates the {@link com.dallenia.p2m.sdk.plugin.security.SecurityInstance#getServerUrl()}.
     * Can be used to update the LWM2M Server URL.
     *
     * @param instanceId
     * @param newServerUrlValue
     * @return true if update was successful.
     */
    boolean updateServerUrl(long instanceId, String newServerUrlValue);

    /**
     * Updates the {@link com.dallenia.p2m.sdk.plugin.security.SecurityInstance#getServerIdentity()}.
     * Can be used to update the LWM2M Server certificate.
     *
     * @param instanceId
     * @param newServerCertificateValue
     * @return true if update was successful.
     */
    boolean updateServerCertificate(long instanceId, byte[] newServerCertificateValue);

    /**
     * Utility method for removing all non-bootstrap {@link SecurityInstance}s.
     */
    void deleteNonBootstrapInstances();

    /**
     * @return true if any non-bootstrap {@link SecurityInstance}s exist.
     */
    boolean isBootstrapped();
}
