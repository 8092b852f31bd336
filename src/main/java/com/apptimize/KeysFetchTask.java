/*
 * Fetches the URL with no body and returns the top-level key names of the JSON response, ignoring
 * their values. If the client's parser returns null, the result is an empty set, not null.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

class KeysFetchTask extends Request<Set<String>>
{
    final InstallCallback client;

    KeysFetchTask(InstallCallback client, String url)
    {
        super(url, null, null);
        this.client = client;
    }

    @Override
    Set<String> parse(InputStream in)
    {
        Set<String> keys = new HashSet<String>();
        JSONObject json = client.parseJson(in);
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        return keys;
    }
}
