/*
 * Records the JSON class of a kind of value; three shared instances use Boolean, Number and
 * String, and the protected constructor allows subclasses.
 */
package com.apptimize;


public class ValueType<J>
{
    public static final ValueType<Boolean> BOOLEAN = new ValueType<Boolean>(Boolean.class);
    public static final ValueType<Number> INTEGER = new ValueType<Number>(Number.class);
    public static final ValueType<String> TEXT = new ValueType<String>(String.class);

    private final Class<J> jsonClass;

    protected ValueType(Class<J> jsonClass)
    {
        this.jsonClass = jsonClass;
    }
}
