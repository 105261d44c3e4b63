/*
 * Immutable parsed form of one JSON-RPC request, filled by JsonRpcParser.toRequest through the
 * Builder and turned back into JSON by requestToJson. Request id and method are required. Every
 * other field is held as an Option built from the builder's value, which stays null when its
 * setter was never called, and the serializer tests nonEmpty on each to decide whether to write
 * it. For ATOMIC requests, atomicRequests holds the sub-requests split out of data, each carrying
 * this request's id.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.util.option.Option;
import com.dallenia.p2m.util.Objects;

import java.util.List;

public final class JsonRpcRequest
{
    private final String requestId;
    private final P2MMethod method;

    private final Option<P2MUri> uri;
    private final Option<AndroidJSONValue> data;
    private final Option<Integer> min;
    private final Option<Integer> max;
    private final Option<String> clientId;
    private final Option<String> token;
    /**
     * The parser fills this only for ATOMIC requests that carry data; for every other request it
     * is built from null.
     */
    private final Option<List<JsonRpcRequest>> atomicRequests;

    private JsonRpcRequest(Builder builder)
    {
        // build() on a Builder missing requestId or method is stopped here; the optional fields
        // below need no check.
        Objects.requireNonNull(builder.requestId);
        this.requestId = builder.requestId;

        Objects.requireNonNull(builder.method);
        this.method = builder.method;

        this.uri = Option.of(builder.uri);
        this.data = Option.of(builder.data);
        this.min = Option.of(builder.min);
        this.max = Option.of(builder.max);
        this.clientId = Option.of(builder.clientId);
        this.token = Option.of(builder.token);
        this.atomicRequests = Option.of(builder.atomicRequests);
    }

    public String getRequestId()
    {
        return requestId;
    }

    public P2MMethod getMethod()
    {
        return method;
    }

    public Option<P2MUri> getUri()
    {
        return uri;
    }

    public Option<AndroidJSONValue> getData()
    {
        return data;
    }

    public Option<Integer> getMin()
    {
        return min;
    }

    public Option<Integer> getMax()
    {
        return max;
    }

    public Option<String> getClientId()
    {
        return clientId;
    }

    public Option<String> getToken()
    {
        return token;
    }

    public Option<List<JsonRpcRequest>> getAtomicRequests()
    {
        return atomicRequests;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("JsonRpcRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", method=").append(method);
        sb.append(", uri=").append(uri);
        sb.append(", data=").append(data);
        sb.append(", min=").append(min);
        sb.append(", max=").append(max);
        sb.append(", clientId=").append(clientId);
        sb.append(", token=").append(token);
        sb.append(", atomicRequests=").append(atomicRequests);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Mutable and reusable: each setter overwrites the earlier value and returns the builder for
     * chaining. build() can be called again to produce another request from the current values.
     */
    public static class Builder
    {
        private String requestId;
        private P2MMethod method;

        private P2MUri uri;
        private AndroidJSONValue data;
        private Integer min;
        private Integer max;
        private String clientId;
        private String token;
        private List<JsonRpcRequest> atomicRequests;

        public JsonRpcRequest build()
        {
            return new JsonRpcRequest(this);
        }

        public Builder requestId(String requestId)
        {
            this.requestId = requestId;
            return this;
        }

        public Builder method(P2MMethod method)
        {
            this.method = method;
            return this;
        }

        public Builder uri(P2MUri uri)
        {
            this.uri = uri;
            return this;
        }

        public Builder data(AndroidJSONValue data)
        {
            this.data = data;
            return this;
        }

        /**
         * Takes a primitive int, so once min is set it cannot be cleared back to absent on the
         * same builder; max below works the same way.
         */
        public Builder min(int min)
        {
            this.min = min;
            return this;
        }

        public Builder max(int max)
        {
            this.max = max;
            return this;
        }

        public Builder clientId(String clientId)
        {
            this.clientId = clientId;
            return this;
        }

        public Builder token(String token)
        {
            this.token = token;
            return this;
        }

        /**
         * The list passed in is stored by reference in the builder.
         */
        public Builder atomicRequests(List<JsonRpcRequest> atomicRequests)
        {
            this.atomicRequests = atomicRequests;
            return this;
        }
    }
}
