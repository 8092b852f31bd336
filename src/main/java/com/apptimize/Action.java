package com.apptimize;

import org.json.JSONObject;

public abstract class Action
{
    private static final String KEY = "";

    public static boolean flag;
    public static boolean enabled;

    private final SdkConfig sdkConfig;
    private final SdkState sdkState;

    protected Action(SdkConfig sdkConfig, SdkState sdkState)
    {
        this.sdkConfig = sdkConfig;
        this.sdkState = sdkState;
    }

    public static Action parse(JSONObject json, AppContext context)
    {
        return new TrackingAction(SdkConfig.parse(json, context), SdkState.parse(json, context));
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        json.put(KEY, getTypeName());
        sdkConfig.writeTo(json);
        sdkState.writeTo(json);
        writeJson(json);
        return json;
    }

    protected abstract void writeJson(JSONObject json);

    public abstract String getTypeName();

    public String buildDescription(String typeName, Object detail, String name)
    {
        StringBuilder description = new StringBuilder(typeName);
        if (detail != null) {
            description.append(detail);
        }
        return description.append(name).toString();
    }
}
