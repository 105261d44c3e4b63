/*
 * Wraps an id, a name, a resource list, an operations object and an optional index list into a
 * fixed IP2MObject. The resources are copied into an insertion-ordered map once, at creation, so
 * later changes to the list do not reach the object. The index list and the operations are
 * returned as given.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MDbRTreeTable;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.callbacks.IP2MObjectOperations;
import com.dallenia.p2m.core.def.IP2MResource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the {@link IP2MObject} the object factories hand out. Resources are keyed by id in list
 * order; an id that appears twice keeps the last resource. No R*tree table.
 */
final class ObjectBuilder {

    /**
     * Holds static helpers only.
     */
    private ObjectBuilder() {
    }

    static IP2MObject create(final int id,
                             final String name,
                             final List<? extends IP2MResource> resources,
                             final IP2MObjectOperations operations) {
        // Leaves the index list null, which getDbIndices then returns.
        return create(id, name, resources, operations, null);
    }

    static IP2MObject create(final int id,
                             final String name,
                             final List<? extends IP2MResource> resources,
                             final IP2MObjectOperations operations,
                             final List<IP2MDbIndex> dbIndices) {
        final Map<Integer, IP2MResource> resourceMap = new LinkedHashMap<>();
        for (IP2MResource resource : resources) {
            // The key comes from each resource's descriptor. put replaces an earlier resource with
            // the same id, but that id keeps its first position in iteration order.
            resourceMap.put(resource.getDesc().getId(), resource);
        }
        // Callers get a read-only view, so any attempt to change the resources through
        // getResources throws UnsupportedOperationException.
        final Map<Integer, IP2MResource> readOnlyMap = Collections.unmodifiableMap(resourceMap);

        return new IP2MObject() {
            @Override
            public int getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public IP2MObjectOperations getOperations() {
                return operations;
            }

            @Override
            public Map<Integer, IP2MResource> getResources() {
                return readOnlyMap;
            }

            @Override
            public List<IP2MDbIndex> getDbIndices() {
                return dbIndices;
            }

            @Override
            public IP2MDbRTreeTable getDbRTreeTable() {
                // Always null for objects built here.
                return null;
            }
        };
    }
}
