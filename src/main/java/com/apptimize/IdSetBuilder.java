/*
 * A builder of type 6 that adds an "ids" JSON array built from a set of longs and a "config" JSON
 * object built from a map.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class IdSetBuilder extends AbstractBuilder<IdSetBuilder>
{
    static IdSetBuilder builder()
    {
        return new IdSetBuilder();
    }

    IdSetBuilder()
    {
        type = 6;
    }

    IdSetBuilder ids(Set<Long> ids)
    {
        // Array order follows the set's iteration order, which a plain Set does not fix.
        return field("ids", new JSONArray(ids));
    }

    IdSetBuilder config(Map<String, Object> config)
    {
        return field("config", new JSONObject(config));
    }

    @Override
    protected IdSetBuilder self()
    {
        return this;
    }
}
