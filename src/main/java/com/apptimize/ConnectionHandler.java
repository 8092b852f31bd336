/*
 * Callback for a network becoming available, as ConnectionMonitor reports it.
 */
package com.apptimize;

interface ConnectionHandler
{
    void onAvailable();
}
