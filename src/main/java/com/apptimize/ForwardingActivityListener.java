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
        ActivityMonitor.access$000(tracker.this$0, activity);
    }
}
