/*
 * Base for fluent request builders. Subclasses supply self() so that each setter returns the
 * concrete builder type, and build() turns the collected state into a Constants subclass. The
 * builder holds timing values, a config map, a sequence number, an int type code and a map of
 * extra fields. Static getters let package code read this private state from any builder, whatever
 * its type parameters.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The recursive bound lets chains such as setWallTime(t).setSequence(n) keep the subclass type
 * without casts.
 */
public abstract class Observer<T extends Observer<T, R>, R extends Constants>
{
    /**
     * Package-visible so subclasses can assign their type code directly.
     */
    int type;

    /**
     * Extra key/value pairs added through field(); a repeated key keeps its last value.
     */
    final Map<String, Object> fields = new HashMap<>();

    private long wallTime;

    private long timestamp;

    private long elapsedRealtime;

    private long clockOffset;

    private Map<String, Object> config;

    private long sequence;

    protected abstract T self();

    public abstract R build();

    public T setWallTime(long wallTime)
    {
        this.wallTime = wallTime;
        return self();
    }

    public long getWallTime()
    {
        return wallTime;
    }

    public T setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
        return self();
    }

    public T setElapsedRealtime(long elapsedRealtime)
    {
        this.elapsedRealtime = elapsedRealtime;
        return self();
    }

    public long getElapsedRealtime()
    {
        return elapsedRealtime;
    }

    public T setClockOffset(long clockOffset)
    {
        this.clockOffset = clockOffset;
        return self();
    }

    /**
     * Keeps the caller's map reference, so later changes to that map show through getConfig.
     */
    public T setConfig(Map<String, Object> config)
    {
        this.config = config;
        return self();
    }

    public T setSequence(long sequence)
    {
        this.sequence = sequence;
        return self();
    }

    /**
     * Package-private, so only code in the package, such as subclasses' named setters, adds
     * fields.
     */
    T field(String key, Object value)
    {
        fields.put(key, value);
        return self();
    }

    /**
     * Static and typed with wildcards, so callers can read a builder's state without knowing its T
     * and R.
     */
    static long getSequence(Observer<?, ?> builder)
    {
        return builder.sequence;
    }

    static long getTimestamp(Observer<?, ?> builder)
    {
        return builder.timestamp;
    }

    static long getClockOffset(Observer<?, ?> builder)
    {
        return builder.clockOffset;
    }

    static Map<String, Object> getConfig(Observer<?, ?> builder)
    {
        return builder.config;
    }
}
