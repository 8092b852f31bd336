/*
 * Caches one Assignment in memory and mirrors it to storage under one of two keys, chosen at
 * construction. The cache is filled from storage on creation and on refresh. set and clear change
 * both memory and storage, and every access locks the holder.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One state of StateSyncManager (the server's or the pending one): an assignment kept in storage. */
class StateHolder
{
    private static final String SERVER_KEY = "server_state";
    private static final String PENDING_KEY = "pending_state";

    final DatabaseProvider storage;
    final AppContext context;
    final String key;
    private Assignment assignment;

    StateHolder(DatabaseProvider storage, AppContext context, boolean pending)
    {
        this.storage = storage;
        this.context = context;
        this.key = pending ? PENDING_KEY : SERVER_KEY;
        // Loaded eagerly, so get returns the stored value, or null, from the start.
        this.assignment = load();
    }

    synchronized Assignment get()
    {
        return assignment;
    }

    synchronized void set(Assignment assignment)
    {
        // Memory is updated before the write, so when toJson fails the holder keeps the new
        // assignment while storage keeps the old one.
        this.assignment = assignment;
        try
        {
            storage.writeString(key, assignment.toJson().toString());
        }
        catch (JSONException e)
        {
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
        }
    }

    /** Reads the state back from storage, where another process may have changed it. */
    synchronized void refresh()
    {
        assignment = load();
    }

    synchronized void clear()
    {
        assignment = null;
        storage.writeString(key, null);
    }

    private Assignment load()
    {
        String stored = storage.readString(key);
        if (stored == null)
        {
            return null;
        }
        try
        {
            return Assignment.fromJson(new JSONObject(stored), context);
        }
        catch (JSONException e)
        {
            context.getEventTracker().trackError(EventType.PARSE_ERROR, e);
            // Unparseable text reads as no assignment, and it stays in storage until set or clear
            // overwrites it.
            return null;
        }
    }
}
