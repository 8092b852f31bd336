/*
 * Writes a verbose log line, under this class's tag, naming the request builder's runtime simple
 * name.
 */
package com.apptimize;

class RequestTracker
{
    private static final String TAG = RequestTracker.class.getSimpleName();

    static void track(Observer<?, ?> request)
    {
        ApptimizeLog.verbose(TAG, request.getClass().getSimpleName());
    }
}
