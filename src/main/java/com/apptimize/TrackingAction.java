/*
 * Action subclass with no fields of its own: writeJson adds nothing, and getTypeName returns the
 * class constant.
 */
package com.apptimize;

import org.json.JSONObject;

public class TrackingAction extends Action
{
    private static final String TYPE_NAME = "";

    public TrackingAction(SdkConfig sdkConfig, SdkState sdkState)
    {
        super(sdkConfig, sdkState);
    }

    @Override
    protected void writeJson(JSONObject json)
    {
    }

    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }
}
