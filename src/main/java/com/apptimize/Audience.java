/*
 * Keeps an audience level with two maps of named running totals. fromJson and toJson round-trip
 * it: empty maps are left out on write, and missing ones are read as empty.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Audience
{
    private static final String KEY = "";
    private static final String VALUES = "values";
    private static final String AGGREGATES = "aggregates";
    /**
     * Levels are stored as integers in JSON; a missing level reads as NONE.
     */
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
        Audience audience = new Audience(json.optInt(KEY, NONE));
        readTotals(json.optJSONObject(VALUES), audience.values);
        readTotals(json.optJSONObject(AGGREGATES), audience.aggregates);
        return audience;
    }

    private static void readTotals(JSONObject json, Map<String, Double> totals)
    {
        // A missing section leaves the totals empty, which matches toJson leaving out empty maps.
        if (json == null)
        {
            return;
        }
        Iterator<String> names = json.keys();
        while (names.hasNext())
        {
            String name = names.next();
            totals.put(name, json.getDouble(name));
        }
    }

    /** The level, and the recorded values and aggregates where there are any. */
    public synchronized JSONObject toJson()
    {
        // Synchronized with the adders so the maps are not copied while one is being updated.
        JSONObject json = new JSONObject();
        json.put(KEY, level);
        if (!values.isEmpty())
        {
            json.put(VALUES, new JSONObject(values));
        }
        if (!aggregates.isEmpty())
        {
            json.put(AGGREGATES, new JSONObject(aggregates));
        }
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
        // The first call stores the value and later calls add to it, so addValue("clicks", 2) then
        // addValue("clicks", 3) leaves 5.0.
        values.put(name, total == null ? value : total + value);
    }

    /** Adds to the aggregate kept under the name, apart from the plain values. */
    public synchronized void addAggregate(String name, double value)
    {
        Double total = aggregates.get(name);
        // Same summing as addValue but in a separate map, so one name can have both a value and an
        // aggregate with different totals.
        aggregates.put(name, total == null ? value : total + value);
    }
}
