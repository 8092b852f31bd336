/*
 * Flags the owning DelayedTask as executed under its lock, then runs its task outside the lock.
 */
package com.apptimize;

 class FlaggingRunnable implements Runnable
{
    final DelayedTask owner;

    @Override
    public void run() {
        synchronized (owner.lock) {
            owner.executed = true;
        }
        owner.task.run();
    }

     FlaggingRunnable(DelayedTask owner) {
        this.owner = owner;
    }
}
