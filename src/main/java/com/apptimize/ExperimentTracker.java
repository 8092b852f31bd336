/*
 * Loads the saved map of tracker keys to booleans when built, keeps it in memory, and writes it
 * back only when a track call changes some value; getState hands out copies, so readers never see
 * later updates.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Remembers, in storage, whether the conditions of each event tracker that a configuration defines hold for this user. */
class ExperimentTracker
{
    private static final String KEY = "tracker_state";

    final DatabaseProvider storage;
    final AppContext context;
    /**
     * Keys are each event's JSON text, so two events with identical JSON share one entry.
     */
    private final Map<String, Boolean> state = new HashMap<String, Boolean>();

    ExperimentTracker(DatabaseProvider storage, AppContext context)
    {
        this.storage = storage;
        this.context = context;
        String stored = storage.readString(KEY);
        if (stored == null)
        {
            // Nothing stored yet: the map starts empty.
            return;
        }
        try
        {
            JSONObject json = new JSONObject(stored);
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                state.put(key, json.getBoolean(key));
            }
        }
        catch (JSONException e)
        {
            // On malformed storage the error is reported and the entries read before it are kept.
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
        }
    }

    synchronized Map<String, Boolean> getState()
    {
        return new HashMap<String, Boolean>(state);
    }

    synchronized void track(List<EventEntry> events, AudienceQuery query)
    {
        boolean changed = false;
        for (EventEntry event : events)
        {
            Boolean held = StateSyncManager.allMatch(event.getConditions(), query);
            // put returns the previous value, or null for a new key, so a first-seen event always
            // counts as a change because held.equals(null) is false; a stored true now false also
            // counts.
            changed |= !held.equals(state.put(event.toJson().toString(), held));
        }
        if (changed)
        {
            // Written once per call after the loop, and not at all when every value stayed the
            // same.
            storage.writeString(KEY, JsonUtils.toJsonObject(state).toString());
        }
    }
}
