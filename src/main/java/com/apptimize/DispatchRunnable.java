/*
 * When run, hands Flags.post a RunnableForwarder built around this object, under
 * ActivityController's tag; the controller and wrapped runnable stay reachable as fields.
 */
package com.apptimize;

class DispatchRunnable implements Runnable {
  final Runnable runnable;
  final ActivityController activityController;

  DispatchRunnable(final ActivityController activityController, final Runnable runnable) {
    this.activityController = activityController;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    Flags.post(ActivityController.TAG, new RunnableForwarder(this));
  }
}
