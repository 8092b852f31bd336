/*
 * A single-method callback that receives an activity through onLayout.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityRecorder
{
    void onLayout(Activity activity);
}
