/*
 * AbstractBuilder subclass with type 2 whose time method adds a long under the field name time;
 * builder() calls the constructor.
 */
package com.apptimize;

class TimeBuilder extends AbstractBuilder<TimeBuilder>
{
    static TimeBuilder builder()
    {
        return new TimeBuilder();
    }

    TimeBuilder()
    {
        type = 2;
    }

    TimeBuilder time(long time)
    {
        return field("time", time);
    }

    @Override
    protected TimeBuilder self()
    {
        return this;
    }
}
