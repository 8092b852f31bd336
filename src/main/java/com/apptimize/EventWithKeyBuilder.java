/*
 * Builds a keyed event record: the constructor fixes the type code, and key stores the EventKey's
 * name, for example "m", in the key field.
 */
package com.apptimize;

class EventWithKeyBuilder extends AbstractBuilder<EventWithKeyBuilder>
{
    static EventWithKeyBuilder builder()
    {
        return new EventWithKeyBuilder();
    }

    EventWithKeyBuilder()
    {
        type = 1;
    }

    EventWithKeyBuilder key(EventKey key)
    {
        return field("key", key.name());
    }

    @Override
    protected EventWithKeyBuilder self()
    {
        return this;
    }
}
