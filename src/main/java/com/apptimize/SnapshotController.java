/*
 * Implementations expose a long hash of the state alongside start, stop and flush.
 */
package com.apptimize;

/** A state that is kept in step across processes: its checksum and its lifecycle. */
interface SnapshotController
{
    long computeHash();

    void start();

    void stop();

    void flush();
}
