/*
 * Forwards a timer tick to onTimerFired on the connection of the given ScheduledRefreshTask,
 * reading that connection at run time.
 */
package com.apptimize;

class OnTimerFiredTask implements Runnable
{
    final ScheduledRefreshTask task;

    OnTimerFiredTask(ScheduledRefreshTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.connection.onTimerFired();
    }
}
