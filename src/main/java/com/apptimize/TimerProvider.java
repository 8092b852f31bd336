/*
 * Each instance owns one single-thread scheduler shared by every DelayedTask it creates, so those
 * tasks run one at a time on one thread. getTimestamp reads the wall clock in milliseconds, and
 * createTimer makes a separate Timer each call.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/** The library's clock and the scheduler of its delayed tasks. */
public class TimerProvider implements ThreadFactory
{
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(this);

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread created = new Thread(runnable);
        // Daemon, so the scheduler's thread does not by itself keep the JVM alive.
        created.setDaemon(true);
        return created;
    }

    public long getTimestamp()
    {
        return System.currentTimeMillis();
    }

    public DelayedTask createDelayedTask(Runnable task)
    {
        return new DelayedTask(scheduler, task);
    }

    public Timer createTimer()
    {
        // Timer(true) also runs its thread as a daemon; each call starts a new Timer thread.
        return new Timer(true);
    }
}
