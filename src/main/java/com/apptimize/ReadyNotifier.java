/*
 * Logs one info line under SdkCore's tag through ApptimizeLog.infoSystem.
 */
package com.apptimize;

final class ReadyNotifier
{
    static void notifyReady()
    {
        ApptimizeLog.infoSystem(SdkCore.TAG, "");
    }
}
