/*
 * Phases of the realtime connection; ConnectionCallbacks acts only in STARTING.
 */
package com.apptimize;

enum ConnectionState
{
    STOPPED,
    STARTING,
    CONNECTING,
    CONNECTED,
    CLOSING,
    WAITING
}
