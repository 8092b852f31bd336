/*
 * Contract for an object that loads its settings from a JSONObject and writes them into one.
 */
package com.apptimize;

import org.json.JSONObject;

public interface Theme
{
    void applyJson(JSONObject json);

    void writeJson(JSONObject json);
}
