/*
 * Relays Android activity lifecycle callbacks to every listener in the owner's listeners
 * collection, calling each in that collection's iteration order and passing only the activity. The
 * collection is read afresh on each callback, so listeners added to or removed from the owner take
 * effect from the next event. Saved-state callbacks are absorbed, and the pre-destroyed callback
 * is forwarded as onActivityPreDestroy.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

 class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks
{
    final ActivityMonitor owner;

    @Override
    public void onActivityCreated(Activity activity,  Bundle savedInstanceState) {
        // savedInstanceState is not forwarded, so listeners cannot see the restored bundle.
        for(ActivityLifecycleListener listener : owner.listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted( Activity activity) {
        for(ActivityLifecycleListener listener : owner.listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed( Activity activity) {
        for(ActivityLifecycleListener listener : owner.listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused( Activity activity) {
        for(ActivityLifecycleListener listener : owner.listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped( Activity activity) {
        for(ActivityLifecycleListener listener : owner.listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState( Activity activity,  Bundle outState) {
    }

    @Override
    public void onActivityPreDestroyed( Activity activity) {
        for(ActivityLifecycleListener listener : owner.listeners) {
            listener.onActivityPreDestroy(activity);
        }
    }

    @Override
    public void onActivityDestroyed( Activity activity) {
        for(ActivityLifecycleListener listener : owner.listeners) {
            listener.onActivityDestroyed(activity);
        }
    }

    private ActivityLifecycleForwarder(ActivityMonitor owner) {
        this.owner = owner;
    }

    ActivityLifecycleForwarder(ActivityMonitor owner, ActivityMonitorAccess access) {
        this(owner);
    }
}
