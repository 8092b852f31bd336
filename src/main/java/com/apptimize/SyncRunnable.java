/*
 * Runnable that reaches through StartupRunnable's owner to call onSyncRetry, holding no state
 * besides that link.
 */
package com.apptimize;

/** The scheduled sync: retries the pending state, if one is active. */
class SyncRunnable implements Runnable
{
    final StartupRunnable owner;

    SyncRunnable(StartupRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.owner.onSyncRetry();
    }
}
