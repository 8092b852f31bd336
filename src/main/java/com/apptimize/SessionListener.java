/*
 * SessionTracker calls this with +1 or -1; the delta goes to updatePendingCount unchanged.
 */
package com.apptimize;

/** Passes the change of the session's work in flight to the manager. */
class SessionListener
{
    final ExperimentManager owner;

    SessionListener(ExperimentManager owner)
    {
        this.owner = owner;
    }

    void onPendingChanged(int delta)
    {
        owner.updatePendingCount(delta);
    }
}
