package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.util.Objects;

/**
 * Wrapper for returning values from callback functions.
 */
public final class ReadResult<T> {

    private final P2MError status;
    private final T value;

    /**
     * status is required, and a successful status also requires a value. Failures may carry null.
     */
    public ReadResult(final P2MError status, final T value) {
        Objects.requireNonNull(status);
        if (status.isSuccess()) {
            Objects.requireNonNull(value);
        }
        this.status = status;
        this.value = value;
    }

    /**
     * Meant for failure statuses, since success needs a value.
     */
    public ReadResult(final P2MError status) {
        this(status, null);
    }

    /** Must not be null. */
    public P2MError getStatus() {
        return status;
    }

    /** If operation is not successful than it is null. */
    public T getValue() {
        return value;
    }


}
