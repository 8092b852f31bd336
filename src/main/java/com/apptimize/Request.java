/*
 * Base for HTTP requests: it stores the url, an optional auth token and a body, plus a tag taken
 * from the concrete class's simple name; subclasses turn the response stream into T.
 */
package com.apptimize;

import java.io.InputStream;

abstract class Request<T>
{
    final String tag;
    final String url;
    final String authToken;
    final String body;

    Request(String url, String authToken, String body)
    {
        // getClass is the runtime class, so an OpenConnectionTask is tagged "OpenConnectionTask",
        // not "Request".
        this.tag = getClass().getSimpleName();
        this.url = url;
        this.authToken = authToken;
        this.body = body;
    }

    abstract T parse(InputStream in);
}
