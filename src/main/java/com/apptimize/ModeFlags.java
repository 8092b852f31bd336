/*
 * Holds one public static int shared across the process; Java starts it at 0.
 */
package com.apptimize;

public class ModeFlags
{
    public static int mode;
}
