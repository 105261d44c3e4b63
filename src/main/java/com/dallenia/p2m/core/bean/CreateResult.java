/*
 * Immutable holder of a create status and the location of the created item. The constructor passes
 * status to Objects.requireNonNull, and location too, but only when the status reports success.
 */
package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.util.Objects;

public final class CreateResult {

    private final P2MError status;
    private final P2MUri   location;

    public CreateResult(final P2MError status, final P2MUri location) {
        Objects.requireNonNull(status);
        if (status.isSuccess()) {
            Objects.requireNonNull(location);
        }
        this.status = status;
        this.location = location;
    }

    /**
     * Passes a null location, which the success branch above would hand to requireNonNull.
     */
    public CreateResult(final P2MError status) {
        this(status, null);
    }

    public P2MError getStatus() {
        return status;
    }

    public P2MUri getLocation() {
        return location;
    }

}
