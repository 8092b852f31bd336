package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface RequestFactory {

    Transport createRequest(URI requestUri, HttpRequest requestData, List<Pair<String, String>> requestHeaders);

}
