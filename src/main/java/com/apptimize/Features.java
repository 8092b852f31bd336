/*
 * Parses a feature's JSON into a path of components and a list of items, keeping the JSON itself
 * so toJson can return it; a missing "path" or "items" key reads as an empty array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A feature a metric measures, as the configuration describes it. */
public class Features
{
    public static boolean enabled;
    public static boolean invokeTracing;

    private final JSONObject json;
    public final List<Component> path;
    public final List<Item> items;

    public Features(JSONObject json)
    {
        this.json = json;
        List<Component> components = Component.listFromJson(json.has("path") ? json.getJSONArray("path") : new JSONArray());
        // A feature that names no view keeps its items at the root, where no view matches them.
        if (components.isEmpty())
        {
            components.add(new Component(new HashMap<String, Object>()));
        }
        // The path therefore always has at least one component.
        path = components;
        items = Item.listFromJson(json.has("items") ? json.getJSONArray("items") : new JSONArray());
    }

    public static List<Features> fromJson(JSONArray array)
    {
        List<Features> list = new ArrayList<Features>();
        for (int i = 0; i < array.length(); i++)
        {
            // Each element must be a JSON object; getJSONObject throws JSONException otherwise.
            list.add(new Features(array.getJSONObject(i)));
        }
        return list;
    }

    public static JSONArray toJson(List<Features> list)
    {
        JSONArray array = new JSONArray();
        for (Features features : list)
        {
            // Puts the JSONObject each feature holds, not a copy, so changing the array's entries
            // changes the features' stored JSON.
            array.put(features.json);
        }
        return array;
    }
}
