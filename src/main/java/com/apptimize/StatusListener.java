/*
 * Two callbacks with no arguments, so an implementer that needs the current status must track it
 * itself.
 */
package com.apptimize;

/** Told whether this process was made the leader. */
interface StatusListener
{
    void onSet();

    void onCleared();
}
