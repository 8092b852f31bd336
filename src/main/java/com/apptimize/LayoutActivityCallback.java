/*
 * An activity callback that passes each activity it gets to the recorder's onLayout.
 */
package com.apptimize;

import android.app.Activity;

class LayoutActivityCallback implements ActivityCallback {
    final ActivityRecorder recorder;


    LayoutActivityCallback(ActivityRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onActivity(Activity activity) {
        recorder.onLayout(activity);
    }
}
