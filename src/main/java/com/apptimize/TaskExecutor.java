package com.apptimize;

/**
 * Runs a task for an execution context, either asynchronously or at once.
 */
public interface TaskExecutor {
    void executeAsync(ExecutionContext c, Runnable r);
    void executeNow(ExecutionContext c, Runnable r);
}
