/*
 * Holds a read-only list of conditions parsed from one array in a JSON object, and writes them
 * back under the same key; SdkState reuses parseRules for the same format.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkConfig
{
    private static final String KEY = "";

    private final List<Condition> rules;

    SdkConfig(List<Condition> rules)
    {
        this.rules = Collections.unmodifiableList(rules);
    }

    public static SdkConfig parse(JSONObject json, AppContext context)
    {
        return new SdkConfig(parseRules(json, context));
    }

    static List<Condition> parseRules(JSONObject json, AppContext context)
    {
        List<Condition> rules = new ArrayList<Condition>();
        // optJSONArray gives null when the key is missing or is not an array, so such input yields
        // an empty rule list rather than an error.
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int index = 0; index < array.length(); ++index) {
                rules.add(Condition.parse(array.getJSONObject(index), context));
            }
        }
        return rules;
    }

    public void writeTo(JSONObject json)
    {
        // Nothing is written for an empty list, so parsing the output again still gives an empty
        // list.
        if (!rules.isEmpty()) {
            json.put(KEY, Condition.toJsonArray(rules));
        }
    }

    public List<Condition> getRules()
    {
        return rules;
    }
}
