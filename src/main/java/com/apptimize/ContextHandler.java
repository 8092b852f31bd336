/*
 * Loads a stored snapshot into SnapshotManager when the scheduler hands over the stored string.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Restores the stored snapshot at start, unless the one in memory is newer. */
class ContextHandler implements SnapshotScheduler.Handler
{
    final SnapshotManager manager;
    final AppContext context;

    ContextHandler(SnapshotManager manager, AppContext context)
    {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void load(String stored)
    {
        try
        {
            Snapshot snapshot = Snapshot.deserialize(new JSONObject(stored), context);
            // The version check and the swap run under the manager's lock, so no other snapshot
            // update can slip in between them.
            synchronized (manager)
            {
                // a reload on the foreground keeps what was recorded since the last save
                if (snapshot.getVersion() > manager.snapshot.getVersion())
                {
                    // Equal versions keep the in-memory snapshot; only a strictly newer stored one
                    // replaces it.
                    manager.snapshot = snapshot;
                }
            }
        }
        catch (JSONException e)
        {
            // Unparsable stored text is reported, and the in-memory snapshot stays as it is.
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
        }
    }

    @Override
    public String save()
    {
        return null;
    }
}
