/*
 * Gets the nested object under KEY, first attaching a new empty one when the value is absent or
 * not an object, so writes to the result reach the given json.
 */
package com.apptimize;

import org.json.JSONObject;

public final class JsonHelper
{
    private static final String KEY = "";

    public static JSONObject extract(JSONObject json)
    {
        JSONObject nested = json.optJSONObject(KEY);
        if (nested == null) {
            nested = new JSONObject();
            json.put(KEY, nested);
        }
        return nested;
    }
}
