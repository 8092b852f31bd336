/*
 * A countdown shared through one AtomicInteger: each loaded variable decrements it, and the
 * callback that brings it to zero runs the task.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/** Runs the task when the last of its variables has loaded; a failed load cancels it under ExitPolicy.ASYNC. */
class CountdownCallback implements LoadCallback
{
    final TaskDispatcher dispatcher;
    final AtomicInteger remaining;
    final Runnable runnable;
    final ExitPolicy exitPolicy;

    CountdownCallback(TaskDispatcher dispatcher, AtomicInteger remaining, Runnable runnable, ExitPolicy exitPolicy)
    {
        this.dispatcher = dispatcher;
        this.remaining = remaining;
        this.runnable = runnable;
        this.exitPolicy = exitPolicy;
    }

    @Override
    public void onLoaded(boolean success)
    {
        if (!success && exitPolicy == ExitPolicy.ASYNC)
        {
            // Setting -1 makes every later decrement go further below zero, so the task never
            // runs; under other policies a failed load still counts down. Example: remaining 2,
            // one ASYNC failure and then one success gives -2 and no run.
            remaining.set(-1);
            return;
        }
        if (remaining.decrementAndGet() == 0)
        {
            runnable.run();
        }
    }
}
