/*
 * Builds view components as small maps: the class name plus an optional index, with null-valued
 * entries removed before the map is wrapped in a Component.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MapSanitizer
{
    /** Drops the entries whose value is null, as their JSON form holds none of them. */
    public static void sanitize(Map<String, Object> map)
    {
        // Removing through the values view deletes every entry whose value is null from the map
        // itself; an empty map stays empty.
        map.values().removeAll(Collections.singleton(null));
    }

    /** The component of a view: its class name, and its index under the given key when it has one. */
    public static Component createComponent(Class<?> viewClass, String key, Integer index)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("class", viewClass.getName());
        // The index may be null; the entry is then added and at once dropped by sanitize, leaving
        // only "class".
        map.put(key, index);
        sanitize(map);
        return new Component(map);
    }
}
