package com.apptimize;

public class Flags
{
    public static boolean active;

    static void run(String tag, Runnable runnable)
    {
        try {
            runnable.run();
        }
        catch (Throwable t) {
            ApptimizeLog.errorWithThrowable(tag, "", t);
        }
    }
}
