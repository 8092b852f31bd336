/*
 * Runs the client's handshake on whatever thread executes it, reporting any exception through the
 * callback's onFailure instead of letting it escape.
 */
package com.apptimize;

class HandshakeTask implements Runnable
{
    final WebSocketClient client;

    HandshakeTask(WebSocketClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        try {
            client.doHandshake();
        }
        catch (Exception e) {
            client.getCallback().onFailure(e);
        }
    }
}
