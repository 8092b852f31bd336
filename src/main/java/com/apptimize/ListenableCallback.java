package com.apptimize;

import android.app.Activity;

/** Uploads what is pending when the app goes to the background. */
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
    }

    @Override
    public void onEvent()
    {
        owner.syncer.uploadNow();
    }
}
