/*
 * Runnable that starts connecting only if the connection is still starting or waiting when the
 * timer fires.
 */
package com.apptimize;

class TimerCallback2 implements Runnable
{
    final RealtimeConnection connection;

    TimerCallback2(RealtimeConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public void run()
    {
        // The state check and startConnecting both run under the connection's monitor, so another
        // synchronized state change cannot slip between them.
        synchronized (connection) {
            if (connection.state == ConnectionState.STARTING || connection.state == ConnectionState.WAITING) {
                connection.startConnecting();
            }
        }
    }
}
