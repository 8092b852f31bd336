/*
 * Callback of the token request that acts only on success, setting the request's shared verified
 * flag to whether a result was parsed. Cancellation, not-modified and failure leave the flag
 * unchanged.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class TokenResponseHandler implements InstallCallback.Callback<JSONObject>
{
    final TokenRunnable runnable;

    TokenResponseHandler(TokenRunnable runnable)
    {
        this.runnable = runnable;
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
    public void onSuccess(JSONObject result, HttpURLConnection connection)
    {
        runnable.tokenRequest.verified.set(result != null);
    }

    @Override
    public void onFailure()
    {
    }
}
