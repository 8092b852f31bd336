/*
 * Request callback that stores the HttpURLConnection of a successful call in a shared
 * AtomicReference and ignores the result object. Cancelled, not-modified and failed outcomes do
 * nothing, so the reference keeps its previous value.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ReferenceCallback implements InstallCallback.Callback<Object>
{
    final InstallCallback client;
    final AtomicReference<HttpURLConnection> reference;

    ReferenceCallback(InstallCallback client, AtomicReference<HttpURLConnection> reference)
    {
        this.client = client;
        this.reference = reference;
    }

    @Override
    public void onCancelled()
    {
    }

    @Override
    public void onNotModified()
    {
    }

    @Override
    public void onSuccess(Object result, HttpURLConnection connection)
    {
        // The AtomicReference makes the connection visible to a thread that reads it after this
        // callback has set it.
        reference.set(connection);
    }

    @Override
    public void onFailure()
    {
    }
}
