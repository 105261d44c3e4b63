/*
 * Immutable holder of a discover status, resource descriptions keyed by integer id, and instance
 * ids. The map and set go to Objects.requireNonNull only on success, so after a failure they may
 * be null.
 */
package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.util.Objects;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper for returning values from callback functions.
 */
public final class DiscoverResult {

    private final P2MError                     status;
    private final Map<Integer, IP2MResourceDesc> resources;
    private final Set<Long>                    instances;

    public DiscoverResult(final P2MError status) {
        this(status, null, null);
    }

    public DiscoverResult(final P2MError status, final Map<Integer, IP2MResourceDesc> resources, final Set<Long> instances) {
        Objects.requireNonNull(status);
        if (status.isSuccess()) {
            Objects.requireNonNull(resources);
            Objects.requireNonNull(instances);
        }
        this.status = status;
        this.resources = resources;
        this.instances = instances;
    }

    public P2MError getStatus() {
        return status;
    }

    /**
     * Returns a read-only view of the stored map on each call, without copying it. With a null
     * map, Collections.unmodifiableMap throws NullPointerException.
     */
    public Map<Integer, IP2MResourceDesc> getResources() {
        return Collections.unmodifiableMap(resources);
    }

    /**
     * The same read-only view as getResources, over the instance id set.
     */
    public Set<Long> getInstances() {
        return Collections.unmodifiableSet(instances);
    }
}
