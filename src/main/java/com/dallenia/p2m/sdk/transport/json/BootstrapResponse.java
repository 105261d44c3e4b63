/*
 * A mutable result holding a response id, a status string and the JSON-RPC commands it carries.
 */
package com.dallenia.p2m.sdk.transport.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BootstrapResponse {
    private String responseId;
    /**
     * Stays at the not-modified code until setStatusAsString replaces it.
     */
    private String status = "P2M_203_NOT_MODIFIED";
    private List<JsonRpcRequest> commands = new ArrayList<>();

    public String getId() {
        return responseId;
    }

    public void setId(String id) {
        this.responseId = id;
    }

    public void setStatusAsString(String statusJSON) {
        this.status = statusJSON;
    }

    public String getStatusAsString() {
        return status;
    }

    /**
     * Returns a read-only view that reflects later addCommand calls; callers cannot modify the
     * list through it.
     */
    public List<JsonRpcRequest> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    public void addCommand(JsonRpcRequest com) {
        commands.add(com);
    }
}
