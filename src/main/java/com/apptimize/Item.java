package com.apptimize;

public abstract class Item
{
    private final Object payload;

    protected Item(Object payload)
    {
        this.payload = payload;
    }

    public Object getPayload()
    {
        return payload;
    }

    public abstract String describe();
}
