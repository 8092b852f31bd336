/*
 * JSONObject whose constructor puts the name and then the value under KEY; the core and variable
 * arguments are not read.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariableEntry extends JSONObject
{
    private static final String KEY = "";

    VariableEntry(SdkCore core, ApptimizeVar variable, String name, Object value) throws JSONException
    {
        put(KEY, name);
        put(KEY, value);
    }
}
