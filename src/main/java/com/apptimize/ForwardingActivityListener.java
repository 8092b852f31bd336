/*
 * Adapts ActivityCallback to ActivityMonitor by forwarding each onActivity call, together with the
 * tracker's monitor, to ActivityMonitor.callReplayShown.
 */
package com.apptimize;

import android.app.Activity;

import com.apptimize.ActivityMonitor.ActivityTracker;

class ForwardingActivityListener implements ActivityCallback {
    final ActivityTracker tracker;

    ForwardingActivityListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityMonitor.callReplayShown(tracker.monitor, activity);
    }
}
