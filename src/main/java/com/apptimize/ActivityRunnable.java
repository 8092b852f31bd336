/*
 * Runnable that calls ActivityController.callRunPending with the binding's controller and the
 * activity the binding expects.
 */
package com.apptimize;

class ActivityRunnable implements Runnable {
  final ActivityBinding activityBinding;

  ActivityRunnable(final ActivityBinding activityBinding) {
    this.activityBinding = activityBinding;
  }

  @Override
  public void run() {
    ActivityController.callRunPending(activityBinding.activityController, activityBinding.expectedActivity);
  }
}
