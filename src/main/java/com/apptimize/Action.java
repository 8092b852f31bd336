/*
 * Base type of the actions carried in JSON. parse reads the shared SDK config and state from the
 * same object, then picks the subclass by the type name stored under KEY. toJson writes them back
 * in the same layout.
 */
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

    /** The action of the type the JSON names. */
    public static Action parse(JSONObject json, AppContext context)
    {
        SdkConfig sdkConfig = SdkConfig.parse(json, context);
        SdkState sdkState = SdkState.parse(json, context);
        // Only the TestAssignment type name selects that subclass; any other name, or a missing
        // one, falls back to TrackingAction.
        if (TestAssignment.TYPE_NAME.equals(json.optString(KEY)))
        {
            return new TestAssignment(json, sdkConfig, sdkState);
        }
        return new TrackingAction(sdkConfig, sdkState);
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        json.put(KEY, getTypeName());
        sdkConfig.writeTo(json);
        sdkState.writeTo(json);
        // Subclass fields are written last, so a key they share with the type, config or state
        // replaces the earlier value.
        writeJson(json);
        return json;
    }

    SdkConfig getSdkConfig()
    {
        return sdkConfig;
    }

    SdkState getSdkState()
    {
        return sdkState;
    }

    protected abstract void writeJson(JSONObject json);

    public abstract String getTypeName();

    /**
     * Joins the parts with no separator and skips detail when it is null, e.g. ("Test", 5, "x")
     * gives "Test5x" and ("Test", null, "x") gives "Testx".
     */
    public String buildDescription(String typeName, Object detail, String name)
    {
        StringBuilder description = new StringBuilder(typeName);
        if (detail != null) {
            description.append(detail);
        }
        return description.append(name).toString();
    }
}
