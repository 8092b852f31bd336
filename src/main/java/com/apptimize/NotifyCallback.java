/*
 * Task, notifier and listener are all dereferenced only when run is called, so they must be set by
 * then.
 */
package com.apptimize;

class NotifyCallback implements Runnable
{
    final NotifyTask task;

    NotifyCallback(NotifyTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.notifier.listener.run();
    }
}
