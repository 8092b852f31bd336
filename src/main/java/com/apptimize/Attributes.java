/*
 * Holds the user's attributes as an unmodifiable snapshot that update swaps whole.
 */
package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Attributes
{
    /**
     * Volatile and replaced rather than changed, so a reader on another thread sees either the old
     * or the new map complete.
     */
    private volatile Map<String, Object> values;

    /** The user's attributes: empty until the manager hands over those set through the facade. */
    public static Attributes create(Context context, AppContext appContext)
    {
        return new Attributes(new HashMap<String, Object>());
    }

    public Attributes(Map<String, Object> values)
    {
        update(values);
    }

    /** From now on these are the given attributes. */
    void update(Map<String, Object> values)
    {
        // Because of the copy, later changes to the caller's map do not show here; a null map
        // throws.
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    public Object get(String key)
    {
        return values.get(key);
    }

    public boolean contains(String key)
    {
        return values.containsKey(key);
    }

    public Map<String, Object> asMap()
    {
        // The returned map cannot be modified; to change attributes, call update.
        return values;
    }
}
