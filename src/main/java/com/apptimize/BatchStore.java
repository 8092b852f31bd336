/*
 * A session store that also queues event JSON objects, removes sent ones and stores strings by
 * key.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface BatchStore extends SessionStore
{
    void addEvent(JSONObject event);

    void removeEvents(List<JSONObject> events);

    void putString(String key, String value);
}
