/*
 * Builds IP2MResource objects from a fixed set of capability combinations. Each factory method
 * hands one private Resource the id, name and type, five flags (multi, readable, writable,
 * executable, atomic) and the operations that serve requests. Stored variants plug in a new
 * StoredResourceOperations bound to the given IP2MApi, which reads and writes the value under the
 * uri's object, instance and resource ids. The returned object is its own descriptor, so getDesc
 * and getOperations hand callers the flags and the handler from one immutable instance.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.IP2MApi;

/**
 * Utility class for creating {@link IP2MResource}s. "Stored" resources keep their value in
 * plugin storage through {@link IP2MApi}, keyed by the uri's object, instance and resource id;
 * the others serve requests through the operations given. Only resources created with
 * createReadWriteResource can support atomic operations.
 */
public final class P2MResourceFactory {

    /**
     * Single instance and readable only: not writable, not executable, atomic false.
     */
    public static IP2MResource createReadOnlyResource(int id, String name, P2MType type,
                                                      IP2MResourceOperations operations) {
        return new Resource(id, name, type, false, true, false, false, false, operations);
    }

    /**
     * Same flags as createReadOnlyResource except multi is true.
     */
    public static IP2MResource createReadOnlyMultiResource(int id, String name, P2MType type,
                                                           IP2MResourceOperations operations) {
        return new Resource(id, name, type, true, true, false, false, false, operations);
    }

    /**
     * Readable and writable; supportsAtomic goes straight into the atomic flag, which every other
     * factory method passes as false.
     */
    public static IP2MResource createReadWriteResource(int id, String name, P2MType type,
                                                       boolean supportsAtomic,
                                                       IP2MResourceOperations operations) {
        return new Resource(id, name, type, false, true, true, false, supportsAtomic, operations);
    }

    /**
     * Executable only: readable, writable, multi and atomic are all false.
     */
    public static <T> IP2MResource createExecutableResource(int id, String name, P2MType type,
                                                            IP2MResourceOperations operations) {
        return new Resource(id, name, type, false, false, false, true, false, operations);
    }

    /**
     * Each call creates its own StoredResourceOperations, so resources built over one api do not
     * share a handler object.
     */
    public static IP2MResource createReadOnlyStoredResource(int id, String name, P2MType type, IP2MApi api) {
        return new Resource(id, name, type, false, true, false, false, false, new StoredResourceOperations(api));
    }

    public static IP2MResource createReadWriteStoredResource(int id, String name, P2MType type, IP2MApi api) {
        return new Resource(id, name, type, false, true, true, false, false, new StoredResourceOperations(api));
    }

    /**
     * Readable, writable and multi, with reads and writes going to storage.
     */
    public static IP2MResource createReadWriteStoredMultiResource(int id, String name, P2MType type, IP2MApi api) {
        return new Resource(id, name, type, true, true, true, false, false, new StoredResourceOperations(api));
    }

    /**
     * Writable but not readable; the stored handler still has onRead, so only the readable flag
     * marks reads as not allowed.
     */
    public static IP2MResource createWriteOnlyStoredResource(int id, String name, P2MType type, IP2MApi api) {
        return new Resource(id, name, type, false, false, true, false, false, new StoredResourceOperations(api));
    }

    /**
     * Reads and writes the resource's value in storage. Writing the value already stored gives
     * 203 and leaves storage alone; a failed write gives 500.
     */
    public static class StoredResourceOperations extends P2MDefaultResourceOperations {
        /**
         * Storage access for both read and write; set once in the constructor.
         */
        private final IP2MApi api;

        public StoredResourceOperations(IP2MApi api) {
            this.api = api;
        }

        @Override
        public ReadResult<P2MValue> onRead(P2MUri uri) {
            // Storage is addressed by object, instance and resource id only; a null result is
            // reported as 500 rather than as a missing resource.
            P2MValue value = api.readFromStorage(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId());
            if (value == null) {
                return new ReadResult<>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
            }
            return new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        }

        /**
         * Reads before writing so that an unchanged value skips the storage write.
         */
        @Override
        public P2MError onWrite(P2MUri uri, P2MValue value) {
            P2MValue stored = api.readFromStorage(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId());
            // An empty stored value never counts as a match, so a write over it always reaches
            // writeToStorage; with stored X and incoming X the result is 203 and storage is not
            // touched.
            if (stored != null && !stored.isEmpty() && stored.equals(value)) {
                return P2MError.P2M_203_NOT_MODIFIED;
            }
            // writeToStorage's boolean maps to 204 Changed on true and 500 on false.
            return api.writeToStorage(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId(), value)
                    ? P2MError.P2M_204_CHANGED
                    : P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }
    }

    /**
     * Immutable holder of one resource's settings; implementing both interfaces lets the same
     * object serve as the resource and its description.
     */
    private static final class Resource implements IP2MResource, IP2MResourceDesc {
        private final int id;
        private final String name;
        private final P2MType type;
        private final boolean multi;
        private final boolean readable;
        private final boolean writable;
        private final boolean executable;
        private final boolean atomic;
        private final IP2MResourceOperations operations;

        /**
         * Flag order is multi, readable, writable, executable, atomic; the factory methods depend
         * on this positional order.
         */
        private Resource(int id, String name, P2MType type, boolean multi, boolean readable,
                         boolean writable, boolean executable, boolean atomic,
                         IP2MResourceOperations operations) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.multi = multi;
            this.readable = readable;
            this.writable = writable;
            this.executable = executable;
            this.atomic = atomic;
            this.operations = operations;
        }

        @Override
        public IP2MResourceDesc getDesc() {
            // The description is this same object, so its flags never differ from the resource's.
            return this;
        }

        @Override
        public IP2MResourceOperations getOperations() {
            return operations;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public P2MType getType() {
            return type;
        }

        @Override
        public boolean isMulti() {
            return multi;
        }

        @Override
        public boolean isReadable() {
            return readable;
        }

        @Override
        public boolean isWritable() {
            return writable;
        }

        @Override
        public boolean isExecutable() {
            return executable;
        }

        @Override
        public boolean supportsAtomic() {
            return atomic;
        }
    }
}
