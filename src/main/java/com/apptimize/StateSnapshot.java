/*
 * Each collection is wrapped once in the constructor and handed out as it is by its getter; the
 * assignment may be null, as StateFactory's empty snapshot shows.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What the last evaluation of the configuration gave: the variables, their experiments, the ids and the features. */
class StateSnapshot
{
    /**
     * Null when there is no assignment; StateFactory reads and writes it as optional.
     */
    private final Assignment assignment;
    private final Map<String, AbstractAttribute> variables;
    private final Map<String, AbstractAttribute> legacyVariables;
    private final Map<String, Long> variableExperiments;
    private final Set<Long> ids;
    private final Set<String> keys;
    private final List<Features> features;

    StateSnapshot(Assignment assignment, Map<String, AbstractAttribute> variables, Map<String, AbstractAttribute> legacyVariables,
                  Map<String, Long> variableExperiments, Set<Long> ids, Set<String> keys, List<Features> features)
    {
        this.assignment = assignment;
        // These are unmodifiable views, not copies: callers can't change them through the getters,
        // but changes to the collections passed in still show through.
        this.variables = Collections.unmodifiableMap(variables);
        this.legacyVariables = Collections.unmodifiableMap(legacyVariables);
        this.variableExperiments = Collections.unmodifiableMap(variableExperiments);
        this.ids = Collections.unmodifiableSet(ids);
        this.keys = Collections.unmodifiableSet(keys);
        this.features = Collections.unmodifiableList(features);
    }

    Assignment getAssignment()
    {
        return assignment;
    }

    Map<String, AbstractAttribute> getVariables()
    {
        return variables;
    }

    Map<String, AbstractAttribute> getLegacyVariables()
    {
        return legacyVariables;
    }

    Map<String, Long> getVariableExperiments()
    {
        return variableExperiments;
    }

    Set<Long> getIds()
    {
        return ids;
    }

    Set<String> getKeys()
    {
        return keys;
    }

    List<Features> getFeatures()
    {
        return features;
    }
}
