package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedTask {

    final Object lock = new Object();

    private final ScheduledExecutorService executor;
    final Runnable task;

    private boolean cancelled;
    boolean executed;
    private ScheduledFuture<?> future;

    DelayedTask(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    /**
     * Runs the task now, cancelling any scheduled execution.
     */
    public void scheduleNow() {
        scheduleAtMost(0);
    }

    /**
     * Runs the task in this much time. If a scheduled task takes longer to
     * run, this will cancel it
     * If the task has already run then this will schedule the task to run
     * by the given time.
     */
    public void scheduleAtMost(long delayMillis) {
        synchronized (lock){
            if (cancelled) {
                return;
            }

            if (this.future != null) {
                long leftOnFuture = this.future.getDelay(TimeUnit.MILLISECONDS);
                if (leftOnFuture > delayMillis) {
                    // cancel the future for now
                    this.future.cancel(false);
                } else if (!this.executed) {
                    // The task has not run yet and will run
                    // before the new request: don't schedule a new one.
                    return;
                }
            }

            scheduleAfter(delayMillis);
        }
    }

    /**
     * Runs the task after at least this much time. A run scheduled for
     * sooner is cancelled and replaced.
     * If the task has already run then this will schedule the task to run
     * by the given time.
     */
    public void scheduleAtLeast(long delayMillis) {
        synchronized (lock){
            if (cancelled) {
                return;
            }

            if (this.future != null) {
                long leftOnFuture = this.future.getDelay(TimeUnit.MILLISECONDS);
                if (leftOnFuture < delayMillis) {
                    this.future.cancel(false);
                    if (StateFlags.value != 0) {
                        // fall through to still schedule
                    } else {
                        scheduleAfter(delayMillis);
                        return;
                    }
                } else if (!this.executed) {
                    // The task has not run yet and is already scheduled
                    // late enough: don't schedule a new one.
                    return;
                }
            }

            scheduleAfter(delayMillis);
        }
    }

    /**
     * Cancel the task both now and permanently
     */
    public void cancel() {
        synchronized (lock){
            this.cancelled = true;

            if (this.future != null) {
                this.future.cancel(false);
                this.future = null;
            }
        }
    }

    private void scheduleAfter(long delayMillis) {
        this.executed = false;
        this.future = this.executor.schedule(
                new FlaggingRunnable(this),
                delayMillis,
                TimeUnit.MILLISECONDS
        );
    }
}
