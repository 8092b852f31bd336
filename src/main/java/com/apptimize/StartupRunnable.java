package com.apptimize;

class StartupRunnable implements Runnable {
    final ApptimizeSyncManager owner;

    StartupRunnable(ApptimizeSyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Dispatcher.post(ApptimizeSyncManager.TAG, new SyncRunnable(this));
    }
}
