/*
 * Calls onExperimentsProcessed on every listener in the manager's processedListeners, in iteration
 * order, on whichever thread runs the task.
 */
package com.apptimize;

class NotifyProcessedTask implements Runnable
{
    final ExperimentManager owner;

    NotifyProcessedTask(ExperimentManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // Reads the manager's collection when run rather than a copy taken at construction, so
        // listeners added in between are included.
        for (Apptimize.OnExperimentsProcessedListener listener : owner.processedListeners)
        {
            listener.onExperimentsProcessed();
        }
    }
}
