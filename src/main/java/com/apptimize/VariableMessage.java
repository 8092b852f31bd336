package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariableMessage extends JSONObject
{
    private static final String KEY = "";

    VariableMessage(SdkCore core, Long id, EventEntry event, AudienceQuery query) throws JSONException
    {
        put(KEY, id);
        put(KEY, event.toJson());
    }
}
