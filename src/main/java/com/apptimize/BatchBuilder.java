/*
 * Builds a batch message whose "events" field is an array of each component's JSON, in list order.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;

class BatchBuilder extends AbstractBuilder<BatchBuilder>
{
    static BatchBuilder builder()
    {
        return new BatchBuilder();
    }

    BatchBuilder()
    {
        type = 14;
    }

    BatchBuilder events(List<Component> events)
    {
        JSONArray array = new JSONArray();
        for (Component event : events)
        {
            array.put(event.toJson());
        }
        return field("events", array);
    }

    @Override
    protected BatchBuilder self()
    {
        // Returning this lets the builder's chained methods keep the BatchBuilder type.
        return this;
    }
}
