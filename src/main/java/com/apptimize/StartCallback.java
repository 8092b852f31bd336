package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/** The start's factory of the realtime channel's socket. */
class StartCallback implements RequestFactory
{
    final SdkStartTask task;

    StartCallback(SdkStartTask task)
    {
        this.task = task;
    }

    @Override
    public Transport createRequest(URI requestUri, HttpRequest requestData, List<Pair<String, String>> requestHeaders)
    {
        return new WebSocketClient(requestUri, requestData, requestHeaders);
    }
}
