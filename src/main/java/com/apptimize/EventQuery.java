/*
 * A Constants record for an event query that adds a limit and an optional set of ids to the shared
 * JSON; its nested builder fixes the type code.
 */
package com.apptimize;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQuery extends Constants
{
    private final int limit;

    private final Set<Long> ids;

    @SuppressWarnings("unchecked")
    public EventQuery(EventQueryBuilder<?> builder)
    {
        super(builder);
        limit = EventQueryBuilder.getLimit(builder);
        ids = EventQueryBuilder.getIds(builder);
    }

    static QueryBuilder builder()
    {
        return new QueryBuilder();
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = super.toJson();
        json.put("limit", limit);
        // Without ids the key is left out entirely, while limit is always written.
        if (ids != null)
        {
            json.put("ids", new JSONArray(ids));
        }
        return json;
    }

    static class QueryBuilder extends EventQueryBuilder<QueryBuilder>
    {
        QueryBuilder()
        {
            type = 5;
        }

        @Override
        protected QueryBuilder self()
        {
            return this;
        }
    }
}
