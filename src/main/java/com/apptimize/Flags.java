/*
 * A static active switch and a post helper that runs a task at once on the caller's thread,
 * catching only RuntimeException, so Errors still reach the caller.
 */
package com.apptimize;

public class Flags
{
    public static boolean active;

    /** Runs the task; whatever it throws is logged under the tag instead of reaching the caller. */
    static void post(String tag, Runnable task)
    {
        try
        {
            task.run();
        }
        catch (RuntimeException e)
        {
            ApptimizeLog.errorSystemWithThrowable(tag, "", e);
        }
    }
}
