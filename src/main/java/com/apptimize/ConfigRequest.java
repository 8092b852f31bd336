/*
 * Builds a configuration request record with a fixed type code and an optional count field.
 */
package com.apptimize;

class ConfigRequest extends AbstractBuilder<ConfigRequest>
{
    ConfigRequest()
    {
        type = 12;
    }

    ConfigRequest count(int count)
    {
        return field("count", count);
    }

    @Override
    protected ConfigRequest self()
    {
        return this;
    }
}
