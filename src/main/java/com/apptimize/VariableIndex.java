/*
 * The given map is copied at construction, so later changes to it do not reach the index. lookup
 * never returns null: an unknown id gives an empty VariableMap.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The VariableMap of each configuration, by the configuration's id. */
class VariableIndex
{
    private final Map<String, VariableMap> maps;

    VariableIndex()
    {
        this(Collections.<String, VariableMap>emptyMap());
    }

    VariableIndex(Map<String, VariableMap> maps)
    {
        this.maps = new HashMap<String, VariableMap>(maps);
    }

    VariableMap lookup(String id)
    {
        VariableMap found = maps.get(id);
        // A fresh empty map on each miss, whose namesFor returns an empty set for any variant.
        return found == null ? new VariableMap(Collections.<Long, Set<String>>emptyMap()) : found;
    }
}
