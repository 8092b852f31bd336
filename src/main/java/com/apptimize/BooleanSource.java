package com.apptimize;

public class BooleanSource extends ValueSource
{
    public BooleanSource(String value)
    {
        super(value);
    }

    @Override
    public Object resolve(AudienceQuery query)
    {
        // Ignores the query; only "true", in any letter case, gives true, and any other argument
        // gives false.
        return Boolean.valueOf(argument);
    }
}
