/*
 * Holds the services the library shares. The background thread, event tracker, timer provider and
 * disk runner are created once per instance. The connection monitor is rebuilt whenever setContext
 * supplies the app's context.
 */
package com.apptimize;

import android.content.Context;

public class AppContext
{
    private final BackgroundThread backgroundThread;

    private final EventTracker eventTracker;

    private final TimerProvider timerProvider = new TimerProvider();

    private final DiskRunner runner = new DiskRunner();

    /**
     * Volatile because setContext replaces it after construction while other threads may read it
     * through getConnectionMonitor.
     */
    private volatile ConnectionMonitor connectionMonitor;

    public AppContext()
    {
        this(null);
    }

    public AppContext(Context context)
    {
        backgroundThread = new BackgroundThread();
        eventTracker = new EventTracker();
        connectionMonitor = new ConnectionMonitor(context);
    }

    /** The app's context, given at the start to what needs one. */
    void setContext(Context context)
    {
        connectionMonitor = new ConnectionMonitor(context);
    }

    public BackgroundThread getBackgroundThread()
    {
        return backgroundThread;
    }

    public EventTracker getEventTracker()
    {
        return eventTracker;
    }

    public TimerProvider getTimerProvider()
    {
        return timerProvider;
    }

    public DiskRunner getRunner()
    {
        return runner;
    }

    ConnectionMonitor getConnectionMonitor()
    {
        return connectionMonitor;
    }
}
