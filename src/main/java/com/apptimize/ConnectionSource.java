/*
 * Abstracts the HTTP request, so callers depend only on this one method.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/** Posts a body to a URL and hands back the answered connection, or null when the request failed. */
public interface ConnectionSource
{
    HttpURLConnection requestConnection(String url, String body);
}
