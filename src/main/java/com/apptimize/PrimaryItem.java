/*
 * An Item holding a property name and value next to the payload given to Item; describe reports
 * only the name, so items that set the same property to different values describe alike.
 */
package com.apptimize;

/** An item that sets a property of the matched view; its payload is dispatched when it is applied. */
public class PrimaryItem extends Item
{
    private final String name;
    private final Object value;

    public PrimaryItem(String name, Object value, Object payload)
    {
        super(payload);
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    public String describe()
    {
        return name;
    }
}
