/*
 * AbstractBuilder subclass with type 7 carrying two long fields, previous and new, set by
 * previousTimestamp and newTimestamp.
 */
package com.apptimize;

class TimesBuilder extends AbstractBuilder<TimesBuilder>
{
    TimesBuilder()
    {
        type = 7;
    }

    TimesBuilder previousTimestamp(long timestamp)
    {
        return field("previous", timestamp);
    }

    TimesBuilder newTimestamp(long timestamp)
    {
        return field("new", timestamp);
    }

    @Override
    protected TimesBuilder self()
    {
        return this;
    }
}
