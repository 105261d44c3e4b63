package com.dallenia.eulastamper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One input field of a captive portal login form, as reported by the page script (name, value,
 * type). Stored in the automatic login file as {"name","value","type"}.
 */
public class SmartInputData {

    public String name;
    public String value;
    public String type;

    public SmartInputData(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("value", value);
        jsonObject.put("type", type);
        return jsonObject;
    }
}
