/*
 * ValueParser that builds a JSONObject from text, and that throws JSONException on malformed
 * input.
 */
package com.apptimize;

import org.json.JSONObject;

final class JsonParser implements ValueParser<JSONObject> {
    @Override
    public JSONObject parse(String text) {
        return new JSONObject(text);
    }
}
