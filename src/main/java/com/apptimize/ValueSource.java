/*
 * Base for values resolved against an AudienceQuery. Subclasses supply resolve; by default
 * writeJson stores the argument under KEY, matchesQuery answers false and clear does nothing.
 */
package com.apptimize;

import org.json.JSONObject;

public abstract class ValueSource
{
    static final String KEY = "";

    protected final String argument;

    protected ValueSource(String argument)
    {
        this.argument = argument;
    }

    public void writeJson(JSONObject json)
    {
        json.put(KEY, argument);
    }

    public boolean matchesQuery(AudienceQuery query)
    {
        return false;
    }

    public abstract Object resolve(AudienceQuery query);

    public void clear()
    {
    }
}
