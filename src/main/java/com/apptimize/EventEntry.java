/*
 * A leaf configuration node for an event: it keeps a private copy of its JSON and the conditions
 * parsed from it, and reaches visitors through the EventEntry overload of visit.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class EventEntry implements ConfigNode
{
    private static final String KEY = "";

    private final JSONObject json;
    private final SdkConfig conditions;

    private EventEntry(JSONObject json, SdkConfig conditions)
    {
        this.json = json;
        this.conditions = conditions;
    }

    public static EventEntry parse(JSONObject json, AppContext context)
    {
        // The JSON is copied through its text, so later edits to the caller's object don't change
        // this entry.
        return new EventEntry(new JSONObject(json.toString()), SdkConfig.parse(json, context));
    }

    /** The conditions under which the event counts for the user. */
    public List<Condition> getConditions()
    {
        return conditions.getRules();
    }

    public Long getId()
    {
        // isNull covers both a missing key and an explicit JSON null, giving null instead of an
        // exception.
        return json.isNull(KEY) ? null : json.getLong(KEY);
    }

    public JSONObject toJson()
    {
        // Returns a fresh copy each time, so callers cannot edit the stored JSON.
        return new JSONObject(json.toString());
    }

    @Override
    public boolean accept(ConfigSource visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        return Collections.emptyList();
    }
}
