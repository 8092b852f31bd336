package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class StartCallback implements RequestFactory
{
    @Override
    public Transport createRequest(URI requestUri, HttpRequest requestData, List<Pair<String, String>> requestHeaders)
    {
        return new WebSocketClient(requestUri, requestData, requestHeaders);
    }
}
