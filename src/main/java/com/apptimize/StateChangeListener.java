/*
 * Receives the manager and the Snapshot that each evaluation produced.
 */
package com.apptimize;

/** Told of each state that StateSyncManager has evaluated. */
interface StateChangeListener
{
    void onStateChanged(StateSyncManager manager, Snapshot update);
}
