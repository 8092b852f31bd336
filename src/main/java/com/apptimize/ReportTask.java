/*
 * Delivers one snapshot to each StateChangeListener of the manager, passing the manager as the
 * source, in iteration order on the running thread.
 */
package com.apptimize;

class ReportTask implements Runnable
{
    final StateSyncManager owner;
    final Snapshot update;

    ReportTask(StateSyncManager owner, Snapshot update)
    {
        this.owner = owner;
        this.update = update;
    }

    @Override
    public void run()
    {
        for (StateChangeListener listener : owner.listeners)
        {
            listener.onStateChanged(owner, update);
        }
    }
}
