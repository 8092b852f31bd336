/*
 * Routes diagnostic log lines to one process-wide sink that can be installed or replaced at any
 * time; while no sink is set, writes are dropped.
 */
package com.apptimize;

/**
 * The diagnostic log: every log line that is not itself a remote one is handed to the sink, when one is set.
 */
public final class LogWriter
{
    public interface Sink
    {
        void write(String levelTag, String tag, String message, Throwable throwable);
    }

    /**
     * Volatile so a sink set on one thread is seen by writing threads without locking.
     */
    private static volatile Sink sink;

    public static void setSink(Sink newSink)
    {
        sink = newSink;
    }

    public static void write(String levelTag, String tag, String message, Throwable throwable)
    {
        // Read once into a local so a concurrent setSink(null) between the check and the call
        // cannot make the call fail.
        Sink current = sink;
        if(current != null)
            current.write(levelTag, tag, message, throwable);
    }
}
