/*
 * Maps activity events to the core's background flag: an activity event clears it, the other event
 * sets it.
 */
package com.apptimize;

import android.app.Activity;

class ListenerAdapter implements ActivityListener
{
    final SdkCore core;

    ListenerAdapter(SdkCore core)
    {
        this.core = core;
    }

    @Override
    public void onActivityEvent(Activity activity)
    {
        core.setInBackground(false);
    }

    @Override
    public void onEvent()
    {
        core.setInBackground(true);
    }
}
