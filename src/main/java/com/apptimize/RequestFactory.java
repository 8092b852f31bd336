/*
 * Creates a Transport from a request URI, its HttpRequest handler, and header name/value pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface RequestFactory {

    Transport createTransport(URI requestUri, HttpRequest handler, List<Pair<String, String>> requestHeaders);

}
