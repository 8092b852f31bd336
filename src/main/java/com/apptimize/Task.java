/*
 * Keeps a weak reference to the latest activity and moves its global-layout listener from the
 * previous activity's decor view to the new one. On every layout, and once at once, it builds a
 * LayoutActivityCallback over the owner's recorder and passes it the current activity.
 */
package com.apptimize;

import android.app.Activity;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Given each resumed activity, it hands the recorder that activity now and after each layout of its views. */
class Task implements ActivityCallback, ViewTreeObserver.OnGlobalLayoutListener
{
    final SchedulerRunnable owner;
    /**
     * Weak so this listener does not keep a finished activity alive; it starts empty, so the first
     * onActivity has nothing to unregister.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    Task(SchedulerRunnable owner)
    {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity)
    {
        Activity previous = this.activity.get();
        if (previous != null)
        {
            // Unregistering first keeps this listener on one activity's view tree at a time.
            previous.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        this.activity = new WeakReference<Activity>(activity);
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Called directly because the activity may already be laid out, with no further layout
        // event to trigger it.
        onGlobalLayout();
    }

    @Override
    public void onGlobalLayout()
    {
        Activity current = activity.get();
        // If the activity has been collected, nothing is recorded.
        if (current != null)
        {
            new LayoutActivityCallback(owner.recorder).onActivity(current);
        }
    }
}
