/*
 * Process-wide registry of variables by name, keeping names in first-registration order. Each name
 * holds one variable per default-value class, and register and getAll share the class lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class VariableRegistry
{
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    /** Registers the variable once a name and type; a later one of the same name and type gets the registered one. */
    @SuppressWarnings("unchecked")
    static synchronized <T> ApptimizeVar<T> register(ApptimizeVar<T> variable)
    {
        List<ApptimizeVar> named = variables.get(variable.name);
        if (named == null) {
            named = new ArrayList<ApptimizeVar>();
            variables.put(variable.name, named);
        }
        for (ApptimizeVar registered : named) {
            // Matches by the exact runtime class of the default: an Integer and a Long default
            // under one name are separate entries, and a null default throws NullPointerException
            // here.
            if (registered.defaultValue.getClass() == variable.defaultValue.getClass()) {
                // The earlier object is returned and the new one is not stored; the unchecked cast
                // rests on the class match above.
                return (ApptimizeVar<T>) registered;
            }
        }
        named.add(variable);
        return variable;
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll()
    {
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            // Each list is copied as well as the map, so the result cannot change the registry;
            // the variables themselves are shared.
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
