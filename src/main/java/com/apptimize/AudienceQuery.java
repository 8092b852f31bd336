package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AudienceQuery
{
    private final Attributes attributes;
    private final Map<String, Object> deviceProperties;
    private final Map<String, Object> persistentData;
    private final Map<String, Boolean> state;
    private final List<Map<String, Object>> experiments;
    private final Map<String, Set<String>> eventNames;
    private final EvaluationMode mode;
    private final int sessionNumber;

    public AudienceQuery(Attributes attributes, Map<String, Object> deviceProperties, Map<String, Object> persistentData,
            Map<String, Boolean> state, List<Map<String, Object>> experiments, Map<String, Set<String>> eventNames,
            EvaluationMode mode, int sessionNumber)
    {
        this.attributes = attributes;
        this.deviceProperties = deviceProperties;
        this.persistentData = persistentData;
        this.state = state;
        this.experiments = experiments;
        this.eventNames = eventNames;
        this.mode = mode;
        this.sessionNumber = sessionNumber;
    }

    public AudienceQuery withState(Map<String, Boolean> newState)
    {
        return new AudienceQuery(attributes, deviceProperties, persistentData, newState, experiments, eventNames, mode, sessionNumber);
    }

    public AudienceQuery withPriority(int priority)
    {
        return new AudienceQuery(attributes, deviceProperties, persistentData, state, experiments, eventNames, mode, priority);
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
