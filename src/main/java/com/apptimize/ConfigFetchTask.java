/*
 * A request whose response body is parsed to JSON by the install callback it was created with.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

class ConfigFetchTask extends Request<JSONObject>
{
    final InstallCallback client;

    ConfigFetchTask(InstallCallback client, String url, String authToken)
    {
        super(url, authToken, null);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream in)
    {
        return client.parseJson(in);
    }
}
