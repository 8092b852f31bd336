/*
 * A value source that resolves to the device property named by its argument; it matches every
 * query.
 */
package com.apptimize;

public class ContextSource extends ValueSource
{
    public ContextSource(String key, AppContext context)
    {
        super(key);
    }

    @Override
    public boolean matchesQuery(AudienceQuery query)
    {
        return true;
    }

    @Override
    public Object resolve(AudienceQuery query)
    {
        return query.getDeviceProperties().get(argument);
    }
}
