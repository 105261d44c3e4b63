/*
 * Builds objects that expose exactly one instance, id 0, and refuse instance creation and
 * deletion. Every factory method wraps a pair of instance read and write callbacks in
 * ObjectOperationsAdapter. It then hands the adapter, together with the id, name, resources and
 * optional index list, to ObjectBuilder.create. The stored variants supply StorageOperations,
 * which forwards reads and writes to IP2MApi storage keyed by the uri's object and instance ids;
 * the other variants take the caller's callbacks. The adapter turns anything thrown by those
 * callbacks into a logged 500 response.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.callbacks.IP2MObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for creating implementations of {@link IP2MObject} with a single instance that don't support
 * creates or deletes. It also provides methods for creating objects whose instance is read from and written to
 * storage through {@link IP2MApi}.
 */
public final class P2MImmutableObjectFactory {
    private static final String LOG_TAG = "P2M_P2MImmutableObjectFactory";

    /**
     * The overloads differ only in whether a dbIndices list is also passed on to
     * ObjectBuilder.create; StorageOperations gets the same resource list as the object.
     */
    public static IP2MObject createStoredObject(final int id,
                                                final String name,
                                                final List<? extends IP2MResource> resources,
                                                final IP2MApi api) {
        return ObjectBuilder.create(id,
                name,
                resources,
                new ObjectOperationsAdapter(new StorageOperations(api, resources)));
    }

    public static IP2MObject createStoredObject(final int id,
                                                final String name,
                                                final List<? extends IP2MResource> resources,
                                                final IP2MApi api,
                                                final List<IP2MDbIndex> dbIndices) {
        return ObjectBuilder.create(id,
                name,
                resources,
                new ObjectOperationsAdapter(new StorageOperations(api, resources)),
                dbIndices);
    }

    /**
     * Same flow as createStoredObject, except the caller's callbacks take the place of storage.
     */
    public static IP2MObject createObject(final int id,
                                          final String name,
                                          final List<? extends IP2MResource> resources,
                                          final IP2MImmutableObjectOperations objectOperations) {
        return ObjectBuilder.create(id,
                name,
                resources,
                new ObjectOperationsAdapter(objectOperations));
    }

    public static IP2MObject createObject(final int id,
                                          final String name,
                                          final List<? extends IP2MResource> resources,
                                          final IP2MImmutableObjectOperations objectOperations,
                                          final List<IP2MDbIndex> dbIndices) {
        return ObjectBuilder.create(id,
                name,
                resources,
                new ObjectOperationsAdapter(objectOperations),
                dbIndices);
    }

    /**
     * A read always returns 205 Content carrying whatever readFromStorage gives back. A write maps
     * the boolean from writeToStorage to 204 Changed or 500. Exceptions from the api are not
     * caught here but in the wrapping adapter.
     */
    private static final class StorageOperations implements IP2MImmutableObjectOperations {
        /**
         * Keyed by descriptor id; if two resources share an id, the later one in the list replaces
         * the earlier.
         */
        private final Map<Integer, IP2MResource> resourceMap = new HashMap<>();
        private final IP2MApi api;

        private StorageOperations(final IP2MApi api, final List<? extends IP2MResource> resources) {
            this.api = api;
            for (IP2MResource resource : resources) {
                resourceMap.put(resource.getDesc().getId(), resource);
            }
        }

        @Override
        public ReadResult<P2MObjInstanceValue> onReadInst(final P2MUri uri) {
            // No need to filter resources as we will always read all resources of instance
            return new ReadResult<>(P2MError.P2M_205_CONTENT,
                    api.readFromStorage(uri.getObjectId(), uri.getInstanceId()));
        }

        @Override
        public P2MError onWriteInst(final P2MUri uri, final P2MObjInstanceValue data) {
            return api.writeToStorage(uri.getObjectId(), uri.getInstanceId(), data)
                    ? P2MError.P2M_204_CHANGED
                    : P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }
    }

    /**
     * Fixes the instance set and the create and delete behaviour, so a wrapped
     * IP2MImmutableObjectOperations only has to supply reads and writes.
     */
    private static final class ObjectOperationsAdapter implements IP2MObjectOperations {
        private final IP2MImmutableObjectOperations operations;

        private ObjectOperationsAdapter(final IP2MImmutableObjectOperations operations) {
            this.operations = operations;
        }

        /**
         * Collections.singleton returns an immutable one-element set, so callers can't add
         * instances through it.
         */
        @Override
        public Set<Long> getInstances() {
            // Only have the one instance
            return Collections.singleton(0L);
        }

        @Override
        public CreateResult onCreateInst(final P2MUri uri, final P2MObjInstanceValue data) {
            return new CreateResult(P2MError.P2M_405_METHOD_NOT_ALLOWED);
        }

        @Override
        public P2MError onDeleteInst(final P2MUri uri) {
            return P2MError.P2M_405_METHOD_NOT_ALLOWED;
        }

        @Override
        public ReadResult<P2MObjInstanceValue> onReadInst(final P2MUri uri) {
            // Catching Throwable covers Errors as well as runtime exceptions from the wrapped
            // callbacks; the failure is logged under LOG_TAG and reported as 500 with no content.
            try {
                return operations.onReadInst(uri);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
                return new ReadResult<>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
            }
        }

        @Override
        public P2MError onWriteInst(final P2MUri uri, final P2MObjInstanceValue data) {
            // Same containment as for reads: any Throwable becomes a logged 500 Internal Server
            // Error.
            try {
                return operations.onWriteInst(uri, data);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
                return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }
        }
    }
}
