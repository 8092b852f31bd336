/*
 * Runs the runnable held by a DispatchRunnable through that same object's
 * activityController.runTask, rather than calling it directly.
 */
package com.apptimize;

class RunnableForwarder implements Runnable {
    final DispatchRunnable dispatch;

    RunnableForwarder(DispatchRunnable dispatch) {
        this.dispatch = dispatch;
    }

    @Override
    public void run() {
        dispatch.activityController.runTask(dispatch.runnable);
    }
}
