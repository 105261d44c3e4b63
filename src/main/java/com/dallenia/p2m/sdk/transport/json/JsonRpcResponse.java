/*
 * Immutable reply to one request, written out by JsonRpcParser.responseToJson either as an error
 * object or as a result object. The kind is fixed by the builder: calling errorMessage() marks the
 * reply as an error, and the constructor then also requires status and errorMessage, which lets
 * the serializer read them without checks. Request id and client id are required for both kinds.
 * The remaining fields are Options that the success branch writes only when non-empty. The copying
 * Builder constructor lets code take an existing response, change a few fields and build again.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.util.option.Option;
import com.dallenia.p2m.util.Objects;

import java.util.Map;
import java.util.Set;

public final class JsonRpcResponse
{
    /**
     * True only when the builder's errorMessage() was called; no setter turns it back to false.
     */
    private final boolean isErrorResponse;

    private final String requestId;
    private final String clientId;
    private final Option<P2MUri> uri;

    /**
     * Required for error responses. It is optional for successes, where it is written as
     * result.status.
     */
    private final Option<P2MError> status;
    /**
     * Present whenever isErrorResponse is true and only then, because setting the message is what
     * marks the response as an error.
     */
    private final Option<String> errorMessage;
    private final Option<AndroidJSONValue> data;
    private final Option<Integer> counter;
    private final Option<String> token;
    private final Option<Set<IP2MObject>> objects;
    private final Option<Map<Integer, IP2MResourceDesc>> resources;
    private final Option<Set<Long>> instances;

    private JsonRpcResponse(Builder builder)
    {
        Objects.requireNonNull(builder.requestId);
        this.requestId = builder.requestId;

        Objects.requireNonNull(builder.clientId);
        this.clientId = builder.clientId;

        this.isErrorResponse = builder.errorResponse;
        // An error response without a status or a message is stopped here; a success response
        // needs neither.
        if (isErrorResponse) {// error response
            Objects.requireNonNull(builder.status);
            Objects.requireNonNull(builder.errorMessage);
        }

        this.uri = Option.of(builder.uri);
        this.status = Option.of(builder.status);
        this.errorMessage = Option.of(builder.errorMessage);
        this.data = Option.of(builder.data);
        this.counter = Option.of(builder.counter);
        this.token = Option.of(builder.token);
        this.objects = Option.of(builder.objects);
        this.resources = Option.of(builder.resources);
        this.instances = Option.of(builder.instances);
    }

    public boolean isErrorResponse()
    {
        return isErrorResponse;
    }

    public Option<String> getErrorMessage()
    {
        return errorMessage;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public String getClientId()
    {
        return clientId;
    }

    public Option<P2MUri> getUri()
    {
        return uri;
    }

    public Option<P2MError> getStatus()
    {
        return status;
    }

    public Option<AndroidJSONValue> getData()
    {
        return data;
    }

    public Option<Integer> getCounter()
    {
        return counter;
    }

    public Option<String> getToken()
    {
        return token;
    }

    public Option<Set<IP2MObject>> getObjects()
    {
        return objects;
    }

    public Option<Map<Integer, IP2MResourceDesc>> getResources()
    {
        return resources;
    }

    public Option<Set<Long>> getInstances()
    {
        return instances;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("JsonRpcResponse{");
        sb.append("isErrorResponse=").append(isErrorResponse);
        sb.append(", requestId='").append(requestId).append('\'');
        sb.append(", clientId='").append(clientId).append('\'');
        sb.append(", uri=").append(uri);
        sb.append(", errorMessage=").append(errorMessage);
        sb.append(", status=").append(status);
        sb.append(", data=").append(data);
        sb.append(", counter=").append(counter);
        sb.append(", token=").append(token);
        sb.append(", objects=").append(objects);
        sb.append(", resources=").append(resources);
        sb.append(", instances=").append(instances);
        sb.append('}');
        return sb.toString();
    }

    public static final class Builder
    {
        private String requestId;
        private String clientId;
        private boolean errorResponse;// flag if this is error response
        private P2MUri uri;

        private P2MError status;
        private AndroidJSONValue data;
        private Integer counter;
        private String token;
        private Set<IP2MObject> objects;
        private Map<Integer, IP2MResourceDesc> resources;
        private Set<Long> instances;

        private String errorMessage;// error message used for error responses

        public Builder() {
        }

        /**
         * Copies every field of an existing response through the regular setters. The error flag
         * is not copied directly; it is restored by the errorMessage setter, so a copy is an error
         * response exactly when the source was one.
         */
        public Builder(JsonRpcResponse response) {
            requestId(response.requestId);
            clientId(response.clientId);

            if (response.uri.nonEmpty()) {
                uri(response.uri.get());
            }

            if (response.status.nonEmpty()) {
                status(response.status.get());
            }

            if (response.data.nonEmpty()) {
                data(response.data.get());
            }

            if (response.counter.nonEmpty()) {
                counter(response.counter.get());
            }

            if (response.token.nonEmpty()) {
                token(response.token.get());
            }

            if (response.objects.nonEmpty()) {
                objects(response.objects.get());
            }

            if (response.resources.nonEmpty()) {
                resources(response.resources.get());
            }

            if (response.instances.nonEmpty()) {
                instances(response.instances.get());
            }

            if (response.errorMessage.nonEmpty()) {
                errorMessage(response.errorMessage.get());
            }
        }

        public JsonRpcResponse build()
        {
            return new JsonRpcResponse(this);
        }

        public Builder requestId(String requestId)
        {
            this.requestId = requestId;
            return this;
        }

        public Builder clientId(String clientId)
        {
            this.clientId = clientId;
            return this;
        }

        public Builder uri(P2MUri uri)
        {
            this.uri = uri;
            return this;
        }

        public Builder status(P2MError status)
        {
            this.status = status;
            return this;
        }

        public Builder data(AndroidJSONValue data)
        {
            this.data = data;
            return this;
        }

        /**
         * Takes a primitive int, so once counter is set it cannot be cleared back to absent on
         * this builder.
         */
        public Builder counter(int counter)
        {
            this.counter = counter;
            return this;
        }

        public Builder token(String token)
        {
            this.token = token;
            return this;
        }

        public Builder objects(Set<IP2MObject> objects)
        {
            this.objects = objects;
            return this;
        }

        public Builder resources(Map<Integer, IP2MResourceDesc> resources)
        {
            this.resources = resources;
            return this;
        }

        public Builder instances(Set<Long> instances)
        {
            this.instances = instances;
            return this;
        }

        /**
         * Besides storing the message, this is the only way to mark a response as an error, so a
         * builder on which it was called can only produce error responses.
         */
        public Builder errorMessage(String errorMessage)
        {
            this.errorMessage = errorMessage;
            this.errorResponse = true;
            return this;
        }
    }
}
