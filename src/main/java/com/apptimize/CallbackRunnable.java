package com.apptimize;

/** Runs a task once every executor of the list has let it through (executeNow: the task always runs). */
class CallbackRunnable implements Runnable
{
    final ExecutorList<TaskExecutor> filters;
    final Runnable runnable;
    final ExecutionContext context;

    CallbackRunnable(ExecutorList<TaskExecutor> filters, Runnable runnable, ExecutionContext context)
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
        filters.head().executeNow(context, new CallbackRunnable(filters.tail(), runnable, context));
    }
}
