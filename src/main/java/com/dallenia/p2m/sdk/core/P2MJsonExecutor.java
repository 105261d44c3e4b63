/*
 * Turns JSON-RPC requests into calls on the shared P2MCore object model and builds one
 * JsonRpcResponse per request. executeJson switches on the request method: READ, WRITE, EXECUTE,
 * CREATE and OBSERVE go through private helpers, and DISCOVER, DELETE, OBSERVE_CANCEL, WRITE_ATTRS
 * and ATOMIC call the core directly. The helpers look up the target with P2MObjects and convert
 * values in either direction with P2MJsonTranscoder, guided by the resource descriptions. ATOMIC
 * batches are first checked in full and converted into P2MOperationRequest lists. Every path ends
 * with a P2MError status on the response builder, and a failure also gets a generic message chosen
 * by the range of its code.
 */
package com.dallenia.p2m.sdk.core;

import android.content.Context;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.DiscoverResult;
import com.dallenia.p2m.core.bean.ObservableResource;
import com.dallenia.p2m.core.bean.ObserveResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.atomic.P2MOperationRequest;
import com.dallenia.p2m.sdk.transport.TransportUtil;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue;
import com.dallenia.p2m.sdk.transport.json.JsonRpcRequest;
import com.dallenia.p2m.sdk.transport.json.JsonRpcResponse;
import com.dallenia.p2m.sdk.transport.json.P2MJsonTranscoder;
import com.dallenia.p2m.sdk.util.option.Option;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The only state is the Context, and P2MCore.instance(context) is fetched again in each method
 * rather than stored.
 */
public final class P2MJsonExecutor {

    private static final String TAG = "P2M_JsonExecutor";

    /**
     * Used both to reach the P2MCore instance and to read the client id that TransportUtil stamps
     * on every response.
     */
    private final Context context;

    public P2MJsonExecutor(Context ctx) {
        this.context = ctx;
    }

    /**
     * Handles requests one by one in list order, so response i always answers request i and the
     * output list has the same size as the input.
     */
    public List<JsonRpcResponse> executeJson(List<JsonRpcRequest> requests) {
        List<JsonRpcResponse> responses = new ArrayList<>(requests.size());
        for (JsonRpcRequest request : requests) {
            responses.add(executeJson(request));
        }
        return responses;
    }

    public JsonRpcResponse executeJson(JsonRpcRequest request) {
        // Starts as 500. Every switch branch and both catch blocks overwrite it, so an unsupported
        // method, which throws, ends up reporting 500.
        P2MError status = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        P2MCore core = P2MCore.instance(context);

        // Request id and client id are set before dispatch, so even a failed request produces a
        // response the caller can match to its request.
        JsonRpcResponse.Builder builder = new JsonRpcResponse.Builder()
                .requestId(request.getRequestId())
                .clientId(TransportUtil.getClientId(context));
        if (request.getUri().nonEmpty()) {
            builder.uri(request.getUri().get());
        }
        // Methods that need a URI, data or token call get() on the Option unconditionally below,
        // inside the try, so the catch blocks handle any failure there.
        final P2MMethod mode = request.getMethod();
        try {
            switch (mode) {
                case DISCOVER:
                    // Resources and instances are copied into the response only on success;
                    // otherwise the response carries only the status.
                    DiscoverResult discoverResult = core.getP2MObjects().objectDiscover(request.getUri().get());
                    status = discoverResult.getStatus();
                    if (status.isSuccess()) {
                        builder.resources(discoverResult.getResources());
                        builder.instances(discoverResult.getInstances());
                    }
                    break;
                case READ:
                    // READ returns the encoded JSON as response data; the encoding depth
                    // (resource, instance or object) follows from how far the URI is set, see
                    // handleRead.
                    ReadResult<AndroidJSONValue> readResult = handleRead(request.getUri().get());
                    status = readResult.getStatus();
                    if (status.isSuccess()) {
                        builder.data(readResult.getValue());
                    }
                    break;
                case WRITE:
                    status = handleWrite(request.getUri().get(), request.getData().get());
                    break;
                case EXECUTE:
                    // EXECUTE is the only method whose payload is optional; an absent payload
                    // becomes a new empty AndroidJSONValue, so handleExecute always has a value to
                    // decode.
                    AndroidJSONValue executeArg = request.getData().nonEmpty() ? request.getData().get() : new AndroidJSONValue();
                    status = handleExecute(request.getUri().get(), executeArg);
                    break;
                case CREATE:
                    CreateResult result = handleCreate(request.getUri().get(), request.getData().get());
                    status = result.getStatus();
                    if (status.isSuccess()) {
                        // On success the response data is the location of the created instance,
                        // turned into a JSON string with Objects.toString.
                        AndroidJSONValue data = new AndroidJSONValue(Objects.toString(result.getLocation()));
                        builder.data(data);
                    }
                    break;
                case DELETE:
                    status = core.getP2MObjects().objectDelete(request.getUri().get());
                    break;
                case OBSERVE:
                    // Reuses the readResult variable declared in the READ case, since switch cases
                    // share one scope. Only the initial read value goes into the response; the
                    // ObservableResource in the ObserveResult is not copied to it.
                    ObserveResult<AndroidJSONValue> tmpResult = handleObserve(request.getUri().get(), request.getToken().get());
                    readResult = tmpResult.getReadResult();
                    status = readResult.getStatus();
                    if (status.isSuccess()) {
                        builder.data(readResult.getValue());
                    }
                    break;
                case OBSERVE_CANCEL:
                    // Unlike OBSERVE, the token is passed on as an Option and not unwrapped, so
                    // cancelling works with or without a token at this level.
                    status = core.getP2MObjects().cancelObserveByUri(request.getUri().get(), 0, request.getToken());
                    break;
                case WRITE_ATTRS:
                    // An absent min or max is passed to the core as null.
                    status = core.handleWriteAttributesRequest(request.getUri().get(),
                            request.getMin().getOrElse(null),
                            request.getMax().getOrElse(null),
                            0);
                    break;
                case ATOMIC:
                    // The whole batch is validated before anything runs. One invalid entry makes
                    // the status 400, and in that case objectAtomic is never called.
                    ReadResult<List<P2MOperationRequest>> atomicRead = validateAtomicRequests(request.getAtomicRequests().get(), core);
                    if (atomicRead.getStatus().isSuccess()) {
                        status = core.getP2MObjects().objectAtomic(atomicRead.getValue(), 0);
                    } else {
                        status = atomicRead.getStatus();
                    }
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } catch (final IllegalArgumentException e) {
            status = P2MError.P2M_402_BAD_OPTION;
            Logger.e(TAG, e);
        } catch (final Exception e) {
            status = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
            Logger.e(TAG, e);
        }

        builder.status(status);
        // Codes are checked from high to low. For example, 503 gets the client message and 404
        // gets the server message, and an unsuccessful code below 400 gets plain "Error".
        if (!status.isSuccess()) {
            if (status.getCode() >= 500) {
                builder.errorMessage("Error on P2M Client");
            } else if (status.getCode() >= 400) {
                builder.errorMessage("Error by P2M Server");
            } else {
                builder.errorMessage("Error");
            }
            if (request.getUri().nonEmpty()) builder.uri(request.getUri().get());
        }
        return builder.build();
    }//executeJson

    /**
     * Converts each sub-request into a P2MOperationRequest. The first failing check returns 400
     * with no value, and a null or empty list is rejected the same way. On success the status is
     * 205 and the list keeps the input order.
     */
    private static ReadResult<List<P2MOperationRequest>> validateAtomicRequests(List<JsonRpcRequest> requests, P2MCore core) {
        ReadResult<List<P2MOperationRequest>> errorResult = new ReadResult<>(P2MError.P2M_400_BAD_REQUEST);
        if (requests == null || requests.isEmpty()) return errorResult;

        // Only these three methods may take part in an atomic batch; READ, EXECUTE, OBSERVE and
        // the rest are rejected.
        List<P2MMethod> allowedMethods = Arrays.asList(P2MMethod.CREATE, P2MMethod.WRITE, P2MMethod.DELETE);

        List<P2MOperationRequest> outList = new ArrayList<>(requests.size());
        P2MOperationRequest outRequest;
        for (JsonRpcRequest request : requests) {
            P2MMethod method = request.getMethod();
            P2MUri uri = request.getUri().get();
            Option<AndroidJSONValue> data = request.getData();
            outRequest = new P2MOperationRequest(uri, method);

            if (!allowedMethods.contains(method)) {
                Logger.w(TAG, "Unsupported atomic method " + method);
                return errorResult;
            }

            // Together with the next check, this means CREATE and WRITE need a payload and DELETE
            // must have none.
            if (data.isEmpty() && method != P2MMethod.DELETE) {
                Logger.w(TAG, "Missing data for atomic method " + method + ", URI: " + uri);
                return errorResult;
            }

            if (data.nonEmpty() && method == P2MMethod.DELETE) {
                Logger.w(TAG, "Delete does not support data. URI: " + uri);
                return errorResult;
            }

            // A URI that reaches resource level may only be written; creating or deleting a single
            // resource is refused.
            if (uri.isResourceSet() && method != P2MMethod.WRITE) {
                Logger.w(TAG, "Resource could not be created or deleted. URI: " + uri + ", requested method: " + method);
                return errorResult;
            }

            // Only CREATE may address an object without an instance id. WRITE and DELETE need the
            // instance id.
            if (!uri.isInstanceSet() && method != P2MMethod.CREATE) {
                Logger.w(TAG, "Missing instance ID for method " + method + ", URI: " + uri);
                return errorResult;
            }

            // Only the object type is checked against the core; whether the addressed instance
            // exists is not checked here.
            IP2MObject obj = core.getObjectById(uri.getObjectId());
            if (obj == null) {
                Logger.w(TAG, "Unknown object " + uri.getObjectId());
                return errorResult;
            }

            Map<Integer, IP2MResource> resources = obj.getResources();

            // Single-resource WRITE: the resource must exist on the object, its description must
            // allow atomic use, and the payload must decode to a non-null value.
            if (uri.isResourceSet()) {//write of single resource
                IP2MResource res = resources.get(uri.getResourceId());

                if (res == null) {
                    Logger.w(TAG, "Unknown resource at URI " + uri);
                    return errorResult;
                }

                IP2MResourceDesc desc = res.getDesc();
                if (!desc.supportsAtomic()) {
                    Logger.w(TAG, "Resource " + uri.getResourceId() + " not found in object " + uri.getObjectId());
                    return errorResult;
                }

                P2MValue value = P2MJsonTranscoder.decodeResource(desc, data.get());
                if (value == null) {
                    Logger.w(TAG, "Could not decode resource value at URI: " + uri);
                    return errorResult;
                }
                outRequest.setResourceValue(value);
            } else {//create/write/delete of instance
                // DELETE needs no value. CREATE and WRITE decode the whole payload against the
                // object's resource descriptions, reject an empty result, and require every
                // decoded resource id to exist and support atomic operations.
                if (method != P2MMethod.DELETE) {
                    P2MObjInstanceValue instData = P2MJsonTranscoder.decodeInstance(
                            P2MObjects.extractDescriptions(resources),
                            request.getData().get());
                    if (instData.resources.isEmpty()) {
                        Logger.w(TAG, "Data empty in atomic request. Method: " + method + ", URI: " + uri);
                        return errorResult;
                    }

                    IP2MResource tmpRes;
                    for (Integer resId : instData.resources.keySet()) {
                        tmpRes = resources.get(resId);
                        if (tmpRes == null) {
                            Logger.w(TAG, "Resource " + resId + " not found in object " + uri.getObjectId());
                            return errorResult;
                        }//if null

                        final IP2MResourceDesc desc = tmpRes.getDesc();

                        if (!desc.supportsAtomic()) {
                            Logger.w(TAG, "Resource at URI " + uri + " does not support atomic operation");
                            return errorResult;
                        }
                    }//for
                    outRequest.setInstanceValue(instData);
                }//method != delete
            }//else

            outList.add(outRequest);
        }//for
        return new ReadResult<>(P2MError.P2M_205_CONTENT, outList);
    }//validateAtomicRequests

    /**
     * Writes either one resource or a whole instance, depending on how far the URI is set. An
     * object-level URI gives 400, and a failed lookup returns the lookup status unchanged.
     */
    private P2MError handleWrite(P2MUri uri, AndroidJSONValue data) {
        Logger.d(TAG, "handleWriteRequest " + uri);

        P2MError status;
        P2MCore core = P2MCore.instance(context);
        try {
            if (uri.isResourceSet()) {
                ReadResult<P2MObjects.ResourceInfo> readResult = core.getP2MObjects()
                        .findResource(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId());
                if (!readResult.getStatus().isSuccess()) {
                    return readResult.getStatus();
                }
                P2MObjects.ResourceInfo resourceInfo = readResult.getValue();
                // The JSON is decoded with the resource's own description, so how the payload is
                // read depends on the declared type of that resource.
                P2MValue val = P2MJsonTranscoder.decodeResource(resourceInfo.res.getDesc(), data);
                status = core.getP2MObjects().writeResource(resourceInfo, val, 0);
            } else if (uri.isInstanceSet()) {
                ReadResult<P2MObjects.InstanceInfo> readResult = core.getP2MObjects()
                        .findInstance(uri.getObjectId(), uri.getInstanceId());
                if (!readResult.getStatus().isSuccess()) {
                    return readResult.getStatus();
                }
                P2MObjects.InstanceInfo instanceInfo = readResult.getValue();
                P2MObjInstanceValue val =
                        P2MJsonTranscoder.decodeInstance(
                                P2MObjects.extractDescriptions(instanceInfo.obj.getResources()), data);
                status = core.getP2MObjects().writeInstance(instanceInfo, val, 0);
            } else {
                status = P2MError.P2M_400_BAD_REQUEST;
            }
        } catch (final IllegalArgumentException e) {
            Logger.e(TAG, e);
            status = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }
        return status;
    }

    /**
     * Looks up the resource from the object, instance and resource ids of the URI and returns the
     * lookup status if that fails. The payload is decoded as that resource's argument value and
     * passed to core.executeUri. Exceptions are not caught here, so they reach executeJson.
     */
    private P2MError handleExecute(P2MUri uri, AndroidJSONValue data) {
        Logger.d(TAG, "handleExecuteRequest " + uri);
        P2MCore core = P2MCore.instance(context);
        ReadResult<P2MObjects.ResourceInfo> readResult = core.getP2MObjects()
                .findResource(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId());
        if (!readResult.getStatus().isSuccess()) {
            return readResult.getStatus();
        }
        P2MValue args = P2MJsonTranscoder.decodeResource(readResult.getValue().res.getDesc(), data);
        return core.executeUri(uri, args);
    }

    /**
     * Checks the payload before creating: a resource URI gives 405, an unknown object 404, a
     * decoded resource id missing from the object 402, and a resource that is not writable or has
     * type NONE 405. The first entry that fails decides the status. An empty payload passes every
     * check and reaches objectCreate.
     */
    private CreateResult handleCreate(P2MUri uri, AndroidJSONValue data) {
        Logger.d(TAG, "handleCreateRequest " + uri);
        CreateResult status;
        if (uri.isResourceSet()) {
            // Resources should NOT be created
            Logger.w(TAG, "objectCreate() Resources could not be created!");
            status = new CreateResult(P2MError.P2M_405_METHOD_NOT_ALLOWED);
        } else {
            final P2MCore core = P2MCore.instance(context);

            IP2MObject obj = core.getObjectById(uri.getObjectId());
            if (obj == null) {
                Logger.w(TAG, "objectCreate() Object not found. Uri: " + uri);
                status = new CreateResult(P2MError.P2M_404_NOT_FOUND);
            } else {
                Map<Integer, IP2MResource> resources = obj.getResources();
                P2MObjInstanceValue instance = P2MJsonTranscoder.decodeInstance(
                        P2MObjects.extractDescriptions(resources), data);
                for (Map.Entry<Integer, P2MValue> entry : instance.resources.entrySet()) {
                    if (!resources.containsKey(entry.getKey())) {
                        Logger.w(TAG, "objectCreate() Resource not found. Uri: " +
                                "/" + uri.getObjectId() + "//" + entry.getKey());
                        status = new CreateResult(P2MError.P2M_402_BAD_OPTION);
                        return status;
                    }
                    IP2MResource res = resources.get(entry.getKey());
                    IP2MResourceDesc desc = res.getDesc();
                    if (!desc.isWritable() || desc.getType() == P2MType.NONE) {
                        Logger.w(TAG, "objectCreate() Resource not writable or type NONE. Uri: " +
                                "/" + uri.getObjectId() + "//" + entry.getKey());
                        status = new CreateResult(P2MError.P2M_405_METHOD_NOT_ALLOWED);
                        return status;
                    }
                    // Reached only for entries that passed both checks, so the debug log lists
                    // exactly the values that will be created.
                    Logger.d(TAG, desc.getId() + " (" + desc.getName() + "): " + entry.getValue().toString());
                }
                status = core.getP2MObjects().objectCreate(uri, obj, instance);
            }
        }
        return status;
    }

    /**
     * Reads at the depth the URI sets: a single resource, one instance, or the whole object. Each
     * level does a find, then a read, then an encode, and returns the first failing status with no
     * value. On success the status comes from the read step.
     */
    private ReadResult<AndroidJSONValue> handleRead(P2MUri uri) {
        Logger.d(TAG, "handleReadRequest " + uri);

        ReadResult<AndroidJSONValue> result;
        final P2MCore core = P2MCore.instance(context);
        try {
            if (uri.isResourceSet()) {
                ReadResult<P2MObjects.ResourceInfo> readResult = core.getP2MObjects()
                        .findResource(uri.getObjectId(), uri.getInstanceId(), uri.getResourceId());
                if (!readResult.getStatus().isSuccess()) {
                    result = new ReadResult<>(readResult.getStatus());
                } else {
                    P2MObjects.ResourceInfo resourceInfo = readResult.getValue();
                    ReadResult<P2MValue> val = core.getP2MObjects().readResource(resourceInfo);
                    if (!val.getStatus().isSuccess()) {
                        result = new ReadResult<>(val.getStatus());
                    } else {
                        AndroidJSONValue data = P2MJsonTranscoder.encodeResource(
                                resourceInfo.res.getDesc(),
                                val.getValue());
                        result = new ReadResult<>(val.getStatus(), data);
                    }
                }
            } else if (uri.isInstanceSet()) {
                ReadResult<P2MObjects.InstanceInfo> readResult = core.getP2MObjects()
                        .findInstance(uri.getObjectId(), uri.getInstanceId());
                if (!readResult.getStatus().isSuccess()) {
                    result = new ReadResult<>(readResult.getStatus());
                } else {
                    P2MObjects.InstanceInfo instInfo = readResult.getValue();
                    ReadResult<P2MObjInstanceValue> data = core.getP2MObjects().readInstance(instInfo);
                    if (!data.getStatus().isSuccess()) {
                        result = new ReadResult<>(data.getStatus());
                    } else {
                        AndroidJSONValue encodedData =
                                P2MJsonTranscoder.encodeInstance(
                                        P2MObjects.extractDescriptions(instInfo.obj.getResources()),
                                        data.getValue());
                        result = new ReadResult<>(data.getStatus(), encodedData);
                    }
                }
            } else {
                ReadResult<P2MObjects.ObjectInfo> readResult = core.getP2MObjects().findObject(uri.getObjectId());
                if (!readResult.getStatus().isSuccess()) {
                    result = new ReadResult<>(readResult.getStatus());
                } else {
                    P2MObjects.ObjectInfo objInfo = readResult.getValue();
                    ReadResult<P2MObjectValue> data = core.getP2MObjects().readObject(objInfo);
                    if (!data.getStatus().isSuccess()) {
                        result = new ReadResult<>(data.getStatus());
                    } else {
                        AndroidJSONValue encodedData =
                                P2MJsonTranscoder.encodeObject(P2MObjects.extractDescriptions(objInfo.obj.getResources()),
                                        data.getValue());
                        result = new ReadResult<>(data.getStatus(), encodedData);
                    }
                }
            }
        } catch (final IllegalArgumentException e) {
            Logger.e(TAG, e);
            result = new ReadResult<>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        }
        return result;
    }

    /**
     * The observation is registered only after a successful read, so a failed read never leaves an
     * observer behind. When addObserve fails, its status is returned and the read value is
     * dropped.
     */
    private ObserveResult<AndroidJSONValue> handleObserve(P2MUri uri, String token) {
        ReadResult<AndroidJSONValue> readResult = handleRead(uri);
        ObserveResult<AndroidJSONValue> result;
        if (!readResult.getStatus().isSuccess()) {
            result = new ObserveResult<>(readResult.getStatus());
        } else {
            final P2MCore core = P2MCore.instance(context);
            ReadResult<ObservableResource> observeResult = core.getP2MObjects().addObserve(0, uri, token);
            if (!observeResult.getStatus().isSuccess()) {
                result = new ObserveResult<>(observeResult.getStatus());
            } else {
                result = new ObserveResult<>(readResult, observeResult.getValue());
            }
        }
        return result;
    }
}
