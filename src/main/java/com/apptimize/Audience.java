package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Audience
{
    private static final String KEY = "";
    private static final int NONE = 0;
    private static final int TRACKING_ONLY = 1;
    private static final int ALL = 2;

    private int level;
    private final Map<String, Double> values = new HashMap<String, Double>();
    private final Map<String, Double> aggregates = new HashMap<String, Double>();

    private Audience(int level)
    {
        this.level = level;
    }

    public static Audience createDefault()
    {
        return new Audience(NONE);
    }

    public static Audience fromJson(JSONObject json)
    {
        return new Audience(json.optInt(KEY, NONE));
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        json.put(KEY, level);
        return json;
    }

    public void enableTrackingOnly()
    {
        level = TRACKING_ONLY;
    }

    public void enableAll()
    {
        level = ALL;
    }

    /** Adds to the total recorded under the name. */
    public synchronized void addValue(String name, double value)
    {
        Double total = values.get(name);
        values.put(name, total == null ? value : total + value);
    }

    /** Adds to the aggregate kept under the name, apart from the plain values. */
    public synchronized void addAggregate(String name, double value)
    {
        Double total = aggregates.get(name);
        aggregates.put(name, total == null ? value : total + value);
    }
}
