/*
 * Calls notifyChanged on each ChangeListener of the manager, reading the listeners collection at
 * run time, in iteration order.
 */
package com.apptimize;

class NotifyUpdatedTask implements Runnable
{
    final ExperimentManager owner;

    NotifyUpdatedTask(ExperimentManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        for (ChangeListener listener : owner.listeners)
        {
            listener.notifyChanged();
        }
    }
}
