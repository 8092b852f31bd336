package com.apptimize;

/** The library's static facade: an app starts it and makes every call through this class. */
public class Apptimize
{
    public interface OnExperimentRunListener
    {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener
    {
        void onExperimentsProcessed();
    }

    static final String TAG = Apptimize.class.getSimpleName();
    static final Object lock = new Object();
    static int flowFlag = 0;
    static boolean disabled = false;

    /** Stops the library in this process: another process asked all of them to pause. */
    static void disable()
    {
        synchronized (lock)
        {
            disabled = true;
        }
    }

    static void startSdk()
    {
    }
}
