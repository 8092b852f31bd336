/*
 * Watches the default network on behalf of one ConnectionHandler. start registers with the system
 * only once and also reports a network that is already up; stop unregisters. System callbacks are
 * forwarded only while started.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

class ConnectionMonitor extends ConnectivityManager.NetworkCallback
{
    private final Context context;
    private ConnectionHandler handler;
    private boolean started;

    ConnectionMonitor(Context context)
    {
        this.context = context;
    }

    synchronized void setHandler(ConnectionHandler handler)
    {
        this.handler = handler;
    }

    /** Starts watching the network (once) and reports a network that is already connected, also when started before. */
    synchronized void start()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!started) {
            started = true;
            manager.registerDefaultNetworkCallback(this);
        }
        // setHandler must be called before start, because a connected network here calls the
        // handler directly.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            handler.onAvailable();
        }
    }

    synchronized void stop()
    {
        if (!started) {
            return;
        }
        started = false;
        ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(this);
    }

    @Override
    public void onAvailable(Network network)
    {
        ConnectionHandler current;
        synchronized (this) {
            // The handler is read under the lock but called outside it, so a slow handler never
            // blocks start or stop; after stop, callbacks are ignored.
            current = started ? handler : null;
        }
        if (current != null) {
            current.onAvailable();
        }
    }
}
