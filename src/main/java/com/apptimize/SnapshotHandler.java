/*
 * Stores SnapshotManager's last version as decimal text and reads it back.
 */
package com.apptimize;

/** Keeps the last version the server acknowledged. */
class SnapshotHandler implements SnapshotScheduler.Handler
{
    final SnapshotManager manager;

    SnapshotHandler(SnapshotManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void load(String stored)
    {
        synchronized (manager)
        {
            // Taking the max means a stored older version never lowers the one already held:
            // stored 4 with 7 held keeps 7.
            manager.lastVersion = Math.max(manager.lastVersion, Long.parseLong(stored));
        }
    }

    @Override
    public String save()
    {
        return String.valueOf(manager.getLastVersion());
    }
}
