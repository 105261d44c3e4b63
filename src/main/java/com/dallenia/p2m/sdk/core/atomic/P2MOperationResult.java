/*
 * Carries the URI and status of an executed operation, plus at most one read value. The URI is
 * final, but the status and the values are mutable. The executor fills only the value that matches
 * the read depth, so for creates, deletes and writes all three values stay null.
 */
package com.dallenia.p2m.sdk.core.atomic;

import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

public final class P2MOperationResult {

    /**
     * For a CREATE this is the location returned by the store, not the request URI.
     */
    private final P2MUri uri;

    private P2MError status;

    private P2MValue resourceValue;

    private P2MObjInstanceValue instanceValue;

    private P2MObjectValue objectValue;

    public P2MOperationResult(final P2MUri uri, final P2MError status) {
        this.uri = uri;
        this.status = status;
    }

    public P2MUri getUri() {
        return uri;
    }

    public P2MError getStatus() {
        return status;
    }

    public P2MValue getResourceValue() {
        return resourceValue;
    }

    public P2MObjInstanceValue getInstanceValue() {
        return instanceValue;
    }

    public P2MObjectValue getObjectValue() {
        return objectValue;
    }

    public void setResourceValue(final P2MValue resourceValue) {
        this.resourceValue = resourceValue;
    }

    public void setInstanceValue(final P2MObjInstanceValue instanceValue) {
        this.instanceValue = instanceValue;
    }

    public void setObjectValue(final P2MObjectValue objectValue) {
        this.objectValue = objectValue;
    }

}
