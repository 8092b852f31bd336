/*
 * Copies the outer map at construction but shares its sets. namesFor never returns null: a variant
 * with no entry, or a null entry, gives an empty set.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** For one configuration: the key lists each variant is targeted with. */
class VariableMap
{
    private final Map<Long, Set<String>> names;

    VariableMap(Map<Long, Set<String>> names)
    {
        this.names = new HashMap<Long, Set<String>>(names);
    }

    Set<String> namesFor(long variantId)
    {
        Set<String> found = names.get(variantId);
        return found == null ? Collections.<String>emptySet() : found;
    }
}
