/*
 * Wraps an ExecutorService so callers only submit Runnables; execute hands each one straight to
 * the service.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class Executor
{
    private final ExecutorService service;

    public Executor(ExecutorService service)
    {
        this.service = service;
    }

    public void execute(Runnable runnable)
    {
        service.execute(runnable);
    }
}
