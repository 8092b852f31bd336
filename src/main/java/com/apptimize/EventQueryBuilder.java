/*
 * Collects a limit and a set of ids through chained setters that return self(); build wraps the
 * builder in an EventQuery, which reads the values back through the static getLimit and getIds.
 */
package com.apptimize;

import java.util.Set;

public abstract class EventQueryBuilder <T extends EventQueryBuilder<T>> extends Observer<T, EventQuery>
{
    private int limit;

    private Set<Long> ids;

    public T limit(int inLimit)
    {
        limit = inLimit;
        return self();
    }

    public T ids(Set<Long> inIds)
    {
        ids = inIds;
        return self();
    }

    @Override
    public EventQuery build()
    {
        return new EventQuery(this);
    }

    static int getLimit(EventQueryBuilder builder)
    {
        return builder.limit;
    }

    static Set getIds(EventQueryBuilder builder)
    {
        return builder.ids;
    }
}
