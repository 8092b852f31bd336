/*
 * An abstract unit of configuration with an id, a priority and a JSON form; fromJson delegates to
 * ExperimentConfig.fromJson, so every context read from JSON comes from that parser.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public abstract class ExecutionContext
{
    public static ExecutionContext fromJson(JSONObject json, AppContext context)
    {
        return ExperimentConfig.fromJson(json, context);
    }

    public abstract JSONObject toJson();

    public abstract int getPriority();

    public abstract String getId();

    /** The URLs the state under this context is uploaded to; none unless the context names them. */
    public List<String> getExcludedTags()
    {
        // The default is an immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }
}
