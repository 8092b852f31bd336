/*
 * A value source that parses its string argument as a double, e.g. "3" gives 3.0 and "abc" gives
 * null.
 */
package com.apptimize;

public class NumberSource extends ValueSource
{
    public NumberSource(String value)
    {
        super(value);
    }

    @Override
    public Object resolve(AudienceQuery query)
    {
        try {
            // Surrounding whitespace is trimmed, so " 2 " gives 2.0, and exponent forms such as
            // "1e3" parse too.
            return Double.valueOf(argument);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
