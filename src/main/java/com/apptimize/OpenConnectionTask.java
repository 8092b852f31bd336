/*
 * A Request without an auth token that carries the install client along; parse ignores the
 * response stream and always returns null.
 */
package com.apptimize;

import java.io.InputStream;

class OpenConnectionTask extends Request<Object>
{
    final InstallCallback client;

    OpenConnectionTask(InstallCallback client, String url, String body)
    {
        super(url, null, body);
        this.client = client;
    }

    @Override
    Object parse(InputStream in)
    {
        return null;
    }
}
