/*
 * A leaf configuration node holding a JSON object: it has no children, and accept hands itself to
 * the visitor's visit overload for ExperimentEntry.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ExperimentEntry implements ConfigNode
{
    private final JSONObject json;

    private ExperimentEntry(JSONObject json)
    {
        this.json = json;
    }

    public static ExperimentEntry parse(JSONObject json, AppContext context)
    {
        // Copies by serializing and reparsing, so later changes to the caller's object don't reach
        // this entry; the context is not used.
        return new ExperimentEntry(new JSONObject(json.toString()));
    }

    public JSONObject toJson()
    {
        // Returns a fresh copy on each call, so callers can't alter the stored JSON.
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
