/*
 * Holds one register reply: an id, a status string that starts as "P2M_203_NOT_MODIFIED" until
 * set, and a list of commands that callers fill one at a time through addCommand.
 */
package com.dallenia.p2m.sdk.transport.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RegisterResponse
{
    private String                   id;
    private String                   statusAsString = "P2M_203_NOT_MODIFIED";
    private List<JsonRpcRequest>     commands       = new ArrayList<JsonRpcRequest>();

    public RegisterResponse()
    {
        super();
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setStatusAsString(String statusAsString)
    {
        this.statusAsString = statusAsString;
    }

    public String getStatusAsString()
    {
        return statusAsString;
    }

    public List<JsonRpcRequest> getCommands()
    {
        // Returns a read-only view of the live list, so later addCommand calls show through it,
        // and trying to change it throws UnsupportedOperationException.
        return Collections.unmodifiableList(commands);
    }

    public void addCommand(JsonRpcRequest request)
    {
        commands.add(request);
    }
}
