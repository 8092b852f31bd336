/*
 * Captures everything one state change needs so that it can run later on another thread. Under the
 * owner's monitor it first stores the assignment as the active state and then merges and reports.
 */
package com.apptimize;

import java.util.Set;

/** Makes the assignment the active state and evaluates it. */
class QueueStateTask implements Runnable
{
    final StateSyncManager owner;
    final int priority;
    final Assignment assignment;
    final ExperimentConfig config;
    final Snapshot update;
    final Set<Long> ids;
    final AudienceQuery query;

    QueueStateTask(StateSyncManager owner, int priority, Assignment assignment, ExperimentConfig config, Snapshot update, Set<Long> ids, AudienceQuery query)
    {
        this.owner = owner;
        this.priority = priority;
        this.assignment = assignment;
        this.config = config;
        this.update = update;
        this.ids = ids;
        this.query = query;
    }

    @Override
    public void run()
    {
        // Locking on the owner serialises this with any other code synchronized on the same
        // manager.
        synchronized (owner)
        {
            // Set before mergeAndReport, so that call and whatever it reports observe the new
            // assignment.
            owner.activeState.set(assignment);
            owner.mergeAndReport(config, update, assignment, ids, query);
        }
    }
}
