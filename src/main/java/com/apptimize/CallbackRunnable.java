package com.apptimize;

/** Runs a task once every executor of the list has let it through (executeNow: the task always runs). */
class CallbackRunnable extends FilterRunnable
{
    CallbackRunnable(ExecutorList<TaskExecutor> filters, Runnable runnable, ExecutionContext context)
    {
        super(filters, runnable, context);
    }

    @Override
    void pass(TaskExecutor executor, ExecutorList<TaskExecutor> rest)
    {
        // Each step gives the executor a new runnable over the rest of the list, so the executors
        // wrap the task one inside the next.
        executor.executeNow(context, new CallbackRunnable(rest, runnable, context));
    }
}
