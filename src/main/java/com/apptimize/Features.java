package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A feature a metric measures, as the configuration describes it. */
public class Features
{
    public static boolean enabled;

    private final JSONObject json;

    public Features(JSONObject json)
    {
        this.json = json;
    }

    public static List<Features> fromJson(JSONArray array)
    {
        List<Features> list = new ArrayList<Features>();
        for (int i = 0; i < array.length(); i++)
        {
            list.add(new Features(array.getJSONObject(i)));
        }
        return list;
    }

    public static JSONArray toJson(List<Features> list)
    {
        JSONArray array = new JSONArray();
        for (Features features : list)
        {
            array.put(features.json);
        }
        return array;
    }
}
