/*
 * Walks the executor list one step per run: with [A, B], A.executeAsync receives a runnable over
 * [B], B's receives one over [], and that last one runs the task. An executor that never runs what
 * it is given ends the chain there.
 */
package com.apptimize;

/** Runs a task once every executor of the list has let it through (executeAsync: a task it can't prepare is dropped). */
class FilterRunnable implements Runnable
{
    final ExecutorList<TaskExecutor> filters;
    final Runnable runnable;
    final ExecutionContext context;

    FilterRunnable(ExecutorList<TaskExecutor> filters, Runnable runnable, ExecutionContext context)
    {
        this.filters = filters;
        this.runnable = runnable;
        this.context = context;
    }

    @Override
    public void run()
    {
        if (filters.isEmpty())
        {
            runnable.run();
            return;
        }
        pass(filters.head(), filters.tail());
    }

    void pass(TaskExecutor executor, ExecutorList<TaskExecutor> rest)
    {
        executor.executeAsync(context, new FilterRunnable(rest, runnable, context));
    }
}
