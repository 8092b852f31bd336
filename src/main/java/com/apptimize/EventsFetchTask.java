/*
 * Fetches from the given URL, sending the body, and turns the response stream into a JSONObject by
 * handing it to the client's parseJson.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

class EventsFetchTask extends Request<JSONObject>
{
    final InstallCallback client;

    EventsFetchTask(InstallCallback client, String url, String body)
    {
        super(url, null, body);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream in)
    {
        return client.parseJson(in);
    }
}
