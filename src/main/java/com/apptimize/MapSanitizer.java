package com.apptimize;

import java.util.Collections;
import java.util.Map;

public final class MapSanitizer
{
    /** Drops the entries whose value is null, as their JSON form holds none of them. */
    public static void sanitize(Map<String, Object> map)
    {
        map.values().removeAll(Collections.singleton(null));
    }
}
