/*
 * When run, posts a SyncRunnable for its StateSyncManager through Flags.post.
 */
package com.apptimize;

class StartupRunnable implements Runnable {
    final StateSyncManager owner;

    StartupRunnable(StateSyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Flags.post(StateSyncManager.TAG, new SyncRunnable(this));
    }
}
