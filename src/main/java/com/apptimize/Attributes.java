package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Attributes
{
    private static final String PACKAGE = "package";
    private static final String MODEL = "model";
    private static final String MANUFACTURER = "manufacturer";
    private static final String OS_VERSION = "os_version";

    private final Map<String, Object> values;

    /** The attributes of the device and the app. */
    public static Attributes create(Context context, AppContext appContext)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(PACKAGE, context.getPackageName());
        values.put(MODEL, Build.MODEL);
        values.put(MANUFACTURER, Build.MANUFACTURER);
        values.put(OS_VERSION, Build.VERSION.SDK_INT);
        return new Attributes(values);
    }

    public Attributes(Map<String, Object> values)
    {
        this.values = new HashMap<String, Object>(values);
    }

    public Object get(String key)
    {
        return values.get(key);
    }

    public boolean contains(String key)
    {
        return values.containsKey(key);
    }

    public Map<String, Object> asMap()
    {
        return Collections.unmodifiableMap(values);
    }
}
