package com.apptimize;

public class Flags
{
    public static boolean active;

    /** Runs the task; what it throws is logged under the tag and goes no further. */
    public static void post(String tag, Runnable task)
    {
        try
        {
            task.run();
        }
        catch (Throwable thrown)
        {
            ApptimizeLog.errorWithThrowable(tag, "", thrown);
        }
    }
}
