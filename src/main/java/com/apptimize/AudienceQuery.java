/*
 * An immutable set of inputs an audience condition is evaluated against: attributes, device
 * properties, persistent data, state, experiments, event names, mode, session number and time.
 * Value sources read from it, as AttributeSource does through getAttributes. The with methods
 * return changed copies, so one base query can be varied per evaluation.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AudienceQuery
{
    /**
     * Fields are final and set once; only the with methods produce queries that differ.
     */
    private final Attributes attributes;
    private final Map<String, Object> deviceProperties;
    private final Map<String, Object> persistentData;
    private final Map<String, Boolean> state;
    private final List<Map<String, Object>> experiments;
    private final Map<String, Set<String>> eventNames;
    private final EvaluationMode mode;
    private final int sessionNumber;
    private final long time;

    public AudienceQuery(Attributes attributes, Map<String, Object> deviceProperties, Map<String, Object> persistentData,
            Map<String, Boolean> state, List<Map<String, Object>> experiments, Map<String, Set<String>> eventNames,
            EvaluationMode mode, int sessionNumber)
    {
        // Queries built through the public constructor have time 0 until withTime gives them one.
        this(attributes, deviceProperties, persistentData, state, experiments, eventNames, mode, sessionNumber, 0L);
    }

    private AudienceQuery(Attributes attributes, Map<String, Object> deviceProperties, Map<String, Object> persistentData,
            Map<String, Boolean> state, List<Map<String, Object>> experiments, Map<String, Set<String>> eventNames,
            EvaluationMode mode, int sessionNumber, long time)
    {
        this.attributes = attributes;
        this.deviceProperties = deviceProperties;
        this.persistentData = persistentData;
        this.state = state;
        this.experiments = experiments;
        this.eventNames = eventNames;
        this.mode = mode;
        this.sessionNumber = sessionNumber;
        this.time = time;
    }

    public AudienceQuery withState(Map<String, Boolean> newState)
    {
        // The copy shares every other field's object with this query, so the maps are not
        // duplicated and the original query is unchanged.
        return new AudienceQuery(attributes, deviceProperties, persistentData, newState, experiments, eventNames, mode, sessionNumber, time);
    }

    public AudienceQuery withPriority(int priority)
    {
        return new AudienceQuery(attributes, deviceProperties, persistentData, state, experiments, eventNames, mode, priority, time);
    }

    /** A copy evaluated at the given time. */
    public AudienceQuery withTime(long newTime)
    {
        return new AudienceQuery(attributes, deviceProperties, persistentData, state, experiments, eventNames, mode, sessionNumber, newTime);
    }

    public Attributes getAttributes()
    {
        return attributes;
    }

    public Map<String, Object> getDeviceProperties()
    {
        return deviceProperties;
    }

    public Map<String, Object> getPersistentData()
    {
        return persistentData;
    }

    public int getSessionNumber()
    {
        return sessionNumber;
    }
}
