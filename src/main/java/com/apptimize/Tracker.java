package com.apptimize;

import org.json.JSONObject;

/** Static debug trace of the engine's steps. */
final class Tracker
{
    static final String TAG = Tracker.class.getSimpleName();

    private Tracker()
    {
    }

    static void record(String message)
    {
        ApptimizeLog.verboseSystem(TAG, message);
    }

    static void recordId(String message, long id)
    {
        record(message + id);
    }

    static void recordItem(String message, Object item)
    {
        record(message + item);
    }

    static void onOpen()
    {
        record("");
    }

    static void onClose()
    {
        record("");
    }

    static void onMessage(String direction, JSONObject message)
    {
        record(direction + message);
    }
}
