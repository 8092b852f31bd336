/*
 * A Runnable that refreshes its task's component tree when run; the tree is read from the task at
 * run time.
 */
package com.apptimize;

class ExperimentRefreshCallback implements Runnable
{
    final ExperimentRefreshTask task;

    ExperimentRefreshCallback(ExperimentRefreshTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.componentTree.refresh();
    }
}
