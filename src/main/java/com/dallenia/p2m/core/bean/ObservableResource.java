/*
 * Serializable record of one observation: server id, resource URI and token, all final, plus a
 * counter that incCounter raises in place.
 */
package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.P2MUri;

import java.io.Serializable;

public final class ObservableResource implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private final int serverId;
    private final P2MUri uri;
    private final String token;
    private int counter;

    public ObservableResource(int serverId, P2MUri uri, String token, int counter) {
        this.serverId = serverId;
        this.uri = uri;
        this.token = token;
        this.counter = counter;
    }

    public int getServerId() {
        return serverId;
    }

    public P2MUri getUri() {
        return uri;
    }

    public String getToken() {
        return token;
    }

    public int getCounter() {
        return counter;
    }
    
    /**
     * Adds one; as an int it wraps to Integer.MIN_VALUE after Integer.MAX_VALUE.
     */
    public void incCounter() {
        counter++;
    }
}
