package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.P2MError;

/**
 * Wrapper for returning values from callback functions.
 */
public final class ObserveResult<T> {

    private final ReadResult<T> readResult;
    private final ObservableResource observableResource;

    /**
     * Neither argument is checked here, so a non-null getReadResult() depends on the caller.
     */
    public ObserveResult(final ReadResult<T> readResult, ObservableResource observableResource) {
        this.readResult = readResult;
        this.observableResource = observableResource;
    }
    
    /**
     * Failure shortcut: the inner ReadResult carries only the status, and there is no observable
     * resource.
     */
    public ObserveResult(final P2MError status) {
        this.readResult = new ReadResult<T>(status);
        this.observableResource = null;
    }

    /** Must not be null. */
    public ReadResult<T> getReadResult() {
        return readResult;
    }

    /** If operation is not successful than it is null. */
    public ObservableResource getObservableResource() {
        return observableResource;
    }


}
