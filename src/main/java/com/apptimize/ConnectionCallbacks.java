/*
 * Reacts to a network becoming available by scheduling the connection's subscription at once, but
 * only while the connection is starting; the check and the scheduling both run under the
 * connection's lock, so the state cannot change between them.
 */
package com.apptimize;

class ConnectionCallbacks implements ConnectionHandler
{
    final RealtimeConnection connection;

    ConnectionCallbacks(RealtimeConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public void onAvailable()
    {
        synchronized (connection) {
            if (connection.state == ConnectionState.STARTING) {
                connection.subscription.scheduleNow();
            }
        }
    }
}
