/*
 * Wraps an activity listener together with a config cache and forwards both events to it
 * unchanged.
 */
package com.apptimize;

import android.app.Activity;

class ListenerEntry implements ActivityListener
{
    final ConfigCache context;
    final ActivityListener listener;

    ListenerEntry(ConfigCache context, ActivityListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onActivityEvent(Activity activity)
    {
        listener.onActivityEvent(activity);
    }

    @Override
    public void onEvent()
    {
        listener.onEvent();
    }
}
