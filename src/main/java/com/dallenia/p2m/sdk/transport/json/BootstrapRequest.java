/*
 * A mutable holder pairing a request id with a client id; toString prints both quoted, as in
 * BootstrapRequest{Request Id: '1', Client Id: 'abc'}.
 */
package com.dallenia.p2m.sdk.transport.json;

public class BootstrapRequest {
    private String requestId;
    private String clientId;

    public BootstrapRequest(String requestId, String clientID){
        this.requestId = requestId;
        this.clientId = clientID;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientID) {
        this.clientId = clientID;
    }

    @Override
    public String toString() {
        return "BootstrapRequest{" +
                "Request Id: '" + requestId + '\'' +
                ", Client Id: '" + clientId +'\'' +
                '}';
    }
}
