/*
 * Extends Constants with an optional name and parameter map taken from the builder; both are added
 * to the JSON form.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedParams extends Constants
{
    private final String name;

    private final Map<String, Object> params;

    public NamedParams(AbstractBuilder<?> builder)
    {
        super(builder);
        name = AbstractBuilder.getName(builder);
        params = AbstractBuilder.getParams(builder);
    }

    static SettingsBuilder builder()
    {
        return new SettingsBuilder();
    }

    @Override
    public String getName()
    {
        // Falls back to the superclass name when the builder supplied none.
        return name == null ? super.getName() : name;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();
        // In org.json, put with a null value removes the key, so an unnamed instance has no "name"
        // here even though getName returns the fallback.
        json.put("name", name);
        if (params != null)
        {
            // The map's entries go into a new JSONObject; without params the key is absent
            // altogether.
            json.put("params", new JSONObject(params));
        }
        return json;
    }
}
