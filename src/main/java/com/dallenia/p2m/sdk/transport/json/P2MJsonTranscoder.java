/*
 * Converts the SDK's object, instance and resource values and notifications to and from
 * SenML-style JSON, where each record in an "e" array names its target by an "n" path such as
 * "iid/rid/index" and holds its value in "v", "sv" or "bv". Encoders descend through object,
 * instance, resource and list index, building names with buildPath. Decoders peel one segment per
 * level with stripPrefix and parseId and merge the records into maps and lists. Times are
 * milliseconds in memory and whole seconds in "bt" and "t". The Unknown decoders pass no
 * descriptors, so value types come from the keys present.
 */
package com.dallenia.p2m.sdk.transport.json;

import android.util.Base64;

import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MResourceNotification;
import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.sdk.util.option.Option;
import com.dallenia.p2m.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON transcoder that reads and writes SENML/JSON content.
 *
 * The transcoder works with the values described by the P2MValue class and
 * with JSON content represented by the AndroidJSONValue class.
 *
 * The encoding functions can throw a IllegalArgument exception if there is
 * no-mapping for encoding the resource/instance/object (due to different
 * data types).
 */
public class P2MJsonTranscoder {

    /**
     * Encode the data from specified instance into JSON content.
     *
     * The function writes the resources values by names according to specified
     * resource map. Each of the resources is written using separate 'n' field.
     *
     * @param resMap Resource definition map, preferably object-specific
     * @param notification Flat table of resource values
     * @return Content in the JSON format
     */
    public static AndroidJSONValue encodeInstanceNotification(Map<Integer, IP2MResourceDesc> resMap, P2MInstanceNotification notification) {
        Objects.requireNonNull(resMap);
        Objects.requireNonNull(notification);

        // The instance is encoded first, and the notification only adds its base time to the
        // container that encodeInstance returns. Records carry no "t", so every resource shares
        // the notification timestamp.
        AndroidJSONValue value = encodeInstance(resMap, notification.instance);
        JSONObject payload = value.asJSONObject();

        try {
            // "bt" is written as a string of whole seconds and the millisecond remainder is
            // dropped, e.g. 12,345 ms becomes "12".
            payload.put("bt", Long.toString(timestampToSeconds(notification.timestamp)));
        }
        catch (JSONException e) {
            throw new IllegalArgumentException("JSON problem", e);
        }

        return value;
    }

    /**
     * Encode the data from specified resource value queue.
     *
     * We only will the long, desired-time data representation, for
     * single records we will omit 'n' field and use short data representation,
     * for multi-resources we will use simple list of positioned 'v' values.
     *
     * @param res Resource definition
     * @param notification Timed resource value
     * @return Content in the JSON format
     */
    public static AndroidJSONValue encodeResourcesNotification(IP2MResourceDesc res, P2MResourceNotification notification) {
        Objects.requireNonNull(res);
        Objects.requireNonNull(notification);

        // An empty queue is rejected because neither branch below could produce a record or a time
        // for it.
        if (notification.items.isEmpty()) {
            throw new IllegalArgumentException("Invalid resource notification with 0 items");
        }

        AndroidJSONValue value;

        // Several items go into one container whose base time is the current clock, and each
        // record's "t" is its offset from that clock. E.g. now = 10,000 ms and an item at 7,500 ms
        // give bt "10" and t "-2", since the division truncates toward zero.
        if (notification.items.size() > 1) {
            try {
                long now = System.currentTimeMillis();
                JSONArray items = new JSONArray();

                for (P2MResourceNotificationItem item : notification.items) {
                    // With an empty path, multi-resource records are named by index alone ("0",
                    // "1"), while single-resource records get an empty name. Items of a single
                    // resource are then told apart only by their "t".
                    writeResource(items, "", res, item.value, Option.of(item.timestamp - now));
                }

                JSONObject container = new JSONObject();
                // The container holds the records under "e" and the shared base time under "bt".
                container.put("e", items);
                container.put("bt", Long.toString(timestampToSeconds(now)));

                value = new AndroidJSONValue(container);
            }
            catch (JSONException e) {
                throw new IllegalArgumentException("JSON problem", e);
            }
        }
        else {
            // With exactly one item, the plain resource encoding is reused and the item's own
            // timestamp becomes the base time.
            P2MResourceNotificationItem item = notification.items.get(0);
            value = encodeResource(res, item.value);

            // "bt" can only be added when the encoding is a JSON object (the multi-resource
            // container); otherwise the value goes out without a time.
            if (value.isJSONObject()) {
                JSONObject data = value.asJSONObject();

                try {
                    data.put("bt", Long.toString(timestampToSeconds(item.timestamp)));
                }
                catch (JSONException e) {
                    throw new IllegalArgumentException("JSON problem", e);
                }
            }
        }

        return value;
    }

    /**
     * Decodes the records with decodeInstance and reads "bt" as the notification time. A missing
     * "bt" yields timestamp 0, and any per-record "t" is ignored.
     */
    public static P2MInstanceNotification decodeInstanceNotification(Map<Integer, IP2MResourceDesc> resMap, AndroidJSONValue jsonData) {
        Objects.requireNonNull(resMap);
        Objects.requireNonNull(jsonData);

        P2MInstanceNotification result = new P2MInstanceNotification();
        result.instance = decodeInstance(resMap, jsonData);

        JSONObject payload = jsonData.asJSONObject();
        long when = payload.optLong("bt", 0);
        result.timestamp = timestampFromSeconds(when);

        return result;
    }

    /**
     * Inverse of encodeResourcesNotification: a JSON object is read as an "e" array of timed
     * records, and anything else as one bare value stamped with the current clock.
     */
    public static P2MResourceNotification decodeResourcesNotification(IP2MResourceDesc res, AndroidJSONValue jsonData) {
        Objects.requireNonNull(res);
        Objects.requireNonNull(jsonData);

        P2MResourceNotification result = new P2MResourceNotification();

        if (jsonData.isJSONObject()) {
            JSONObject payload = jsonData.asJSONObject();
            JSONArray items = payload.optJSONArray("e");

            if (items == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
            }

            // Base time in milliseconds. Each record's "t" seconds are converted and added to it,
            // so bt "10" and t "-2" give 8,000 ms, not the 7,500 ms that was encoded.
            long baseTime = timestampFromSeconds(payload.optLong("bt", 0));

            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.optJSONObject(i);

                if (item == null) {
                    throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
                }

                // Records are read against an empty base path, so each "n" is taken whole: as the
                // list index for a multi-resource, or required to be "" or "0" for a single one.
                readNotificationResource(item, "", res, result, baseTime);
            }
        }
        else {
            // A bare value must be a JSON string or null, and it is parsed according to the
            // resource type.
            P2MValue content = decodeValueFromJson(res.getType(), jsonData);

            // A multi-resource sent as a bare value becomes a one-element list holding the value
            // at index 0.
            if (res.isMulti()) {
                List<P2MValue> values = new ArrayList<>();
                values.add(content);
                content = new P2MValue(values, res.getType());
            }

            P2MResourceNotificationItem item = new P2MResourceNotificationItem();
            item.value = content;
            // The bare form carries no time, so the item is stamped with the moment of decoding.
            item.timestamp = System.currentTimeMillis();
            result.items.add(item);
        }

        return result;
    }

    /**
     * Encode the data from specified object fields.
     *
     * The function writes the instance and resource values by paths.
     *
     * @param resMap Resource definition map, preferably object-specific
     * @param field Bi-level table of instance/resource values
     * @return Content in the JSON format
     */
    public static AndroidJSONValue encodeObject(Map<Integer, IP2MResourceDesc> resMap, P2MObjectValue field) {
        Objects.requireNonNull(resMap);
        Objects.requireNonNull(field);

        try {
            JSONArray items = new JSONArray();
            final String empty = "";

            // Records are appended flat to one array with names "iid/rid" or "iid/rid/index". E.g.
            // resource 5 of instance 2 holding [a, b] yields "2/5/0" and "2/5/1". No "bt" is
            // written here.
            writeInstances(items, empty, resMap, field);

            JSONObject container = new JSONObject();
            container.put("e", items);

            return new AndroidJSONValue(container);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException("JSON problem", e);
        }
    }

    /**
     * Encode the data from specified instance field.
     *
     * The function writes the resources values by names according to specified
     * resource map. Each of the resources is written using separate 'n' field.
     *
     * @param resMap Resource definition map, preferably object-specific
     * @param field Flat table of resource values
     * @return Content in the JSON format
     */
    public static AndroidJSONValue encodeInstance(Map<Integer, IP2MResourceDesc> resMap, P2MObjInstanceValue field) {
        Objects.requireNonNull(resMap);
        Objects.requireNonNull(field);

        try {
            JSONArray items = new JSONArray();
            final String empty = "";

            // Names here are "rid" or "rid/index" because the base path is empty. A resource ID
            // missing from resMap aborts the whole encoding with IllegalArgumentException.
            writeResources(items, empty, resMap, field);

            JSONObject container = new JSONObject();
            container.put("e", items);

            return new AndroidJSONValue(container);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException("JSON problem", e);
        }
    }

    /**
     * Encode the data from specified resource value.
     *
     * For single records we will omit 'n' field and use short
     * data representation, for multi-resources we will use simple
     * list of positioned 'v' values.
     *
     * @param res Resource definition
     * @param value Resource value
     * @return Content in the JSON format
     */
    public static AndroidJSONValue encodeResource(IP2MResourceDesc res, P2MValue value) {
        Objects.requireNonNull(res);
        Objects.requireNonNull(value);

        return encodeResource(res.isMulti(), res.getType(), value);
    }

    /**
     * Encode the data from specified resource value.
     *
     * For single records we will omit 'n' field and use short
     * data representation, for multi-resources we will use simple
     * list of positioned 'v' values.
     *
     * @param isMulti Flag if the value is multi-value
     * @param type Resource native type
     * @param value Resource value
     * @return Content in the JSON format
     */
    public static AndroidJSONValue encodeResource(boolean isMulti, P2MType type, P2MValue value) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(value);

        try {
            AndroidJSONValue retValue;

            // A multi-resource is written as records named by list index alone ("0", "1", ...)
            // with no "t", wrapped in an "e" container.
            if (isMulti) {
                JSONArray items = new JSONArray();
                final String empty = "";

                writeMultiResource(items, empty, type, value, Option.none());

                JSONObject container = new JSONObject();
                container.put("e", items);

                retValue = new AndroidJSONValue(container);
            }
            else {
                // A single value is not wrapped in SenML at all; it becomes a bare string value.
                retValue = encodeSingleValue(value);
            }

            return retValue;
        }
        catch (JSONException e) {
            throw new IllegalArgumentException("JSON problem", e);
        }
    }

    /**
     * Picks the encoding from the value's own type, whereas writeValue uses the descriptor type.
     * Every case except NONE yields a string, which decodeValueFromJson can read back; NONE yields
     * the no-argument AndroidJSONValue.
     */
    private static AndroidJSONValue encodeSingleValue(P2MValue value) {
        AndroidJSONValue retValue;

        switch (value.getType()) {
        case STRING:
            retValue = new AndroidJSONValue(value.asString());
            break;

        case INTEGER:
            retValue = new AndroidJSONValue(Long.toString(value.asLong()));
            break;

        case BOOLEAN:
            // BOOLEAN and FLOAT use the value's text form, which decodeValueFromJson parses back
            // with Boolean.parseBoolean and Double.parseDouble.
            retValue = new AndroidJSONValue(value.toString());
            break;

        case FLOAT:
            retValue = new AndroidJSONValue(value.toString());
            break;

        case TIME:
            // TIME is sent as whole seconds of the Date's epoch milliseconds, e.g. 1,500 ms
            // becomes "1".
            retValue = new AndroidJSONValue(Long.toString(timestampToSeconds(value.asDate().getTime())));
            break;

        case OPAQUE:
            // NO_WRAP keeps the Base64 text on one line so it stays a single string; decoding
            // reads it back with DEFAULT.
            retValue = new AndroidJSONValue(Base64.encodeToString(value.asOpaque(), Base64.NO_WRAP));
            break;

        case NONE:
            retValue = new AndroidJSONValue();
            break;

        default:
            throw new IllegalArgumentException("Invalid single data type");
        }

        return retValue;
    }

    public static P2MObjectValue decodeObject(Map<Integer, IP2MResourceDesc> resMap, AndroidJSONValue jsonData) {
        Objects.requireNonNull(resMap);
        Objects.requireNonNull(jsonData);

        // Object payloads must be SenML containers, so a bare value is rejected.
        if (!jsonData.isJSONObject()) {
            throw new IllegalArgumentException("Invalid SENML JSON");
        }

        // optJSONArray returns null when "e" is absent or is not an array, and both cases are
        // rejected below.
        JSONArray items = jsonData.asJSONObject().optJSONArray("e");

        if (items == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
        }

        P2MObjectValue result = new P2MObjectValue();

        for (int i = 0; i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);

            if (item == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
            }

            final String empty = "";
            // Each record is routed by the instance ID at the head of its "n". Records for one
            // instance may appear anywhere in the array and are merged into one instance value.
            readInstance(item, empty, resMap, result);
        }

        return result;
    }

    public static P2MObjectValue decodeUnknownObject(AndroidJSONValue jsonData) {
        Objects.requireNonNull(jsonData);

        if (!jsonData.isJSONObject()) {
            throw new IllegalArgumentException("Invalid SENML JSON");
        }

        JSONArray items = jsonData.asJSONObject().optJSONArray("e");

        if (items == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
        }

        // A null map makes readResource infer each resource's multiplicity from its path and its
        // type from the value key that is present.
        Map<Integer, IP2MResourceDesc> resMap = null;
        P2MObjectValue result = new P2MObjectValue();

        for (int i = 0; i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);

            if (item == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
            }

            final String empty = "";
            readInstance(item, empty, resMap, result);
        }

        return result;
    }

    /**
     * Expects records named "rid" or "rid/index" relative to the instance. Every resource ID must
     * be described in resMap, or decoding fails.
     */
    public static P2MObjInstanceValue decodeInstance(Map<Integer, IP2MResourceDesc> resMap, AndroidJSONValue jsonData) {
        Objects.requireNonNull(resMap);
        Objects.requireNonNull(jsonData);

        if (!jsonData.isJSONObject()) {
            throw new IllegalArgumentException("Invalid SENML JSON");
        }

        JSONArray items = jsonData.asJSONObject().optJSONArray("e");

        if (items == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
        }

        P2MObjInstanceValue result = new P2MObjInstanceValue();

        for (int i = 0; i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);

            if (item == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
            }

            final String empty = "";
            readResource(item, empty, resMap, result);
        }

        return result;
    }

    public static P2MObjInstanceValue decodeUnknownInstance(AndroidJSONValue jsonData) {
        Objects.requireNonNull(jsonData);

        if (!jsonData.isJSONObject()) {
            throw new IllegalArgumentException("Invalid SENML JSON");
        }

        JSONArray items = jsonData.asJSONObject().optJSONArray("e");

        if (items == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
        }

        Map<Integer, IP2MResourceDesc> resMap = null;
        P2MObjInstanceValue result = new P2MObjInstanceValue();

        for (int i = 0; i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);

            if (item == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
            }

            final String empty = "";
            // Records of the same resource merge: a later single value replaces an earlier one,
            // and list items land at their index.
            readResource(item, empty, resMap, result);
        }

        return result;
    }

    public static P2MValue decodeResource(IP2MResourceDesc res, AndroidJSONValue jsonData) {
        Objects.requireNonNull(res);

        return decodeResource(res.isMulti(), res.getType(), jsonData);
    }

    public static P2MValue decodeResource(boolean isMulti, P2MType resType, AndroidJSONValue jsonData) {
        Objects.requireNonNull(resType);
        Objects.requireNonNull(jsonData);

        P2MValue retValue;

        // A multi-resource must arrive as a container. Records may be out of order, and indices
        // that are not present are padded with null.
        if (isMulti) {
            if (!jsonData.isJSONObject()) {
                throw new IllegalArgumentException("Invalid SENML JSON");
            }

            JSONArray items = jsonData.asJSONObject().optJSONArray("e");

            if (items == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
            }

            ArrayList<P2MValue> multiValue = new ArrayList<>();

            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.optJSONObject(i);

                if (item == null) {
                    throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
                }

                final String empty = "";
                // Names are the bare index ("0", "1"); a record with an empty "n" counts as index
                // 0.
                readMultiValue(item, empty, resType, multiValue);
            }

            // The list is built even when "e" is empty, giving an empty multi-value of resType.
            retValue = new P2MValue(multiValue, resType);
        }
        else {
            retValue = decodeValueFromJson(resType, jsonData);
        }

        return retValue;
    }

    public static P2MValue decodeUnknownResource(AndroidJSONValue jsonData) {
        Objects.requireNonNull(jsonData);

        // The shape of the JSON decides: an object is taken as a multi-resource container,
        // anything else as a single string.
        boolean isMulti = jsonData.isJSONObject();
        P2MType resType = P2MType.STRING;
        P2MValue retValue;

        if (isMulti) {
            if (!jsonData.isJSONObject()) {
                throw new IllegalArgumentException("Invalid SENML JSON");
            }

            JSONArray items = jsonData.asJSONObject().optJSONArray("e");

            if (items == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
            }

            ArrayList<P2MValue> multiValue = new ArrayList<>();

            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.optJSONObject(i);

                if (item == null) {
                    throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
                }

                final String empty = "";
                // A null type makes each record's value type come from its key: "v" gives a long
                // or double, "sv" a string, "bv" a boolean.
                readMultiValue(item, empty, null, multiValue);
            }

            // The list takes the type of its first non-null element; with no elements, or only
            // nulls, it stays STRING.
            for (P2MValue v : multiValue) {
                if (v != null) {
                    resType = v.getType();
                    break;
                }
            }

            retValue = new P2MValue(multiValue, resType);
        }
        else {
            // Without a type, a bare value can only be kept as a string, so numbers sent this way
            // are not parsed.
            retValue = decodeUntypedJson(jsonData);
        }

        return retValue;
    }

    /**
     * Appends one numeric segment to a record name, e.g. ("", 3) gives "3" and ("2", 5) gives
     * "2/5". An empty base means top level, with no leading slash.
     */
    private static String buildPath(String path, long index) {
        if (path.isEmpty()) {
            return Long.toString(index);
        }
        else {
            return path + '/' + Long.toString(index);
        }
    }

    /**
     * Returns the first segment of a relative path as a number, e.g. "5/0" gives 5 and "7" gives
     * 7. An empty path raises InternalError, and a non-numeric segment raises
     * NumberFormatException.
     */
    private static int parseId(String path) {
        if (path.isEmpty()) {
            throw new InternalError("/// @todo WHAT NOW?");
        }
        int slash = path.indexOf('/');

        if (slash != -1) {
            return Integer.parseInt(path.substring(0, slash));
        }
        else {
            return Integer.parseInt(path);
        }
    }

    /**
     * Removes basePath and its following slash from fullPath, e.g. ("2", "2/5/1") gives "5/1" and
     * ("2/5", "2/5") gives "". An empty base returns fullPath unchanged. A name that does not lie
     * under basePath, such as "2x" under "2", raises InternalError.
     */
    private static String stripPrefix(String basePath, String fullPath) {
        int baseLength = basePath.length();

        if (!basePath.isEmpty()) {
            if (baseLength > fullPath.length()) {
                throw new InternalError("/// @todo WHAT NOW?");
            }
            else if (baseLength == fullPath.length()) {
                if (!fullPath.equals(basePath)) {
                    throw new InternalError("/// @todo WHAT NOW?");
                }
                fullPath = "";
            }
            else {
                if (fullPath.charAt(baseLength) != '/') {
                    throw new InternalError("/// @todo WHAT NOW?");
                }
                fullPath = fullPath.substring(baseLength + 1);
            }
        }
        return fullPath;
    }

    private static void writeInstances(JSONArray parent, String path, Map<Integer, IP2MResourceDesc> resMap, P2MObjectValue field) throws JSONException {
        // Instances are written in the map's iteration order, and each instance's resources go
        // into the same flat array under "iid/...".
        for (Map.Entry<Long, P2MObjInstanceValue> instItem : field.instances.entrySet()) {
            long iid = instItem.getKey();
            P2MObjInstanceValue instance = instItem.getValue();
            String instPath = buildPath(path, iid);

            // Write resources from instance
            writeResources(parent, instPath, resMap, instance);
        }
    }

    private static void writeResources(JSONArray parent, String path, Map<Integer, IP2MResourceDesc> resMap, P2MObjInstanceValue field) throws JSONException {
        for (Map.Entry<Integer, P2MValue> resItem : field.resources.entrySet()) {
            int rid = resItem.getKey();
            P2MValue value = resItem.getValue();

            // The descriptor decides multiplicity and key choice, so the value's own type is not
            // consulted for this.
            IP2MResourceDesc rdesc = resMap.get(rid);

            if (rdesc != null) {
                String resPath = buildPath(path, rid);
                writeResource(parent, resPath, rdesc, value, Option.none());
            }
            else {
                throw new IllegalArgumentException("Unknown resource ID: " + rid);
            }
        }
    }

    /**
     * stamp, when present, is a millisecond offset that becomes the record's "t" in seconds;
     * Option.none() writes no "t".
     */
    private static void writeResource(JSONArray parent, String path, IP2MResourceDesc res, P2MValue value, Option<Long> stamp) throws JSONException {
        if (res.isMulti()) {
            writeMultiResource(parent, path, res.getType(), value, stamp);
        }
        else {
            writeSingleResource(parent, path, res.getType(), value, stamp);
        }
    }

    private static void writeMultiResource(JSONArray parent, String path, P2MType type, P2MValue value, Option<Long> stamp) throws JSONException {
        List<P2MValue> values = value.asList();

        for (int index = 0; index < values.size(); ++index) {
            P2MValue item = values.get(index);

            // Null or empty elements are skipped but still use up their index, so positions
            // survive. E.g. [a, null, c] yields records ".../0" and ".../2", and readMultiValue
            // pads index 1 back with null.
            if ((item == null) || item.isEmpty()) {
                continue;
            }
            JSONObject it = new JSONObject();
            String idxPath = buildPath(path, index);

            it.put("n", idxPath);

            writeValue(it, type, item);

            if (stamp.nonEmpty()) {
                it.put("t", Long.toString(timestampToSeconds(stamp.get())));
            }
            parent.put(it);
        }
    }

    /**
     * An empty value writes no record at all, so the resource is absent after decoding rather than
     * present and empty.
     */
    private static void writeSingleResource(JSONArray parent, String path, P2MType type, P2MValue value, Option<Long> stamp) throws JSONException {
        if (!value.isEmpty()) {
            JSONObject it = new JSONObject();

            // A single resource uses the resource path itself as "n", with no index suffix.
            it.put("n", path);

            writeValue(it, type, value);

            if (stamp.nonEmpty()) {
                it.put("t", Long.toString(timestampToSeconds(stamp.get())));
            }
            parent.put(it);
        }
    }

    private static void readInstance(JSONObject data, String path, Map<Integer, IP2MResourceDesc> resMap, P2MObjectValue field) {
        // optString with a null default tells a missing "n" from an empty one; "" is a valid name
        // at the top level.
        String fieldPath = data.optString("n", null);

        if (fieldPath == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }

        // The first segment below the current path is the instance ID. instPath is rebuilt from
        // it, so the resource reader strips exactly "iid" from the name.
        String iidPath = stripPrefix(path, fieldPath);
        long iid = parseId(iidPath);
        String instPath = buildPath(path, iid);

        // Records of one instance may be spread anywhere in the array, so an existing instance is
        // reused instead of being replaced.
        P2MObjInstanceValue instance = field.instances.get(iid);

        if (instance == null) {
            instance = new P2MObjInstanceValue();
            field.instances.put(iid, instance);
        }
        readResource(data, instPath, resMap, instance);
    }

    private static void readResource(JSONObject data, String path, Map<Integer, IP2MResourceDesc> resMap, P2MObjInstanceValue field) {
        String fieldPath = data.optString("n", null);

        if (fieldPath == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }

        // E.g. path "2" and name "2/5/1" give idPath "5/1", rid 5 and resPath "2/5".
        String idPath = stripPrefix(path, fieldPath);
        int rid = parseId(idPath);
        String resPath = buildPath(path, rid);

        P2MType resType = null;
        // Without descriptions, an index after the resource id marks a multiple resource's item.
        boolean isMulti = (resMap == null) && !stripPrefix(resPath, fieldPath).isEmpty();
        // The existing value, if any, is the list that earlier records of this multi-resource
        // started.
        P2MValue fieldValue = field.resources.get(rid);

        // With descriptors, the map overrides the path-based guess. With resMap null, resType
        // stays null and values are typed by their keys.
        if (resMap != null) {
            IP2MResourceDesc rdesc = resMap.get(rid);

            if (rdesc != null) {
                resType = rdesc.getType();
                isMulti = rdesc.isMulti();
            }
            else {
                throw new IllegalArgumentException("Unknown resource ID: " + rid);
            }
        }

        if (isMulti) {
            ArrayList<P2MValue> list;
            // The first record of a multi-resource creates the list. Its type comes from the
            // descriptor or, without one, from decoding this same record, so the first record's
            // key fixes the list type.
            if (fieldValue == null) {
                list = new ArrayList<>(4);
                field.resources.put(rid, new P2MValue(list,
                        (resType != null) ? resType : decodeValue(null, data).getType()));
            }
            else {
                // Later records of the same resource reuse the list already stored for rid, and
                // readMultiValue adds to it in place.
                list = (ArrayList)fieldValue.asList();
            }
            readMultiValue(data, resPath, resType, list);
        }
        else {
            // A later record for a single resource replaces any earlier one; the name must end at
            // the resource or at index "0".
            fieldValue = readSingleValue(data, resPath, resType);
            field.resources.put(rid, fieldValue);
        }
    }

    private static void readMultiValue(JSONObject data, String path, P2MType resType, ArrayList<P2MValue> list) {
        String fieldPath = data.optString("n", null);

        if (fieldPath == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }
        String indexPath = stripPrefix(path, fieldPath);
        // The index is the segment after the resource path; an empty remainder, such as a bare "5"
        // under multi-resource 5, counts as index 0.
        int index = indexPath.isEmpty() ? 0 : parseId(indexPath);
        P2MValue value = decodeValue(resType, data);

        // Records may come out of order: with size 1 and index 3, nulls fill positions 1 and 2 and
        // the value goes to 3. An index already in range overwrites its slot, so a duplicate index
        // keeps the last value.
        if (index >= list.size()) {
            while (list.size() < index) {
                list.add(null);
            }
            list.add(value);
        }
        else {
            list.set(index, value);
        }
    }

    /**
     * Handles one notification record against an empty base path. A multi-resource record is
     * handed to readNotificationMulti, and a single one becomes its own timed item.
     */
    private static void readNotificationResource(JSONObject data, String path, IP2MResourceDesc res, P2MResourceNotification result, long baseTime) {
        String fieldPath = data.optString("n", null);

        if (fieldPath == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }

        String relPath = stripPrefix(path, fieldPath);
        String resPath = buildPath(path, relPath.isEmpty() ? 0 : parseId(relPath));

        P2MType resType = res.getType();
        boolean isMulti = res.isMulti();

        if (isMulti) {
            readNotificationMulti(data, path, resType, result, baseTime);
        }
        else {
            P2MResourceNotificationItem item = new P2MResourceNotificationItem();
            item.value = readSingleValue(data, path, resType);
            // The item time is the base time plus the record's "t" seconds, both in milliseconds;
            // a missing "t" means the base time itself.
            item.timestamp = baseTime + timestampFromSeconds(data.optLong("t", 0));
            result.items.add(item);
        }
    }

    /**
     * Groups list records into timed items. Each value goes into the first item whose list has no
     * value yet at that index, and a new item is opened when every item is filled there.
     */
    private static void readNotificationMulti(JSONObject data, String path, P2MType resType, P2MResourceNotification result, long baseTime) {
        String fieldPath = data.optString("n", null);

        if (fieldPath == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }
        String indexPath = stripPrefix(path, fieldPath);
        int index = indexPath.isEmpty() ? 0 : parseId(indexPath);
        P2MValue value = decodeValue(resType, data);

        List<P2MValue> multiList = null;
        // find suitable list to append value
        for (int i = 0; i < result.items.size(); ++i) {
            multiList = result.items.get(i).value.asList();
            // E.g. records "0", "1", "0" give item one [x, y], and the second "0" finds index 0
            // taken, so it starts item two [z]. An index beyond a list's size also matches, so "0"
            // then "2" land in one item as [x, null, y].
            if ((index >= multiList.size()) || (multiList.get(index) == null)) {
                break;
            }
            // Reset so that leaving the loop with every item occupied at this index leads to a new
            // item.
            multiList = null;
        }
        if (multiList == null) { // create new list if needed
            multiList = new ArrayList<>();
            P2MResourceNotificationItem item = new P2MResourceNotificationItem();
            item.value = new P2MValue(multiList, resType);
            // A new item takes its time from the record that opens it; "t" on later records merged
            // into the same item is not read.
            item.timestamp = baseTime + timestampFromSeconds(data.optLong("t", 0));
            result.items.add(item);
        }

        // put value to the proper place in the list
        if (index >= multiList.size()) {
            while (multiList.size() < index) {
                multiList.add(null);
            }
            multiList.add(value);
        }
        else {
            multiList.set(index, value);
        }
    }

    /**
     * Checks that the name ends at the resource path or at index "0", then decodes the value by
     * type, or by key when resType is null.
     */
    private static P2MValue readSingleValue(JSONObject data, String path, P2MType resType) {
        String fieldPath = data.optString("n", null);

        if (fieldPath == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }

        String indexPath = stripPrefix(path, fieldPath);

        if (!indexPath.isEmpty() && !indexPath.equals("0")) {
            throw new InternalError("/// @todo WHAT NOW?");
        }

        return decodeValue(resType, data);
    }

    /**
     * Chooses the key from the descriptor type: numbers and times in "v", text and Base64 bytes in
     * "sv", booleans in "bv". Every value is written as a JSON string, not a JSON number. NONE
     * leaves the record with a name and no value.
     */
    private static void writeValue(JSONObject item, P2MType type, P2MValue value) throws JSONException {
        switch (type) {
        case STRING:
            item.put("sv", value.asString());
            break;

        case INTEGER:
            item.put("v", Long.toString(value.asLong()));
            break;

        case BOOLEAN:
            item.put("bv", value.toString());
            break;

        case FLOAT:
            item.put("v", value.toString());
            break;

        case TIME:
            // Time goes out as whole seconds, so sub-second parts are lost: 1,500 ms comes back as
            // 1,000 ms.
            item.put("v", Long.toString(timestampToSeconds(value.asDate().getTime())));
            break;

        case OPAQUE:
            item.put("sv", Base64.encodeToString(value.asOpaque(), Base64.NO_WRAP));
            break;

        case NONE:
            break;

        default:
            throw new InternalError("Invalid resource type");
        }
    }

    /**
     * Reads a record's value from the key that writeValue uses for the type. A missing key raises
     * IllegalArgumentException through getRequiredString, and a malformed number raises
     * NumberFormatException. A null type defers to decodeUntypedItem.
     */
    private static P2MValue decodeValue(P2MType type, JSONObject item) {
        P2MValue retValue;

        if (type == null) {
            retValue = decodeUntypedItem(item);
        }
        else {
            switch (type) {
            case STRING:
                retValue = new P2MValue(getRequiredString(item, "sv"));
                break;

            case INTEGER:
                retValue = new P2MValue(Long.valueOf(getRequiredString(item, "v")).longValue());
                break;

            case BOOLEAN:
                retValue = new P2MValue(Boolean.valueOf(getRequiredString(item, "bv")).booleanValue());
                break;

            case FLOAT:
                retValue = new P2MValue(Double.valueOf(getRequiredString(item, "v")).doubleValue());
                break;

            case TIME:
                retValue = new P2MValue(new Date(timestampFromSeconds(
                        Long.valueOf(getRequiredString(item, "v")))));
                break;

            case OPAQUE:
                retValue = new P2MValue(Base64.decode(getRequiredString(item, "sv"), Base64.DEFAULT));
                break;

            case NONE:
                // NONE yields null, which the list readers store as an empty slot.
                retValue = null;
                break;

            default:
                throw new InternalError("Invalid resource type");
            }
        }

        return retValue;
    }

    /**
     * Keys are tried in the order "v", "sv", "bv", and a record with none of them is rejected.
     */
    private static P2MValue decodeUntypedItem(JSONObject item) {
        P2MValue retValue;

        if (item.has("v")) {
            String sValue = item.optString("v");

            // "v" text without a decimal point becomes a long, otherwise a double: "42" gives 42
            // and "4.2" gives 4.2. Because optString returns a number's text form, both JSON
            // numbers and JSON strings are accepted.
            if (!sValue.contains(".")) {
                retValue = new P2MValue(Long.parseLong(sValue));
            }
            else {
                retValue = new P2MValue(Double.parseDouble(sValue));
            }
        }
        else if (item.has("sv")) {
            retValue = new P2MValue(item.optString("sv"));
        }
        else if (item.has("bv")) {
            String bValue = item.optString("bv");
            retValue = new P2MValue(Boolean.parseBoolean(bValue));
        }
        else {
            throw new IllegalArgumentException("Invalid SENML item");
        }

        return retValue;
    }

    /**
     * An absent key raises IllegalArgumentException; a present value of any JSON kind is returned
     * in its string form.
     */
    private static String getRequiredString(JSONObject item, String key) {
        String result = item.optString(key, null);

        if (result == null) {
            throw new IllegalArgumentException("Invalid SENML data");
        }
        return result;
    }

    /**
     * Parses a bare single value as the counterpart of encodeSingleValue. The JSON value must be a
     * string or null, and its text is parsed by the resource type.
     */
    private static P2MValue decodeValueFromJson(P2MType resType, AndroidJSONValue value) {
        P2MValue retValue;

        if (resType == null) {
            retValue = decodeUntypedJson(value);
        }
        else {
            if (!(value.isNull() || value.isString())) {
                throw new IllegalArgumentException("Invalid single data type - expecting string");
            }
            String sValue = value.asString();

            switch (resType) {
            case STRING:
                retValue = new P2MValue(sValue);
                break;

            case INTEGER:
                retValue = new P2MValue(Long.parseLong(sValue));
                break;

            case BOOLEAN:
                retValue = new P2MValue(Boolean.parseBoolean(sValue));
                break;

            case FLOAT:
                retValue = new P2MValue(Double.parseDouble(sValue));
                break;

            case TIME:
                // A bare TIME is seconds, scaled to milliseconds for the Date, e.g. "2" gives
                // 2,000 ms.
                retValue = new P2MValue(new Date(timestampFromSeconds(
                        Long.parseLong(sValue))));
                break;

            case OPAQUE:
                retValue = new P2MValue(Base64.decode(sValue, Base64.DEFAULT));
                break;

            case NONE:
                retValue = null;
                break;

            default:
                throw new IllegalArgumentException("Bad request");
            }
        }

        return retValue;
    }

    /**
     * Typeless bare values are kept as strings.
     */
    private static P2MValue decodeUntypedJson(AndroidJSONValue value) {
        if (!(value.isNull() || value.isString())) {
            throw new IllegalArgumentException("Invalid single data type - expecting string");
        }
        String sValue = value.asString();
        return new P2MValue(sValue);
    }

    /**
     * Converts milliseconds to whole seconds by integer division, truncating toward zero: 1,999
     * gives 1 and -2,500 gives -2.
     */
    public static long timestampToSeconds(long time) {
        return time / 1000;
    }

    /**
     * Converts seconds to milliseconds, e.g. 12 gives 12,000. It is the exact inverse of
     * timestampToSeconds only for multiples of 1,000.
     */
    public static long timestampFromSeconds(long time) {
        return time * 1000;
    }
}
