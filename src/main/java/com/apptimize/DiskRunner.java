/*
 * Temporarily relaxes the calling thread's StrictMode policy around a single task.
 */
package com.apptimize;

import android.os.StrictMode;

/** Runs a task on the calling thread with disk reads and writes allowed. */
public class DiskRunner
{
    public void run(Runnable task)
    {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try
        {
            task.run();
        }
        finally
        {
            // Restores the policy that was saved before the task ran, also when the task throws.
            StrictMode.setThreadPolicy(policy);
        }
    }
}
