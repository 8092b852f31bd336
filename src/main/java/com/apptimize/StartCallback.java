/*
 * Builds a WebSocketClient from the given URI, request handler and headers, creating a new client
 * on each call.
 */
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
    public Transport createTransport(URI requestUri, HttpRequest handler, List<Pair<String, String>> requestHeaders)
    {
        return new WebSocketClient(requestUri, handler, requestHeaders);
    }
}
