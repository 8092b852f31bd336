package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Attributes
{
    private final Map<String, Object> values;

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
