/*
 * Logs the request's token with a fixed prefix, then asks the request's API client to fetch that
 * token using device parameters built from the request's context and environment, with a
 * TokenResponseHandler bound to this runnable.
 */
package com.apptimize;

class TokenRunnable
implements Runnable
{

    TokenRunnable(TokenRequest tokenrequest)
    {
        tokenRequest = tokenrequest;
    }

    @Override
    public void run()
    {
        // A non-system debug call, so this line is written only in debug builds.
        ApptimizeLog.debug(DeviceInfo.TAG, new StringBuilder().append(tokenPrefix).append(tokenRequest.token).toString());
        tokenRequest.apiClient.fetchToken(tokenRequest.token, DeviceInfo.buildRequestParams(tokenRequest.ctx, tokenRequest.env), new TokenResponseHandler(this));
    }

    final TokenRequest tokenRequest;
    private static final String tokenPrefix = "".intern();

}
