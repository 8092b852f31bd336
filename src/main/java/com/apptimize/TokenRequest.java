/*
 * Runnable carrying a token, an InstallCallback, two contexts and a shared verified flag; when run
 * it posts a TokenRunnable built from itself through Flags.post under DeviceInfo.TAG, and the
 * response handler later sets the flag.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

class TokenRequest implements Runnable
{
    final String token;
    final InstallCallback apiClient;
    final Context ctx;
    final AppContext env;
    final AtomicBoolean verified;

    TokenRequest(String token, InstallCallback apiClient, Context ctx, AppContext env, AtomicBoolean verified)
    {
        this.token = token;
        this.apiClient = apiClient;
        this.ctx = ctx;
        this.env = env;
        this.verified = verified;
    }

    @Override
    public void run()
    {
        Flags.post(DeviceInfo.TAG, new TokenRunnable(this));
    }
}
