/*
 * Stores the event type beside the payload kept by Item, and describes itself by that type alone.
 */
package com.apptimize;

/** An item whose payload is dispatched when an event of its type happens on the matched view. */
public class SecondaryItem extends Item
{
    private final String type;

    public SecondaryItem(String type, Object payload)
    {
        super(payload);
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    @Override
    public String describe()
    {
        return type;
    }
}
