/*
 * Adapts result callbacks to the realtime connection one-to-one: binary and text messages go to
 * the matching handlers, close to onDisconnected with code and phrase, failure to onError and open
 * to onConnected. It holds no state but the connection.
 */
package com.apptimize;

class HttpRequest implements ResultHandler
{
    final RealtimeConnection connection;

    HttpRequest(RealtimeConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public void onMessage(byte[] data)
    {
        connection.handleBinaryMessage(data);
    }

    @Override
    public void onData(String data)
    {
        connection.handleTextMessage(data);
    }

    @Override
    public void onClose(int code, String phrase)
    {
        connection.onDisconnected(code, phrase);
    }

    @Override
    public void onFailure(Exception e)
    {
        connection.onError(e);
    }

    @Override
    public void onOpen()
    {
        connection.onConnected();
    }
}
