/*
 * Converts between JSON-RPC 2.0 text and the SDK's request, response, register and bootstrap
 * objects, using Android's org.json classes. Incoming text goes through parseRequest,
 * parseRequests or the bootstrap and register response parsers. Each of these checks the version
 * and hands every command object to toRequest, which also splits ATOMIC batches through
 * parseAtomicRequests. Outgoing objects go the other way through requestToJson, responseToJson and
 * the stringify overloads, with objectsToJson, resourcesToJson and instancesToJson building the
 * nested arrays. Both directions share the field names in JsonKeys, so changing a key there
 * changes both what is read and what is written.
 */
package com.dallenia.p2m.sdk.transport.json;

import android.webkit.URLUtil;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MMethod;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MObjects;
import com.dallenia.p2m.sdk.util.option.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRpcParser
{
    /**
     * Every outgoing message carries this value in its jsonrpc field, and checkVersion rejects any
     * incoming message whose value differs, so changing it affects both directions at once.
     */
    private static final String JSONRPC_VERSION = "2.0";

    // starts with any number of whitespaces, then a square bracket, 
    // a group of any characters (incl. whitespaces), a square bracket, 
    // and finishes with any number of whitespaces
    // Pattern.DOTALL is used, so that . also matches line terminators
    private final Pattern ARRAY_PATTERN = Pattern.compile("^\\s*\\[.*\\]\\s*", Pattern.DOTALL);

    /**
     * Only checks that the text, ignoring surrounding whitespace, starts with [ and ends with ];
     * matches() requires the whole string to fit. The contents are not validated, so "  [1, 2]\n"
     * and "[}" both return true while "{...}" returns false. Whether the array is well formed is
     * only found out later, by parseRequests.
     */
    public boolean isJsonArray(String rawJson)
    {
        return ARRAY_PATTERN.matcher(rawJson).matches();
    }

    /**
     * Parses json array of requests
     * 
     * @param rawJsonArr
     *            string representation of the json array to parse
     * 
     * @return a list of parsed requests
     * 
     * @throws MalformedJsonException
     *             if the json is malformed
     */
    public List<JsonRpcRequest> parseRequests(String rawJsonArr)
    {
        List<JsonRpcRequest> parsedRequests = new ArrayList<JsonRpcRequest>();

        try {
            // An empty array "[]" gives an empty list. An element that is not an object makes
            // getJSONObject throw, and the whole batch fails.
            JSONArray jsonArray = new JSONArray(rawJsonArr);
            // Requests are added in array order, so a list index matches the position in the
            // batch. A failure from getJSONObject here or from toRequest ends the loop, and
            // nothing is returned, not even a partial list.
            for (int i = 0, length = jsonArray.length(); i < length; ++i) {
                // Pass the JSONObject to the parser
                parsedRequests.add(toRequest(jsonArray.getJSONObject(i)));
            }
        }
        catch (JSONException e) {
            // Checked org.json failures become the runtime MalformedJsonException, so callers need
            // no throws clause.
            throw new MalformedJsonException(e);
        }

        return parsedRequests;
    }

    /**
     * Parses json string
     * 
     * @param rawJson
     *            string representation of the json to parse
     * 
     * @return parsed request
     * 
     * @throws MalformedJsonException
     *             if the json is malformed
     */
    public JsonRpcRequest parseRequest(String rawJson)
    {
        try {
            // A syntax error in rawJson is wrapped by this catch. A missing or invalid field
            // inside the request has already been wrapped by toRequest. Both reach the caller as
            // MalformedJsonException.
            return toRequest(new JSONObject(rawJson));
        }
        catch (JSONException e) {
            throw new MalformedJsonException(e);
        }
    }

    /**
     * Parses the bootstrap json
     * 
     * @param rawBootstrapJsonResponse
     *            string representation of the bootstrap json to parse
     * 
     * @return parsed bootstrap response
     * 
     * @throws android.util.MalformedJsonException
     *             if the json is malformed
     */
    public BootstrapResponse parseBootstrapResponse(String rawBootstrapJsonResponse)
            throws android.util.MalformedJsonException
    {
        BootstrapResponse response = new BootstrapResponse();

        try {
            // Expects an envelope with jsonrpc "2.0", a string id, and a result object holding a
            // status string and a commands array. Each command is read with toRequest, the same
            // way as a standalone request.
            JSONObject bootstrapResponse = new JSONObject(rawBootstrapJsonResponse);
            checkVersion(bootstrapResponse);

            final String requestId = bootstrapResponse.getString(JsonKeys.ID);
            response.setId(requestId);

            JSONObject result = bootstrapResponse.getJSONObject(JsonKeys.RESULT);

            String status = result.getString(JsonKeys.STATUS);
            response.setStatusAsString(status);

            // commands is required even when there is nothing to run; an empty array gives a
            // response with no commands.
            JSONArray commands = result.getJSONArray(JsonKeys.COMMANDS);
            for (int i = 0; i < commands.length(); i++) {
                JSONObject commandJsonObj = commands.getJSONObject(i);
                JsonRpcRequest command = toRequest(commandJsonObj);
                response.addCommand(command);
            }
        }
        catch (JSONException e) {
            // Only org.json errors reach this catch and become the checked Android exception. A
            // bad command has already been wrapped by toRequest as the runtime
            // MalformedJsonException and passes through unchanged, so callers can see either type.
            throw new android.util.MalformedJsonException(e.getMessage());
        }

        return response;
    }

    /**
     * Builds one JsonRpcRequest from a request object. jsonrpc, id, method and params are
     * required. Inside params, uri, data, pmin, pmax, clientId and token are each optional and are
     * copied only when present. Every exception it catches is rethrown as the runtime
     * MalformedJsonException, so a caller's own catch for JSONException does not see failures
     * raised in here.
     */
    private static JsonRpcRequest toRequest(JSONObject request)
    {
        final JsonRpcRequest.Builder requestBuilder = new JsonRpcRequest.Builder();

        try {
            checkVersion(request);

            // A missing id fails here, before method or params are looked at.
            final String requestId = request.getString(JsonKeys.ID);
            requestBuilder.requestId(requestId);

            // The method text must map to a P2MMethod. A lookup failure that surfaces as
            // IllegalArgumentException or EnumConstantNotPresentException is caught below and
            // rewrapped.
            final P2MMethod method = P2MMethod.fromString(request.getString(JsonKeys.METHOD));
            requestBuilder.method(method);

            // set operations from "params" field
            JSONObject parameters = request.getJSONObject(JsonKeys.PARAMS);

            // params must exist even when it is empty, because getJSONObject above fails
            // otherwise. Each optional key below is read only when has() finds it, so an absent
            // key leaves that builder field unset.
            if (parameters.has(JsonKeys.URI)) {
                final P2MUri uri = P2MUri.fromString(parameters.getString(JsonKeys.URI));
                requestBuilder.uri(uri);
            }

            if (parameters.has(JsonKeys.DATA)) {
                // data may be any JSON value, such as an object, array, string or number, and it
                // is kept raw in AndroidJSONValue.
                Object rawData = parameters.get(JsonKeys.DATA);
                final AndroidJSONValue data = AndroidJSONValue.fromObject(rawData);
                requestBuilder.data(data);

                // For ATOMIC the same data is also read as an array of sub-requests, and both the
                // raw data and the split list are stored. An ATOMIC request without data gets no
                // atomicRequests.
                if (method == P2MMethod.ATOMIC) {
                    final List<JsonRpcRequest> atomicRequests = parseAtomicRequests(requestId, data);
                    requestBuilder.atomicRequests(atomicRequests);
                }
            }

            if (parameters.has(JsonKeys.PMIN)) {
                // getInt fails if pmin cannot be read as a number, and that rejects the whole
                // request. pmax below works the same way.
                final int min = parameters.getInt(JsonKeys.PMIN);
                requestBuilder.min(min);
            }

            if (parameters.has(JsonKeys.PMAX)) {
                final int max = parameters.getInt(JsonKeys.PMAX);
                requestBuilder.max(max);
            }

            if (parameters.has(JsonKeys.CLIENT_ID)) {
                final String clientId = parameters.getString(JsonKeys.CLIENT_ID);
                requestBuilder.clientId(clientId);
            }

            if (parameters.has(JsonKeys.TOKEN)) {
                final String token = parameters.getString(JsonKeys.TOKEN);
                requestBuilder.token(token);
            }

            // build() requires id and method, and both have always been set by this point.
            return requestBuilder.build();
        }
        catch (JSONException | IllegalArgumentException | EnumConstantNotPresentException e) {
            // Each of the three caught types, if raised while reading, ends up as the same
            // MalformedJsonException with the original as its cause.
            throw new MalformedJsonException(e);
        }
    }

    /**
     * Each array element must be an object with a method and a uri. data is optional, and pmin,
     * pmax, clientId and token are not read for sub-requests. Every sub-request reuses the
     * parent's requestId, so an array of two objects yields two requests with the same id.
     * Exceptions are left for toRequest's catch to wrap.
     */
    private static List<JsonRpcRequest> parseAtomicRequests(String requestId, AndroidJSONValue data) throws JSONException
    {
        final JSONArray array = data.asJSONArray();
        final int size = array.length();
        final List<JsonRpcRequest> requests = new ArrayList<JsonRpcRequest>(size);

        for (int i = 0; i < size; ++i) {
            final JSONObject json = array.getJSONObject(i);

            final P2MMethod method = P2MMethod.fromString(json.getString(JsonKeys.METHOD));
            final P2MUri uri = P2MUri.fromString(json.getString(JsonKeys.URI));
            final JsonRpcRequest.Builder reqBuilder = new JsonRpcRequest.Builder().requestId(requestId).method(method).uri(uri);
            if (json.has(JsonKeys.DATA)) {
                reqBuilder.data(AndroidJSONValue.fromObject(json.get(JsonKeys.DATA)));
            }
            requests.add(reqBuilder.build());
        }

        return requests;
    }

    /**
     * Reads the register reply using the same envelope as the bootstrap reply: version, id,
     * result.status and result.commands. Unlike parseBootstrapResponse, it reports every failure
     * as the runtime MalformedJsonException.
     */
    public RegisterResponse parseRegisterResponse(String rawJson)
    {
        RegisterResponse parsedResponse = new RegisterResponse();

        try {
            JSONObject registerResponse = new JSONObject(rawJson);
            checkVersion(registerResponse);

            parsedResponse.setId(registerResponse.getString(JsonKeys.ID));

            JSONObject result = registerResponse.getJSONObject(JsonKeys.RESULT);
            parsedResponse.setStatusAsString(result.getString(JsonKeys.STATUS));

            JSONArray commands = result.getJSONArray(JsonKeys.COMMANDS);
            for (int i = 0; i < commands.length(); i++) {
                JSONObject commandJsonObj = commands.getJSONObject(i);
                JsonRpcRequest command = toRequest(commandJsonObj);
                parsedResponse.addCommand(command);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException is included so that any such failure raised while filling
            // the response is reported the same way as a JSON error.
            throw new MalformedJsonException(e);
        }

        return parsedResponse;
    }

    public String stringify(JsonRpcRequest notification)
    {
        try {
            // requestToJson throws the checked JSONException, and here it becomes the runtime
            // MalformedJsonException.
            return requestToJson(notification).toString();
        }
        catch (JSONException e) {
            throw new MalformedJsonException(e);
        }
    }

    /**
     * Writes a batch with one element per response, in list order; an empty list gives "[]".
     * responseToJson already wraps its own errors, so no catch is needed here.
     */
    public String stringify(List<JsonRpcResponse> responses)
    {
        final JSONArray array = new JSONArray();
        for (JsonRpcResponse response : responses) {
            array.put(responseToJson(response));
        }
        return array.toString();
    }

    public String stringify(JsonRpcResponse response)
    {
        return responseToJson(response).toString();
    }

    /**
     * Builds the envelope with jsonrpc and id, then adds exactly one of error or result, chosen by
     * isErrorResponse.
     */
    private static JSONObject responseToJson(JsonRpcResponse response)
    {
        JSONObject rootJson = new JSONObject();

        try {
            rootJson.
                put(JsonKeys.JSONRPC, JSONRPC_VERSION).
                put(JsonKeys.ID, response.getRequestId());

            // The error branch can call get() on status and errorMessage without checking, because
            // the JsonRpcResponse constructor requires both whenever the response is an error.
            if (response.isErrorResponse()) {
                // Error response
                JSONObject errorJson = new JSONObject();
                errorJson.
                    put(JsonKeys.CLIENT_ID, response.getClientId()).
                    put(JsonKeys.CODE, response.getStatus().get().getCode()).
                    put(JsonKeys.MESSAGE, response.getErrorMessage().get());
                if (response.getUri().nonEmpty()) {
                    errorJson.put(JsonKeys.URI, response.getUri().get());
                }
                rootJson.put(JsonKeys.ERROR, errorJson);
            }
            else {
                // Success response
                JSONObject result = new JSONObject().
                    put(JsonKeys.CLIENT_ID, response.getClientId());

                if (response.getUri().nonEmpty()) {
                   result.put(JsonKeys.URI, response.getUri().get().toString());
                }

                Option<P2MError> status = response.getStatus();
                if (status.nonEmpty()) {
                    // In a success, status is optional; when present it is written as getCode(),
                    // the same form the error branch uses for code.
                    result.put(JsonKeys.STATUS, status.get().getCode());
                }

                Option<AndroidJSONValue> data = response.getData();
                if (data.nonEmpty()) {
                    result.put(JsonKeys.DATA, data.get().getRaw());
                }

                Option<Integer> counter = response.getCounter();
                if (counter.nonEmpty()) {
                    result.put(JsonKeys.COUNTER, counter.get());
                }

                Option<String> token = response.getToken();
                if (token.nonEmpty()) {
                    result.put(JsonKeys.TOKEN, token.get());
                }

                Option<Set<IP2MObject>> objects = response.getObjects();
                if (objects.nonEmpty()) {
                    // Objects in a response carry their resources, unlike objects in a register
                    // request.
                    result.put(JsonKeys.OBJECTS, objectsToJson(objects.get(), true));
                }

                Option<Map<Integer,IP2MResourceDesc>> resources = response.getResources();
                if (resources.nonEmpty()) {
                    result.put(JsonKeys.RESOURCES, resourcesToJson(resources.get()));
                }

                Option<Set<Long>> instances = response.getInstances();
                if (instances.nonEmpty()) {
                    result.put(JsonKeys.INSTANCES, instancesToJson(instances.get()));
                }

                rootJson.put(JsonKeys.RESULT, result);
            }
        }
        catch (JSONException e) {
            throw new MalformedJsonException(e);
        }
        return rootJson;
    }

    /**
     * Public and static, so other code can embed a request's JSON directly; unlike stringify, it
     * passes the checked JSONException to the caller. params is always written, even when empty,
     * which matches toRequest treating params as required.
     */
    public static JSONObject requestToJson(JsonRpcRequest request) throws JSONException
    {
        JSONObject rootJson = new JSONObject();
        JSONObject params = new JSONObject();

        if (request.getUri().nonEmpty()) {
            params.put(JsonKeys.URI, request.getUri().get());
        }
        if (request.getData().nonEmpty()) {
            params.put(JsonKeys.DATA, request.getData().get().getRaw());
        }
        if (request.getMin().nonEmpty()) {
            params.put(JsonKeys.PMIN, request.getMin().get());
        }
        if (request.getMax().nonEmpty()) {
            params.put(JsonKeys.PMAX, request.getMax().get());
        }
        if (request.getClientId().nonEmpty()) {
            params.put(JsonKeys.CLIENT_ID, request.getClientId().get());
        }
        if (request.getToken().nonEmpty()) {
            params.put(JsonKeys.TOKEN, request.getToken().get());
        }

        // The envelope is filled after params is complete. Atomic sub-requests are not written
        // separately; they appear only through data.
        rootJson.
            put(JsonKeys.JSONRPC, JSONRPC_VERSION).
            put(JsonKeys.ID, request.getRequestId()).
            put(JsonKeys.METHOD, request.getMethod().getValue()).
            put(JsonKeys.PARAMS, params);

        return rootJson;
    }

    /**
     * All six params fields are written without presence checks, which relies on RegisterRequest
     * requiring every field. Objects are listed with id, name and instances but without resources,
     * because withResources is false.
     */
    public String stringify(RegisterRequest registerRequest)
    {
        JSONObject rootJson = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            params.put(JsonKeys.CLIENT_ID, registerRequest.getClientId()).
                put(JsonKeys.NAME, registerRequest.getName()).
                put(JsonKeys.MANUFACTURER, registerRequest.getManufacturer()).
                put(JsonKeys.MODEL_NUMBER, registerRequest.getModelNumber()).
                put(JsonKeys.SERIAL_NUMBER, registerRequest.getSerialNumber()).
                put(JsonKeys.OBJECTS, objectsToJson(registerRequest.getObjects(), false));

            rootJson.
                put(JsonKeys.JSONRPC, JSONRPC_VERSION).
                put(JsonKeys.ID, registerRequest.getRequestId()).
                put(JsonKeys.METHOD, P2MMethod.REGISTER.getValue()).
                put(JsonKeys.PARAMS, params);
        }
        catch (JSONException e) {
            throw new MalformedJsonException(e);
        }

        return rootJson.toString();
    }

    /**
     * Bootstrap sends only the clientId in params. JSON errors become the checked Android
     * MalformedJsonException, which matches parseBootstrapResponse rather than the runtime type
     * used by the other stringify overloads.
     */
    public String stringify(BootstrapRequest bootstrapRequest) throws android.util.MalformedJsonException
    {
        JSONObject rootJson = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            params.put(JsonKeys.CLIENT_ID, bootstrapRequest.getClientId());
            rootJson.
                put(JsonKeys.JSONRPC, JSONRPC_VERSION).
                put(JsonKeys.ID, bootstrapRequest.getRequestId()).
                put(JsonKeys.METHOD, P2MMethod.BOOTSTRAP.getValue()).
                put(JsonKeys.PARAMS, params);
        }
        catch (JSONException e) {
            throw new android.util.MalformedJsonException("The bootstrap Json was malformed: " + e.getMessage());
        }

        return rootJson.toString();
    }

    /**
     * Null entries are skipped, so a collection holding 1, null and 3 becomes [1,3]. Order follows
     * the collection's iteration order, and an empty collection gives [].
     */
    private static JSONArray instancesToJson(Collection<Long> instances)
    {
        JSONArray instancesJsonArray = new JSONArray();

        for (Long instance : instances) {
            if (instance != null) {
                instancesJsonArray.put(instance);
            }
        }

        return instancesJsonArray;
    }

    /**
     * Each object becomes {id, name, instances}, where instances are taken from its operations.
     * When withResources is true, resources is added as well: P2MObjects.extractDescriptions turns
     * the object's resources into the map type that resourcesToJson takes.
     */
    private static JSONArray objectsToJson(Set<IP2MObject> objects, boolean withResources) throws JSONException
    {
        JSONArray objectsJsonArray = new JSONArray();

        for (IP2MObject object : objects) {
            JSONObject objectJsonObject = new JSONObject();

            JSONArray instancesJsonArray = instancesToJson(object.getOperations().getInstances());

            objectJsonObject.
                put(JsonKeys.ID, object.getId()).
                put(JsonKeys.NAME, object.getName()).
                put(JsonKeys.INSTANCES, instancesJsonArray);

            if (withResources) {
                objectJsonObject.put(JsonKeys.RESOURCES, resourcesToJson(P2MObjects.extractDescriptions(object.getResources())));
            }

            objectsJsonArray.put(objectJsonObject);
        }

        return objectsJsonArray;
    }

    /**
     * Only the map values are written and the keys are ignored, since each entry carries its own
     * id. type is sent as the enum ordinal, so reordering that enum's constants changes the
     * numbers on the wire. An empty map gives [].
     */
    private static JSONArray resourcesToJson(Map<Integer,IP2MResourceDesc> resources) throws JSONException
    {
        JSONArray resourcesJsonArray = new JSONArray();

        for (IP2MResourceDesc resource : resources.values()) {
            JSONObject resourceJsonObject = new JSONObject();

            resourceJsonObject.
                put(JsonKeys.ID, resource.getId()).
                put(JsonKeys.NAME, resource.getName()).
                put(JsonKeys.TYPE, resource.getType().ordinal()).
                put(JsonKeys.MULTI, resource.isMulti()).
                put(JsonKeys.SUPPORTED_OPERATIONS, operationsToString(resource)).
                put(JsonKeys.SUPPORTS_ATOMIC, resource.supportsAtomic());

            resourcesJsonArray.put(resourceJsonObject);
        }

        return resourcesJsonArray;
    }

    /**
     * Joins one flag letter per supported operation in the fixed order R, W, E. A readable and
     * executable resource gives "RE", all three give "RWE", and none gives the empty string.
     */
    private static String operationsToString(IP2MResourceDesc resource)
    {
        StringBuilder builder = new StringBuilder("");
        if (resource.isReadable()) {
            builder.append(OperationFlags.READABLE);
        }
        if (resource.isWritable()) {
            builder.append(OperationFlags.WRITABLE);
        }
        if (resource.isExecutable()) {
            builder.append(OperationFlags.EXECUTABLE);
        }
        return builder.toString();
    }

    /**
     * A missing jsonrpc field fails inside getString, and any other value fails on the check
     * below. Both surface as JSONException, so each caller's own wrapping applies.
     */
    private static void checkVersion(JSONObject object) throws JSONException
    {
        String version = object.getString(JsonKeys.JSONRPC);
        if (!JSONRPC_VERSION.equals(version))
            throw new JSONException("Unsupported JSON-RPC version: " + version);
    }

    private static void validateUri(String uri)
    {
        if (!URLUtil.isValidUrl(uri))
            throw new IllegalArgumentException("Invalid uri: " + uri);
    }

    /**
     * Field names used for both parsing and writing; changing one alters the wire format in both
     * directions.
     */
    private static final class JsonKeys
    {
        public static final String JSONRPC = "jsonrpc";

        public static final String ID = "id";
        public static final String METHOD = "method";
        public static final String PARAMS = "params";
        public static final String CLIENT_ID = "clientId";
        public static final String URI = "uri";
        public static final String DATA = "data";
        public static final String PMIN = "pmin";
        public static final String PMAX = "pmax";
        public static final String SENDER_ID = "senderId";
        public static final String RESULT = "result";
        public static final String STATUS = "status";
        public static final String COUNTER = "counter";
        public static final String TOKEN = "token";
        public static final String OBJECTS = "objects";
        public static final String RESOURCES = "resources";
        public static final String INSTANCES = "instances";

        public static final String ERROR = "error";
        public static final String CODE = "code";
        public static final String MESSAGE = "message";

        public static final String COMMANDS = "commands";

        public static final String OPERATIONS_URL = "operationsUrl";
        public static final String NOTIFICATION_URL = "notificationUrl";
        public static final String POLL_URL = "pollUrl";

        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String MULTI = "multi";
        public static final String SUPPORTED_OPERATIONS = "supportedOperations";
        public static final String SUPPORTS_ATOMIC = "supportsAtomic";

        public static final String MANUFACTURER = "manufacturer";
        public static final String MODEL_NUMBER = "modelNumber";
        public static final String SERIAL_NUMBER = "serialNumber";
    }

    /**
     * Single letters that operationsToString concatenates to describe which operations a resource
     * supports.
     */
    private static final class OperationFlags
    {
        public static final String READABLE = "R";
        public static final String WRITABLE = "W";
        public static final String EXECUTABLE = "E";
    }
}
