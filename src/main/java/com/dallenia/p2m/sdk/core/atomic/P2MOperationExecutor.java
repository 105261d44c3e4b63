/*
 * Runs one P2MOperationRequest against a P2MObjects store and wraps the outcome in a
 * P2MOperationResult. The target object is looked up from the URI's object id, and then the
 * request method chooses the store call. For writes and reads, the depth of the URI picks the
 * level of handling: a resource id means resource level, an instance id means instance level, and
 * neither means the whole object. Writes pass along the server id given at construction. Reads
 * copy the returned value into the result slot that matches that level.
 */
package com.dallenia.p2m.sdk.core.atomic;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MObjects;

public final class P2MOperationExecutor {

    private final P2MObjects objects;

    /**
     * Passed to every write so the store knows which server issued it; create, delete and read do
     * not use it.
     */
    private final int serverId;

    public P2MOperationExecutor(final P2MObjects objects, final int serverId) {
        this.objects = objects;
        this.serverId = serverId;
    }

    public P2MOperationResult execute(final P2MOperationRequest request) {
        final P2MUri uri = request.getUri();
        final P2MMethod method = request.getMethod();
        // Looked up once, before branching, and shared by the branches; the DELETE branch hands
        // the store only the URI.
        final IP2MObject object = this.objects.getObject(uri.getObjectId());
        final P2MOperationResult result;
        switch (method) {
            case CREATE: {
                final CreateResult createResult =
                    this.objects.objectCreate(uri, object, request.getInstanceValue());
                // A create reports the location returned by the store instead of the request URI,
                // so callers find the new instance path in the result.
                result = new P2MOperationResult(createResult.getLocation(), createResult.getStatus());
                break;
            }
            case DELETE: {
                final P2MError deleteResult = this.objects.objectDelete(uri);
                result = new P2MOperationResult(uri, deleteResult);
                break;
            }
            case WRITE: {
                final P2MError writeResult;
                // A resource id in the URI means a single-resource write from the request's
                // resource value; otherwise the whole instance is written from its instance value.
                if (uri.isResourceSet()) {
                    // The resource definition comes from the object's resource map, keyed by the
                    // URI's resource id.
                    final P2MObjects.ResourceInfo info = new P2MObjects.ResourceInfo(
                        object,
                        uri.getInstanceId(),
                        object.getResources().get(uri.getResourceId()));
                    writeResult = this.objects.writeResource(info, request.getResourceValue(), serverId);
                } else {
                    final P2MObjects.InstanceInfo info = new P2MObjects.InstanceInfo(object, uri.getInstanceId());
                    writeResult = this.objects.writeInstance(info, request.getInstanceValue(), serverId);
                }
                result = new P2MOperationResult(uri, writeResult);
                break;
            }
            case READ: {
                // Checked from most to least specific: resource, then instance, then whole object.
                // Only the value slot for that depth is set on the result.
                if (uri.isResourceSet()) {
                    final P2MObjects.ResourceInfo info = new P2MObjects.ResourceInfo(
                        object,
                        uri.getInstanceId(),
                        object.getResources().get(uri.getResourceId()));
                    final ReadResult<P2MValue> readResult = this.objects.readResource(info);
                    result = new P2MOperationResult(uri, readResult.getStatus());
                    result.setResourceValue(readResult.getValue());
                } else if (uri.isInstanceSet()) {
                    final P2MObjects.InstanceInfo info = new P2MObjects.InstanceInfo(object, uri.getInstanceId());
                    final ReadResult<P2MObjInstanceValue> readResult = this.objects.readInstance(info);
                    result = new P2MOperationResult(uri, readResult.getStatus());
                    result.setInstanceValue(readResult.getValue());
                } else {
                    final P2MObjects.ObjectInfo info = new P2MObjects.ObjectInfo(object);
                    final ReadResult<P2MObjectValue> readResult = this.objects.readObject(info);
                    result = new P2MOperationResult(uri, readResult.getStatus());
                    result.setObjectValue(readResult.getValue());
                }
                break;
            }
            default:
                // Any method other than CREATE, DELETE, WRITE or READ is rejected instead of
                // producing a result.
                throw new IllegalArgumentException("Unsupported method " + method);
        }
        return result;
    }

}
