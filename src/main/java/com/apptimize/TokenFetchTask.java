/*
 * Request for a JSONObject built from the client's config url, the token and the body; parsing the
 * response is delegated to the client's parseJson.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

class TokenFetchTask extends Request<JSONObject>
{
    final InstallCallback client;

    TokenFetchTask(InstallCallback client, String token, String body)
    {
        super(client.config.url, token, body);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream in)
    {
        return client.parseJson(in);
    }
}
