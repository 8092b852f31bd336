/*
 * Asks the manager's syncer to schedule an upload, reading owner.syncer at run time.
 */
package com.apptimize;

/** After a reload: the changed state is scheduled for upload. */
class ReloadRunnable implements Runnable
{
    final ExperimentManager owner;

    ReloadRunnable(ExperimentManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.syncer.scheduleUpload();
    }
}
