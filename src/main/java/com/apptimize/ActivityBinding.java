/*
 * Pairs a controller with the activity that was being resumed when onActivityResumed posted its
 * runnable.
 */
package com.apptimize;

import android.app.Activity;

class ActivityBinding
{
    final ActivityController activityController;
    final Activity expectedActivity;

    ActivityBinding(ActivityController activityController, Activity expectedActivity)
    {
        this.activityController = activityController;
        this.expectedActivity = expectedActivity;
    }
}
