/*
 * Builds objects whose instance operations are forwarded to callbacks supplied by the caller,
 * through an adapter bound to the object id and the plugin api. Create, delete, read and write go
 * straight to the callbacks. The instance list is not asked of the callbacks but read from storage
 * through the api on each call. Every adapter method catches what it calls, so a failure surfaces
 * as an error result.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MMutableObjectOperations;
import com.dallenia.p2m.core.callbacks.IP2MObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for creating implementations of {@link IP2MObject} whose instances can be created
 * and deleted. The instances are the rows the plugin keeps in storage through {@link IP2MApi}.
 */
public final class P2MMutableObjectFactory {
    /**
     * Tag for each failure the adapter logs.
     */
    private static final String LOG_TAG = "P2M_P2MMutableObjectFactory";

    /**
     * Any exception thrown by objectOperations is logged and returned as a 500 by the adapter.
     */
    public static IP2MObject createObject(final int id,
                                          final String name,
                                          final List<? extends IP2MResource> resources,
                                          final IP2MApi api,
                                          final IP2MMutableObjectOperations objectOperations) {
        // Passes no index list, so the object's getDbIndices returns null.
        return ObjectBuilder.create(id,
                name,
                resources,
                new ObjectOperationsAdapter(id, api, objectOperations));
    }

    /**
     * Holds the object id and api only for getInstances; the other four methods forward one to one
     * to the mutable operations.
     */
    private static final class ObjectOperationsAdapter implements IP2MObjectOperations {
        private final int objectId;
        private final IP2MApi api;
        private final IP2MMutableObjectOperations operations;

        private ObjectOperationsAdapter(final int objectId, final IP2MApi api,
                                        final IP2MMutableObjectOperations operations) {
            this.objectId = objectId;
            this.api = api;
            this.operations = operations;
        }

        /**
         * The instance ids stored for the object; the query selects only the id column.
         */
        @Override
        public Set<Long> getInstances() {
            try {
                // The ids are copied into a new HashSet, so the caller gets a set apart from the
                // query's result map.
                return new HashSet<>(api.doQuery(objectId, Collections.<Integer>emptySet(), null).keySet());
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
                // A failed query looks the same as an object with no instances.
                return Collections.emptySet();
            }
        }

        @Override
        public CreateResult onCreateInst(final P2MUri uri, final P2MObjInstanceValue data) {
            try {
                // Catching Throwable covers Errors as well as exceptions thrown by the callback.
                return operations.onInstCreated(uri, data);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
                // The failed result carries only the error code.
                return new CreateResult(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
            }
        }

        @Override
        public P2MError onDeleteInst(final P2MUri uri) {
            try {
                return operations.onInstDeleted(uri);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
                // The delete is reported as failed with the same code used for the other
                // operations.
                return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }
        }

        @Override
        public ReadResult<P2MObjInstanceValue> onReadInst(final P2MUri uri) {
            try {
                return operations.onReadInst(uri);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
                // The read result carries the error and no instance value.
                return new ReadResult<>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
            }
        }

        @Override
        public P2MError onWriteInst(final P2MUri uri, final P2MObjInstanceValue data) {
            try {
                return operations.onWriteInst(uri, data);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, e);
                // A write failure is reported like a delete failure.
                return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            }
        }
    }
}
