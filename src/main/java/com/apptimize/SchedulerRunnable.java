/*
 * When run, hands the controller's schedule method a new Task whose constructor receives this
 * runnable, which holds the recorder and controller.
 */
package com.apptimize;

class SchedulerRunnable implements Runnable {
    final ActivityRecorder recorder;
    final ActivityController scheduler;

    SchedulerRunnable(ActivityRecorder recorder, ActivityController scheduler) {
        this.recorder = recorder;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.schedule(new Task(this));
    }
}
