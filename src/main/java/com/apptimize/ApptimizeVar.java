package com.apptimize;

/** A dynamic variable: its name and the value the app uses when no experiment sets it. */
public class ApptimizeVar<T>
{
    private final String name;
    private final T defaultValue;

    private ApptimizeVar(String name, T defaultValue)
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<Integer> createInteger(String name, int defaultValue)
    {
        return new ApptimizeVar<Integer>(name, defaultValue);
    }

    public String getName()
    {
        return name;
    }

    public T getDefaultValue()
    {
        return defaultValue;
    }
}
