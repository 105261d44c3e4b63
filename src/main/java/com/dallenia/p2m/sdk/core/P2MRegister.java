package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.def.P2MError;

/**
 * Manages client registration and registration interface
 */
public final class P2MRegister {

    /**
     * Always returns null and does nothing else.
     */
    public P2MError register() {
        // no-op
        return null;
    }

    public void unregister() {
        // no-op
        return ;
    }
}
