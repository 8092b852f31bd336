/*
 * A single flag whose method always returns true.
 */
package com.apptimize;

public final class DiagnosticsFlags
{
    /** Release builds keep only the top frame of each logged stack trace. */
    public static boolean isTrimmingEnabled()
    {
        return true;
    }
}
