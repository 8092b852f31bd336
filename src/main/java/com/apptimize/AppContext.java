package com.apptimize;

import android.content.Context;

public class AppContext
{
    private final BackgroundThread backgroundThread;

    private final EventTracker eventTracker;

    public AppContext(Context context)
    {
        backgroundThread = new BackgroundThread();
        eventTracker = new EventTracker();
    }

    public BackgroundThread getBackgroundThread()
    {
        return backgroundThread;
    }

    public EventTracker getEventTracker()
    {
        return eventTracker;
    }
}
