/*
 * A value source whose value is its argument string, whatever the query.
 */
package com.apptimize;

public class ConstantSource extends ValueSource
{
    public ConstantSource(String value)
    {
        super(value);
    }

    @Override
    public Object resolve(AudienceQuery query)
    {
        return argument;
    }
}
