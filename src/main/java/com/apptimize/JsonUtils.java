/*
 * Converts between org.json values and plain Java collections in both directions, recursing so
 * nested objects and arrays are converted at every depth; valuesEqual compares two JSON values in
 * their plain form.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils
{
    public static Map<String, Object> toMap(JSONObject json)
    {
        // A HashMap, so the key order of the JSON object is not kept.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            // Nested values go through toJavaValue, which calls back into toMap or toList.
            map.put(key, toJavaValue(json.opt(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array)
    {
        List<Object> list = new ArrayList<Object>(array.length());
        for(int i = 0; i < array.length(); i++)
            list.add(toJavaValue(array.opt(i)));
        return list;
    }

    /** Converts a value read from JSON into plain Java: objects to maps, arrays to lists, JSON null to null. */
    public static Object toJavaValue(Object value)
    {
        if(value instanceof JSONObject)
            return toMap((JSONObject) value);
        if(value instanceof JSONArray)
            return toList((JSONArray) value);
        if(value == JSONObject.NULL)
            return null;
        return value;
    }

    public static boolean valuesEqual(Object a, Object b)
    {
        // Both sides are converted first, so a JSONObject and a Map with the same entries are
        // compared in the same form.
        return DeepEquality.deepEquals(toJavaValue(a), toJavaValue(b));
    }

    public static JSONObject toJsonObject(Map<?, ?> map)
    {
        JSONObject json = new JSONObject();
        for(Map.Entry<?, ?> entry : map.entrySet())
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        return json;
    }

    public static JSONArray toJsonArray(Collection<?> list)
    {
        JSONArray array = new JSONArray();
        for(Object value : list)
            array.put(toJsonValue(value));
        return array;
    }

    /** The inverse of toJavaValue: maps to objects, collections to arrays, null to JSON null. */
    static Object toJsonValue(Object value)
    {
        if(value instanceof Map)
            return toJsonObject((Map<?, ?>) value);
        if(value instanceof Collection)
            return toJsonArray((Collection<?>) value);
        if(value == null)
            return JSONObject.NULL;
        return value;
    }
}
