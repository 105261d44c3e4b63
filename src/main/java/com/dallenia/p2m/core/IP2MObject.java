package com.dallenia.p2m.core;

import com.dallenia.p2m.core.callbacks.IP2MObjectOperations;
import com.dallenia.p2m.core.def.IP2MResource;

import java.util.List;
import java.util.Map;

/**
 * This interface hides the details how the object is designed inside P2MManager and just provide
 * information about its resources and the way how to access then from database layer.
 */
public interface IP2MObject {

    /**
     * @return The unique id of the object within its plugin.
     */
    public int getId();

    /**
     * @return Human readable name. If not set returns null.
     */
    public String getName();

    /**
     * @return This method creates an anonym class containing all callback functions needed for
     *         servicing data from the object. In case more instances for one object are required,
     *         each call creates separated anonymous class. This is cached inside of the P2MManager.
     *         Therefore the anonymous class should store its logical states inside the class
     *         itself, but it shouldn't hold a reference of the object that is returned, otherwise a
     *         reference cycle can occur, and the object will be never unloaded.
     */
    public IP2MObjectOperations getOperations();

    /**
     * @return Array of resources supported by the object.
     *         I.e IP2MResource can be created as a new anonymous class directly contained inside of
     *         the method. The object can be created directly and cast as IP2MResource Be aware that
     *         the method can be accessed concurrently from different sync threads and therefore it
     *         should be thread safe (it's preffered to be immutable). See also comments for
     *         metadata and data access in IP2MResource definition.
     */
    public Map<Integer, IP2MResource> getResources();

    /**
     * @return Array of database indices supported by the object.
     */
    public List<IP2MDbIndex> getDbIndices();

    /**
     * @return R*tree index settings for the object. Might be null.
     */
    public IP2MDbRTreeTable getDbRTreeTable();
}
