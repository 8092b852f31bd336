/*
 * Forwards every state change from the StateSyncManager to ExperimentManager.handleConfigUpdate,
 * passing the manager's pending-state flag together with the snapshot.
 */
package com.apptimize;

/** Hands each evaluated state to the manager; while a pending state is active it is reported without a priority. */
class SyncCallback implements StateChangeListener
{
    final ExperimentManager owner;

    SyncCallback(ExperimentManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(StateSyncManager manager, Snapshot update)
    {
        owner.handleConfigUpdate(manager.hasPendingState(), update);
    }
}
