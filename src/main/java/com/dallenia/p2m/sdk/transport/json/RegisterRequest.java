/*
 * Immutable set of device details and objects sent in a register call, serialized by
 * JsonRpcParser.stringify(RegisterRequest) with every field written unconditionally. All seven
 * fields are required, so build() rejects a builder missing any of them; this is what lets the
 * serializer skip presence checks. The objects are listed there without their resources.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.util.Objects;

import java.util.Collections;
import java.util.Set;

public final class RegisterRequest
{
    private final String requestId;
    private final String clientId;
    private final String name;
    private final String manufacturer;
    private final String modelNumber;
    private final String serialNumber;
    /**
     * Holds the set that was given to the builder; getObjects only wraps it.
     */
    private final Set<IP2MObject> objects;

    private RegisterRequest(Builder builder)
    {
        // Every field goes through a null check, but empty strings and an empty objects set are
        // still accepted.
        Objects.requireNonNull(builder.requestId);
        this.requestId = builder.requestId;

        Objects.requireNonNull(builder.clientId);
        this.clientId = builder.clientId;

        Objects.requireNonNull(builder.name);
        this.name = builder.name;

        Objects.requireNonNull(builder.manufacturer);
        this.manufacturer = builder.manufacturer;

        Objects.requireNonNull(builder.modelNumber);
        this.modelNumber = builder.modelNumber;

        Objects.requireNonNull(builder.serialNumber);
        this.serialNumber = builder.serialNumber;

        Objects.requireNonNull(builder.objects);
        this.objects = builder.objects;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getName()
    {
        return name;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public String getModelNumber()
    {
        return modelNumber;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public Set<IP2MObject> getObjects()
    {
        // Collections.unmodifiableSet returns a read-only view, not a copy. Callers cannot change
        // the set through it, but later changes to the set that was passed to the builder remain
        // visible here.
        return Collections.unmodifiableSet(objects);
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("RegisterRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", clientId='").append(clientId).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", manufacturer='").append(manufacturer).append('\'');
        sb.append(", modelNumber='").append(modelNumber).append('\'');
        sb.append(", serialNumber='").append(serialNumber).append('\'');
        sb.append(", objects=").append(objects);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Setters overwrite earlier values and return the builder for chaining. build() can be called
     * again after changing a field to produce another request.
     */
    public static final class Builder
    {
        private String requestId;
        private String clientId;
        private String name;
        private String manufacturer;
        private String modelNumber;
        private String serialNumber;
        private Set<IP2MObject> objects;

        public RegisterRequest build()
        {
            return new RegisterRequest(this);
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

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder manufacturer(String manufacturer)
        {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder modelNumber(String modelNumber)
        {
            this.modelNumber = modelNumber;
            return this;
        }

        public Builder serialNumber(String serialNumber)
        {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder objects(Set<IP2MObject> objects)
        {
            this.objects = objects;
            return this;
        }
    }
}
