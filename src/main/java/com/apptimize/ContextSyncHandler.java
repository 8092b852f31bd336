/*
 * The save side of the snapshot handler pair: it serializes the manager's current snapshot to a
 * string, and load does nothing.
 */
package com.apptimize;

import org.json.JSONException;

/** Saves the snapshot on each sync. */
class ContextSyncHandler implements SnapshotScheduler.Handler
{
    final SnapshotManager manager;
    final AppContext context;

    ContextSyncHandler(SnapshotManager manager, AppContext context)
    {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void load(String stored)
    {
    }

    @Override
    public String save()
    {
        try
        {
            return manager.getSnapshot().serialize().toString();
        }
        catch (JSONException e)
        {
            // On a serialization failure the error is tracked and null is returned instead of an
            // exception.
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
            return null;
        }
    }
}
