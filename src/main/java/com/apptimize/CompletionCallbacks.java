/*
 * A factory with a private constructor; create always returns a new ReportLogger.
 */
package com.apptimize;

final class CompletionCallbacks
{
    private CompletionCallbacks()
    {
    }

    static CompletionCallback create()
    {
        return new ReportLogger();
    }
}
