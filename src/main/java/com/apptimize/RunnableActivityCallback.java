/*
 * An activity callback that runs its stored Runnable on each notification. It does not look at the
 * activity passed in.
 */
package com.apptimize;

import android.app.Activity;

class RunnableActivityCallback implements ActivityCallback {
    final ActivityController controller;
    final Runnable task;

    RunnableActivityCallback(ActivityController controller, Runnable task) {
        this.controller = controller;
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        task.run();
    }
}
