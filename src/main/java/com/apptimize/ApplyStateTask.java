/*
 * Defers one StateSyncManager.applyIfNewer call as a Runnable. It captures the context, snapshot,
 * assignment, ids and audience query, applies them, then runs the follow-up runnable.
 */
package com.apptimize;

import java.util.Set;

class ApplyStateTask implements Runnable
{
    final StateSyncManager owner;
    final ExecutionContext context;
    final Snapshot update;
    final Assignment assignment;
    final Set<Long> ids;
    final AudienceQuery query;
    final Runnable runnable;

    ApplyStateTask(StateSyncManager owner, ExecutionContext context, Snapshot update, Assignment assignment, Set<Long> ids, AudienceQuery query, Runnable runnable)
    {
        this.owner = owner;
        this.context = context;
        this.update = update;
        this.assignment = assignment;
        this.ids = ids;
        this.query = query;
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        // The follow-up runs after this call returns, and not at all if it throws.
        owner.applyIfNewer(context, update, assignment, ids, query);
        runnable.run();
    }
}
