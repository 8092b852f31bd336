package com.apptimize;

import java.util.Map;

public class ConfigStore
{
    private final AttributeStore attributes = new AttributeStore();

    public ConfigStore(DatabaseProvider storageProvider, AppContext context)
    {
    }

    public Map<String, Object> get(AttributeFilter filter)
    {
        return attributes.filter(filter);
    }
}
