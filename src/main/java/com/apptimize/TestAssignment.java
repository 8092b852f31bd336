/*
 * Holds a fixed value beside the base attribute fields. The JSON constructor reads the value from
 * the TYPE_NAME key through JsonUtils.toJavaValue, and writeJson writes the base fields and then
 * the value under that same key, so the two round-trip.
 */
package com.apptimize;

import org.json.JSONObject;

/** A variable's value as an experiment's variant sets it. */
public class TestAssignment extends AbstractAttribute
{
    static final String TYPE_NAME = "";

    private final Object value;

    public TestAssignment(String name, boolean enabled, SdkConfig sdkConfig, SdkState sdkState, Object value)
    {
        super(name, enabled, sdkConfig, sdkState);
        this.value = value;
    }

    /** Reads what writeJson writes. */
    TestAssignment(JSONObject json, SdkConfig sdkConfig, SdkState sdkState)
    {
        super(json, sdkConfig, sdkState);
        // opt returns null for an absent key instead of throwing, so toJavaValue is then given
        // null.
        this.value = JsonUtils.toJavaValue(json.opt(TYPE_NAME));
    }

    @Override
    public Object getValue()
    {
        return value;
    }

    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    @Override
    protected void writeJson(JSONObject json)
    {
        super.writeJson(json);
        // Written after the base fields, under the key the JSON constructor reads.
        json.put(TYPE_NAME, JsonUtils.toJsonValue(value));
    }
}
