/*
 * Wraps one JSON value (null, string, boolean, number, JSONObject or JSONArray) in a holder with a
 * single final field. Values enter through fromObject, which rejects any other Java type, or
 * through parseJsonString, which turns text into the kind an AndroidJSONType names. The is* and
 * type methods inspect the wrapped value, and the as* methods cast it out.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJSONValue {
    /**
     * Holds a String, Boolean, Number, JSONObject, JSONArray or null; every constructor keeps it
     * to these kinds.
     */
    private final Object raw;

    public enum AndroidJSONType {
        typeNull,
        typeString,
        typeBool,
        typeNumber,
        typeJSONObj,
        typeJSONArr;

        /**
         * Maps an ordinal back to its constant, so the declaration order above fixes the numbering
         * (0 is typeNull, 5 is typeJSONArr); a negative value throws IllegalArgumentException and
         * one above 5 throws ArrayIndexOutOfBoundsException.
         */
        public static AndroidJSONType createFrom(int x) {
            if (x < 0) {
                throw new IllegalArgumentException();
            }
            return values()[x];
        }
    }

    public static AndroidJSONValue fromObject(Object value) {
        if (value == null
                || value instanceof String
                || value instanceof Number
                || value instanceof Boolean
                || value instanceof JSONObject
                || value instanceof JSONArray) {
            return new AndroidJSONValue(value);
        }
        throw new IllegalArgumentException("Invalid JSON value");
    }

    /**
     * A null string always gives a null value, whatever type is asked for; otherwise the type
     * picks the parse, and parse failures surface as IllegalArgumentException.
     */
    public static AndroidJSONValue parseJsonString(String value, AndroidJSONType type) {
        if (value == null) {
            return new AndroidJSONValue(value);
        }
        else {
            AndroidJSONType myType = type;
            switch (myType) {
                case typeBool:
                    // Boolean.parseBoolean never fails: only "true", in any letter case, gives
                    // true, and any other text gives false.
                    return new AndroidJSONValue(Boolean.parseBoolean(value));
                case typeNumber:
                    try {
                        // Whole numbers are tried before double. "42" gives Integer 42,
                        // "3000000000" gives Long 3000000000, and "4.5" gives a Double. Non-numeric
                        // text throws IllegalArgumentException.
                        long l = Long.parseLong(value);
                        if (l == (int) l) {
                            return new AndroidJSONValue((int) l);
                        }
                        return new AndroidJSONValue(l);
                    }
                    catch (NumberFormatException e) {
                        try {
                            double d = Double.parseDouble(value);
                            return new AndroidJSONValue(d);
                        }
                        catch (NumberFormatException e1) {
                            throw new IllegalArgumentException("Invalid JSON value");
                        }
                    }
                // JSONException from the org.json parser is rewrapped, so all parse failures share
                // one exception type.
                case typeJSONObj:
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        return new AndroidJSONValue(jsonObject);
                    }
                    catch (JSONException e) {
                        throw new IllegalArgumentException("Invalid JSON value " + e.toString());
                    }
                case typeJSONArr:
                    try {
                        JSONArray jsonArray = new JSONArray(value);
                        return new AndroidJSONValue(jsonArray);
                    }
                    catch (JSONException e) {
                        throw new IllegalArgumentException("Invalid JSON value " + e.toString());
                    }
                // The text is ignored; the cast picks the String constructor, since a bare null
                // would match several overloads.
                case typeNull:
                    return new AndroidJSONValue((String)null);
                // Any text is kept as-is.
                case typeString:
                default:
                    return new AndroidJSONValue(value);
            }
        }
    }

    public AndroidJSONValue() { raw = null; }
    public AndroidJSONValue(String x) { raw = x; }
    public AndroidJSONValue(boolean x) { raw = x; }
    public AndroidJSONValue(Number x) { raw = x; }
    public AndroidJSONValue(JSONObject x) { raw = x; }
    public AndroidJSONValue(JSONArray x) { raw = x; }
    /**
     * Reached only from fromObject, after its type check.
     */
    private AndroidJSONValue(Object x) { raw = x;}
    public Object getRaw() { return raw; }

    /**
     * Null reports void.class and every numeric box reports Number.class, so Integer, Long and
     * Double values share one type; other values report their own class.
     */
    public Class<?> getType() {
        return raw == null ? void.class :
                raw instanceof Number ? Number.class : raw.getClass();
    }

    public boolean isNull() { return raw == null; }
    public boolean isString() { return raw instanceof String; }
    public boolean isBoolean() { return raw instanceof Boolean; }
    public boolean isNumber() { return raw instanceof Number; }
    public boolean isJSONObject() { return raw instanceof JSONObject; }
    public boolean isJSONArray() { return raw instanceof JSONArray; }
    /**
     * Each check is exclusive, so their order does not change the result; null falls through to
     * typeNull.
     */
    public AndroidJSONType type() {
        return isString() ? AndroidJSONType.typeString :
                isBoolean() ? AndroidJSONType.typeBool :
                isNumber() ? AndroidJSONType.typeNumber :
                isJSONObject() ? AndroidJSONType.typeJSONObj :
                isJSONArray() ? AndroidJSONType.typeJSONArr : AndroidJSONType.typeNull;
    }

    /**
     * These casts throw ClassCastException when the value is of another kind; asBoolean on a null
     * value throws NullPointerException while unboxing.
     */
    public String asString() { return (String)raw; }
    public boolean asBoolean() { return (Boolean)raw; }
    public Number asNumber() { return (Number)raw; }
    public JSONObject asJSONObject() { return (JSONObject)raw; }
    public JSONArray asJSONArray() { return (JSONArray)raw; }

    /**
     * Equality and hash follow the wrapped value alone.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(raw);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AndroidJSONValue)) {
            return false;
        }
        AndroidJSONValue that = (AndroidJSONValue)obj;
        return Objects.equals(this.raw, that.raw);
    }

    @Override
    public String toString() {
        return Objects.toString(raw);
    }
}
