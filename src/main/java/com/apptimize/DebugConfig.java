/*
 * Holds one process-wide static switch for message logging, which is false until set.
 */
package com.apptimize;

class DebugConfig
{
    static boolean logMessages;
}
