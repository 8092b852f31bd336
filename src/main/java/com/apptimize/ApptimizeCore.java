/*
 * Holds the started library's experiment manager, SDK core and context. It passes goal, value,
 * attribute and listener calls straight to the experiment manager. Its static helpers each read
 * one key from the start properties: a missing key gives null, or false for isDebugEnabled.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

/** The started library: every API call that runs reaches it, and it hands the call to its managers. */
final class ApptimizeCore
{
    /**
     * Final and set once at construction; every delegating call below goes through it.
     */
    final ExperimentManager experimentManager;
    final SdkCore sdkCore;
    final Context context;
    // in multiprocess mode: the process messenger and this process's client of it
    ProcessMessenger messenger;
    LogTag client;

    ApptimizeCore(ExperimentManager experimentManager, SdkCore sdkCore, AppContext appContext, Context context,
            String appKey, DatabaseProvider primaryStorage, DatabaseProvider secondaryStorage, ApptimizeOptions options,
            Properties properties)
    {
        this.experimentManager = experimentManager;
        this.sdkCore = sdkCore;
        this.context = context;
    }

    /** The realtime URL set in the properties, if any. */
    static String getRealtimeUrl(Properties properties)
    {
        return properties.getProperty("realtime_url");
    }

    /** The app key set in the properties, if any (the start reads it as the app key). */
    static String getBuildType(Properties properties)
    {
        return properties.getProperty("app_key");
    }

    static String getBaseUrl(Properties properties)
    {
        return properties.getProperty("base_url");
    }

    static boolean isDebugEnabled(Properties properties)
    {
        // parseBoolean gives true only for "true" in any letter case, so a missing key or "yes"
        // gives false.
        return Boolean.parseBoolean(properties.getProperty("debug"));
    }

    static Boolean getOptionalBoolean(Properties properties)
    {
        String value = properties.getProperty("debug_config");
        // Three states: null when the key is absent, otherwise Boolean.valueOf, so "TRUE" gives
        // true and "1" gives false.
        return value == null ? null : Boolean.valueOf(value);
    }

    void addListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        experimentManager.addProcessedListener(listener);
    }

    void track(String eventName, double value)
    {
        experimentManager.trackValue(eventName, value);
    }

    void trackGoal(String goalName)
    {
        experimentManager.track(goalName);
    }

    void setAttribute(String name, Object value)
    {
        experimentManager.setAttribute(name, value);
    }

    String stringValue()
    {
        return experimentManager.getAppKey();
    }
}
