package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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

    static AppContext sdkHost;
    static boolean initialized;
    static ApptimizeOptions options;
    static final ObserverRegistry sessionContext = new ObserverRegistry();
    static OnExperimentRunListener configProvider;
    static final List<OnExperimentsProcessedListener> processedListeners =
            new CopyOnWriteArrayList<OnExperimentsProcessedListener>();
    static Map<String, Object> pendingAttributes = new HashMap<String, Object>();
    static final Map<String, Object> sessionStorage = new HashMap<String, Object>();

    static void startSdk()
    {
    }
}
