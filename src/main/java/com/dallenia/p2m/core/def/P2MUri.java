/*
 * Holds an object id with an optional instance id and an optional resource id, and converts to and
 * from the slash-separated path form. Two flags record which parts were given. equals and hashCode
 * ignore the id of any unset part, so the two stay consistent. The public constructors and
 * fromString only set the resource flag together with the instance flag. Reading the instance id,
 * printing, comparing and hashing all call resolveDeferredId first.
 */
package com.dallenia.p2m.core.def;

import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.io.Serializable;
import java.lang.reflect.Field;

// Immutable class for representing a resource id
// /<object_id>/<instance_id>/<resource_id>
// eg /3544/60/27215
public final class P2MUri implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int objectId;
    /**
     * False means the instance part was absent and instanceId is left at 0.
     */
    private final boolean instanceSet;
    private final long instanceId;
    // Fields "d" and "f" are looked up by name via reflection
    private final int d;
    private final boolean resourceSet;
    private final int f;

    public P2MUri(final int objectId) {
        this(objectId, 0, 0, false, false);
    }

    public P2MUri(final int objectId, final long instanceId) {
        this(objectId, instanceId, 0, true, false);
    }

    public P2MUri(final int objectId, final long instanceId, final int resourceId) {
        this(objectId, instanceId, resourceId, true, true);
    }

    private P2MUri(final int objectId, final long instanceId, final int resourceId, final boolean instanceSet, final boolean resourceSet) {
        this.objectId = objectId;
        this.instanceId = instanceId;
        // Every constructor leaves d at Integer.MIN_VALUE, so resolveDeferredId does nothing on an
        // instance built here.
        d = Integer.MIN_VALUE;
        f = resourceId;
        this.instanceSet = instanceSet;
        this.resourceSet = resourceSet;
    }

    /**
     * Example: "/3544/60/27215" splits into {"", "3544", "60", "27215"} and sets both flags;
     * "/3544/60" leaves the resource unset at 0; "/3544" uses the object-only constructor.
     * Non-numeric parts throw NumberFormatException from the parse calls.
     */
    public static P2MUri fromString(final String uriStr) {
        // Split into components
        if (Objects.requireNonNull(uriStr).isEmpty()) {
            throw new IllegalArgumentException("Invalid uri str=" + uriStr);
        }
        // String.split drops trailing empty strings, so "/3544/60/" parses the same as "/3544/60".
        final String[] split = uriStr.split("/");

        // split will be of the form {[], object, instance, resource}
        if (split.length < 2 || split.length > 4) {
            // Five or more parts fail here, and so does a bare "/", which splits to an empty
            // array.
            throw new IllegalArgumentException("Invalid uri str=" + uriStr + ", with length " + split.length);
        }

        // Split[0] should be empty since it starts with a /
        final int object = Integer.parseInt(split[1]);
        // Specified?
        final boolean instSet;
        final long instance;

        if (split.length > 2) {
            instSet = true;
            instance = Long.parseLong(split[2]);

            // Specified?
            final boolean resSet;
            final int resource;

            if (split.length > 3) {
                resSet = true;
                resource = Integer.parseInt(split[3]);
            } else {
                resSet = false;
                resource = 0;
            }

            return new P2MUri(object, instance, resource, instSet, resSet);
        } else {
            return new P2MUri(object);
        }
    }

    public int getObjectId() {
        return objectId;
    }

    public long getInstanceId() {
        resolveDeferredId();
        return instanceId;
    }

    public int getResourceId() {
        return f;
    }

    public boolean isInstanceSet() {
        return instanceSet;
    }

    public boolean isResourceSet() {
        return resourceSet;
    }

    /**
     * For values built by the public constructors or fromString, this gives "/3544", "/3544/60" or
     * "/3544/60/27215" depending on the flags, and the result parses back to an equal value.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("/");
        builder.append(objectId);

        if (isInstanceSet()) {
            builder.append("/");
            resolveDeferredId();
            builder.append(instanceId);

            if (isResourceSet()) {
                builder.append("/");
                builder.append(f);
            }
        } else if (isResourceSet()) {
            // This shouldn't happen
            builder.append("//");
            builder.append(f);
        }

        return builder.toString();
    }

    /**
     * Ids behind an unset flag are ignored, so new P2MUri(3) equals fromString("/3"); two uris
     * whose resource flags differ are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof P2MUri) {
            final P2MUri other = (P2MUri) obj;
            if (objectId == other.objectId && instanceSet == other.instanceSet) {
                if (instanceSet) {
                    resolveDeferredId();
                    other.resolveDeferredId();

                    if (instanceId != other.instanceId) {
                        return false;
                    }
                }

                return resourceSet == other.resourceSet && (!resourceSet || f == other.f);
            }
        }
        return false;
    }

    /**
     * Unset parts contribute 0, so equal uris hash alike; Long.hashCode folds the 64-bit instance
     * id into an int, giving 60 for instance 60.
     */
    @Override
    public int hashCode() {
        resolveDeferredId();

        final int multiplier = 41;

        int result = 1;
        result = multiplier * result + objectId;
        result = multiplier * result + (instanceSet ? 1 : 0);
        result = multiplier * result + (instanceSet ? ((Long)instanceId).hashCode() : 0);
        result = multiplier * result + (resourceSet ? 1 : 0);
        result = multiplier * result + (resourceSet ? f : 0);

        return result;
    }

    // Copies the deferred value of "d" into "f" via reflection and resets "d"
    private void resolveDeferredId() {
        if (d != Integer.MIN_VALUE) {
            final Class<?> clazz = getClass();
            try {
                final Field newField = clazz.getDeclaredField("d");
                final Field instField = clazz.getDeclaredField("f");

                instField.setAccessible(true);
                instField.setLong(this, d);

                newField.setAccessible(true);
                newField.setInt(this, Integer.MIN_VALUE);
            } catch (Exception e) {
                // Any failure of the reflective lookup or write is logged under the class's simple
                // name and swallowed, so callers go on reading whatever values the fields then
                // hold.
                Logger.e(clazz.getSimpleName(), e);
            }
        }
    }
}
