package com.apptimize;

import java.util.TimerTask;

/**
 * Timer task that hands its work to an OnTimerFiredTask.
 */
class ScheduledRefreshTask extends TimerTask {

    final RealtimeConnection connection;

    ScheduledRefreshTask(RealtimeConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        Flags.post(RealtimeConnection.TAG, new OnTimerFiredTask(this));
    }
}
