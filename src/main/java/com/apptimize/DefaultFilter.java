/*
 * An AttributeFilter that keeps every entry, including those with null values.
 */
package com.apptimize;

import java.util.Map;

/** Accepts every attribute. */
class DefaultFilter implements AttributeFilter
{
    @Override
    public boolean accepts(Map.Entry<String, Object> entry)
    {
        return true;
    }
}
