/*
 * A read handle on stored data; callers finish with end(), as StateFactory does in a finally
 * block.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface SessionStore
{
    void markSuccessful();

    void end();

    String getString(String key);

    List<JSONObject> getEvents();

    int getCount();

    JSONObject getLastEvent();
}
