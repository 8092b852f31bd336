/*
 * A method hook that, after the hooked call, looks up the tracker for the view passed as the first
 * argument and calls its onPause.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** A hooked adapter-view method ran on an item view: its tracker dispatches its items of the second event type. */
class AdapterHook implements MethodHook
{
    final ActivityViewTracker owner;

    private AdapterHook(ActivityViewTracker owner)
    {
        this.owner = owner;
    }

    AdapterHook(ActivityViewTracker owner, Object marker)
    {
        this(owner);
    }

    @Override
    public void afterCall(Method method, Object target, Object[] args)
    {
        // args[0] must be a View, or the cast throws; a view with no tracker is skipped.
        HookListener tracker = owner.manager.trackerFor((View) args[0]);
        if (tracker != null)
        {
            tracker.onPause();
        }
    }
}
