/*
 * Small static helpers over argument maps and value lists.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public final class Arguments
{
    public static <T> Map<String, T> toMap(Map<String, Object> values, Class<T> type)
    {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Class.cast lets null through but throws ClassCastException on the first value of
            // another type, e.g. Integer.class on {"a":1,"b":"x"}.
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }

    /**
     * Counts the arguments that aren't null, e.g. (1, null, "x") gives 2, and no arguments give 0.
     */
    public static int countNonNull(Object... values)
    {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                ++count;
            }
        }
        return count;
    }
}
