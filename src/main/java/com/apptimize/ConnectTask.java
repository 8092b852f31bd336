/*
 * Lifecycle of the realtime link for SdkCore: opening sends a hello message through the core,
 * closing marks the core not ready, and each incoming message is handed to the core along with its
 * provider.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectTask implements Lifecycle
{
    private static final String KEY = "";

    final SdkCore core;

    ConnectTask(SdkCore core)
    {
        this.core = core;
    }

    @Override
    public void open()
    {
        try {
            JSONObject hello = new JSONObject();
            hello.put(KEY, core.appKey);
            hello.put(KEY, core.deviceId);
            hello.put(KEY, core.environmentKey);
            core.send(hello);
        }
        catch (JSONException e) {
            // A JSON failure while building the hello is only logged, and nothing is sent.
            ApptimizeLog.errorWithThrowable(SdkCore.TAG, "", e);
        }
    }

    @Override
    public void close()
    {
        core.setReady(false);
    }

    @Override
    public void write(JSONObject message)
    {
        core.handleMessage(message, core.provider);
    }
}
