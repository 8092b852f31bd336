package com.apptimize;

import org.json.JSONObject;

public class Audience
{
    private static final String KEY = "";
    private static final int NONE = 0;
    private static final int TRACKING_ONLY = 1;
    private static final int ALL = 2;

    private int level;

    private Audience(int level)
    {
        this.level = level;
    }

    public static Audience createDefault()
    {
        return new Audience(NONE);
    }

    public static Audience fromJson(JSONObject json)
    {
        return new Audience(json.optInt(KEY, NONE));
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        json.put(KEY, level);
        return json;
    }

    public void enableTrackingOnly()
    {
        level = TRACKING_ONLY;
    }

    public void enableAll()
    {
        level = ALL;
    }
}
