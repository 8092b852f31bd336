/*
 * Registers one forwarder with the Application and fans each activity lifecycle event out to the
 * listeners added with registerCallbacks. replayShown gives every listener created, started and
 * resumed for an activity that was already showing. callReplayShown is its entry point for the
 * rest of the package.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registered with the Application, it hands each activity callback on to its listeners. */
public class ActivityMonitor
{
    /**
     * Copy-on-write, so a listener can be added while an event is being handed out without
     * disturbing that pass.
     */
    final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();

    public ActivityMonitor(Application application)
    {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleForwarder(this, null));
    }

    public void registerCallbacks(ActivityLifecycleListener listener)
    {
        listeners.add(listener);
    }

    static void callReplayShown(ActivityMonitor monitor, Activity activity)
    {
        monitor.replayShown(activity);
    }

    /** Tells the listeners of an activity that was already showing when they registered. */
    private void replayShown(Activity activity)
    {
        for (ActivityLifecycleListener listener : listeners)
        {
            listener.onActivityCreated(activity);
            listener.onActivityStarted(activity);
            listener.onActivityResumed(activity);
        }
    }

    static class ActivityTracker
    {
        final ActivityMonitor monitor;

        ActivityTracker(ActivityMonitor monitor)
        {
            this.monitor = monitor;
        }
    }
}
