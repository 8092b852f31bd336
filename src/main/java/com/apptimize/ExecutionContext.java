package com.apptimize;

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
}
