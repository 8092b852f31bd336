/*
 * Wraps a Runnable together with its StateSyncManager; run delegates to the wrapped Runnable on
 * the current thread.
 */
package com.apptimize;

class ReconcileTask implements Runnable
{
    final StateSyncManager owner;
    final Runnable runnable;

    ReconcileTask(StateSyncManager owner, Runnable runnable)
    {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        runnable.run();
    }
}
