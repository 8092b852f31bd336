/*
 * A SdkConfig built through the same rule parsing but returned as the SdkState subtype.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class SdkState extends SdkConfig
{
    SdkState(List<Condition> rules)
    {
        super(rules);
    }

    public static SdkState parse(JSONObject json, AppContext context)
    {
        return new SdkState(parseRules(json, context));
    }
}
