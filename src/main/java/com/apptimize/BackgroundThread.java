/*
 * Runs posted tasks one at a time on a single daemon thread, and lets callers check that they are
 * on that thread.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackgroundThread implements ThreadFactory
{
    private final ExecutorService executor = Executors.newSingleThreadExecutor(this);

    private volatile Thread thread;

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread created = new Thread(runnable);
        created.setDaemon(true);
        // The executor creates its thread lazily, so before the first post the field is null and
        // isCurrentThread is false on every thread.
        thread = created;
        return created;
    }

    public boolean isCurrentThread()
    {
        return Thread.currentThread() == thread;
    }

    public void checkThread()
    {
        if (!isCurrentThread())
        {
            throw new IllegalStateException();
        }
    }

    public void post(Runnable runnable)
    {
        executor.execute(runnable);
    }
}
