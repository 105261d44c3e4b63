/*
 * A mutable holder for one operation. The method is fixed at construction, while the URI and the
 * payloads can be set afterwards. The executor reads the resource value for resource-level writes
 * and the instance value for creates and instance-level writes.
 */
package com.dallenia.p2m.sdk.core.atomic;

import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;

public final class P2MOperationRequest {

    private final P2MMethod method;

    private P2MUri uri;

    private P2MValue resourceValue;

    /**
     * Shared by CREATE and instance-level WRITE; it stays null unless set.
     */
    private P2MObjInstanceValue instanceValue;

    public P2MOperationRequest(final P2MUri uri, final P2MMethod method) {
        this.uri = uri;
        this.method = method;
    }

    public P2MUri getUri() {
        return uri;
    }

    public P2MMethod getMethod() {
        return method;
    }

    public P2MValue getResourceValue() {
        return resourceValue;
    }

    public P2MObjInstanceValue getInstanceValue() {
        return instanceValue;
    }

    public void setUri(final P2MUri uri) {
        this.uri = uri;
    }

    public void setResourceValue(final P2MValue resourceValue) {
        this.resourceValue = resourceValue;
    }

    public void setInstanceValue(final P2MObjInstanceValue instanceValue) {
        this.instanceValue = instanceValue;
    }

}
