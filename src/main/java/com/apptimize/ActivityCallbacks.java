/*
 * Adapts the lifecycle listener interface to ForegroundTracker. Only start and stop are passed on,
 * as addActivity and removeActivity, and every other lifecycle event is ignored.
 */
package com.apptimize;

import android.app.Activity;

/** Counts the started activities for the foreground tracker. */
class ActivityCallbacks implements ActivityLifecycleListener
{
    /**
     * Receives every start and stop in the order the listener is called.
     */
    final ForegroundTracker tracker;

    ActivityCallbacks(ForegroundTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        tracker.addActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        tracker.removeActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPreDestroy(Activity activity)
    {
    }
}
