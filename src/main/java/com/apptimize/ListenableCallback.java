/*
 * Forwards activity events to the experiment manager as a foreground change, and the other event
 * as a background change.
 */
package com.apptimize;

import android.app.Activity;

/** Reloads the kept states on the foreground; uploads what is pending and saves them on the background. */
class ListenableCallback implements ActivityListener
{
    final ExperimentManager owner;

    ListenableCallback(ExperimentManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void onActivityEvent(Activity activity)
    {
        owner.onForegroundChanged(true);
    }

    @Override
    public void onEvent()
    {
        // The upload is started before the manager is told of the background change.
        owner.syncer.uploadNow();
        owner.onForegroundChanged(false);
    }
}
