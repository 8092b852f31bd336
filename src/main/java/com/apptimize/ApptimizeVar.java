/*
 * A named, typed variable with a default. It is made only through createInteger, which registers
 * it with VariableRegistry and returns what that call returns.
 */
package com.apptimize;

public class ApptimizeVar<T>
{
    final String name;
    final T defaultValue;

    private ApptimizeVar(String name, T defaultValue)
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<Integer> createInteger(String name, int defaultValue)
    {
        return VariableRegistry.register(new ApptimizeVar<Integer>(name, defaultValue));
    }
}
