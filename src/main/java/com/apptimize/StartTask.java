/*
 * A Runnable that blocks until the manager's readyLatch is released.
 */
package com.apptimize;

class StartTask implements Runnable
{
    private final EventManager manager;

    StartTask(EventManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        try
        {
            manager.readyLatch.await();
        }
        catch (InterruptedException e)
        {
            // The flag is set again so that code further up this thread still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
