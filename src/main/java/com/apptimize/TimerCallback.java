/*
 * Runnable whose only work is to call notifyBackgrounded on its ForegroundTracker when run.
 */
package com.apptimize;

class TimerCallback implements Runnable
{
    final ForegroundTracker tracker;

    TimerCallback(ForegroundTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void run()
    {
        tracker.notifyBackgrounded();
    }
}
